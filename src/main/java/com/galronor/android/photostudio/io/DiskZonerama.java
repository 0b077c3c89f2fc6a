/*
 * Presents the Zonerama photo service as a three-level disk: the root lists the user's tabs, a tab
 * lists its albums, and an album lists its photos. Every operation picks its server request by how
 * deep the node is: parent null means a tab, and parent.parent null means an album. doLogin gets a
 * token through the Android AccountManager and stores it in mToken, and every remote call then
 * goes through getResponse, which re-logs in once on an auth error. Downloaded images and thumbs
 * are cached under mStorageDir in the same tab/album layout. Favorites are kept in preferences and
 * indexed in memory by DirId.
 */
package com.galronor.android.photostudio.io;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;

import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.ui.ZPS;
import com.galronor.android.photostudio.znrm.ZnrmServer;
import com.galronor.android.photostudio.znrm.Zonerama;
import com.galronor.android.photostudio.znrm.soap.ZnrmIO;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequest;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestCreateAccount;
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
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestGetUniqueKeys;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestLoginByGuid;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestMovePhotos;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestResetPwd;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestRotatePhoto;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestSaveLogin;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestUpdateAlbum;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestUpdatePhoto;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestUpdateTab;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestUpload;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponse;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseCreateAlbum;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetAlbum;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetAlbumUploads;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetAlbumsInTab;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetPhoto;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetPhotos;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetTab;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetTabs;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetUniqueKeys;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseLoginByGuid;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseSaveLogin;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseUpload;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The disk must be logged in by doLogin before doMount can succeed; isMounted stays false until
 * both have happened, and becomes false again after doLogout.
 */
public class DiskZonerama extends Disk
{
	public static final int DISKTYPE = 90;
	public static final int DISKNAMERESID = R.string.disk_zonerama;
	public static final int DISKICONRESID = R.drawable.disk_zonerama;

	public DiskZonerama()
	{
		super(DISKTYPE, 3);
		nameResId = DISKNAMERESID;
		iconResId = DISKICONRESID;
		hasLogin = true;
		hasLocalData = true;

		// A single AccountManager, taken from the application context, serves every account and
		// token call on this disk.
		mAM = AccountManager.get(ZPS.ctx);
	}

	@Override
	public boolean canMkdirHere()
	{
		// At the root, tabs can always be created; inside a tab, albums can be created unless the
		// tab is flagged onCloud; inside an album nothing can be created, because photos are never
		// directories.
		return mCurDir != null ? (mCurDir.parent != null ? false
				: !((ZoneramaFileData) mCurDir).onCloud) : true;
	}

	public boolean canCopyHere()
	{
		// The root is excluded because doCp rejects a null destination with ze_cproot.
		return mCurDir != null;
	}

	public boolean canPasteHere()
	{
		// Any album accepts a paste, while a tab accepts one only when it is not flagged onCloud.
		return mCurDir != null && (mCurDir.parent != null
				|| !((ZoneramaFileData) mCurDir).onCloud);
	}

	public boolean canSaveHere()
	{
		// Only an album qualifies, since saving uploads a photo into an album id.
		return mCurDir != null && mCurDir.parent != null;
	}

	@Override
	public boolean doLogin(Fragment fragment, boolean allowUserInteraction, WeakReference<Handler> handler)
			throws DiskException
	{
		// An existing token short-circuits the whole account lookup, so a repeated login costs no
		// account or network call.
		if (mToken != null)
			return true;

		// A null activity makes getToken use the non-interactive getAuthToken variant, which never
		// shows UI.
		Activity activity = allowUserInteraction ? fragment.getActivity() : null;

		String lastAccName = ZPS.prefs.getString("prefZoneramaLast", null);
		Account account = getAccount(mAM, lastAccName);
		if (account == null)
		{
			if (!allowUserInteraction)
				return false;
			
			if (!addAccount(mAM, activity))
				return false;

			// After the add-account flow, a null name makes getAccount return the first account of
			// the type.
			account = getAccount(mAM, null);
			if (account == null)
				throw new DiskException(R.string.de_accadd);
		}

		ZoneramaToken token = getToken(mAM, account, allowUserInteraction, activity);
		if (token == null)
			return false;
		// getToken may return a token for a different account than the one asked for, so the
		// account is taken from the token.
		account = token.account;

		// A token the server rejects is invalidated in AccountManager first; otherwise
		// getAuthToken would hand back the same cached string. Only one retry is made.
		if (!ZnrmServer.isValid(token))
		{
			mAM.invalidateAuthToken("com.galronor.android.account", token.authToken);
			token = getToken(mAM, account, allowUserInteraction, activity);
			if (token == null)
				return false;
			account = token.account;
		}

		// The name is remembered so the next login picks the same account.
		ZPS.prefs.edit()
				.putString("prefZoneramaLast", account.name)
				.commit();

		// mCurDir holds the ids of the previous user's tab or album, so a different user id, or
		// the first login, resets navigation to the root.
		if (mLastAccId == null || !mLastAccId.equals(token.userId))
			doCdRoot();
		mLastAccId = token.userId;
		mToken = token;
		
		ZPS.mAutoUplader.uploadNewPhotos();

		return true;
	}

