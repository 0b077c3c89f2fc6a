/*
 * Presents the photos in the phone's configured directories as one flat disk. A listing walks each
 * configured root recursively. It also lists the write directory when that directory is not
 * beneath a root. Each image becomes a PhotosFileData carrying its EXIF date and sync flag.
 * Copies, moves and save-to calls land in the write directory through the backing local disk, and
 * rename, rotate and save are delegated to it as well. After each change, invalidate() drops the
 * cached lists and starts an auto-sync. loadPaths() must have filled the roots and write directory
 * from preferences before any listing.
 */
package com.galronor.android.library.photostudio.io;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.exif.ExifInterfaceEx;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.ui.ZPS;
import com.galronor.android.photostudio.znrm.ZnrmSyncService;
import com.galronor.android.photostudio.znrm.ZnrmSyncStorage;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Disk containing mobile phone photos from Gallery (not under our control).
 */
public class DiskPhotos extends Disk
{
	/** Backing disk. */
	private DiskLocal mLocalDisk;
	/** Paths as configured on the phone. */
	private File[] mRootDirs;
	/** Write directory as configured on the phone. */
	private File mWriteDir;
	/** TRUE if write directory lies beneath one of the configured paths. */
	private boolean mWriteDirRegistered;
	/** Our version of file data for writable directory. */
	private FileData mWriteFileData;

	/**
	 * Private implementation of FileData with sync info.
	 */
	public class PhotosFileData extends DiskLocal.LocalFileData
	{
		/**
		 * Set from the sync storage; stays false when no storage is passed or the query throws.
		 */
		public boolean isSynchronized;

		PhotosFileData(File f, ZnrmSyncStorage syncStorage)
		{
			// When an EXIF date can be read, it replaces whatever timestamp the superclass set;
			// any read or parse failure leaves that timestamp in place.
			super(null, f);

			try
			{
				ExifInterfaceEx exif = new ExifInterfaceEx();
				exif.readExif(f.getAbsolutePath());

				// The first non-null tag wins, tried in this order: original, then digitized, then
				// plain date-time.
				String tmp = exif.getTagStringValue(ExifInterfaceEx.TAG_DATE_TIME_ORIGINAL);
				if (tmp == null)
					tmp = exif.getTagStringValue(ExifInterfaceEx.TAG_DATE_TIME_DIGITIZED);
				if (tmp == null)
					tmp = exif.getTagStringValue(ExifInterfaceEx.TAG_DATE_TIME);
				if (tmp != null)
				{
					// The EXIF date text has no zone, so it is parsed in the default time zone of
					// SimpleDateFormat.
					SimpleDateFormat sf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH);
					timestamp = sf.parse(tmp).getTime();
				}
			}
			catch (Exception ignored) {}

			// A null storage, as passed by saveImageDataTo, skips the sync lookup.
			if (syncStorage == null)
				return;

