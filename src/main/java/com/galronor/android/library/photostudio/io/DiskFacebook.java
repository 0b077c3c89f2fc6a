/*
 * Presents a user's Facebook photos, read through the Graph API, as a two-level Disk. The root
 * lists the user's albums as folders, and each album lists its photos. Login goes through
 * LoginManager; the outcome reaches the caller's Handler as message 258 once onActivityResult has
 * fed the CallbackManager. After login, doMount and then doLs are needed before anything is
 * listed. Uploads either create a new album from a folder or post files into an existing album.
 * Images and thumbnails are cached under mStorageDir/albumId, and favorites are kept in
 * preferences and indexed in mFavMap.
 */
package com.galronor.android.library.photostudio.io;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.photostudio.R;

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

	/**
	 * onSuccess checks the current token against PERMISSIONS_WRITE, and asks for any missing ones
	 * as publish permissions; PERMISSIONS_READ is what the first login asks for.
	 */
	private static final ArrayList<String> PERMISSIONS_READ = new ArrayList<String>();
	private static final ArrayList<String> PERMISSIONS_WRITE = new ArrayList<String>();
	/**
	 * Each bundle is passed as the request parameters of a Graph call so that only the listed
	 * fields come back; all of them are static and shared by every request.
	 */
	private static final Bundle FIELDS_LS_ALBUMS = new Bundle();
	private static final Bundle FIELDS_LS_PHOTOS = new Bundle();
	private static final Bundle FIELDS_GET_COVER = new Bundle();
	private static final Bundle FIELDS_GET_NEW_IMAGE_INFO = new Bundle();
	/**
	 * Parses updated_time values, which use a numeric zone offset such as +0000; the instance is
	 * static and shared.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
	/**
	 * Set by doMount and cleared by doLogout; isMounted also requires a current access token.
	 */
	private boolean mMounted = false;

	/** key = album id ("0" for root); value = favorite */
	private Map<String, FacebookFavorite> mFavMap;
	/**
	 * Stored by doLogin so that the login callback can start the publish-permission login and
	 * report the outcome.
	 */
	Fragment callbackFragment;
	WeakReference<Handler> callbackHandlerRef;
	/**
	 * Receives login results only through onActivityResult below.
	 */
	CallbackManager callbackManager;
	
	/** Creates a new instance of DiskFacebook */
	//-----------------------------------------------------------------------------
	public DiskFacebook() {
		
		super(70, 3);
		
		nameResId = R.string.disk_facebook;
		iconResId = R.drawable.disk_facebook;
		
		canShareLink = false;
		canRotate = false;
		canSaveAs = false;
		canSave = false;
		canRename = false;
		canDelete = false;
		canCut = false;
		canMkdir = false;

		hasLogout = true;
		hasOrigSort = true;
		hasLocalData = true;
		
		
		//Constants for fb graph api:
		
		PERMISSIONS_READ.add("user_photos");
		
		FIELDS_LS_ALBUMS.putString("fields", "id,name,cover_photo,updated_time");
		
		FIELDS_LS_PHOTOS.putString("fields", "id,name,picture,source,updated_time");
		
		FIELDS_GET_COVER.putString("fields", "picture");
		
		FIELDS_GET_NEW_IMAGE_INFO.putString("fields", "picture,source");
		
        // The SDK must be initialised before the CallbackManager and LoginManager are used;
        // doLogin returns false while it is not.
        FacebookSdk.sdkInitialize(Globals.ctx);
		
        callbackManager = CallbackManager.Factory.create();
        // Every outcome reaches the handler as message 258 whose obj is a Boolean, except the
        // error case below.
        LoginManager.getInstance().registerCallback(callbackManager,  
                new FacebookCallback<LoginResult>() {  
                    @Override  
                    public void onSuccess(LoginResult loginResult) {  
                    	// After the read login, any missing write permission starts a second login
                    	// on the same fragment; its result returns through this same callback, so
                    	// success is reported only once every write permission is held.
                    	if (!AccessToken.getCurrentAccessToken().getPermissions().containsAll(PERMISSIONS_WRITE)) {
                    		
                    		LoginManager.getInstance().logInWithPublishPermissions(
                    		        callbackFragment,
                    		        PERMISSIONS_WRITE);
                    		
                    	}
                    	else {
                    		// The handler is weakly held; if it has been collected, the result is
                    		// dropped.
                    		final Handler h = callbackHandlerRef.get();
                    		if (h != null)
                    			h.sendMessage(Message.obtain(h, 258, true));
                    	}
                    }  
  
                    @Override  
                    public void onCancel() {  
                    	final Handler h = callbackHandlerRef.get();
                    	if (h != null)
                    		h.sendMessage(Message.obtain(h, 258, false));
                    }  
  
                    @Override  
                    public void onError(FacebookException exception) {  
                    	final Handler h = callbackHandlerRef.get();
                    	if (h != null) {
                    		// With an exception, obj is replaced by a ZException and arg1 is set
                    		// to 1, so the receiver can tell an error from a plain cancel, which
                    		// carries Boolean false.
                    		final Message msg = Message.obtain(h, 258, false);
                    		if (exception != null) {
                    			msg.obj = new ZException(R.string.de_connect);
                    			msg.arg1 = 1;
                    		}
                    		h.sendMessage(msg);
                        } 
                    }  
                });  
        
	}

	//=============================================================================
	//***************************************************************************** 
	//=============================================================================

	// Nonpublic behaviour
	
	/** Overriden */
	@Override
	public boolean canMkdirHere() {
		
		// Albums hold no folders, so new folders (albums) can be made only at the root.
		return mCurDir == null;
		
	}
	
	/** Overriden */
	@Override
	protected boolean doLogin(Fragment callbackFragment, boolean interactive, WeakReference<Handler> callbackHandlerRef) throws ZException {
		
		// Nothing is sent to the handler on this path.
		if (!FacebookSdk.isInitialized())
			return false;
		
		// A stored token counts as logged in: success is posted at once and no login screen is
		// shown.
		if (AccessToken.getCurrentAccessToken() != null) {
			final Handler h = callbackHandlerRef.get();
    		if (h != null)
    			h.sendMessage(Message.obtain(h, 258, true));
			return true;
		}
		
		// A login screen needs a fragment; a non-interactive call with no token simply returns
		// false.
		if (callbackFragment != null && interactive) {
			
			try {
				
				// Saved before the login starts because the registered callback reads both fields.
				this.callbackHandlerRef = callbackHandlerRef;
				this.callbackFragment = callbackFragment;
				
				LoginManager.getInstance().logInWithReadPermissions(
						callbackFragment,
					    PERMISSIONS_READ);
				
				// true means the login has started, not that it finished; the result arrives later
				// through message 258.
				return true;
				
			} catch (Exception e) {
				throw new ZException(R.string.de_connect);
			}
			
		}
		
		return false;
		
	}

	@Override
	public boolean onActivityResult(Fragment callbackFragment, int requestCode, int resultCode, Intent data) {
		// The host fragment must forward its activity results here, or the login callback never
		// fires; returns whether the SDK consumed the result.
		return callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	/** Overriden */
	@Override
	protected void doLogout() {
		
		// Clears the SDK token, so isMounted and doMount fail until the next login.
		LoginManager.getInstance().logOut();
		
		mMounted = false;
		
	}
	
	//=============================================================================
	//***************************************************************************** 
	//=============================================================================

	// Public behaviour
	
	/** Overriden */
	@Override
	public boolean isMounted() {
		
		return mMounted && AccessToken.getCurrentAccessToken() != null;
			
	}
	
	/** Overriden */
	@Override
	public boolean doMount() throws ZException {
		
		// Mounting needs a token and does nothing more when already mounted; clearing mList forces
		// the first listing to download.
		if (AccessToken.getCurrentAccessToken() == null)
			return false;
		
		if (mMounted)
			return true;
		
		if (!super.doMount())
			return false;
		
		mList = null;
		mMounted = true;
		
		return true;
		
	}
	
	/** Overriden */
	@Override
	public Disk.FileList doLs() throws ZException {
		
		// The result is cached in mList until doCd or doCdRoot reset it.
		mList = doLs(mCurDir, false);
		return mList;
		
	}
	
	/** Overriden */
	@Override
	public Disk.FileList doLs(final FileData folder_, final boolean dirsOnly) throws ZException {
		
		// mList ignored here
		FacebookFileData folder = (FacebookFileData) folder_;
		
		// A null folder means the root, whose entries are albums.
		FileList ret = new FileList(folder_);
		
		JSONObject json;
		
		// List albums
		if (folder_ == null) {
			// Each album becomes a directory entry because jsonToFileData gets a null parent.
			json = dlJSON("me/albums", FIELDS_LS_ALBUMS, HttpMethod.GET);
		} 
		else { 
			
			// An album holds no folders
			if (dirsOnly) {
				
				// Returns the empty list without any request.
				return ret;
			}
			
			json = dlJSON(folder.albumId + "/photos", FIELDS_LS_PHOTOS, HttpMethod.GET);
		}
		
        // dlJSON maps every failure to null, which here becomes a download error.
        if (json == null) {
			throw new ZException(R.string.de_download);
		}
        
        try {
			
			// Each element of the data array becomes one entry; one malformed element aborts the
			// whole listing with a format error.
			final JSONArray datas = json.getJSONArray("data");
	        
			for (int i = 0; i < datas.length(); i++) {
				ret.add(jsonToFileData(folder, datas.getJSONObject(i)));
			}
			
		} catch (JSONException e) {
			throw new ZException(R.string.de_dlformat);
		}
        
        // Sorted with the inherited fileComparator, after the thumbnail requests have already been
        // queued inside jsonToFileData.
        Collections.sort(ret, fileComparator);
        
		return ret;
		
	}
	
	/** Overriden */
	@Override
	public boolean inRoot() {
		
		// Root and home are the same place, the album list.
		return mCurDir == null;
		
	}
	
	/** Overriden */
	@Override
	public boolean inHome() {
		
		return mCurDir == null;
		
	}
	
	/** Overriden */
	@Override
	public FileData doCd(FileData folder_) {
		
		// A null folder means the root.
		if (folder_ == null)
			return doCdRoot();
		
		mCurDir = (FacebookFileData) folder_;
		
		mList = null; // Invalidate file list
		
		return mCurDir;
		
	}
	
	/** Overriden */
	@Override
	protected FileData doCdUp() {
		
		// With only two levels, going up from an album always lands at the root.
		return doCdRoot();
		
	}
	
	/** Overriden */
	@Override
	protected FileData doCdRoot() {
		mCurDir = null; // root
		
		mList = null; // Invalidate file list
		
		return mCurDir;
		
	}
	
	/** Overriden */
	@Override
	public String getWd() {
		
		// At the root the disk's display name is shown, inside an album the album name.
		if (mCurDir == null)
			return Globals.res.getString(nameResId);
		else
			return mCurDir.name;
		
	}
	
	/** Overriden */
	@Override
	public String getPath() {
		
		if (mCurDir == null)
			return null;
		else
			return mCurDir.name;
		
	}
	
	/** Overriden */
	@Override
	public void downloadImage(FileData fileData) throws ZException {
		
		// backingFile is already set when jsonToFileData found a cached copy or an earlier
		// download succeeded.
		if (fileData.backingFile != null)
			return;	// Already downloaded
		
		FacebookFileData f = (FacebookFileData) fileData;
		
		File target = getImageFile(f);
		
		// downloadingFile is cleared on success and on failure, so the entry does not stay marked
		// as loading.
		boolean success = dlFile(target, f.urlImage);
		
		fileData.downloadingFile = false;
		fileData.backingFile = success ? target : null;
		
		if (!success)
			throw new ZException(R.string.de_download);
		
	}
	
	/** Overriden */
	@Override
    public void downloadThumb(FileData fileData) throws ZException {
		
		if (fileData.thumbFile != null)
			return;	// Already downloaded
		
		FacebookFileData f = (FacebookFileData) fileData;
		
		// If folder, download folder image url first
		if (f.isDir && f.urlThumb == null) {
			
			JSONObject json = dlJSON(f.imageId, FIELDS_GET_COVER, HttpMethod.GET);
			
	        if (json == null) {
	        	// The loading flag is cleared before each throw so the entry is not left waiting.
	        	fileData.downloadingThumb = false;
				throw new ZException(R.string.de_download);
			}
			
	        // With a null default, optString yields null when the field is missing, which is
	        // reported as a format error.
	        f.urlThumb = json.optString("picture", null);
			
			if (f.urlThumb == null) {
				fileData.downloadingThumb = false;
				throw new ZException(R.string.de_dlformat);
			}
			
		}
		
		// For an album this is the cover photo's thumbnail, stored under the album's own
		// directory.
		File target = getThumbFile(f);
		
		boolean success = dlFile(target, f.urlThumb);
		
		fileData.downloadingThumb = false;
		fileData.thumbFile = success ? target : null;
		
		if (!success)
			throw new ZException(R.string.de_download);
		
	}
	
	/** Overriden */
	@Override
    protected void doRm(FileData f) throws ZException {
		
		// Not supported
		throw new UnsupportedOperationException();
		
	}
	
	/** Overriden */
	@Override
    protected void doCp(Disk src, FileData in, FileData toFolder) throws ZException {
		
		// A folder may be copied only to the root, where it becomes a new album; a file only into
		// an album. For example, copying a folder into an album throws de_cpdirrootonly.
		if (in.isDir) {
			if (toFolder != null)
				throw new ZException(R.string.de_cpdirrootonly);
			
			copyDir(src, in);
		}
		else {
			
			if (toFolder == null)
				throw new ZException(R.string.de_cpfilenoroot);
			
			FacebookFileData folder = (FacebookFileData) toFolder;
			copyFile(src, in, folder.albumId);
			
		}
		
		// With toFolder null this refreshes the root album list.
		invalidateDir(toFolder);
		
	}
	
	/** Download (if needed) and upload file */
	private String copyFile(Disk srcDisk, FileData f, String targetFolderId) throws ZException { 
		
		// Download first
		if (f.backingFile == null)
			srcDisk.downloadImage(f);
		
		return copyFile(f, f.backingFile, targetFolderId);
		
	}

	/** Upload file */
	private String copyFile(FileData f, File file, String targetFolderId) throws ZException { 
		
		ParcelFileDescriptor fd = null;
		
		try {
			// The read-only descriptor is sent as the image parameter of a POST to albumId/photos.
			fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (FileNotFoundException e) {
			throw new ZException(R.string.de_cpmv);
		}
		
        Bundle params = new Bundle();
        
        params.putParcelable("image", fd);
		
        JSONObject json = dlJSON(targetFolderId + "/photos", params, HttpMethod.POST);
        
        if (json == null) {
			throw new ZException(R.string.de_cpmv);
		}
        
        // The id in the response is the new photo's id; without it the upload counts as malformed.
        final String photoId = json.optString("id", null);
        
        if (photoId == null)
        	throw new ZException(R.string.de_dlformat);
        
        return photoId;
        
	}
	
	private void copyDir(Disk src, FileData in) throws ZException {
		
		// The album is created before the source is listed, so an empty source folder still yields
		// an empty album.
		String newFolderId = mkDir(in.name);
		
		FileList ffl = src.doLs(in, false);
		if (ffl.size() == 0)
			return;
		
		for (FileData fc: ffl) {
			
			// Test for interrupt request
			if (ioQueue.IRQ)
				throw new ZException(R.string.de_irq);
		
			// A nested folder aborts the copy, and files already uploaded stay.
			if (fc.isDir)
				throw new ZException(R.string.de_cpdirrootonly);
			
			copyFile(src, fc, newFolderId);
			
		}
		
	}
	
	/** Overriden */
	@Override
    protected void doMv(Disk srcDisk, FileData f, FileData toFolder) throws ZException {
		
		// Moves within this disk are refused; for other disks the source is removed only after
		// doCp returns without throwing.
		if (srcDisk == this) {
			throw new UnsupportedOperationException();
		}
		
		// First copy
		doCp(srcDisk, f, toFolder);
		
		// Then remove from source
		srcDisk.doRm(f);
		
	}
	
	/** Overriden */
	@Override
    protected void doMkdir(String name, FileData in) throws ZException {
		
		// Albums can be created only at the root.
		if (in != null)
			throw new ZException(R.string.de_cpdirrootonly);
		
		// mkDir either returns an id or throws; invalidateDir with a null folder refreshes the
		// root list.
		if (mkDir(name) != null) {
			
			invalidateDir(in);
			
		}
		
	}
		
	/** Create album. Return album id. */
	private String mkDir(String name) throws ZException {
		
		// A POST to me/albums with the name creates the album; the id in the response is the album
		// id.
		Bundle params = new Bundle();
        params.putString("name", name);
        JSONObject json = dlJSON("me/albums", params, HttpMethod.POST);
        
        if (json == null) {
			throw new ZException(R.string.de_mkdir);
		}
        
        final String folderId = json.optString("id", null);
        
        if (folderId == null)
        	throw new ZException(R.string.de_mkdir);
        
        return folderId;
        
	}

	/** Overriden */
	@Override
    protected void doRename(FileData f, String newName) throws ZException {
		
		
		throw new UnsupportedOperationException();
		
	}
	
	/** Overriden */
	@Override
    protected void doRotate(FileData f, int toLeftRight) throws ZException {
		
		
		throw new UnsupportedOperationException();
		
	}
	
	/** Overriden */
	@Override
    protected FileData saveImageData(File tmpFile, FileData file_) throws ZException {
		
		throw new UnsupportedOperationException();
		
	}
	
	/** Overriden */
	@Override
    protected FileData saveImageDataTo(FileData sourceImg, File tmpFile, FileData toFolder) throws ZException {
		
		// Uploads tmpFile into the album, then fetches the new photo's URLs to build its entry.
		if (toFolder == null)
			throw new ZException(R.string.de_cpfilenoroot);
		
		FacebookFileData folder = (FacebookFileData) toFolder;
		
		String photoId = copyFile(sourceImg, tmpFile, folder.albumId);
		
		// Get new info:
		JSONObject json = dlJSON(photoId, FIELDS_GET_NEW_IMAGE_INFO, HttpMethod.GET);
        
        if (json == null)
        	throw new ZException(R.string.de_dlformat);
        
        // Created with timestamp 0; it is replaced below by the local copy's modification time.
        FacebookFileData newFI = new FacebookFileData(folder, sourceImg.name, 0);
        
        newFI.albumId = folder.albumId;
        newFI.imageId = photoId;
        
		try {
			newFI.urlThumb = json.getString("picture");
			newFI.urlImage = json.getString("source");
		} catch (JSONException e) {
			throw new ZException(R.string.de_dlformat);
		}
		
		// Must follow the URL assignment because the extension is taken from urlImage.
		ensureValidExt(newFI);
        
        File newFile = getImageFile(newFI); 
        
        // The cache copy is taken from sourceImg's backing file, not from tmpFile.
        FileUtils.copyFileContents(sourceImg.backingFile, newFile);
		newFI.backingFile = newFile;
		newFI.timestamp = newFile.lastModified();
        
		invalidateDir(folder);
		
		return newFI;
		
	}
	
	//=============================================================================
	//***************************************************************************** 
	//=============================================================================

	// Favorites

	/** Overriden */
	@Override
	protected void initFavorites() {
		
		// Keyed by album id, with "0" for the root, so each album has at most one entry.
		mFavMap = new HashMap<String, FacebookFavorite>();
		
	}
	
	/** Overriden */
	@Override
	protected void deleteAllFavorites() {
		
		// Deletes each favorite's preference keys before emptying the map.
		for (Favorite fav: mFavMap.values()) {
			fav.delete();
		}
		mFavMap.clear();
		
	}
	
	/** Overriden */
	@Override
	protected Set<String> loadDefaultFavorites() {
		
		// This disk starts with no default favorites.
		return new TreeSet<String>();
		
	}
	
	/** Overriden */
	@Override
	protected boolean loadFavorite(String prefIx) {
		
		// Loading fails when no name is stored under the prefix; a later favorite on the same
		// album replaces an earlier one in the map.
		FacebookFavorite fav = new FacebookFavorite(prefIx);
		
		if (!fav.load())
			return false;
		
		mFavMap.put(fav.albumId != null ? fav.albumId : "0", fav);
		
		return true;
		
	}
	
	/** Overriden */
	@Override
	protected void addFavoritesTo(List<Favorite> dest) {
		
		dest.addAll(mFavMap.values());
		
	}
	
	/** Overriden */
	@Override
	protected FileData resolveFavorite(Favorite fav_) throws ZException {
		
		final FacebookFavorite fav = (FacebookFavorite) fav_;
		
		// A root favorite resolves to null, meaning the root.
		if (fav.albumId == null) {
			return null;
		}
		
		// The album is fetched with the album fields and converted with a null parent, so it comes
		// back as a directory.
		JSONObject json = dlJSON(fav.albumId, FIELDS_LS_ALBUMS, HttpMethod.GET);
		
		if (json == null)
			throw new ZException(R.string.de_download);
		
		try {
			return jsonToFileData(null, json);
		} catch (JSONException e) {
			throw new ZException(R.string.de_dlformat);
		}
		
	}
	
	/** Overriden */
	@Override
	protected void deleteFavorite(Favorite fav) {
		
		// The map entry is removed under the same key rule used when it was added.
		super.deleteFavorite(fav);
		final FacebookFavorite fb_fav = (FacebookFavorite) fav;
		mFavMap.remove(fb_fav.albumId != null ? fb_fav.albumId : "0");
		
	}
	
	@Override
	protected Favorite createFavorite(FileData fileData, String name) {
		
		// Each new favorite takes the next number as its preference prefix.
		FacebookFavorite fav = new FacebookFavorite(Integer.toString(++mFavMaxId));
		
		if (fileData == null) { // null if root
			fav.name = name != null ? name : Globals.res.getString(nameResId);
			fav.albumId = null;
		}
		else {
			fav.name = name != null ? name : fileData.name;
			fav.albumId = ((FacebookFileData)fileData).albumId;
		}
		
		// A favorite already mapped to the same album is kept; this one is not saved, and null is
		// returned.
		final String key = fav.albumId != null ? fav.albumId : "0";
		if (mFavMap.containsKey(key))
			return null;
		
		fav.save();
		mFavMap.put(key, fav);
		return fav;
		
	}
	
	//=============================================================================
	//***************************************************************************** 
	//=============================================================================

	// Nonpublic behaviour

	private FacebookFileData jsonToFileData(FacebookFileData parent, JSONObject json) throws JSONException, ZException {
		
		JSONObject json1;
		
		// A missing or unparseable updated_time leaves the timestamp at 0.
		final String date = json.optString("updated_time", null);
		long d;
		if (date != null) {
			try {
				d = dateFormat.parse(date).getTime();
			} catch (Exception e) {
				d = 0;
			}
		} else {
			d = 0;
		}
		
		// The constructor marks the entry as a directory exactly when parent is null, so root
		// entries are albums and album entries are photos.
		FacebookFileData ret = new FacebookFileData(parent, json.optString("name", null), d);
		
		// Without parent, it is an album
		if (ret.isDir) {
			
			// An album must have an id; without one a JSONException aborts the listing.
			ret.albumId = json.getString("id");
			
			// Cover photo counts as the only known child
			json1 = json.optJSONObject("cover_photo");
			
			if (json1 != null)
				ret.imageId = json1.getString("id");
			
			// childCount is 1 when a cover exists and 0 otherwise; it decides below whether a
			// thumbnail can be looked up.
			ret.childCount = ret.imageId != null ? 1 : 0;
			
			// Need name anyway
			if (ret.name == null)
				ret.name = ret.albumId;
		}
		else {    // (Is photo, not album)
			// Get album info inherited from parent
			ret.albumId = parent.albumId;
			// All three fields are required; a missing one throws JSONException. The album id
			// comes from the parent, which is non-null here.
			ret.imageId = json.getString("id");
			ret.urlThumb = json.getString("picture");	//small
			ret.urlImage = json.getString("source");		//full
			
			if (ret.name == null)
				ret.name = ret.imageId;
			
			ensureValidExt(ret);
		}
		
		// Photos and albums with a cover get any cached image linked; a missing thumbnail is
		// marked as loading and request 512 is queued on downloadQueue. Albums without a cover get
		// no thumbnail.
		if (!ret.isDir || ret.childCount > 0) {
			
			final File target = getImageFile(ret);
			if (target.exists())
				ret.backingFile = target;
			
			final File tempFile = getThumbFile(ret);
			if (tempFile.exists())
				ret.thumbFile = tempFile;
			else {
				ret.downloadingThumb = true;
				downloadQueue.sendRequest(512, ret, this);
			}
	
		}
		
		return ret;
		
	}
	
	/**
	 * Blocks the calling thread until the Graph call completes; any error response, missing
	 * response or thrown Throwable yields null, which callers turn into their own ZException.
	 */
	private JSONObject dlJSON(String format, Bundle params, HttpMethod httpMethod) {
	
		try {
			
			final GraphResponse rp = new GraphRequest(
					AccessToken.getCurrentAccessToken(), 
					format, 
					params, 
					httpMethod, 
					null).executeAndWait();
			
	        
	        if (rp == null || rp.getError() != null)
	        	return null;
	        else
	        	return rp.getJSONObject();
	        
		} 
		catch (Throwable t) {
			return null;
		}
  
	}
	
	private File getThumbFile(FacebookFileData f) throws ZException {
		
		// Cache paths are built from the image id; albums use their cover photo id here.
		if (f.imageId == null)
			throw new IllegalArgumentException("Image id is null");
		
		// The album directory is created on demand; if it cannot be made, de_write is thrown.
		File albumDir = new File(mStorageDir, f.albumId);
		
		if (!albumDir.exists() && !albumDir.mkdirs())
			throw new ZException(R.string.de_write);
		
		return new File(albumDir, f.imageId + ".thumb");
		
	}
	
	private File getImageFile(FacebookFileData f) throws ZException {
		
		if (f.imageId == null)
			throw new IllegalArgumentException("Image id is null");
		
		File albumDir = new File(mStorageDir, f.albumId);
		
		if (!albumDir.exists() && !albumDir.mkdirs())
			throw new ZException(R.string.de_write);
		
		// The image cache always uses .jpeg, whatever the real format.
		return new File(albumDir, f.imageId + ".jpeg");
		
	}
	
	// Appends extension to name to be ".jpg" or similiar
	private void ensureValidExt(FacebookFileData ret) {
		
		// A name that already passes isImage is kept. Otherwise the extension comes from urlImage:
		// with no dot, or a dot as the last character, ".jpg" is appended; for a URL ending in
		// "photo.png", "png" is used if isImageExt accepts it, else "jpg".
		if (isImage(ret.name))
			return;
		
		int dotIx = ret.urlImage.lastIndexOf('.');
		
		if (dotIx < 0 || dotIx >= ret.urlImage.length()-1)
			ret.name = ret.name + ".jpg";
		else {
			
			String ext;
			
			ext = ret.urlImage.substring(dotIx + 1);
			
			if (!isImageExt(ext))
				ext = "jpg";
					
			ret.name = ret.name + '.' + ext;
			
		}
		
	}
	
	
	//=============================================================================
	//***************************************************************************** 
	//=============================================================================

	// Nested classes
	
	private static class FacebookFileData extends FileData {
		
		FacebookFileData(FacebookFileData parent_, String name_, long timestamp_) {
			
			// An entry is a directory exactly when it has no parent.
			super(parent_, name_, parent_ == null, timestamp_, null, null);
			
		}
		
		private String albumId;
		private String imageId;
		private String urlImage;
		private String urlThumb;
		
		@Override
		public boolean equals(FileData to_) {
			
			if (to_ == null)
				return false;
			
			if (!(to_ instanceof FacebookFileData)) 
				return false;
			
			FacebookFileData to = (FacebookFileData) to_;
			
			// Two entries are equal when both album id and image id match; for albums the image id
			// is the cover photo id.
			return this.albumId.equals(to.albumId) && this.imageId.equals(to.imageId);
			
		}
		
	}
	
	/**
	 * An inner class so that redirectTo can re-key the enclosing mFavMap.
	 */
	private class FacebookFavorite extends Favorite {
		
		public String albumId;
		
		FacebookFavorite(String prefIx_) {
			
			super(prefIx_);
			
		}
		
		protected boolean load() {
			
			// Reads the prefIx_name, prefIx_pos and prefIx_album keys; a missing album key means
			// the root.
			name = Globals.prefs.getString(prefIx+"_name", null);
			pos = Globals.prefs.getInt(prefIx+"_pos", 0);
			albumId = Globals.prefs.getString(prefIx+"_album", null);
			if (name == null)
				return false;
			return true;
			
		}
		
		@Override
		protected void save() { 
			
			// commit writes the three keys synchronously.
			Globals.prefs.edit()
			.putString(prefIx+"_name", name)
			.putInt(prefIx+"_pos", pos)
			.putString(prefIx+"_album", albumId)
			.commit();
			
		}
		
		@Override
		protected void delete() { 
			
			Globals.prefs.edit()
			.remove(prefIx+"_name")
			.remove(prefIx+"_pos")
			.remove(prefIx+"_album")
			.commit();
			
		}

		@Override
		public void redirectTo(FileData fileData) {
			
			// Removed under the old key, saved, then put under the new one, which replaces any
			// other favorite already mapped to that album.
			mFavMap.remove(albumId != null ? albumId : "0");
			albumId = fileData == null ? null : ((FacebookFileData)fileData).albumId;
			save();
			mFavMap.put(albumId != null ? albumId : "0", this);
			
		}
		
	}

	//=============================================================================
	//***************************************************************************** 
	//=============================================================================

	@Override
	public boolean canCopyHere() {
		// Every folder accepts a copy here; doCp then throws for targets it does not support.
		return true;
	}

	@Override
	protected Favorite getFavorite(FileData fileData) {
		// Favorites are never looked up by entry on this disk.
		return null;
	}

}
