package com.galronor.android.library.photostudio.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galronor.android.library.account.auth.ZonerAccount;
import com.galronor.android.library.account.soap.ZaRequestConfirmPostcardBundle;
import com.galronor.android.library.account.soap.ZaRequestCreateOrUpdatePostcardBundle;
import com.galronor.android.library.account.soap.ZaResponseCreateOrUpdatePostcardBundle;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.Address;
import com.galronor.android.library.photostudio.cards.CardStorage;
import com.galronor.android.library.photostudio.cards.Postcard;
import com.galronor.android.library.photostudio.cards.PurchasePayPal;
import com.galronor.android.library.photostudio.cards.PurchasePlay;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements common model for sending postcards fragments (handles {@link CardStorage}, {@link PurchasePlay}, {@link PurchasePayPal}, account etc.).
 */
public class FragSendModel extends Fragment {
    /**
     * Stays null when CardStorage.getInstance throws in the constructor, so onDestroy checks for
     * null before closing it.
     */
    private CardStorage mCardStorage;
    /**
     * Set only after Google Play prices load. Free accounts never set it, so both purchase getters
     * return null for them.
     */
    private boolean mPurchaseInitialized = false;
    private PurchasePlay mPurchasePlay = new PurchasePlay();
    private PurchasePayPal mPurchasePayPal = new PurchasePayPal();
    private String mLanguage;
    private ZAccount mAccount;
    private int mCurrPayMethod;

    /**
     * Pending init result waiting for a listener. Null means still running or already delivered, 0
     * means success, and any other value is the string resource of the error.
     */
    private Integer mInitPurchaseResult;
    /**
     * Pending task results, kept until an attached activity receives them and then cleared back to
     * null.
     */
    private CreateBundleAsyncTask.Result mCreateBundleResult;
    private ConfirmBundleAsyncTask.Result mConfirmBundleResult;

    private OnInitPurchaseListener mOnInitPurchaseListener;
    private OnCreateBundleListener mOnCreateBundleListener;
    private OnConfirmBundleListener mOnConfirmBundleListener;

    //
    // fragment lifecycle
    //

    public FragSendModel() {
        // The language is captured once at construction and sent with every bundle request.
        mLanguage = Globals.res.getConfiguration().locale.getLanguage();

        try {
            mCardStorage = CardStorage.getInstance();
        }
        catch (ZException e) {
            // nothing to do here...
        }

        // Value 1 selects Google Play and any other value selects PayPal. The value -1 also hides
        // the powered-by logo.
        mCurrPayMethod = Globals.getPaymentMethod();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A recreated activity receives any result that finished while no activity was attached.
        setListeners(activity);
    }

    @Override
    public void onDetach() {
        // With the listeners cleared, tasks that finish now park their results until the next
        // onAttach.
        mOnInitPurchaseListener = null;
        mOnCreateBundleListener = null;
        mOnConfirmBundleListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (mCardStorage != null) {
            mCardStorage.close();
        }

        mPurchasePayPal.destroy();
        super.onDestroy();
    }

    /**
     * Gets card storage used to keep active postcards and their states.
     * @return card storage instance
     */
    public CardStorage getCardStorage() {
        return mCardStorage;
    }

    /**
     * Gets purchase helper for Google Play.
     * @return PurchasePlay instance or <code>null</code> if not yet initialized
     */
    public PurchasePlay getPurchasePlay() {
        return mPurchaseInitialized ? mPurchasePlay : null;
    }

    /**
     * Gets purchase helper for PayPal purchases.
     * @return PurchasePayPal instance or <code>null</code> if not yet initialized
     */
    public PurchasePayPal getPurchasePayPal() {
        return mPurchaseInitialized ? mPurchasePayPal : null;
    }

    /**
     * Checks if user has a valid account allowing to send free postcards.
     * @return <code>true</code> if account allows free postcards
     */
    public boolean isFreeAccount() {
        return (mAccount != null && mAccount.zaFree);
    }

    /**
     * Gets payment method currently in use.
     * @return currently selected payment method
     */
    public int getPayMethod() {
        return mCurrPayMethod;
    }

    /**
     * Sets payment method to be used for purchases and stores it in preferences.
     * @param payMethod payment method to use
     */
    public void setPayMethod(int payMethod) {
        // Persisted as a string under prefPaymentMethod. commit writes synchronously before the
        // field changes.
        Globals.prefs.edit().putString("prefPaymentMethod", "" + payMethod).commit();
        mCurrPayMethod = payMethod;
    }

