package com.galronor.android.photostudio.io;

import android.app.Fragment;
import android.os.Handler;
import android.os.Message;

import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.dlna.DlnaDevices;
import com.galronor.android.photostudio.dlna.IDlnaServerListChangeCallback;
import com.galronor.android.photostudio.dlna.SynchronousBrowse;
import com.galronor.android.photostudio.ui.ZPS;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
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

/***********************************************************************************
 * The FileManager DLNA/UPnP host location virtual disk
 * Does not scan anything - has root directory declaration
 */
public class DiskDLNA extends Disk implements IDlnaServerListChangeCallback {
	/** constant of disk type */
	public static final int		DISKTYPE = 'D';
	/** constant of disk name resource ID */
	public static final int		DISKNAMERESID = R.string.disk_dlna;
	/** constant of disk icon resource ID */
	public static final int		DISKICONRESID = R.drawable.disk_dlna;
	/** Root DLNA directory id */
	private static final String	ROOT_DIR_ID = "0";
	/** Root DirId */
	private static final DirId	FAV_ROOT = new DirId((String)null, (String)null);
	/** Map of all favorites */
	private Map<DirId, DLNAFavorite>	mFavMap;

	//----- lifecycle -----
	/**
	 * Creates a new instance
	 */
	public DiskDLNA() {
		// DISKTYPE is the value that getDisk's DiskDLNA.DISKTYPE case returns this disk for.
		this(DISKTYPE, DISKNAMERESID, DISKICONRESID);
	}

	/**
	 * Special constructor for derivative classes
	 * @param subType derivative class type
	 * @param subNameResId derivative class name resource ID
	 * @param subIconResId derivative class icon resource ID
	 */
	protected DiskDLNA(int subType, int subNameResId, int subIconResId) {
		super(subType, 1);

		// finer grained access flags
		canShareLink = false;
		canRotate = false;		//read-only
		canSaveAs = false;		//read-only
		canSave = false;		//read-only
		canMkdir = false;		//read-only
		canRename = false;		//read-only
		canPaste = false;		//read-only
		canCut = false;			//read-only
		canDelete = false;		//read-only
		hasLocalData = true;

		nameResId = subNameResId;
		iconResId = subIconResId;

		//set-up DLNA devices callback to get notified about server list changes
		ZPS.dlnaDevices.setServerListChangeCallback(this);
	}

	//----- disk access control flags -----
	@Override public boolean canMkdirHere() {return false;}
	@Override public boolean canCopyHere() {return true;}
	@Override public boolean canPasteHere() {return false;}
	@Override public boolean canSaveHere() {return false;}
	/**
	 * The disk counts as mounted only once mStorageDir is set, because every download is placed
	 * under it.
	 */
	@Override public boolean isMounted() {return (mStorageDir != null);}

	//----- connections and access -----
	@Override
	protected boolean doLogin(Fragment fragment, boolean showInoutDialog, WeakReference<Handler> refOrgHandler)
			throws DiskException {
		throw new IllegalStateException("DLNA disk has no login");
	}

	@Override
	protected void doLogout() {
		throw new IllegalStateException("DLNA disk has no logout");
	}

	//----- dir listing services -----
	/**
	 * Lists the current directory
	 * @throws DiskException when listing fails
	 */
	@Override
	public FileList doLs() throws DiskException {
		// The result is also cached in mList. doCd, doCdUp and doCdRoot clear that cache.
		mList = doLs(mCurDir);
		return mList;
	}

