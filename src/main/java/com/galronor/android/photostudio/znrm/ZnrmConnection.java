/*
 * Wraps requests to the remote service: it keeps one login token, sends requests through
 * getResponse and exposes account, upload, listing and deletion calls plus the per-user sync
 * database. login fills mToken, reusing it while the account name matches and the server still
 * accepts it; getResponse runs a request and, on an authentication error, calls relogin, which
 * clears the token, logs in again and retries once. getSyncToken logs in directly without touching
 * mToken and captures the cookie for uploads.
 */
package com.galronor.android.photostudio.znrm;

import android.app.Activity;
import android.content.Context;

import com.galronor.android.library.account.auth.ZonerAccount;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.io.FileUtils;
import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.znrm.soap.ZnrmIO;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequest;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestActivate;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestDeletePhotos;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestGetAlbumUploads;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestGetPhotos;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestGetValidDomain;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestGetValidFullName;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestLoginZA;
import com.galronor.android.photostudio.znrm.soap.ZnrmRequestUpload;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponse;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetAlbumUploads;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetPhotos;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetValidDomain;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseGetValidFullName;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseLoginZA;
import com.galronor.android.photostudio.znrm.soap.ZnrmResponseUpload;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

public class ZnrmConnection {

    /**
     * Default time zone offset from UTC in milliseconds at construction, daylight saving included;
     * static, so each new instance overwrites it.
     */
    public static int mTimeOffset;

    /**
     * Null when logged out; login and relogin replace it.
     */
    public ZnrmServer.ZnrmToken mToken;

    public class SyncToken {
        public String uploadCookie;

        public String userId;

        private SyncToken(String cookie, String userId) {
            this.uploadCookie = cookie;
            this.userId = userId;
        }
    }

