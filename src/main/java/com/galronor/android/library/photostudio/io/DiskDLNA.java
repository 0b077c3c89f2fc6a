/*
 * Presents DLNA media servers as a read-only disk. At the root (mCurDir null) it lists the known
 * servers; inside a server it browses directory children in pages of 1024, keeping containers and
 * items whose first resource is a bmp, png, jpg or jpeg image. Full images and thumbnails are
 * cached under mStorageDir, in one folder per server UID, and fetched on demand; missing
 * thumbnails are queued to downloadQueue. Favorites are stored in preferences as a device UDN plus
 * a directory id and indexed by DirId in mFavMap; resolving one rebuilds the parent chain by
 * browsing metadata. Server list changes post a message to the handler held by ioQueue.
 */
package com.galronor.android.library.photostudio.io;

import android.app.Fragment;
import android.os.Handler;
import android.os.Message;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.dlna.DlnaDevices;
import com.galronor.android.photostudio.dlna.IDlnaServerListChangeCallback;
import com.galronor.android.photostudio.dlna.SynchronousBrowse;
import com.galronor.android.photostudio.ui.ZPS;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.ProtocolInfo;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;
import org.teleal.common.util.MimeType;

public class DiskDLNA extends Disk implements IDlnaServerListChangeCallback {
	public DiskDLNA() {
		// 68 is the same code that DiskArray.getDisk maps to diskDLNA.
		this(68, R.string.disk_dlna, R.drawable.disk_dlna);
	}
	/**
	 * All write capabilities are switched off, and this disk registers as the server list
	 * listener, so ZPS.dlnaDevices must already exist when it is constructed.
	 */
	protected DiskDLNA(int DISK_TYPE, int NAME_RID, int ICON_RID) {
		super(DISK_TYPE, 1);
		this.canShareLink = false;
		this.canRotate = false;
		this.canSaveAs = false;
		this.canSave = false;
		this.canMkdir = false;
		this.canRename = false;
		this.canCut = false;
		this.canDelete = false;
		this.hasLocalData = true;
		this.nameResId = NAME_RID;
		this.iconResId = ICON_RID;
		ZPS.dlnaDevices.setServerListChangeCallback(this);
	}
	@Override
	public boolean isMounted() {
		// Image and thumbnail paths are built under mStorageDir, so the disk counts as mounted
		// only when it is set.
		return (mStorageDir != null);
	}
	@Override
	protected boolean doLogin(Fragment callerWnd, boolean showDetails, WeakReference<Handler> refOrgHandler)
		throws ZException
	{
		throw new IllegalStateException("DLNA disk has no login");
	}
	@Override
	protected void doLogout() {
		throw new IllegalStateException("DLNA disk has no logout");
	}
	@Override
	public FileList doLs()
		throws ZException
	{
		// Caches the listing in mList; the cd methods reset it to null so that the next listing
		// browses again.
		mList = doLs(mCurDir, false);
		return mList;
	}
	@Override
	public FileList doLs(FileData dir, boolean dirsOnly)
		throws ZException
	{
		FileList retVals = new FileList(dir);
		DLNAFileData curDir = (DLNAFileData)dir;
		// A null dir means the root, which lists the servers.
		if (curDir == null) {
			for (DlnaDevices.DeviceNode dn : ZPS.dlnaDevices.servers.list()) {
				// Only device nodes of type 1 are cast to DlnaDeviceNode; others are skipped.
				if (dn.type != 1) continue;
				DlnaDevices.DlnaDeviceNode server = (DlnaDevices.DlnaDeviceNode)dn;
				DLNAFileData data = new DLNAFileData(server);
				File thumbFile = getThumbFile(data);
				// Uses a cached thumbnail when one exists; otherwise marks the entry as
				// downloading and queues request 512 with this disk.
				if (thumbFile.exists()) data.thumbFile = thumbFile;
				else {
					data.downloadingThumb = true;
					downloadQueue.sendRequest(512, data, this);
				}
				retVals.add(data);
			}
		} else {
			long offset = 0;
			// Starting at 1024 makes the loop run at least once; it stops after a page with fewer
			// than 1024 entries.
			long totalFound = 1024L;
			// keep browsing while the server returns full batches
			while (totalFound == 1024L) {
				SynchronousBrowse browser = new SynchronousBrowse(
					curDir.node.service,
					curDir.id,
					BrowseFlag.DIRECT_CHILDREN,
					"*",
					offset,
					1024L,
					null,
					ZPS.dlnaDevices.mControlPoint
				);
				browser.run();
				// A browse failure is rethrown, and entries gathered from earlier pages are
				// dropped.
				if (browser.xcpt != null) throw browser.xcpt;
				List<Container> listDirs = browser.content.getContainers();
				List<Item> listFiles = browser.content.getItems();
				// Counts raw containers and items before filtering, so offset follows the server's
				// position even when items are skipped.
				totalFound = listDirs.size() + listFiles.size();
				for (Container dcps : listDirs) retVals.add(new DLNAFileData(curDir, dcps));
				if (!dirsOnly) for (Item item : listFiles) {
					String albumArt = null;
					// albumArtURI becomes the thumbnail URL; if reading it fails, thumbUrl stays
					// null and downloadThumb falls back to the full image.
					try {
						List<DIDLObject.Property> props = item.getProperties();
						if (props != null) for (DIDLObject.Property prop : props) {
							String prefix = prop.getDescriptorName();
							if (!prefix.equals("albumArtURI")) continue;
							albumArt = ((URI)prop.getValue()).toString();
							break;
						}
					} catch (Exception ignore) {}
					Res res = item.getFirstResource();
					// Any missing link in resource, protocol info or MIME type skips the item.
					if (res == null) continue;
					ProtocolInfo pi = res.getProtocolInfo();
					if (pi == null) continue;
					MimeType mt = pi.getContentFormatMimeType();
					if (mt == null) continue;
					String type = mt.getType();
					if (type == null) continue;
					if (!type.equalsIgnoreCase("image")) continue;
					String subtype = mt.getSubtype();
					if (subtype == null) continue;
					// E.g. image/gif is skipped; the accepted subtype later serves as the cache
					// file extension.
					if (
						!subtype.equalsIgnoreCase("bmp") &&
						!subtype.equalsIgnoreCase("png") &&
						!subtype.equalsIgnoreCase("jpg") &&
						!subtype.equalsIgnoreCase("jpeg")
					) continue;
					DLNAFileData data = new DLNAFileData(curDir, item, subtype);
					data.imageUrl = res.getValue();
					data.thumbUrl = albumArt;
					File imageFile = getImageFile(data);
					// A full image already in the cache becomes backingFile, so downloadImage
					// returns at once.
					if (imageFile.exists()) data.backingFile = imageFile;
					File thumb = getThumbFile(data);
					if (thumb.exists()) data.thumbFile = thumb;
					else {
						data.downloadingThumb = true;
						downloadQueue.sendRequest(512, data, this);
					}
					retVals.add(data);
				}
				// E.g. 2500 children take pages at offsets 0, 1024 and 2048 (1024, 1024, 452);
				// exactly 1024 children cost one extra browse that returns 0.
				offset += totalFound;
			}
		}
		Collections.sort(retVals, fileComparator);
		return retVals;
	}
	@Override
	public boolean inRoot() {
		// Root and home are the same place: the server list.
		return (mCurDir == null);
	}
	@Override
	public boolean inHome() {
		return (mCurDir == null);
	}
	@Override
	public FileData doCd(FileData newDir) {
		mCurDir = newDir;
		mList = null;
		return mCurDir;
	}
	@Override
	protected FileData doCdUp() {
		// From a server root, whose parent is null, this returns to the server list.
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
		// At the root the disk's own display name is shown.
		return (mCurDir == null) ? Globals.res.getString(nameResId) : mCurDir.name;
	}
	@Override
	public String getPath() {
		// Only the current directory's name, not the full chain of parents.
		return (mCurDir == null) ? null : mCurDir.name;
	}
	@Override
	public void downloadImage(FileData fd)
		throws ZException
	{
		// Returns at once if the file is already cached. On failure downloadingFile is cleared
		// before throwing, so the entry is not left marked busy.
		if (fd.backingFile != null) return;
		DLNAFileData data = (DLNAFileData)fd;
		File storageFile = getImageFile(data);
		if (!dlFile(storageFile, data.imageUrl)) {
			fd.downloadingFile = false;
			throw new ZException(R.string.de_download);
		}
		fd.backingFile = storageFile;
		fd.downloadingFile = false;
	}
	@Override
	public void downloadThumb(FileData data)
		throws ZException
	{
		if (data.thumbFile != null) return;
		DLNAFileData fd = (DLNAFileData)data;
		// Without an album art URL, the full image is downloaded and also used as the thumbnail.
		if (fd.thumbUrl == null) {
			try {
				downloadImage(data);
			} catch (ZException e) {
				data.downloadingThumb = false;
				throw e;
			}
			data.thumbFile = data.backingFile;
			data.downloadingThumb = false;
			return;
		}
		File storageFile = getThumbFile(fd);
		// Thumbnails are stored as <id>.thumb next to the cached image.
		if (!dlFile(storageFile, fd.thumbUrl)) {
			fd.downloadingThumb = false;
			throw new ZException(R.string.de_download);
		}
		data.thumbFile = storageFile;
		data.downloadingThumb = false;
	}
	@Override
	protected void doRm(FileData file)
		throws ZException
	{
		throw new IllegalStateException("DLNA disk is read-only");
	}
	@Override
	protected void doCp(Disk sourceDisk, FileData file, FileData targetDir)
			throws ZException
		{
		throw new IllegalStateException("DLNA disk is read-only");
	}
	@Override
	protected void doMv(Disk sourceDisk, FileData file, FileData targetDir)
			throws ZException
		{
		throw new IllegalStateException("DLNA disk is read-only");
	}	
	@Override
	protected void doMkdir(String name, FileData target)
		throws ZException
	{
		throw new IllegalStateException("DLNA disk is read-only");
	}
	@Override
	protected void doRename(FileData file, String newName)
		throws ZException
	{
		throw new IllegalStateException("DLNA disk is read-only");
	}
	@Override
	protected void doRotate(FileData image, int angle)
		throws ZException
	{
		throw new IllegalStateException("DLNA disk is read-only");
	}
	/** Saves currently edited image data to the same resource it was loaded from */
	@Override
	protected FileData saveImageData(File tmpFile, FileData file)
		throws ZException
	{
		throw new IllegalStateException("DLNA disk is read-only");
	}
	/** Saves currently edited image data to the given file */
	@Override
	protected FileData saveImageDataTo(FileData srcImage, File tmpFile, FileData targetDir)
		throws ZException
	{
		throw new IllegalStateException("DLNA disk is read-only");
	}