	@Override
	public FileList doLs(FileData dir) throws DiskException {
		FileList list = new FileList(dir);
		long cur = 0;
		// Folders are browsed in pages of max = 1024 entries, starting at offset cur.
		final long max = 1024;
		DLNAFileData dlnaDir = (DLNAFileData)dir;
		// A null dir is the virtual root, which lists one folder per DLNA media server.
		if (dlnaDir == null) {
			//list DLNA devices
			for (DlnaDevices.DeviceNode server : ZPS.dlnaDevices.servers.list()) {
				// Only server nodes of type 1 are cast to DlnaDeviceNode and listed.
				if (server.type == 1) {
					DlnaDevices.DlnaDeviceNode dlna = (DlnaDevices.DlnaDeviceNode)server;
					DLNAFileData file = new DLNAFileData(dlna);
					File fThumb = getThumbFile(file);
					// A cached thumbnail is reused. Otherwise a background download is queued and
					// downloadingThumb marks the entry as pending.
					if (fThumb.exists()) {
						file.thumbFile = fThumb;
					} else {
						//run separate thread for thumb downloading
						file.downloadingThumb = true;
						downloadQueue.sendRequest(512, file, this);
					}
					list.add(file);
				}
			}
		} else {
			//list DLNA folder contents
			for(long items=max; items==max; cur+=items) {
				SynchronousBrowse browse = new SynchronousBrowse(dlnaDir.node.service, dlnaDir.id, BrowseFlag.DIRECT_CHILDREN, "*", cur, max, null, ZPS.dlnaDevices.mControlPoint);
				browse.run();
				// A browse error aborts the whole listing, and entries gathered from earlier pages
				// are discarded.
				if (browse.xcpt != null)
					throw browse.xcpt;
				List<Container> lsDirs = browse.content.getContainers();
				List<Item> lsFiles = browse.content.getItems();
				// The count includes every container and item, even items skipped below, so cur
				// follows the server's offsets rather than the listed entries.
				items = lsDirs.size() + lsFiles.size();
				for (Container dir2 : lsDirs) {
					DLNAFileData file = new DLNAFileData(dlnaDir, dir2);
					list.add(file);
				}
				for (Item file : lsFiles) {
					// An item lacking a resource, protocol info, MIME type or type part is skipped
					// silently.
					Res resource = file.getFirstResource();
					if (resource == null)
						continue;
					ProtocolInfo info = resource.getProtocolInfo();
					if (info == null)
						continue;
					MimeType mime = info.getContentFormatMimeType();
					if (mime == null)
						continue;
					String type = mime.getType();
					if (type == null)
						continue;
					if (type.equalsIgnoreCase("image")) {
						String type2 = mime.getSubtype();
						if (type2 == null)
							continue;
						// Only the image subtypes bmp, png, jpg and jpeg are kept, compared
						// case-insensitively.
						if (!type2.equalsIgnoreCase("bmp") && !type2.equalsIgnoreCase("png") && !type2.equalsIgnoreCase("jpg") && !type2.equalsIgnoreCase("jpeg"))
							continue;	//not JPEG/PNG/BMP

						DLNAFileData img = new DLNAFileData(dlnaDir, file, type2);
						// The value of the first resource is the URL that the image and thumbnail
						// downloads fetch.
						img.url = resource.getValue();

						// For images the full file serves as both the backing file and the
						// thumbnail.
						File fImage = getImageFile(img);
						if (fImage.exists()) {
							img.backingFile = fImage;
							img.thumbFile = fImage;
						} else {
							//run separate thread for image dl to use it both as backing file and as temp thumb
							img.downloadingThumb = true;
							downloadQueue.sendRequest(512, img, this);
						}
						list.add(img);
					}
				}
			}
		}

		// Sorting happens after all pages are in, so the server's order is not kept.
		Collections.sort(list, fileComparator);
		return list;
	}

	/**
	 * Root and home are the same place: the server list, with no current dir.
	 */
	@Override public boolean inRoot() {return (mCurDir == null);}
	@Override public boolean inHome() {return (mCurDir == null);}

	@Override
	public FileData doCd(FileData dest) throws DiskException {
		// Changing dir drops the cached listing so the next doLs browses again.
		mCurDir = dest;
		mList = null;
		return mCurDir;
	}