    //
    // public methods
    //

    // gets price for specified postcard addresses
    private String getPrice(Address[] addresses) {
        // Zoner addresses are never priced. A card addressed only to Zoner therefore shows "Free".
        addresses = getAddressesWithoutZoner(addresses);

        if (isFreeAccount() || addresses.length == 0) {
            return "Free";
        }

        // Placeholder until Google Play prices have loaded.
        if (!mPurchaseInitialized) {
            return "-";
        }

        String price;

        if (mCurrPayMethod == 1) {
            price = mPurchasePlay.getPrice(addresses);

            // Google Play has no price for this address set. The method switches to PayPal (-1),
            // which is persisted and also hides the powered-by logo.
            if (price == null) {
                setPayMethod(-1);
                price = mPurchasePayPal.getPrice(addresses);
            }
        }
        else {
            price = mPurchasePayPal.getPrice(addresses);
        }

        return price;
    }

    /**
     * Returns list of postcard addresses where there is no Zoner address included.
     * @param addresses list of postcard addresses
     * @return list of postcard addresses but address of Zoner
     */
    public Address[] getAddressesWithoutZoner(Address[] addresses) {
        // Keeps the input order. An empty input gives an empty array.
        List<Address> addressList = new ArrayList<Address>();

        for (Address address : addresses) {
            if (!address.isZoner()) {
                addressList.add(address);
            }
        }

        return addressList.toArray(new Address[addressList.size()]);
    }

    /**
     * Adjusts price box: number of postcards, price and payment provider information.
     * @param buyView buy details view
     * @param addresses postcard details include these addresses
     */
    public void adjustPriceOnBuyView(final View buyView, Address[] addresses) {
        buyView.setVisibility(View.VISIBLE);

        // The count includes Zoner addresses, while getPrice excludes them.
        int addressesCnt = addresses.length;

        // With no addresses the view is disabled and only the zero-count text stays visible.
        if (addressesCnt == 0) {
            buyView.setEnabled(false);
            buyView.findViewById(R.id.postcard_send_price_divider).setVisibility(View.GONE);
            buyView.findViewById(R.id.postcard_send_price_layout).setVisibility(View.GONE);
            buyView.findViewById(R.id.postcard_send_powered).setVisibility(View.GONE);
            ((TextView) buyView.findViewById(R.id.postcard_send_count)).setText(getString(R.string.postcard_send_count_zero));
        }
        else {
            buyView.setEnabled(true);
            buyView.findViewById(R.id.postcard_send_price_divider).setVisibility(View.VISIBLE);
            buyView.findViewById(R.id.postcard_send_price_layout).setVisibility(View.VISIBLE);
            ((TextView) buyView.findViewById(R.id.postcard_send_count)).setText(Globals.res.getQuantityString(R.plurals.postcard_send_count, addressesCnt, addressesCnt));
            ((TextView) buyView.findViewById(R.id.postcard_send_price)).setText(getPrice(addresses));

            ImageView powered = (ImageView) buyView.findViewById(R.id.postcard_send_powered);
            // Must run after getPrice above, which may switch the method to -1.
            powered.setImageResource((mCurrPayMethod == 1) ? R.drawable.gwallet_powered : R.drawable.paypal_powered);
            powered.setVisibility((isFreeAccount() || (mCurrPayMethod == -1)) ? View.GONE : View.VISIBLE);
        }

        // request another layout pass of the view in the next processing round
        buyView.post(new Runnable() {
            @Override
            public void run() {
                buyView.requestLayout();
            }
        });
    }

    /**
     * Propagates {@link #onActivityResult(int, int, Intent)} to sub-components (purchase helpers showing other activities and processing their results).
     * @param requestCode request code
     * @param resultCode result code
     * @param data data from other activity
     * @return <code>true</code> if this method handled result of other activity
     */
    public boolean propagateOnActivityResult(int requestCode, int resultCode, Intent data) {
        // PayPal sees every result first. Google Play is asked only for paid accounts.
        if (mPurchasePayPal.onActivityResult(requestCode, resultCode, data)) return true;
        if (isFreeAccount()) return false;                                                       // free account does not have play store purchase helper initialized

        return mPurchasePlay.onActivityResult(requestCode, resultCode, data);
    }

    //
    // how calling activities uses this model
    //

    /**
     * Interface applied to activities to notify them about purchase initialization results.
     */
    public interface OnInitPurchaseListener {

        /**
         * Callback run when purchase has been initialized.
         */
        void onPurchaseInitialized();

