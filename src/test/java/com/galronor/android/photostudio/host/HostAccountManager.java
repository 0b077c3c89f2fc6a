// Stands in for the host's account service (the system's AccountManagerService). Robolectric's AccountManager answers
// addAccount and getAuthToken from its own tables; this one, as the system does, asks the authenticator that the
// manifest declares for the account type, caches the tokens it issues, and starts the activity that its intent names,
// then waits for that activity's answer. Setting or clearing a password drops the account's cached tokens, as the
// system does. Registered for every test in robolectric.properties.
package com.galronor.android.photostudio.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/**
 * Each request runs on the caller's thread up to the point where the authenticator answers or
 * hands back an intent. The returned Task is the future that callers block on, and the callback
 * and handler arguments are not used.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType, final String[] requiredFeatures,
            final Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // No account is passed, so no token from this request is cached.
        return new Task(null, null, activity) {
            @Override void call(IAccountAuthenticator authenticator) throws Exception {
                authenticator.addAccount(this, accountType, authTokenType, requiredFeatures, options);
            }
        }.start(accountType);
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        // Both public overloads share the cache check below. The notifyAuthFailure overload passes
        // no activity, so an intent answer is not started and is instead returned in the result
        // bundle under KEY_INTENT.
        return getAuthToken(account, authTokenType, options, activity);
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, boolean notifyAuthFailure,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return getAuthToken(account, authTokenType, options, null);
    }

    private AccountManagerFuture<Bundle> getAuthToken(final Account account, final String authTokenType, final Bundle options, Activity activity) {
        Task task = new Task(account, authTokenType, activity) {
            @Override void call(IAccountAuthenticator authenticator) throws Exception {
                authenticator.getAuthToken(this, account, authTokenType, options);
            }
        };
        // A token cached for this account and type is returned at once, without contacting the
        // authenticator. The task is still built so that onResult fills it and counts its latch
        // down.
        String cached = peekAuthToken(account, authTokenType);
        if (cached == null) return task.start(account.type);
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, cached);
        task.onResult(result);
        return task;
    }

    @Implementation
    protected void setPassword(Account account, String password) {
        super.setPassword(account, password);
        // Called after the password changes, so no token issued under the old password is handed
        // out again.
        dropAuthTokens(account);
    }

    @Implementation
    protected void clearPassword(Account account) {
        super.clearPassword(account);
        dropAuthTokens(account);
    }

    /**
     * Reaches the parent shadow's private token map, which is keyed by account, and removes every
     * token type of that account at once.
     */
    private synchronized void dropAuthTokens(Account account) {
        ((Map<?, ?>) ReflectionHelpers.getField(this, "authTokens")).remove(account);
    }

    /** The authenticator of the service that the manifest declares for this account type. */
    private static IAccountAuthenticator authenticator(String accountType) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Only services of the app's own package that handle the authenticator action are
        // considered.
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(ctx.getPackageName());
        for (ResolveInfo ri : ctx.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            // The metadata holds the resource id of the authenticator XML, whose root element
            // carries the account type.
            XmlResourceParser xml = ctx.getResources().getXml(ri.serviceInfo.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME));
            while (xml.next() != XmlPullParser.START_TAG) { }
            // A service declared for another account type is skipped, and the next one is tried.
            if (!accountType.equals(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"))) continue;
            // the system holds this permission when it calls an authenticator
            org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCOUNT_MANAGER);
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(ri.serviceInfo.name);
            return IAccountAuthenticator.Stub.asInterface(bind(cls, intent));
        }
        // start turns this into the task's error, which getResult then throws.
        throw new AuthenticatorException("no authenticator for " + accountType);
    }

    /** Creates the service and binds to it on the main thread, as the host does. */
    private static IBinder bind(final Class<? extends Service> cls, final Intent intent) throws Exception {
        // The service is created and bound directly only on the main thread; other threads hand
        // the work to it.
        if (Looper.myLooper() == Looper.getMainLooper()) return Robolectric.buildService(cls, intent).create().get().onBind(intent);
        // One slot holds either the binder or the exception thrown while binding. The posted run
        // is on the main thread, so its recursive call takes the direct path above.
        final BlockingQueue<Object> binder = new ArrayBlockingQueue<>(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                try {
                    binder.add(bind(cls, intent));
                } catch (Exception e) {
                    binder.add(e);
                }
            }
        });
        // Null after 60 seconds means the main looper never ran the posted work.
        Object b = binder.poll(60, TimeUnit.SECONDS);
        if (b instanceof IBinder) return (IBinder) b;
        throw b == null ? new AuthenticatorException("the main thread did not bind the authenticator") : (Exception) b;
    }

    /** One request to an authenticator, and the future of its answer. */
    private abstract class Task extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        private final Account account;
        private final String authTokenType;
        private final Activity activity;
        /**
         * Counted down once, by whichever comes first: a failure in start, a final onResult, or
         * onError. result and error are written before the countdown, and await makes them visible
         * to the waiting thread.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private Bundle result;
        private Exception error;

        Task(Account account, String authTokenType, Activity activity) {
            this.account = account;
            this.authTokenType = authTokenType;
            this.activity = activity;
        }

        abstract void call(IAccountAuthenticator authenticator) throws Exception;

        /**
         * The authenticator is called synchronously. Any exception that is not already an
         * AuthenticatorException is wrapped in one, so getResult only ever sees the two declared
         * types.
         */
        Task start(String accountType) {
            try {
                call(authenticator(accountType));
            } catch (Exception e) {
                error = e instanceof AuthenticatorException ? e : new AuthenticatorException(e);
                done.countDown();
            }
            return this;
        }

        @Override public void onResult(Bundle bundle) {
            final Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            // With an activity, the intent is started on the main thread and the latch stays up.
            // getResult then blocks until a later onResult or onError arrives on this same
            // response.
            if (intent != null && activity != null) {
                // the answer comes when the started activity finishes
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        activity.startActivity(intent);
                    }
                });
                return;
            }
            String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
            // An issued token is cached under its account and type, so the next getAuthToken for
            // that pair answers from the cache. addAccount passes no account, so nothing is cached
            // there.
            if (account != null && token != null) setAuthToken(account, authTokenType, token);
            result = bundle;
            done.countDown();
        }

        @Override public void onRequestContinued() {
        }

        @Override public void onError(int code, String message) {
            // The cancel code becomes the cancellation the caller expects; every other code is an
            // authenticator failure.
            error = code == AccountManager.ERROR_CODE_CANCELED ? new OperationCanceledException(message) : new AuthenticatorException(message);
            done.countDown();
        }

        @Override public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            return getResult(60, TimeUnit.SECONDS);
        }

        @Override public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            try {
                // A timeout and an interrupt are both reported as cancellation, not as an
                // authenticator failure.
                if (!done.await(timeout, unit)) throw new OperationCanceledException("timed out");
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            if (error instanceof OperationCanceledException) throw (OperationCanceledException) error;
            // error is only ever set to an OperationCanceledException or an
            // AuthenticatorException, so this cast holds.
            if (error != null) throw (AuthenticatorException) error;
            return result;
        }

        @Override public boolean cancel(boolean mayInterruptIfRunning) {
            // A request cannot be cancelled; the caller can only wait for it or time out.
            return false;
        }

        @Override public boolean isCancelled() {
            return false;
        }

        @Override public boolean isDone() {
            return done.getCount() == 0;
        }
    }
}
