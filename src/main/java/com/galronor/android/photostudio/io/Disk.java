/*
 * Abstract base for one storage backend ("disk") that the app browses, edits and shares photos
 * through. The public file operations (rm, cp, mv, mkdir, rename, rotate, ls, delete, mount,
 * login) only build an IORequest and pass it to the IOQueue created in the constructor, and the
 * backend work is declared as abstract do* methods for subclasses to implement. Downloads go
 * through a separate DownloadQueue, and the handlers registered for organizer, viewer and editor
 * are held as weak references on the queues. Navigation keeps a current DirContext plus a stack of
 * earlier contexts, which cdUp and cdRoot use to bring back a directory's saved list state, and
 * saveState/restoreState set this state aside and put it back. Favorites are listed as a set of
 * numeric ids in shared preferences under "<typeId>_fav_list", while each favorite's own data is
 * left to subclasses.
 */
package com.galronor.android.photostudio.io;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.dlna.DlnaDevices;
import com.galronor.android.photostudio.dlna.SynchronousPlay;
import com.galronor.android.photostudio.dlna.SynchronousSetAVTransportURI;
import com.galronor.android.photostudio.dlna.SynchronousStop;
import com.galronor.android.photostudio.img.ZExif;
import com.galronor.android.photostudio.img.ZImageFactory;
import com.galronor.android.photostudio.img.ZImageInfo;
import com.galronor.android.photostudio.ui.ZPS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.support.contentdirectory.DIDLParser;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.item.Photo;
import org.teleal.common.util.MimeType;

abstract public class Disk {
    /**
     * Folder created under external storage by getStorageRoot; doMount then adds one subfolder per
     * disk, named by typeId.
     */
    final static private String STORAGE_ROOT = "zps";
    final static protected String EXT_THUMB = ".thumb";
    final static protected String EXT_IMAGE = ".jpeg";
    /**
     * Set in the constructor to "<typeId>_fav"; the favorite id list key ("_list") and each
     * Favorite's prefIx are built from it.
     */
    protected String favPrefIx;
    final static public int ROTATE_LEFT = -1;
    final static public int ROTATE_RIGHT = 1;
    /**
     * sortOrder packs the direction into the sign bit and the sort key into the low 31 bits. For
     * example SORT_DATE | SORT_DESC is 0x80000002: masking with SORT_MASK gives 2 (date), and the
     * set bit makes the comparator negate its result.
     */
    final public static int SORT_WAY = 0x80000000;
    final public static int SORT_DESC = 0x80000000;
    final public static int SORT_ASC = 0;
    final public static int SORT_MASK = 0x7fffffff;
    final public static int SORT_NAME = 1;
    final public static int SORT_DATE = 2;
    final public static int SORT_ORIG = 3;
    /**
     * Read in the constructor from the preference "<typeId>_order" and written back there by
     * setOrdering.
     */
    protected int sortOrder;
    public int typeId;
    public int nameResId;
    public int iconResId;
    public boolean dirsHaveThumbnails = true;
    public boolean canCut = true;
    public boolean canPaste = true;
    public boolean canDelete = true;
    public boolean canRename = true;
    public boolean canMkdir = true;
    public boolean canSave = true;
    public boolean canSaveAs = true;
    public boolean canRotate = true;
    public boolean canShareLink = true;

    public boolean hasLogin = false;

    /**
     * clearLocalData queues a request only when this is true.
     */
    public boolean hasLocalData = false;

    abstract public boolean inRoot();
    abstract public boolean inHome();
    abstract public String getPath();
    abstract public String getHomePath();
    abstract public String getPwd();
    abstract public String getWd();

    abstract public boolean isMounted();
    abstract public boolean canPasteHere();
    abstract public boolean canCopyHere();
    abstract public boolean canMkdirHere();
    abstract public boolean canSaveHere();
    abstract protected void downloadImage(FileData file) throws DiskException;
    abstract protected void downloadThumb(FileData file) throws DiskException;
    abstract protected FileData saveImageDataTo(FileData file, File path, FileData dir) throws DiskException;
    abstract protected FileData saveImageData(File data, FileData dest) throws DiskException;
    abstract protected void addFavoritesTo(List<Favorite> list);
    abstract protected Favorite createFavorite(FileData target, String name);
    abstract protected void deleteAllFavorites();
    abstract protected Favorite getFavorite(FileData dir);
    abstract protected void initFavorites();
    abstract protected boolean loadFavorite(String id);
    abstract protected FileData resolveFavorite(Favorite target) throws DiskException;
    abstract protected Set<String> loadDefaultFavorites();

