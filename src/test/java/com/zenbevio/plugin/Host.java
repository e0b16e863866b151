package com.zenbevio.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the tests read as Unity: the messages sent to it, after the main thread has run. */
public class Host {
    public static List<String> sent() {
        // Idles first so that messages posted to the main thread are logged before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) messages.add(item.msg);
        return messages;
    }
}
