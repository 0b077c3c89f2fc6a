/*
 * Exercises Zoner Account sign-in, registration, password reset, sign-in from stored credentials
 * and sign-out, through the organizer's drawer and the authenticator screen ZaAuthActivity. Before
 * each test an AccountService is started, ZaRequest's static URIs are pointed at it and one
 * account is added; after each test it is stopped. Screens the organizer starts are only recorded
 * by Robolectric, so helpers read the recorded intent and build ZaAuthActivity from it by hand.
 * Replies arrive asynchronously, so each wait goes through StartTest.until, which pumps the main
 * looper for up to ten seconds.
 */
package com.galronor.android.photostudio.ui;

import static com.galronor.android.photostudio.ui.StartTest.until;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galronor.android.library.account.auth.ZaAuthActivity;
import com.galronor.android.library.account.auth.ZonerAccount;
import com.galronor.android.library.account.soap.ZaRequest;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.io.ImageCache;
import com.galronor.android.photostudio.R;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.account.AccountService;

/** Zoner Account from the organizer's drawer and at its start, against the stand-in account service. */
@RunWith(RobolectricTestRunner.class)
public class ZonerAccountTest {

    /**
     * Its name is the login typed into the sign-in screen; its type is the one AccountManager is
     * queried with.
     */
    private static final Account JANE = new Account("jane@example.com", "com.galronor.android.account");

    private AccountService service;
    private ActOrganizer organizer;