	@Override
	protected FileData doCdUp() {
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

	//----- dir structure services -----
	@Override public String getWd() {
		// At the root the disk name is shown; inside a folder, the folder name.
		return (mCurDir == null)
				? ZPS.res.getString(nameResId)
				: mCurDir.name;
	}

	@Override public String getPwd() {
		return (mCurDir == null)
				? null
				: ZPS.res.getString(nameResId);
	}

	@Override public String getPath() {
		return (mCurDir == null)
				? null
				: mCurDir.name;
	}

	@Override public String getHomePath() {
		return null;
	}

	//----- individual file services -----
	@Override
	public void downloadImage(FileData file)
			throws DiskException {
		// Returns at once when a backing file already exists, for example one found by doLs.
		if (file.backingFile != null)
			return;	//already dl-ed
		DLNAFileData img = (DLNAFileData)file;
		File fLocal = getImageFile(img);
		// On failure, downloadingFile is cleared before throwing so the entry does not stay marked
		// as pending.
		if (!dlFile(fLocal, img.url)) {
			file.downloadingFile = false;
			throw new DiskException(R.string.de_download);
		}
		// The downloaded image also becomes the thumbnail.
		file.thumbFile = fLocal;
		file.backingFile = fLocal;
		file.downloadingFile = false;
	}

	@Override
	public void downloadThumb(FileData file)
			throws DiskException {
		if (file.thumbFile != null)
			return;	//already dl-ed
		DLNAFileData dlnaFile = (DLNAFileData)file;
		File fLocal = getThumbFile(dlnaFile);
		// The thumbnail is fetched from url. For a device root that is the device icon URL.
		if (!dlFile(fLocal, dlnaFile.url)) {
			file.downloadingThumb = false;
			throw new DiskException(R.string.de_download);
		}
		file.thumbFile = fLocal;
		// Folders only get a thumbnail. Images reuse the same download as their backing file.
		if (!file.isDir)
			file.backingFile = fLocal;
		file.downloadingThumb = false;
	}

	//----- data modification services -----
	@Override protected void doRm(FileData file) throws DiskException {
		throw new IllegalStateException("DLNA disk is read-only");
	}

	@Override protected void doCp(Disk srcDisk, FileData srcFile, FileData destDir) throws DiskException {
		throw new IllegalStateException("DLNA disk is read-only");
	}

	@Override protected void doMv(Disk srcDisk, FileData srcFile, FileData destDir) throws DiskException {
		throw new IllegalStateException("DLNA disk is read-only");
	}

	@Override protected void doMkdir(String dirName, FileData baseDir) throws DiskException {
		throw new IllegalStateException("DLNA disk is read-only");
	}

	@Override protected void doRename(FileData file, String newName) throws DiskException {
		throw new IllegalStateException("DLNA disk is read-only");
	}

	@Override protected void doRotate(FileData file, int direction)	throws DiskException {
		throw new IllegalStateException("DLNA disk is read-only");
	}

	@Override protected FileData saveImageData(File data, FileData file) throws DiskException {
		throw new IllegalStateException("DLNA disk is read-only");
	}

	@Override protected FileData saveImageDataTo(FileData orgFile, File newData, FileData destDir) throws DiskException {
		throw new IllegalStateException("DLNA disk is read-only");
	}

	//----- favorites management -----
	/**
	 * Initializes DLNA favorite manager
	 */
	@Override
	protected void initFavorites() {
		mFavMap = new HashMap<DirId, DLNAFavorite>();
	}

	/**
	 * Deletes all favorites of the disk
	 */
	@Override
	protected void deleteAllFavorites() {
		// Each favorite's stored preferences are removed before the map is emptied.
		for (Favorite fav : mFavMap.values())
			fav.delete();
		mFavMap.clear();
	}

	/**
	 * Populates default set of favorites - for DLNA there are none
	 * @return empty set
	 */
	@Override
	protected Set<String> loadDefaultFavorites() {
		return new TreeSet<String>();
	}

	/**
	 * Loads the favorite from its persistent storage.
	 * @param name favorite id
	 * @return true when the favorite has been loaded
	 */
	@Override
	protected boolean loadFavorite(String name) {
		DLNAFavorite dlnaFav = new DLNAFavorite(name);
		// A favorite whose stored name is missing is neither loaded nor mapped.
		if (!dlnaFav.load())
			return false;
		// The key is the device UDN and directory ID, with null parts mapped to the root key.
		mFavMap.put(new DirId(dlnaFav.deviceUdn, dlnaFav.dirId), dlnaFav);
		return true;
	}

	/**
	 * Gathers all favorites for the FileManager
	 * @param list list to add favorites to
	 */
	@Override
	protected void addFavoritesTo(List<Favorite> list) {
		list.addAll(mFavMap.values());
	}

	/**
	 * Returns favorite associated with specified directory
	 * @param file directory collection
	 * @return favorite for specified directory or null when no such favorite exists
	 */
	@Override
	protected Favorite getFavorite(FileData file) {
		// A null file is the server list root, which matches FAV_ROOT.
		if (file == null)
			return mFavMap.get(FAV_ROOT);
		// Only folders can have favorites.
		if(!file.isDir)
			return null;
		return mFavMap.get(new DirId((DLNAFileData)file));
	}

	/**
	 * Creates actual directory for DLNA disk favorite
	 * @param favorite to convert
	 * @return real directory for passed favorite
	 */
	@Override
	protected FileData resolveFavorite(Favorite favorite)
			throws DiskException {
		DLNAFavorite dlnaFav = (DLNAFavorite)favorite;
		DLNAFileData retFile = null;
		// A null UDN resolves to null, which is the server list root.
		if (dlnaFav.deviceUdn != null) {
			//find 1st level (device) root
			if (!ZPS.dlnaDevices.isReady())
				throw new DiskException(R.string.de_dlnaready);
			DlnaDevices.DlnaDeviceNode dlna = ZPS.dlnaDevices.servers.getDlna(dlnaFav.deviceUdn);
			if (dlna == null)
				throw new DiskException(R.string.de_connect);
			retFile = new DLNAFileData(dlna);

			//find actual dir
			if (dlnaFav.dirId != null)
				retFile = fileFromFavoriteDir(retFile, dlnaFav.dirId);
		}
		return retFile;
	}

	/**
	 * Creates actual directory for DLNA disk favorite. It recurses through parents till the root.
	 * @param root DLNA device root
	 * @param staticId directory ID
	 * @throws DiskException when browsing fails
	 */
	private DLNAFileData fileFromFavoriteDir(DLNAFileData root, String staticId)
			throws DiskException {
		// Recursion ends at the root container ID. Any other ID costs one metadata browse per
		// level, so a folder three levels deep takes three requests.
		if (staticId.equals(ROOT_DIR_ID))
			return root;

		// A METADATA browse with count 1 returns the container itself, not its children.
		SynchronousBrowse browse = new SynchronousBrowse(root.node.service, staticId, BrowseFlag.METADATA, "*", 0, 1L, null, ZPS.dlnaDevices.mControlPoint);
		browse.run();
		if (browse.xcpt != null)
			throw browse.xcpt;
		Container cntnr = browse.content.getFirstContainer();
		// Parents are rebuilt first so the returned folder has a full parent chain for doCdUp.
		root = fileFromFavoriteDir(root, cntnr.getParentID());
		return new DLNAFileData(root, cntnr);
	}

	/**
	 * Deletes the favorite from its storage
	 * @param favorite favorite to delete
	 */
	@Override
	protected void deleteFavorite(Favorite favorite) {
		super.deleteFavorite(favorite);
		// The entry is removed under the same normalized key it was stored with.
		mFavMap.remove(new DirId((DLNAFavorite)favorite));
	}

	/**
	 * Creates persistent representation of favorite
	 * @param dir target directory for which the new favorite will be created
	 * @param name target favorite name. When null directory name is used
	 * @return created favorite that represents target DLNA folder, or null when it already existed
	 */
	@Override
	protected Favorite createFavorite(FileData dir, String name) {
		// Each new favorite gets a fresh ID from the incremented mFavMaxId.
		DLNAFavorite dlnaFav = new DLNAFavorite(Integer.toString(++mFavMaxId));
		if (dir == null) {
			dlnaFav.name = (name == null) ? ZPS.res.getString(nameResId) : name;
			dlnaFav.deviceUdn = null;
			dlnaFav.dirId = null;
		} else {
			dlnaFav.name = (name == null) ? dir.name : name;
			dlnaFav.deviceUdn = ((DLNAFileData)dir).node.uid;
			dlnaFav.dirId = ((DLNAFileData)dir).id;
		}
		// When the folder already has a favorite, nothing is stored and null is returned.
		if (mFavMap.containsKey(new DirId(dlnaFav)))
			return null;
		dlnaFav.save();
		mFavMap.put(new DirId(dlnaFav), dlnaFav);
		return dlnaFav;
	}

	//----- private data & services -----
	/**
	 * Computes DLNA image file on disk
	 * @param img image to compute local file for
	 * @return local file
	 * @throws DiskException on failure to create local download dir
	 */
	private File getImageFile(DLNAFileData img)
			throws DiskException {
		// Files go under a subdirectory of mStorageDir named after the device UDN. requireInside
		// throws when a UDN such as one containing ".." resolves outside mStorageDir.
		File imgDir = requireInside(new File(mStorageDir, ""), new File(mStorageDir, img.node.uid));
		if (!imgDir.exists() && !imgDir.mkdirs())
			throw new DiskException(R.string.de_write);
		// Folders map to <id>.thumb and images to <id>.<subtype>, giving one local file per server
		// object.
		return (img.isDir == true)
				? requireInside(imgDir, new File(imgDir, img.id + ".thumb"))
				: requireInside(imgDir, new File(imgDir, img.id + "." + img.type));
	}

	/**
	 * Ensures the file lies within the given base directory
	 * @param base base directory
	 * @param file file to check
	 * @return the passed file
	 * @throws DiskException when the file resolves outside the base directory
	 */
	private static File requireInside(File base, File file)
			throws DiskException {
		boolean inside;
		try {
			// Canonical paths resolve ".." and symbolic links before the prefix comparison.
			String basePath = base.getCanonicalPath();
			// The trailing separator stops a sibling such as /data/abc from matching the base
			// /data/ab.
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			inside = file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			// A path that cannot be canonicalized counts as outside.
			inside = false;
		}
		if (!inside)
			throw new DiskException(R.string.de_write);
		return file;
	}

	/**
	 * Computes thumbnail file for DLNA image/folder
	 * @param file image/folder to compute thumbnail file for
	 * @return thumbnail file
	 */
	private File getThumbFile(DLNAFileData file)
			throws DiskException {
		// Thumbnails share the image file location, so an image is its own thumbnail.
		return getImageFile(file);
	}

	/**
	 * DLNA file descriptor. Either UPnP folder or image
	 */
	private static class DLNAFileData extends FileData {
		/** DLNA/UPnP folder ID */
		private String					id;
		/** Device node the file belongs to */
		private DlnaDevices.DlnaDeviceNode	node;
		/** URL to download image from */
		private String					url;
		/** Image file type */
		private String					type;

		/**
		 * Creates file representation of DLNA/UPnP device (a root folder)
		 * @param deviceNode device stored as file
		 */
		private DLNAFileData(DlnaDevices.DlnaDeviceNode deviceNode) {
			super(null, deviceNode.name, true, 0, null, null);
			// A device root has no parent, takes the device name and uses the root container ID.
			id = ROOT_DIR_ID;
			node = deviceNode;
			childCount = deviceNode.rootChildren;
			timestamp = deviceNode.rootTimestamp;
			url = deviceNode.iconUrl;
			childCount = (url == null) ? 0 : 1;
		}

		/**
		 * Creates file representation of DLNA/UPnP device folder.
		 * @param parent parent folder.
		 * @param dir DLNA meta-container of folder
		 */
		private DLNAFileData(DLNAFileData parent, Container dir) {
			super(parent, dir.getTitle(), true, 0, null, null);
			Integer childs = dir.getChildCount();
			if (childs != null)
				childCount = childs;
			String date = dir.getFirstPropertyValue(DIDLObject.Property.DC.DATE.class);
			if (date != null)
				timestamp = DlnaDevices.getTimestamp(date);
			id = dir.getId();
			node = parent.node;
			childCount = 0;
		}

		/**
		 * Creates file representation of DLNA/UPnP device file.
		 * @param parent parent folder.
		 * @param file DLNA item of file
		 * @param subtype image mime subtype
		 */
		private DLNAFileData(DLNAFileData parent, Item file, String subtype) {
			super(parent, file.getTitle(), false, 0, null, null);
			String date = file.getFirstPropertyValue(DIDLObject.Property.DC.DATE.class);
			if (date != null)
				timestamp = DlnaDevices.getTimestamp(date);
			type = subtype;
			// The subtype is appended when the title lacks an image extension, so "Beach" with
			// jpeg becomes "Beach.jpeg".
			if (!isImage(name))
				name += "." + type;
			id = file.getId();
			node = parent.node;
		}
	}

	/**
	 * Favorite implementation - stores device UDN and directory ID, since DLNA has no fixed
	 * directory positions and folders have to be browsed recursively
	 */
	private class DLNAFavorite extends Favorite {
		/** DeviceNode UDN; null means to use DLNA servers root */
		public String	deviceUdn;
		/** Directory ID; null means to use DLNA root folder */
		public String	dirId;

		/**
		 * Creates disconnected favorite object
		 * @param id favorite id
		 */
		DLNAFavorite(String id) {
			super(id);
		}

		/**
		 * Loads favorite from preferences
		 * @return true when favorite has successfully been loaded
		 */
		@Override
		protected boolean load() {
			// Keys are prefIx followed by _name, _pos, _device and _id. save and delete use the
			// same four suffixes.
			name = ZPS.prefs.getString(prefIx+"_name", null);
			pos = ZPS.prefs.getInt(prefIx+"_pos", 0);
			deviceUdn = ZPS.prefs.getString(prefIx+"_device", null);
			dirId = ZPS.prefs.getString(prefIx+"_id", null);
			// A favorite counts as stored only when its name was found.
			return (name != null);
		}

		/**
		 * Saves DLNA favorite
		 */
		@Override
		protected void save() {
			ZPS.prefs.edit()
				.putString(prefIx + "_name", name)
				.putInt(prefIx + "_pos", pos)
				.putString(prefIx + "_device", deviceUdn)
				.putString(prefIx + "_id", dirId)
				.commit();
		}

		/**
		 * Removes all items of DLNA favorite
		 */
		@Override
		protected void delete() {
			ZPS.prefs.edit()
				.remove(prefIx + "_name")
				.remove(prefIx + "_pos")
				.remove(prefIx + "_device")
				.remove(prefIx + "_id")
				.commit();
		}

		/**
		 * Sets favorite to refer to a new directory.
		 * The favorite name is preserved.
		 * @param dir directory to represent
		 */
		@Override
		protected void redirectTo(FileData dir) {
			// The old key is removed before the fields change, because the key is derived from
			// them. The favorite is re-added under the new key after saving.
			mFavMap.remove(new DirId(this));
			if (dir == null) {
				deviceUdn = null;
				dirId = null;
			} else {
				deviceUdn = ((DLNAFileData)dir).node.uid;
				dirId = ((DLNAFileData)dir).id;
			}
			save();
			mFavMap.put(new DirId(this), this);
		}
	}

	/**
	 * DLNA favorites hash key
	 */
	private static class DirId {
		private String	udn;
		private String	id;

		/**
		 * Creates key for key map by device UDN and directory ID
		 * @param udn device UDN
		 * @param id directory ID
		 */
		DirId(String udn, String id) {
			this.udn = udn;
			this.id = id;
			// A null UDN or ID becomes the root ID, so a root favorite with null fields shares its
			// key with FAV_ROOT.
			if (this.udn == null)
				this.udn = ROOT_DIR_ID;
			if (this.id == null)
				this.id = ROOT_DIR_ID;
		}

		/**
		 * Creates key for key map by DLNA favorite item
		 * @param fav favorite item containing DLNA disk tracking items
		 */
		DirId(DLNAFavorite fav) {
			this(fav.deviceUdn, fav.dirId);
		}

		/**
		 * Creates key for key map by DLNA folder item
		 * @param dir DLNA folder
		 */
		DirId(DLNAFileData dir) {
			// The node UID and folder ID are taken as they are.
			udn = dir.node.uid;
			id = dir.id;
		}

		/**
		 * Computes hashcode for the DirId item
		 */
		@Override
		public int hashCode() {
			// Both fields must be non-null. Equal keys give equal sums, which keeps this
			// consistent with equals.
			return udn.hashCode() + id.hashCode();
		}

		/**
		 * Returns equality of two dirId items
		 */
		@Override
		public boolean equals(Object o) {
			// Only ever compared against other DirId keys inside mFavMap.
			DirId other = (DirId)o;
			return (udn.equals(other.udn) && id.equals(other.id));
		}
	}

	@Override
	public void onServerAdded(Device<?, ?, ?> device) {
		// While inside a device folder, changes to other devices are ignored. At the server list
		// every change triggers a refresh.
		if (mCurDir != null) {
			DLNAFileData curdir = (DLNAFileData)mCurDir;
			if (!curdir.node.device.equals(device))
				return;
		}
		// Nothing is sent when no handler was recorded or the handler has been collected.
		if (ioQueue.refOrgHandler == null)
			return;
		Handler handler = ioQueue.refOrgHandler.get();
		if (handler == null)
			return;
		handler.sendMessage(Message.obtain(handler, 263));
	}

	@Override
	public void onServerRemoved(Device<?, ?, ?> device) {
		if (mCurDir != null) {
			DLNAFileData curdir = (DLNAFileData)mCurDir;
			if (!curdir.node.device.equals(device))
				return;
		}
		if (ioQueue.refOrgHandler == null)
			return;
		Handler handler = ioQueue.refOrgHandler.get();
		if (handler == null)
			return;
		handler.sendMessage(Message.obtain(handler, 263));
	}

	@Override
	public void onDisconnect() {
		if (ioQueue.refOrgHandler == null)
			return;
		Handler handler = ioQueue.refOrgHandler.get();
		if (handler == null)
			return;
		//notify the handler to refresh the listing
		handler.sendMessage(Message.obtain(handler, 263));
	}
}