    abstract protected boolean doLogin(Fragment src, boolean refresh, WeakReference<Handler> origHandlerRef) throws DiskException;
    abstract protected void doLogout();

    /**
     * Like the other public file operations, this only wraps its arguments in a request and passes
     * it to ioQueue; nothing is returned to the caller.
     */
    public void rm(FileList list) {
        ioQueue.sendRequest(new IORequest.ReqMultiOp(385, this, list));
    }

    /**
     * This disk is the destination and src the source, so the request carries both disks and can
     * copy between two backends.
     */
    public void cp(Disk src, FileList list, FileData dest) {
        ioQueue.sendRequest(new IORequest.ReqCpMv(386, src, list, this, dest));
    }

    public void mv(Disk src, FileList list, FileData dest, WeakReference<Handler> origHandlerRef) {
        ioQueue.sendRequest(new IORequest.ReqMv(387, src, list, this, dest, origHandlerRef));
    }

    public void mkdir(String name, FileData target) {
        ioQueue.sendRequest(new IORequest.ReqMkdir(388, name, this, target));
    }

    public void rename(FileData file, String newName) {
        ioQueue.sendRequest(new IORequest.ReqRename(389, this, newName, file));
    }

    abstract protected void doRotate(FileData file, int direction) throws DiskException;

    /**
     * direction is ROTATE_LEFT (-1) or ROTATE_RIGHT (1); orgHandler goes along with the request.
     */
    public void rotate(FileData file, int direction, Handler orgHandler) {
        ioQueue.sendRequest(new IORequest.ReqRotate(261, this, direction, file, orgHandler));
    }

    public void rotate(FileList list, int direction) {
        ioQueue.sendRequest(new IORequest.ReqMultiRotate(390, this, direction, list));
    }

    abstract protected FileList doLs(FileData curDir) throws DiskException;
    abstract protected FileList doLs() throws DiskException;

    abstract protected FileData doCd(FileData dest) throws DiskException;
    abstract protected FileData doCdUp();
    abstract protected FileData doCdRoot();

    abstract protected void doRm(FileData file) throws DiskException;

    abstract protected void doCp(Disk src, FileData file, FileData dest) throws DiskException;
    abstract protected void doMv(Disk src, FileData file, FileData dest) throws DiskException;
    abstract protected void doMkdir(String name, FileData target) throws DiskException;
    abstract protected void doRename(FileData file, String newName) throws DiskException;

    /**
     * Pairs a directory with an opaque Parcelable list state kept for whoever shows the listing;
     * cdUp and cdRoot hand saved contexts back.
     */
    public class DirContext {
        public FileData curDir;
        public Parcelable listState;
    }

    /**
     * The stack holds the contexts current before each successful cd, oldest first, so entry 0
     * belongs to the directory where the first cd started.
     */
    private DirContext mCurContext = new DirContext();
    private ArrayList<DirContext> mContextStack = new ArrayList<Disk.DirContext>();
    /**
     * mCurDir and the current context's curDir are separate fields; getContext copies the former
     * into the latter. mList is the cached listing returned by cachedLs.
     */
    protected FileData mCurDir;
    protected FileList mList;

    protected IOQueue ioQueue;
    protected DownloadQueue downloadQueue;

    protected File mStorageDir;

    /**
     * Favorite matching the current directory, or null. It is looked up again after cd, cdUp,
     * cdRoot, restoreState and resetFavorites.
     */
    public Favorite mFavorite;

    /**
     * Highest numeric favorite id seen by loadFavorites, 0 when there are none.
     */
    protected int mFavMaxId;

    /**
     * A listing that also remembers the directory it came from.
     */
    public static class FileList extends ArrayList<FileData> {
        private static final long serialVersionUID = 1L;

        public FileList(FileData parent) {
            super();
            this.parent = parent;
        }

        public FileList(FileData parent, int capacity) {
            super(capacity);
            this.parent = parent;
        }

        public FileData parent;
    }

    /**
     * Gives a file: Uri for the local backing file, or null when there is no file or no backing
     * file.
     */
    public static Uri getUrifromFile(FileData file) {
        if ((file == null) || (file.backingFile == null))
            return null;
        return Uri.fromFile(file.backingFile);
    }

