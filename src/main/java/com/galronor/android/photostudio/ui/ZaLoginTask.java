/*
 * Checks the Zoner account in the background and reports the outcome on the main thread through
 * OnLoginFinishedListener. doInBackground asks for account details, and when there are some it
 * downloads the user's avatar into a per-email file under the storage root. The details map then
 * carries the avatar file path. onPostExecute hands the result, the details and any ZException to
 * the listener.
 */
package com.galronor.android.photostudio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.galronor.android.library.account.auth.ZonerAccount;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class ZaLoginTask extends AsyncTask<Void, Void, Boolean> {

    public interface OnLoginFinishedListener {
        void onLoginFinished(boolean success, Map<String, String> details, ZException e);
    }

    private Context mCtx;
    private Activity mAct;
    private OnLoginFinishedListener mOnLoginFinishedListener;
    /**
     * Set only when getAccountDetails throws; both results stay null when no account is logged in,
     * so a listener can tell the two false cases apart.
     */
    private ZException mResultException;
    private Map<String, String> mResultDetails;

    public ZaLoginTask(Context context, Activity act, OnLoginFinishedListener listener) {
        mCtx = context;
        mAct = act;
        mOnLoginFinishedListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            ZonerAccount za = ZonerAccount.getInstance(mCtx);
            mResultDetails = za.getAccountDetails(mAct);

            // A null map means no account is logged in, which is reported as false with no
            // exception.
            if (mResultDetails == null) {
                return false; // no account logged
            } else {
                getAvatar(za);
                return true; // success
            }
        } catch (ZException e) {
            mResultException = e;
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // With no listener the result is simply dropped.
        if (mOnLoginFinishedListener == null) {
            return;
        }
        mOnLoginFinishedListener.onLoginFinished(result, mResultDetails, mResultException);
    }

    private void getAvatar(ZonerAccount za) {
        try {
            String email = mResultDetails.get("__Email");
            if (email == null || email.length() < 1) {
                return;
            }

            /* get Avatar structure */
            File storeDir = FileUtils.getStorageRoot();
            File avatarsDir = new File(storeDir, "avatars");
            avatarsDir.mkdirs();
            // The file is named after the email, so each account keeps its own avatar.
            File avatarPath = new File(avatarsDir, email);

            /* check if avatar changed from before */
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
            final String prefAvatarChanged = "za_avatar_changed";
            prefs.edit().remove(prefAvatarChanged);
            String oldVal = prefs.getString(prefAvatarChanged, null);
            // The account's "User.Avatar.Changed" value acts as a version marker; a missing value
            // counts as an empty string so it can be compared and stored.
            String newVal = mResultDetails.get("User.Avatar.Changed");
            newVal = newVal == null ? "" : newVal;

            /* get avatar from internet */
            if (!avatarPath.exists() || oldVal == null || !oldVal.equals(newVal)) {
                byte[] bytes = za.getAvatar(mAct, 150, 150);
                if (bytes != null) {
                    FileOutputStream out = new FileOutputStream(avatarPath);
                    try {
                        out.write(bytes);
                    } finally {
                        out.close();
                    }
                    // The marker is saved only after the bytes are written, so a failed write
                    // leads to a new download next time.
                    prefs.edit().putString(prefAvatarChanged, newVal).commit();
                }
            }

            /* add to details bundle */
            mResultDetails.put("__AvatarPath", avatarPath.getAbsolutePath());
        } catch (Exception e) {
            // failing to get the avatar is ignored
        }
    }

}
