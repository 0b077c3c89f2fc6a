/*
 * Keeps one process-wide login for the app and runs account requests with it. Each public query
 * first makes sure a ZaToken is cached. It logs in through AccountManager with the last used
 * account, saved in shared preferences under "za_lastacc", or adds a new account when none exists.
 * Requests are built from the token by a ZaRequestBuilder and run through getResponse; on an auth
 * error it invalidates the token, clears the stored password and logs in again before retrying
 * once. A null Activity allows no login screen, so such calls return null (or false) when a login
 * would need the user.
 */
package com.galronor.android.library.account.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.galronor.android.library.account.R;
import com.galronor.android.library.account.soap.ZaRequest;
import com.galronor.android.library.account.soap.ZaRequestGetAvatar;
import com.galronor.android.library.account.soap.ZaRequestGetDetails;
import com.galronor.android.library.account.soap.ZaRequestGetServiceUsageState;
import com.galronor.android.library.account.soap.ZaResponse;
import com.galronor.android.library.account.soap.ZaResponseGetAvatar;
import com.galronor.android.library.account.soap.ZaResponseGetDetails;
import com.galronor.android.library.account.soap.ZaResponseGetServiceUsageState;
import com.galronor.android.library.common.xcpt.ZException;

import java.util.Map;

public class ZonerAccount {
	private String mPackageName;
	private AccountManager mAM;
	private SharedPreferences mPrefs;
	/**
	 * Cached login that is null until a login succeeds and null again after logout; every query
	 * reads its name and password.
	 */
	private ZaToken mToken;
	/**
	 * Created by the first getInstance call and kept for the life of the process, so contexts
	 * passed to later calls are ignored.
	 */
	private static ZonerAccount mInstance;
	private String mLang;

	private ZonerAccount(Context context) {
		mAM = AccountManager.get(context);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mLang = context.getResources().getConfiguration().locale.getLanguage();
		// Falls back to "en" when the locale gives no language.
		if (mLang == null)
			mLang = "en";
		mPackageName = context.getPackageName();
	}

	public static ZonerAccount getInstance(Context context) {
		if (mInstance == null)
			mInstance = new ZonerAccount(context);

		return mInstance;
	}

	public boolean loggedIn() {
		// Only reports whether a token is cached; it never contacts the server or AccountManager.
		return mToken != null;
	}

	public Account getLastAccount() {
		String lastAccountName = mPrefs.getString("za_lastacc", null);

		return ZaAuthenticator.getAccount(mAM, lastAccountName);
	}

	public void logout() {
		if (mToken == null)
			return;

		if (mToken.account != null)
			mAM.clearPassword(mToken.account);
		mToken = null;
	}

	public String getAccName(Activity activity) throws ZException {
		if (mToken == null) {
			// Logs in on first use; a null result means the user cancelled or no login screen
			// could be shown.
			mToken = login(activity);
			if (mToken == null)
				return null;
		}

		return mToken.accName;
	}

	public String getAccPass(Activity activity) throws ZException {
		if (mToken == null) {
			mToken = login(activity);
			if (mToken == null)
				return null;
		}

		return mToken.accPass;
	}

	public Boolean hasZonerama(Activity activity) throws ZException {
		if (mToken == null) {
			mToken = login(activity);
			if (mToken == null)
				return null;
		}

		// The builder uses the token passed to it rather than a captured one, so a retry after
		// relogin is built with the new credentials.
		ZaResponseGetServiceUsageState resp = getResponse(new ZaRequestBuilder() {
			public ZaRequest build(ZaToken token) throws ZException {
				return new ZaRequestGetServiceUsageState(token.accName, token.accPass, mLang);
			}
		}, activity);
		for (ZaResponseGetServiceUsageState.ZaServiceUsageState ss : resp.serviceStates) {
            // True only for an active ZONERAMA entry; inactive entries are skipped.
            if (ss.active && ss.service.equals("ZONERAMA"))
                return true;
        }
        return false;
	}

	public Map<String, String> getAccountDetails(Activity activity) throws ZException {
		if (mToken == null) {
			mToken = login(activity);
			if (mToken == null)
				return null;
		}

		ZaResponseGetDetails resp = getResponse(new ZaRequestBuilder() {
			public ZaRequest build(ZaToken token) throws ZException {
				return new ZaRequestGetDetails(token.accName, token.accPass, mLang, null);
			}
		}, activity);
		// The login name is added to the server's map under "__Email", replacing any entry with
		// that key.
		resp.details.put("__Email", mToken.accName);
		return resp.details;
	}

    public boolean hasFreePostcards(Activity activity) throws ZException {
        if (mToken == null) {
            mToken = login(activity);
            // Unlike the other queries, this one returns false rather than null when no login is
            // available.
            if (mToken == null)
                return false;
        }

        ZaResponseGetDetails resp = getResponse(new ZaRequestBuilder() {
            public ZaRequest build(ZaToken token) throws ZException {
                return new ZaRequestGetDetails(token.accName, token.accPass, mLang, "Postcards.Free");
            }
        }, activity);
        String postcards = resp.details.get("Postcards.Free");
        if (postcards == null)
            return false;

        // Any value other than "true" in any letter case, such as "1", counts as no free
        // postcards.
        return postcards.equalsIgnoreCase("true") ? true : false;
    }

