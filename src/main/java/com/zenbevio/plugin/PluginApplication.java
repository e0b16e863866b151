package com.zenbevio.plugin;

import android.app.Application;

import com.facebook.R;
import com.parse.Parse;

/**
 * The app's Application: it initialises Parse once per process, before any activity uses it, from
 * the settings in res/values/strings.xml.
 */
public class PluginApplication extends Application
{
	@Override
	public void onCreate() {
		super.onCreate();
		// Parse initialises once per process. In tests, DeviceApplication destroys the earlier
		// state before this runs.
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());
	}
}
