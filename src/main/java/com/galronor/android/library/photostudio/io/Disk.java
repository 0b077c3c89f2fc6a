/*
 * Base class for photo storage back ends. It keeps the current directory, its cached listing, a
 * directory tree and a stack of per-level directory contexts. Public operations are wrapped in
 * IORequest objects and queued on ioQueue, and their results come back through the caller's
 * Handler; the abstract do* hooks, listing and favorite methods are what a concrete disk supplies.
 * Sort order, the non-image flag and favorites are kept in shared preferences under keys prefixed
 * by typeId. saveState and restoreState form a pair that parks and brings back the navigation
 * state, and the rendering helpers send a file's image to cast or DLNA devices.
 */
package com.galronor.android.library.photostudio.io;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Parcelable;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.img.ExifEx;
import com.galronor.android.library.photostudio.img.ImageFactory;
import com.galronor.android.library.photostudio.img.ImageInfo;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.dlna.DlnaDevices;
import com.galronor.android.photostudio.dlna.SynchronousPlay;
import com.galronor.android.photostudio.dlna.SynchronousSetAVTransportURI;
import com.galronor.android.photostudio.dlna.SynchronousStop;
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
import org.teleal.cling.support.model.item.ImageItem;
import org.teleal.cling.support.model.item.Photo;
import org.teleal.common.util.MimeType;

abstract public class Disk {

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	CONSTS + CLASSES
    //

    public static class FileList extends ArrayList<FileData> {
        private static final long serialVersionUID = 1L;

        /**
         * Directory this listing belongs to; it is set only by the constructors and may be null.
         */
        public FileData parent;

        public FileList(FileData parent) {
            super();
            this.parent = parent;
        }

        /**
         * Same as the other constructor, but pre-sizes the backing array to size.
         */
        public FileList(FileData parent, int size) {
            super(size);
            this.parent = parent;
        }
    }

    /**
     * One navigation level: the directory shown and a Parcelable list state that callers store so
     * a level can be restored when it is revisited.
     */
    public class DirContext {
        public FileData curDir;
        public Parcelable listState;
    }

    /**
     * A bookmark to a location on the owning disk; its preference keys all start with prefIx.
     */
    public abstract class Favorite {
        public String        name;
        public int           pos;
        public Disk          disk;
        protected String     id;
        protected String     prefIx;
        /**
         * Binds the favorite to the enclosing disk and builds its key prefix, e.g. typeId 3 and id
         * "7" give favPrefIx "3_fav" and prefIx "3_fav7".
         */
        Favorite(String id) {
            this.id   = id;
            this.disk = Disk.this;
            this.prefIx = favPrefIx + this.id;
        }
        /**
         * name must already be set, or equals throws; an unchanged name skips the save.
         */
        public void rename(String newName) {
            if (name.equals(newName))
                return;
            name = newName;
            save();
        }
        /**
         * Only writes to the caller's editor; the caller must apply or commit it, which lets
         * several positions be written in one batch.
         */
        public void changePos(int pos, SharedPreferences.Editor edit) {
            this.pos = pos;
            edit.putInt(prefIx + "_pos", this.pos);
        }
        public String toString() {
            return name;
        }
        protected abstract void save();
        protected abstract void delete();
        public abstract void redirectTo(FileData fd);
    }

    /**
     * Directories always sort before files, and this test runs before the descending bit is
     * applied, so they stay first in either direction.
     */
    protected final Comparator<FileData> fileComparator = new Comparator<FileData>() {
        public int compare(FileData lhs, FileData rhs) {
            if (lhs.isDir != rhs.isDir)
                return lhs.isDir? -1 : 1;
            int res = 0;
            // The low 31 bits pick the key: 1 name, 2 timestamp, 3 pos; any other value leaves res
            // at 0, so every pair compares equal.
            switch (sortOrder & 0x7fffffff) {
                case 1:
                    // Case-insensitive; a null name sorts before any non-null name and two nulls
                    // are equal.
                    if (lhs.name != null)
                        res = rhs.name == null? 1 : lhs.name.compareToIgnoreCase(rhs.name);
                    else
                        res = rhs.name == null? 0 : -1;
                    break;
                case 2:
                    // Compared rather than subtracted, so a large long difference cannot be
                    // truncated when it is turned into an int.
                    if (lhs.timestamp < rhs.timestamp)
                        res = -1;
                    else
                        res = lhs.timestamp == rhs.timestamp? 0 : 1;
                    break;
                case 3:
                    res = lhs.pos - rhs.pos;
                    break;
            }
            // The high bit reverses the result, e.g. sortOrder 0x80000001 sorts files by name from
            // Z to A, with directories still first.
            return (sortOrder & 0x80000000) != 0? -res : res;
        }
    };


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	MEMBERS
    //