        /**
         * Callback run when purchase couldn't be initialized.
         * @param errorRes string resource ID of error description
         */
        void onInitPurchaseError(int errorRes);
    }

    /**
     * Interface applied to activities to notify them about postcard bundle creation results.
     */
    public interface OnCreateBundleListener {

        /**
         * Callback run when postcard bundle has been created.
         */
        void onBundleCreated();

        /**
         * Callback run when bundle couldn't be created.
         * @param errorMessage error description text
         */
        void onCreateBundleError(String errorMessage);
    }

    /**
     * Interface applied to activities to notify them about payment confirmation results.
     */
    public interface OnConfirmBundleListener {

        /**
         * Callback run when postcard bundle has been confirmed after purchase.
         */
        void onBundleConfirmed();

        /**
         * Callback run when postcard bundle hasn't been confirmed after purchase.
         * @param errorMessage error description text
         */
        void onConfirmBundleError(String errorMessage);
    }

    //
    // tasks used to perform model operations
    //

    // notify callbacks on listeners
    private void setListeners(Activity activity) {
        // Each listener interface is optional. A result that finished earlier is delivered as soon
        // as its listener attaches.
        if (activity instanceof OnInitPurchaseListener) {
            mOnInitPurchaseListener = (OnInitPurchaseListener) activity;
            if (mInitPurchaseResult != null) notifyInitPurchase();
        }

        if (activity instanceof OnCreateBundleListener) {
            mOnCreateBundleListener = (OnCreateBundleListener) activity;
            if (mCreateBundleResult != null) notifyCreateBundle();
        }

        if (activity instanceof OnConfirmBundleListener) {
            mOnConfirmBundleListener = (OnConfirmBundleListener) activity;
            if (mConfirmBundleResult != null) notifyConfirmBundle();
        }
    }

    /**
     * Asynchronously initializes purchase helpers.
     * @param appContext application context
     */
    public void initPurchase(Context appContext) {
        // Clears any undelivered result from an earlier run before starting a new one.
        mInitPurchaseResult = null;
        new InitPurchaseAsyncTask(appContext).execute();
    }

    // gets account details and decides if sending card is free of charge (otherwise initializes purchase helpers)
    private class InitPurchaseAsyncTask extends AsyncTask<Void, Void, InitPurchaseAsyncTask.Result> {
        private Context taskAppContext;

        private InitPurchaseAsyncTask(Context appContext) {
            taskAppContext = appContext;
        }

        protected class Result {
            ZAccount zAccount;
            int errorRes;

            private Result(ZAccount zAccount) {
                this(zAccount, 0);
            }

            private Result(ZAccount zAccount, int errorRes) {
                this.zAccount = zAccount;
                this.errorRes = errorRes;
            }
        }

        @Override
        protected Result doInBackground(Void... params) {
            // Runs on the background thread. initAccount may query AccountManager and preferences.
            ZAccount zAccount = initAccount(taskAppContext);

            // Without any account name neither purchase helper is initialized.
            if (zAccount.zaName == null) {
                return new Result(zAccount, R.string.postcard_error_no_account);
            }

            // Free accounts skip both purchase helpers.
            if (zAccount.zaFree) {
                return new Result(zAccount);
            }

            try {
                // PayPal is initialized here on the background thread. Google Play initialization
                // starts in onPostExecute on the main thread.
                mPurchasePayPal.init(); // throws ZException
            }
            catch (ZException e) {
                return new Result(zAccount, R.string.postcard_error_play_prices);
            }

            return new Result(zAccount);
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            // The account is kept even when there is an error, so isFreeAccount and later bundle
            // tasks can reuse it.
            mAccount = result.zAccount;

            if (result.errorRes != 0) {
                mInitPurchaseResult = result.errorRes;
                notifyInitPurchase();
            }
            else if (mAccount.zaFree) {
                mInitPurchaseResult = 0;    // success
                notifyInitPurchase();
            }
            else {
                // Google Play init and price loading are chained. Only when both succeed is
                // mPurchaseInitialized set, and each failure reports its own resource.
                mPurchasePlay.init(Globals.ctx, mAccount.zaName, new PurchasePlay.OnInitDoneListener() {
                    @Override
                    public void onSuccess() {
                        mPurchasePlay.loadPrices(new PurchasePlay.OnPricesLoadedListener() {
                            @Override
                            public void onSuccess() {
                                mInitPurchaseResult = 0;    // success
                                mPurchaseInitialized = true;
                                notifyInitPurchase();
                            }

                            @Override
                            public void onException(Exception e) {
                                mInitPurchaseResult = R.string.postcard_error_play_prices;
                                notifyInitPurchase();
                            }
                        });
                    }

                    @Override
                    public void onException(ZException e) {
                        mInitPurchaseResult = R.string.postcard_error_play_init;
                        notifyInitPurchase();
                    }
                });
            }
        }
    }

