/*
 * Presents a folder of the device's own file system as a Disk, carrying out listing, navigation,
 * copy, move, rename, delete, rotate and save directly on each FileData's backing java.io.File.
 * doLs wraps each child in a LocalFileData and sorts the result with the inherited comparator.
 * Changing operations then notify ZPS.mMedia, drop cached data with Disk.invalidateCache and mark
 * the affected directory stale with invalidateDir. The current directory mCurDir and the cached
 * listing mList are shared state, and each cd method that moves clears mList. Favorites are
 * directories saved in Globals.prefs under an id prefix and held in memory in a map keyed by
 * absolute path.
 */
package com.galronor.android.library.photostudio.io;

import android.app.Fragment;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.img.ImageFactory;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.ui.ZPS;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DiskLocal extends Disk {

	/**
	 * True for internal storage; it picks the name and icon, the text from toString, and whether
	 * canMkdirHere allows new folders.
	 */
	public boolean mInternalStorage;

	/**
	 * Keeps directories as well as names Disk.isImage accepts, so the user can still step into
	 * subfolders while browsing images.
	 */
	public static final FileFilter mFileFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isDirectory() || Disk.isImage(file.getName());
		}
	};

	public static final FileFilter mDirFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};

	/**
	 * The external-storage variant turns off rotate, save, save-as, mkdir, rename, delete and cut.
	 */
	public DiskLocal(File folder, boolean internalStorage) {
		super(76, 1);
		canShareLink = false;
		dirsHaveThumbnails = false;
		if (internalStorage) {
			nameResId = R.string.disk_local;
			iconResId = R.drawable.disk_local;
		} else {
			nameResId = R.string.disk_local_ext;
			iconResId = R.drawable.disk_local_ext;
			canRotate = false;
			canSaveAs = canSave = canMkdir = canRename = canDelete = canCut = false;
		}
		mInternalStorage = internalStorage;
		// LocalFileData(File) builds the whole chain of parent objects up to the file system root,
		// so the home folder normally has a parent; inRoot therefore also checks inHome.
		mHomeDir = new LocalFileData(folder);
		mTree.setRoot(mHomeDir);
		mCurDir = mHomeDir;
	}

	@Override
	public String toString() {
		// The internal-storage label is formatted with the device manufacturer taken from
		// Build.MANUFACTURER.
		return mInternalStorage ? Globals.res.getString(R.string.disk_local_prefix, Build.MANUFACTURER) : Globals.res
				.getString(R.string.disk_local_ext);
	}

	@Override
	public boolean canCopyHere() {
		return true; // all local files have backing objects
	}

	@Override
	public boolean canMkdirHere() {
		return mInternalStorage;
	}

	/**
	 * Resolves to the same "working.img" in the app's private files directory on every call, so
	 * all callers share one working image.
	 */
	public static File getWorkingFile(String filename) {
		final File dir = Globals.ctx.getFilesDir();
		return new File(dir, "working.img");
	}

	/** Home directory of this disk */
	private LocalFileData mHomeDir;

	@Override
	public boolean isMounted() {
		// mHomeDir is set in the constructor, so this disk counts as mounted from creation and
		// doMount has nothing to do.
		return mHomeDir != null;
	}

	@Override
	protected boolean doMount() throws ZException {
		return true;
	}

	@Override
	protected boolean doLogin(android.app.Fragment fragment, boolean quiet, WeakReference<Handler> msgHandler)
			throws ZException {
		throw new IllegalStateException("Local disk has no login");
	}

	@Override
	protected void doLogout() {
		throw new IllegalStateException("Local disk has no logout");
	}

	@Override
	protected void doClear() {
		// do nothing
	}

	@Override
	protected FileList doLs() throws ZException {
		// Lists the current directory and keeps the result as the cached mList.
		return mList = doLs(mCurDir, false);
	}

	@Override
	protected FileList doLs(FileData parent, boolean dirList) throws ZException {
		if (!isMounted()) throw new ZException(R.string.de_nomnt);
		final FileList result = new FileList(parent);
		// Directory listings keep folders only; with showNonImages the null filter returns every
		// entry; otherwise folders and images.
		final FileFilter ff = dirList ? mDirFilter : showNonImages ? null : mFileFilter;
		final File[] files = parent.backingFile.listFiles(ff);
		// listFiles gives null when the parent is not a readable directory, and that case yields
		// an empty list instead of an error.
		if (files == null) return result;
		for (File f : files) {
			final FileData fd = new LocalFileData(parent, f);
			// Only when every file was listed does each non-directory entry need to be checked for
			// being an image.
			if (showNonImages && !fd.isDir) {
				fd.isImage = Disk.isImage(f.getName());
			}
			result.add(fd);
		}
		Collections.sort(result, fileComparator);
		return result;
	}

	@Override
	public boolean inRoot() {
		// True at the file system root, where there is no parent, or at this disk's home folder.
		return mCurDir.parent == null || inHome();
	}

	@Override
	public boolean inHome() {
		// Compares backing File paths through the FileData overload of equals, not object
		// identity.
		return ((LocalFileData) mCurDir).equals(mHomeDir);
	}

	/**
	 * Change current working directory to given data. (null == mHomeDir)
	 * 
	 */
	@Override
	protected FileData doCd(FileData fd) {
		// A null argument returns home; clearing mList makes the next listing re-read the new
		// folder.
		mCurDir = fd == null ? mHomeDir : fd;
		mList = null;
		return mCurDir;
	}

	@Override
	protected FileData doCdUp() {
		final FileData parent = mCurDir.parent;
		// At the file system root nothing changes and the cached listing stays valid.
		if (parent == null) return mCurDir;
		mCurDir = parent;
		mList = null;
		return mCurDir;
	}

	@Override
	protected FileData doCdRoot() {
		// From home or the file system root this returns the current folder unchanged.
		if (inRoot()) return mCurDir;
		mCurDir = mHomeDir;
		mList = null;
		return mCurDir;
	}

	@Override
	public String getWd() {
		return mCurDir == null ? null : mCurDir.name;
	}

	@Override
	public String getPath() {
		return mCurDir == null ? null : mCurDir.backingFile.getAbsolutePath();
	}

	@Override
	public void downloadImage(FileData fd) {
		throw new IllegalStateException("Local disk has no data downloads");
	}

	@Override
	public void downloadThumb(FileData fd) {
		throw new IllegalStateException("Local disk has no thumb downloads");
	}

	@Override
	protected void doRm(FileData f) throws ZException {
		// Contents go first because File.delete fails on a non-empty directory; ioQueue.IRQ can
		// stop the walk part-way.
		if (f.isDir) deleteDirContents(f.backingFile, ioQueue, true);
		if (!f.backingFile.delete()) throw new ZException(R.string.de_rmfile);
		ZPS.mMedia.fileRemoved(f.backingFile);
		Disk.invalidateCache(f);
		// Clearing both files leaves the stale FileData pointing at nothing.
		f.backingFile = f.thumbFile = null;
		invalidateDir(f.parent);
	}

	/**
	 * Returns a name that does not exist yet: if "a.jpg" is taken it tries "a (1).jpg", then "a
	 * (2).jpg"; "notes" becomes "notes (1)"; ".x" splits at index 0 and becomes " (1).x".
	 */
	protected File getDestFile(File parent, String name) {
		File result = new File(parent, name);
		if (!result.exists()) return result;
		String ext, base;
		final int p = name.lastIndexOf('.');
		if (p < 0) {
			ext = null;
			base = name;
		} else {
			base = name.substring(0, p);
			ext = name.substring(p);
		}
		int n = 1;
		while (result.exists())
			result = new File(parent, base + " (" + (n++) + (ext != null ? ")" + ext : ")"));
		return result;
	}

	@Override
	protected void doCp(Disk fromDisk, FileData f, FileData destTo) throws ZException {
		// Copying a folder into itself or below itself on this disk is rejected, since the new
		// folder would otherwise sit inside the tree being copied.
		if (f.isDir) {
			if (fromDisk == this)
				if (FileUtils.isSameOrInside(destTo.backingFile.getAbsolutePath(), f.backingFile.getAbsolutePath()))
					throw new ZException(R.string.de_cpmvself);
			// Targets go through getDestFile, so a copy never overwrites; copying into the same
			// folder gives "name (1)".
			copyDir(fromDisk, f, getDestFile(destTo.backingFile, f.name));
		} else copyFile(fromDisk, f, getDestFile(destTo.backingFile, f.name));
		invalidateDir(destTo);
	}

	protected void copyFile(Disk fromDisk, FileData f, File dest) throws ZException {
		// A file from another disk with no local file yet gets one from that disk's downloadImage
		// before its contents are copied.
		if (f.backingFile == null) fromDisk.downloadImage(f);
		FileUtils.copyFileContents(f.backingFile, dest);
		ZPS.mMedia.fileChanged(dest);
	}

	private void copyDir(Disk fromDisk, FileData f, File dest) throws ZException {
		// The target folder is created first; if that fails the whole copy stops.
		if (!dest.mkdir()) throw new ZException(R.string.de_mkdir);
		ArrayList<FileData> list = fromDisk.doLs(f, false);
		if (list.size() == 0) return;
		for (FileData fd : list) {
			// IRQ is checked before each entry so a queued job can be cancelled; entries copied so
			// far remain.
			if (ioQueue.IRQ) throw new ZException(R.string.de_irq);
			if (fd.isDir) copyDir(fromDisk, fd, getDestFile(dest, fd.name));
			else copyFile(fromDisk, fd, getDestFile(dest, fd.name));
		}
	}

	@Override
	protected void doMv(Disk fromDisk, FileData f, FileData destTo) throws ZException {
		// Across disks a move is a copy followed by removing the source, and removal runs only if
		// doCp did not throw.
		if (fromDisk != this) {
			doCp(fromDisk, f, destTo);
			fromDisk.doRm(f);
		} else {
			final String destPath = destTo.backingFile.getAbsolutePath();
			// A directory cannot be moved into itself or below itself (whole path segments). Moving
			// into the folder it already sits in is also rejected.
			if (FileUtils.isSameOrInside(destPath, f.backingFile.getAbsolutePath()))
				throw new ZException(R.string.de_cpmvself);
			else if (destPath.equals(f.backingFile.getParentFile().getAbsolutePath()))
				throw new ZException(R.string.de_cpmvself);
			// The cache is dropped before the path changes, while f still names the old location.
			Disk.invalidateCache(f);
			final File dest = getDestFile(destTo.backingFile, f.name);
			// File.renameTo can fail, for example across file systems, so the move falls back to
			// copy plus delete.
			if (!f.backingFile.renameTo(dest)) {
				doCp(fromDisk, f, destTo);
				fromDisk.doRm(f);
			} else {
				ZPS.mMedia.fileRemoved(f.backingFile);
				ZPS.mMedia.fileChanged(dest);
				invalidateDir(f.parent);
			}
			invalidateDir(destTo);
		}
	}

	@Override
	protected void doMkdir(String dName, FileData d) throws ZException {
		// If dName already exists, a suffixed name such as "dName (1)" is created instead of
		// failing.
		if (!getDestFile(d.backingFile, dName).mkdir()) throw new ZException(R.string.de_mkdir);
		invalidateDir(d);
	}

	@Override
	protected void doRename(FileData f, String newName) throws ZException {
		// Without this check getDestFile would find the existing file and rename it to "name (1)".
		if (f.name.equals(newName)) throw new ZException(R.string.de_cpmvself);
		// A clash with a sibling yields a suffixed name, so the result may differ from newName.
		final File destFile = getDestFile(f.backingFile.getParentFile(), newName);
		if (!f.backingFile.renameTo(destFile)) throw new ZException(R.string.de_cpmv);
		ZPS.mMedia.fileRemoved(f.backingFile);
		ZPS.mMedia.fileChanged(destFile);
		Disk.invalidateCache(f);
		invalidateDir(f.parent);
	}

	@Override
	protected void doRotate(FileData f, int direction) throws ZException {
		try {
			final String path = f.backingFile.getAbsolutePath();
			// Direction 1 calls rotate90 and -1 calls rotate270; any other value throws, and the
			// catch below turns that into a rotate error.
			switch (direction) {
			case 1:
				ImageFactory.rotate90(path);
				break;
			case -1:
				ImageFactory.rotate270(path);
				break;
			default:
				throw new IllegalArgumentException("Unknown rotation direction");
			}
			// The timestamp is updated and f.info is re-read from the rewritten file so the
			// metadata matches the rotated image.
			f.backingFile.setLastModified(System.currentTimeMillis());
			f.info = ImageFactory.getInfo(path);
			ZPS.mMedia.fileChanged(f.backingFile);
			Disk.invalidateCache(f);
		} catch (Exception e) {
			throw new ZException(R.string.de_rotate);
		}
	}

	@Override
	protected FileData saveImageData(File workingFile, FileData fd) throws ZException {
		// Overwrites the existing file in place and returns the same FileData.
		FileUtils.copyFileContents(workingFile, fd.backingFile);
		ZPS.mMedia.fileChanged(fd.backingFile);
		Disk.invalidateCache(fd);
		invalidateDir(fd.parent);
		return fd;
	}

	@Override
	protected FileData saveImageDataTo(FileData fd, File workingFile, FileData destTo) throws ZException {
		// Save-as never overwrites: a clash gets a suffixed name, and the returned LocalFileData
		// describes the file actually written, with destTo as parent.
		final File dest = getDestFile(destTo.backingFile, fd.name);
		FileUtils.copyFileContents(workingFile, dest);
		ZPS.mMedia.fileChanged(dest);
		invalidateDir(destTo);
		return new LocalFileData(destTo, dest);
	}

	// FAVORITES

	private Map<String, LocalFavorite> mFavMap;

	@Override
	protected void initFavorites() {
		// Maps an absolute path to its favorite, so each path has at most one favorite.
		mFavMap = new HashMap<String, LocalFavorite>();
	}

	@Override
	protected void deleteAllFavorites() {
		// Each favorite's preference entries are removed before the in-memory map is emptied.
		for (Favorite fav : mFavMap.values())
			fav.delete();
		mFavMap.clear();

	}

	@Override
	protected Set<String> loadDefaultFavorites() {
		final Set<String> result = new TreeSet<String>();
		result.add("1");
		final LocalFavorite fav = new LocalFavorite("1");
		fav.name = "Camera";
		fav.pos = 1;
		fav.path = getCameraDir().getAbsolutePath();
		fav.save();
		result.add("2");
		final LocalFavorite fav2 = new LocalFavorite("2");
		fav2.name = "Photo Albums";
		fav2.pos = 3;
		final File favDir = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Photo Albums");
		// mkdirs creates the album folder if it is missing, so this favorite can resolve on first
		// use.
		favDir.mkdirs();
		fav2.path = favDir.getAbsolutePath();
		fav2.save();
		return result;
	}

	@Override
	protected boolean loadFavorite(String id) {
		final LocalFavorite fav = new LocalFavorite(id);
		// A stored id missing its name or path is skipped and nothing is added to the map.
		if (!fav.load()) return false;
		mFavMap.put(fav.path, fav);
		return true;
	}

	@Override
	protected void addFavoritesTo(List<Favorite> l) {
		l.addAll(mFavMap.values());
	}

	@Override
	protected void deleteFavorite(Favorite fav) {
		super.deleteFavorite(fav);
		mFavMap.remove(((LocalFavorite) fav).path);
	}

	@Override
	protected FileData resolveFavorite(Favorite theFav) throws ZException {
		final LocalFavorite fav = (LocalFavorite) theFav;
		final File file = new File(fav.path);
		// A path that is gone or is no longer a directory gives de_nodir instead of a FileData.
		if (file.exists() && file.isDirectory()) return new LocalFileData(file);
		throw new ZException(R.string.de_nodir);
	}

	@Override
	protected Favorite createFavorite(FileData fd, String name) {
		// mFavMaxId is incremented even when the path is already a favorite and null is returned.
		final LocalFavorite result = new LocalFavorite(Integer.toString(++mFavMaxId));
		result.name = name == null ? fd.name : name;
		result.path = fd.backingFile.getAbsolutePath();
		// Favorites are keyed by path. If the path is already a favorite, that one is kept, this
		// one is not saved, and null is returned.
		if (mFavMap.containsKey(result.path))
			return null;
		result.save();
		mFavMap.put(result.path, result);
		return result;
	}

	@Override
	protected Favorite getFavorite(FileData d) {
		return null;
	}

	/**
	 * Stores each favorite as three preference keys, prefIx plus "_name", "_pos" and "_path".
	 */
	private class LocalFavorite extends Favorite {

		public String path;

		LocalFavorite(String prefIx) {
			super(prefIx);
		}

		protected boolean load() {
			name = Globals.prefs.getString(prefIx + "_name", null);
			// A missing position reads as 0 and does not make loading fail.
			pos = Globals.prefs.getInt(prefIx + "_pos", 0);
			path = Globals.prefs.getString(prefIx + "_path", null);
			if (name == null || path == null) return false;
			return true;
		}

		@Override
		protected void save() {
			// commit writes the three values synchronously in one edit.
			Globals.prefs.edit().putString(prefIx + "_name", name).putInt(prefIx + "_pos", pos)
					.putString(prefIx + "_path", path).commit();
		}

		@Override
		protected void delete() {
			Globals.prefs.edit().remove(prefIx + "_name").remove(prefIx + "_pos").remove(prefIx + "_path").commit();
		}

		@Override
		public void redirectTo(FileData fd) {
			if (fd == null) throw new IllegalArgumentException();
			// The entry is removed under the old path before path changes, then stored again under
			// the new key.
			mFavMap.remove(path);
			path = fd.backingFile.getAbsolutePath();
			save();
			mFavMap.put(path, this);
		}
	}

	protected static class LocalFileData extends FileData {

		LocalFileData(FileData parent, File f) {
			// The same File is passed as both the backing file and the thumbnail file.
			super(parent, f.getName(), f.isDirectory(), f.lastModified(), f, f);
		}

		LocalFileData(File dir) {
			// After this(null, dir) the parent is replaced by a recursive chain: "/a/b" gets
			// parent "/a", then "/", whose parent is null.
			this(null, dir);
			File parentDir = dir.getParentFile();
			this.parent = parentDir != null ? new LocalFileData(parentDir) : null;
		}

		@Override
		public boolean equals(FileData other) {
			if (other == null) return false;
			if (!(other instanceof LocalFileData)) return false;
			// Two entries that both lack a backing file compare as equal.
			if (backingFile == null) return other.backingFile == null ? true : false;
			if (other.backingFile == null) return false;
			return backingFile.equals(other.backingFile);
		}
	}

	/**
	 * Removes the contents first, sending media notifications, then the folder itself; a null
	 * folder does nothing.
	 */
	protected static void deleteDir(File dir, IOQueue q) throws ZException {
		if (dir == null) return;
		deleteDirContents(dir, q, true);
		Disk.invalidateCache(dir);
		dir.delete();
	}

	protected static void deleteDirContents(File dir, IOQueue q, boolean mediaNotify) throws ZException {
		final File[] files = dir.listFiles();
		// listFiles gives null for a non-directory, which is treated like an empty folder.
		if (files == null || files.length == 0) return;
		for (File f : files) {
			if (q.IRQ) throw new ZException(R.string.de_irq);
			// Recursion is depth-first, so each subfolder is already empty when its own delete
			// runs.
			if (f.isDirectory()) deleteDirContents(f, q, mediaNotify);
			Disk.invalidateCache(f);
			if (!f.delete()) throw new ZException(R.string.de_rmfile);
			// With mediaNotify false, files are deleted without telling the media store.
			if (mediaNotify) ZPS.mMedia.fileRemoved(f);
		}
	}

	/**
	 * A null file is ignored; otherwise the cache is dropped, the file deleted and the media store
	 * told.
	 */
	protected static void deleteFile(File f) throws ZException {
		if (f == null) return;
		Disk.invalidateCache(f);
		f.delete();
		ZPS.mMedia.fileRemoved(f);
	}

	/**
	 * Prefers DCIM/Camera; otherwise the first subfolder whose name starts with "100", then the
	 * first subfolder not starting with ".", and finally DCIM itself. For example, with
	 * ".thumbnails" and "100ANDRO" present it returns "100ANDRO".
	 */
	private static File getCameraDir() {
		final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		final File camera = new File(dcim, "Camera");
		if (camera.exists() && camera.isDirectory()) return camera;
		final File[] dirs = dcim.listFiles();
		if (dirs == null) return dcim;
		for (File d : dirs) {
			if (!d.isDirectory()) continue;
			if (d.getName().startsWith("100")) return d;
		}
		for (File d : dirs) {
			if (!d.isDirectory()) continue;
			if (d.getName().startsWith(".")) continue;
			return d;
		}
		return dcim;
	}
}