			try
			{
				isSynchronized = syncStorage.isSynchronized(f);
			}
			catch (Exception ignored) { }
		}
	}

	/**
	 * Handler for cache invalidation broadcast messages.
	 */
	private BroadcastReceiver mInvalidateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each path in the broadcast extra is dropped from the shared Disk cache; a missing or
			// empty extra does nothing.
			String[] paths = intent.getStringArrayExtra("toInvalidate");
			if (paths == null || paths.length == 0)
				return;

			for (String path : paths)
				Disk.invalidateCache(path);
		}
	};

	/** Most restrictive settings, changed as necessary. */
	public DiskPhotos(DiskLocal localDisk)
	{
		super(80, -2147483646);

		// A single flat listing with no directory operations.
		canShareLink = false;
		canMkdir = false;
		canRename = false;
		dirsHaveThumbnails = false;
		hasDirs = false;
		nameResId = R.string.disk_photos;
		iconResId = R.drawable.disk_photos;

		mLocalDisk = localDisk;
		// The roots and write directory must be loaded before the receiver can trigger work or
		// doLs runs.
		loadPaths();

		Globals.ctx.registerReceiver(mInvalidateReceiver,
			new IntentFilter("com.galronor.android.photostudio.SYNC_INVALIDATE"));
	}

	@Override
	protected boolean doLogin(Fragment activity, boolean acceptPrompt, WeakReference<Handler> handlerRef) throws ZException
	{
		// Callers must not reach login on this disk; it always throws.
		throw new IllegalStateException("Photo disk has no login");
	}

	@Override
	protected void doLogout()
	{
		throw new IllegalStateException("Photo disk has no logout");
	}

	@Override
	protected Disk.FileList doLs() throws ZException
	{
		// Cached in mList until invalidate() or a path change clears it.
		mList = doLs(mCurDir, false);
		return mList;
	}

	@Override
	protected Disk.FileList doLs(FileData dir, boolean dirsOnly) throws ZException
	{
		// May be null when there is no account; it is closed once all entries have been built.
		ZnrmSyncStorage sync = ZPS.znrmConnection.getAccountSyncStorage(null);

		Disk.FileList ret = new Disk.FileList(null);
		for (File rd : mRootDirs)
			addDirListing(rd, ret, dirsOnly, sync);

		// write directory outside the configured paths: include its images in the listing
		if (!mWriteDirRegistered && !dirsOnly)
		{
			// Only the top level of the write directory is listed here, not its subdirectories.
			File[] contents = mWriteDir.listFiles(DiskLocal.mFileFilter);
			if (contents != null)
			{
				for (File f : contents)
				{
					if (f.isDirectory() || !Disk.isImage(f.getAbsolutePath()))
						continue;
					ret.add(new PhotosFileData(f, sync));
				}
			}
		}

		if (sync != null)
			sync.close();

		// Files from all roots and the write directory are merged before one sort, so their order
		// comes from fileComparator, not from their source.
		Collections.sort(ret, fileComparator);
		return ret;
	}

	/** Recursively add directory contents. */
	private void addDirListing(File f, Disk.FileList ret, boolean dirsOnly, ZnrmSyncStorage syncStorage)
	{
		// listFiles returns null for an unreadable path or a non-directory, which ends this branch
		// silently.
		File[] contents = f.listFiles(dirsOnly ? DiskLocal.mDirFilter : DiskLocal.mFileFilter);
		if (contents == null)
			return;

		for (File subf : contents)
		{
			// Hidden entries are skipped, so hidden subtrees are never walked.
			if (subf.getName().startsWith("."))
				continue;

			if (subf.isDirectory())
				addDirListing(subf, ret, dirsOnly, syncStorage);
			else if (Disk.isImage(subf.getAbsolutePath()))
				ret.add(new PhotosFileData(subf, syncStorage));
		}
	}

	@Override
	protected FileData doCd(FileData dir)
	{
		// Every change of directory resolves to the root, which keeps the disk flat.
		return doCdRoot();
	}

	@Override
	protected FileData doCdUp()
	{
		return doCdRoot();
	}

	public String getWd()
	{
		return Globals.res.getString(nameResId);
	}

	public void downloadImage(FileData file)
	{
		throw new IllegalStateException("Photo disk has no data downloads");
	}

	public void downloadThumb(FileData file)
	{
		throw new IllegalStateException("Photo disk has no thumb downloads");
	}

	@Override
	protected void doRm(FileData file) throws ZException
	{
		// Nothing is invalidated if the delete fails; on success, clearing both files makes
		// isMissing() report true.
		if (!file.backingFile.delete())
			throw new ZException(R.string.de_rmfile);

		Disk.invalidateCache(file);
		ZPS.mMedia.fileRemoved(file.backingFile);

		file.backingFile = null;
		file.thumbFile = null;

		invalidate();
	}

	@Override
	protected void doCp(Disk srcDisk, FileData src, FileData todir) throws ZException
	{
		// Recreated in case the directory was removed after loadPaths.
		mWriteDir.mkdirs();
		// Directories are flattened: every file found at any depth is copied straight into the
		// write directory.
		if (src.isDir)
			copyDir(srcDisk, src);
		else
			mLocalDisk.copyFile(srcDisk, src, mLocalDisk.getDestFile(mWriteDir, src.name));

		invalidate();
	}

	private void copyDir(Disk srcDisk, FileData srcDir) throws ZException
	{
		ArrayList<FileData> list = srcDisk.doLs(srcDir, false);
		if (list.size() == 0)
			return;

		for (FileData curFile : list)
		{
			// Checked before each file, so an abort stops mid-copy and keeps the files copied so
			// far.
			if (ioQueue.IRQ)
				throw new ZException(R.string.de_irq);

			if (curFile.isDir)
				copyDir(srcDisk, curFile);
			else
				mLocalDisk.copyFile(srcDisk, curFile, mLocalDisk.getDestFile(mWriteDir, curFile.name));
		}
	}

	@Override
	protected void doMv(Disk srcDisk, FileData src, FileData todir) throws ZException
	{
		// Files already on this disk are refused.
		if (srcDisk == this)
			throw new ZException(R.string.de_cpmvself);

		mWriteDir.mkdirs();
		// The target is always the write directory; todir is not used.
		mLocalDisk.doMv(srcDisk, src, mWriteFileData);
		invalidate();
	}

	@Override
	protected void doMkdir(String name, FileData outDir) throws ZException
	{
		throw new IllegalStateException("Photo disk has no subdirectories");
	}

	@Override
	protected void doRename(FileData file, String newName) throws ZException
	{
		mLocalDisk.doRename(file, newName);
		invalidate();
	}

	@Override
	protected void doRotate(FileData file, int direction) throws ZException
	{
		mLocalDisk.doRotate(file, direction);
		invalidate();
	}

	@Override
	protected FileData saveImageData(File workingFile, FileData file)  throws ZException
	{
		mLocalDisk.saveImageData(workingFile, file);

		// Saving in place touches the file's own directory, so that directory is refreshed instead
		// of the write directory.
		if(file != null && file.parent != null)
			mLocalDisk.invalidateDir(file.parent.backingFile);

		savedList = null;
		mList = null;
		ZnrmSyncService.autoSyncNow(Globals.ctx, false);
		return file;
	}

	@Override
	protected FileData saveImageDataTo(FileData file, File workingFile, FileData dir) throws ZException
	{
		// The dir argument is ignored and the result always goes to the write directory; it is
		// wrapped without a sync lookup, so isSynchronized is false.
		FileData ret = mLocalDisk.saveImageDataTo(file, workingFile, mWriteFileData);
		invalidate();

		return new PhotosFileData(ret.backingFile, null);
	}

	/** Read paths from preferences. */
	public static Set<String> getMobilePhotosPaths(SharedPreferences prefs)
	{
		// A stored set is returned unchanged. Otherwise the defaults are built but not saved. If
		// resolving Pictures throws, the set holds only DCIM; if DCIM throws, it is empty.
		Set<String> paths = prefs.getStringSet("prefPhotosPaths", null);
		if (paths != null)
			return paths;

		paths = new TreeSet<String>();
		try
		{
			paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getCanonicalPath());
			paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getCanonicalPath());
		}
		catch (IOException ignored) { }

		return paths;
	}

	public static File getMobilePhotosWriteDir(SharedPreferences prefs)
	{
		// With no stored path the default is a zps folder under DCIM; mkdirs runs on every call
		// and its result is not checked.
		String wpath = prefs.getString("prefPhotosWritePath", null);
		File wdir;

		if (wpath != null)
			wdir = new File(wpath);
		else
			wdir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "zps");

		wdir.mkdirs();
		return wdir;
	}

	/** Adds a path to internal collection. Throws if import directory shall be added not to collide with the others. */
	public static void addMobilePhotosPath(List<String> paths, FileData dir) throws ZException
	{
		String canonical;
		try
		{
			// The canonical form lets symlinked or relative paths match the stored canonical
			// entries.
			canonical = dir.backingFile.getCanonicalPath();
		}
		catch (IOException ioe)
		{
			throw new ZException(R.string.de_canonical, ioe);
		}

		// The match is on whole path segments: the new path is refused if it is an existing path
		// or lies inside one.
		for (String oldPath : paths)
		{
			if (FileUtils.isSameOrInside(canonical, oldPath))
				throw new ZException(R.string.de_photos_parent);
		}

		// Stored paths inside the new one are removed before the new path is added. The exception
		// comes last, so the caller's list is already merged when it is thrown. Example: with
		// [/a/b], adding /a leaves [/a] and then throws.
		boolean hasChilds = false;
		for (ListIterator<String> it = paths.listIterator(); it.hasNext();)
		{
			String p = it.next();
			if (FileUtils.isSameOrInside(p, canonical))
			{
				hasChilds = true;
				it.remove();
			}
		}

		paths.add(canonical);

		if (hasChilds)
			throw new ZException(R.string.de_photos_children);
	}

	/** Write directories to preferences. */
	public void saveMobilePhotosPaths(List<String> paths, String writePath)
	{
		// Only non-null arguments are written; the TreeSet drops duplicates. The commit is
		// synchronous, so loadPaths reads the new values.
		SharedPreferences.Editor edit = Globals.prefs.edit();
		if (paths != null)
			edit.putStringSet("prefPhotosPaths", new TreeSet<String>(paths));

		if (writePath != null)
			edit.putString("prefPhotosWritePath", writePath);

		edit.commit();
		loadPaths();
		mList = null;
	}

	public void moveWriteDir(FileData toDir) throws ZException
	{
		// Moves only the top-level files of the current write directory into toDir and leaves its
		// subdirectories; an unreadable directory moves nothing.
		File[] contents = mWriteDir.listFiles(DiskLocal.mFileFilter);
		if (contents == null)
			return;

		for (File f : contents)
		{
			if (f.isDirectory())
				continue;
			mLocalDisk.doMv(mLocalDisk, new DiskLocal.LocalFileData(null, f), toDir);
		}
	}

	//  This disk has no favorites
	@Override protected void initFavorites(){}
	/**
	 * Copying is always allowed because doCp sends everything to the write directory.
	 */
	@Override public boolean canCopyHere()
	{
		return true;
	}
	@Override protected Set<String> loadDefaultFavorites()
	{
		return new TreeSet<String>();
	}
	@Override protected void addFavoritesTo(List<Disk.Favorite> ret){}
	@Override protected Disk.Favorite getFavorite(FileData file)
	{
		return null;
	}
	@Override protected Disk.Favorite createFavorite(FileData file, String type)
	{
		return null;
	}
	@Override protected void deleteAllFavorites(){}
	@Override protected boolean loadFavorite(String json)
	{
		return false;
	}
	@Override protected FileData resolveFavorite(Favorite fav) throws ZException
	{
		// There are no favorites, so resolving one always fails.
		throw new ZException(R.string.de_nodir);
	}

	// These are always satisfied for this disk.
	@Override public boolean  inRoot()
	{
		return true;
	}
	@Override public boolean  inHome()
	{
		return true;
	}
	@Override public boolean  canMkdirHere()
	{
		return false;
	}
	@Override protected boolean    doMount() throws ZException
	{
		return true;
	}
	@Override public boolean  isMounted()
	{
		return true;
	}
	@Override protected void       doClear(){}
	/**
	 * A null root is the single flat view that every navigation returns.
	 */
	@Override protected FileData   doCdRoot()
	{
		return null;
	}
	@Override public String   getPath()
	{
		return null;
	}

	// ----------------------------------------------------------------------------
	// Implementation details
	// ----------------------------------------------------------------------------
	private void invalidate()
	{
		// Drops the local disk's cache for the write directory and both list caches, then starts
		// an auto-sync.
		mLocalDisk.invalidateDir(mWriteDir);
		savedList = null;
		mList = null;
		ZnrmSyncService.autoSyncNow(Globals.ctx, false);
	}

	private void loadPaths()
	{
		mWriteDir = getMobilePhotosWriteDir(Globals.prefs);
		mWriteFileData = new DiskLocal.LocalFileData(null, mWriteDir);

		Set<String> paths = getMobilePhotosPaths(Globals.prefs);

		String wcan;
		try {wcan = mWriteDir.getCanonicalPath();}
		catch (IOException ioe) {wcan = null;}

		mWriteDirRegistered = false;
		mRootDirs = new File[paths.size()];
		int i = 0;
		for (String path : paths)
		{
			// This is a plain string prefix test of the canonical write path against each
			// configured path. If the write path cannot be resolved, the write directory stays
			// unregistered and doLs lists it separately.
			if (wcan != null && wcan.startsWith(path))
				mWriteDirRegistered = true;

			mRootDirs[i++] = new File(path);
		}
	}
}
