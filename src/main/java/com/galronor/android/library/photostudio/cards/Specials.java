package com.galronor.android.library.photostudio.cards;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.ui.ActPostcardManager;

import java.util.Calendar;

/**
 * Alarm-driven receiver for the seasonal postcard reminders (Valentine's day): one alarm is booked
 * for the next reminder, and each reminder books the one after it.
 */
public class Specials extends BroadcastReceiver {

	// day of February and the reminder's title and text
	private static final int[] DAYS = { 1, 7, 13 };
	private static final int[] TITLES = { R.string.valentine_notif_title_1, R.string.valentine_notif_title_2, R.string.valentine_notif_title_last };
	private static final int[] TEXTS = { R.string.valentine_notif_text_1, R.string.valentine_notif_text_2, R.string.valentine_notif_text_last };

	@Override
	public void onReceive(Context c, Intent intent) {
		int idx = intent.getIntExtra("special", 0);
		Intent i = new Intent(c, ActPostcardManager.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

		android.app.Notification.Builder nbb = Globals.getNotificationBuilder("com.galronor.android.library.photostudio.channel.specials", R.string.notif_channel_specials, R.string.notif_channel_specials_desc);
		nbb.setContentTitle(c.getString(TITLES[idx]))
		.setContentText(c.getString(TEXTS[idx]))
		.setSmallIcon(R.drawable.not_postcard)
		.setContentIntent(pi)
		.setAutoCancel(true);
		((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(515, nbb.build());

		scheduleNotifications(c);
	}

	/** Books the alarm of the next reminder after now. */
	public static void scheduleNotifications(Context ctx) {
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		int idx = 0;
		for (int year = now.get(Calendar.YEAR); ; year++) {
			for (idx = 0; idx < DAYS.length; idx++) {
				cal.clear();
				cal.set(year, Calendar.FEBRUARY, DAYS[idx], 18, 0);
				if (cal.after(now))
					break;
			}
			if (idx < DAYS.length)
				break;
		}

		Intent i = new Intent(ctx, Specials.class);
		i.putExtra("special", idx);
		// FLAG_CANCEL_CURRENT plus cancel leaves at most one pending alarm.
		PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		am.set(AlarmManager.RTC, cal.getTimeInMillis(), sender);
	}

	/** Alarms do not survive a reboot, so they are booked again. */
	public static void scheduleAfterBoot(Context ctx) {
		scheduleNotifications(ctx);
	}
}