	@Override
	public boolean canCopyHere() {
		return true;
	}
	@Override
	public boolean canMkdirHere() { return false; }
    ////////////////////////////
   //// FAVORITES-RELATED STUFF
  ////////////////////////////
	private static class DirId {
		/**
		 * Key of mFavMap; null parts become "0", so favorites for the server list or a server root
		 * still hash and compare, e.g. (null, null) becomes ("0", "0").
		 */
		private String udn = null, id = null;
		DirId(String udn, String id) {
			this.udn = udn;
			this.id = id;
			if (this.udn == null) this.udn = "0";
			if (this.id == null) this.id = "0";
		}
		DirId(DLNAFavorite fav) {this(fav.deviceUdn, fav.dirId);}
		@Override
		public int hashCode() {return udn.hashCode()+id.hashCode();}
		@Override
		public boolean equals(Object arg) {
			DirId other = (DirId)arg;
			return (udn.equals(other.udn) && id.equals(other.id));
		}
	}
	/**
	 * Stored in preferences under prefIx plus "_name", "_pos", "_device" and "_id".
	 */
	private class DLNAFavorite extends Favorite {
		public String deviceUdn = null;
		public String dirId = null;
		DLNAFavorite(String prefIx) {super(prefIx);}
		protected boolean load() {
			name = Globals.prefs.getString(prefIx+"_name", null);
			pos  = Globals.prefs.getInt   (prefIx+"_pos", 0);
			this.deviceUdn = Globals.prefs.getString(prefIx+"_device", null);
			this.dirId = Globals.prefs.getString(prefIx+"_id", null);
			// False when no name is stored under this prefix, which means no favorite exists
			// there.
			return (name != null);
		}
		@Override
		protected void save() {
			Globals.prefs.edit()
				.putString(prefIx+"_name", name)
				.putInt   (prefIx+"_pos", pos)
				.putString(prefIx+"_device", deviceUdn)
				.putString(prefIx+"_id", dirId)
				.commit();
		}
		@Override
		protected void delete() {
			Globals.prefs.edit()
				.remove(prefIx+"_name")
				.remove(prefIx+"_pos")
				.remove(prefIx+"_device")
				.remove(prefIx+"_id")
				.commit();
		}
		@Override
		public void redirectTo(FileData dir) {
			// The old key must be removed before the fields change, because DirId is built from
			// them; the favorite is then put back under its new key. A null dir points the
			// favorite at the server list.
			mFavMap.remove(new DirId(this));
			if (dir == null) {
				deviceUdn = null;
				dirId     = null;
			} else {
				DLNAFileData data = (DLNAFileData)dir;
				deviceUdn = data.node.uid;
				dirId     = data.id;
			}
			save();
			mFavMap.put(new DirId(this), this);
		}
	}
	/**
	 * Created by initFavorites, which must run before any other favorite method.
	 */
	private Map<DirId, DLNAFavorite> mFavMap;
	protected void initFavorites() {mFavMap = new HashMap<DirId, DLNAFavorite>();}
	protected void deleteAllFavorites() {
		// Deletes each favorite's stored preferences, then empties the index.
		for (Favorite fav : mFavMap.values()) fav.delete();
		mFavMap.clear();
	}
	protected Set<String> loadDefaultFavorites() {
		// DLNA has no default favorites.
		return new TreeSet<String>();
	}
	protected boolean loadFavorite(String prefIx) {
		DLNAFavorite fav = new DLNAFavorite(prefIx);
		if (!fav.load()) return false;
		// A second favorite with the same device and directory replaces the first one in the map.
		mFavMap.put(new DirId(fav.deviceUdn, fav.dirId), fav);
		return true;
	}
	protected void addFavoritesTo(List<Favorite> to) {to.addAll(mFavMap.values());}
	protected FileData resolveFavorite(Favorite f)
		throws ZException
	{
		DLNAFavorite fav = (DLNAFavorite)f;
		// A null device means the server list, which resolves to null, the same as the root dir.
		if (fav.deviceUdn == null) return null;
		// Needs the DLNA service to be ready, and an unknown UDN gives a connect error.
		if (!ZPS.dlnaDevices.isReady()) throw new ZException(R.string.de_dlnaready);
		DlnaDevices.DlnaDeviceNode server = ZPS.dlnaDevices.servers.getDlna(fav.deviceUdn);
		if (server == null) throw new ZException(R.string.de_connect);
		DLNAFileData devRoot = new DLNAFileData(server);
		// A null directory id means the server's root entry.
		if (fav.dirId == null) return devRoot;
		return fileFromFavoriteDir(devRoot, fav.dirId);
	}
	/**
	 * Browses the metadata of dirId to get its container and parent id, then recurses until "0",
	 * the root id. E.g. dir 12 under 5 under 0 takes two browses, then returns the root. One
	 * browse per level.
	 */
	private DLNAFileData fileFromFavoriteDir(DLNAFileData root, String dirId) throws ZException {
		if (dirId.equals("0")) return root;
		SynchronousBrowse browser = new SynchronousBrowse(
			root.node.service,
			dirId,
			BrowseFlag.METADATA,
			"*",
			0,
			1L,
			null,
			ZPS.dlnaDevices.mControlPoint
		);
		browser.run();
		if (browser.xcpt != null) throw browser.xcpt;
		Container dcp = browser.content.getFirstContainer();
		return new DLNAFileData(
			fileFromFavoriteDir(root, dcp.getParentID()),
			dcp
		);
	}
	protected void deleteFavorite(Favorite f) {
		super.deleteFavorite(f);
		// The base class handles the stored copy; this removes the index entry.
		mFavMap.remove(new DirId((DLNAFavorite)f));
	}
	protected Favorite createFavorite(FileData file, String name) {
		// The new prefix comes from the incremented mFavMaxId; the counter advances even when a
		// duplicate returns null.
		DLNAFavorite f = new DLNAFavorite(Integer.toString(++mFavMaxId));
		if (file == null) {
			// A null file means the server list; the favorite gets the disk name unless a name is
			// given.
			f.name = (name == null) ? Globals.res.getString(nameResId) : name;
			f.deviceUdn = null;
			f.dirId = null;
		}
		else {
			f.name = (name == null) ? file.name : name;
			DLNAFileData dirId = (DLNAFileData)file;
			f.deviceUdn = dirId.node.uid;
			f.dirId = dirId.id;
		}
		// Returns null when a favorite for the same device and directory already exists; that one
		// is kept and this one is not saved.
		if (mFavMap.containsKey(new DirId(f)))
			return null;
		f.save();
		mFavMap.put(new DirId(f), f);
		return f;
	}
	@Override
	protected Favorite getFavorite(FileData file) {
		// Always null: no favorite is looked up for a file.
		return null;
	}

