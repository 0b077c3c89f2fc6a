package com.galronor.android.photostudio.io;

import android.app.Fragment;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.MediaStore;

import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.img.ZException;
import com.galronor.android.photostudio.img.ZImageFactory;
import com.galronor.android.photostudio.img.ZThumbFactory;
import com.galronor.android.photostudio.ui.ZPS;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements local access to media files. Since media files are stored in database by
 * Android OS, all access goes through MediaStore. Essentially this is just hierarchical view of the database.
 * Thumbnails are still cached in order to reduce loading times.
 */
public class DiskMedia extends Disk {

    public static final int DISKTYPE = 77;
    public static final int DISKICONRESID = R.drawable.disk_media;
    public static final int DISKNAMERESID = R.string.disk_media;
    private static final String FAV_ROOT = "0";    // Key of favorite that maps to toplevel

    // Statements used to access database, projections are initialized in static ctor
    // Projections
    private static final String[] lsDirProjection;
    private static final String[] lsFileProjection;
    private static final String[] lsFileProjectionPaths;
    private static final String[] getThumbProjection;
    // Query selections
    private static final String lsDirSelection = "1) GROUP BY (3";      // Groups rows by the third projected column, one row per album
    private static final String lsDirSelectionById = MediaStore.Images.ImageColumns.BUCKET_ID+" = ?";
    private static final String lsFileSelection = MediaStore.Images.ImageColumns.BUCKET_ID+" = ?";
    private static final String getThumbSelection = MediaStore.Images.Thumbnails.IMAGE_ID+" = ?";
    private static final String rmDirSelection = MediaStore.Images.ImageColumns.BUCKET_ID+" = ?";
    private static final String rmFileSelection = MediaStore.MediaColumns._ID+" = ?";
    // Selection arguments
    private static final String selectionArgs[] = new String[1];

    private Map<String, MediaFavorite> mFavMap;


