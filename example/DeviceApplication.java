package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.parse.Parse;
import com.zenbevio.plugin.PluginApplication;

import java.lang.reflect.Method;

/**
 * The device's part of starting the app, which Robolectric lacks (named in robolectric.properties):
 * each run is a new process, so Parse's state from an earlier one in this JVM is dropped, and the
 * permissions that the manifest asks for are granted, as at install, before PluginApplication
 * starts.
 */
public class DeviceApplication extends PluginApplication {
    @Override
    public void onCreate() {
        try {
            // Parse keeps its static state across runs in one JVM. destroy is reached by
            // reflection with access forced, and the null target means it is static.
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
            shadowOf(this).grantPermissions(getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // This runs after both steps, so Parse initialises afresh with the manifest's permissions
        // already granted.
        super.onCreate();
    }
}
