/*
 * Keeps a queue of scheduled notifications in a SQLite table in the app's files directory, with
 * one alarm aimed at the earliest of them. Callers get an open instance from getInstance and add
 * entries with scheduleAction. Later they read due entries with getPendingActions and remove them
 * with deletePendingActions, passing the same time limit to both. Each insert re-arms the alarm
 * through reschedule, which targets a broadcast to CloudReceiver. close releases the database.
 */
package com.galronor.android.library.common.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galronor.android.library.common.R;
import com.galronor.android.library.common.xcpt.ZException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class CloudScheduler {
    private SQLiteDatabase db = null;

    /**
     * One row as read back by getPendingActions. activity and activityExtra are stored only for
     * type 0, and linkUrl only for type 1.
     */
    class PendingAction {
        String activity;
        String activityExtra;
        String linkUrl;
        String message;
        String title;
        int type;
        int iconId;

        PendingAction(int type, int iconId, String title, String message, String activity, String activityExtra, String linkUrl) {
            this.type = type;
            this.iconId = iconId;
            this.title = title;
            this.message = message;
            this.activity = activity;
            this.activityExtra = activityExtra;
            this.linkUrl = linkUrl;
        }
    }

    private CloudScheduler() {
    }

    /**
     * Opens a new instance and database connection on every call, so each caller must close what
     * it gets. Open or migration failures surface as a ZException with ze_db.
     */
    static CloudScheduler getInstance(Context ctx) throws ZException {
        CloudScheduler instance = new CloudScheduler();
        instance.dbOpen(new File(ctx.getFilesDir(), "gcm_scheduler.db"));
        return instance;
    }

    void close() {
        this.db.close();
    }

    /**
     * A type other than 0 or 1 stores neither activity data nor a link. message is NOT NULL, so a
     * null message makes insert return -1 instead of throwing, and the alarm is still re-armed.
     */
    void scheduleAction(Context ctx, int type, long date, int iconResId, String title, String message, String activity, String activityExtra, String linkUrl) {
        ContentValues val = new ContentValues(7);
        val.put("type", Integer.valueOf(type));
        val.put("timestamp", Long.valueOf(date));
        val.put("title", title);
        val.put("message", message);
        val.put("icon", Integer.valueOf(iconResId));
        if (type == 0) {
            val.put("activity", activity);
            val.put("extra", activityExtra);
        } else if (type == 1) {
            val.put("linkurl", linkUrl);
        }
        this.db.insert("notifications", null, val);
        reschedule(ctx);
    }

    List<PendingAction> getPendingActions(long dateLimit) {
        List<PendingAction> result = new ArrayList<>();
        Cursor c = null;
        try {
            c = this.db.rawQuery("SELECT type, icon, title, message, activity, extra, linkurl FROM notifications WHERE timestamp <= ?", new String[]{Long.toString(dateLimit)});
            while (c.moveToNext()) {
                PendingAction action = new PendingAction(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6));
                result.add(action);
            }
            if (c != null) {
                c.close();
            }
            return result;
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
            return result;
        }
    }

    void deletePendingActions(long dateLimit) {
        this.db.delete("notifications", "timestamp <= ?", new String[]{Long.toString(dateLimit)});
    }

    void reschedule(Context ctx) {
        Cursor c = null;
        try {
            // An aggregate MIN always yields one row, so moveToFirst succeeds even when the table
            // is empty.
            c = this.db.rawQuery("SELECT MIN(timestamp) FROM notifications", null);
            if (c.moveToFirst()) {
                long dt = c.getLong(0);
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(ctx, CloudReceiver.class);
                intent.setAction("com.galronor.android.library.common.gcm.SCHEDULED_NOTIFICATION");
                // FLAG_CANCEL_CURRENT plus cancel drops the alarm armed earlier for this same
                // broadcast, so this method leaves a single alarm for the earliest row.
                PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                am.cancel(pi);
                // The alarm is set no sooner than one minute ahead. With now = 1,000,000 ms and
                // the earliest row at 1,030,000, dt2 is 1,060,000 and wins; a row at 2,000,000
                // keeps its own time. Type 1 is AlarmManager.RTC, a wall-clock time.
                long dt2 = System.currentTimeMillis() + 60000;
                am.set(1, dt <= dt2 ? dt2 : dt, pi);
            }
            if (c != null) {
                c.close();
            }
        } catch (Throwable th) {
            if (c != null) {
                c.close();
            }
        }
    }

    private void dbOpen(File path) throws ZException {
        try {
            // An existing file is migrated when its version is not 2; a new file gets the current
            // schema directly.
            if (path.exists()) {
                this.db = SQLiteDatabase.openOrCreateDatabase(path, null);
                int ver = this.db.getVersion();
                if (ver != 2) {
                    dbUpgrade(ver);
                    return;
                }
                return;
            }
            this.db = SQLiteDatabase.openOrCreateDatabase(path, null);
            dbCreate();
        } catch (Throwable th) {
            throw new ZException(R.string.ze_db, th);
        }
    }

    private void dbCreate() {
        this.db.setVersion(2);
        this.db.execSQL("CREATE TABLE IF NOT EXISTS notifications (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, title TEXT, message TEXT NOT NULL, icon INTEGER, activity TEXT, extra TEXT, type INTEGER NOT NULL DEFAULT 0, linkurl TEXT)");
    }

    /**
     * Only version 1 migrates; old rows get type 0. Any other version throws, and dbOpen wraps
     * that in a ZException.
     */
    private void dbUpgrade(int currentVersion) {
        if (currentVersion != 1) {
            throw new IllegalStateException("Upgrade not implemented for version " + currentVersion);
        }
        this.db.execSQL("ALTER TABLE notifications ADD type INTEGER NOT NULL DEFAULT 0");
        this.db.execSQL("ALTER TABLE notifications ADD linkurl TEXT");
        this.db.setVersion(2);
    }
}