    // gets currently selected account data from settings or create new default one
    private ZAccount initAccount(Context appContext) {
        // Name lookup order: the stored account, then on API levels below 23 the first Google
        // account, otherwise a persisted generated id.
        ZonerAccount zAccount = ZonerAccount.getInstance(appContext);

        String name;
        String pass = null;
        boolean free = false;

        try {
            // If the name fails, pass stays null and free stays false. If pass or free fails, the
            // name is still kept.
            name = zAccount.getAccName(null);

            try {
                pass = zAccount.getAccPass(null);

                free = zAccount.hasFreePostcards(null);
            }
            catch (ZException e) {
                // keep the account name, postcards are not free
            }
        }
        catch (ZException e) {
            name = null;
        }

        if (name == null) {
            // The name can stay null here when the device has no Google account, which
            // InitPurchaseAsyncTask reports as no account.
            if (Build.VERSION.SDK_INT < 23) {
                AccountManager accmgr = (AccountManager)appContext.getSystemService(Context.ACCOUNT_SERVICE);
                Account[] accounts = accmgr.getAccountsByType("com.google");
                if (accounts != null && accounts.length > 0) name = accounts[0].name;
            }
            else {
                name = Globals.prefs.getString("prefAccountId", null);
                if (name == null) {
                    // Generated only once and persisted, so the same name is used on every later
                    // launch.
                    name = UUID.randomUUID() + "@postcards.example";
                    Globals.prefs.edit().putString("prefAccountId", name).commit();
                }
            }
        }

        return new ZAccount(free, name, pass);
    }

    // simple data structure to manage account details
    private class ZAccount {
        boolean zaFree;
        String zaName;
        String zaPass;

        private ZAccount(boolean free, String name, String pass) {
            zaFree = free;
            zaName = name;
            zaPass = pass;
        }
    }

    // if purchase helpers have become initialized without their owner activity running then notify it
    private void notifyInitPurchase() {
        // Delivered at most once. The field is cleared before the callback, and with no listener
        // the result waits for setListeners.
        if ((mInitPurchaseResult == null) || (mOnInitPurchaseListener == null)) return;

        // Unboxed before the field is cleared.
        int result = mInitPurchaseResult;
        mInitPurchaseResult = null;

        if (result == 0) mOnInitPurchaseListener.onPurchaseInitialized();
        else mOnInitPurchaseListener.onInitPurchaseError(result);
    }

    /**
     * Asynchronously creates a bundle for sending postcards to multiple addresses.
     * @param appContext application context
     * @param postcard postcard details
     * @param addresses addresses list
     */
    public void createPostcardBundle(Context appContext, Postcard postcard, Address[] addresses) {
        mCreateBundleResult = null;
        new CreateBundleAsyncTask(appContext, postcard, addresses).execute();
    }

    // creates a bundle for sending postcards to multiple addresses
    private class CreateBundleAsyncTask extends AsyncTask<Void, Void, CreateBundleAsyncTask.Result> {
        private Context taskAppContext;
        private Postcard taskPostcard;
        private Address[] taskAddresses;
        /**
         * Account snapshot from task creation. If there is none yet, it is resolved in the
         * background and handed back to onPostExecute.
         */
        private ZAccount taskAccount;

        CreateBundleAsyncTask(Context appContext, Postcard postcard, Address[] addresses) {
            taskAppContext = appContext;
            taskPostcard = postcard;
            taskAddresses = addresses;
            taskAccount = mAccount;
        }

        private class Result {
            ZAccount zAccount = null;
            String errorMessage = null;
        }

