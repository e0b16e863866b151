/*
 * Runs ADUtilService against Robolectric's emulated Android and checks what each call leaves
 * behind: alarms and notifications, zip files, the review dialog and its stored answer, device
 * facts, gallery rows and Parse requests. Before each test, launch sets up a fresh
 * overrideActivity and service. Messages to Unity are read through Host.sent(), which first runs
 * pending main-thread work. Image saving needs a content provider registered under the "media"
 * authority. The Parse test needs the local HTTP server started on port 1337.
 */
package com.zenbevio.ADUtilService;

import static com.zenbevio.plugin.Host.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Surface;

import com.PelteTo.IABWrapper;
import com.facebook.R;
import com.zenbevio.plugin.overrideActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.zip.ZipFile;

import standin.MediaStoreStandIn;
import standin.ParseServerStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilServiceTest {
    /**
     * Base64 text handed to saveImageToGallary as an image that must save; the gallery tests
     * expect didSaveImage for it.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGM4ISeHFTEMLQkAkL9BAbKfPiIAAAAASUVORK5CYII=";

    Application app;
    overrideActivity player;
    ADUtilService service;

    /**
     * Setting up overrideActivity runs create, start and resume. PlayerTest shows that this makes
     * the activity UnityPlayer.currentActivity. The review test reads the store intent from this
     * activity.
     */
    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        player = Robolectric.buildActivity(overrideActivity.class).setup().get();
        service = new ADUtilService();
    }

    @Test
    public void notificationsFireAtTheirTimeAndUnregisterCancelsThem() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each registration schedules its own alarm, so two calls give two scheduled alarms rather
        // than one replaced alarm.
        service.registerForLocalNotifications("Energy full", 5);
        service.registerForLocalNotifications("Come back", 5);
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Robolectric's clock does not advance between these calls, so the trigger equals now plus
        // 5 × 1000 ms exactly.
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarms.getScheduledAlarms().get(0).triggerAtTime);
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        // Idling the main looper runs the work the fired alarm posted, so the notification exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Energy full", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("RoccoRocco Roshambo", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.app_icon, posted.getSmallIcon().getResId());

        // Unregistering clears every scheduled alarm, including the one that has not fired.
        service.unregisterForLocalNotifications();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    /**
     * For each .txt file in the "Log" folder of external files, zipLogFile writes a zip with the
     * same base name. That zip holds only that one entry.
     */
    @Test
    public void zipLogFileZipsEachLog() throws Exception {
        File log = new File(app.getExternalFilesDir(null), "Log");
        log.mkdirs();
        Files.write(new File(log, "Purchase.txt").toPath(), "bought".getBytes());
        Files.write(new File(log, "Log.txt").toPath(), "started".getBytes());
        service.zipLogFile();
        for (String name : new String[] {"Purchase", "Log"}) {
            try (ZipFile zip = new ZipFile(new File(log, name + ".zip"))) {
                assertEquals(Arrays.asList(name + ".txt"), Arrays.asList(zip.stream().map(e -> e.getName()).toArray()));
            }
        }
    }

    /**
     * Shows the review dialog, clicks the given button and idles the main looper so the click's
     * handler runs before the test checks anything.
     */
    AlertDialog askAndPress(int button) {
        service.askForReview("market://details?id=sg.mivilin.rpsrunner", "Enjoying?", "Rate us", "Rate", "No", "Later");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Walks the stored answer through its cases. Later keeps asking. No stops asking. Rate stops
     * asking and opens the store page. A Rate press that cannot open the store keeps asking. Each
     * press sends one message to Unity.
     */
    @Test
    public void reviewButtonsReportAndOnlyLaterAsksAgain() {
        assertTrue(service.needToShowReview());
        assertEquals("Later", askAndPress(DialogInterface.BUTTON_NEUTRAL).getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertTrue(service.needToShowReview());
        askAndPress(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(service.needToShowReview());
        // Clearing the "ASK_FOR_REVIEW" preferences erases the stored answer, so the next press
        // starts as if never asked.
        app.getSharedPreferences("ASK_FOR_REVIEW", 0).edit().clear().commit();
        askAndPress(DialogInterface.BUTTON_POSITIVE);
        assertFalse(service.needToShowReview());
        assertEquals("market://details?id=sg.mivilin.rpsrunner", shadowOf(player).getNextStartedActivity().getDataString());
        // Three presses so far give three messages.
        assertEquals(3, sent().size());
        app.getSharedPreferences("ASK_FOR_REVIEW", 0).edit().clear().commit();
        // With activity checking on, Robolectric throws when no activity resolves an intent. So
        // the Rate press cannot open the store, and needToShowReview stays true.
        shadowOf(app).checkActivities(true);
        askAndPress(DialogInterface.BUTTON_POSITIVE);
        assertTrue(service.needToShowReview());
        assertEquals(4, sent().size());
    }

    @Test
    public void deviceFactsComeFromTheDevice() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4000;
        memory.availMem = 1000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Used memory as a fraction of the total: (4000 − 1000) / 4000 = 0.75.
        assertEquals(0.75f, service.getCurrentMemory(), 0.0001f);
        // Robolectric's default locale is en-US, which gives country "US" and language "en".
        assertEquals("US", service.getCurrentLocale());
        assertEquals("en", service.getCurrentDeviceLanguge());
        // The default portrait screen at rotation 0 gives 1.
        assertEquals(1, service.getStatusBarOrientation());
        // The UUID is the same for a second service instance.
        assertEquals(service.getUUID(), new ADUtilService().getUUID());
    }

    /**
     * The result depends on both the configured orientation and the rotation. In landscape, 90°
     * gives 4 and 270° gives 3. In portrait, 90° gives 2.
     */
    @Test
    @Config(qualifiers = "land")
    public void rotatedScreensKeepTheirOrientation() {
        ShadowDisplay display = shadowOf(player.getWindowManager().getDefaultDisplay());
        display.setRotation(Surface.ROTATION_90);
        assertEquals(4, service.getStatusBarOrientation());
        display.setRotation(Surface.ROTATION_270);
        assertEquals(3, service.getStatusBarOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        display.setRotation(Surface.ROTATION_90);
        assertEquals(2, service.getStatusBarOrientation());
    }

    @Test
    public void timeZoneKeepsTheOffsetSign() {
        // An offset of −5.5 hours gives −5: the half hour is dropped toward zero and the minus
        // sign is kept.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:30"));
        assertEquals(-5, service.getCurrentTimeZone());
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        assertEquals(8, service.getCurrentTimeZone());
    }

    /**
     * Counts the rows the media provider returns for uri. MediaStoreStandIn returns only rows
     * whose id-stripped URI equals uri.
     */
    int rows(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void galleryKeepsAnImageWithItsThumbnailAndDropsJunk() {
        // Registers the provider under the "media" authority, so MediaStore URIs reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        service.saveImageToGallary(PNG);
        assertEquals(Arrays.asList("UtilServiceListener.didSaveImage()"), sent());
        // A successful save also leaves one thumbnail row, made from the stored image.
        assertEquals(1, rows(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI));

        // This input cannot be saved as an image, so the service reports didnotSaveImage as the
        // second message.
        service.saveImageToGallary("bm90IGFuIGltYWdl");
        assertEquals("UtilServiceListener.didnotSaveImage()", sent().get(1));
        // The failed save leaves the image table with only the first image's row.
        assertEquals(1, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    /**
     * Fails every typed read of a stored file, so no thumbnail can be made from the saved image.
     */
    public static class NoThumbnails extends MediaStoreStandIn {
        @Override
        public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Test
    public void aThumbnailFailureKeepsTheSavedImage() {
        Robolectric.setupContentProvider(NoThumbnails.class, "media");
        service.saveImageToGallary(PNG);
        assertEquals(Arrays.asList("UtilServiceListener.didSaveImage()"), sent());
        assertEquals(1, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void parseInstallationReachesTheServer() throws Exception {
        ParseServerStandIn.start(1337);
        service.saveParseInstallation("player-42");
        // The request arrives from another thread, so the test polls up to 100 × 50 ms = 5 s for
        // an _Installation request before checking its body.
        for (int i = 0; i < 100 && !ParseServerStandIn.received.toString().contains("_Installation"); i++) Thread.sleep(50);
        assertTrue(ParseServerStandIn.received.toString().contains("\"UserId\":\"player-42\""));
    }

    @Test
    public void logOnlyCallsLogAndPurchaseIsPossible() {
        // trackPurchase logs under "Unity::ADUtilService". IABLog logs its text unchanged under
        // "Unity::IABWrapper".
        service.trackPurchase("coins", "USD", 0.99);
        IABWrapper wrapper = new IABWrapper();
        wrapper.IABLog("from Unity");
        assertTrue(wrapper.CanMakePurchase());
        // Expects "track purchase" directly followed by the item, then the currency and the price
        // separated by spaces.
        assertEquals("track purchasecoins USD 0.99", ShadowLog.getLogsForTag("Unity::ADUtilService").get(0).msg);
        assertEquals("from Unity", ShadowLog.getLogsForTag("Unity::IABWrapper").get(0).msg);
    }
}
