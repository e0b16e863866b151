/*
 * Checks overrideActivity and DeepLinkingActivity under Robolectric. Starting the player makes it
 * UnityPlayer.currentActivity, sets up AppsFlyer and posts an AppOpened event to the Parse server
 * on port 1337. The static hooks registered on overrideActivity fire at their lifecycle events.
 * Destroying the player clears its static intent and saved state. A deep link either starts a
 * player or passes its token to the running one, and the token reaches Unity once.
 */
package com.zenbevio.plugin;

import static com.zenbevio.plugin.Host.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ParseServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The message sent to Unity for the redeem token ABC carried by openLink's URI.
     */
    static final String REDEEM = "UtilServiceListener.openFromUrlWithRedeemToken(ABC)";

    @Test
    public void startSetsCurrentActivityAndTracksTheOpen() throws Exception {
        ParseServerStandIn.start(1337);
        ActivityController<overrideActivity> player = Robolectric.buildActivity(overrideActivity.class).setup();
        assertSame(player.get(), UnityPlayer.currentActivity);
        // Two log lines, one for setting the key and one for sending tracking.
        assertEquals(2, ShadowLog.getLogsForTag("AppsFlyer").size());
        // The event request is sent from another thread, so the test waits up to 5 s for the first
        // request.
        for (int i = 0; i < 100 && ParseServerStandIn.received.isEmpty(); i++) Thread.sleep(50);
        assertTrue(ParseServerStandIn.received.get(0).startsWith("POST /parse/events/AppOpened"));
        // Tearing the player down clears the static intent and saved state, as the hooks test
        // checks.
        player.pause().stop().destroy();
    }

    @Test
    public void registeredHooksFireAtTheirEvents() {
        ActivityController<overrideActivity> player = Robolectric.buildActivity(overrideActivity.class).setup();
        final List<String> fired = new ArrayList<String>();
        overrideActivity.registerOnActivityResultCBFunc(new overrideActivity.cbEvent() {
            public boolean cb(int requestCode, int resultCode, Intent data) { return fired.add("result " + requestCode); }
        });
        overrideActivity.registerOnSaveInstanceSataeCBFunc(new overrideActivity.cbSaveInstState() {
            public boolean cbSaveInst(Bundle state) { return fired.add("save"); }
        });
        overrideActivity.registerOnKeyDownEventCBFunc(new overrideActivity.cbKeyDownEvent() {
            public boolean cbKeyDown(int keycode, KeyEvent event) { return fired.add("key " + keycode); }
        });
        overrideActivity.registerOnResumeEvent(new overrideActivity.onResumeEvent() {
            public boolean onResume() { return fired.add("resume"); }
        });
        overrideActivity.registerOnDestroyEventCBFunc(new overrideActivity.cbDestroyEvent() {
            public boolean cbDestory() { return fired.add("destroy"); }
        });
        // getStaredIntent returns the very intent the running activity was started with.
        assertSame(player.get().getIntent(), overrideActivity.getStaredIntent());
        player.get().onActivityResult(7, Activity.RESULT_OK, null);
        player.get().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // The hooks were registered after setup's resume, so only this resume is recorded.
        player.pause().resume();
        Bundle state = new Bundle();
        player.saveInstanceState(state).pause().stop().destroy();
        // KeyEvent.KEYCODE_A is 29. Save comes before destroy because saveInstanceState runs
        // before the teardown.
        assertEquals(Arrays.asList("result 7", "key 29", "resume", "save", "destroy"), fired);
        assertNull(overrideActivity.getStaredIntent());
        assertNull(overrideActivity.getSavedInstanceState());

        // A new player built from the saved bundle exposes that same bundle object.
        player = Robolectric.buildActivity(overrideActivity.class).setup(state);
        assertSame(state, overrideActivity.getSavedInstanceState());
        player.pause().stop().destroy();
    }

    /**
     * Creates only DeepLinkingActivity for a view intent and returns the next intent recorded as
     * started.
     */
    Intent openLink() {
        Robolectric.buildActivity(DeepLinkingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mivilin2://redeem?redeem_token=ABC"))).create();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void deepLinkStartsAPlayerThatGetsTheTokenOnce() {
        assertNull(overrideActivity.getStaredIntent());
        Intent started = openLink();
        assertEquals(overrideActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<overrideActivity> player = Robolectric.buildActivity(overrideActivity.class, started).setup();
        player.pause().resume();
        // Setup's resume plus one more resume still give only one redeem message.
        assertEquals(Arrays.asList(REDEEM), sent());
        player.pause().stop().destroy();
    }

    @Test
    public void deepLinkHandsTheTokenToTheRunningPlayer() {
        // A player is already running, so the deep link carries the token as the "token" extra.
        // Two further resumes still send it to Unity once.
        ActivityController<overrideActivity> player = Robolectric.buildActivity(overrideActivity.class).setup();
        assertEquals("ABC", openLink().getStringExtra("token"));
        player.pause().resume();
        player.pause().resume();
        assertEquals(Arrays.asList(REDEEM), sent());
        player.pause().stop().destroy();
    }
}
