/*
 * Schedules broadcast alarms through AlarmManager and posts notifications that reopen
 * overrideActivity when tapped. Instances handle receivers, pending intents and alarms, all keyed
 * by an action string. The static helpers, BuildNotification and a cycling ID counter, need no
 * instance.
 */
package com.zenbevio.ADUtilService;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.facebook.R;
import com.zenbevio.plugin.overrideActivity;

public class LocalNotificationManager
{
	static final int MAX_NOTIFICATION_ID = 256;
	static final int LOCAL_NOTIFIATION_ID = 1;
	private Context m_Activity;
	private AlarmManager m_AlarmManager;
	
	private static int m_dNotificationID = 0;
	
    /**
     * Cycles through IDs 1 to 255 and then 0, for example 255 becomes (255 + 1) % 256 = 0. The
     * counter is static, so every caller in the process shares it.
     */
    public static int getNotificationId() 
    {
        m_dNotificationID = (m_dNotificationID + 1) % MAX_NOTIFICATION_ID;
        return m_dNotificationID;
    }
    
    public static void BuildNotification(Context context,int notificationID, String msg)
    {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent tmpIntent = new Intent(context, overrideActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. Reusing a notificationID replaces the earlier notification.
        PendingIntent pi = PendingIntent.getActivity(context, 0, tmpIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.app_icon)
            .setContentTitle("RoccoRocco Roshambo")
            .setContentIntent(pi)
            .setSound(sound)
            .setLights(Color.BLUE, 500, 500)
            .setContentText(msg)
            .setAutoCancel(true);
        notificationManager.notify(notificationID, builder.build());
    }
    
	public LocalNotificationManager()
	{
	}
	
	public LocalNotificationManager(Context act)
	{
		m_Activity = act;
		m_AlarmManager = (AlarmManager) m_Activity.getSystemService(Context.ALARM_SERVICE);
	}
	
	public void RegisterReceiver(String id, BroadcastReceiver br)
	{ 
      IntentFilter filter = new IntentFilter(id);
      m_Activity.registerReceiver(br, filter);
	}
	

	/**
	 * A PendingIntent for the same action and request code 0 matches an earlier one, so passing a
	 * fresh result to CancelPendingIntent cancels an alarm set earlier.
	 */
	public PendingIntent GetPendingIntent(String id)
	{
	  	return PendingIntent.getBroadcast(m_Activity, 0, new Intent(id), 0);
	}
	
	
	public void startLocalNotification(PendingIntent pi, int aftersecond)
	{
        // Converts seconds to milliseconds on the since-boot clock, which wakes the device when it
        // fires; for example 60 schedules the alarm at elapsedRealtime() + 60000.
        m_AlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime() + aftersecond*1000,pi);
	}
	
	public void CancelPendingIntent(PendingIntent pi)
	{
		m_AlarmManager.cancel(pi);
	}
	
	/**
	 * Must pair with RegisterReceiver, because unregistering a receiver that was never registered
	 * throws IllegalArgumentException.
	 */
	public void UnRegisterReceiver(BroadcastReceiver br)
	{
		m_Activity.unregisterReceiver(br);
	}
	
}
