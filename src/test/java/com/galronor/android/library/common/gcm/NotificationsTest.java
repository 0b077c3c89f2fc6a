/*
 * Robolectric tests of the notification receivers, using a cloud message sent as a push broadcast,
 * a daily reminder and a boot broadcast. Each test finds the receiver's pending alarm in the
 * shadow AlarmManager, fires it by hand, and checks the notification posted and the intent it
 * opens. The helpers alarm and posted mean a test sees only the alarms aimed at one receiver class
 * and only notifications that can be opened.
 */
package com.galronor.android.library.common.gcm;

import static com.galronor.android.photostudio.ui.StartTest.idle;
import static com.galronor.android.photostudio.ui.StartTest.startOrganizer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.galronor.android.library.photostudio.cards.BootReceiver;
import com.galronor.android.library.photostudio.cards.CardStorage;
import com.galronor.android.library.photostudio.cards.Notifier;
import com.galronor.android.library.photostudio.cards.Specials;
import com.galronor.android.library.photostudio.ui.ActPostcardManager;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.ui.ActOrganizer;
import com.galronor.android.photostudio.ui.ZPS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Cloud messages, the daily postcard reminder and the seasonal specials. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow view of the app's AlarmManager. Its list of scheduled alarms is what alarm()
     * searches, and one test clears it.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** What the push service delivers: a message for a time. */
    private void push(long date, String extra) {
        // The date travels as a decimal string of epoch milliseconds. The type, title, message,
        // the activity to open and the extra go with it.
        Intent msg = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        msg.putExtra("type", "0").putExtra("date", Long.toString(date)).putExtra("title", "Zonerama")
                .putExtra("message", "New photos").putExtra("activity", ActOrganizer.class.getName()).putExtra("extra", extra);
        app.sendBroadcast(msg);
        idle();
    }

    /** The notifications this test's receivers posted, newest last. */
    private java.util.List<Notification> posted() {
        java.util.List<Notification> out = new java.util.ArrayList<>();
        // Notifications without a content intent, or tagged "za", are left out, so the counts
        // below include only notifications that open something.
        for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications())
            if (sbn.getNotification().contentIntent != null && !"za".equals(sbn.getTag())) out.add(sbn.getNotification());
        return out;
    }

    /** The pending alarm of a receiver. */
    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        // Matches on the class name of the component in the intent that each alarm's PendingIntent
        // saved. The first match wins, and null means no alarm, which fire would turn into a
        // NullPointerException.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
                return a;
        return null;
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sends the alarm's PendingIntent directly, whatever its trigger time, so a test can fire
        // an alarm early.
        alarm.operation.send();
        idle();
    }

    @Test
    public void cloudMessageNotifiesAtItsTimeAndOpensItsDisk() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.android.controller.ActivityController<ActOrganizer> organizer = org.robolectric.Robolectric.buildActivity(ActOrganizer.class).setup();
        idle();
        // The time is set one hour ahead, 3600000 ms, so the alarm for this message is still in
        // the future when it is fired below.
        long at = System.currentTimeMillis() + 3600000;
        push(at, "F");
        assertEquals(at, alarm(CloudReceiver.class).triggerAtTime);
        fire(alarm(CloudReceiver.class)); // its time has not come: nothing is shown
        assertEquals(0, posted().size());

        push(System.currentTimeMillis() + 500, "Z");
        // The message is due 500 ms from now, and sleeping 600 ms puts its time in the past before
        // the alarm fires, so this time it is shown.
        Thread.sleep(600);
        fire(alarm(CloudReceiver.class));
        assertEquals(1, posted().size());
        Notification n = posted().get(0);
        assertEquals("Zonerama", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.not_cloud, n.getSmallIcon().getResId());

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("Z", open.getStringExtra("cloud_message"));
        organizer.newIntent(open); // singleTop: the running organizer gets it
        idle();
        ViewPager pager = organizer.get().findViewById(R.id.org_pager);
        // The "Z" extra, carried as cloud_message, makes the organizer move its pager to the
        // Zonerama disk's position in the list of all disks.
        assertEquals(ZPS.diskArray.allDisks.indexOf(ZPS.diskArray.diskZonerama), pager.getCurrentItem());
    }

    @Test
    public void pastMessageFiresAMinuteLaterAndOnce() throws Exception {
        startOrganizer();
        long now = System.currentTimeMillis();
        push(now - 1000, "P");
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(CloudReceiver.class);
        // A date 1000 ms in the past is moved to now plus one minute. The upper bound of 61000
        // allows for the time spent between reading now and scheduling.
        assertTrue(alarm.triggerAtTime >= now + 60000 && alarm.triggerAtTime < now + 61000);
        fire(alarm);
        fire(alarm(CloudReceiver.class)); // the fired message was deleted
        // The alarm fired twice but there is one notification, so the message is shown once.
        assertEquals(1, posted().size());
    }

    @Test
    public void dailyReminderOpensThePostcardManager() throws Exception {
        startOrganizer();
        CardStorage st = CardStorage.getInstance();
        // One card, made from the first template, is stored and the storage closed before the
        // reminder is scheduled.
        st.createCard(com.galronor.android.library.photostudio.cards.Templates.getArray(app)[0]);
        st.close();
        Notifier.scheduleNextDay();
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(Notifier.class);
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(alarm.triggerAtTime);
        // The reminder's trigger time falls in hour 18 of the default time zone.
        assertEquals(18, cal.get(java.util.Calendar.HOUR_OF_DAY));
        fire(alarm);
        Notification n = posted().get(0);
        assertEquals(ActPostcardManager.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootSchedulesTheSpecialsAgain() throws Exception {
        startOrganizer();
        // With the list cleared, any Specials alarm found afterwards must have been set by the
        // boot broadcast.
        alarms.getScheduledAlarms().clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(Specials.class);
        fire(alarm);
        Notification n = posted().get(0);
        assertEquals(ActPostcardManager.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
