/*
 * Receives two kinds of broadcast. A cloud message has its string extras parsed and stored through
 * CloudScheduler, along with the icon saved in CloudMessaging's preferences. The
 * scheduled-notification broadcast instead posts the pending actions the scheduler returns for the
 * current time, deletes them and asks the scheduler to book its next alarm. A scheduler is opened
 * for each broadcast and closed at the end.
 */
package com.galronor.android.library.common.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.galronor.android.library.common.R;
import com.galronor.android.library.common.xcpt.ZException;

/**
 * Takes cloud messages (extras type, date, title, message, activity, extra, link) and stores them
 * with CloudScheduler; at their time (SCHEDULED_NOTIFICATION) it posts their notifications. Type 0
 * opens the named activity with the extra "cloud_message", type 1 opens the link.
 */
public class CloudReceiver extends BroadcastReceiver {
    static final String ACTION_SCHEDULED = "com.galronor.android.library.common.gcm.SCHEDULED_NOTIFICATION";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        CloudScheduler scheduler;
        try {
            // When the scheduler cannot be opened, the broadcast is dropped: nothing is stored or
            // shown.
            scheduler = CloudScheduler.getInstance(ctx);
        } catch (ZException e) {
            return;
        }
        if (ACTION_SCHEDULED.equals(intent.getAction())) {
            long now = System.currentTimeMillis();
            // Notification ids start at the current second and rise by one per action, so a batch
            // never reuses an id; 5,000,999 ms gives 5000, 5001 and so on.
            int id = (int) (now / 1000);
            for (CloudScheduler.PendingAction a : scheduler.getPendingActions(now))
                notify(ctx, id++, a);
            // Deleting with the same time as the query removes exactly the actions just posted, so
            // they are not shown twice.
            scheduler.deletePendingActions(now);
            scheduler.reschedule(ctx);
        } else {
            // A missing or non-numeric type throws NumberFormatException here.
            int type = Integer.parseInt(intent.getStringExtra("type"));
            String date = intent.getStringExtra("date");
            // The date extra is epoch milliseconds as text, and without it the action is due at
            // once; the icon is 0 until setNotificationIcon has run.
            scheduler.scheduleAction(ctx, type, date != null ? Long.parseLong(date) : System.currentTimeMillis(),
                    CloudMessaging.getPrefs(ctx).getInt("icon", 0), intent.getStringExtra("title"), intent.getStringExtra("message"),
                    intent.getStringExtra("activity"), intent.getStringExtra("extra"), intent.getStringExtra("link"));
        }
        scheduler.close();
    }

    /**
     * Any type other than 0 is treated as a link.
     */
    private void notify(Context ctx, int id, CloudScheduler.PendingAction a) {
        Intent i;
        if (a.type == 0) {
            i = new Intent().setComponent(new ComponentName(ctx.getPackageName(), a.activity));
            i.putExtra("cloud_message", a.activityExtra);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(a.linkUrl));
        }
        // The distinct request code keeps FLAG_CANCEL_CURRENT from replacing another
        // notification's intent.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, i, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification.Builder nb;
        // From API 26 a notification needs a channel; creating it again on each call is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            String channel = "com.galronor.android.library.common.channel.zcm";
            android.app.NotificationChannel chan = new android.app.NotificationChannel(channel, ctx.getString(R.string.notif_channel_zcm), NotificationManager.IMPORTANCE_DEFAULT);
            chan.setDescription(ctx.getString(R.string.notif_channel_zcm_desc));
            nm.createNotificationChannel(chan);
            nb = new android.app.Notification.Builder(ctx, channel);
        } else {
            nb = new android.app.Notification.Builder(ctx);
        }
        nb.setContentTitle(a.title).setContentText(a.message).setSmallIcon(a.iconId)
                .setContentIntent(pi).setAutoCancel(true);
        nm.notify(id, nb.build());
    }
}