	/**
	 * Returns the account whose name matches lastAccName, else the first account of the type, and
	 * null only when none exist. Example: with accounts a and b, the name b gives b, while c or
	 * null gives a.
	 */
	private Account getAccount(AccountManager am, String lastAccName)
	{
		Account[] accounts = am.getAccountsByType("com.galronor.android.account");
		if (accounts.length == 0)
			return null;
		Account account = accounts[0];
		if (lastAccName != null)
			for (Account acc : accounts)
				if (acc.name.equals(lastAccName))
				{
					account = acc;
					break;
				}
		return account;
	}

	/**
	 * Blocks the calling thread on getResult until the add-account flow ends. A cancel by the user
	 * returns false, and any other failure becomes a DiskException with de_accadd.
	 */
	private boolean addAccount(AccountManager am, Activity activity) throws DiskException
	{
		boolean success = true;
		AccountManagerFuture<Bundle> future = am.addAccount("com.galronor.android.account",
				"default", null, null, activity, null, null);
		try
		{
			future.getResult();
		}
		catch (OperationCanceledException e)
		{
			success = false;
		}
		catch (Exception e)
		{
			throw new DiskException(R.string.de_accadd);
		}
		return success;
	}

	/**
	 * The interactive variant passes the activity so the authenticator can show its login screen.
	 * The other variant passes false for notifyAuthFailure, so missing credentials yield a bundle
	 * without a token, and the method returns null silently. A cancel also returns null.
	 */
	private ZoneramaToken getToken(AccountManager am, Account account,
			boolean allowUserInteraction, Activity activity) throws DiskException
	{
		AccountManagerFuture<Bundle> future;
		if (allowUserInteraction)
			future = am.getAuthToken(account, "default", null, activity, null, null);
		else
			future = am.getAuthToken(account, "default", null, false, null, null);

		Bundle bundle = null;
		try
		{
			bundle = future.getResult();
		}
		catch (OperationCanceledException e)
		{
			return null;
		}
		catch (Exception e)
		{
			throw new DiskException(R.string.de_acclogin);
		}

		ZoneramaToken token = null;
		String authToken = bundle.getString("authtoken");

		if (authToken != null)
		{
			// The bundle names the account the authenticator actually used. When it differs, that
			// account is looked up so the token carries the matching Account, and an unknown name
			// fails with de_acclogin.
			String name = bundle.getString("authAccount");
			if (!name.equals(account.name))
			{
				account = getAccount(am, name);
				if (account == null)
					throw new DiskException(R.string.de_acclogin);
			}

			// The userId stored in the account's user data is what doLs later sends to list the
			// user's tabs.
			String userId = am.getUserData(account, "userId");
			token = new ZoneramaToken(account, authToken, userId);
		}
		else
			if (allowUserInteraction)
			{
				String message = bundle.getString("errorMessage");
				throw new DiskException(R.string.de_acclogin, message);
			}

		return token;
	}

	/**
	 * Called from getResponse after a request reports an auth error. It invalidates the current
	 * token and silently fetches a fresh one for the same account. Any failure logs out before
	 * rethrowing, so the disk ends up unmounted.
	 */
	private void relogin() throws DiskException
	{
		try
		{
			if (mToken != null)
				mAM.invalidateAuthToken("com.galronor.android.account", mToken.authToken);

			ZoneramaToken newToken = getToken(mAM, mToken.account, false, null);
			if (newToken != null)
				mToken = newToken;
			else
				throw new DiskException(R.string.de_login);
		}
		catch (DiskException e)
		{
			doLogout();
			throw e;
		}
	}

	@Override
	protected void doLogout()
	{
		mMounted = false;
		// Clearing the stored password makes the authenticator ask for credentials again at the
		// next interactive login.
		if (mToken != null && mToken.account != null)
			mAM.clearPassword(mToken.account);
		mToken = null;
	}

	@Override
	public boolean isMounted()
	{
		return (mToken != null && mMounted);
	}

	public boolean doMount() throws DiskException
	{
		// Mounting requires a token from doLogin. A successful mount drops the cached listing so
		// the next doLs reloads it.
		if (mToken != null && super.doMount())
		{
			mList = null;
			mMounted = true;
			return true;
		}
		else
			return false;
	}

	@Override
	protected FileList doLs() throws DiskException
	{
		// The result is cached in mList, which every cd method nulls out.
		mList = doLs(mCurDir);
		return mList;
	}