    /**
     * A file: Uri yields its path directly, and a content: Uri is queried for the DATA column of
     * its first row. Any other scheme leaves filename null, so the result is null. A missing file
     * or a directory also gives null. Otherwise the result has no parent, uses the file as both
     * backing and thumbnail file, and takes its last-modified time as the timestamp.
     */
    static public FileData getFileFromUri(Uri uri) {
        if (uri == null)
            return null;

        String filename = null;
        if (uri.getScheme().equals("file")) {
            filename = uri.getPath();
        } else if (uri.getScheme().equals("content")) {
            Cursor cursor = ZPS.ctx.getContentResolver().query(uri, new String[] { MediaStore.Files.FileColumns.DATA }, null, null, null);

            if (cursor == null)
                return null;

            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            filename = cursor.getString(0);
            cursor.close();
        }

        if (filename == null)
            return null;

        File f = new File(filename);
        if (!f.exists() || f.isDirectory())
            return null;

        return new Disk.FileData(null, f.getName(), false, f.lastModified(), f, f);
    }

    /**
     * One directory entry or image. backingFile and thumbFile are package-private, so code outside
     * the package uses getUri and isMissing.
     */
    public static class FileData {
        public FileData(FileData parent, String name, boolean isDir, long timestamp, File backingFile, File thumbFile) {
            this.parent = parent;
            this.name = name;
            this.isDir = isDir;
            this.timestamp = timestamp;
            this.backingFile = backingFile;
            this.thumbFile = thumbFile;

        }
        public String name;
        public FileData parent;
        public boolean isDir;
        public boolean onCloud;
        public long timestamp;
        /**
         * Codes 0 to 3 are the four quarter-turn angles; 4 to 7 repeat the same angles with the _F
         * variant.
         */
        public int orientation = ORIENTATION_0;
        public static final int ORIENTATION_0 = 0;
        public static final int ORIENTATION_90 = 1;
        public static final int ORIENTATION_180 = 2;
        public static final int ORIENTATION_270 = 3;
        public static final int ORIENTATION_0_F = 4;
        public static final int ORIENTATION_90_F = 5;
        public static final int ORIENTATION_180_F = 6;
        public static final int ORIENTATION_270_F = 7;
        File backingFile;
        File thumbFile;

        /**
         * Compared by the SORT_ORIG ordering.
         */
        public int pos;

        public ZImageInfo info;

        /**
         * downloadingFile is set by download() before the request is queued.
         */
        public boolean downloadingFile;
        public boolean downloadingThumb;

        public int childCount;

        /**
         * True when no local backing file exists; getUri then returns null.
         */
        public boolean isMissing() {
            return backingFile == null;
        }

        public Uri getUri() {
            return backingFile == null ? null : Uri.fromFile(backingFile);
        }

    }

    /**
     * Carries a string resource id instead of text, so the message is looked up only when
     * getMessage is called.
     */
    public static class DiskException extends Exception {
        private static final long serialVersionUID = 1L;
        private String detailedMessage = null;

        public DiskException(int resId) {
            this(resId, null);
        }

        public DiskException(int resId, String detailedMessage) {
            super();
            this.resId = resId;
            // Only the de_login resource marks the exception as an authentication error.
            if (resId == R.string.de_login) {
                authError  = true;
            }
            this.detailedMessage = detailedMessage;
        }

        @Override
        public String getMessage() {
            // With a detail the result is "<resource text> - <detail>"; without one it is the
            // resource text alone.
            final String text = ZPS.ctx.getString(resId);
            if (detailedMessage == null)
                return text;
            else
                return text + " - " + detailedMessage;
        }

        public boolean authError = false;

        protected int resId;
    }

    /**
     * Bound to its enclosing disk. prefIx is favPrefIx plus the id: on disk type 2, id "5" gives
     * "2_fav5", and changePos then writes "2_fav5_pos".
     */
    abstract public class Favorite {
        Favorite(String id) {
            this.id = id;
            disk = Disk.this;
            prefIx = favPrefIx + id;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Saves only when the name actually changes. name must already be set, since equals is
         * called on it.
         */
        public void rename(String newName) {
            if (!name.equals(newName)) {
                name = newName;
                save();
            }
        }

        /**
         * Writes into the caller's Editor without committing, so several position changes can be
         * committed together by the caller.
         */
        public void changePos(int newPos, Editor ed) {
            pos = newPos;
            ed.putInt(prefIx + "_pos", pos);
        }

        abstract protected boolean load();
        abstract protected void save();
        abstract protected void delete();
        abstract protected void redirectTo(FileData where);

        protected String id;
        public int pos;
        public String name;
        public Disk disk;
        protected String prefIx;
    }

