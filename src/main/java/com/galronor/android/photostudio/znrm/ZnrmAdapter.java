/*
 * Runs a two-way photo sync between the device's photo folders and the account's uploaded photos
 * on the remote service, driven by the Android sync framework. onPerformSync checks the network
 * preference, gets an upload cookie and user id, opens the per-user sync database and shows a
 * notification, then calls synchronize, which runs four phases in order. Phase 1 matches stored
 * records to files on disk, phase 2 uploads untracked files, phase 3 reconciles tracked files with
 * the remote list, and phase 4 downloads remote photos no local file claimed. The phases share the
 * LocalPhoto map from getLocalPhotos, whose id, hash and duplicate fields each phase fills for the
 * next, and a volatile cancelled flag that most loops poll.
 */
package com.galronor.android.photostudio.znrm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.SyncStats;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.io.Disk;
import com.galronor.android.library.photostudio.io.DiskLocal;
import com.galronor.android.library.photostudio.io.DiskPhotos;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.ui.ZPS;
import com.galronor.android.photostudio.znrm.soap.ZnrmIO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZnrmAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Set by onSyncCanceled, which can run on a different thread from onPerformSync; volatile
     * makes the write visible to the polling loops.
     */
    private volatile boolean cancelled = false;

    public ZnrmAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onSyncCanceled() {
        cancelled = true;
        super.onSyncCanceled();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Clears a cancel left over from a previous run so this run is not stopped at the first
        // check.
        cancelled = false;

        // check network connection
        SharedPreferences prefs = Globals.prefs;
        // When this preference is true any network is accepted; otherwise the sync ends silently
        // unless the active network is Wi-Fi, and no active network (null) also ends it.
        boolean networkOk = prefs.getBoolean("prefAutoUpload3G", false);
        if (!networkOk) {
            ConnectivityManager cm = (ConnectivityManager) Globals.ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null || ConnectivityManager.TYPE_WIFI != netInfo.getType()) {
                return;
            }
        }

        if (cancelled) {
            return;
        }

        // upload token
        ZnrmConnection.SyncToken token;
        try {
            // The account's stored password goes to getSyncToken, which logs in directly and
            // returns the upload cookie and user id; a login failure ends the sync without
            // recording any error in syncResult.
            AccountManager am = AccountManager.get(getContext());
            String password = am.getPassword(account);
            token = ZPS.znrmConnection.getSyncToken(account.name, password);
        } catch (ZException e) {
            return;
        }

        if (cancelled) {
            return;
        }

        // sync storage
        ZnrmSyncStorage syncStorage = ZPS.znrmConnection.getAccountSyncStorage(token.userId);
        // Null when no user id is known, the storage root is unavailable or the database fails to
        // load; the sync then ends before any notification is shown.
        if (syncStorage == null) {
            return;
        }

        // show sync notification, tapping it stops the sync
        Context ctx = Globals.ctx;
        // Tapping the notification starts ZnrmSyncService with the syncStop extra, whose
        // onStartCommand cancels syncs for the provider; FLAG_CANCEL_CURRENT replaces any earlier
        // pending intent with request code 0.
        Intent notifyIntent = new Intent(ctx, ZnrmSyncService.class);
        notifyIntent.putExtra("syncStop", true);
        PendingIntent notifyPendingIntent = PendingIntent.getService(ctx, 0, notifyIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notifMan = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif = Globals.getNotificationBuilder(
                "com.galronor.android.photostudio.channel.znrm", R.string.notif_channel_znrm,
                R.string.notif_channel_znrm_desc)
                .setContentTitle(Globals.res.getString(R.string.not_sync_title))
                        .setContentText(Globals.res.getString(R.string.not_sync_text))
                        .setSmallIcon(R.anim.not_upload)
                        .setContentIntent(notifyPendingIntent)
                        .getNotification();
        // The same id is cancelled after synchronize returns, so the notification lasts only while
        // the sync work runs.
        notifMan.notify(256, notif);

        // sync
        try {
            // ZException and IOException each count as one I/O error in the stats; any other
            // Throwable is caught too, so the notification is still cancelled and the storage
            // closed below.
            this.synchronize(token.uploadCookie, syncStorage, syncResult);
        } catch (ZException e) {
            syncResult.stats.numIoExceptions++;
        } catch (IOException e) {
            syncResult.stats.numIoExceptions++;
        } catch (Throwable e) {
        }

        // done
        notifMan.cancel(256);
        // Reached whether the sync finished, failed or was cancelled.
        syncStorage.close();

        // update album
        SyncStats stats = syncResult.stats;
        // SYNC_DONE is sent only if something may have changed: inserts happened, or not every
        // counted local file was skipped. Example: 10 local files, 10 skipped and 0 inserts send
        // nothing.
        if (stats.numInserts > 0 || stats.numEntries > stats.numSkippedEntries) {
            Globals.ctx.sendBroadcast(new Intent("com.galronor.android.photostudio.SYNC_DONE"));
        }
    }

    /**
     * The order matters: duplicate records are pruned first, phase 1 annotates the local map with
     * ids and hashes that phases 2 and 3 rely on, and the remote list is fetched only after phase
     * 2, so phase 3 sees the photos phase 2 just uploaded.
     */
    private void synchronize(String uploadCookie, ZnrmSyncStorage st, SyncResult syncResult) throws ZException, IOException {
        st.pruneDuplicates();

        if (cancelled) {
            return;
        }

        Map<String, LocalPhoto> local = this.getLocalPhotos();
        // Every local image is counted here; onPerformSync compares this with numSkippedEntries.
        syncResult.stats.numEntries += local.size();

        if (cancelled) {
            return;
        }

        syncPhase1(local, st);

        if (cancelled) {
            return;
        }

        syncPhase2(local, st, uploadCookie, syncResult);

        if (cancelled) {
            return;
        }

        Map<String, Zonerama.Photo> remote = this.getRemotePhotos();

        if (cancelled) {
            return;
        }

        syncPhase3(local, remote, st, uploadCookie, syncResult);

        if (cancelled) {
            return;
        }

        syncPhase4(remote, st, syncResult);

        if (cancelled) {
            return;
        }
    }

    /**
     * Matches each stored record to a local file by canonical path. A matched file takes the
     * stored id; its hash is recomputed and saved only when modification time or size differs from
     * the record, otherwise the stored hash is reused so unchanged files are not rehashed. Records
     * with no local file are removed from storage, and the same ids are then deleted on the server
     * in one call.
     */
    private void syncPhase1(Map<String, LocalPhoto> local, ZnrmSyncStorage st) throws ZException {
        // Get synced photos
        List<ZnrmSyncStorage.SyncPhoto> photos = st.getSyncedPhotos();
        List<String> toDelete = new ArrayList<String>();

        for (ZnrmSyncStorage.SyncPhoto photo : photos) {
            if (cancelled) {
                return;
            }

            LocalPhoto dev = local.get(photo.path);
            if (dev == null) {
                toDelete.add(photo.id);
                continue;
            }

            // update on device
            dev.id = photo.id;

            // recalculate hash
            if (dev.timestamp != photo.timestamp || dev.size != photo.size) {
                dev.hash = ZnrmSyncStorage.getHash(dev.file);
                st.update(dev.id, dev.hash, dev.timestamp, dev.size);
            }
            else {
                dev.hash = photo.hash;
            }
        }

        // Delete nonexistent photos
        if (toDelete.size() == 0) {
            // Skips the server call when no record lost its file.
            return;
        }
        for (String photoId : toDelete) {
            st.delete(photoId);
        }

        // Delete online
        ZPS.znrmConnection.deletePhotos(toDelete);
    }

    /**
     * Handles local files that phase 1 left with a null id. A path stored as a duplicate with the
     * same time and size is flagged duplicate and left alone; if time or size changed, the
     * duplicate record is dropped and the file is treated as new. Each remaining file is hashed
     * and uploaded, and uploadPhoto stores its new id. A failed upload leaves id null, which phase
     * 3 reads as a skipped entry.
     */
    private void syncPhase2(Map<String, LocalPhoto> local, ZnrmSyncStorage st, String uploadCookie, SyncResult syncResult)
            throws IOException, ZException {
        // Get not synced photos
        ArrayList<LocalPhoto> toUpload = new ArrayList<LocalPhoto>();

        for (Map.Entry<String, LocalPhoto> entry : local.entrySet()) {
            if (cancelled) {
                return;
            }

            LocalPhoto dev = entry.getValue();
            if (dev.id != null) {
                continue;
            }

            // look for duplicate
            ZnrmSyncStorage.SyncPhoto dup = st.getDuplicate(dev.path);
            if (dup != null) {
                // update duplicate
                if (dev.timestamp != dup.timestamp || dev.size != dup.size) {
                    st.removeDuplicate(dev.path);
                }
                else {
                    dev.duplicate = true;
                    continue;
                }
            }

            // not duplicate, enqueue upload
            dev.hash = ZnrmSyncStorage.getHash(dev.file);
            toUpload.add(dev);
        }

        // upload photos
        for (LocalPhoto photo : toUpload) {
            if (cancelled) {
                return;
            }

            // A ZException for one photo is ignored so the remaining uploads still run; afterwards
            // every queued photo, failed ones included, is added to numInserts, and phase 3
            // subtracts the failures.
            try {
                uploadPhoto(photo, st, uploadCookie);
            }
            catch (ZException ex) {
            }
        }

        // set stats
        syncResult.stats.numInserts += toUpload.size();
    }

    /**
     * Compares each tracked local file with the remote photo of the same id. A found remote photo
     * gets desc set to "1", the marker phase 4 uses to skip it. Equal hashes mean unchanged;
     * otherwise a file timestamp greater than rem.dataTimestamp queues a re-upload under the same
     * id, and anything else queues an overwrite from the remote image. A tracked file with no
     * remote counterpart is deleted locally along with its record.
     */
    private void syncPhase3(Map<String, LocalPhoto> local, Map<String, Zonerama.Photo> remote, ZnrmSyncStorage st,
            String uploadCookie, SyncResult syncResult) {
        List<LocalPhoto> toUpload = new ArrayList<LocalPhoto>();
        List<LocalPhoto> toRedownload = new ArrayList<LocalPhoto>();
        List<LocalPhoto> toDelete = new ArrayList<LocalPhoto>();
        int duplicates = 0;
        int unchanged = 0;

        // process local photos
        for (Map.Entry<String, LocalPhoto> entry : local.entrySet()) {
            if (cancelled) {
                return;
            }

            LocalPhoto dev = entry.getValue();

            // skip duplicate photos
            if (dev.duplicate) {
                duplicates += 1;
                continue;
            }

            if (dev.id != null) {
                Zonerama.Photo rem = remote.get(dev.id);
                if (rem != null) {
                    // Mark
                    rem.desc = "1";

                    // unchanged
                    if (dev.hash.equals(rem.md5)) {
                        unchanged += 1;
                        continue;
                    }

                    // changed
                    if (dev.timestamp > rem.dataTimestamp) {
                        toUpload.add(dev);
                    }
                    else {
                        dev.redownloadFrom = rem;
                        toRedownload.add(dev);
                    }
                }
                else {
                    // delete
                    toDelete.add(dev);
                }
            }
            else {
                // upload failed, so it is skipped and not counted as inserted
                syncResult.stats.numSkippedEntries += 1;
                // A null id here means the phase 2 upload failed, and phase 2 already counted it
                // as an insert, so it is moved from inserts to skipped. Example: 3 queued and 1
                // failed end with numInserts 2 and numSkippedEntries 1.
                syncResult.stats.numInserts -= 1;
                continue;
            }
        }

        syncResult.stats.numSkippedEntries += unchanged + duplicates;
        syncResult.stats.numDeletes += toDelete.size();

        // delete local photos
        for (LocalPhoto photo : toDelete) {
            if (cancelled) {
                return;
            }

            // The file goes first, then its record, then the media index is told so the album
            // drops it.
            photo.file.delete();
            st.delete(photo.id);

            // zpsmedia
            ZPS.mMedia.fileRemoved(photo.file);
        }

        // upload photos
        for (LocalPhoto photo : toUpload) {
            if (cancelled) {
                return;
            }

            try {
                // Re-uploads under the existing id; uploadPhoto throws if the server returns a
                // different id, and that error, like any ZException here, only skips this photo.
                uploadPhoto(photo, st, uploadCookie);
            }
            catch (ZException ex) {
            }
        }

        // download newer remote photos
        syncResult.stats.numUpdates += toRedownload.size();

        // numUpdates was raised by the full queue size above, so a redownload that fails or is cut
        // off by a cancel is still counted.
        for (LocalPhoto photo : toRedownload) {
            if (cancelled) {
                return;
            }

            try {
                redownloadPhoto(photo, st);
            }
            catch (ZException ex) {
            }
        }

        // update album
        if (toRedownload.size() > 0 || toDelete.size() > 0) {
            // Redownloaded paths come first, then deleted ones, which fills the array exactly;
            // listeners of SYNC_INVALIDATE get these paths to refresh.
            String[] paths = new String[toRedownload.size() + toDelete.size()];
            int i = 0;
            for (LocalPhoto photo : toRedownload) {
                paths[i] = photo.path;
                i++;
            }
            for (LocalPhoto photo : toDelete) {
                paths[i] = photo.path;
                i++;
            }
            Intent toInvalidate = new Intent("com.galronor.android.photostudio.SYNC_INVALIDATE");
            toInvalidate.putExtra("toInvalidate", paths);
            Globals.ctx.sendBroadcast(toInvalidate);
        }
    }

    /**
     * Downloads each remote photo whose desc is not the "1" marker set in phase 3, so no tracked
     * local file has its id, into the mobile photos write directory and records it in storage.
     * Errors skip only that photo, though the whole selection was already added to numInserts.
     */
    private void syncPhase4(Map<String, Zonerama.Photo> remote, ZnrmSyncStorage st, SyncResult syncResult) {
        List<Zonerama.Photo> toDownload = new ArrayList<Zonerama.Photo>();

        // Select not checked remote photos
        for (Map.Entry<String, Zonerama.Photo> entry : remote.entrySet()) {
            if (cancelled) {
                return;
            }

            Zonerama.Photo photo = entry.getValue();
            if (photo.desc != "1") {
                toDownload.add(photo);
            }
        }

        syncResult.stats.numInserts += toDownload.size();

        // Download remote photos
        File to = DiskPhotos.getMobilePhotosWriteDir(Globals.prefs);
        for (Zonerama.Photo photo : toDownload) {
            if (cancelled) {
                return;
            }

            try {
                downloadPhoto(photo, to, st);
            }
            catch (ZException ex) {
            }
        }
    }

    /**
     * Sends photo.id, null for a new photo. For a new photo the returned id is stored on the
     * object and a record is added with the path, size, time and hash from earlier, so the next
     * phase 1 matches it. For a re-upload uploadSeparately falls back to the sent id when the
     * response has none, so only a different returned id fails.
     */
    private void uploadPhoto(LocalPhoto photo, ZnrmSyncStorage st, String uploadCookie) throws ZException {
        String photoId = ZPS.znrmConnection.uploadSeparately(uploadCookie, photo.name, photo.file, null, photo.id);

        // add new photo to device
        if (photo.id != null) {
            if (!photo.id.equals(photoId)) {
                throw new ZException(R.string.ze_unknown_photo);
            }
        }
        else {
            photo.id = photoId;
            st.add(photoId, photo.path, photo.size, photo.timestamp, photo.hash);
        }
    }

    /**
     * Saves the remote image as <id>.jpeg in the target directory, tells the media index, then
     * records the new file's size and time with the remote md5 as its hash, so the next phase 3
     * finds it unchanged. If the canonical path fails the file is already written but gets no
     * record.
     */
    private void downloadPhoto(Zonerama.Photo photo, File to, ZnrmSyncStorage st) throws ZException {
        // Download photo
        File photoFile = new File(to, photo.id + ".jpeg");
        ZnrmIO.get(photo.urlImage, photoFile);

        // Add new photo to device
        ZPS.mMedia.fileChanged(photoFile);

        try {
            st.add(photo.id, photoFile.getCanonicalPath(), photoFile.length(), photoFile.lastModified(), photo.md5);
        }
        catch (IOException e1) {
            throw new ZException(R.string.de_canonical);
        }
    }

    /**
     * Overwrites the local file in place, then updates its record with a hash recomputed from the
     * downloaded file and its new time and size, so the next phase 1 sees matching values.
     */
    private void redownloadPhoto(LocalPhoto photo, ZnrmSyncStorage st) throws ZException {
        // Download remote photo
        File photoFile = new File(photo.path);
        ZnrmIO.get(photo.redownloadFrom.urlImage, photoFile);

        // Update in database
        ZPS.mMedia.fileChanged(photoFile);
        st.update(photo.id, ZnrmSyncStorage.getHash(photoFile), photoFile.lastModified(), photoFile.length());
    }

    /**
     * Builds one map keyed by canonical path from every configured photo path plus the write
     * directory, so a file reached through two sources appears once. Preferences are reread from
     * the default preferences file with MODE_MULTI_PROCESS rather than taken from Globals.prefs.
     */
    private Map<String, LocalPhoto> getLocalPhotos() {
        HashMap<String, LocalPhoto> retMap = new HashMap<String, LocalPhoto>();
        SharedPreferences prefs = Globals.ctx.getSharedPreferences(
                Globals.ctx.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);

        // Add files from photo paths
        for (String str : DiskPhotos.getMobilePhotosPaths(prefs)) {
            File dir = new File(str);
            addFiles(retMap, dir);
        }

        // Add files from write dir
        File writeDir = DiskPhotos.getMobilePhotosWriteDir(prefs);
        addFiles(retMap, writeDir);

        return retMap;
    }

    /**
     * Recurses into subdirectories that pass DiskLocal.mFileFilter and skips names starting with a
     * dot. listFiles gives null for a missing or unreadable directory, handled like an empty one;
     * files whose canonical path cannot be resolved are skipped.
     */
    private void addFiles(HashMap<String, LocalPhoto> map, File dir) {
        File[] files = dir.listFiles(DiskLocal.mFileFilter);
        if (files == null || files.length == 0) {
            return;
        }

        for (File file : files) {
            String fileName = file.getName();

            if (fileName.startsWith(".")) {
                continue;
            }

            if (file.isDirectory()) {
                addFiles(map, file);
            }
            else if (Disk.isImage(file.getAbsolutePath())) {
                LocalPhoto photo;
                try {
                    photo = new LocalPhoto(file);
                }
                catch (IOException ex) {
                    continue;
                }
                map.put(photo.path, photo);
            }
        }
    }

    /**
     * Keys remote photos by id, the key phase 3 uses; if an id repeats, the last entry wins.
     */
    private Map<String, Zonerama.Photo> getRemotePhotos() throws ZException {
        List<Zonerama.Photo> lst = ZPS.znrmConnection.listUploadedPhotos();
        Map<String, Zonerama.Photo> retMap = new HashMap<String, Zonerama.Photo>(lst.size());
        for (Zonerama.Photo photo : lst) {
            retMap.put(photo.id, photo);
        }

        return retMap;
    }

    /**
     * Photo from local storage.
     */
    private class LocalPhoto {
        /**
         * Remote id, set by phase 1 from the stored record or by uploadPhoto; null means the file
         * is not tracked.
         */
        String id;
        String path;
        String name;
        /**
         * Compared with the remote md5 in phase 3; filled by phase 1 or phase 2.
         */
        String hash;
        long size;
        long timestamp;
        /**
         * Set by phase 2 when storage lists this path as a duplicate with unchanged time and size;
         * phase 3 then skips the file.
         */
        boolean duplicate;
        /**
         * Set only for files queued for redownload in phase 3.
         */
        Zonerama.Photo redownloadFrom;

        private File file;

        /**
         * Takes path, name, size and time once at scan time; getCanonicalPath may throw
         * IOException, which makes addFiles skip the file.
         */
        LocalPhoto(File filePath) throws IOException {
            file = filePath;
            path = filePath.getCanonicalPath();
            name = file.getName();
            size = file.length();
            timestamp = filePath.lastModified();
        }
    }

}