    /**
     * The URIs are static fields and are set before any organizer starts; the account's fourth
     * value is the token later found in AccountManager and its third the name the drawer shows.
     */
    @Before public void service() throws Exception {
        service = AccountService.start();
        ZaRequest.URI_ACCOUNT = service.accountUri();
        ZaRequest.URI_POSTCARD = service.postcardUri();
        service.addAccount(JANE.name, "secret", "Jane Doe", "ZONERAMA");
        // ZonerAccount is one per process; each test is a new process
        java.lang.reflect.Field instance = ZonerAccount.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After public void stop() {
        // Stops the service started in @Before after every test, passed or failed.
        service.stop();
    }

    @Test public void signInFromDrawer() throws Exception {
        // A 4×4 PNG is served as the avatar; the width check below tells it from the placeholder.
        Bitmap avatar = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
        service.setAvatar(JANE.name, png.toByteArray());

        signIn(signInScreen());
        assertEquals("Jane Doe", ((TextView) organizer.findViewById(R.id.nav_logged_name)).getText().toString());
        assertEquals(JANE.name, ((TextView) organizer.findViewById(R.id.nav_logged_id)).getText().toString());
        BitmapDrawable icon = (BitmapDrawable) ((ImageView) organizer.findViewById(R.id.nav_logged_icon)).getDrawable();
        // assertNotSame compares identity with ImageCache.thumbLoading.
        assertNotSame(ImageCache.thumbLoading, icon); // the avatar, not the placeholder
        assertEquals(4, icon.getBitmap().getWidth());
        // The token the service holds for the account is stored in AccountManager under token type
        // "default".
        assertEquals("ZONERAMA", AccountManager.get(organizer).peekAuthToken(JANE, "default"));
    }

    @Test public void wrongAndEmptyPasswordRefused() throws Exception {
        ZaAuthActivity auth = signInScreen();
        View login = auth.findViewById(com.galronor.android.library.account.R.id.za_auth_login);
        // With no password typed the login button is disabled; a wrong password is then typed and
        // submitted.
        assertFalse(login.isEnabled());
        type(auth, com.galronor.android.library.account.R.id.za_auth_pass, "wrong");
        login.performClick();

        AlertDialog error = dialog();
        // The refusal is an AlertDialog with the library's za_accauth text, and no account of this
        // type is added.
        assertEquals(auth.getString(com.galronor.android.library.account.R.string.za_accauth), shadowOf(error).getMessage().toString());
        assertEquals(0, AccountManager.get(auth).getAccountsByType(JANE.type).length);
        auth.finish();
        // Closing the screen without success leaves the drawer offering sign-in.
        until(() -> organizer.findViewById(R.id.nav_login).getVisibility() == View.VISIBLE);
    }

    @Test public void registerNewAccount() throws Exception {
        ZaAuthActivity auth = signInScreen();
        type(auth, com.galronor.android.library.account.R.id.za_auth_name, "john@example.com");
        auth.findViewById(com.galronor.android.library.account.R.id.za_auth_create).performClick();
        // create and then reg register the typed name; the service then knows the account and
        // holds a mail for it.
        auth.findViewById(com.galronor.android.library.account.R.id.za_auth_reg).performClick();

        assertEquals(auth.getString(com.galronor.android.library.account.R.string.za_auth_dlg_new_ok_title), shadowOf(dialog()).getTitle().toString());
        assertTrue(service.hasAccount("john@example.com"));
        assertNotNull(service.lastMail("john@example.com"));
    }

    @Test public void resetPassword() throws Exception {
        ZaAuthActivity auth = signInScreen();
        auth.findViewById(com.galronor.android.library.account.R.id.za_auth_forgot).performClick();
        // The reset form is filled in from the name typed on the sign-in screen.
        assertEquals(JANE.name, ((EditText) auth.findViewById(com.galronor.android.library.account.R.id.za_auth_lost_email)).getText().toString());
        auth.findViewById(com.galronor.android.library.account.R.id.za_auth_lost).performClick();

        assertEquals(auth.getString(com.galronor.android.library.account.R.string.za_auth_dlg_reset_ok_title), shadowOf(dialog()).getTitle().toString());
        String mail = service.lastMail(JANE.name);
        // The word after the mail's last space is taken as the new password, which must differ
        // from the old one.
        assertNotEquals("secret", mail.substring(mail.lastIndexOf(' ') + 1));
    }

    @Test public void silentSignInAtStartWithStoredCredentials() throws Exception {
        // The credentials are stored before the organizer starts, so the start finds them and
        // signs in without a screen.
        storeCredentials();
        organizer = StartTest.startOrganizer();
        until(() -> organizer.findViewById(R.id.nav_logged).getVisibility() == View.VISIBLE);
        assertEquals("Jane Doe", ((TextView) organizer.findViewById(R.id.nav_logged_name)).getText().toString());
        assertNull(shadowOf(organizer).getNextStartedActivity()); // no sign-in screen
        assertEquals("ZONERAMA", AccountManager.get(organizer).peekAuthToken(JANE, "default")); // the authenticator's token
    }

    @Test public void signInAgainAfterThePasswordChangedElsewhere() throws Exception {
        storeCredentials();
        organizer = StartTest.startOrganizer();
        until(() -> organizer.findViewById(R.id.nav_logged).getVisibility() == View.VISIBLE);
        // Adding the account again with another password makes the stored hash out of date.
        service.addAccount(JANE.name, "secret2", "Jane Doe", "ZONERAMA");

        // turning the backup on asks for the account's details: the old password fails, the sign-in screen opens
        FragDisk photos = StartTest.currentPage(organizer, organizer.mViewPager);
        photos.getView().findViewById(R.id.disk_autoupload_turnon).performClick();
        final Intent[] started = new Intent[1];
        // getNextStartedActivity returns null until the organizer starts something; the
        // one-element array lets the lambda hand the intent back.
        until(() -> (started[0] = shadowOf(organizer).getNextStartedActivity()) != null);
        ZaAuthActivity auth = Robolectric.buildActivity(ZaAuthActivity.class, started[0]).setup().get();
        type(auth, com.galronor.android.library.account.R.id.za_auth_pass, "secret2");
        auth.findViewById(com.galronor.android.library.account.R.id.za_auth_login).performClick();

        // Success shows as the turn-on control visible again, no failure dialog and auto sync
        // switched on.
        until(() -> photos.getView().findViewById(R.id.disk_autoupload_turnon).getVisibility() == View.VISIBLE);
        assertNull(organizer.getFragmentManager().findFragmentByTag("simple_dialog_fragment")); // no "sign-in failed"
        assertTrue(com.galronor.android.photostudio.znrm.ZnrmSyncService.getAutoSync(organizer));
    }

    @Test public void signOutFromDrawer() throws Exception {
        storeCredentials();
        organizer = StartTest.startOrganizer();
        until(() -> organizer.findViewById(R.id.nav_logged).getVisibility() == View.VISIBLE);
        signOut();

        // After sign-out the drawer shows the sign-in row again, the stored password is gone and
        // ZonerAccount reports signed out.
        assertEquals(View.VISIBLE, organizer.findViewById(R.id.nav_login).getVisibility());
        assertEquals(View.GONE, organizer.findViewById(R.id.nav_logged).getVisibility());
        assertNull(AccountManager.get(organizer).getPassword(JANE));
        assertFalse(ZonerAccount.getInstance(Globals.ctx).loggedIn());
    }

    @Test public void signInAgainAfterSigningOut() throws Exception {
        signIn(signInScreen());
        signOut();

        // The same organizer is reused, so the drawer must offer sign-in again without a restart.
        signIn(signInScreenOfThisOrganizer());
        assertEquals("Jane Doe", ((TextView) organizer.findViewById(R.id.nav_logged_name)).getText().toString());
    }

    /** The drawer's account row opens its popup; its sign-out is tapped. */
    private void signOut() {
        organizer.findViewById(R.id.nav_logged).performClick();
        // Idling the looper before reading the popup lets the click's queued work run first.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(organizer.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_logout).performClick();
    }

    private void signIn(ZaAuthActivity auth) throws Exception {
        // The name was typed by signInScreenOfThisOrganizer, so only the password is added; the
        // wait ends when the drawer switches to the signed-in row.
        type(auth, com.galronor.android.library.account.R.id.za_auth_pass, "secret");
        auth.findViewById(com.galronor.android.library.account.R.id.za_auth_login).performClick();
        until(() -> organizer.findViewById(R.id.nav_logged).getVisibility() == View.VISIBLE);
    }

    /** The organizer starts signed out; its drawer's sign-in opens the authenticator's screen, the account's name typed in. */
    private ZaAuthActivity signInScreen() throws Exception {
        organizer = StartTest.startOrganizer();
        return signInScreenOfThisOrganizer();
    }

    private ZaAuthActivity signInScreenOfThisOrganizer() throws Exception {
        assertEquals(View.VISIBLE, organizer.findViewById(R.id.nav_login).getVisibility());
        organizer.findViewById(R.id.nav_login).performClick();
        final Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(organizer).getNextStartedActivity()) != null);
        ZaAuthActivity auth = Robolectric.buildActivity(ZaAuthActivity.class, started[0]).setup().get();
        type(auth, com.galronor.android.library.account.R.id.za_auth_name, JANE.name);
        return auth;
    }

    /** What an earlier sign-in left: the account with its password's hash, and the last account's name. */
    private void storeCredentials() throws Exception {
        // The stored password is the lowercase hex of the SHA-256 of the password's bytes, padded
        // with zeros to 64 digits because BigInteger drops leading zeros; getBytes uses the
        // platform charset.
        String hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest("secret".getBytes())));
        AccountManager am = AccountManager.get(Globals.ctx);
        am.addAccountExplicitly(JANE, hash, null);
        am.setUserData(JANE, "version", "3");
        // commit writes synchronously, unlike apply, so the value is stored before the organizer
        // starts.
        PreferenceManager.getDefaultSharedPreferences(Globals.ctx).edit().putString("za_lastacc", JANE.name).commit();
    }

    /**
     * Sets the text directly, which runs any text watchers but sends no key events.
     */
    private static void type(android.app.Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    private static AlertDialog dialog() throws Exception {
        // ProgressDialog is itself an AlertDialog, so one shown during a request is skipped; only
        // a showing, non-progress dialog ends the wait.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

}
