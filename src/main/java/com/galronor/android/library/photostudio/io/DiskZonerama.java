/*
 * Presents the user's Zonerama web gallery as a browsable disk with three levels: tabs at the
 * root, albums inside tabs, and photos inside albums. Every listing, edit, copy and favorite is
 * turned into a request sent through the shared ZPS.znrmConnection. Navigation keeps the current
 * directory in mCurDir, where null means the root, and the level of an entry is read from how many
 * parents it has. Downloaded images and thumbnails are cached under mStorageDir in tabId/albumId
 * folders. Favorites are stored in shared preferences and indexed in memory by their tab or album
 * id.
 */
package com.galronor.android.library.photostudio.io;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;

import com.galronor.android.library.account.auth.ZonerAccount;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.ui.ZPS;
import com.galronor.android.photostudio.znrm.Zonerama;
import com.galronor.android.photostudio.znrm.soap.ZnrmIO;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequest;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestCreateAlbum;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestCreateTab;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestDeleteAlbum;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestDeletePhoto;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestDeleteTab;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestGetAlbum;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestGetAlbumUploads;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestGetAlbumsInTab;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestGetPhoto;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestGetPhotos;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestGetTab;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestGetTabs;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestMovePhotos;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestRotatePhoto;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestUpdateAlbum;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestUpdatePhoto;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestUpdateTab;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestUpload;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponse;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseCreateAlbum;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetAlbum;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetAlbumsInTab;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetPhoto;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetPhotos;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetTab;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetTabs;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseUpload;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestCreateAccount;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestGetUniqueKeys;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestLoginByGuid;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestResetPwd;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestSaveLogin;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetAlbumUploads;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetUniqueKeys;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseLoginByGuid;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseSaveLogin;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DiskZonerama extends Disk {
	//region Constructor

	public DiskZonerama() {
		super(90, 3);
		nameResId = R.string.disk_zonerama;
		iconResId = R.drawable.disk_zonerama;
		hasOrigSort = true;
		hasLocalData = true;
	}

	//endregion

	//region Internal data

	private Map<DirId,ZoneramaFavorite> mFavMap;
	/**
	 * Set by doMount and cleared by doLogout; isMounted also requires the connection to be logged
	 * in.
	 */
	private boolean mMounted = false;
	/**
	 * Id of the account from the last successful login, compared on each login to reset navigation
	 * when the account changes; listing tabs also sends it.
	 */
	private String mLastAccounts = null;

	/**
	 * True when the last login failed because the account has no Zonerama; the two suggestion
	 * fields below are filled only in that case.
	 */
	public boolean mNoZonerama = false;
	public String mZoneramaSugName = "";
	public String mZoneramaSugDomain = "";

	//endregion

	//region Type definitions

	private static class DirId
	{
		private int type;
		private String id;
		DirId(int type, String id) {
			this.type = type;
			this.id = (id != null) ? id : "0";
		}
		DirId(ZoneramaFavorite fav) {
			this(fav.type, fav.dirId);
		}
		@Override
		public int hashCode() {
			return type + id.hashCode();
		}
		@Override
		public boolean equals(Object o) {
			DirId oDirId = (DirId)o;
			return (type == oDirId.type && id.equals(oDirId.id));
		}
	}

	/**
	 * One entry of the tree: a tab, album or photo wrapped with its server id and URLs; the parent
	 * chain gives the level (tab has no parent, album's parent is a tab, photo's parent is an
	 * album).
	 */
	private static class ZoneramaFileData extends FileData {
		private String id;
		private String urlThumb;
		private String urlPage;
		private String urlImage;

		private ZoneramaFileData(ZoneramaFileData parent, String id, String name, boolean isDir, long timestamp, int filesCount, int pos) {
			super(parent, name, isDir, timestamp, null, null);
			childCount = filesCount;
			this.id = id;
			this.pos = pos;
		}

		ZoneramaFileData(ZoneramaFileData parent, Zonerama.Tab tab) {
			this(parent, tab.id, tab.name, true, tab.timestamp, 0, tab.pos);
			urlPage = tab.url;
		}

		ZoneramaFileData(ZoneramaFileData parent, Zonerama.Album album) {
			// An album's childCount is its photo count from the server; tabs and photos get 0.
			this(parent, album.id, album.name, true, album.timestamp, album.photos, album.pos);
			urlThumb = getThumbUrl(album.urlPattern);
			urlPage = album.url;
		}

		ZoneramaFileData(ZoneramaFileData parent, Zonerama.Photo photo) {
			this(parent, photo.id, photo.name, false, photo.timestamp, 0, photo.pos);
			urlThumb = getThumbUrl(photo.urlPattern);
			urlPage = photo.url;
			urlImage = photo.urlImage;
			orientation = photo.orientation;
			// The name gets a ".jpg" suffix when isImage rejects it, so image handling elsewhere
			// accepts the entry.
			if (!isImage(name))
				name = name + ".jpg";
		}

		@Override
		public boolean equals(FileData other) {
			if (other == null)
				return false;
			if (!(other instanceof ZoneramaFileData))
				return false;
			// Level 0 is a tab, 1 an album, 2 a photo; ids are compared only within the same
			// level.
			int thisType = parent == null ? 0 : parent.parent == null ? 1 : 2;
			int otherType = other.parent == null ? 0 : other.parent.parent == null ? 1 : 2;
			if (thisType != otherType)
				return false;
			return id.equals(((ZoneramaFileData)other).id);
		}

		@Override
		public String getShareUri() {
			return urlPage;
		}
	}

	//endregion

	//region Accessors


	@Override
	public boolean canMkdirHere() {
		// New directories can be made only at the root (creating a tab) or inside a tab (creating
		// an album).
		return (mCurDir == null || mCurDir.parent == null);
	}

	@Override
	public boolean canCopyHere() {
		// Copy targets are any tab or album, never the root.
		return (mCurDir != null);
	}

	//endregion

	//region Login and mount

	@Override
	public boolean doLogin(Fragment frag, boolean interactive, WeakReference<Handler> hpr) throws ZException {
		// A null activity makes the login non-interactive.
		Activity act = (interactive)
				? frag.getActivity()
				: null;

		String accountId = null;

		try {
			mNoZonerama = false;
			accountId = ZPS.znrmConnection.login(act);
		} catch (ZException ze) {
			// Only the "no Zonerama" error is handled here; any other login error reaches the
			// caller.
			if (ze.getResId() != R.string.de_noznrm)
				throw ze;
			mNoZonerama = true;
			ZonerAccount zacc = ZonerAccount.getInstance(Globals.ctx);
			String unm = "";
			try {
				unm = zacc.getAccName(act);
				// Keeps only the part before '@'; an '@' at index 0 or no '@' leaves the name
				// whole. If getAccName throws, unm stays "".
				int ixat = unm.indexOf('@');
				if (ixat > 0)
					unm = unm.substring(0, ixat);
			} catch (ZException ze2) {
				// something's wrong with ZAcc
			}
			mZoneramaSugName = ZPS.znrmConnection.getSuggestedFullName(unm);
			mZoneramaSugDomain = ZPS.znrmConnection.getSuggestedDomain(unm);

			return false;
		}
		if (accountId == null)
			return false;
		// A new or changed account resets navigation to the root, so a directory of the previous
		// account is not reused.
		if (mLastAccounts == null || !mLastAccounts.equals(accountId)) {
			doCdRoot();
			mLastAccounts = accountId;
		}

		return true;
	}

	@Override
	protected void doLogout() {
		mMounted = false;
		mNoZonerama = false;
		ZPS.znrmConnection.logout();
	}

	@Override
	public boolean isMounted() {
		return (ZPS.znrmConnection.loggedIn() && mMounted);
	}

	@Override
	public boolean doMount() throws ZException {
		// Checks run in order: already mounted, connection logged in, then the base mount; only
		// after all pass is the cached listing dropped and the disk marked mounted.
		if (isMounted())
			return true;

		if (!ZPS.znrmConnection.loggedIn())
			return false;

		if (!super.doMount())
			return false;

		mList = null;
		mMounted = true;

		return true;
	}

	//endregion

	//region Navigation

	@Override
	protected Disk.FileList doLs() throws ZException {
		// Lists the current directory and keeps the result as the cached listing.
		mList = doLs(mCurDir,false);

		return mList;
	}

	@Override
	protected Disk.FileList doLs(FileData dirRaw, boolean dirsOnly) throws ZException {
		FileList list = new FileList(dirRaw);
		ZoneramaFileData dir = (ZoneramaFileData)dirRaw;

		if (dir == null) {
			// Cloud root: list tabs
			ZnrmResponseGetTabs resp = getResponse(new ZnrmRequestGetTabs(mLastAccounts));
			for (Zonerama.Tab tab : resp.list) {
				// Tabs flagged as cloud are left out of the root listing.
				if (tab.cloud) // skip the cloud tab
					continue;
				ZoneramaFileData tabWrap = new ZoneramaFileData((ZoneramaFileData)null, tab);
				// Each tab's backing file is its local cache folder, created if missing.
				tabWrap.backingFile = getTabFile(tabWrap);
				list.add(tabWrap);
			}
		} else if (dir.parent == null) {
			// Tab: list albums
			ZnrmResponseGetAlbumsInTab resp = getResponse(new ZnrmRequestGetAlbumsInTab(dir.id));
			for (Zonerama.Album album : resp.list) {
				ZoneramaFileData albumWrap = new ZoneramaFileData(dir, album);
				getAlbumThumb(albumWrap);
				list.add(albumWrap);
			}
		} else {
			// Album: show photos
			if (dirsOnly)
				return list;
			ZnrmResponseGetPhotos resp = getResponse(new ZnrmRequestGetPhotos(dir.id));
			for (Zonerama.Photo photo : resp.list) {
				ZoneramaFileData photoWrap = new ZoneramaFileData(dir, photo);
				// Photos reuse an already cached image and thumbnail; a missing thumbnail is
				// flagged and queued for download instead of blocking the listing.
				File photoFile = getImageFile(photoWrap);
				if (photoFile.exists())
					photoWrap.backingFile = photoFile;
				File thumbFile = getThumbFile(photoWrap);
				if (thumbFile.exists())
					photoWrap.thumbFile = thumbFile;
				else {
					photoWrap.downloadingThumb = true;
					downloadQueue.sendRequest(512, photoWrap, this);
				}
				list.add(photoWrap);
			}
		}

		Collections.sort(list, fileComparator);
		return list;
	}

	@Override
	public boolean inRoot() {
		return (mCurDir == null);
	}

	@Override
	public boolean inHome() {
		// Home and root are the same place on this disk.
		return (mCurDir == null);
	}

	@Override
	protected FileData doCd(FileData dir) {
		mCurDir = dir;
		mList = null;
		return mCurDir;
	}

	@Override
	protected FileData doCdUp() {
		// Must not be called at the root, where mCurDir is null.
		mCurDir = mCurDir.parent;
		mList = null;
		return mCurDir;
	}

	@Override
	protected FileData doCdRoot() {
		mCurDir = null;
		mList = null;
		return mCurDir;
	}

	@Override
	public String getWd() {
		// At the root the disk's display name is shown; elsewhere the current tab or album name.
		return ((mCurDir == null) ? Globals.res.getString(nameResId) : mCurDir.name);
	}

	@Override
	public String getPath() {
		return ((mCurDir == null) ? null : mCurDir.name);
	}

	//endregion

	//region IO

	@Override
	protected void downloadImage(FileData photoRaw) throws ZException {
		// An already cached image is not downloaded again.
		if (photoRaw.backingFile != null)
			return;

		ZoneramaFileData photo = (ZoneramaFileData)photoRaw;
		File photoFile = getImageFile(photo);
		try {
			ZnrmIO.get(photo.urlImage, photoFile);
		} catch (ZException ze) {
			// The downloading flag is cleared on failure too, so the entry is not left marked as
			// in progress.
			photoRaw.downloadingFile = false;
			throw ze;
		}
		// backingFile is set only after the download returned without error.
		photo.backingFile = photoFile;
		photo.downloadingFile = false;
	}

	@Override
	protected void downloadThumb(FileData photoRaw) throws ZException {
		if (photoRaw.thumbFile != null)
			return;

		ZoneramaFileData photo = (ZoneramaFileData)photoRaw;
		File thumbFile = getThumbFile(photo);
		try {
			ZnrmIO.get(photo.urlThumb, thumbFile);
		} catch (ZException ze) {
			photoRaw.downloadingThumb = false;
			throw ze;
		}
		photo.thumbFile = thumbFile;
		photo.downloadingThumb = false;
	}

	@Override
	protected void doRm(FileData fileRaw) throws ZException {
		ZoneramaFileData file = (ZoneramaFileData)fileRaw;
		// The server delete runs first; if it throws, the local cache is left untouched. Tabs and
		// albums remove their cache folder through the IO queue, photos their two cached files.
		if (file.parent == null) {
			getResponse(new ZnrmRequestDeleteTab(file.id));
			DiskLocal.deleteDir(fileRaw.backingFile, ioQueue);
		} else if (file.isDir) {
			getResponse(new ZnrmRequestDeleteAlbum(file.id));
			DiskLocal.deleteDir(fileRaw.backingFile, ioQueue);
		} else {
			getResponse(new ZnrmRequestDeletePhoto(file.id));
			DiskLocal.deleteFile(fileRaw.backingFile);
			DiskLocal.deleteFile(fileRaw.thumbFile);
		}
		invalidateCache(fileRaw);
		invalidateDir(file.parent);
	}

	@Override
	protected void doCp(Disk srcDisk, FileData sourceRaw, FileData destRaw) throws ZException {
		ZoneramaFileData dest = (ZoneramaFileData)destRaw;
		// A null destination is the root, which cannot hold copied items.
		if (dest == null)
			throw new ZException(R.string.ze_cproot);
		// Directories may only be copied into a tab, where they become an album; single files may
		// only be copied into an album.
		if (sourceRaw.isDir) {
			if (dest.parent != null)
				throw new ZException(R.string.de_cpdirdir);
			copyDir(srcDisk, sourceRaw, dest);
		} else {
			if (dest.parent == null)
				throw new ZException(R.string.ze_cpfiletab);
			copyFile(srcDisk, sourceRaw, dest.id);
		}
		invalidateDir(destRaw);
	}

	private String copyFile(Disk srcDisk, FileData source, String destId) throws ZException {
		// The source disk is asked to fetch its image first when it has no local copy, since the
		// upload reads source.backingFile.
		if (source.backingFile == null)
			srcDisk.downloadImage(source);

		return uploadFile(null, destId,
				null, source.backingFile, source.name,
				null, null);
	}

	private void copyDir(Disk srcDisk, FileData source, ZoneramaFileData dest) throws ZException {
		// The album is created before the listing is read, so an empty source directory still
		// yields an empty album.
		String albumId = mkDirAlbum(source.name, dest);
		ArrayList<FileData> srcList = srcDisk.doLs(source, false);
		if (srcList.size() == 0) // empty dir!
			return;
		for (FileData file : srcList) {
			// The interrupt flag is checked before each file, so cancelling stops between uploads;
			// files already uploaded stay in the new album.
			if (ioQueue.IRQ) {
				throw new ZException(R.string.de_irq);
			}
			// Nested directories cannot be represented below an album, so the copy stops there
			// with an error.
			if (file.isDir) {
				throw new ZException(R.string.de_cpdirdir);
			}
			copyFile(srcDisk, file, albumId);
		}
	}

	@Override
	protected void doMv(Disk srcDisk, FileData sourceRaw, FileData destRaw) throws ZException {
		// Across disks a move is a copy followed by removing the source; the removal runs only if
		// the copy did not throw.
		if (srcDisk != this) {
			doCp(srcDisk, sourceRaw, destRaw);
			srcDisk.doRm(sourceRaw);
			return;
		}
		ZoneramaFileData dest = (ZoneramaFileData)destRaw;
		if (dest == null)
			throw new ZException(R.string.ze_cproot);
		invalidateCache(sourceRaw);

		// Directories are never moved on this disk: an album destination gives de_cpdirdir, a tab
		// destination de_cpmv.
		if (sourceRaw.isDir) {
			if (dest.parent != null)
				throw new ZException(R.string.de_cpdirdir);
			throw new ZException(R.string.de_cpmv);
		} else {
			if (dest.parent == null)
				throw new ZException(R.string.ze_cpfiletab);
			// Same-disk photo moves are a single server request into the destination album.
			getResponse(new ZnrmRequestMovePhotos(
					((ZoneramaFileData)sourceRaw).id, dest.id));
		}
		invalidateDir(destRaw);
	}

	@Override
	protected void doMkdir(String dirName, FileData parentRaw) throws ZException {
		// A null parent creates a tab at the root; a tab parent creates an album; an album parent
		// is rejected.
		if (parentRaw == null) {
			getResponse(new ZnrmRequestCreateTab(dirName));
		} else {
			ZoneramaFileData parent = (ZoneramaFileData)parentRaw;
			if (parent.parent != null)
				throw new ZException(R.string.de_cpdirdir);
			mkDirAlbum(dirName, parent);
		}
		invalidateDir(parentRaw);
	}

	private String mkDirAlbum(String dirName, ZoneramaFileData parent) throws ZException {
		// Returns the new album's id, which copyDir uses as the upload target.
		ZnrmResponseCreateAlbum resp = getResponse(new ZnrmRequestCreateAlbum(parent.id, dirName));
		return resp.album.id;
	}

	@Override
	protected void doRename(FileData fileRaw, String newName) throws ZException {
		ZoneramaFileData file = (ZoneramaFileData)fileRaw;
		// The update request is chosen by level: tab, album or photo.
		if (file.parent == null)
			getResponse(new ZnrmRequestUpdateTab(file.id, newName));
		else if (file.isDir)
			getResponse(new ZnrmRequestUpdateAlbum(file.id, newName));
		else
			getResponse(new ZnrmRequestUpdatePhoto(file.id, newName));
		invalidateDir(file.parent);
	}

	@Override
	protected void doRotate(FileData fileRaw, int turns) throws ZException {
		ZoneramaFileData file = (ZoneramaFileData)fileRaw;
		// add the turns to the rotation bits, keep the flip bit
		int neworient = ((fileRaw.orientation & 4) | (((fileRaw.orientation & 3) + turns) & 3));
		getResponse(new ZnrmRequestRotatePhoto(file.id, Integer.toString(neworient)));
		// The album's cached thumbnail is dropped as well as the photo's own thumbnail and image,
		// so all are fetched again with the new orientation.
		invalidateCache(file.parent);
		if (file.parent.thumbFile != null)
			file.parent.thumbFile.delete();
		invalidateCache(fileRaw);
		if (fileRaw.thumbFile != null)
			fileRaw.thumbFile.delete();
		if (fileRaw.backingFile != null)
			fileRaw.backingFile.delete();
		invalidateDir(file.parent);
	}

	private String uploadFile(String tabId, String albumId, String fileId,
							  File data, String fileName, String description, Zonerama.License license) throws ZException {
		ZnrmResponseUpload resp = getResponse(new ZnrmRequestUpload(tabId, albumId, fileId,
				data, fileName, description, license));
		return resp.photoId;
	}

	@Override
	protected FileData saveImageData(File data, FileData fileRaw) throws ZException {
		ZoneramaFileData file = (ZoneramaFileData)fileRaw;
		// Passing the photo's own id replaces its data on the server; the photo is then fetched
		// again so the returned entry carries the new metadata.
		uploadFile(null, null, file.id, data, file.name,
				null, new Zonerama.License());
		ZnrmResponseGetPhoto resp = getResponse(new ZnrmRequestGetPhoto(file.id));
		invalidateCache(file);
		// Old cached thumbnail and image are deleted so the new version is downloaded on next use.
		if (file.thumbFile != null)
			file.thumbFile.delete();
		if (file.backingFile != null)
			file.backingFile.delete();
		invalidateDir(file.parent);
		return new ZoneramaFileData((ZoneramaFileData)file.parent, resp.photo);
	}

	@Override
	protected FileData saveImageDataTo(FileData fileRaw, File data, FileData dirRaw) throws ZException {
		ZoneramaFileData dir = (ZoneramaFileData)dirRaw;
		// Uploads as a new photo into the target album, then fetches it by the returned id to
		// build its entry.
		String newPhotoId = uploadFile(null, dir.id, null, data, fileRaw.name,
				null, new Zonerama.License());
		ZnrmResponseGetPhoto resp = getResponse(new ZnrmRequestGetPhoto(newPhotoId));
		invalidateDir(dirRaw);
		return new ZoneramaFileData(dir, resp.photo);
	}

	//endregion

	//region Favorites

	private class ZoneramaFavorite extends Favorite {
		public int type;
		public String dirId;
		ZoneramaFavorite(String prefIx) {
			super(prefIx);
		}

		protected boolean load() {
			// Keys are built from the prefix, for example prefix "1" gives "1_name", "1_pos",
			// "1_type" and "1_id".
			name = Globals.prefs.getString(prefIx+"_name", null);
			pos = Globals.prefs.getInt(prefIx+"_pos", 0);
			type = Globals.prefs.getInt(prefIx+"_type", -1);
			dirId = Globals.prefs.getString(prefIx+"_id", null);
			// An entry without a stored type or name is treated as absent.
			return (type == -1 || name == null) ? false : true;
		}

		@Override
		protected void save() {
			Globals.prefs.edit()
					.putString(prefIx + "_name", name)
					.putInt(prefIx + "_pos", pos)
					.putInt(prefIx + "_type", type)
					.putString(prefIx + "_id", dirId)
					.commit();
		}

		@Override
		protected void delete() {
			Globals.prefs.edit()
					.remove(prefIx+"_name")
					.remove(prefIx + "_pos")
					.remove(prefIx + "_type")
					.remove(prefIx + "_id")
					.commit();
		}

		@Override
		public void redirectTo(FileData fileRaw) {
			// The map key depends on type and dirId, so the entry is removed under its old key
			// before they change and put back under the new key afterwards.
			mFavMap.remove(new DirId(this));
			if (fileRaw == null) {
				type = 0;
				dirId = null;
			} else {
				FileData parent = fileRaw.parent;
				if (parent == null) {
					type = 1;
					dirId = ((ZoneramaFileData) fileRaw).id;
				} else if (parent.parent == null) {
					type = 2;
					dirId = ((ZoneramaFileData) fileRaw).id;
				} else
					throw new IllegalArgumentException();
			}
			save();
			mFavMap.put(new DirId(this), this);
		}
	}

	@Override
	protected void initFavorites() {
		mFavMap = new HashMap<DirId,ZoneramaFavorite>();
	}

	@Override
	protected void deleteAllFavorites() {
		for (Favorite favRaw : mFavMap.values()) {
			favRaw.delete();
		}
		mFavMap.clear();
	}

	@Override
	protected Set<String> loadDefaultFavorites() {
		// Writes one placeholder favorite of type 3 under prefix "1" and returns that prefix;
		// resolveFavorite replaces it with the real tab later.
		Set<String> favSet = new TreeSet<String>();
		favSet.add("1");
		ZoneramaFavorite fav;
		fav = new ZoneramaFavorite("1");
		fav.name = "Cloud";
		fav.pos = 2;
		fav.type = 3;
		fav.dirId = null;
		fav.save();
		return favSet;
	}

	@Override
	protected boolean loadFavorite(String prefIx) {
		ZoneramaFavorite fav = new ZoneramaFavorite(prefIx);
		if (!fav.load())
			return false;
		mFavMap.put(new DirId(fav), fav);
		return true;
	}

	@Override
	protected void addFavoritesTo(List<Favorite> sink) {
		sink.addAll(mFavMap.values());
	}

	@Override
	protected Favorite getFavorite(FileData fileRaw) {
		return null;
	}

	public Favorite getMobilePhotosFavorite() {
		// Built on demand and neither saved nor added to the map; it always resolves to the
		// uploads album.
		ZoneramaFavorite fav = new ZoneramaFavorite("0");
		fav.type = 4;
		return fav;
	}

	@Override
	protected FileData resolveFavorite(Favorite frf) throws ZException {
		ZoneramaFavorite fav = (ZoneramaFavorite)frf;
		ZnrmResponseGetAlbum aresp;
		ZnrmResponseGetTab tresp;
		ZoneramaFileData tabWrap;

		switch (fav.type) {
			case 0:
				return null;
			case 1: // tab
				tresp = getResponse(new ZnrmRequestGetTab(fav.dirId));
				return new ZoneramaFileData((ZoneramaFileData)null, tresp.tab);
			case 2: // album
				aresp = getResponse(new ZnrmRequestGetAlbum(fav.dirId));
				tresp = getResponse(new ZnrmRequestGetTab(aresp.album.tabId));
				tabWrap = new ZoneramaFileData((ZoneramaFileData) null, tresp.tab);
				return new ZoneramaFileData(tabWrap, aresp.album);
			// The placeholder is turned into a tab favorite and saved, so this lookup happens only
			// once; the map is rekeyed around the change as in redirectTo.
			case 3: // default cloud favorite -> replace with a fav of the uploads album's tab
				aresp = getResponse(new ZnrmRequestGetAlbumUploads());
				tresp = getResponse(new ZnrmRequestGetTab(aresp.album.tabId));
				mFavMap.remove(new DirId(fav));
				fav.type = 1;
				fav.dirId = tresp.tab.id;
				fav.save();
				mFavMap.put(new DirId(fav), fav);
				return new ZoneramaFileData((ZoneramaFileData) null, tresp.tab);
			case 4: // mobile photos favorite
				aresp = getResponse(new ZnrmRequestGetAlbumUploads());
				tresp = getResponse(new ZnrmRequestGetTab(aresp.album.tabId));
				tabWrap = new ZoneramaFileData((ZoneramaFileData) null, tresp.tab);
				return new ZoneramaFileData(tabWrap, aresp.album);
			default:
				throw new IllegalArgumentException();
		}
	}

	@Override
	protected void deleteFavorite(Favorite favRaw) {
		// The base class is called first, then the in-memory map entry is removed.
		super.deleteFavorite(favRaw);
		ZoneramaFavorite fav = (ZoneramaFavorite)favRaw;
		mFavMap.remove(new DirId(fav));
	}

	@Override
	protected Favorite createFavorite(FileData dir, String name) {
		// The counter grows before the duplicate check, so a rejected favorite still uses up an
		// id.
		ZoneramaFavorite fav = new ZoneramaFavorite(Integer.toString(++mFavMaxId));
		if (dir == null) {
			fav.name = (name != null) ? name : Globals.res.getString(nameResId);
			fav.type = 0;
			fav.dirId = null;
		} else {
			fav.name = (name != null) ? name : dir.name;
			FileData parent = dir.parent;
			if (parent == null) {
				fav.type = 1;
				fav.dirId = ((ZoneramaFileData) dir).id;
			} else if (parent.parent == null) {
				fav.type = 2;
				fav.dirId = ((ZoneramaFileData) dir).id;
			} else
				throw new IllegalArgumentException();
		}
		// A favorite for the same tab or album already in the map is kept, and this one is not
		// saved. The caller then gets null instead of a new favorite.
		if (mFavMap.containsKey(new DirId(fav)))
			return null;
		fav.save();
		mFavMap.put(new DirId(fav), fav);
		return fav;
	}

	//endregion

	//region Helpers

	private static String getThumbUrl(String urlPattern) {
		// Fills the server URL pattern with the square thumbnail size: with Globals.sizeThumb of
		// 200, "{width}" and "{height}" both become "200" and "{flags}" becomes "16".
		return urlPattern
				.replace("{width}", Integer.toString(Globals.sizeThumb))
				.replace("{height}", Integer.toString(Globals.sizeThumb))
				.replace("{flags}","16");
	}

	/**
	 * An album's thumbnail is the file ".thumb" inside its own tabId/albumId folder; a photo's is
	 * photoId.thumb in its album's folder. Missing folders are created, and a failure to create
	 * them is reported as a write error.
	 */
	private File getThumbFile(ZoneramaFileData photo) throws ZException {
		File dir;
		if (photo.parent == null)
			throw new IllegalArgumentException("Tabs cannot have thumbs!");
		if (photo.parent.parent == null) {
			dir = new File(mStorageDir, ((ZoneramaFileData) photo.parent).id);
			dir = new File(dir, photo.id);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					throw new ZException(R.string.de_write);
				}
			}
			File thumbFile = new File(dir, ".thumb");
			return thumbFile;
		}
		dir = new File(mStorageDir, ((ZoneramaFileData) photo.parent.parent).id);
		dir = new File(dir, ((ZoneramaFileData) photo.parent).id);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new ZException(R.string.de_write);
			}
		}
		File thumbFile = new File(dir, photo.id + ".thumb");
		return thumbFile;
	}

	/**
	 * Cached full image path is tabId/albumId/photoId.jpeg under mStorageDir; only valid for
	 * photos, which have two parents.
	 */
	private File getImageFile(ZoneramaFileData photo) throws ZException {
		File dir = new File(mStorageDir, ((ZoneramaFileData) photo.parent.parent).id);
		dir = new File(dir, ((ZoneramaFileData) photo.parent).id);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new ZException(R.string.de_write);
			}
		}
		File photoFile = new File(dir, photo.id + ".jpeg");
		return photoFile;
	}

	private File getAlbumFile(ZoneramaFileData album) throws ZException {
		File dir = new File(mStorageDir, ((ZoneramaFileData) album.parent).id);
		dir = new File(dir, album.id);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new ZException(R.string.de_write);
			}
		}
		return dir;
	}

	private File getTabFile(ZoneramaFileData tab) throws ZException {
		File dir = new File(mStorageDir, tab.id);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new ZException(R.string.de_write);
			}
		}
		return dir;
	}

	/**
	 * Sets the album's backing folder and uses a cached thumbnail if present, otherwise queues its
	 * download.
	 */
	private void getAlbumThumb(ZoneramaFileData album) throws ZException {
		album.backingFile = getAlbumFile(album);
		File thumbFile = getThumbFile(album);
		if (thumbFile.exists())
			album.thumbFile = thumbFile;
		else {
			album.downloadingThumb = true;
			downloadQueue.sendRequest(512, album, this);
		}
	}

	/**
	 * The response type is inferred from the variable the caller assigns the result to; errors
	 * from the connection pass through unchanged.
	 */
	private <TRES extends ZnrmResponse, TREQ extends ZnrmRequest> TRES getResponse(TREQ request) throws ZException {
		try {
			return ZPS.znrmConnection.getResponse(request);
		} catch (ZException ze) {
			throw ze;
		}
	}

	//endregion

	//region helpers of the older account screen and auto-upload (ZnrmAuthActivity, ZnrmUploadService)

	public boolean requestResetPassword(String email) throws ZException {
		// Returns true whenever the request did not throw.
		getResponse(new ZnrmRequestResetPwd(email));
		return true;
	}

	public boolean requestRegisterNewUser(String email) throws ZException {
		getResponse(new ZnrmRequestCreateAccount(email));
		return true;
	}

	public List<String> listUploads() throws ZException {
		// Looks up the uploads album first, then asks for the unique keys of its photos.
		ZnrmResponseGetAlbumUploads resAlbum = getResponse(new ZnrmRequestGetAlbumUploads());
		ZnrmResponseGetUniqueKeys resPhotos = getResponse(new ZnrmRequestGetUniqueKeys(resAlbum.album.id));
		return resPhotos.list;
	}

	public String getUploadCookie() throws ZException {
		// Two steps: the saved login yields a guid, and logging in by that guid yields the session
		// cookie.
		ZnrmResponseSaveLogin resSaveLogin = getResponse(new ZnrmRequestSaveLogin());
		ZnrmResponseLoginByGuid resLoginByGuid = getResponse(new ZnrmRequestLoginByGuid(resSaveLogin.guid));
		return resLoginByGuid.sessionCookie;
	}

	public void uploadSeparately(String cookie, String name, File file, String key) throws ZException {
		// Calls uploadFile with the cookie as its first argument, no album or photo id, the key as
		// the description and no license.
		uploadFile(cookie, null, null, file, name, key, null);
	}

	//endregion
}