    /**
     * Default for disks that start no activity: the result is reported as not handled.
     */
    public boolean onActivityResult(Fragment src, int requestCode,
            int resultCode, Intent intent) {
        return false;
    }

    /**
     * The downloading flag is set before queueing, so it is already true by the time the request
     * is sent.
     */
    public void download(FileData target) {

        target.downloadingFile = true;
        downloadQueue.sendRequest(513, target, this);
    }

    /**
     * Order matters: favPrefIx must be set before loadFavorites, because every favorite key is
     * built from it. loadFavorites calls the abstract initFavorites, loadDefaultFavorites and
     * loadFavorite from here, so those overrides run before the subclass's own field initializers
     * and constructor body.
     */
    public Disk(int id, int defaultSort) {
        typeId = id;
        favPrefIx = id + "_fav";
        ioQueue = new IOQueue();
        ioQueue.startProcessing();
        downloadQueue = new DownloadQueue();
        // Every disk gets a download queue, but processing is started here for all disks except
        // DiskLocal.
        if (!(this instanceof DiskLocal))
            downloadQueue.startProcessing();

        sortOrder = ZPS.prefs.getInt(typeId + "_order", defaultSort);

        loadFavorites();
    }

    @Override
    public String toString() {
        return ZPS.res.getString(nameResId);
    }