	@Override
	protected FileList doLs(FileData dir) throws DiskException
	{
		// A null dir lists the user's tabs, a tab lists its albums, and an album lists its photos.
		// Tabs and albums get their local cache folders created here. Photos get an already cached
		// image or thumb attached, and any missing thumb is queued for download. The list is
		// sorted with fileComparator.
		FileList list = new FileList(dir);
		// The cast comes before the null test; casting null is legal and leaves znrmDir null at
		// the root.
		ZoneramaFileData znrmDir = (ZoneramaFileData) dir;

		if (dir == null)
		{
			ZnrmResponseGetTabs res = getResponse(
					new ZnrmRequestGetTabs(mToken.userId));
			for (Zonerama.Tab tab : res.list)
			{
				ZoneramaFileData file = new ZoneramaFileData(znrmDir, tab);
				// getTabFile creates the tab's cache folder as a side effect.
				file.backingFile = getTabFile(file);
				list.add(file);
			}
		}
		else
			if (znrmDir.parent == null)
			{
				ZnrmResponseGetAlbumsInTab res = getResponse(
						new ZnrmRequestGetAlbumsInTab(znrmDir.id));
				for (Zonerama.Album album : res.list)
				{
					ZoneramaFileData file = new ZoneramaFileData(znrmDir, album);
					getAlbumThumb(file);
					list.add(file);
				}
			}
			else
			{
				ZnrmResponseGetPhotos res = getResponse(
						new ZnrmRequestGetPhotos(znrmDir.id));
				for (Zonerama.Photo photo : res.list)
				{
					ZoneramaFileData file = new ZoneramaFileData(znrmDir, photo);

					// Only an existing cached image is attached; full images are fetched later by
					// downloadImage.
					File fImage = getImageFile(file);
					if (fImage.exists())
						file.backingFile = fImage;

					File fThumb = getThumbFile(file);
					if (fThumb.exists())
						file.thumbFile = fThumb;
					else
					{
						// The flag is set before queueing, and downloadThumb clears it whether the
						// download succeeds or fails.
						file.downloadingThumb = true;
						downloadQueue.sendRequest(512, file, this);
					}

					list.add(file);
				}
			}

		Collections.sort(list, fileComparator);
		return list;
	}

	@Override
	public boolean inRoot()
	{
		// The root is the only fixed place on this disk, so root and home are the same test.
		return mCurDir == null;
	}

	@Override
	public boolean inHome()
	{
		return mCurDir == null;
	}

	@Override
	protected FileData doCd(FileData dest) throws DiskException
	{
		// Changing directory never contacts the server; nulling mList forces the next listing to
		// reload.
		mCurDir = dest;
		mList = null;
		return mCurDir;
	}

	@Override
	protected FileData doCdUp()
	{
		// Walks one level up the parent chain; from a tab this reaches the root, which is null.
		mCurDir = mCurDir.parent;
		mList = null;
		return mCurDir;
	}

	@Override
	protected FileData doCdRoot()
	{
		mCurDir = null;
		mList = null;
		return mCurDir;
	}

	@Override
	public String getWd()
	{
		// At the root the disk's display name stands in for a directory name.
		return mCurDir == null ? ZPS.res.getString(nameResId) : mCurDir.name;
	}

	@Override
	public String getPwd()
	{
		// Returns the disk name whenever the current directory is a tab or an album, and null at
		// the root.
		return mCurDir == null ? null : ZPS.res.getString(nameResId);
	}

	@Override
	public String getPath()
	{
		return mCurDir == null ? null : mCurDir.name;
	}

	@Override
	public String getHomePath()
	{
		return null;
	}

	@Override
	public void downloadImage(FileData file) throws DiskException
	{
		// A photo that already has a cached image is not downloaded again. The image goes to the
		// .jpeg path from getImageFile, and downloadingFile is cleared on both success and
		// failure.
		if (file.backingFile == null)
		{
			ZoneramaFileData znrmFile = (ZoneramaFileData) file;
			File f = getImageFile(znrmFile);
			try
			{
				ZnrmIO.get(znrmFile.urlImage, f);
			}
			catch (DiskException e)
			{
				file.downloadingFile = false;
				throw e;
			}
			file.backingFile = f;
			file.downloadingFile = false;
		}
	}

	@Override
	public void downloadThumb(FileData file) throws DiskException
	{
		// Works for albums as well as photos, because getThumbFile maps each of them to its own
		// .thumb path.
		if (file.thumbFile == null)
		{
			ZoneramaFileData znrmFile = (ZoneramaFileData) file;
			File f = getThumbFile(znrmFile);
			try
			{
				ZnrmIO.get(znrmFile.urlThumb, f);
			}
			catch (DiskException e)
			{
				file.downloadingThumb = false;
				throw e;
			}
			file.thumbFile = f;
			file.downloadingThumb = false;
		}
	}

	@Override
	protected void doRm(FileData file) throws DiskException
	{
		// The server object is deleted first, so a failed request leaves the local cache
		// untouched. A tab or album then loses its whole cache folder through ioQueue, and a photo
		// loses its cached image and thumb.
		ZoneramaFileData znrmFile = (ZoneramaFileData) file;
		if (znrmFile.parent == null)
		{
			getResponse(new ZnrmRequestDeleteTab(znrmFile.id));
			DiskLocal.deleteDir(file.backingFile, ioQueue);
		}
		else
			if (znrmFile.isDir)
			{
				getResponse(new ZnrmRequestDeleteAlbum(znrmFile.id));
				DiskLocal.deleteDir(file.backingFile, ioQueue);
			}
			else
			{
				getResponse(new ZnrmRequestDeletePhoto(znrmFile.id));
				DiskLocal.deleteFile(file.backingFile);
				DiskLocal.deleteFile(file.thumbFile);
			}
		// The deleted node's cache and its parent's listing are both invalidated; for a tab the
		// parent is null, which stands for the root listing.
		invalidateCache(file);
		invalidateDir(znrmFile.parent);
	}