	public byte[] getAvatar(Activity activity, int targetWidth, int targetHeight) throws ZException {
		if (mToken == null) {
			mToken = login(activity);
			if (mToken == null)
				return null;
		}

		ZaResponseGetAvatar resp = getResponse(new ZaRequestBuilder() {
			public ZaRequest build(ZaToken token) throws ZException {
				return new ZaRequestGetAvatar(token.accName, token.accPass, mLang, targetWidth, targetHeight);
			}
		}, activity);
		return resp.imageBytes;
	}

	/**
	 * Builds a request with the name and password of a login.
	 */
	private interface ZaRequestBuilder {
		ZaRequest build(ZaToken token) throws ZException;
	}

	/**
	 * An auth error triggers one relogin and one re-execution of the request, built again with the
	 * new login; a second auth error throws instead of looping. The cast is unchecked, so TRES
	 * must match what the built request's execute() returns.
	 */
	private <TRES extends ZaResponse> TRES getResponse(ZaRequestBuilder builder, Activity activity) throws ZException {
		ZaResponse resp = builder.build(mToken).execute();
		if (resp.authError) {
			// try relogin and retry request
			relogin(activity);
			resp = builder.build(mToken).execute();
			if (resp.authError)
				throw new ZException(R.string.za_acclogin);
		}

		return (TRES) resp;
	}

	private void relogin(Activity activity) throws ZException {
		// invalidate current token and request a new one
		if (mToken != null) {
			// Invalidating the old token stops AccountManager from handing back its cached copy,
			// and clearing the password sends the authenticator to interactive login for the same
			// account.
			mAM.invalidateAuthToken("com.galronor.android.account", mToken.authToken);
			mAM.clearPassword(mToken.account);
			mToken = getToken(mToken.account, activity);
		} else {
			mToken = getToken(null, activity);
		}

		// Here a cancelled or impossible login is an error, because the caller needs a working
		// token to retry.
		if (mToken == null)
			throw new ZException(R.string.za_acclogin);
	}

	private ZaToken login(Activity activity) throws ZException {
		// get last account name
		String lastAccountName = mPrefs.getString("za_lastacc", null);
		// getAccount falls back to the first account when the saved name is missing or no longer
		// exists, so this is null only when there are no accounts at all.
		Account account = ZaAuthenticator.getAccount(mAM, lastAccountName);		
		if (account == null) {
			// no accounts - add new account
			if (activity == null)
				return null;

			// Shows the add-account screen and waits for it to finish; false means the user
			// cancelled.
			if (!addAccount(activity))
				return null;

			// get first account (should be added)
			account = ZaAuthenticator.getAccount(mAM, null);
			if (account == null)
				throw new ZException(R.string.za_accadd);
		}

		return login(account, activity);
	}

	private ZaToken login(Account account, Activity activity) throws ZException {
		// get authToken
		ZaToken token = getToken(account, activity);
		if (token == null)
			return null;

		// store account name as default
		Account accountNew = token.account;
		// Saving the name makes the next login, and getLastAccount, pick this same account.
		mPrefs.edit().putString("za_lastacc", accountNew.name).commit();

		return token;
	}

	private boolean addAccount(Activity activity) throws ZException {
		Bundle options = new Bundle();
		options.putString("app", mPackageName);

		AccountManagerFuture<Bundle> am = mAM.addAccount("com.galronor.android.account", "default", null, options, activity, null, null);
		try {
			// getResult waits until the add flow ends, so the calling thread blocks here.
			am.getResult();
			return true;
		} catch (OperationCanceledException e) {
			// user cancelled
			return false;
		} catch (Exception e) {
			// Any failure other than a cancel, such as an authenticator or I/O error, becomes
			// za_accadd.
			throw new ZException(R.string.za_accadd);
		}
	}

	private ZaToken getToken(Account account, Activity activity) throws ZException {
		Bundle options = new Bundle();
		options.putString("app", mPackageName);
		AccountManagerFuture<Bundle> am;
		// With an activity, AccountManager starts the authenticator's login intent itself. Without
		// one, notifyAuthFailure false makes it return that intent in the result instead, which
		// holds no token and leads to the null at the end.
		if (activity != null)
			// use activity to show interactive command
			am = mAM.getAuthToken(account, "default", options, activity, null, null);
		else
			// no UI
			am = mAM.getAuthToken(account, "default", false, null, null);

		Bundle result;
		try {
			result = am.getResult();
		} catch (OperationCanceledException e) {
			// user cancelled
			return null;
		} catch (Exception e) {
			throw new ZException(R.string.za_acclogin);
		}

		String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
		if (authToken != null) {
			// result token - use this
			String accountName = result.getString("authAccount");
			// The login screen may finish under a different name than requested; the token then
			// belongs to the account with that name.
			if (!accountName.equals(account.name)) {
				account = ZaAuthenticator.getAccount(mAM, accountName);
				if (account == null)
					throw new ZException(R.string.za_acclogin);
			}
			// The password is read after the login, so it is whatever value the authenticator or
			// the login screen left stored.
			String accountPass = mAM.getPassword(account);
			return new ZaToken(account, accountName, accountPass, authToken);
		} else if (activity != null) {
			// result error - show error message 
			String errorMessage = result.getString("errorMessage");
			// With an activity, a result without a token carries the failure text under
			// "errorMessage", and that text goes into the exception.
			throw new ZException(R.string.za_acclogin, errorMessage);
		} else
			return null;
	}
}
