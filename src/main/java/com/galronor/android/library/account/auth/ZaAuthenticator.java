/*
 * Acts as the Android account authenticator for the "com.galronor.android.account" type and
 * answers AccountManager requests for it. getAuthToken reads the password stored with the account,
 * converts it according to the account's "version" user data, and asks ZaServer for a token. If
 * there is no stored password, or the server rejects it, getAuthToken returns an intent that
 * starts ZaAuthActivity and carries the response object so that activity can finish the request;
 * addAccount returns the same kind of intent without an account name. The static helpers
 * passwordHash and getAccount are also used by ZonerAccount to choose the account it logs in with.
 */
package com.galronor.android.library.account.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galronor.android.library.common.xcpt.ZException;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Authenticator for the "com.galronor.android.account" type. It either trades the stored password for
 * a token or returns an intent that opens ZaAuthActivity for an interactive login.
 */
public class ZaAuthenticator extends AbstractAccountAuthenticator {
    private Context mContext;
    /**
     * Taken once from the constructor's context; getAuthToken uses it to read the stored password
     * and user data.
     */
    private AccountManager mAM;

    public ZaAuthenticator(Context context) {
        super(context);
        mContext = context;
        mAM = AccountManager.get(mContext);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // Any other account type gets a null bundle and no login intent.
        if (!accountType.equals("com.galronor.android.account")) return null;

        // post new account dialog
        Intent intent = new Intent(mContext, ZaAuthActivity.class);
        // The calling package name, which ZonerAccount puts in the options under "app", is passed
        // on to the login activity; with no options the extra is null.
        intent.putExtra("app", (options != null) ? options.getString("app") : null);
        // The response travels with the intent so ZaAuthActivity can deliver its result back to
        // AccountManager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        // Returning KEY_INTENT instead of account data tells AccountManager to start this activity
        // for the caller.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        Bundle bundle = new Bundle();
        // Every feature query answers false, whatever features are asked for.
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return bundle;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        // A null password skips straight to the interactive login below; ZonerAccount clears the
        // password this way on logout and relogin.
        String passwordCoded = mAM.getPassword(account);
        if (passwordCoded != null) {
            // check password format
            String version = mAM.getUserData(account, "version");
            String password;
            // Example: version "3" sends the stored string unchanged, while a missing or any other
            // version sends its passwordHash, a 64-character hex string.
            if (version != null && version.equals("3")) {
                // stored password is used as is
                password = passwordCoded;
            } else {
                // hash stored password with SHA-256
                password = passwordHash(passwordCoded);
            }

            // try use password
            String authToken = null;
            try {
                // The device locale's language code goes to the server; any ZException here,
                // including the ones for an empty password or an auth error, leaves authToken
                // null.
                authToken = ZaServer.getNewAuthToken(account.name, password, mContext.getResources().getConfiguration().locale.getLanguage());
            } catch (ZException e) {
                // fall through to interactive login
            }

            // An empty string still counts as success, because ZaServer returns "" when the
            // account has no active services.
            if (authToken != null) {
                // password ok
                Bundle bundle = new Bundle();
                bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.galronor.android.account");
                bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                return bundle;
            }
        }

        // password not valid - make new login
        Intent intent = new Intent(mContext, ZaAuthActivity.class);
        // Unlike the intent from addAccount, this one names the account that is being logged in
        // again.
        intent.putExtra("username", account.name);
        intent.putExtra("app", (options != null) ? options.getString("app") : null);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * Returns the SHA-256 digest of the string's bytes, encoded in the platform default charset,
     * as 64 lowercase hex digits; it returns null if SHA-256 is unavailable.
     */
    static String passwordHash(String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            byte[] passwordBytes = password.getBytes();
            byte[] passwordHashBtyes = md.digest(passwordBytes);
            // Signum 1 keeps the value non-negative. A digest whose first byte is 0x00 prints as
            // only 62 hex digits, and the %064x width pads the zeros back so the result is always
            // 64 characters.
            BigInteger bi = new BigInteger(1, passwordHashBtyes);
            return String.format("%064x", bi);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Returns null only when no account of the type exists; a null name, or a name with no match,
     * falls back to the first account, so the result can differ from the account that was named.
     */
    public static Account getAccount(AccountManager am, String name) {
        Account[] accounts = am.getAccountsByType("com.galronor.android.account");
        if (accounts.length == 0)
            return null;

        if (name == null)
            return accounts[0];

        for (Account a : accounts)
            if (a.name.equals(name))
                return a;

        return accounts[0];
    }
}
