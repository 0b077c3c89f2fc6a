/*
 * Presents a user's Facebook photo albums as a two-level Disk: the root lists albums and each
 * album lists its photos. doLogin opens the SDK session with read permission.
 * FacebookStatusCallback then sets mLoggedIn, asks for publish permission if it is missing, and
 * posts the login result to the caller's handler, after which doMount takes the active session
 * into mSession. Listings, cover lookups, uploads and album creation all go through dlJSON, a
 * blocking Graph request that yields null on any error. Images and thumbnails are cached under
 * mStorageDir in one folder per album id and named by image id, and favorites live in preferences
 * and in mFavMap keyed by album id.
 */
package com.galronor.android.photostudio.io;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.ui.ZPS;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiskFacebook extends Disk {
	
	public static final int DISKTYPE = 70;
	public static final int DISKNAMERESID = R.string.disk_facebook;
	public static final int DISKICONRESID = R.drawable.disk_facebook;
	
	/**
	 * Key in mFavMap for a favorite that points at the root, which has no album id of its own
	 * (albumId is null there).
	 */
	private static final String FAV_ROOT = "0";
	
	/**
	 * Read permissions are requested when doLogin opens the session; write permissions are
	 * requested later by the status callback, once an opened session is found to lack them.
	 */
	private static final ArrayList<String> PERMISSIONS_READ = new ArrayList<String>();
	private static final ArrayList<String> PERMISSIONS_WRITE = new ArrayList<String>();
	
	/**
	 * Request parameters for dlJSON; each one limits the Graph response to the fields that the
	 * parsing code below reads.
	 */
	private static final Bundle FIELDS_LS_ALBUMS = new Bundle();
	private static final Bundle FIELDS_LS_PHOTOS = new Bundle();
	private static final Bundle FIELDS_GET_COVER = new Bundle();
	private static final Bundle FIELDS_GET_NEW_IMAGE_INFO = new Bundle();
	
	/**
	 * Parses updated_time values that carry a numeric zone offset such as +0000; the field is
	 * static, so every instance shares one formatter.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
	/**
	 * Set only by doMount from the SDK's active session; while it is null, dlJSON returns null, so
	 * every request fails.
	 */
	private Session mSession = null;
	/**
	 * Written by the status callback and by doLogout; doMount and isMounted both require it.
	 */
	private boolean mLoggedIn = false;
	
	private final FacebookStatusCallback mStatusCallback = new FacebookStatusCallback(); 
	
	public DiskFacebook() {
		super(DISKTYPE, 3);
		
		nameResId = DISKNAMERESID;
		iconResId = DISKICONRESID;
		
		canRotate = false;
		canSave = false; // will operate as Save-a-Copy-to-here
		canRename = false;
		
		canDelete = false;
		canCut = false;
		
		hasLogin = true;
		hasLocalData = true;
		
		PERMISSIONS_READ.add("user_photos");
		PERMISSIONS_WRITE.add("photo_upload");
		
		// putString replaces an existing key, so building another instance leaves each bundle with
		// a single "fields" entry.
		FIELDS_LS_ALBUMS.putString("fields", "id,name,cover_photo,updated_time");
		FIELDS_LS_PHOTOS.putString("fields", "id,name,picture,source,updated_time");
		FIELDS_GET_COVER.putString("fields", "picture");
		FIELDS_GET_NEW_IMAGE_INFO.putString("fields", "picture,source");
	}

	@Override
	public boolean canMkdirHere() {
		// Albums can only be created at the root, which matches doMkdir rejecting any non-null
		// destination.
		return mCurDir == null;
	}

	@Override
	public boolean canCopyHere() {
		return true;
	}

	@Override
	public boolean canPasteHere() {
		return true;
	}

	@Override
	public boolean canSaveHere() {
		// A saved copy is uploaded into an album, so the root, which holds only albums, refuses
		// it; saveImageDataTo throws for a null destination.
		return !inRoot();
	}

	@Override
	protected boolean doLogin(Fragment context, boolean interactive, WeakReference<Handler> handlerRef) throws Disk.DiskException {
		// Stored before the session is opened, because the callback may run later and must report
		// to this caller's fragment and handler.
		mStatusCallback.mFragment = context;
		mStatusCallback.mHandlerRef = handlerRef;
		
		// When already logged in, true is returned at once. Otherwise true only means that a
		// session object was obtained; the final logged-in state arrives later through the
		// callback's message.
		if (!mLoggedIn) {
			Session session = null;
			
			// try to open an existing session or to continue present one, if interactive will initiate login as needed
			try {
				// With interactive true, the SDK may start its login screen, whose result returns
				// through onActivityResult; state changes go to mStatusCallback.
				session = Session.openActiveSession(context.getActivity().getApplicationContext(),
						context, interactive, PERMISSIONS_READ, mStatusCallback);
			} catch (Exception e) { // facebook sdk quirks
				// Any failure while opening is reported as a connection error.
				throw new Disk.DiskException(R.string.de_connect);
			}
			
			if (session == null) {
				// the app wasn't logged in and there wasn't a valid access token and the check for login wasn't interactive
				return false;
			}
		}
		
		// finished now if not interactive or it was session continuation
		
		return true;
	}

	@Override
	public boolean onActivityResult(Fragment context, int requestCode, int resultCode, Intent data) {
		// Forwards activity results from the SDK's login and permission screens to the active
		// session; the return value tells whether the SDK handled them.
		Session session = Session.getActiveSession();
		if (session == null)
			throw new IllegalStateException("Facebook SDK in a bad state");
		
		return session.onActivityResult(context.getActivity(), requestCode, resultCode, data);
	}

	@Override
	protected void doLogout() {
		if (mSession != null) {
			// Clearing the token information keeps the next doLogin from silently reopening the
			// session from a cached token.
			mSession.closeAndClearTokenInformation();
			mLoggedIn = false;
		}
	}

	@Override
	public boolean isMounted() {
		// All three are required: the callback reported success, doMount took the session, and the
		// session is still open.
		return mLoggedIn && mSession != null && mSession.isOpened();
	}

	@Override
	public boolean doMount() throws Disk.DiskException {
		// mLoggedIn is only set by the status callback, so mounting fails until the login flow has
		// reported an opened session.
		if (!mLoggedIn) // not logged in yet
			return false;
		
		mSession = Session.getActiveSession();
		if (mSession != null && mSession.isOpened() && super.doMount()) {
			// Drops any cached listing so that the next listing is fetched again.
			mList = null;
			return true;
		}
		
		return false;
	}

	@Override
	public Disk.FileList doLs() throws Disk.DiskException {
		mList = doLs(mCurDir);
		return mList;
	}

	@Override
	public Disk.FileList doLs(Disk.FileData dir) throws Disk.DiskException {
		// At the root, dir and fbDir are null; jsonToFileData then treats each entry as an album.
		FacebookFileData fbDir = (FacebookFileData) dir;
		Disk.FileList list = new Disk.FileList(dir);
		JSONObject json;
		
		if (dir == null) {
			// The root asks for the user's albums; inside an album, its photos are requested by
			// album id.
			json = dlJSON("me/albums", FIELDS_LS_ALBUMS, HttpMethod.GET);
		} else {
			json = dlJSON(((FacebookFileData) dir).albumId + "/photos", FIELDS_LS_PHOTOS, HttpMethod.GET);
		}
		
		if (json == null)
			throw new Disk.DiskException(R.string.de_download);
		
		try {
			// Each element of the data array becomes one entry; a missing array or a missing
			// required field becomes a format error.
			JSONArray data = json.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				list.add(jsonToFileData(fbDir, data.getJSONObject(i)));
			}
		} catch (JSONException e) {
			throw new Disk.DiskException(R.string.de_dlformat);
		}
		
		Collections.sort(list, fileComparator);
		return list;
	}

	@Override
	public boolean inRoot() {
		return mCurDir == null;
	}

	@Override
	public boolean inHome() {
		return mCurDir == null;
	}

	@Override
	public Disk.FileData doCd(Disk.FileData dest) throws Disk.DiskException {
		// A null destination means the root.
		if (dest == null)
			return doCdRoot();
		
		// With only two levels, any folder destination is an album; the cached listing is dropped.
		mCurDir = (FacebookFileData) dest;
		mList = null;
		
		return mCurDir;
	}

	@Override
	protected Disk.FileData doCdUp() {
		// we have only one level down
		return doCdRoot();
	}

	@Override
	protected Disk.FileData doCdRoot() {
		mCurDir = null;
		mList = null;
		return mCurDir;
	}

	@Override
	public String getWd() {
		// At the root this is the disk's display name; inside an album it is the album's name.
		String wd = mCurDir == null ? ZPS.res.getString(nameResId) : mCurDir.name;
		return wd;
	}

	@Override
	public String getPwd() {
		// The root is returned as the parent name only inside an album; at the root there is
		// nothing above, so the result is null.
		String wd = mCurDir == null ? null : ZPS.res.getString(nameResId);
		return wd;
	}

	@Override
	public String getPath() {
		String wd = mCurDir == null ? null : mCurDir.name;
		return wd;
	}

	@Override
	public String getHomePath() {
		return null;
	}

	@Override
	public void downloadImage(Disk.FileData file) throws Disk.DiskException {
		FacebookFileData fbFile;
		File fImage;
		boolean success;
		
		// An image already cached needs no download.
		if (file.backingFile != null)
			return;
		
		fbFile = (FacebookFileData) file;
		fImage = getImageFile(fbFile);
		success = dlFile(fImage, fbFile.urlImage);
		
		// The flag is cleared on both outcomes before any exception, so it never stays set after a
		// failure.
		file.downloadingFile = false;
		file.backingFile = success ? fImage : null;
		if (!success)
			throw new Disk.DiskException(R.string.de_download);
	}

	@Override
	public void downloadThumb(Disk.FileData file) throws Disk.DiskException {
		FacebookFileData fbFile;
		File fThumb;
		boolean success;
		JSONObject json;
		
		if (file.thumbFile != null)
			return;
		
		fbFile = (FacebookFileData) file;
		
		// Albums carry their cover photo id in imageId but no URL. The first thumbnail request
		// fetches the cover's picture URL and keeps it in urlThumb, so later calls skip this
		// lookup.
		if (fbFile.isDir && fbFile.urlThumb == null) {
			json = dlJSON(fbFile.imageId, FIELDS_GET_COVER, HttpMethod.GET);
			if (json == null) {
				file.downloadingThumb = false;
				throw new Disk.DiskException(R.string.de_download);
			}
			
			fbFile.urlThumb = json.optString("picture", null);
			if (fbFile.urlThumb == null) {
				file.downloadingThumb = false;
				throw new Disk.DiskException(R.string.de_dlformat);
			}
		}
		
		fThumb = getThumbFile(fbFile);
		success = dlFile(fThumb, fbFile.urlThumb);
		
		file.downloadingThumb = false;
		file.thumbFile = success ? fThumb : null;
		if (!success)
			throw new Disk.DiskException(R.string.de_download);
	}

	@Override
	protected void doRm(Disk.FileData file) throws Disk.DiskException {
		// not supported
		throw new UnsupportedOperationException();
	}

	@Override
	protected void doCp(Disk srcDisk, Disk.FileData srcFile, Disk.FileData destDir) throws Disk.DiskException {
		// Folders can only be copied into the root, where they become new albums; files can only
		// be copied into an album.
		if (srcFile.isDir) {
			if (destDir != null)
				throw new Disk.DiskException(R.string.de_cpdirrootonly);

			copyDir(srcDisk, srcFile);
		} else {
			if (destDir == null)
				throw new Disk.DiskException(R.string.de_cpfilenoroot);
		
			copyFile(srcDisk, srcFile, ((FacebookFileData) destDir).albumId);
		}
		
		// For a folder copy destDir is null, so the root listing is the one invalidated.
		invalidateDir(destDir);
	}
	
	private String copyFile(Disk srcDisk, Disk.FileData srcFile, String destAlbumId) throws Disk.DiskException {
		// The image is fetched to a local file through the source disk first, because the upload
		// reads from a file.
		if (srcFile.backingFile == null)
			srcDisk.downloadImage(srcFile);
		
		return copyFile(srcFile, srcFile.backingFile, destAlbumId);
	}
	
	/**
	 * Uploads the file to the album with a POST to the album's photos edge, using the entry's name
	 * as the message, and returns the new photo id.
	 */
	private String copyFile(Disk.FileData srcFile, File newData, String destAlbumId) throws Disk.DiskException {
		ParcelFileDescriptor fd;
		Bundle param;
		JSONObject json;
		String id;
		
		try {
			// The descriptor is passed as the "image" parameter, and the SDK sends it as the
			// upload body.
			fd = ParcelFileDescriptor.open(newData, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (FileNotFoundException e) {
			throw new Disk.DiskException(R.string.de_cpmv);
		}
		
		param = new Bundle();
		param.putString("message", srcFile.name);
		param.putParcelable("image", fd);
		
		json = dlJSON(destAlbumId + "/photos", param, HttpMethod.POST);
		if (json == null)
			throw new Disk.DiskException(R.string.de_cpmv);
		
		id = json.optString("id", null);
		if (id == null)
			throw new Disk.DiskException(R.string.de_dlformat);
		
		return id;
	}
	
	/**
	 * Creates an album named after the source folder and uploads its files one by one. A nested
	 * folder or an interrupt aborts the copy, and photos uploaded before that point stay in the
	 * new album. An empty folder leaves an empty album.
	 */
	private void copyDir(Disk srcDisk, Disk.FileData srcFile) throws Disk.DiskException {
		String dirId;
		Disk.FileList list;
		
		dirId = mkDir(srcFile.name);
		
		list = srcDisk.doLs(srcFile);
		if (list.size() == 0)
			return;
		
		for (FileData file : list) {
			// Checked before each file, so a cancel takes effect between uploads.
			if (ioQueue.IRQ)
				throw new Disk.DiskException(R.string.de_irq);
			
			if (file.isDir)
				throw new Disk.DiskException(R.string.de_cpdirrootonly);
			
			copyFile(srcDisk, file, dirId);
		}
	}

	@Override
	protected void doMv(Disk srcDisk, Disk.FileData srcFile, Disk.FileData destDir) throws Disk.DiskException {
		// Moving within this disk is not supported. From another disk the move is a copy followed
		// by removing the source; if the copy throws, doRm never runs and the source is kept.
		if (srcDisk == this) {
			throw new UnsupportedOperationException();
		} else {
			doCp(srcDisk, srcFile, destDir);
			srcDisk.doRm(srcFile);
		}
	}

	@Override
	protected void doMkdir(String name, Disk.FileData destDir) throws Disk.DiskException {
		// only @ root
		if (destDir != null)
			throw new Disk.DiskException(R.string.de_cpdirrootonly);
		
		mkDir(name);
		
		invalidateDir(destDir);
	}
	
	/**
	 * Creates an album with a POST to the user's albums edge and returns its id; an error response
	 * or a missing id both give a mkdir error.
	 */
	private String mkDir(String name) throws Disk.DiskException {
		String dirId;
		Bundle params;
		JSONObject json;
		
		params = new Bundle();
		params.putString("name", name);

		json = dlJSON("me/albums", params, HttpMethod.POST);
		if (json == null)
			throw new Disk.DiskException(R.string.de_mkdir);
		
		dirId = json.optString("id", null);
		if (dirId == null)
			throw new Disk.DiskException(R.string.de_mkdir);
		
		return dirId;
	}

	@Override
	protected void doRename(Disk.FileData file, String newName) throws Disk.DiskException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void doRotate(Disk.FileData file, int direction) throws Disk.DiskException {
		// not supported
		throw new UnsupportedOperationException();
	}

	@Override
	protected Disk.FileData saveImageData(File newData, Disk.FileData destFile) throws Disk.DiskException {
		// we're not doing inplace operations
		throw new UnsupportedOperationException();
	}

	/**
	 * Uploads the new data to the destination album and reads back the picture and source URLs. It
	 * then copies the source entry's backing file into the new photo's cache path and uses that
	 * file's modification time as the timestamp.
	 */
	@Override
	protected Disk.FileData saveImageDataTo(Disk.FileData srcFile, File newData, Disk.FileData destDir) throws Disk.DiskException {
		JSONObject json;
		String newFileId;
		FacebookFileData newFile, fbDest;
		
		if (destDir == null)
			throw new Disk.DiskException(R.string.de_cpfilenoroot);
		
		fbDest = (FacebookFileData) destDir;
		
		newFileId = copyFile(srcFile, newData, fbDest.albumId);
		
		json = dlJSON(newFileId, FIELDS_GET_NEW_IMAGE_INFO, HttpMethod.GET);
		if (json == null)
			throw new Disk.DiskException(R.string.de_dlformat);
		
		// A non-null parent makes this entry a file rather than a folder.
		newFile = new FacebookFileData(fbDest, srcFile.name, 0);
		newFile.albumId = fbDest.albumId;
		newFile.imageId = newFileId;
		
		try {
			newFile.urlThumb = json.getString("picture");
			newFile.urlImage = json.getString("source");
		} catch (JSONException e) {
			throw new Disk.DiskException(R.string.de_dlformat);
		}
		
		// Adds an extension taken from the image URL when the name has none.
		ensureValidExt(newFile);
		
		File backingFile = getImageFile(newFile);
		DiskLocal.copyFileContents(srcFile.backingFile, backingFile);
		
		newFile.backingFile = backingFile;
		newFile.timestamp = backingFile.lastModified();
		
		invalidateDir(fbDest);
		
		return newFile;
	}

	@Override
	protected void initFavorites() {
		mFavMap = new HashMap<String, FacebookFavorite>();
	}

	@Override
	protected void deleteAllFavorites() {
		// Each favorite's preference keys are removed before the map is cleared.
		for (Disk.Favorite fav: mFavMap.values())
			fav.delete();
		
		mFavMap.clear();
	}

	@Override
	protected Set<String> loadDefaultFavorites() {
		// no default favorites
		return new TreeSet<String>();
	}

	@Override
	protected boolean loadFavorite(String id) {
		// Loading fails when no name is stored under this id; nothing is added to the map in that
		// case.
		FacebookFavorite fav = new FacebookFavorite(id);
		if (!fav.load())
			return false;
		
		// albumId == null means root
		mFavMap.put(fav.albumId == null ? FAV_ROOT : fav.albumId, fav);
		
		return true;
	}

	@Override
	protected void addFavoritesTo(List<Favorite> list) {
		list.addAll(mFavMap.values());
	}

	@Override
	protected Disk.Favorite getFavorite(Disk.FileData file) {
		// The root maps to FAV_ROOT, plain files never have a favorite, and albums are looked up
		// by album id.
		return file == null ? mFavMap.get(FAV_ROOT) : (!file.isDir) ? null : mFavMap.get(((FacebookFileData) file).albumId);
	}

	@Override
	protected Disk.FileData resolveFavorite(Disk.Favorite favorite) throws Disk.DiskException {
		// A root favorite resolves to null, which doCd treats as the root. An album favorite is
		// fetched again with the album fields, so its name and cover are current; the null parent
		// makes the result a folder.
		String targetAlbum = ((FacebookFavorite) favorite).albumId;
		FacebookFileData data = null;
		JSONObject json;
		
		if (targetAlbum != null) {
			json = dlJSON(targetAlbum, FIELDS_LS_ALBUMS, HttpMethod.GET);
			if (json == null)
				throw new Disk.DiskException(R.string.de_download);
			try { // the request by album id returns the album object itself
				data = jsonToFileData(null, json);
			} catch (JSONException e) {
				throw new Disk.DiskException(R.string.de_dlformat);
			}
		}
		
		return data;
	}

	@Override
	protected void deleteFavorite(Favorite favorite) {
		super.deleteFavorite(favorite);
		
		String albumId = ((FacebookFavorite) favorite).albumId;
		
		mFavMap.remove(albumId == null ? FAV_ROOT : albumId);
	}

	@Override
	protected Favorite createFavorite(FileData dir, String name) {
		// Ids come from incrementing mFavMaxId; the counter advances even when the favorite is
		// then rejected as a duplicate.
		FacebookFavorite fav = new FacebookFavorite(Integer.toString(++mFavMaxId));
		
		if (dir == null) {
			fav.name = name == null ? ZPS.res.getString(nameResId) : name;
			fav.albumId = null;
		} else {
			fav.name = name == null ? dir.name : name;
			fav.albumId = ((FacebookFileData) dir).albumId;
		}
		
		// One favorite per album. If the album already has one, nothing is stored and null is
		// returned.
		final String key = fav.albumId == null ? FAV_ROOT : fav.albumId;
		if (mFavMap.containsKey(key)) {
			return null;
		}
		
		fav.save();
		mFavMap.put(key, fav);
		
		return fav;
	}

	/**
	 * A null parent makes an album and a non-null parent makes a photo. For example, album JSON
	 * with an id and a cover_photo gives albumId = id, imageId = the cover id and childCount 1.
	 * Without a cover, childCount is 0 and no thumbnail is queued. The timestamp stays 0 when
	 * updated_time is absent or unparsable.
	 */
	private FacebookFileData jsonToFileData(FacebookFileData parent, JSONObject json) throws JSONException, Disk.DiskException {
		long timestamp;
		String updated;
		FacebookFileData file;
		
		timestamp = 0;
		updated = json.optString("updated_time", null);
		if (updated != null) {
			try {
				timestamp = dateFormat.parse(updated).getTime();
			} catch (Exception e) { // RuntimeException and ParseException
				// don't care, timestamp will be zero anyway
			}
		}
		
		file = new FacebookFileData(parent, json.optString("name", null), timestamp);
		
		if (file.isDir) {
			file.albumId = json.getString("id"); // its own id
			file.imageId = json.optString("cover_photo", null); // cover id
			// childCount 1 here only records that a cover exists, which decides below whether
			// cache files are looked up.
			file.childCount = file.imageId == null ? 0 : 1;
			
			if (file.name == null)
				file.name = file.albumId;
		} else {
			// Photos take the parent's album id, so their cache files share the album's folder.
			file.albumId = parent.albumId; // album id of the parent
			file.imageId = json.getString("id"); // image id is its own
			file.urlThumb = json.getString("picture");
			file.urlImage = json.getString("source");
			
			if (file.name == null)
				file.name = file.imageId;
			
			ensureValidExt(file);
		}
		
		// Albums without a cover are skipped, because getImageFile and getThumbFile throw when
		// imageId is null.
		if (!file.isDir || file.childCount > 0) {
			File fImage = getImageFile(file);
			if (fImage.exists())
				file.backingFile = fImage;
			
			File fThumb = getThumbFile(file);
			if (fThumb.exists())
				file.thumbFile = fThumb;
			else {
				// The flag is set before queueing so the entry shows a thumbnail as pending until
				// downloadThumb clears it.
				file.downloadingThumb = true;
				downloadQueue.sendRequest(512, file, this); // thumbnail download request
			}
		}
		
		return file;
	}
	
	/**
	 * Runs the Graph request synchronously on the calling thread. It returns null when there is no
	 * session or the response carries an error, and each caller maps that null to its own error
	 * message.
	 */
	private JSONObject dlJSON(String reqString, Bundle params, HttpMethod method)
	{
		JSONObject json = null;
		
		if (mSession != null) {
			Request dlreq = new Request(mSession, reqString, params, method);
			Response result = dlreq.executeAndWait();
			
			if (result.getError() == null) {
				GraphObject data = result.getGraphObject();
				json = data.getInnerJSONObject();
			}
		}
		return json;
	}
	
	private File getThumbFile(FacebookFileData file) throws Disk.DiskException {
		if (file.imageId == null)
			throw new IllegalArgumentException("Image id is null");
		
		// One folder per album id, created on demand. An album's cover thumbnail uses the album's
		// own id, so album 123 with cover 456 caches to mStorageDir/123/456.thumb, beside its
		// photos' thumbnails.
		File dir = new File(mStorageDir, file.albumId);
		
		if (!dir.exists() && !dir.mkdirs())
			throw new Disk.DiskException(R.string.de_write);

		return new File(dir, file.imageId + ".thumb");
	}
	
	private File getImageFile(FacebookFileData file) throws Disk.DiskException {
		if (file.imageId == null)
			throw new IllegalArgumentException("Image id is null");
		
		File dir = new File(mStorageDir, file.albumId);
		
		if (!dir.exists() && !dir.mkdirs())
			throw new Disk.DiskException(R.string.de_write);

		// Always named .jpeg whatever the photo's real format is.
		return new File(dir, file.imageId + ".jpeg");
	}
	
	private void ensureValidExt(FacebookFileData file) {
		if (!isImage(file.name)) {
			String ext;
			int pos = file.urlImage.lastIndexOf('.');
			
			if (pos < 0 || pos >= file.urlImage.length()-1 || !isImageExt(ext = file.urlImage.substring(pos+1)))
				ext = "jpg";
			
			file.name += '.' + ext;
		}
	}
	
	private static class FacebookFileData extends Disk.FileData {
		private String albumId; // id of this album for a folder, of the parent album for a file
		private String imageId;
		private String urlThumb;
		private String urlImage;
		
		FacebookFileData(FacebookFileData parent, String name, long timestamp) {
			// Only two levels exist: without a parent the entry is an album folder, and with one
			// it is a photo.
			super(parent, name, parent == null ? true : false, timestamp, null, null);
		}
	}
	
	private class FacebookFavorite extends Favorite {
		
		public String albumId; // null means root
		
		FacebookFavorite(String favId) {
			super(favId);
		}
		
		@Override
		protected boolean load() {
			// Keys are prefixed with prefIx; a missing album entry loads as null, meaning the
			// root.
			this.name = ZPS.prefs.getString(prefIx + "_name", null);
			this.pos = ZPS.prefs.getInt(prefIx + "_pos", 0);
			this.albumId = ZPS.prefs.getString(prefIx + "_album", null); // null for root
			
			return this.name != null;
		}

		@Override
		protected void save() {
			ZPS.prefs.edit().putString(prefIx + "_name", name).
					putInt(prefIx + "_pos", pos).
					putString(prefIx + "_album", albumId).
					commit();
		}

		@Override
		protected void delete() {
			ZPS.prefs.edit().remove(prefIx + "_name").
					remove(prefIx + "_pos").
					remove(prefIx + "_album").
					commit();
		}
		
		@Override
		protected void redirectTo(FileData dir) {
			// Re-keys the map entry: the old key is removed, albumId is updated and persisted, and
			// the favorite is inserted under its new key.
			mFavMap.remove(albumId == null ? FAV_ROOT : albumId);

			albumId = dir == null ? null : ((FacebookFileData) dir).albumId;
			save();
			
			mFavMap.put(albumId == null ? FAV_ROOT : albumId, this);
		}

	}
	
	private Map<String, FacebookFavorite> mFavMap;
	
	/**
	 * Ignores the OPENING state and acts only on later states. When the session is open but lacks
	 * publish permission, it requests that permission and stays registered, so the outcome of that
	 * request arrives here again. Otherwise it posts message 258 carrying the login result and
	 * then unregisters itself.
	 */
	private class FacebookStatusCallback implements Session.StatusCallback {
		private Fragment mFragment;
		private WeakReference<Handler> mHandlerRef;
		
		@Override
		public void call(Session session, SessionState change, Exception exception) {
			Handler handler;
			Message msg;
			
			if (exception != null) {
				exception.printStackTrace();
			}
			
			// we'll call it later - when we have final info about the session
			if (change != SessionState.OPENING) {
				// The login state is taken from the session itself, so a closed or failed session
				// sets it to false.
				mLoggedIn = session.isOpened();
				
				if (mLoggedIn && !session.getPermissions().containsAll(PERMISSIONS_WRITE)) {
					session.requestNewPublishPermissions(new Session.NewPermissionsRequest(mFragment, PERMISSIONS_WRITE));
				} else {
					
					handler = mHandlerRef.get();
					if (handler != null) {
						msg = Message.obtain(handler, 258, mLoggedIn); // login result message
						// Any error other than the user cancelling replaces the boolean with a
						// DiskException and sets arg1 to 1; a cancel is reported as a plain false
						// result.
						if (exception != null && !(exception instanceof FacebookOperationCanceledException)) {
							msg.obj = new Disk.DiskException(R.string.de_connect);
							msg.arg1 = 1;
						}
						handler.sendMessage(msg);
					}
					
					session.removeCallback(this);
				}
			}
		}
	}
}
