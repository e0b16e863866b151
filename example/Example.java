/*
 * Boots the plug-in under Robolectric and drives it from a text script. run() prepares the device,
 * launches overrideActivity, creates one instance of each plug-in class and records it in plugins,
 * then reads the calls file line by line. After every line, settle() drains the main looper and
 * report() prints what is new. report() keeps counters into the log and notification lists, so
 * each item is printed once, and call() picks its target from plugins by a line's first word.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.R;
import com.zenbevio.plugin.DeepLinkingActivity;
import com.zenbevio.plugin.overrideActivity;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import standin.MediaStoreStandIn;
import standin.ParseServerStandIn;
import standin.PlayBillingStandIn;

/**
 * The start: does Unity's part for the plug-in, and the device set-up that Robolectric lacks (device
 * facts, and the Play billing, media store and Parse server stand-ins). It launches
 * overrideActivity, creates IABWrapper and ADUtilService by class name and runs the lines of the
 * file named by -Dcalls:
 *   IABWrapper|ADUtilService|overrideActivity METHOD ARG...   a call; each ARG is a JSON value
 *                              (an array or object is passed as its text), spaces between them
 *   deeplink URI               the link opens DeepLinkingActivity
 *   wait SECONDS               time goes on; alarms that fall due fire
 *   click 1|2|3                that button of the dialog on screen is pressed
 *   write PATH TEXT            a file under the app's external files dir
 *   list PATH                  the entries of a zip file under that dir
 * It prints each return value and each UnitySendMessage, with the plug-in's log lines, the
 * activities started, the dialogs shown and the notifications posted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    Application app;
    ActivityController<overrideActivity> player;
    /**
     * A line's first word is looked up here to find the object its method is called on.
     */
    Map<String, Object> plugins = new HashMap<String, Object>();
    /**
     * Counts of log items and notifications already printed; report() prints only entries from
     * these indexes on.
     */
    int logsShown, notificationsShown;
    /**
     * The last dialog report() printed; click lines press a button on this dialog.
     */
    AlertDialog dialogShown;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Starts ParseServerStandIn on the port taken from the app's configured Parse server URL,
        // so the port matches the one Parse is set to call.
        ParseServerStandIn.start(Uri.parse(app.getString(R.string.parse_server_url)).getPort());
        // Gives bindService calls, such as IabHelper's bind to the billing service,
        // PlayBillingStandIn as the connected service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), new PlayBillingStandIn(app));
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // With auto-scheduling, alarms set through AlarmManager fire once the looper's clock
        // passes their time, which wait lines rely on.
        ShadowAlarmManager.setAutoSchedule(true);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4 GiB of total memory and 1L << 30 is 1 GiB available, as
        // ActivityManager.getMemoryInfo will report.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2e9c7a1b3d4e60");
        // setup() runs create, start and resume, so the player is in the foreground before any
        // script line runs.
        player = Robolectric.buildActivity(overrideActivity.class).setup();
        // The key is present with a null value, so call() falls back to overrideActivity.class and
        // invokes with a null target, which only works for static methods; any unknown first word
        // resolves the same way.
        plugins.put("overrideActivity", null);
        // The key is the text after the last dot, e.g. com.PelteTo.IABWrapper becomes IABWrapper;
        // each class needs a public no-argument constructor.
        for (String name : new String[] {"com.PelteTo.IABWrapper", "com.zenbevio.ADUtilService.ADUtilService"})
            plugins.put(name.substring(name.lastIndexOf('.') + 1), Class.forName(name).getConstructor().newInstance());
        settle();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            // A # only marks a comment in the first column; blank lines are detected after
            // trimming.
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // A limit of 3 keeps everything after the second word together, e.g. IABWrapper Buy
            // {"a": 1} gives words[2] = {"a": 1}, so JSON arguments and write text may contain
            // spaces.
            String[] words = line.trim().split(" +", 3);
            if (words[0].equals("deeplink")) {
                Robolectric.buildActivity(DeepLinkingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(words[1]))).create();
                // Taking the next started intent here consumes it, so report() does not print this
                // start again.
                System.out.println("  player started with token " + shadowOf(app).getNextStartedActivity().getStringExtra("token"));
                // Pausing and resuming sends the player through onPause and onResume again, as
                // when the app comes back after the link.
                player.pause().resume();
            } else if (words[0].equals("wait")) {
                // Advances the main looper's clock by the given seconds, running tasks and
                // auto-scheduled alarms that come due along the way.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
            } else if (words[0].equals("click")) {
                // click N uses index N-1, so 1 is the positive, 2 the negative and 3 the neutral
                // button of dialogShown.
                int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
                dialogShown.getButton(buttons[Integer.parseInt(words[1]) - 1]).performClick();
            } else if (words[0].equals("write")) {
                File file = new File(app.getExternalFilesDir(null), words[1]);
                // Creates any missing directories in PATH, e.g. write logs/a.txt hi creates logs
                // first.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), words[2].getBytes("UTF-8"));
            } else if (words[0].equals("list")) {
                try (ZipFile zip = new ZipFile(new File(app.getExternalFilesDir(null), words[1]))) {
                    for (ZipEntry entry : Collections.list(zip.entries())) System.out.println("  holds " + entry.getName());
                }
            } else {
                call(words);
            }
            // Settling after each line runs what that line queued and prints its effects before
            // the next line is echoed.
            settle();
        }
        // Ends the player's lifecycle so that shutdown work runs and is reported.
        player.pause().stop().destroy();
        settle();
    }

    /**
     * Finds a public method on the target's class whose name is words[1] and whose parameter count
     * equals the number of JSON values in words[2]. It converts each value to the parameter type,
     * invokes the first match in getMethods order and prints any return value.
     */
    void call(String[] words) throws Exception {
        Object target = plugins.get(words[0]);
        Class<?> type = target != null ? target.getClass() : overrideActivity.class;
        JSONArray args = new JSONArray();
        // JSONTokener reads successive JSON values from the argument text, e.g. "a" 3 [1,2] gives
        // three arguments; without words[2] the list is empty.
        for (JSONTokener values = new JSONTokener(words.length > 2 ? words[2] : ""); values.more(); ) args.put(values.nextValue());
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(words[1]) || method.getParameterCount() != args.length()) continue;
            Object[] values = new Object[args.length()];
            for (int i = 0; i < values.length; i++) {
                Class<?> param = method.getParameterTypes()[i];
                Object arg = args.get(i);
                // A String parameter gets the value's text, so an array or object arrives as its
                // JSON; int, long and double come from Number, and any other type gets the parsed
                // value, e.g. a Boolean.
                if (param == String.class) values[i] = arg.toString();
                else if (param == int.class) values[i] = ((Number) arg).intValue();
                else if (param == long.class) values[i] = ((Number) arg).longValue();
                else if (param == double.class) values[i] = ((Number) arg).doubleValue();
                else values[i] = arg;
            }
            Object result = method.invoke(target, values);
            // Reporting before printing the return value puts the call's logs and messages ahead
            // of it in the output.
            report();
            if (method.getReturnType() != void.class) System.out.println("  returned " + result);
            return;
        }
        // Reached when no method matches both the name and the argument count; nothing is invoked.
        System.out.println("  no method " + words[1] + " with " + args.length() + " arguments");
    }

    /** Runs what the main thread has queued, gives Parse's network calls time, and prints what happened. */
    void settle() throws Exception {
        // Ten rounds of idling plus a 30 ms sleep, about 300 ms in all, let work from other
        // threads post back to the main looper and run in a later round.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        report();
    }

    void report() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // The counter moves past every new log item, but only tags starting with Unity and one
        // other fixed tag are printed.
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (item.tag.startsWith("Unity") || item.tag.equals("AppsFlyer"))
                System.out.println("  " + item.tag + ": " + item.msg);
        }
        // Drains every intent started since the last report.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
            System.out.println("  activity started: " + started);
        // Prints a dialog only when the latest differs from the last printed; the assignment
        // inside the condition also makes it the target of later click lines, and its custom title
        // view is cast to TextView.
        if (ShadowAlertDialog.getLatestAlertDialog() != dialogShown && (dialogShown = ShadowAlertDialog.getLatestAlertDialog()) != null)
            System.out.println("  dialog shown: " + ((android.widget.TextView) shadowOf(dialogShown).getCustomTitleView()).getText() + " / " + shadowOf(dialogShown).getMessage());
        // Notifications from index notificationsShown on are new; each one's text extra is
        // printed.
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (; notificationsShown < notifications.size(); notificationsShown++)
            System.out.println("  notification posted: " + notifications.get(notificationsShown).extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