	@Override
	protected void doCp(Disk srcDisk, FileData srcFile, FileData dest)
			throws DiskException
	{
		ZoneramaFileData znrmDest = (ZoneramaFileData) dest;

		// A null destination is the root, which holds only tabs and cannot take copies.
		if (znrmDest == null)
			throw new DiskException(R.string.ze_cproot);

		// A directory may only be copied into a tab, where it becomes a new album, and a file only
		// into an album. Example: copying a folder Trip into a tab creates album Trip and uploads
		// its files, while copying it into an album throws de_cpdirdir.
		if (srcFile.isDir)
		{
			if (znrmDest.parent != null)
				throw new DiskException(R.string.de_cpdirdir);
			copyDir(srcDisk, srcFile, znrmDest);
		}
		else
		{
			if (znrmDest.parent == null)
				throw new DiskException(R.string.ze_cpfiletab);
			copyFile(srcDisk, srcFile, znrmDest.id);
		}

		invalidateDir(dest);
	}

	private String copyFile(Disk srcDisk, FileData srcFile, String destDirId)
			throws DiskException
	{
		// The upload reads a local file, so a source without one is first downloaded by its own
		// disk.
		if (srcFile.backingFile == null)
			srcDisk.downloadImage(srcFile);
		// No cookie, key or license is sent; the new photo goes into destDirId and its server id
		// is returned.
		String photoId = uploadFile(null, destDirId, null, srcFile.backingFile,
				srcFile.name, null, null);
		return photoId;
	}

	private void copyDir(Disk srcDisk, FileData srcFile, ZoneramaFileData destDir)
			throws DiskException
	{
		// The album is created before any file is uploaded, so an error midway leaves the album
		// and the photos uploaded so far in place.
		String dirId = mkDirAlbum(srcFile.name, destDir);

		FileList files = srcDisk.doLs(srcFile);
		if (files.size() != 0)
			for (FileData file : files)
			{
				// stop when the I/O queue has been interrupted
				if (ioQueue.IRQ)
					throw new DiskException(R.string.de_irq);

				// Albums cannot nest, so any subdirectory in the source stops the copy.
				if (file.isDir)
					throw new DiskException(R.string.de_cpdirdir);
				copyFile(srcDisk, file, dirId);
			}
	}

	@Override
	protected void doMv(Disk srcDisk, FileData srcFile, FileData dest)
			throws DiskException
	{
		// A move between disks is a copy followed by deleting the source, so a failed copy leaves
		// the source intact.
		if (srcDisk != this)
		{
			doCp(srcDisk, srcFile, dest);
			srcDisk.doRm(srcFile);
		}
		else
		{
			ZoneramaFileData znrmDest = (ZoneramaFileData) dest;

			if (znrmDest == null)
				throw new DiskException(R.string.ze_cproot);

			invalidateCache(srcFile);

			if (srcFile.isDir)
			{
				if (znrmDest.parent != null)
					throw new DiskException(R.string.de_cpdirdir);

				// moving an album to another tab is not supported
				throw new DiskException(R.string.de_cpmv);
			}
			else
			{
				if (znrmDest.parent == null)
					throw new DiskException(R.string.ze_cpfiletab);

				// Photos move server-side by id, so nothing is downloaded or uploaded again.
				getResponse(new ZnrmRequestMovePhotos(((ZoneramaFileData) srcFile).id,
						znrmDest.id));
			}

			invalidateDir(dest);
		}
	}

	@Override
	protected void doMkdir(String name, FileData destDir) throws DiskException
	{
		// A null destination creates a tab, a tab creates an album, and an album is refused
		// because albums cannot nest.
		if (destDir == null)
			getResponse(new ZnrmRequestCreateTab(name));
		else
		{
			if (((ZoneramaFileData) destDir).parent != null)
				throw new DiskException(R.string.de_cpdirdir);

			mkDirAlbum(name, (ZoneramaFileData) destDir);
		}
		invalidateDir(destDir);
	}
	
	private String mkDirAlbum(String name, ZoneramaFileData destTab)
			throws DiskException
	{
		ZnrmResponseCreateAlbum res = getResponse(
				new ZnrmRequestCreateAlbum(destTab.id, name));
		// The new album's server id is returned so copyDir can upload into it straight away.
		return res.album.id;
	}

	@Override
	protected void doRename(FileData file, String name) throws DiskException
	{
		ZoneramaFileData znrmFile = (ZoneramaFileData) file;
		// The node's depth selects a tab, album or photo update; the parent listing is invalidated
		// afterwards because the name shown there changed.
		if (znrmFile.parent == null)
			getResponse(new ZnrmRequestUpdateTab(znrmFile.id, name));
		else
			if (znrmFile.isDir)
				getResponse(new ZnrmRequestUpdateAlbum(znrmFile.id, name));
			else
				getResponse(new ZnrmRequestUpdatePhoto(znrmFile.id, name));
		invalidateDir(znrmFile.parent);
	}

	@Override
	protected void doRotate(FileData file, int rotate) throws DiskException
	{
		ZoneramaFileData znrmFile = (ZoneramaFileData) file;
		
		// keep bit 4, turn the lower two bits by the rotation step
		int orientation = file.orientation;
		// Example: orientation 5 turned by 3 gives 4 | ((1 + 3) % 4) = 4, and orientation 2 turned
		// by 1 gives 0 | 3 = 3.
		orientation = (orientation & 4) | (((orientation & 3) + rotate) % 4);

		// The server takes the new orientation as a decimal string.
		getResponse(new ZnrmRequestRotatePhoto(znrmFile.id, Integer.toString(orientation)));
		
		// Deleting the cached album thumb and the photo's own thumb and image makes doLs find them
		// missing and fetch fresh copies.
		invalidateCache(znrmFile.parent);
		if (znrmFile.parent.thumbFile != null)
			znrmFile.parent.thumbFile.delete();
		
		invalidateCache(file);
		if (file.thumbFile != null)
			file.thumbFile.delete();
		if (file.backingFile != null)
			file.backingFile.delete();
		
		invalidateDir(znrmFile.parent);
	}