    public int           typeId;
    public int           iconResId;  // resource id
    protected int        nameResId;  // resource id
    protected String     favPrefIx;  // PREF prefix for favorites
    /**
     * Set by loadFavorites to the largest numeric id found in the stored id set.
     */
    protected int        mFavMaxId;  // max unique favorite id
    protected IOQueue    ioQueue;
    protected DownloadQueue downloadQueue;

    /**
     * Capability flags that callers read to decide which actions to offer; the values shown are
     * the defaults.
     */
    public boolean dirsHaveThumbnails = true;
    public boolean canCut        = true;
    public boolean canDelete     = true;
    public boolean canRename     = true;
    public boolean canMkdir      = true;
    public boolean canSave       = true;
    public boolean canSaveAs     = true;
    public boolean canRotate     = true;
    public boolean canShareLink  = true;
    public boolean hasOrigSort   = false;
    public boolean hasLogout     = false;  // offers logout
    public boolean hasLocalData  = false;
    public boolean hasDirs       = true;

    protected int            sortOrder;     // low bits: sort key, high bit: descending
    /**
     * Loaded in the constructor from the preference key typeId + "_showNonImages", false when
     * absent.
     */
    protected boolean        showNonImages;

    protected File           mStorageDir;   // Disk-specific folder (can be null)
    /**
     * Directory the back end is in; getContext copies it into the current context.
     */
    protected FileData       mCurDir;
    /**
     * Cached listing of the current directory; it is null after invalidation or when ls runs with
     * bGUI set.
     */
    protected FileList       mList;
    public    Favorite       mFavorite;     // current dir as favorite, or null
    public    DirTree        mTree;         // all open/loaded sub trees
    private   DirContext     mCurContext;   // crt level
    /**
     * Contexts of the outer levels: cd pushes one, cdUp pops one, cdRoot and cdFar clear the
     * stack.
     */
    private   ArrayList<DirContext> mContextStack;

    // saved state
    protected FileData savedCurDir;
    /**
     * Organizer handler that was registered when saveState ran, given back to both queues by
     * restoreState.
     */
    private WeakReference<Handler> savedOrgHandlerRef;
    protected DirTree savedTree;
    private DirContext        savedCurContext;  // crt level
    private ArrayList<DirContext> savedContextStack;
    protected FileList savedList;


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	METHODS - CREATE + FILEDATA
    //

    // Disk capabilities:
    public abstract boolean inHome();
    public abstract boolean inRoot();             // in Root:  cdUp and cdRoot do nothing
    public abstract boolean isMounted();
    public abstract boolean canCopyHere();
    public abstract boolean canMkdirHere();

    /**
     * Default does not handle the result and returns false.
     */
    public boolean onActivityResult(Fragment act, int reqCode, int resCode, Intent data) { return false; }


    /**
     * Builds a fresh tree and context and starts the I/O queue right away. The download queue is
     * started only when this is not a DiskLocal. Sort order and the non-image flag are read from
     * keys built from the type id, e.g. type 5 reads "5_order", falling back to default_order.
     */
    public Disk(int type_id, int default_order) {
        mTree   = new DirTree(this);
        mCurContext   = new DirContext();
        mContextStack = new ArrayList<DirContext>();
        typeId  = type_id;
        favPrefIx = type_id + "_fav";
        ioQueue = new IOQueue();
        ioQueue.startProcessing();
        downloadQueue = new DownloadQueue();
        if (!(this instanceof DiskLocal))
            downloadQueue.startProcessing();

        sortOrder     = Globals.prefs.getInt(Integer.toString(typeId) + "_order", default_order);
        showNonImages = Globals.prefs.getBoolean(Integer.toString(typeId) + "_showNonImages", false);
    }

