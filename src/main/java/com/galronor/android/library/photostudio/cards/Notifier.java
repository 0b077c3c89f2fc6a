/*
 * Runs an alarm-driven daily reminder about postcards. When the broadcast arrives, onReceive reads
 * the unfinished and unsent cards from CardStorage and closes the storage whatever happens. If
 * either list is non-empty, it posts a notification that opens the postcard manager and re-arms
 * the alarm through scheduleNextDay. A storage ZException also re-arms it. When both lists are
 * empty, no new alarm is set here, so no further broadcasts come until scheduleNextDay is called
 * again.
 */
package com.galronor.android.library.photostudio.cards;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.ui.ActPostcardManager;

import java.util.Calendar;

public class Notifier extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
    	try {
	    	CardStorage st = CardStorage.getInstance();
	    	Postcard[] arr;
	    	Postcard[] arr2;
	    	try {
	    		// Both queries run before close in the finally block, so storage is released even
	    		// if the second query throws.
	    		arr = st.getUnfinishedCards();
	    		arr2 = st.getUnsentCards();
	    	} finally {
	    		st.close();
	    	}
	    	
	    	if ((arr != null && arr.length > 0) || (arr2 != null && arr2.length > 0)) {
	            ((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(514, getNotification(c));
	            scheduleNextDay();
	    	}
    	} catch (ZException e) {
    		scheduleNextDay();
    	}
    }

	/**
	 * Re-arms the one daily alarm. It uses Globals.ctx rather than a receiver context, so it can
	 * be called from outside onReceive.
	 */
	public static void scheduleNextDay() {
        Intent i = new Intent(Globals.ctx, Notifier.class);
        // FLAG_CANCEL_CURRENT plus am.cancel below ensure only one pending alarm for this receiver
        // exists at a time.
        PendingIntent sender = PendingIntent.getBroadcast(Globals.ctx, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager)Globals.ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Traced: at 20:15 on the 5th, hour 0 gives 00:15 on the 5th, the add gives 00:15 on the
        // 6th, and hour 18 gives 18:15 on the 6th. Minutes and seconds are kept from the current
        // time.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 18);

        // RTC does not wake a sleeping device; the broadcast is delivered when the device next
        // wakes after that time.
        am.set(AlarmManager.RTC, cal.getTimeInMillis(), sender);
	}

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private Notification getNotification(Context c) {
        Intent i = new Intent(c, ActPostcardManager.class);
        // The action string marks this intent for ActPostcardManager; CLEAR_TOP reuses an existing
        // instance of that screen instead of stacking another.
        i.setAction("unfinished");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder nbb = Globals.getNotificationBuilder("com.galronor.android.library.photostudio.channel.notifier", R.string.notif_channel_notifier, R.string.notif_channel_notifier_desc);
        nbb.setContentTitle(c.getString(R.string.postcard_notif_unfinished_title))
        .setContentText(c.getString(R.string.postcard_notif_unfinished_text))
        .setTicker(c.getString(R.string.postcard_notif_unfinished_title))
        .setSmallIcon(R.drawable.not_unfinished)
        .setContentIntent(pi)
        .setAutoCancel(true)
        .setWhen(0);

        // Notification.Builder.build() only exists from API 16; older devices must use the
        // deprecated getNotification().
        if (Build.VERSION.SDK_INT >= 16) {
        	return nbb.build();
        } else {
        	return nbb.getNotification();
        }
    }
}