    static {
        // Read by index in doLs and resolveFavorite: 0 is the image id used for the album thumb, 1
        // the album name, 2 the album id, 3 the date and 4 the orientation. Index 2 must stay
        // BUCKET_ID because lsDirSelection groups by the third column.
        lsDirProjection = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.ORIENTATION
                };
        // Read by index in doLs: 0 id, 1 name, 2 date, 3 file path, 4 orientation.
        lsFileProjection = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.ORIENTATION
                };
        // doRm reads 0 as the cached thumb name and 1 as the image file path.
        lsFileProjectionPaths = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA
                };
        getThumbProjection = new String[] {
                MediaStore.Images.Thumbnails.DATA
                };
    }
    
    
    /**
     * One entry of the two-level view. An album has no parent and its id is BUCKET_ID. An image
     * has its album as parent and its id is the image _ID.
     */
    protected static class MediaFileData extends Disk.FileData {
        // ID for use in query
        public String id;
        // ID used for querying thumbnails, is different for files and dirs
        public String thumbId;


        /** Makes new media file data
         * @param parent - FileData of parent directory
         * @param name - Name of file
         * @param timestamp - Timestamp
         * @param id - Internal identifier used in database queries
         * @param thumbId - IMAGE_ID used for querying thumbnail - may be different for files and dirs
         */
        MediaFileData(MediaFileData parent, String name, long timestamp, String id, String thumbId, int orientation) {
            // isDir is true exactly when there is no parent, so any subclass listing parentless
            // images must reset it.
            super(parent, name, (parent==null), timestamp, null, null);
            this.id = id;
            childCount = 1;
            this.thumbId = thumbId;
            // Stored as quarter turns in the range 0..3, or -3..-1 for negative degrees.
            this.orientation = convertOrientation(orientation);
        }
    }

    /**
     * Reference to application's ContentResolver
     */
    protected ContentResolver mCResolver;


    public DiskMedia() {
        this(DISKTYPE, DISKNAMERESID, DISKICONRESID);
    }

    /**
     * Degrees to quarter turns: 270 gives 3 and 450 gives 1. Values that are not multiples of 90
     * round toward zero, so 45 gives 0.
     */
    private static int convertOrientation(int galleryOrientation) {
        return (galleryOrientation % 360) / 90;
    }

    protected DiskMedia(int diskType, int diskNameResId, int diskIconResId) {
        super(diskType, -2147483646);

        mCResolver = ZPS.ctx.getContentResolver();
        nameResId = diskNameResId;
        iconResId = diskIconResId;
        // Every write capability is off; removal is the only modifying operation implemented.
        hasLocalData = true;

        canShareLink = false;
        canRotate = false;
        canSaveAs = false;
        canSave = false;
        canMkdir = false;
        canRename = false;
        canPaste = false;
        canCut = false;
    }

    @Override
    public boolean canMkdirHere() {
        return false;
    }

    @Override
    public boolean canCopyHere() {
        return true;
    }

    @Override
    public boolean canPasteHere() {
        return false;
    }

    @Override
    public boolean canSaveHere() {
        return false;
    }

    @Override
    public boolean isMounted() {
        // Mounted only means the thumbnail cache directory is known; MediaStore needs no mounting.
        return (mStorageDir!=null);
    }


    /**
     * There is no login, so callers must never request one for this disk.
     */
    @Override
    protected boolean doLogin(Fragment loginFragment, boolean uiDialog, WeakReference<Handler> handlerRef) throws Disk.DiskException {
        // No login
        throw new IllegalStateException("Media disk has no login");
    }


    @Override
    protected void doLogout()  {
        throw new IllegalStateException("Media disk has no logout");
    }


    @Override
    public FileList doLs() throws Disk.DiskException {
        mList = doLs(mCurDir);
        return mList;
    }


    @Override
    public Disk.FileList doLs(Disk.FileData dir) throws Disk.DiskException {
        FileList list = new FileList(dir);
        MediaFileData mediaDir = (MediaFileData)dir;
        // A null dir is the top level, which lists albums rather than images.
        if (mediaDir==null) {	// Enumerate albums
            Cursor cMedia = MediaStore.Images.Media.query(mCResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lsDirProjection, lsDirSelection, null, null);
            // A null cursor means the media provider is unavailable and is reported as a missing
            // gallery.
            if (cMedia == null) throw new Disk.DiskException(R.string.de_nogallery);
            try {
                while (cMedia.moveToNext()) {
                    // The album is keyed by its bucket id, but its thumbnail comes from the image
                    // whose _ID was grouped into this row.
                    MediaFileData file = new MediaFileData(null, cMedia.getString(1), cMedia.getLong(3),
                            cMedia.getString(2), cMedia.getString(0),
                            cMedia.getInt(4));
                    getThumb(file);
                    list.add(file);
                }
            } finally {
                cMedia.close();
            }
        }
        else {
            selectionArgs[0] = mediaDir.id;
            Cursor cPhotos = MediaStore.Images.Media.query(mCResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lsFileProjection, lsFileSelection, selectionArgs, null);
            try {
                while (cPhotos.moveToNext()) {
                    String imageId = cPhotos.getString(0);
                    MediaFileData file = new MediaFileData(mediaDir, cPhotos.getString(1),
                            cPhotos.getLong(2),
                            imageId,
                            imageId,
                            cPhotos.getInt(4));
                    // The real image path is kept so the thumbnail can fall back to it and doRm can
                    // delete it.
                    file.backingFile = new File(cPhotos.getString(3));
                    getThumb(file);
                    list.add(file);
                }
            } finally {
                cPhotos.close();
            }
        }
        Collections.sort(list, fileComparator);
        return list;
    }


    @Override
    public boolean inRoot() {
        // Root and home are the same album list; only one level exists below it.
        return (mCurDir == null);
    }

    @Override
    public boolean inHome() {
        return (mCurDir==null);
    }

    @Override
    public Disk.FileData doCd(Disk.FileData dest) throws Disk.DiskException {
        mCurDir = (MediaFileData)dest;
        // Dropping the cached list forces doLs to query the new directory.
        mList = null;
        return mCurDir;
    }


    @Override
    protected Disk.FileData doCdUp() {
        // With only two levels, going up always means going to the album list.
        return doCdRoot();
    }

    @Override
    protected Disk.FileData doCdRoot() {
        // "root" is sort of like a home in unix shell
        mCurDir = null;
        mList = null;
        return mCurDir;
    }


    @Override
    public String getWd() {
        return (mCurDir==null) ? ZPS.res.getString(nameResId) : mCurDir.name;
    }


    @Override
    public String getPwd() {
        // The parent of an album is the disk itself; the top level has no parent.
        return (mCurDir==null) ? null : ZPS.res.getString(nameResId);
    }


    @Override
    public String getPath() {
        return (mCurDir==null) ? null : mCurDir.name;
    }


    @Override
    public String getHomePath() {
        return null;
    }


    @Override
    public void downloadImage(FileData file) throws DiskException {
        // Media has no data downloads
        throw new IllegalStateException("Media disk has no data downloads");
    }

    @Override
    public void downloadThumb(FileData file) throws DiskException {
        // Tries sources in this order: the MediaStore thumbnail, then a generated MICRO thumbnail,
        // then a generated MINI thumbnail, and finally the original image. The result is scaled
        // into this disk's own cache.
        MediaFileData mediaFile = (MediaFileData)file;
        File fMedia = null;
        String id = mediaFile.thumbId;
        // First try the thumbnail already known to MediaStore
        fMedia = getMediaThumbFile(id);
        if (fMedia==null) {
            //try to generate MICRO thumbnail
            try {
                // The returned bitmap is ignored. The call is made so that MediaStore creates and
                // registers the thumbnail file, which is then looked up again by path. A
                // non-numeric id throws NumberFormatException here.
                MediaStore.Images.Thumbnails.getThumbnail(mCResolver, Long.parseLong(id), MediaStore.Images.Thumbnails.MICRO_KIND, null);
                fMedia = getMediaThumbFile(id);
                if (fMedia==null) {
                    //try to generate MINI thumbnail
                    MediaStore.Images.Thumbnails.getThumbnail(mCResolver, Long.parseLong(id), MediaStore.Images.Thumbnails.MINI_KIND, null);
                    fMedia = getMediaThumbFile(id);
                    if (fMedia==null) {
                        // Try to load source file instead
                        if (file.backingFile == null) {
                            throw new DiskException(R.string.de_errdlthumb);
                        } else {
                            fMedia = file.backingFile;
                        }
                    }
                }
            } catch (Exception e) {
                // Also catches the DiskException thrown above when no source exists, so the flag
                // is cleared on every failure in this block.
                file.downloadingThumb = false;
                throw new DiskException(R.string.de_errdlthumb);
            }
        }
        // Scale to our thumb size and cache it
        File fThumb;
        try {
            fThumb = getThumbFile(mediaFile);
            // The "& 3" maps negative quarter turns into 0..3, so -1 becomes 3, which is 270
            // degrees.
            Bitmap bm = ZThumbFactory.loadFillIn(fMedia.getAbsolutePath(), ZPS.sizeThumb, ZPS.sizeThumb, (mediaFile.orientation & 3) * 90);
            ZImageFactory.save(bm, fThumb.getAbsolutePath(), Bitmap.CompressFormat.JPEG, 90);
        } catch (ZException e) {
            file.downloadingThumb = false;
            throw new DiskException(R.string.de_errdlthumb);
        } catch (DiskException e) {
            file.downloadingThumb = false;
            throw e;
        }

        // thumbFile is set before the flag is cleared, so anyone who sees the download finished
        // also finds the file.
        file.thumbFile = fThumb;
        file.downloadingThumb = false;
    }


    @Override
    protected void doRm(FileData file) throws DiskException {
        if (file.isDir) {
            MediaFileData mediaDir = (MediaFileData)file;
            // Delete files in dir
            selectionArgs[0] = mediaDir.id;
            Cursor cPhotos = MediaStore.Images.Media.query(mCResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lsFileProjectionPaths, lsFileSelection, selectionArgs, null);
            while (cPhotos.moveToNext()) {
                // Remove local image file
                File mediaFile = new File(cPhotos.getString(1));
                invalidateCache(mediaFile);
                mediaFile.delete();
                // Remove cached thumbnail file that is in our own directory, not in Media dir
                File thumbFile = new File(new File(mStorageDir, mediaDir.id), cPhotos.getString(0)+".thumb");
                invalidateCache(thumbFile);
                thumbFile.delete();
            }
            cPhotos.close();
            // Remove images of this dir from MediaStore
            selectionArgs[0] = mediaDir.id;
            // Removes the MediaStore rows for every image of the album in one call.
            mCResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rmDirSelection, selectionArgs);
        }
        else {
	        // Remove local image file if exists
	        if (file.backingFile != null) file.backingFile.delete();
	        // Remove cached thumbnail if exists
	        if (file.thumbFile!= null) file.thumbFile.delete();
	        // Only the row with this image _ID is removed.
	        selectionArgs[0] = ((MediaFileData)file).id;
	        mCResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rmFileSelection, selectionArgs);
        }
        // Make sure no cache keeps this file
        invalidateCache(file);
        // Invalidate both
        file.backingFile = null;
        file.thumbFile = null;
        // Makes sure that dir is reloaded after return from this function
        invalidateDir(file.parent);
    }


    @Override
    protected void doCp(Disk srcDisk, FileData srcFile, FileData destDir) throws DiskException {
        // Media is read-only
        throw new IllegalStateException("Media disk is read-only");
    }


    @Override
    protected void doMv(Disk srcDisk, FileData srcFile, FileData destDir) throws DiskException {
        // Media is read-only
        throw new IllegalStateException("Media disk is read-only");
    }


    @Override
    protected void doMkdir(String dirName, FileData destDir) throws DiskException {
        // Media is read-only
        throw new IllegalStateException("Media disk is read-only");
    }


    @Override
    protected void doRename(FileData file, String newName) throws DiskException {
        // Media is read-only
        throw new IllegalStateException("Media disk is read-only");
    }

    @Override
    protected void doRotate(FileData file, int direction) throws DiskException {
        // Media is read-only
        throw new IllegalStateException("Media disk is read-only");
    }

    @Override
    protected FileData saveImageData(File newData, FileData destFile) throws DiskException {
        // Media is read-only
        throw new IllegalStateException("Media disk is read-only");
    }


    @Override
    protected FileData saveImageDataTo(FileData srcFile, File newData, FileData destDir) throws DiskException {
        // Media is read-only
        throw new IllegalStateException("Media disk is read-only");
    }

    @Override
    protected void initFavorites() {
        // Keyed by bucket id, with FAV_ROOT for the top level, so each album holds at most one
        // favorite in the map.
        mFavMap = new HashMap<String, MediaFavorite>();
    }

    @Override
    protected void deleteAllFavorites() {
        for (Favorite fav : mFavMap.values()) fav.delete();
        mFavMap.clear();
    }

    @Override
    protected Set<String> loadDefaultFavorites() {
        // The media disk has no default favorites.
        return new TreeSet<String>();
    }

    @Override
    protected boolean loadFavorite(String prefId) {
        MediaFavorite fav = new MediaFavorite(prefId);
        // Entries without a stored name are skipped.
        if (!fav.load()) return false;
        // A later favorite for the same album replaces the earlier one in the map.
        mFavMap.put((fav.bucketId==null) ? FAV_ROOT : fav.bucketId, fav);
        return true;
    }

    @Override
    protected void addFavoritesTo(List<Favorite> list) {
        list.addAll(mFavMap.values());
    }

    @Override
    protected Favorite getFavorite(FileData dir) {
        // Images never carry favorites; only the top level and albums do.
        if (dir==null) return mFavMap.get(FAV_ROOT);
        else if (!dir.isDir) return null;
        else return (Favorite) mFavMap.get(((MediaFileData)dir).id);
    }

    @Override
    protected FileData resolveFavorite(Favorite favorite) throws DiskException {
        MediaFileData result = null;
        String targetBucket = ((MediaFavorite)favorite).bucketId;
        // A null bucket means the top level, returned as a null dir.
        if (targetBucket!=null) {
            selectionArgs[0] = targetBucket;
            // There is no GROUP BY here, so the first image row of the album supplies the
            // directory's fields.
            Cursor cBuckets = MediaStore.Images.Media.query(mCResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lsDirProjection, lsDirSelectionById, selectionArgs, null);
            if (!cBuckets.moveToFirst()) {
                cBuckets.close();
                // An album with no images no longer exists for MediaStore.
                throw new Disk.DiskException(R.string.de_nodir);
            }
            result = new MediaFileData(null, cBuckets.getString(1), cBuckets.getLong(3),
                    cBuckets.getString(2), cBuckets.getString(0),
                    cBuckets.getInt(4));
            cBuckets.close();
            getThumb(result);
        }
        return result;
    }

    @Override
    protected void deleteFavorite(Favorite favorite) {
        super.deleteFavorite(favorite);
        String bucketId = ((MediaFavorite)favorite).bucketId;
        mFavMap.remove((bucketId==null) ? FAV_ROOT : bucketId);
    }

    @Override
    protected Favorite createFavorite(FileData dir, String name) {
        // Ids are taken from a shared counter, so preference keys of existing favorites are never
        // reused.
        MediaFavorite fav = new MediaFavorite(Integer.toString(++mFavMaxId));
        if (dir==null) {
            fav.name = (name==null) ? ZPS.res.getString(nameResId) : name;
            fav.bucketId = null;
        } else {
            fav.name = (name==null) ? dir.name : name;
            fav.bucketId = ((MediaFileData)dir).id;
        }
        // Null is returned when the album already has a favorite; nothing is saved then.
        final String key = (fav.bucketId==null) ? FAV_ROOT : fav.bucketId;
        if (mFavMap.containsKey(key))
            return null;
        fav.save();
        mFavMap.put(key, fav);
        return fav;
    }

    /**
     * Persisted in preferences under prefIx-prefixed keys. A null bucketId marks the top level.
     */
    private class MediaFavorite extends Disk.Favorite {

        public String bucketId;

        MediaFavorite(String favId) {
            super(favId);
        }

        @Override
        protected boolean load() {
            name = ZPS.prefs.getString(prefIx+"_name", null);
            pos = ZPS.prefs.getInt(prefIx+"_pos", 0);
            bucketId = ZPS.prefs.getString(prefIx+"_bucket", null);
            // The name acts as the presence marker; a missing name means no favorite is stored
            // under this prefix.
            return (name!=null);
        }

        @Override
        protected void save() {
            // putString with a null bucketId removes that key, so load reads it back as null,
            // which means the top level.
            ZPS.prefs.edit()
                    .putString(prefIx +"_name", name)
                    .putInt(prefIx +"_pos", pos)
                    .putString(prefIx +"_bucket", bucketId)
                    .commit();
        }

        @Override
        protected void delete() {
            ZPS.prefs.edit()
                    .remove(prefIx +"_name")
                    .remove(prefIx +"_pos")
                    .remove(prefIx +"_bucket")
                    .commit();
        }

        @Override
        protected void redirectTo(FileData dir) {
            // The entry must be removed under the old key before bucketId changes, or a stale
            // mapping remains.
            mFavMap.remove((bucketId==null) ? FAV_ROOT : bucketId);
            bucketId = (dir==null) ? null : ((MediaFileData)dir).id;
            save();
            mFavMap.put((bucketId==null) ? FAV_ROOT : bucketId, this);
        }
    }

    /**
     * Queries MediaStore for thumb path
     * @param id - identifer of image in MediaStore
     * @return File for thumb path, null if not found
     */
    private File getMediaThumbFile(String id) {
        // Returns null both when MediaStore has no row and when the row's file is gone from disk.
        File fMedia = null;
        Cursor cThumbs = mCResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, getThumbProjection, getThumbSelection, new String[] { id }, null);
        if (cThumbs!=null) {
            if (!cThumbs.moveToFirst()) {
                cThumbs.close();
            }
            else {
                fMedia = new File(cThumbs.getString(0));
                cThumbs.close();
                // MediaStore rows can outlive their files.
                if (!fMedia.exists()) fMedia = null;
            }
        }
        return fMedia;
    }

    /**
     * Gets the name of thumb for MediaFileData ths.
     * Different for dirs and files, to prevent conflicts.
     *
     * @param file - file for which thumb should be computed
     * @return File object of the cached thumb
     * @throws DiskException if the cache directory cannot be created
     */
    protected File getThumbFile(MediaFileData file) throws DiskException {
        // Albums use <storage>/<bucketId>/.thumb, and images use
        // <storage>/<albumId>/<imageId>.thumb. The dot-only name keeps the album thumb apart from
        // image thumbs.
        File thumbFile;
        if (file.isDir) {
            File dir = new File(mStorageDir, file.id);
            if (!dir.exists()) {
                // Have to create dir
                if (!dir.mkdirs()) {
                    throw new DiskException(R.string.de_write);
                }
            }
            thumbFile = new File(dir, ".thumb");
        } else {
            // Requires images to have an album parent; DiskMediaFlat overrides this method for
            // parentless images.
            File dir = new File(mStorageDir, ((MediaFileData)file.parent).id);
            if (!dir.exists()) {
                // Have to create dir
                if (!dir.mkdirs()) {
                    throw new DiskException(R.string.de_write);
                }
            }
            thumbFile = new File(dir, file.id+".thumb");
        }
        return thumbFile;
    }

    /**
     * Gets the thumbnail file, downloads it from MediaStore if not found in this provider's directory
     * @param file - file for which thumb should be downloaded
     * @throws DiskException if the thumb location cannot be prepared
     */
    protected void getThumb(MediaFileData file) throws DiskException {
        File fThumb = getThumbFile(file);
        // An existing cached thumb is reused as is; MediaStore is not consulted again.
        if (fThumb.exists()) file.thumbFile = fThumb;
        else {
            // downloadingThumb stays true until downloadThumb clears it on the worker thread.
            file.downloadingThumb = true;
            downloadQueue.sendRequest(DownloadQueue.REQ_THUMB, file, this);
        }
    }

}