    /**
     * Both a writable and a read-only mount are accepted; any other storage state throws de_nosd.
     */
    static File getExternalStorageDir() throws DiskException {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ||
                Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY))
            return Environment.getExternalStorageDirectory();
        throw new DiskException(R.string.de_nosd);
    }

    /**
     * Creates the folder if needed and places a .nomedia file in it, which keeps Android's media
     * scanner out of it. createNewFile leaves an existing file untouched, and its IOException does
     * not reach the caller.
     */
    static File getStorageRoot() throws DiskException {
        final File storageDir = new File(getExternalStorageDir(), STORAGE_ROOT);
        if (!storageDir.exists() && !storageDir.mkdirs())
            throw new DiskException(R.string.de_write);
        final File nomedia = new File(storageDir, ".nomedia");
        try {
            nomedia.createNewFile();
        } catch (IOException e) { }
        return storageDir;
    }

    /**
     * Takes the text after the last dot. "a.JPG" gives "JPG" and is accepted; "a." (dot at the
     * end) and "noext" (no dot) are rejected before the extension is checked.
     */
    static boolean isImage(String name) {
        final int dot = name.lastIndexOf('.');
        if ((dot < 0) || (dot >= name.length() - 1))
            return false;
        return isImageExt(name.substring(dot + 1));
    }

    /**
     * Only 3- and 4-letter extensions pass the length check: "jpeg" is the one 4-letter match,
     * "jpg" and "png" the 3-letter ones, and all comparisons ignore case.
     */
    static boolean isImageExt(String ext) {
        final int len = ext.length();
        if ((len < 3) || (len > 4))
            return false;

        if (len == 4)
            return ext.equalsIgnoreCase("jpeg");
        else
            return ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("png");
    }

    // saved state
    protected FileData savedCurDir;
    protected FileList savedList;
    private DirContext savedCurContext;
    private ArrayList<DirContext> savedContextStack;
    private WeakReference<Handler> savedOrgHandlerRef;

    /**
     * Keeps references, not copies. cd replaces mCurContext with a new object, but the context
     * stack is the same list object that cd, cdUp and cdRoot change in place.
     */
    public void saveState() {
        savedCurDir = mCurDir;
        savedList = mList;
        savedCurContext = mCurContext;
        savedContextStack = mContextStack;
        savedOrgHandlerRef = ioQueue.refOrgHandler;
    }

    /**
     * Re-enters the saved directory on the backend with doCd before the listing and contexts are
     * put back. The saved handler goes to both queues. The saved fields are then cleared, so each
     * restoreState pairs with one earlier saveState.
     */
    public void restoreState() {
        mCurDir = savedCurDir;
        mFavorite = getFavorite(mCurDir);
        try {
            doCd(mCurDir);
        } catch (DiskException e) {
        }

        mList = savedList;
        mCurContext = savedCurContext;
        mContextStack = savedContextStack;

        ioQueue.refOrgHandler = downloadQueue.refOrgHandler = savedOrgHandlerRef;
        savedCurDir = null;
        savedList = null;
        savedCurContext = null;
        savedContextStack = null;
        savedOrgHandlerRef = null;
    }

    /**
     * Returns whether a clear request was queued.
     */
    public boolean clearLocalData(Handler orgHandler) {
        if (!hasLocalData)
            return false;
        ioQueue.sendRequest(new IORequest.ReqHandler(256, this, orgHandler));
        return true;
    }

    /**
     * Drops the entry from all three image caches: thumbnail, big thumbnail and full image.
     */
    protected static void invalidateCache(FileData fileData) {
        ZPS.thumbCache.invalidate(fileData);
        ZPS.bigThumbCache.invalidate(fileData);
        ZPS.imageCache.invalidate(fileData);
    }

    protected static void invalidateCache(File file) {
        ZPS.thumbCache.invalidate(file);
        ZPS.bigThumbCache.invalidate(file);
        ZPS.imageCache.invalidate(file);
    }

    /**
     * Compares by identity. Only the cached listing of the current or saved directory is dropped,
     * so cachedLs gives null until the listing is set again.
     */
    protected void invalidateDir(FileData dir) {
        if (dir == mCurDir) {
            mList = null;
        }
        if (dir == savedCurDir) {
            savedList = null;
        }
    }

    /**
     * A request is queued only when the disk is not mounted yet.
     */
    public void mount(Handler orgHandler) {
        if (!isMounted()) {
            ioQueue.sendRequest(new IORequest.ReqHandler(257, this, orgHandler));
        }
    }

    public void login(Fragment src, boolean refresh, Handler orgHandler) {
        ioQueue.sendRequest(new IORequest.ReqLogin(258, this, orgHandler, src, refresh));
    }

    /**
     * Runs doLogout at once on the caller's thread, unlike login, which is queued.
     */
    public void logout() {
        doLogout();
    }

    public FileList cachedLs() {
        return mList;
    }

    /**
     * force drops the cached listing before the request is queued.
     */
    public void ls(boolean force, Handler orgHandler) {

        if (force)
            mList = null;
        ioQueue.sendRequest(new IORequest.ReqHandler(259, this, orgHandler));
    }

    public void delete(FileData target, Handler orgHandler) {
        ioQueue.sendRequest(new IORequest.ReqDelete(260, this, target, orgHandler));
    }

    /**
     * The new context starts with a null listState. If doCd throws, the stack, context and
     * favorite stay as they were.
     */
    public DirContext cd(FileData dest) throws DiskException {

        // The current context is pushed once doCd succeeds, so that cdUp can bring back its
        // saved list state.
        final FileData newDir = doCd(dest);
        mContextStack.add(mCurContext);
        mCurContext = new DirContext();
        mCurContext.curDir = newDir;
        mFavorite = getFavorite(mCurContext.curDir);
        return mCurContext;
    }

    /**
     * At the root the current context is returned unchanged. Otherwise the last pushed context
     * comes back with its listState, and curDir is overwritten with what doCdUp returns. An empty
     * stack, as after cdRoot or gotoFavorite, gives a fresh context.
     */
    public DirContext cdUp() {

        if (inRoot())
            return mCurContext;

        if (mContextStack.size() < 1)
            mCurContext = new DirContext();
        else
            mCurContext = mContextStack.remove(mContextStack.size()-1);

        mCurContext.curDir = doCdUp();
        mFavorite = getFavorite(mCurContext.curDir);
        return mCurContext;
    }

    public DirContext cdRoot() {

        if (inRoot())
            return mCurContext;

        // The bottom entry of the stack is the context that was current at the root before the
        // first cd. With an empty stack the root gets a fresh context.
        if (mContextStack.isEmpty())
            mCurContext = new DirContext();
        else
            mCurContext = mContextStack.get(0);
        mCurContext.curDir = doCdRoot();
        // Everything above the root is discarded once entry 0 has been taken.
        mContextStack.clear();
        mFavorite = getFavorite(mCurContext.curDir);
        return mCurContext;
    }

    /**
     * Copies mCurDir into the context first, because the two are stored separately.
     */
    public DirContext getContext() {
        mCurContext.curDir = mCurDir;
        return mCurContext;
    }

    /**
     * Uses one folder per disk type, for example typeId 3 gives <external storage>/zps/3. The
     * result of mkdirs is not used; the exists check decides whether de_write is thrown.
     */
    protected boolean doMount() throws DiskException {
        final File storageRoot = getStorageRoot();
        mStorageDir = new File(storageRoot, Integer.toString(typeId));
        mStorageDir.mkdirs();
        if (!mStorageDir.exists())
            throw new DiskException(R.string.de_write);

        return true;
    }

    /**
     * Setting the same value does nothing. A new value is committed to preferences, and any cached
     * listing is sorted again in place.
     */
    public void setOrdering(int newOrder) {
        if (newOrder == sortOrder)
            return;
        sortOrder = newOrder;
        ZPS.prefs.edit().putInt(typeId + "_order", sortOrder).commit();
        if (mList != null)
            Collections.sort(mList, fileComparator);
    }

    public int getOrdering() {
        return sortOrder;
    }

    /**
     * Directories come before files, and entries not on the cloud come before entries on the
     * cloud. Only then is the sort key used, and the direction bit negates only that last
     * comparison, so directories stay first when descending. Under SORT_DATE with SORT_DESC,
     * timestamps 100 and 200 compare as -1, are negated to 1, and the newer entry comes first.
     */
    protected final Comparator<FileData> fileComparator = new Comparator<FileData>() {

        @Override
        public int compare(FileData lhs, FileData rhs) {
            int result;
            if (lhs.isDir != rhs.isDir) {
                result = lhs.isDir ? -1 : 1;
            } else if (lhs.onCloud != rhs.onCloud) {
                result = lhs.onCloud ? 1 : -1;
            } else {
                switch (sortOrder & SORT_MASK) {
                case SORT_NAME:
                    // A null name sorts before any non-null name in ascending order; two nulls
                    // compare equal.
                    if (lhs.name == null) {
                        result = rhs.name == null ? 0 : -1;
                        break;
                    }
                    if (rhs.name == null) {
                        result = 1;
                        break;
                    }
                    result = lhs.name.compareToIgnoreCase(rhs.name);
                    break;
                case SORT_DATE:
                    if (lhs.timestamp < rhs.timestamp) {
                        result = -1;
                    } else if (lhs.timestamp == rhs.timestamp) {
                        result = 0;
                    } else {
                        result = 1;
                    }
                    break;
                case SORT_ORIG:
                    result = lhs.pos - rhs.pos;
                    break;
                // An unknown sort key compares everything as equal, and Collections.sort is
                // stable, so the existing order is kept.
                default:
                    result = 0;
                }
                if ((sortOrder & SORT_WAY) != 0)
                    result = -result;
            }
            return result;
        }

    };

    /**
     * Uses the mounted folder, or else works out the same path doMount would use, and passes it to
     * DiskLocal.deleteDirContents together with ioQueue. When no storage is available, nothing is
     * done.
     */
    void doClear() {
        try {
            File storageDir = mStorageDir;
            if (storageDir == null) {
                final File storageRoot = getStorageRoot();
                storageDir = new File(storageRoot, Integer.toString(typeId));
            }
            DiskLocal.deleteDirContents(storageDir, ioQueue);
        } catch (DiskException e) { }
    }

    /**
     * Both queues share one weak reference, so the handler is not kept alive by them.
     */
    public void registerOrganizer(Handler orgHandler) {
        ioQueue.refOrgHandler = downloadQueue.refOrgHandler = new WeakReference<Handler>(orgHandler);;
    }

    /**
     * Viewer and editor handlers are registered only on the download queue.
     */
    public void registerViewer(Handler viewHandler) {
        downloadQueue.refViewHandler = new WeakReference<Handler>(viewHandler);
    }

    public void registerEditor(Handler editHandler) {
        downloadQueue.refEditHandler = new WeakReference<Handler>(editHandler);
    }

    public IORequest.Res getNextIOResult() {
        return ioQueue.getResult();

    }

    /**
     * Asks ioQueue to drop its first result.
     */
    public void resolveIOResult() {
        ioQueue.removeFirstResult();
    }

    public IORequest.Prg getCurrentProgress() {

        return ioQueue.currentProgress;

    }

    public void interruptRequest() {

        ioQueue.interrupt();

    }

    /**
     * On first use the preference key is missing, so the defaults from loadDefaultFavorites are
     * stored before loading. Ids must be decimal integers for parseInt: the set {"1","4","2"}
     * leaves mFavMaxId at 4, and each id is passed to loadFavorite.
     */
    private void loadFavorites() {
        initFavorites();
        final String favPrefList = favPrefIx + "_list";
        Set<String> favSet = ZPS.prefs.getStringSet(favPrefList, null);
        if (favSet == null) {
            favSet = loadDefaultFavorites();
            ZPS.prefs.edit().putStringSet(favPrefList, favSet).commit();
        }
        mFavMaxId = 0;
        for (final String id : favSet) {
            final int n = Integer.parseInt(id);
            if (n > mFavMaxId)
                mFavMaxId = n;
            loadFavorite(id);
        }
    }

    /**
     * The stored set is copied into a TreeSet before it is changed, as the set returned by
     * getStringSet must not be modified. A commit happens only if the id was actually in the set.
     */
    protected void deleteFavorite(Favorite fav) {
        if ((mFavorite != null) && (mFavorite == fav))
            mFavorite = null;
        fav.delete();
        final Set<String> favSet = ZPS.prefs.getStringSet(favPrefIx + "_list", null);
        if (favSet != null) {
            final TreeSet<String> newFavSet = new TreeSet<String>(favSet);
            boolean changed = newFavSet.remove(fav.id);
            if (changed) {
                final Editor ed = ZPS.prefs.edit();
                ed.putStringSet(favPrefIx + "_list", newFavSet);
                ed.commit();
            }
        }
    }

    /**
     * Removing the list key makes loadFavorites store the defaults again. Existing favorites are
     * deleted before the reload, and the current favorite is then looked up again.
     */
    public void resetFavorites() {
        final Editor ed = ZPS.prefs.edit();
        ed.remove(favPrefIx + "_list");
        ed.commit();
        deleteAllFavorites();
        loadFavorites();
        mFavorite = getFavorite(mCurDir);
    }

    /**
     * Returns false without storing anything when createFavorite gives null. The new favorite goes
     * one past the last position of the global favorites list, is saved before its id is
     * committed, and becomes the current favorite.
     */
    public boolean createFavoriteHere(String name) {
        final Favorite fav = createFavorite(mCurDir, name);
        if (fav == null)
            return false;
        final Set<String> favSet = ZPS.prefs.getStringSet(favPrefIx + "_list", null);
        TreeSet<String> newFavSet;
        if (favSet == null)
            newFavSet = new TreeSet<String>();
        else
            newFavSet = new TreeSet<String>(favSet);
        newFavSet.add(fav.id);
        fav.pos = ZPS.diskArray.favorites.getLastPos() + 1;
        fav.save();
        final Editor ed = ZPS.prefs.edit();
        ed.putStringSet(favPrefIx + "_list", newFavSet);
        ed.commit();
        ZPS.diskArray.favorites.add(fav);
        mFavorite = fav;
        return true;
    }

    /**
     * Removes the current favorite from the global favorites list; the preference id set is not
     * touched here.
     */
    public void unFavoriteHere() {
        if (mFavorite != null) {
            ZPS.diskArray.favorites.remove(mFavorite);
            mFavorite = null;
        }
    }

    /**
     * Points an existing favorite at the current directory and makes it the current one.
     */
    public void redirectFavoriteHere(Favorite favorite) {
        favorite.redirectTo(mCurDir);
        mFavorite = favorite;
    }

    /**
     * The context stack is cleared before the request is queued, so a later cdUp or cdRoot starts
     * from fresh contexts.
     */
    public void gotoFavorite(Favorite target, Handler orgHandler) {
        mContextStack.clear();
        ioQueue.sendRequest(new IORequest.ReqGotoFav(262, this, target, orgHandler));
    }

    /**
     * Returns null without a backing file. Otherwise it asks ZImageFactory.resample to write a
     * copy under a fixed file name, either one level above the disk's storage folder or in the
     * app's files directory. If resampling returns false, the original file is served, and the
     * returned value is the URI that dlnaDevices gives for the chosen file.
     */
    public String castRender(FileData file) throws DiskException {

        if (file.backingFile == null)
            return null;

        File toPath;
        if ((mStorageDir != null) && mStorageDir.exists())
            toPath = new File(mStorageDir, "../chromecast.jpg");
        else
            toPath = new File(ZPS.ctx.getFilesDir(), "chromecast.jpg");

        if (!ZImageFactory.resample(file.backingFile.getAbsolutePath(), toPath.getAbsolutePath(), 1280, 720, 90, true))
            toPath = file.backingFile;

        return ZPS.dlnaDevices.getUri(toPath);
    }

    /**
     * Follows the UPnP AVTransport sequence on the renderer: Stop, then SetAVTransportURI with
     * DIDL-Lite metadata, then Play. An error from SetAVTransportURI is thrown before Play is
     * tried.
     */
    public void dlnaRender(FileData file, DlnaDevices.DlnaDeviceNode device) throws DiskException {

        if (file.backingFile == null)
            return;

        final String imageUri = ZPS.dlnaDevices.getUri(file.backingFile);
        final ControlPoint cp = ZPS.dlnaDevices.mControlPoint;

        final SynchronousStop stop = new SynchronousStop(device.service, cp);
        stop.run();

        String title = "";
        if (file.name != null) {
            title = file.name;
        }

        String album = "";
        if ((file.parent != null) && (file.parent.name != null)) {
            album = file.parent.name;
        }

        String author = "";
        String date = null;

        // Metadata fields default to empty strings. The author comes from the EXIF camera model,
        // and the EXIF datetime has its space replaced by 'T' to join date and time in ISO 8601
        // style. Without EXIF, the date is made from the file timestamp.
        if ((file.info != null) && (file.info.mExif != null)) {
            final ZExif dExif = file.info.mExif;
            if (dExif.mModel != null) {
                author = dExif.mModel;
            }
            if (dExif.mDatetime != null) {
                date = dExif.mDatetime.replace(' ', 'T');
            }
        }
        if (date == null) {
            date = DlnaDevices.getDate(file.timestamp);
        }

        final DIDLContent didl = new DIDLContent();

        final Res res = new Res(new MimeType("image", "jpeg"),
                file.backingFile.length(),
                imageUri);

        // A single item with fixed ids: "1" for the item and "0" for its parent.
        final Photo photo = new Photo(
                "1",
                "0",
                title,
                author,
                album,
                res);
        photo.setDate(date);

        didl.addItem(photo);

        String metaData;
        try {
            // If the metadata cannot be generated, an empty string is sent and the URI is still
            // set.
            metaData = new DIDLParser().generate(didl);
        } catch (Exception ex) {
            metaData = "";
        }

        final SynchronousSetAVTransportURI setUri = new SynchronousSetAVTransportURI(device.service, imageUri, metaData, cp);
        setUri.run();
        if (setUri.xcpt != null) {
            throw setUri.xcpt;
        }
        final SynchronousPlay play = new SynchronousPlay(device.service, cp);
        play.run();
        if (play.xcpt != null) {
            throw play.xcpt;
        }

    }

    /**
     * Copies the URL into dst in 4096-byte chunks and returns false on any exception, closing both
     * streams in finally either way. Afterwards the byte count must match the reported length: a
     * 5000-byte header with 4096 bytes received returns false.
     */
    protected boolean dlFile(File dst, String uri) {
        URLConnection conn;
        long totalLen = 0, urlLen = 0;
        InputStream src = null;
        OutputStream dstStr = null;

        try {
            URL url = null;
            url = new URL(uri);
            conn = url.openConnection();
            conn.connect();
            urlLen = conn.getContentLength();
            src = conn.getInputStream();
            dstStr = new FileOutputStream(dst);
            final byte[] buf = new byte[4096];
            int count;
            while (true) {
                count = src.read(buf);
                if (count < 0)
                    break;
                totalLen += count;
                dstStr.write(buf, 0, count);
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (src != null) {
                try {
                    src.close();
                } catch (IOException e) {
                }
            }
            if (dstStr != null) {
                try {
                    dstStr.close();
                } catch (IOException e) {
                }
            }
        }
        // getContentLength returns -1 when the server sends no length; nothing to check then.
        if (urlLen >= 0 && totalLen != urlLen) {
            return false;
        }
        return true;
    }
}