	/**
	 * Makes a UID a single path segment: '/' becomes '_', and "." or ".." become "_" or "__", so
	 * the folder stays directly under mStorageDir. E.g. "a/b" gives "a_b".
	 */
	private static String cacheDirName(String uid) {
		if (uid == null) return null;
		String name = uid.replace('/', '_');
		if (name.equals(".") || name.equals("..")) name = name.replace('.', '_');
		return name;
	}
	private File getImageFile(DLNAFileData data) throws ZException {
		File dir = new File(mStorageDir, cacheDirName(data.node.uid));
		// Creates the per-server cache folder on demand; if that fails, a write error is thrown.
		if (!dir.exists() && !dir.mkdirs()) throw new ZException(R.string.de_write);
		// E.g. id "7" with type "jpg" gives 7.jpg; item ids already have '/' replaced in the
		// constructor.
		return new File(dir, data.id + "." + data.type);
	}
	private File getThumbFile(DLNAFileData data) throws ZException {
		File dir = new File(mStorageDir, cacheDirName(data.node.uid));
		if (!dir.exists() && !dir.mkdirs()) throw new ZException(R.string.de_write);
		return new File(dir, data.id + ".thumb");
	}

	private static class DLNAFileData extends FileData {
		/**
		 * "0" is the id of a server root entry, which fileFromFavoriteDir and DirId also treat as
		 * the root.
		 */
		private String id = "0";
		private String imageUrl;
		private String thumbUrl;
		private String type;
		private DlnaDevices.DlnaDeviceNode node;
		/**
		 * Server root entry: no parent, and the server icon URL serves as its thumbnail.
		 */
		private DLNAFileData(DlnaDevices.DlnaDeviceNode dir) {
			super(null, dir.name, true, 0, null, null);
			node = dir;
			childCount = dir.rootChildren;
			timestamp = dir.rootTimestamp;
			thumbUrl = dir.iconUrl;
			childCount = (thumbUrl == null) ? 0 : 1;
		}
		private DLNAFileData(DLNAFileData parent, Container dcp) {
			// Container entry: takes its title, its date converted by DlnaDevices.getTimestamp,
			// its id, and the server inherited from its parent.
			super(parent, dcp.getTitle(), true, 0, null, null);
			Integer childs = dcp.getChildCount();
			if (childs != null) childCount = childs.intValue();
			String time = (String)dcp.getFirstPropertyValue(DIDLObject.Property.DC.DATE.class);
			if (time != null) timestamp = DlnaDevices.getTimestamp(time);
			id = dcp.getId();
			node = parent.node;
			childCount = 0;
		}
		private DLNAFileData(DLNAFileData parent, Item dcp, String type) {
			super(parent, dcp.getTitle(), false, 0, null, null);
			String time = (String)dcp.getFirstPropertyValue(DIDLObject.Property.DC.DATE.class);
			if (time != null) timestamp = DlnaDevices.getTimestamp(time);
			this.type = type;
			// Appends the MIME subtype when isImage rejects the title, e.g. "Sunset" becomes
			// "Sunset.jpeg".
			if (!isImage(name)) name += "." + this.type;
			id = dcp.getId().replace('/', '_');
			node = parent.node;
		}
		@Override
		public boolean equals(FileData compareFile) {
			// Two DLNA entries are equal when their ids match.
			if (compareFile == null) return false;
			if (!(compareFile instanceof DLNAFileData)) return false;
			return (id.equals(((DLNAFileData)compareFile).id));
		}
	}