        @Override
        protected Result doInBackground(Void... params) {
            Result result = new Result();

            if (taskAccount == null) {
                taskAccount = initAccount(taskAppContext);
                // Only a newly resolved account is reported back. Otherwise zAccount stays null
                // and mAccount is left unchanged.
                result.zAccount = taskAccount;
            }

            try {
                if (mCardStorage == null) mCardStorage = CardStorage.getInstance(); // throws ZException

                ZaResponseCreateOrUpdatePostcardBundle zaResponsecreateOrUpdatePostcardBundle = new ZaRequestCreateOrUpdatePostcardBundle(taskAccount.zaName, taskAccount.zaPass, mLanguage, taskPostcard, taskAddresses).execute();

                // An auth failure is turned into ZException so it takes the same path and is
                // stored on the postcard.
                if (zaResponsecreateOrUpdatePostcardBundle.authError) {
                    throw new ZException(R.string.za_accauth);
                }

                // An error left on the postcard from an earlier attempt is cleared before the
                // bundle id is saved.
                if (taskPostcard.error != null) {
                    mCardStorage.setError(taskPostcard, null);
                }

                mCardStorage.setBundle(taskPostcard, taskAddresses, "" + zaResponsecreateOrUpdatePostcardBundle.bundleId);
            }
            catch (ZException e) {
                result.errorMessage = e.getMessage();

                // Storing the error on the card is best effort. The message still reaches the
                // listener.
                try {
                    if (mCardStorage != null) mCardStorage.setError(taskPostcard, result.errorMessage);
                }
                catch (ZException e2) {
                    // ignore...
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            // mAccount is written only here on the main thread, never from doInBackground.
            if (result.zAccount != null) mAccount = result.zAccount;

            mCreateBundleResult = result;
            notifyCreateBundle();
        }
    }

    // if bundle has been created without their owner activity running then notify it
    private void notifyCreateBundle() {
        if ((mCreateBundleResult == null) || (mOnCreateBundleListener == null)) return;

        CreateBundleAsyncTask.Result result = mCreateBundleResult;
        mCreateBundleResult = null;

        if (result.errorMessage == null) {
            mOnCreateBundleListener.onBundleCreated();
        }
        else {
            mOnCreateBundleListener.onCreateBundleError(result.errorMessage);
        }
    }

    /**
     * Asynchronously confirms bundle purchase and sends postcard to server for all addresses.
     * @param appContext application context
     * @param postcard postcard details
     */
    public void confirmPostcardBundle(Context appContext, Postcard postcard) {
        mConfirmBundleResult = null;
        new ConfirmBundleAsyncTask(appContext, postcard).execute();
    }

    // confirms bundle purchase and sends postcard to server for all addresses
    private class ConfirmBundleAsyncTask extends AsyncTask<Void, Void, ConfirmBundleAsyncTask.Result> {
        private Context taskAppContext;
        private Postcard taskPostcard;
        private ZAccount taskAccount;

        ConfirmBundleAsyncTask(Context appContext, Postcard postcard) {
            taskAppContext = appContext;
            taskPostcard = postcard;
            // Same account handling as CreateBundleAsyncTask.
            taskAccount = mAccount;
        }

        private class Result {
            ZAccount zAccount = null;
            String errorMessage = null;
        }

        @Override
        protected Result doInBackground(Void... params) {
            Result result = new Result();

            if (taskAccount == null) {
                taskAccount = initAccount(taskAppContext);
                result.zAccount = taskAccount;
            }

            try {
                if (mCardStorage == null) mCardStorage = CardStorage.getInstance(); // throws ZException

                // An auth failure takes the ZException path, like in CreateBundleAsyncTask.
                if (new ZaRequestConfirmPostcardBundle(taskAccount.zaName, taskAccount.zaPass, mLanguage, taskPostcard).execute().authError) {
                    throw new ZException(R.string.za_accauth);
                }

                if (taskPostcard.error != null) {
                    mCardStorage.setError(taskPostcard, null);
                }

                // The sent time is recorded only after the server confirms without an auth error.
                mCardStorage.setSentTime(taskPostcard, System.currentTimeMillis());
            }
            catch (ZException e) {
                result.errorMessage = e.getMessage();

                try {
                    if (mCardStorage != null) mCardStorage.setError(taskPostcard, result.errorMessage);
                }
                catch (ZException e2) {
                    // ignore...
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            if (result.zAccount != null) mAccount = result.zAccount;

            mConfirmBundleResult = result;
            notifyConfirmBundle();
        }
    }

    // if bundle purchase has been confirmed without their owner activity running then notify it
    private void notifyConfirmBundle() {
        // Same delivery rule as notifyInitPurchase: at most once, or held until a listener
        // attaches.
        if ((mConfirmBundleResult == null) || (mOnConfirmBundleListener == null)) return;

        ConfirmBundleAsyncTask.Result result = mConfirmBundleResult;
        mConfirmBundleResult = null;

        if (result.errorMessage == null) {
            mOnConfirmBundleListener.onBundleConfirmed();
        }
        else {
            mOnConfirmBundleListener.onConfirmBundleError(result.errorMessage);
        }
    }
}
