package com.zenbevio.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

/**
 * Entry point for deep links. Extracts "redeem_token" from a "mivilin2" URI and forwards it as
 * the "token" extra to the player, then finishes itself.
 */
public class DeepLinkingActivity extends Activity
{
	static final String TAG = "Unity::deeplinkingActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stays empty when there is no matching link, so an empty "token" extra is still sent and
		// overrideActivity.onResume forwards it.
		String token = "";
		Uri data = getIntent().getData();
		Log.d(TAG, getIntent().toString());
		if(data != null)
		{
			// getScheme() can be null for a scheme-less URI, which would throw here.
			if (data.getScheme().equals("mivilin2"))
			{
				Log.d(TAG, "" + data.getQuery());
				Set<String> ps = data.getQueryParameterNames();
				for(String option : ps)
				{
					Log.d(TAG, option);
					if (option.equals("redeem_token"))
					{
						token = data.getQueryParameter("redeem_token");
						break;
					}
				}
				
			}
		}
		
		// Reuse the running player's intent if there is one, otherwise launch a new player
		Intent newIntent;
		if (overrideActivity.getStaredIntent() == null)
			newIntent = new Intent(this, overrideActivity.class).putExtra("token", token);
		else
		{
			overrideActivity.getStaredIntent().putExtra("token", token);
			newIntent = overrideActivity.getStaredIntent();
		}
		
		// Finishing first keeps this activity off the back stack; startActivity still runs from
		// the finishing activity.
		finish();
		startActivity(newIntent);
	}
}