    public ZnrmConnection(Context ctx) {
        // Calculate time offset
        mTimeOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    public boolean loggedIn() {
        return mToken != null;
    }

    public void logout() {
        ZnrmIO.setCookie(null);
        mToken = null;
    }

    /**
     * Create new token with current user credentials (need internet access).
     * 
     * @return New token.
     * @throws ZException
     */
    private synchronized ZnrmServer.ZnrmToken relogin() throws ZException {
        // Reset token
        mToken = null;

        // Login, there always should be credentials when this function is
        // executed.
        String userId = login(null);
        // login(null) returns null when the account state is undetermined or no name or password
        // is stored, which becomes a login error here.
        if (userId == null) {
            throw new ZException(R.string.de_login);
        }

        return mToken;
    }

    /**
     * Login to Zonerama with the ZonerAccount credentials.
     * 
     * @param activity Activity.
     * 
     * @return User's ZNRM Id.
     */
    public synchronized String login(Activity activity) throws ZException {
        ZonerAccount mgr = ZonerAccount.getInstance(Globals.ctx);
        Boolean hasZonerama = mgr.hasZonerama(activity);
        if (hasZonerama == null) {
            // user canceled, or loading
            return null;
        }
        else if (hasZonerama == false) {
            // user has not active zonerama
            throw new ZException(R.string.de_noznrm);
        }

        String accName = mgr.getAccName(activity);
        String accPass = mgr.getAccPass(activity);
        if (accName == null || accPass == null) {
            return null;
        }

        // A new token is fetched only when none exists, the account name changed, or the server
        // rejects the current one; isValid itself sends a request, so each login with an existing
        // token contacts the server.
        if (mToken == null || !mToken.accName.equals(accName) || !ZnrmServer.isValid(mToken)) {
            mToken = ZnrmServer.getNewToken(accName, accPass);
        }

        // Saved so getAccountSyncStorage can fall back to it when called with a null id.
        Globals.prefs.edit().putString("prefZoneramaLastId", mToken.userId).commit();

        return mToken.userId;
    }

    /**
     * Send request to Zonerama, handle error codes.
     * 
     * @param req Request.
     * @return Response
     * @throws ZException
     */
    @SuppressWarnings("unchecked")
    public <TREQ extends ZnrmRequest, TRES extends ZnrmResponse> TRES getResponse(TREQ req) throws ZException {
        // Only one retry: a second authentication error after relogin fails with a login error
        // instead of looping. The cast to TRES is unchecked, so a caller expecting the wrong
        // response type gets a ClassCastException at its assignment.
        ZnrmResponse res = req.execute();

        // Authentication error
        if (res.authError) {
            // Recreate token
            relogin();

            // Repeat
            res = req.execute();

            // Fatal error
            if (res.authError) {
                throw new ZException(R.string.de_login);
            }
        }

        return (TRES) res;
    }

    /**
     * Activate Zonerama for ZonerAccount.
     */
    public void activateForZA(String accName, String accPass, String accEmail, String actCode) throws ZException {
        getResponse(new ZnrmRequestActivate(accName, accPass, accEmail, actCode));
    }

    /**
     * Get recommended total domain based on passed string.
     * 
     * @param baseDomain Desired domain.
     * @return Domain.
     */
    public String getSuggestedDomain(String baseDomain) throws ZException {
        ZnrmResponseGetValidDomain res = getResponse(new ZnrmRequestGetValidDomain(baseDomain));
        return res.domain;
    }

    /**
     * Get correct full name based on passed string.
     * 
     * @param desiredName Desired full name.
     * @return Full name.
     */
    public String getSuggestedFullName(String desiredName) throws ZException {
        ZnrmResponseGetValidFullName res = getResponse(new ZnrmRequestGetValidFullName(desiredName));
        return res.fullName;
    }

    public SyncToken getSyncToken(String email, String password) throws ZException {
        // No retry and no change to mToken; the cookie read right after this login becomes the
        // upload cookie.
        ZnrmResponseLoginZA res = new ZnrmRequestLoginZA(email, password).execute();
        if (res.authError) {
            throw new ZException(R.string.de_login);
        }
        return new SyncToken(ZnrmIO.getCookie(), res.userId);
    }

    public List<Zonerama.Photo> listUploadedPhotos() throws ZException {
        ZnrmResponseGetAlbumUploads res = getResponse(new ZnrmRequestGetAlbumUploads());
        // The first request finds the uploads album, the second lists that album's photos.
        ZnrmResponseGetPhotos res2 = getResponse(new ZnrmRequestGetPhotos(res.album.id));
        return res2.list;
    }

    public String uploadSeparately(String cookie, String fileName, File file, String description, String photoId)
            throws ZException {
        ZnrmResponseUpload res = getResponse(new ZnrmRequestUpload(cookie, null, photoId, file, fileName, description, null));
        // Falls back to the sent photoId when the response has none, so a re-upload keeps its id.
        return res.photoId != null ? res.photoId : photoId;
    }

    public void deletePhotos(List<String> photoIds) throws ZException {
        getResponse(new ZnrmRequestDeletePhotos(photoIds));
    }

    /**
     * Opens sync_mp.db under sync/<userId> in the storage root, creating directories as needed. A
     * null userId falls back to the id saved by login; null is returned when no id is known, the
     * storage root fails or loading fails.
     */
    public ZnrmSyncStorage getAccountSyncStorage(String userId) {
        // Last zoneramaId
        if (userId == null) {
            userId = Globals.prefs.getString("prefZoneramaLastId", null);
            if (userId == null) {
                return null;
            }
        }

        // Get sync dir
        File syncDir;
        try {
            syncDir = new File(new File(FileUtils.getStorageRoot(), "sync"), userId);
        }
        catch (ZException e) {
            return null;
        }
        syncDir.mkdirs();

        // Get database file
        File dbFile = new File(syncDir, "sync_mp.db");

        ZnrmSyncStorage sync = new ZnrmSyncStorage();
        try {
            sync.load(dbFile);
        }
        catch (ZException e) {
            return null;
        }

        return sync;
    }

}