	/**
	 * Every upload goes through this single request. An album id adds a new photo, a photo id
	 * replaces an existing one, and a cookie and key serve uploadSeparately. The photo id from the
	 * response is returned.
	 */
	private String uploadFile(String cookie, String albId, String photId,
			File file, String name, String key, Zonerama.License license)
			throws DiskException
	{
		ZnrmResponseUpload res = getResponse(
				new ZnrmRequestUpload(cookie, albId, photId, file, name, key, license));
		return res.photoId;
	}

	public void uploadSeparately(String cookie, String name, File file, String key)
			throws DiskException
	{
		// Neither an album nor a photo id is given; the cookie is the kind getUploadCookie
		// produces.
		uploadFile(cookie, null, null, file, name, key, null);
	}

	@Override
	protected FileData saveImageData(File newData, FileData dest) throws DiskException
	{
		ZoneramaFileData znrmDest = (ZoneramaFileData) dest;
		// Passing the photo id replaces that photo's image on the server instead of creating a new
		// photo.
		uploadFile(null, null, znrmDest.id, newData,
				znrmDest.name, null, new Zonerama.License());

		// The photo's metadata is fetched again so the returned node carries the server's current
		// values.
		ZnrmResponseGetPhoto resPhoto = getResponse(new ZnrmRequestGetPhoto(znrmDest.id));

		invalidateCache(znrmDest);
		if (znrmDest.thumbFile != null)
			znrmDest.thumbFile.delete();
		if (znrmDest.backingFile != null)
			znrmDest.backingFile.delete();
		
		invalidateDir(znrmDest.parent);

		return new ZoneramaFileData((ZoneramaFileData) znrmDest.parent, resPhoto.photo);
	}

	@Override
	protected FileData saveImageDataTo(FileData src, File newData, FileData dest)
			throws DiskException
	{
		// save new photo to dest album
		ZoneramaFileData znrmDest = (ZoneramaFileData) dest;
		// Uploaded as a new photo under the source's name, and the returned id is used to fetch
		// the new photo.
		String id = uploadFile(null, znrmDest.id, null, newData,
				src.name, null, new Zonerama.License());

		// get the new photo to return
		ZnrmResponseGetPhoto resPhoto = getResponse(new ZnrmRequestGetPhoto(id));

		invalidateDir(dest);

		return new ZoneramaFileData(znrmDest, resPhoto.photo);
	}

	public boolean requestResetPassword(String email) throws DiskException
	{
		// Always returns true; a failed request surfaces as a DiskException from getResponse.
		getResponse(new ZnrmRequestResetPwd(email));
		return true;
	}

	public boolean requestRegisterNewUser(String email) throws DiskException
	{
		// Always returns true; a failed request surfaces as a DiskException from getResponse.
		getResponse(new ZnrmRequestCreateAccount(email));
		return true;
	}

	public List<String> listUploads() throws DiskException
	{
		// unique keys of the photos in the uploads album
		ZnrmResponseGetAlbumUploads resAlbum = getResponse(
				new ZnrmRequestGetAlbumUploads());
		// Two requests are needed: the first finds the uploads album, and the second lists the
		// unique keys of the photos in it.
		ZnrmResponseGetUniqueKeys resPhotos = getResponse(
				new ZnrmRequestGetUniqueKeys(resAlbum.album.id));

		return resPhotos.list;
	}

	public String getUploadCookie() throws DiskException
	{
		// The guid from SaveLogin is exchanged through LoginByGuid for the session cookie that
		// uploadSeparately accepts.
		ZnrmResponseSaveLogin resSaveLogin = getResponse(new ZnrmRequestSaveLogin());
		ZnrmResponseLoginByGuid resLoginByGuid = getResponse(
				new ZnrmRequestLoginByGuid(resSaveLogin.guid));
		return resLoginByGuid.sessionCookie;
	}

	// -------------------- Favorites --------------------

	private static final DirId FAV_ROOT = new DirId(ZoneramaFavorite.TYPE_ROOT, null);
	/**
	 * Keyed by DirId so each directory has at most one favorite. Entries must be removed under
	 * their old key before their type or dirId changes.
	 */
	private Map<DirId, ZoneramaFavorite> mFavMap;

	@Override
	protected void initFavorites()
	{
		mFavMap = new HashMap<DirId, DiskZonerama.ZoneramaFavorite>();
	}

	@Override
	protected void deleteAllFavorites()
	{
		// Each favorite's preference keys are removed before the map is emptied.
		for (Favorite fav : mFavMap.values())
			fav.delete();
		mFavMap.clear();
	}

