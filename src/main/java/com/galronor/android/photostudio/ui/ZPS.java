/*
 * Sets up process-wide state when the application starts, storing it in static fields here and in
 * Globals for other classes to read. The process type picks how much is done: alarm and auth
 * processes do nothing, the sync process only opens the media and server connections, and any
 * other process also builds the caches, load queue, DLNA devices and disk index. It also reads
 * preferences, starts the load queue, schedules periodic sync and registers callbacks with the
 * postcard screens.
 */
package com.galronor.android.photostudio.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import com.galronor.android.library.account.soap.ZaRequest;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.cards.Specials;
import com.galronor.android.library.photostudio.io.DiskArray;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.library.photostudio.io.ImageCache;
import com.galronor.android.library.photostudio.io.LoadQueue;
import com.galronor.android.library.photostudio.io.MediaConnector;
import com.galronor.android.library.photostudio.io.SaveableZoomWorker;
import com.galronor.android.library.photostudio.ui.ActPostcard;
import com.galronor.android.library.photostudio.ui.ActPostcardManager;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.dlna.DlnaDevices;
import com.galronor.android.photostudio.znrm.ZnrmConnection;
import com.galronor.android.photostudio.znrm.ZnrmPhotoUploader;
import com.galronor.android.photostudio.znrm.ZnrmSyncService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZPS extends Application {

    /**
     * Created only in a full process, so in alarm, auth and sync processes this stays null.
     */
    public static DiskArray diskArray;
    /**
     * Remains -1 in any process that skips the full setup.
     */
    public static int screenOrientation = -1;
    public static int jpegSaveQuality;
    public static boolean properlyStarted;
    public static ZnrmConnection znrmConnection;
    public static MediaConnector mMedia;
    public static SaveableZoomWorker mSaveableZoomWorker;
    public static DlnaDevices dlnaDevices;
    // the older auto-upload, which the sync adapter replaced: it stays null, so none runs
    public static ZnrmPhotoUploader mAutoUplader;

    @Override
    public void onCreate() {
        super.onCreate();

        // set unique identifier for the Zoner account service
        ZaRequest.CLIENT_ID = "YOUR_CLIENT_ID";

        // set context for ZException
        ZException.setContext(getApplicationContext());

        Globals.playAppKey = "YOUR_PLAY_APP_KEY";

        // The context, resources and preferences are set before anything else, since the later
        // steps and the static fields of some UI classes read them from Globals.
        Globals.maxMemory = Runtime.getRuntime().maxMemory();
        Globals.ctx = getApplicationContext();
        Globals.res = Globals.ctx.getResources();
        Globals.prefs = PreferenceManager.getDefaultSharedPreferences(Globals.ctx);

        // connect
        int processType = Globals.getProcessType();
        // Nothing at all is initialised in these processes, so every Globals field set below stays
        // unset there.
        if (processType == Globals.PROCESS_ALRM || processType == Globals.PROCESS_AUTH) {
            // do nothing
        } else {
            mMedia = new MediaConnector(Globals.ctx);
            znrmConnection = new ZnrmConnection(Globals.ctx);

            // The sync process gets only the two connectors created just above.
            if (processType == Globals.PROCESS_SYNC) {
                /* sync process should not do any other initialization */
            } else {
                // schedule notifications
                Specials.scheduleNotifications(Globals.ctx);

                // create cache objects
                Globals.thumbCache = new ImageCache(true);
                // The first thumbnail cache is built with true and the other two with false.
                Globals.bigThumbCache = new ImageCache(false);
                Globals.imageCache = new ImageCache(false);
                Globals.loadQueue = new LoadQueue();
                mSaveableZoomWorker = new SaveableZoomWorker();
                Globals.mZoomWorker = mSaveableZoomWorker;

                // global resources
                Globals.shortAnimDuration = Globals.res.getInteger(android.R.integer.config_shortAnimTime);
                Globals.mediumAnimDuration = Globals.res.getInteger(android.R.integer.config_mediumAnimTime);
                ImageCache.thumbDir = Globals.res.getDrawable(R.drawable.thumb_dir);
                ImageCache.thumbDirEmpty = Globals.res.getDrawable(R.drawable.thumb_dir_empty);
                ImageCache.thumbLoading = Globals.res.getDrawable(R.drawable.thumb_loading);
                ImageCache.thumbDownloading = Globals.res.getDrawable(R.drawable.thumb_downloading);
                ImageCache.thumbError = Globals.res.getDrawable(R.drawable.thumb_error);
                Globals.sizeThumb = Globals.res.getDimensionPixelSize(R.dimen.thumb_min_size);
                DisplayMetrics m = Globals.res.getDisplayMetrics();
                Globals.sizeInitialW = m.widthPixels;
                Globals.sizeInitialH = m.heightPixels;
                // The gallery size is 60% of the screen, rounded to the nearest pixel: a 1080 px
                // width gives 1080 × 0.6 + 0.5 = 648.5, truncated to 648.
                Globals.sizeGalleryW = (int) ((float) Globals.sizeInitialW * 0.6 + 0.5);
                Globals.sizeGalleryH = (int) ((float) Globals.sizeInitialH * 0.6 + 0.5);

                // user prefs
                jpegSaveQuality = Globals.prefs.getInt("prefJpegQuality", 90);
                screenOrientation = ActPreferences.getOrientation(Globals.prefs);

                // pretend there is no permanent menu key
                try {
                    // Reflection overwrites a private ViewConfiguration field; if the field is
                    // missing or not writable, the exception is swallowed and the platform value
                    // stays.
                    ViewConfiguration conf = ViewConfiguration.get(this);
                    Field f = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                    if (f != null) {
                        f.setAccessible(true);
                        f.setBoolean(conf, false);
                    }
                } catch (Exception e) {
                }

                // DLNA
                dlnaDevices = new DlnaDevices(Globals.ctx);
                // Only SEVERE records from the org.teleal.cling loggers are let through.
                Logger.getLogger("org.teleal.cling").setLevel(Level.SEVERE);

                // DiskArray will take care of caching all the necessary
                // information about disk contents
                diskArray = new DiskArray();

                // The callbacks read diskArray only when invoked, but it is created first so it is
                // present by then.
                setInterfaces();

                // start processing of load queue
                Globals.loadQueue.startProcessing();

                // set up periodic sync
                ZnrmSyncService.setPeriodicSync(Globals.ctx, 3600);

                // A policy built with no detections enabled replaces whatever VM policy was in
                // force.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            }
        }
    }

    private void setInterfaces() {
        // set interface for ActPostcardManager
        ActPostcardManager.setActionBarInterface(new ActPostcardManager.IActionBar() {

            @Override
            public void setUpActionBar(ActionBar bar) {
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setHomeButtonEnabled(true);
            }

            @Override
            public void startPreferences(Activity act) {
                act.startActivity(new Intent(getApplicationContext(), ActPreferences.class));
            }

        });

        // set interface for ActPostcard
        ActPostcard.setPictureSelectInterface(new ActPostcard.IPictureSelect() {

            @Override
            public Intent getPictureSelectIntent() {
                return new Intent(getApplicationContext(), ActPictureSelect.class);
            }

            @Override
            public FileData getSelectedPictureFile(Intent data) {
                // The picture index comes back in the "file_idx" extra and is looked up in the
                // cached photo listing; if no listing is cached, null is returned.
                int idx = data.getIntExtra("file_idx", -1);
                ArrayList<?> files = diskArray.diskPhotos.cachedLs();
                return files == null ? null : (FileData) files.get(idx);
            }
        });
    }

}