	@Override
	public void onServerAdded(Device<?, ?, ?> server) {
		// Inside a server, only events for that server's device matter; at the root, every change
		// triggers the message.
		if (mCurDir != null)
			if (!((DLNAFileData)mCurDir).node.device.equals(server)) return;
		WeakReference<Handler> refOrgHandler = ioQueue.refOrgHandler;
		if (refOrgHandler == null) return;
		Handler orgHandler = refOrgHandler.get();
		if (orgHandler == null) return;
		// Posts message 263 to the handler held weakly by ioQueue; nothing is sent if there is no
		// handler or it has been collected.
		Message msg = Message.obtain(orgHandler, 263);
		orgHandler.sendMessage(msg);
	}
	@Override
	public void onServerRemoved(Device<?, ?, ?> server) {
		if (mCurDir != null)
			if (!((DLNAFileData)mCurDir).node.device.equals(server)) return;
		WeakReference<Handler> refOrgHandler = ioQueue.refOrgHandler;
		if (refOrgHandler == null) return;
		Handler orgHandler = refOrgHandler.get();
		if (orgHandler == null) return;
		Message msg = Message.obtain(orgHandler, 263);
		orgHandler.sendMessage(msg);
	}
	@Override
	public void onDisconnect() {
		// A disconnect always notifies, whatever the current directory.
		WeakReference<Handler> refOrgHandler = ioQueue.refOrgHandler;
		if (refOrgHandler == null) return;
		Handler orgHandler = refOrgHandler.get();
		if (orgHandler == null) return;
		Message msg = Message.obtain(orgHandler, 263);
		orgHandler.sendMessage(msg);
	}
}