	@Override
	protected Set<String> loadDefaultFavorites()
	{
		// Only one favorite is stored, under prefix 1, with type TYPE_CLOUD and no directory id;
		// resolveFavorite turns it into a tab favorite the first time it is opened. The set
		// returned holds the stored prefixes.
		Set<String> favIds = new TreeSet<String>();

		favIds.add("1");
		ZoneramaFavorite fav = new ZoneramaFavorite("1");
		fav.name = "Cloud";
		fav.pos = 2;
		fav.type = ZoneramaFavorite.TYPE_CLOUD;
		fav.dirId = null;
		fav.save();

		return favIds;
	}

	@Override
	protected boolean loadFavorite(String prefIx)
	{
		ZoneramaFavorite fav = new ZoneramaFavorite(prefIx);
		// Entries missing a type or a name fail to load and are not indexed.
		if (!fav.load())
			return false;
		else
		{
			mFavMap.put(new DirId(fav), fav);
			return true;
		}
	}

	@Override
	protected void addFavoritesTo(List<Favorite> list)
	{
		list.addAll(mFavMap.values());
	}

	@Override
	protected Favorite getFavorite(FileData dir)
	{
		Favorite favorite;
		// The directory's depth builds the lookup key; a node below album level throws, and null
		// is returned when no favorite exists.
		if (dir == null)
			favorite = mFavMap.get(FAV_ROOT);
		else
		{
			ZoneramaFileData znrmDir = (ZoneramaFileData) dir;
			if (dir.parent == null)
				favorite = mFavMap.get(new DirId(ZoneramaFavorite.TYPE_TAB, znrmDir.id));
			else
				if (dir.parent.parent == null)
					favorite = mFavMap.get(
							new DirId(ZoneramaFavorite.TYPE_ALBUM, znrmDir.id));
				else
					throw new IllegalArgumentException();
		}
		return favorite;
	}
	
	public Favorite getMobilePhotosFavorite()
	{
		// Built fresh on each call and neither saved nor indexed, so it always resolves to
		// whatever album the server currently reports as the uploads album.
		ZoneramaFavorite fav = new ZoneramaFavorite("0");
		fav.type = ZoneramaFavorite.TYPE_UPLOADS;
		return fav;
	}

	@Override
	protected FileData resolveFavorite(Favorite favorite) throws DiskException
	{
		FileData dir = null;
		ZoneramaFavorite znrmFav = (ZoneramaFavorite) favorite;
		// Albums are returned with their tab as parent, fetched from the server, so the depth
		// tests in the other methods still hold.
		switch (znrmFav.type)
		{
		case ZoneramaFavorite.TYPE_ROOT:
			dir = null;
			break;
		case ZoneramaFavorite.TYPE_TAB:
			ZnrmResponseGetTab tabResponse = getResponse(
					new ZnrmRequestGetTab(znrmFav.dirId));
			dir = new ZoneramaFileData(null, tabResponse.tab);
			break;
		case ZoneramaFavorite.TYPE_ALBUM:
			ZnrmResponseGetAlbum albumResponse = getResponse(
					new ZnrmRequestGetAlbum(znrmFav.dirId));
			tabResponse = getResponse(new ZnrmRequestGetTab(
					albumResponse.album.tabId));
			dir = new ZoneramaFileData(
					new ZoneramaFileData(null, tabResponse.tab), albumResponse.album);
			break;
		case ZoneramaFavorite.TYPE_CLOUD:
			ZnrmResponseGetAlbumUploads uploadsResponse = getResponse(
					new ZnrmRequestGetAlbumUploads());
			tabResponse = getResponse(new ZnrmRequestGetTab(uploadsResponse.album.tabId));

			// The entry is removed while its key still reflects TYPE_CLOUD, then saved and
			// re-indexed as a TYPE_TAB favorite for the uploads tab, so later resolutions skip
			// this lookup.
			mFavMap.remove(new DirId(znrmFav));
			znrmFav.type = ZoneramaFavorite.TYPE_TAB;
			znrmFav.dirId = tabResponse.tab.id;
			znrmFav.save();
			mFavMap.put(new DirId(znrmFav), znrmFav);

			dir = new ZoneramaFileData(null, tabResponse.tab);
			break;
		case ZoneramaFavorite.TYPE_UPLOADS:
			uploadsResponse = getResponse(new ZnrmRequestGetAlbumUploads());
			tabResponse = getResponse(new ZnrmRequestGetTab(uploadsResponse.album.tabId));
			dir = new ZoneramaFileData(
					new ZoneramaFileData(null, tabResponse.tab),
					uploadsResponse.album);
			break;
		default:
			throw new IllegalArgumentException();
		}
		return dir;
	}
	
	@Override
	protected void deleteFavorite(Favorite favorite)
	{
		super.deleteFavorite(favorite);
		// The key comes from the favorite's current type and dirId, which must match the ones it
		// was indexed under.
		mFavMap.remove(new DirId((ZoneramaFavorite) favorite));
	}