    public String toString() {
        return Globals.res.getString(nameResId);
    }

    /**
     * Takes the text after the last dot, e.g. "a.JPG" gives "JPG" and true; "a." or a name without
     * a dot gives false.
     */
    public static boolean isImage(String fname) {
        int pos = fname.lastIndexOf('.');
        if ((pos < 0) || (pos >= (fname.length()-1)))	 // has no ext after dot
            return false;
        return isImageExt(fname.substring(pos+1));
    }

    static boolean isImageExt(String ext) {
        int len = ext.length();
        // Of the 4-letter extensions only "jpeg" passes; of the 3-letter ones only "jpg" and
        // "png"; case is ignored.
        if ((len < 3) || (len > 4))	 // only 3- or 4-letter extensions
            return false;
        return (len == 4) ? ext.equalsIgnoreCase("jpeg") : (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("png"));
    }

    /**
     * Must be followed by restoreState. Only the tree is duplicated, so later navigation works on
     * the copy; the list, the context and the context stack are kept as the same objects, not
     * copies.
     */
    public void saveState() {
        savedCurDir     = mCurDir;
        savedList       = mList;
        savedTree       = mTree;
        mTree           = new DirTree(mTree);	// duplicate
        savedCurContext = mCurContext;
        savedContextStack = mContextStack;
        savedOrgHandlerRef = ioQueue.refOrgHandler;
    }

    /**
     * The tree and directory come back first so doCd re-enters the saved directory. mList is
     * assigned after doCd, so the saved listing is the one kept. The saved fields are then nulled,
     * so a second call without a new saveState would cd to null.
     */
    public void restoreState() {
        mTree       = savedTree;
        mCurDir     = savedCurDir;
        mFavorite   = getFavorite(mCurDir);
		doCd(mCurDir);
        mList       = savedList;
        mCurContext = savedCurContext;
        mContextStack = savedContextStack;
        // Both queues get the saved organizer handler back, as registerOrganizer sets it on both.
        downloadQueue.refOrgHandler = ioQueue.refOrgHandler = savedOrgHandlerRef;
        savedCurDir = null;
        savedList   = null;
        savedTree   = null;
        savedCurContext = null;
        savedContextStack = null;
        savedOrgHandlerRef = null;
    }

