/*
 * Implements the local-storage backend of the Disk abstraction: browsing the device filesystem,
 * copying, moving, renaming, deleting and rotating images, and keeping favorite folders. doMount
 * sets mHomeDir and mCurDir; the listing and cd methods work from mCurDir and reset mList whenever
 * the current directory changes, so the next listing rereads the disk. Each method that changes
 * files on disk then calls invalidateCache or invalidateDir for the affected file and directories.
 * Favorites live in mFavMap, keyed by absolute path, and each LocalFavorite persists its name, pos
 * and path in ZPS.prefs under keys prefixed with its id.
 */
package com.galronor.android.photostudio.io;

import android.app.Fragment;
import android.os.Environment;
import android.os.Handler;

import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.img.ZImageFactory;
import com.galronor.android.photostudio.ui.ZPS;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DiskLocal extends Disk {

	/**
	 * The char literal is stored as its int code and passed to the superclass constructor as the
	 * disk type.
	 */
	public static final int DISKTYPE = 'L';

	public static final int DISKNAMERESID = R.string.disk_local;
	public static final int DISKICONRESID = R.drawable.disk_local;

	private static final String WORK_DIR = "Photo Albums";
	private static final String WORKING_FILE = "working.img";
	private static final String CAPTURE_FILE = "camera.img";
	private static final String CAPTURE_NAME = "Camera Capture.jpg";

	/**
	 * Keyed by absolute directory path; it stays null until initFavorites runs, and the other
	 * favorite methods dereference it.
	 */
	private Map<String, LocalFavorite> mFavMap;
	/**
	 * Null until doMount runs; isMounted and doLs rely on this to tell whether the disk is
	 * mounted.
	 */
	private LocalFileData mHomeDir;

	/**
	 * Wraps a java.io.File and passes the same File for both of the last two FileData constructor
	 * arguments.
	 */
	private static class LocalFileData extends FileData {

		LocalFileData(FileData parent, File file) {
			super(parent, file.getName(), file.isDirectory(), file.lastModified(), file, file);
		}

		/**
		 * Builds the whole parent chain by recursion until getParentFile returns null, so /a/b
		 * gets parent a, whose parent is the root.
		 */
		LocalFileData(File file) {
			this(null, file);

			// find parent
			final File parent = file.getParentFile();
			this.parent = parent == null ? null : new LocalFileData(parent);
		}

		/**
		 * Compares absolute paths; since it takes a LocalFileData, it is picked only where the
		 * argument's static type is LocalFileData, as in inHome.
		 */
		public boolean equals(LocalFileData o) {
			return backingFile.getAbsolutePath().equals(o.backingFile.getAbsolutePath());
		}
	}

	public DiskLocal() {
		super(DISKTYPE, 1);
		canShareLink = false;
		dirsHaveThumbnails = false;

		this.nameResId = DISKNAMERESID;
		this.iconResId = DISKICONRESID;
	}


	@Override public boolean canMkdirHere() {
		return true;
	}

	@Override public boolean canCopyHere() {
		return true;
	}

	/**
	 * Pasting, like saving below, needs a current directory whose backing directory is writable.
	 */
	@Override public boolean canPasteHere() {
		return mCurDir == null ? false : mCurDir.backingFile.canWrite();
	}

	@Override public boolean canSaveHere() {
		return mCurDir == null ? false : mCurDir.backingFile.canWrite();
	}

	// External Interface
	public static File getWorkingFile(String name) {
		// Resolves to WORKING_FILE in the app's internal files directory, whatever name is passed.
		File dir = ZPS.ctx.getFilesDir();
		return new File(dir, WORKING_FILE);
	}

	public static FileData getCaptureFile() throws DiskException {
		File dir = getStorageRoot();
		File file = new File(dir, CAPTURE_FILE);
		// The entry shows CAPTURE_NAME but is backed by CAPTURE_FILE under the storage root, and
		// it has no parent.
		FileData fd = new FileData(null, CAPTURE_NAME, false, file.lastModified(), file, file);

		// Drop any stale cached data for the capture file
		invalidateCache(fd);
		return fd;
	}

	/**
	 * Copies in one transferTo call, truncating dst first; any failure becomes a de_cpmv
	 * DiskException, and both channels are closed in finally with close errors ignored.
	 */
	public static void copyFileContents(File src, File dst) throws DiskException {
		FileChannel in = null;
		FileChannel out = null;

		try {
			in = new FileInputStream(src).getChannel();
			out = new FileOutputStream(dst).getChannel();
			in.transferTo(0, in.size(), out);
		} catch (Exception ex) {
			throw new DiskException(R.string.de_cpmv);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
				}
			if (out != null)
				try {
					out.close();
				} catch (Exception e) {
				}
		}
	}

	// Internal Implementation
	@Override protected void doClear() { }

	@Override public boolean isMounted() {
		return mHomeDir != null;
	}

	/**
	 * The local disk needs no login, so callers must not reach doLogin or doLogout.
	 */
	@Override protected boolean doLogin(Fragment f, boolean silentLogin, WeakReference<Handler> handler) throws DiskException {
		throw new IllegalStateException("Local disk has no login");
	}

	@Override protected void doLogout() {
		throw new IllegalStateException("Local disk has no logout");
	}

	/**
	 * An existing home or current directory is kept, so a remount returns to the last directory;
	 * mList is cleared so the next ls rereads.
	 */
	@Override protected boolean doMount() throws DiskException {
		if (mHomeDir == null)
			mHomeDir = new LocalFileData(getExternalStorageDir());

		if (mCurDir == null)
			mCurDir = mHomeDir;

		mList = null;
		return true;
	}

	@Override protected FileList doLs() throws DiskException {
		mList = doLs(mCurDir);
		return mList;
	}

	@Override protected FileList doLs(FileData dir) throws DiskException {
		if (!isMounted())
			throw new DiskException(R.string.de_nomnt);

		final FileList fl = new FileList(dir);
		// listFiles returns null for an unreadable path or a non-directory, which leaves the list
		// empty rather than failing.
		final File[] files = dir.backingFile.listFiles(mFileFilter);
		if (files != null) {
			for (File f : files)
				fl.add(new LocalFileData(dir, f));

			Collections.sort(fl, fileComparator);
		}
		return fl;
	}

	@Override public boolean inRoot() {
		// True when the current directory has no parent, which for chains built here means the
		// filesystem root.
		return mCurDir.parent == null;
	}

	@Override public boolean inHome() {
		return ((LocalFileData)mCurDir).equals(mHomeDir);
	}

	@Override protected FileData doCd(FileData dir) throws DiskException {
		mCurDir = dir;
		mList = null;
		return mCurDir;
	}

	@Override protected FileData doCdUp() {
		if (mCurDir.parent == null)
			return mCurDir;

		mCurDir = mCurDir.parent;
		mList = null;
		return mCurDir;
	}

	/**
	 * When there is no parent it stays put; otherwise it jumps to mHomeDir, not to the filesystem
	 * root.
	 */
	@Override protected FileData doCdRoot() {
		if (inRoot())
			return mCurDir;

		mCurDir = mHomeDir;
		mList = null;
		return mCurDir;
	}

	@Override public String getWd() {
		return mCurDir == null ? null : mCurDir.name;
	}

	@Override public String getPwd() {
		// Returns the parent's name, not its path, and null at the top of the chain.
		return mCurDir.parent == null ? null : mCurDir.parent.name;
	}

	@Override public String getPath() {
		return mCurDir == null ? null : mCurDir.backingFile.getAbsolutePath();
	}

	@Override public String getHomePath() {
		return mHomeDir.backingFile.getAbsolutePath();
	}

	@Override public void downloadImage(FileData image) {
		throw new IllegalStateException("Local disk has no data downloads");
	}

	@Override public void downloadThumb(FileData image) {
		throw new IllegalStateException("Local disk has no thumb downloads");
	}

	/**
	 * Directories are emptied first, as File.delete fails on a non-empty one; afterwards the file
	 * references are nulled and the parent is marked for relisting.
	 */
	@Override protected void doRm(FileData f) throws DiskException {
		if (f.isDir)
			deleteDirContents(f.backingFile, ioQueue);

		if (!f.backingFile.delete())
			throw new DiskException(R.string.de_rmfile);

		invalidateCache(f);
		f.backingFile = null;
		f.thumbFile = null;
		invalidateDir(f.parent);
	}

	/**
	 * Example: if photo.jpg exists, this tries photo (1).jpg, then photo (2).jpg; "Notes" gives
	 * "Notes (1)"; a.tar.gz gives a.tar (1).gz, splitting at the last dot.
	 */
	private File getDestFile(File destDir, String newName) {
		File dest = new File(destDir, newName);

		// Name already taken - append " (n)" before the extension
		if (dest.exists()) {
			final int dot = newName.lastIndexOf('.');

			// If dot < 0, then ext == null
			String baseName = dot < 0 ? newName : newName.substring(0, dot);
			String ext = dot < 0 ? null : newName.substring(dot);

			int i = 1;
			do {
				dest = new File(destDir, baseName + " (" + (i++) + (ext == null ? ")" : ")" + ext));
			} while (dest.exists());
		}
		return dest;
	}

	@Override protected void doCp(Disk srcDisk, FileData file, FileData dir) throws DiskException {
		if (file.isDir) {
			// Prevent copying a directory into itself
			if (srcDisk == this) {
				final String destPath = dir.backingFile.getAbsolutePath();
				if (destPath.startsWith(file.backingFile.getAbsolutePath()))
					throw new DiskException(R.string.de_cpmvself);
			}
			copyDir(srcDisk, file, getDestFile(dir.backingFile, file.name));
		} else {
			copyFile(srcDisk, file, getDestFile(dir.backingFile, file.name));
		}

		// Invalidate cache
		invalidateDir(dir);
	}

	private void copyFile(Disk srcDisk, FileData file, File dest) throws DiskException {
		// Make sure we have the file on the filesystem
		if (file.backingFile == null)
			srcDisk.downloadImage(file);

		copyFileContents(file.backingFile, dest);
	}

	private void copyDir(Disk srcDisk, FileData srcDir, File destDir) throws DiskException {
		// Create dest directory
		if (!destDir.mkdir())
			throw new DiskException(R.string.de_mkdir);

		// Get list of files from srcDisk
		FileList fl = srcDisk.doLs(srcDir);

		if (fl.size() == 0)
			return; // Empty directory

		for (FileData f : fl) {
			// Abort if interrupted
			if (ioQueue.IRQ)
				throw new DiskException(R.string.de_irq);

			if (f.isDir) {
				copyDir(srcDisk, f, getDestFile(destDir, f.name));
			} else {
				copyFile(srcDisk, f, getDestFile(destDir, f.name));
			}
		}
	}

	@Override protected void doMv(Disk srcDisk, FileData file, FileData dir) throws DiskException {
		// Across disks a move is a copy into dir followed by removing the source from its own
		// disk.
		if (srcDisk != this) {
			doCp(srcDisk, file, dir); // That handles invalidation for us
			srcDisk.doRm(file);
		} else {
			// Local >> local move; refuse moving into itself or into its current parent
			final String destDir = dir.backingFile.getAbsolutePath();
			final String parentDir = file.backingFile.getParentFile().getAbsolutePath();
			// Moving a folder into itself, or into the directory it already sits in, is rejected
			// as a self-move.
			if (destDir.startsWith(file.backingFile.getAbsolutePath()) || destDir.equals(parentDir))
				throw new DiskException(R.string.de_cpmvself);

			// Cache entries are dropped before renameTo, while the old path still identifies them.
			invalidateCache(file);
			File destFile = getDestFile(dir.backingFile, file.name);
			// renameTo can fail, for example across mount points, so the copy-and-delete path is
			// the fallback.
			if (!file.backingFile.renameTo(destFile)) {
				// Fall back to copy and delete
				doCp(srcDisk, file, dir);
				srcDisk.doRm(file);
			}
			invalidateDir(file.parent);
			invalidateDir(dir);
		}
	}

	@Override protected void doMkdir(String newDirName, FileData curDir) throws DiskException {
		// A taken name gets a " (n)" suffix, so a new directory is always created under some name.
		final File newDir = getDestFile(curDir.backingFile, newDirName);
		if (!newDir.mkdir())
			throw new DiskException(R.string.de_mkdir);

		invalidateDir(curDir);
	}

	@Override protected void doRename(FileData f, String newName) throws DiskException {
		// Renaming to the same name is rejected; a name held by another file instead gets a " (n)"
		// suffix.
		if (f.name.equals(newName))
			throw new DiskException(R.string.de_cpmvself);

		File newFile = getDestFile(f.backingFile.getParentFile(), newName);

		if (!f.backingFile.renameTo(newFile))
			throw new DiskException(R.string.de_cpmv);

		invalidateCache(f);
		invalidateDir(f.parent);
	}

	@Override protected void doRotate(FileData image, int rotation) throws DiskException {
		try {
			String path = image.backingFile.getAbsolutePath();
			// -1 rotates by 270 degrees and 1 by 90; any other value throws inside the try and is
			// reported as de_rotate.
			switch (rotation) {
				case -1:
					ZImageFactory.rotate270(path);
					break;
				case 1:
					ZImageFactory.rotate90(path);
					break;

				default:
					throw new IllegalArgumentException("Unknown rotation direction");
			}
			// The image info is reread from the rotated file, and cached data for the old
			// orientation is dropped.
			image.info = ZImageFactory.getInfo(path);
			invalidateCache(image);

		} catch (Exception e) {
			throw new DiskException(R.string.de_rotate);
		}
	}

	@Override protected FileData saveImageData(File newData, FileData dest) throws DiskException {
		// Overwrites the existing destination file in place.
		copyFileContents(newData, dest.backingFile);

		invalidateCache(dest);
		invalidateDir(dest.parent);
		return dest;
	}

	@Override protected FileData saveImageDataTo(FileData src, File data, FileData destDir) throws DiskException {
		// Writes next to existing files without overwriting them, using a suffixed name on a
		// clash, and returns an entry for the new file.
		File destFile = getDestFile(destDir.backingFile, src.name);
		copyFileContents(data, destFile);

		invalidateDir(destDir);
		return new LocalFileData(destDir, destFile);
	}

	/**
	 * A null directory is a no-op; the contents are removed before the directory, which cannot be
	 * deleted while non-empty.
	 */
	protected static void deleteDir(File dir, IOQueue ioQueue) throws DiskException {
		if (dir == null)
			return;

		deleteDirContents(dir, ioQueue);
		invalidateCache(dir);
		dir.delete();
	}

	/**
	 * Depth-first: subdirectories are emptied before they are deleted, and the first entry that
	 * cannot be deleted throws, leaving the remaining entries in place.
	 */
	protected static void deleteDirContents(File dir, IOQueue ioQueue) throws DiskException {
		File[] list = dir.listFiles();
		if (list == null || list.length == 0)
			return;

		for (File f : list) {
			if (ioQueue.IRQ)
				throw new DiskException(R.string.de_irq);

			if (f.isDirectory())
				deleteDirContents(f, ioQueue);

			invalidateCache(f);
			if (!f.delete())
				throw new DiskException(R.string.de_rmfile);
		}
	}

	protected static void deleteFile(File f) throws DiskException {
		if (f == null)
			return;

		invalidateCache(f);
		f.delete();
	}

	// Lists directories and image files only
	private final FileFilter mFileFilter = new FileFilter() {
		@Override public boolean accept(File f) {
			return f.isDirectory() ? true : isImage(f.getName());
		}
	};

	@Override protected void initFavorites() {
		mFavMap = new HashMap<String, LocalFavorite>();
	}

	@Override protected void deleteAllFavorites() {
		for (Favorite fav : mFavMap.values())
			fav.delete();

		mFavMap.clear();
	}

	/**
	 * Writes two favorites to preferences, ids "1" and "2" with positions 1 and 3, and returns
	 * their ids; they are not added to mFavMap here.
	 */
	@Override protected Set<String> loadDefaultFavorites() {
		Set<String> favIds = new TreeSet<String>();

		// "Camera" folder
		favIds.add("1");
		LocalFavorite favCamera = new LocalFavorite("1");
		favCamera.name = "Camera";
		favCamera.pos = 1;
		favCamera.path = getCameraDir().getAbsolutePath();
		favCamera.save();

		// "Work" folder
		favIds.add("2");
		LocalFavorite favWork = new LocalFavorite("2");
		favWork.name = WORK_DIR;
		favWork.pos = 3;

		File working = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), WORK_DIR);
		// mkdirs creates Pictures/Photo Albums if it is missing and does nothing if it already
		// exists.
		working.mkdirs();
		favWork.path = working.getAbsolutePath();
		favWork.save();

		return favIds;
	}

	/**
	 * Fallback order: DCIM/Camera, then the first subfolder whose name starts with "100", then the
	 * first non-hidden subfolder, then DCIM itself; "first" follows listFiles order.
	 */
	private static File getCameraDir() {
		// Default guess: DCIM/Camera
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File guess = new File(dir, "Camera");
		if (guess.exists() && guess.isDirectory())
			return guess;

		// Try 100x folders first
		File[] list = dir.listFiles();
		if (list == null)
			return dir;

		for (File f : list) {
			if (f.isDirectory() && f.getName().startsWith("100"))
				return f;
		}

		// Non-hidden folder is likely
		for (File f : list) {
			if (f.isDirectory() && !f.getName().startsWith("."))
				return f;
		}

		return dir;
	}

	@Override protected boolean loadFavorite(String id) {
		LocalFavorite fav = new LocalFavorite(id);
		// An entry missing its name or path is not loaded.
		if (!fav.load())
			return false;

		mFavMap.put(fav.path, fav);
		return true;
	}

	@Override protected void addFavoritesTo(List<Favorite> out) {
		out.addAll(mFavMap.values());
	}

	@Override protected Favorite getFavorite(FileData dir) {
		// Only directories can be favorites, so a file always gives null.
		return !dir.isDir ? null : mFavMap.get(dir.backingFile.getAbsolutePath());
	}

	@Override protected FileData resolveFavorite(Favorite fav) throws DiskException {
		File dir = new File(((LocalFavorite)fav).path);
		if (!dir.exists() || !dir.isDirectory())
			throw new DiskException(R.string.de_nodir);

		// Builds an entry with the full parent chain, so cdUp works from a resolved favorite.
		return new LocalFileData(dir);
	}

	@Override protected void deleteFavorite(Favorite fav) {
		super.deleteFavorite(fav);
		mFavMap.remove(((LocalFavorite)fav).path);
	}

	@Override protected Favorite createFavorite(FileData dir, String name) {
		LocalFavorite fav = new LocalFavorite(Integer.toString(++mFavMaxId));
		// A null name falls back to the directory's own name.
		fav.name = name != null ? name : dir.name;
		fav.path = dir.backingFile.getAbsolutePath();

		// The map is keyed by absolute path. A second favorite for the same path is not stored,
		// and null is returned.
		if (mFavMap.containsKey(fav.path))
			return null; // Already exists

		// Save changes persistently
		fav.save();
		mFavMap.put(fav.path, fav);

		return fav;
	}

	/**
	 * Stores name, pos and path under prefIx followed by "_name", "_pos" and "_path".
	 */
	private class LocalFavorite extends Favorite {
		public String path;

		LocalFavorite(String prefIx) {
			super(prefIx);
		}

		@Override protected boolean load() {
			name = ZPS.prefs.getString(this.prefIx + "_name", null);
			// A missing position loads as 0.
			pos = ZPS.prefs.getInt(this.prefIx + "_pos", 0);
			path = ZPS.prefs.getString(this.prefIx + "_path", null);

			return name != null && path != null;
		}

		@Override protected void save() {
			// commit writes synchronously, so the entry is stored before save returns.
			ZPS.prefs.edit()
			.putString(prefIx + "_name", name)
			.putInt(prefIx + "_pos", pos)
			.putString(prefIx + "_path", path)
			.commit();
		}

		@Override protected void delete() {
			ZPS.prefs.edit()
			.remove(prefIx + "_name")
			.remove(prefIx + "_pos")
			.remove(prefIx + "_path")
			.commit();
		}

		@Override protected void redirectTo(FileData fd) {
			if (fd == null)
				throw new IllegalArgumentException();

			// Re-key the favorite under its new path
			mFavMap.remove(this.path);
			this.path = fd.backingFile.getAbsolutePath();
			save();
			mFavMap.put(this.path, this);
		}
	}

}