	@Override
	protected Favorite createFavorite(FileData dir, String name)
	{
		// The counter is incremented before the duplicate check, so a rejected favorite still uses
		// up an id.
		ZoneramaFavorite fav = new ZoneramaFavorite(Integer.toString(++mFavMaxId));

		if (dir == null)
		{
			// A null name falls back to the disk name at the root and to the directory name
			// elsewhere.
			fav.name = name == null ? ZPS.res.getString(nameResId) : name;
			fav.type = ZoneramaFavorite.TYPE_ROOT;
			fav.dirId = null;
		}
		else
		{
			fav.name = name == null ? dir.name : name;
			if (dir.parent == null)
			{
				fav.type = ZoneramaFavorite.TYPE_TAB;
				fav.dirId = ((ZoneramaFileData) dir).id;
			}
			else
				if (dir.parent.parent == null)
				{
					fav.type = ZoneramaFavorite.TYPE_ALBUM;
					fav.dirId = ((ZoneramaFileData) dir).id;
				}
				else
					throw new IllegalArgumentException();
		}

		// If a favorite for the same directory already exists, nothing is stored and null is
		// returned to the caller.
		if (mFavMap.containsKey(new DirId(fav)))
			return null;
		fav.save();
		mFavMap.put(new DirId(fav), fav);
		return fav;
	}

	// -------------------- Files --------------------

	private static class ZoneramaFileData extends FileData
	{
		/**
		 * Built by getThumbUrl from the server's URL pattern; set for albums and photos, but never
		 * for tabs.
		 */
		private String urlThumb;
		/**
		 * Set only for photos and used by downloadImage.
		 */
		private String urlImage;
		/**
		 * The server id, which also names the node's local cache folder or file.
		 */
		private String id;

		private ZoneramaFileData(ZoneramaFileData parent, String id, String name,
				boolean isDir, long timeZnrm, int children, int pos)
		{
			// No backing or thumb file is given here; doLs and the download methods attach them
			// later.
			super(parent, name, isDir, timeZnrm, null, null);
			this.childCount = children;
			this.id = id;
			this.pos = pos;
		}

		ZoneramaFileData(ZoneramaFileData parent, Zonerama.Tab tab)
		{
			// Tabs get a child count of 0, and their onCloud flag comes from the server.
			this(parent, tab.id, tab.name, true, tab.timestamp, 0, tab.pos);
			onCloud = tab.cloud;
		}

		ZoneramaFileData(ZoneramaFileData parent, Zonerama.Album album)
		{
			this(parent, album.id, album.name, true, album.timestamp, album.photos, album.pos);
			urlThumb = DiskZonerama.getThumbUrl(album.urlPattern);
			// Albums inherit onCloud from their tab, which canMkdirHere and canPasteHere consult
			// through the current directory.
			onCloud = parent == null ? false : parent.onCloud;
		}

		ZoneramaFileData(ZoneramaFileData parent, Zonerama.Photo photo)
		{
			this(parent, photo.id, photo.name, false, photo.timestamp, 0, photo.pos);
			urlThumb = DiskZonerama.getThumbUrl(photo.urlPattern);
			urlImage = photo.urlImage;
			orientation = photo.orientation;
			// A name that isImage rejects gets .jpg appended; for example, Sunset becomes
			// Sunset.jpg.
			if (!isImage(name))
				name = name + ".jpg";
		}
	}

	private static String getThumbUrl(String urlPattern)
	{
		// Both size placeholders get ZPS.sizeThumb, so thumbs are requested as squares.
		return urlPattern
				.replace("{width}", Integer.toString(ZPS.sizeThumb))
				.replace("{height}", Integer.toString(ZPS.sizeThumb))
				.replace("{flags}", "16");
	}

	private File getThumbFile(ZoneramaFileData file) throws DiskException
	{
		// Album thumb: storage/tabId/albumId/.thumb. Photo thumb:
		// storage/tabId/albumId/photoId.thumb. Example: photo p7 in album a3 of tab t1 maps to
		// t1/a3/p7.thumb. Folders are created as needed, and a failure to create them throws
		// de_write.
		if (file.parent == null)
			throw new IllegalArgumentException("Tabs cannot have thumbs!");

		File thumb;
		if (file.parent.parent == null)
		{
			File dir = new File(new File(mStorageDir, ((ZoneramaFileData) file.parent).id),
					file.id);
			if (!dir.exists() && !dir.mkdirs())
				throw new DiskException(R.string.de_write);
			thumb = new File(dir, ".thumb");
		}
		else
		{
			File dir = new File(new File(mStorageDir,
					((ZoneramaFileData) file.parent.parent).id),
					((ZoneramaFileData) file.parent).id);
			if (!dir.exists() && !dir.mkdirs())
				throw new DiskException(R.string.de_write);
			thumb = new File(dir, file.id + ".thumb");
		}

		return thumb;
	}

	private File getImageFile(ZoneramaFileData file) throws DiskException
	{
		// Needs a photo, two levels below a tab; the image goes to
		// storage/tabId/albumId/photoId.jpeg.
		File dir = new File(new File(mStorageDir, ((ZoneramaFileData) file.parent.parent).id),
				((ZoneramaFileData) file.parent).id);
		if (!dir.exists() && !dir.mkdirs())
			throw new DiskException(R.string.de_write);
		return new File(dir, file.id + ".jpeg");
	}

	private File getAlbumFile(ZoneramaFileData file) throws DiskException
	{
		// Creates storage/tabId/albumId if needed and returns that folder.
		File dir = new File(new File(mStorageDir, ((ZoneramaFileData) file.parent).id),
				file.id);
		if (!dir.exists() && !dir.mkdirs())
			throw new DiskException(R.string.de_write);
		return dir;
	}

