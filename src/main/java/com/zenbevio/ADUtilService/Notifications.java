package com.zenbevio.ADUtilService;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Local notifications through LocalNotificationManager: each Add registers a receiver for an
 * action of its own and sets an alarm that broadcasts that action; the receiver posts the
 * notification. Clear cancels every alarm and unregisters every receiver.
 */
public class Notifications
{
	static final String ACTION_PREFIX = "com.zenbevio.ADUtilService.LOCAL_NOTIFICATION_";
	/**
	 * The counter is shared by all instances, so action names stay distinct within the process.
	 */
	private static int m_dActionCount = 0;

	private LocalNotificationManager m_NotificationManager;
	private List<PendingIntent> m_PendingIntents = new ArrayList<PendingIntent>();
	private List<BroadcastReceiver> m_Receivers = new ArrayList<BroadcastReceiver>();

	public Notifications(LocalNotificationManager manager)
	{
		m_NotificationManager = manager;
	}

	public void Add(final String content, int afterseconds)
	{
		// For example, the first Add in the process gives
		// "com.zenbevio.ADUtilService.LOCAL_NOTIFICATION_0".
		String id = ACTION_PREFIX + (m_dActionCount++);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LocalNotificationManager.BuildNotification(context, LocalNotificationManager.getNotificationId(), content);
			}
		};
		// The receiver is registered before its alarm is set, so a due alarm finds it.
		m_NotificationManager.RegisterReceiver(id, receiver);
		PendingIntent pi = m_NotificationManager.GetPendingIntent(id);
		m_NotificationManager.startLocalNotification(pi, afterseconds);
		m_Receivers.add(receiver);
		m_PendingIntents.add(pi);
	}

	public void Clear()
	{
		// Receivers stay registered after firing until Clear. On an empty list this does nothing.
		for (PendingIntent pi : m_PendingIntents)
			m_NotificationManager.CancelPendingIntent(pi);
		for (BroadcastReceiver receiver : m_Receivers)
			m_NotificationManager.UnRegisterReceiver(receiver);
		m_PendingIntents.clear();
		m_Receivers.clear();
	}
}