    /**
     * Returns false without queuing anything when the disk keeps no local data; otherwise the
     * result arrives through hnd.
     */
    public boolean clearLocalData(Handler hnd) {
        if (!hasLocalData)
            return false;
        ioQueue.sendRequest(new IORequest.Req(256, this, hnd));
        return true;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	METHODS - INVALIDATE
    //

    protected static void invalidateCache(FileData fd) {
        Globals.thumbCache.invalidate(fd);
        Globals.bigThumbCache.invalidate(fd);
        Globals.imageCache.invalidate(fd);
    }

    protected static void invalidateCache(File f) {
        Globals.thumbCache.invalidate(f);
        Globals.bigThumbCache.invalidate(f);
        Globals.imageCache.invalidate(f);
    }

    protected static void invalidateCache(String path) {
        Globals.thumbCache.invalidate(path);
        Globals.bigThumbCache.invalidate(path);
        Globals.imageCache.invalidate(path);
    }

    /**
     * A null fd clears only the listings that belong to no directory; otherwise the listing is
     * cleared when fd equals the live or the saved current directory. A cleared listing makes
     * cachedLs return null, so the caller lists again.
     */
    protected void invalidateDir(FileData fd) {
        if (fd == null) {	// global
            if (mCurDir == null)
                mList = null;
            if (savedCurDir == null)
                savedList = null;
        }
        else {				// specific dir
            if (fd.equals(mCurDir))
                mList = null;
            if (fd.equals(savedCurDir))
                savedList = null;
        }
    }

    /**
     * Matches by the absolute path of the directory's backing file, so a directory without a
     * backingFile never matches.
     */
    protected void invalidateDir(File dir) {
        if (mCurDir != null) {
            File f = mCurDir.backingFile;
            if (f != null && f.getAbsolutePath().equals(dir.getAbsolutePath()))
                mList = null;
        }
        if (savedCurDir != null) {
            File f = savedCurDir.backingFile;
            if (f != null && f.getAbsolutePath().equals(dir.getAbsolutePath()))
                savedList = null;
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	METHODS - QUEUED OPERATIONS (results are returned to the given Handler)
    //

    public void mount(Handler hnd) {
        // Each queued operation carries its own numeric request code, and its outcome is delivered
        // to hnd.
        ioQueue.sendRequest(new IORequest.Req(257, this, hnd));
    }
    public void login(Fragment act, boolean bGUI, Handler hnd) {
        ioQueue.sendRequest(new IORequest.ReqLogin(258, this, hnd, act, bGUI));
    }
    /**
     * Runs at once on the calling thread, unlike mount and login, which go through the queue.
     */
    public void logout() {
        doLogout();
    }

    public abstract String getWd();
    public abstract String getPath();

    /**
     * Returns the last listing without any I/O; it may be null.
     */
    public FileList cachedLs() {
        return mList;
    }

    /**
     * With bGUI set the cached listing is dropped first, so cachedLs returns null until the queued
     * listing has finished.
     */
    public void ls(boolean bGUI, Handler hnd) {
        if (bGUI)
            mList = null;
        ioQueue.sendRequest(new IORequest.Req(259, this, hnd));
    }

    void expand(DirTree.DirData dd, Handler hnd) {
        ioQueue.sendRequest(new IORequest.ReqExpand(265, this, dd, hnd));
    }

    public void delete(FileData fd, Handler hnd) {
        ioQueue.sendRequest(new IORequest.ReqDelete(260, this, fd, hnd));
    }
    public void rm(FileList l, Handler hnd) {
        ioQueue.sendRequest(new IORequest.ReqMultiOp(385, this, l, hnd));
    }
    public void cp(Disk srcDisk, FileList l, FileData destFd, Handler hnd) {
        ioQueue.sendRequest(new IORequest.ReqCpMv(386, srcDisk, l, this, destFd, hnd));	// this = dest
    }
    public void mv(Disk srcDisk, FileList l, FileData destFd, Handler hnd) {
        ioQueue.sendRequest(new IORequest.ReqCpMv(387, srcDisk, l, this, destFd, hnd));	// this = dest
    }

    public void mkdir(String name, FileData parentFd, Handler hnd) {
        ioQueue.sendRequest(new IORequest.ReqMkdir(388, name, this, parentFd, hnd));
    }
    public void rename(FileData fd, String newName, Handler hnd) {
        ioQueue.sendRequest(new IORequest.ReqRename(389, this, newName, fd, hnd));
    }
    public void rotate(FileData fd, int direction, Handler hnd) {
        ioQueue.sendRequest(new IORequest.ReqRotate(261, this, direction, fd, hnd));
    }
    public void rotate(FileList l, int direction, Handler hnd) {
        ioQueue.sendRequest(new IORequest.ReqMultiRotate(390, this, direction, l, hnd));
    }
    public void download(FileList l, Handler hnd) {
        ioQueue.sendRequest(new IORequest.ReqMultiOp(266, this, l, hnd));
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	METHODS - NAVIGATION
    //

    public DirContext cd(FileData fd) {
        // Pushes the current level and starts a new one, so cdUp can later return to the pushed
        // context with its list state; the tree follows the same step.
        mContextStack.add(mCurContext);
        mCurContext = new DirContext();
        mCurContext.curDir = doCd(fd);
        mFavorite = getFavorite(mCurContext.curDir);
        mTree.cd(fd);
        return mCurContext;
    }

    /**
     * Unlike cd, cdUp and cdRoot, this does not move mTree.
     */
    public DirContext cdFar(FileData fd) {	// jump to any dir, drops the context stack
        mContextStack.clear();
        mCurContext = new DirContext();
        mCurContext.curDir = doCd(fd);
        mFavorite = getFavorite(mCurContext.curDir);
        return mCurContext;
    }

    /**
     * In root the current context is returned unchanged. With an empty stack a fresh context
     * without list state is used.
     */
    public DirContext cdUp() {
        if (inRoot())
            return mCurContext;
        if (mContextStack.size() < 1)
            mCurContext = new DirContext();
        else
            mCurContext = mContextStack.remove(mContextStack.size() - 1);
        mCurContext.curDir = doCdUp();
        mFavorite = getFavorite(mCurContext.curDir);
        mTree.cdUp();
        return mCurContext;
    }

    /**
     * Reuses the outermost saved context, so the root keeps its stored list state, and then drops
     * every level above it.
     */
    public DirContext cdRoot() {
        if (inRoot())
            return mCurContext;
        if (mContextStack.size() < 1)
            mCurContext = new DirContext();
        else
            mCurContext = mContextStack.get(0);
        mCurContext.curDir = doCdRoot();
        mContextStack.clear();
        mFavorite = getFavorite(mCurContext.curDir);
        mTree.cdRoot();
        return mCurContext;
    }
    /**
     * Copies mCurDir into the context first, since the back end may have changed directory after
     * the context was made.
     */
    public DirContext getContext() {
        mCurContext.curDir = mCurDir;
        return mCurContext;
    }

    /**
     * Marks the file as downloading before queuing it, so the flag is set even before the download
     * queue picks the request up.
     */
    public void download(FileData fd) {   // NOTE: does NOT go to 'ioQueue'
        fd.downloadingFile = true;
        downloadQueue.sendRequest(0x0201, fd, this);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	HELPERS
    //

    protected boolean doMount() throws ZException {
        File rootFolder = FileUtils.getStorageRoot();
        mStorageDir = new File(rootFolder, Integer.toString(typeId));
        mStorageDir.mkdirs();
        if (!mStorageDir.exists())
            throw new ZException(R.string.de_write);
        return true;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	SETTINGS
    //

    public void setOrdering(int order) {
        if (order == sortOrder)
            return;
        sortOrder = order;
        Globals.prefs.edit().putInt(Integer.toString(typeId) + "_order", order).commit();
        if (mList != null)
            Collections.sort(mList, fileComparator);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	INTERNALS
    //

    void doClear() {   // delete all contents of the storage directory but leave the folder alone
        try {
            File storageDir = mStorageDir;
            if (storageDir == null)
                storageDir = new File(FileUtils.getStorageRoot(), Integer.toString(typeId));
            DiskLocal.deleteDirContents(storageDir, ioQueue, false);
        }
        catch (ZException ze) {
            // ignore
        }
    }

    /**
     * Weak references, so a registered handler does not keep its screen from being collected; the
     * organizer handler is shared by both queues.
     */
    public void registerOrganizer(Handler hnd)   { downloadQueue.refOrgHandler  = ioQueue.refOrgHandler = new WeakReference<Handler>(hnd); }
    public void registerViewer(Handler hnd)      { downloadQueue.refViewHandler = new WeakReference<Handler>(hnd); }
    public void registerEditor(Handler hnd)      { downloadQueue.refEditHandler = new WeakReference<Handler>(hnd); }

    public IORequest.Res getNextIOResult()   { return ioQueue.getResult(); }
    /**
     * Removes the first queued result, after the caller has dealt with the one returned by
     * getNextIOResult.
     */
    public void         resolveIOResult()     { ioQueue.removeFirstResult(); }
    public IORequest.Prg getCurrentProgress() { return ioQueue.currentProgress; }
    public void         interruptRequest()    { ioQueue.interrupt(); }


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	IMPLEMENTATION - FAVORITE
    //

    // NOTE:
    // default favorites can be obtained by removing the prefs list for current Disk and doing loadFavorites()

    private void loadFavorites() {
        initFavorites();

        String prefKey = favPrefIx + "_list";
        Set<String> ids = Globals.prefs.getStringSet(prefKey, null);
        if (ids == null) {
            ids = loadDefaultFavorites();
            Globals.prefs.edit().putStringSet(prefKey, ids).commit();
        }

        mFavMaxId = 0;
        for (String id : ids) {
            int nId = Integer.parseInt(id);
            if (nId > mFavMaxId) mFavMaxId = nId;
            loadFavorite(id);
        }
    }

    /**
     * Clears the current favorite if it is the one being deleted, lets the favorite delete its own
     * data, then commits the id set without its id; an absent id leaves prefs untouched.
     */
    protected void deleteFavorite(Favorite fav) {
        if ((mFavorite != null) && (mFavorite == fav))
            mFavorite = null;

        fav.delete();
        Set<String> ids = Globals.prefs.getStringSet(favPrefIx + "_list", null);
        if (ids == null)    // should never happen
            return;
        ids = new TreeSet<String>(ids);	// copy, the set returned by prefs must not be modified
        boolean found = ids.remove(fav.id);
        if (found)
            Globals.prefs.edit().putStringSet(favPrefIx + "_list", ids).commit();
    }

    /**
     * Removing the id list first makes loadFavorites treat the disk as new and store the defaults
     * again.
     */
    public void resetFavorites() {   // similar to deleteFavorite but applies to all
        Globals.prefs.edit().remove(favPrefIx + "_list").commit();

        deleteAllFavorites();
        loadFavorites();

        mFavorite = getFavorite(mCurDir);
    }

    /**
     * Returns false when the disk cannot make a favorite for fd. Otherwise the new one gets the
     * position after the last global favorite, is saved before its id is committed to the list,
     * joins the global favorites and becomes the current favorite.
     */
    public boolean createFavoriteFrom(FileData fd, String name) {
        final Favorite fav = createFavorite(fd, name);
        if (fav == null)
            return false;

        // store id in prefs
        Set<String> ids = Globals.prefs.getStringSet(favPrefIx + "_list", null);
        if (ids == null)
            ids = new TreeSet<String>();
        else
            ids = new TreeSet<String>(ids);	// copy, the set returned by prefs must not be modified
        ids.add(fav.id);

        fav.pos = ZPS.diskArray.favorites.getLastPos() + 1;	// place to end

        fav.save();

        Globals.prefs.edit().putStringSet(favPrefIx + "_list", ids).commit();

        // register with the global favorites
        ZPS.diskArray.favorites.add(fav);
        mFavorite = fav;
        return true;
    }

    public void gotoFavorite(Favorite fav, Handler hnd) {
        // The stack is cleared at once, before the queued jump has finished, so a failed jump
        // still leaves no levels to go back to.
        mContextStack.clear();
        ioQueue.sendRequest(new IORequest.ReqGotoFav(262, this, fav, hnd));
    }

    protected abstract Favorite createFavorite(FileData fd, String name);
    protected abstract void addFavoritesTo(List<Favorite> result);
    protected abstract Favorite getFavorite(FileData fd);                   // 'fd' may be null
    protected abstract FileData resolveFavorite(Favorite fav) throws ZException;
    protected abstract boolean loadFavorite(String id);                     // parse favorite from config. item
    protected abstract Set<String> loadDefaultFavorites();
    protected abstract void initFavorites();
    protected abstract void deleteAllFavorites();


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	RENDERING
    //

    public String castRender(FileData fd) throws ZException {
        // Without a backing file nothing can be served, so null is returned.
        if (fd.backingFile == null)
            return null;
        File castFile;
        // chromecast.jpg goes in the parent of this disk's storage folder when that folder exists,
        // otherwise in the app's files folder.
        if (mStorageDir != null && mStorageDir.exists())
            castFile = new File(mStorageDir, "../chromecast.jpg");
        else
            castFile = new File(Globals.ctx.getFilesDir(), "chromecast.jpg");
        // fall back to the original when resampling fails
        File file = ImageFactory.resample(fd.backingFile.getAbsolutePath(), castFile.getAbsolutePath(), 1280, 720, 90, true)
                ? castFile : fd.backingFile;
        return ZPS.dlnaDevices.getUri(file);
    }

    /**
     * Stops any current playback, sets the file's URI with DIDL metadata, then starts playback. A
     * failure of the set-URI or play action is rethrown, and a file without a backing file is
     * ignored.
     */
    public void dlnaRender(FileData fd, DlnaDevices.DlnaDeviceNode node) throws ZException {
        if (fd.backingFile == null)
            return;
        String uri = ZPS.dlnaDevices.getUri(fd.backingFile);
        ControlPoint controlPoint = ZPS.dlnaDevices.mControlPoint;
        new SynchronousStop(node.service, controlPoint).run();

        String title = fd.name != null ? fd.name : "";
        String album = (fd.parent != null && fd.parent.name != null) ? fd.parent.name : "";
        String creator;
        String date = null;
        ImageInfo info = fd.info;
        ExifEx exif;
        // The model stands in as creator. The EXIF datetime "YYYY:MM:DD hh:mm:ss" becomes
        // "YYYY-MM-DDThh:mm:ss"; with no EXIF date the file timestamp is used.
        if (info != null && (exif = info.mExif) != null) {
            creator = exif.mModel != null ? exif.mModel : "";
            if (exif.mDatetime != null)
                date = exif.mDatetime.replaceFirst("^(\\d{4}):(\\d{2}):(\\d{2}) ", "$1-$2-$3T");
        }
        else
            creator = "";
        if (date == null)
            date = DlnaDevices.getDate(fd.timestamp);

        DIDLContent content = new DIDLContent();
        // The resource is declared as image/jpeg whatever the file's real type, and its size is
        // the backing file's length.
        Res res = new Res(new MimeType("image", "jpeg"), Long.valueOf(fd.backingFile.length()), uri);
        ImageItem item = new Photo("1", "0", title, creator, album, res);
        item.setDate(date);
        content.addItem(item);
        String metadata = "";
        // If generating the metadata fails, the URI is still sent with empty metadata.
        try {
            metadata = new DIDLParser().generate(content);
        }
        catch (Exception e) {
            // send without metadata
        }

        SynchronousSetAVTransportURI setUri = new SynchronousSetAVTransportURI(node.service, uri, metadata, controlPoint);
        setUri.run();
        if (setUri.xcpt != null)
            throw setUri.xcpt;

        SynchronousPlay play = new SynchronousPlay(node.service, controlPoint);
        play.run();
        if (play.xcpt != null)
            throw play.xcpt;
    }

    /**
     * Copies the response body to file in 4096-byte chunks; any exception, including on connect,
     * returns false.
     */
    protected boolean dlFile(File file, String url) {   // TRUE only when the whole content was stored
        InputStream in = null;
        OutputStream out = null;
        try {
            URLConnection conn = new URL(url).openConnection();
            conn.connect();
            // Compared with the byte total after the copy, e.g. 10000 declared but 8192 read gives
            // false.
            long length = conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            long total = 0;
            int read;
            while ((read = in.read(buf)) >= 0) {
                total += read;
                out.write(buf, 0, read);
            }
            // getContentLength() returns -1 when the server sends no length; then the whole
            // stream counts as stored.
            return length < 0 || total == length;
        }
        catch (Exception e) {
            return false;
        }
        finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) { }
            }
            if (out != null) {
                try { out.close(); } catch (IOException e) { }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	ABSTRACT METHODS
    //

    protected abstract boolean doLogin(Fragment act, boolean bGUI, WeakReference<Handler> refHnd) throws ZException;
    protected abstract void doLogout();

    /**
     * Two listing hooks: one for the current directory, one for a given directory, optionally with
     * directories only.
     */
    protected abstract FileList doLs() throws ZException;
    protected abstract FileList doLs(FileData fd, boolean dirsOnly) throws ZException;

    protected abstract FileData doCd(FileData fd);
    protected abstract FileData doCdUp();
    protected abstract FileData doCdRoot();
    protected abstract void downloadThumb(FileData fd) throws ZException;
    protected abstract void downloadImage(FileData fd) throws ZException;

    protected abstract void doRm(FileData fo) throws ZException;
    protected abstract void doCp(Disk src, FileData ffo, FileData tfo) throws ZException;
    protected abstract void doMv(Disk src, FileData ffo, FileData tfo) throws ZException;

    protected abstract void doMkdir(String name, FileData pfo) throws ZException;
    protected abstract void doRename(FileData fo, String abFname) throws ZException;
    protected abstract void doRotate(FileData fo, int direction) throws ZException;
    protected abstract FileData saveImageData(File file, FileData fo) throws ZException;
    protected abstract FileData saveImageDataTo(FileData ffo, File file, FileData tfo) throws ZException;
}