	private File getTabFile(ZoneramaFileData file) throws DiskException
	{
		// Creates storage/tabId if needed and returns that folder.
		File dir = new File(mStorageDir, file.id);
		if (!dir.exists() && !dir.mkdirs())
			throw new DiskException(R.string.de_write);
		return dir;
	}

	private void getAlbumThumb(ZoneramaFileData file) throws DiskException
	{
		// The album's backing file is its cache folder, which doRm hands to deleteDir. The thumb
		// is attached if cached, and otherwise queued for download.
		file.backingFile = getAlbumFile(file);
		File fThumb = getThumbFile(file);
		if (fThumb.exists())
			file.thumbFile = fThumb;
		else
		{
			file.downloadingThumb = true;
			downloadQueue.sendRequest(512, file, this);
		}
	}

	// -------------------- Internals --------------------

	private boolean mMounted = false;
	/**
	 * Null while logged out. doLogin returns early while it is set, and doLogout clears it.
	 */
	private ZoneramaToken mToken = null;
	/**
	 * Kept through logout, so logging back in as the same user keeps the current directory.
	 */
	private String mLastAccId = null;
	private AccountManager mAM;

	/**
	 * Carries the Account alongside the token so relogin and doLogout can reach it.
	 */
	private static class ZoneramaToken extends ZnrmServer.ZnrmToken
	{
		public Account account;
		public ZoneramaToken(Account acc, String authToken, String userId)
		{
			super(authToken, userId);
			account = acc;
		}
	}

	private static class DirId
	{
		private int type;
		private String id;

		DirId(int type, String id)
		{
			this.type = type;
			// A null id becomes 0, so root and cloud keys can hash and compare; for example,
			// FAV_ROOT equals DirId(TYPE_ROOT, "0").
			this.id = (id == null) ? "0" : id;
		}

		DirId(ZoneramaFavorite favorite)
		{
			this(favorite.type, favorite.dirId);
		}

		@Override
		public int hashCode()
		{
			// Built from the same two fields as equals, so equal keys hash alike.
			return type + id.hashCode();
		}

		@Override
		public boolean equals(Object o)
		{
			DirId other = (DirId) o;
			return type == other.type && id.equals(other.id);
		}
	}

	/**
	 * Non-static so redirectTo can re-index itself in mFavMap. The type codes are stored in
	 * preferences as integers.
	 */
	private class ZoneramaFavorite extends Favorite
	{
		public static final int TYPE_MISSING = -1;
		public static final int TYPE_ROOT = 0;
		public static final int TYPE_TAB = 1;
		public static final int TYPE_ALBUM = 2;
		public static final int TYPE_CLOUD = 3;
		public static final int TYPE_UPLOADS = 4;

		public int type;
		public String dirId;

		ZoneramaFavorite(String prefIx)
		{
			super(prefIx);
		}

		@Override
		protected boolean load()
		{
			// Each favorite uses four keys under its prefix; for example, prefix 1 uses 1_name,
			// 1_pos, 1_type and 1_id.
			name = ZPS.prefs.getString(prefIx + "_name", null);
			pos = ZPS.prefs.getInt(prefIx + "_pos", 0);
			// An absent type reads as TYPE_MISSING, which makes load fail.
			type = ZPS.prefs.getInt(prefIx + "_type", TYPE_MISSING);
			dirId = ZPS.prefs.getString(prefIx + "_id", null);
			return type != TYPE_MISSING && name != null;
		}

		@Override
		protected void save()
		{
			ZPS.prefs.edit()
					.putString(prefIx + "_name", name)
					.putInt(prefIx + "_pos", pos)
					.putInt(prefIx + "_type", type)
					.putString(prefIx + "_id", dirId)
					.commit();
		}

		@Override
		protected void delete()
		{
			ZPS.prefs.edit()
					.remove(prefIx + "_name")
					.remove(prefIx + "_pos")
					.remove(prefIx + "_type")
					.remove(prefIx + "_id")
					.commit();
		}

		@Override
		protected void redirectTo(FileData dir)
		{
			// The old key must be removed before type and dirId change; otherwise a stale entry
			// would remain in the map.
			mFavMap.remove(new DirId(this));

			if (dir == null)
			{
				type = TYPE_ROOT;
				dirId = null;
			}
			else
				if (dir.parent == null)
				{
					type = TYPE_TAB;
					dirId = ((ZoneramaFileData) dir).id;
				}
				else
					if (dir.parent.parent == null)
					{
						type = TYPE_ALBUM;
						dirId = ((ZoneramaFileData) dir).id;
					}
					else
						throw new IllegalArgumentException();

			save();
			mFavMap.put(new DirId(this), this);
		}
	}

	private <TREQ extends ZnrmRequest, TRES extends ZnrmResponse> TRES getResponse(
			TREQ request) throws DiskException
	{
		// The caller's assignment target fixes TRES through an unchecked cast, so a mismatched
		// response type fails with ClassCastException at the call site.
		TRES response = (TRES) request.execute();
		// After an auth error, relogin runs and the same request is retried once. A second auth
		// error logs out and throws de_login. A failed relogin has already logged out and rethrows
		// its own exception.
		if (response.authError)
		{
			relogin();
			response = (TRES) request.execute();
			if (response.authError)
			{
				doLogout();
				throw new DiskException(R.string.de_login);
			}
		}
		return response;
	}
}
