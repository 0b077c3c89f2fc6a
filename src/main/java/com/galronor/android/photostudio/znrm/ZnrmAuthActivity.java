/*
 * Hosts the account sign-in screen with three collapsible sections: log in, password reset and
 * registration. Logging in asks ZnrmServer for a token on a background thread. On success it adds
 * or updates the account in AccountManager, stores the token and user id, hands the result back to
 * the account framework and closes. The sections work as an accordion: expanding one collapses the
 * other two. Their full heights are captured by global layout listeners and animated with
 * GroupAnimation. Reset and registration send the typed email through ZPS.diskArray.diskZonerama
 * and report the outcome in a dialog.
 */
package com.galronor.android.photostudio.znrm;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import com.galronor.android.photostudio.R;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.io.DiskZonerama;
import com.galronor.android.library.photostudio.ui.ProgressDlgFrag;
import com.galronor.android.library.photostudio.ui.SimpleDlgFrag;
import com.galronor.android.photostudio.ui.ZPS;

import java.util.ArrayList;

//======================================================================================================================
public class ZnrmAuthActivity extends AccountAuthenticatorActivity {

//----------------------------------------------------------------------------------------------------------------------
    public static final String PARAM_USERNAME = "username";
    
    /**
     * Both fields are set once in onCreate. mAccounts is a snapshot that is not refreshed, and it
     * feeds both the username autocomplete and the existing-account check in onLogin.
     */
    private AccountManager mAccountManager;
    private Account[]      mAccounts;
    
    private Button  mLoginButton;
    private EditText mPassText;
    private AutoCompleteTextView mNameText;
    /**
     * The login section starts expanded and the other two start collapsed; the global layout
     * listeners read these flags to choose each section's first height.
     */
    private boolean mLoginExpanded = true;
    private View    mLoginLayout;
    private View    mLoginIndicator;
    private View    mLoginTitle;
    /**
     * Full expanded height, captured by the layout listener whenever the section's width changes;
     * expandLoginGroup animates to it. The width field holds the last width seen, so layouts at an
     * unchanged width do not overwrite the full height with a collapsed one.
     */
    private int     mLoginGroupHeight;
    private int     mLoginGroupWidth;
    /**
     * Holds the running height animation so a new toggle can cancel it before starting another.
     */
    private Animation mLoginAnimation;
    
    private Button  mLostButton;
    private EditText mLostEmailText;
    /**
     * These fields mirror the login group's fields for the password-reset section.
     */
    private boolean mLostExpanded = false;
    private View    mLostLayout;
    private View    mLostIndicator;
    private View    mLostTitle;
    private int     mLostGroupHeight;
    private int     mLostGroupWidth;
    private Animation mLostAnimation;
    
    private Button  mRegButton;
    private EditText mRegEmailText;
    /**
     * These fields mirror the login group's fields for the registration section.
     */
    private boolean mRegExpanded = false;
    private View    mRegLayout;
    private View    mRegIndicator;
    private View    mRegTitle;
    private int     mRegGroupHeight;
    private int     mRegGroupWidth;
    private Animation mRegAnimation;
    
//----------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.znrm_auth);
        
        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        mAccountManager = AccountManager.get(this);        
        // The same account type string is used for the Account created in onLogin and in the
        // result intent, so all three must stay in step.
        mAccounts = mAccountManager.getAccountsByType("com.galronor.android.account");
        
        mLoginButton = (Button)findViewById(R.id.znrm_auth_login);
        mPassText = (EditText)findViewById(R.id.znrm_auth_pass);
        mNameText = (AutoCompleteTextView)findViewById(R.id.znrm_auth_name);
        
        // The adapter filters the account snapshot by prefix as the user types a name.
        mNameText.setAdapter(new UsernameAdapter(mAccounts));
        
        // A caller can pass a username to prefill; focus then goes straight to the password field.
        String name = getIntent().getStringExtra(PARAM_USERNAME);
        
        if (name == null) {
            mNameText.requestFocus();
        } else {
            mNameText.setText(name);
            mPassText.requestFocus();
        }
        
        TextWatcher loginTextWatcher = new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void afterTextChanged(Editable s) {
                // Login is enabled only while both name and password are non-empty.
                mLoginButton.setEnabled(mNameText.getText().length() > 0 && mPassText.getText().length() > 0);
            }
        };
        
        mNameText.addTextChangedListener(loginTextWatcher);
        mPassText.addTextChangedListener(loginTextWatcher);
        
        mLoginLayout = findViewById(R.id.znrm_auth_login_layout);
        // Fields start at width 0, so the first real layout records the natural height. For
        // example, a width of 720 and height of 400 are stored, and a collapsed section is then
        // shrunk to its title height, say 48. The width test keeps the shrunken layouts from
        // replacing the stored full height.
        mLoginLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                int w = mLoginLayout.getWidth();
                if (w != mLoginGroupWidth) {
                    mLoginGroupWidth = w;
                    mLoginGroupHeight = mLoginLayout.getHeight();
                    mLoginLayout.getLayoutParams().height = mLoginExpanded ? mLoginGroupHeight : mLoginTitle.getHeight();
                    mLoginLayout.requestLayout();
                }
            }
        });
        
        mLoginIndicator = findViewById(R.id.znrm_auth_login_indicator);
        mLoginTitle = findViewById(R.id.znrm_auth_login_title);
        mLoginTitle.setOnClickListener(new View.OnClickListener() {
            // Only the expand branch of expandLoginGroup collapses the other sections, so
            // collapsing the open one leaves all three closed.
            @Override public void onClick(View v) { mLoginExpanded = !mLoginExpanded; expandLoginGroup(mLoginExpanded); }
        });
        
        mLostButton = (Button)findViewById(R.id.znrm_auth_lost);
        mLostEmailText = (EditText)findViewById(R.id.znrm_auth_lost_email);
        // The reset button is enabled only while the email field holds text.
        mLostEmailText.addTextChangedListener(new EditTextWatcher(mLostButton));

        mLostLayout = findViewById(R.id.znrm_auth_lost_layout);
        // This is the same measure-then-collapse scheme as the login section, applied to the reset
        // section.
        mLostLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                int w = mLostLayout.getWidth();
                if (w != mLostGroupWidth) {
                    mLostGroupWidth = w;
                    mLostGroupHeight = mLostLayout.getHeight();
                    mLostLayout.getLayoutParams().height = mLostExpanded ? mLostGroupHeight : mLostTitle.getHeight();
                    mLostLayout.requestLayout();
                }
            }
        });

        mLostIndicator = findViewById(R.id.znrm_auth_lost_indicator);
        mLostTitle = findViewById(R.id.znrm_auth_lost_title);
        mLostTitle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { mLostExpanded = !mLostExpanded; expandLostGroup(mLostExpanded); }
        });
        
        mRegButton = (Button)findViewById(R.id.znrm_auth_reg);
        mRegEmailText = (EditText)findViewById(R.id.znrm_auth_reg_email);
        mRegEmailText.addTextChangedListener(new EditTextWatcher(mRegButton));

        mRegLayout = findViewById(R.id.znrm_auth_reg_layout);
        // This is the same measure-then-collapse scheme, applied to the registration section.
        mRegLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                int w = mRegLayout.getWidth();
                if (w != mRegGroupWidth) {
                    mRegGroupWidth = w;
                    mRegGroupHeight = mRegLayout.getHeight();
                    mRegLayout.getLayoutParams().height = mRegExpanded ? mRegGroupHeight : mRegTitle.getHeight();
                    mRegLayout.requestLayout();
                }
            }
        });

        mRegIndicator = findViewById(R.id.znrm_auth_reg_indicator);
        mRegTitle = findViewById(R.id.znrm_auth_reg_title);
        mRegTitle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { mRegExpanded = !mRegExpanded; expandRegGroup(mRegExpanded); }
        });
    }

//----------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Going up finishes without setting a result, so the caller sees a cancelled result.
            case android.R.id.home: finish(); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }
    
//----------------------------------------------------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // reset group layout sizes
        mLoginLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Putting all three sections back to WRAP_CONTENT lets the next layout at the new width
        // show natural heights, which the width-change check in the listeners then records as the
        // new full heights.
        mLostLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mRegLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

//----------------------------------------------------------------------------------------------------------------------
    private class GroupAnimation extends Animation {
        private View mGroupView;
        private int  mStartHeight;
        private int  mTargetHeight;
        
        public GroupAnimation(View groupView, int targetHeight) {
            mGroupView = groupView;
            mTargetHeight = targetHeight;
            // The start height is read at construction, so a toggle that cancels a running
            // animation continues from the current partial height instead of jumping.
            mStartHeight = mGroupView.getHeight();
            setDuration(Globals.mediumAnimDuration);
        }
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Example: start 48, target 400, interpolatedTime 0.5 gives 48 + 352 * 0.5 = 224. The
            // cast truncates any fraction.
            int newHeight = (int)(mStartHeight + (mTargetHeight - mStartHeight)*interpolatedTime);
            mGroupView.getLayoutParams().height = newHeight;
            mGroupView.requestLayout();
        }
    }
    
//----------------------------------------------------------------------------------------------------------------------
    private void expandLoginGroup(boolean expand) {
        // The arrow indicator turns to 90 degrees when open and back to 0 when closed.
        mLoginIndicator.animate().rotation(expand ? 90 : 0).setDuration(Globals.shortAnimDuration).start();
        
        if (mLoginAnimation != null)
            mLoginAnimation.cancel();
        // Collapsing targets the title height, so only the title row stays visible.
        mLoginAnimation = new GroupAnimation(mLoginLayout, expand ? mLoginGroupHeight : mLoginTitle.getHeight());
        mLoginLayout.startAnimation(mLoginAnimation);
        
        if (expand) {
            // With an empty name the cursor goes to the name field; otherwise it goes to the end
            // of the password.
            if (mNameText.getText().length() == 0)
                mNameText.requestFocus();
            else {
                mPassText.setSelection(mPassText.getText().length());
                mPassText.requestFocus();
            }
            // Calling the other groups with false does not recurse back, because only their expand
            // branches touch other sections.
            mLostExpanded = false;
            expandLostGroup(mLostExpanded);
            mRegExpanded = false;
            expandRegGroup(mRegExpanded);
        }
    }

//----------------------------------------------------------------------------------------------------------------------
    private void expandLostGroup(boolean expand) {
        // Opening the reset section copies the current login name into the email field, replacing
        // anything typed there before.
        if (expand)
            mLostEmailText.setText(mNameText.getText());
        
        mLostIndicator.animate().rotation(expand ? 90 : 0).setDuration(Globals.shortAnimDuration).start();
        
        if (mLostAnimation != null)
            mLostAnimation.cancel();
        mLostAnimation = new GroupAnimation(mLostLayout, expand ? mLostGroupHeight : mLostTitle.getHeight());
        mLostLayout.startAnimation(mLostAnimation);

        if (expand) {
            mLostEmailText.setSelection(mLostEmailText.getText().length());
            mLostEmailText.requestFocus();
            // Expanding the reset section collapses login and registration.
            mLoginExpanded = false;
            expandLoginGroup(mLoginExpanded);
            mRegExpanded = false;
            expandRegGroup(mRegExpanded);
        }
    }

//----------------------------------------------------------------------------------------------------------------------
    private void expandRegGroup(boolean expand) {

        if (expand) {
            AccountManager accountManager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
            // On each expansion the email field is overwritten with the first Google account's
            // name, if the device has one.
            Account googleAccounts[] = accountManager.getAccountsByType("com.google");
            if (googleAccounts.length > 0)
                mRegEmailText.setText(googleAccounts[0].name);
        }
        
        mRegIndicator.animate().rotation(expand ? 90 : 0).setDuration(Globals.shortAnimDuration).start();
        
        if (mRegAnimation != null)
            mRegAnimation.cancel();
        mRegAnimation = new GroupAnimation(mRegLayout, expand ? mRegGroupHeight : mRegTitle.getHeight());
        mRegLayout.startAnimation(mRegAnimation);

        if (expand) {
            mRegEmailText.setSelection(mRegEmailText.getText().length());
            mRegEmailText.requestFocus();
            mLoginExpanded = false;
            expandLoginGroup(mLoginExpanded);
            mLostExpanded = false;
            expandLostGroup(mLostExpanded);
        }
    }
    
//----------------------------------------------------------------------------------------------------------------------
    private void showError(int titleId, String message) {
        // Shows a one-button dialog with a string-resource title and a literal message.
        SimpleDlgFrag.create(titleId, message, R.string.btn_ok, null).show(getFragmentManager(), "simple_dialog_fragment");
    }
    
//----------------------------------------------------------------------------------------------------------------------
    public void onLogin(View v) {
        // The text is read on the UI thread before the task starts; the task receives copies as
        // params.
        final String name = mNameText.getText().toString();
        final String pass = mPassText.getText().toString();
        
        new AsyncTask<String, Void, ZnrmServer.ZnrmToken>() {

            private ProgressDlgFrag progressDlg;
            private ZException lastException = null;
            
            @Override
            protected void onPreExecute() {
                // The progress dialog is shown before the background request and dismissed on
                // every path of onPostExecute.
                progressDlg = ProgressDlgFrag.create(R.string.znrm_auth_progress);
                progressDlg.show(getFragmentManager(), "progress_dialog_fragment");
            }
            
            @Override
            protected ZnrmServer.ZnrmToken doInBackground(String... params) {
                String name = params[0];
                String pass = params[1];
                ZnrmServer.ZnrmToken newToken = null;

                try {
                    // A failed request is recorded in lastException and yields a null token, which
                    // onPostExecute treats as failure.
                    newToken = ZnrmServer.getNewToken(name, pass);
                } catch (ZException e) {
                    lastException = e;
                }
                
                return newToken;
            }
            
            @Override
            protected void onPostExecute(ZnrmServer.ZnrmToken result) {
                super.onPostExecute(result);
                
                final ZnrmServer.ZnrmToken token = result;
                
                if (token != null) {
                    boolean exists = false;
                    // The name is compared exactly against the snapshot taken in onCreate.
                    for (Account acc : mAccounts)
                        if (acc.name.equals(name)) {
                            exists = true;
                            break;
                        }

                    Account account = new Account(name, "com.galronor.android.account");
                    
                    if (!exists) {
                        // If the system refuses to add the account, an error is shown and no
                        // result is set, so the screen stays open.
                        if (!mAccountManager.addAccountExplicitly(account, pass, null)) {
                            if (progressDlg != null)
                                progressDlg.dismiss();
                            showError(R.string.de_acclogin, Globals.ctx.getString(R.string.de_accadd));
                            return;
                        }
                    } else
                        mAccountManager.setPassword(account, pass);

                    // The token is saved under the "default" token type, and the user id is saved
                    // as user data under "userId".
                    mAccountManager.setAuthToken(account, "default", token.authToken);
                    mAccountManager.setUserData(account, "userId", token.userId);
                    
                    if (progressDlg != null)
                        progressDlg.dismiss();
                    
                    // this is for AccountManager
                    Intent i = new Intent();
                    i.putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
                    i.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.galronor.android.account");
                    i.putExtra(AccountManager.KEY_AUTHTOKEN, token.authToken);
                    i.putExtra(AccountManager.KEY_USERDATA, token.userId);
                    // The extras bundle goes to the account framework's pending request, and
                    // setResult serves a caller that started this screen for a result.
                    setAccountAuthenticatorResult(i.getExtras());
                    setResult(RESULT_OK, i);
                    
                    finish();
                } else {
                    // When no token came back, the captured exception's message is shown and the
                    // screen stays open.
                    if (progressDlg != null)
                        progressDlg.dismiss();
                    showError(R.string.de_acclogin, lastException.getMessage());
                }
            }
        }.execute(name, pass);
    }

//----------------------------------------------------------------------------------------------------------------------
    public void onLost(View v) {
        // Sends the reset email on a background thread and reports success or failure in an alert
        // dialog.
        new AsyncTask<String, Void, Boolean>() {

            private ProgressDlgFrag progressDlg;
            private ZException lastException = null;
            
            @Override
            protected void onPreExecute() {
                progressDlg = ProgressDlgFrag.create(R.string.znrm_auth_progress);
                progressDlg.show(getFragmentManager(), "progress_dialog_fragment");
            }
            
            @Override
            protected Boolean doInBackground(String... params) {
                String email = params[0];
                try {
                    DiskZonerama disk = ZPS.diskArray.diskZonerama;
                    // A thrown ZException is stored and turned into false, so onPostExecute always
                    // gets a non-null Boolean.
                    return disk.requestResetPassword(email);
                } catch (ZException e) {
                    lastException = e;
                    return false;
                }
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);                
                if (progressDlg != null)
                    progressDlg.dismiss();
                // A failure caused by an exception shows its message; a plain false return shows
                // the title with no message.
                if (result)
                    new AlertDialog.Builder(ZnrmAuthActivity.this)
                        .setTitle(R.string.auth_dlg_reset_ok_title)
                        .setMessage(R.string.auth_dlg_ok_text)
                        .setPositiveButton(R.string.btn_ok, null)
                        .show();
                else
                    new AlertDialog.Builder(ZnrmAuthActivity.this)
                        .setTitle(R.string.auth_dlg_reset_fail_title)
                        .setMessage(lastException != null ? lastException.getMessage() : null)
                        .setPositiveButton(R.string.btn_ok, null)
                        .show();
            }    
        }.execute(mLostEmailText.getText().toString());
    
    }

//----------------------------------------------------------------------------------------------------------------------
    public void onReg(View v) {
        // Same flow as onLost, but it calls requestRegisterNewUser with the registration email and
        // uses different dialog titles.
        new AsyncTask<String, Void, Boolean>() {

            private ProgressDlgFrag progressDlg;
            private ZException lastException = null;
            
            @Override
            protected void onPreExecute() {
                progressDlg = ProgressDlgFrag.create(R.string.znrm_auth_progress);
                progressDlg.show(getFragmentManager(), "progress_dialog_fragment");
            }
            
            @Override
            protected Boolean doInBackground(String... params) {
                String email = params[0];
                try {
                    DiskZonerama disk = ZPS.diskArray.diskZonerama;
                    return disk.requestRegisterNewUser(email);
                } catch (ZException e) {
                    lastException = e;
                    return false;
                }
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);                
                if (progressDlg != null)
                    progressDlg.dismiss();
                if (result)
                    new AlertDialog.Builder(ZnrmAuthActivity.this)
                        .setTitle(R.string.auth_dlg_new_ok_title)
                        .setMessage(R.string.auth_dlg_ok_text)
                        .setPositiveButton(R.string.btn_ok, null)
                        .show();
                else
                    new AlertDialog.Builder(ZnrmAuthActivity.this)
                        .setTitle(R.string.auth_dlg_new_fail_title)
                        .setMessage(lastException != null ? lastException.getMessage() : null)
                        .setPositiveButton(R.string.btn_ok, null)
                        .show();
            }    
        }.execute(mRegEmailText.getText().toString());
    }

//----------------------------------------------------------------------------------------------------------------------
    private class UsernameAdapter extends ArrayAdapter<Account>{

        /**
         * mAccounts keeps the full list while mShown holds the current filter result. getCount,
         * getItem and getView read only mShown.
         */
        private Account[] mAccounts;
        private Account[] mShown;
        
        public UsernameAdapter(Account[] accounts) {
            // The base class gets the array only for its row layout; the overridden count and item
            // methods ignore its copy.
            super(ZnrmAuthActivity.this, android.R.layout.simple_dropdown_item_1line, accounts);
            mAccounts = accounts;
            mShown = accounts;
        }
        
        @Override
        public int getCount() {
            return mShown.length;
        }
        
        @Override
        public Account getItem(int position) {
            return mShown[position];
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = super.getView(position, convertView, parent);
            ((TextView) item.findViewById(android.R.id.text1)).setText(mShown[position].name);
            return item;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (results != null && results.values != null)
                        mShown = ((ArrayList<Account>)results.values).toArray(new Account[0]);
                    // An empty result invalidates the list, which makes the dropdown close instead
                    // of showing zero rows.
                    if (results != null && results.count > 0)
                        notifyDataSetChanged();
                    else
                        notifyDataSetInvalidated();
                }
                
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // Matching is a case-sensitive prefix test. For example, with accounts anna,
                    // annie and bob, the constraint "ann" keeps anna and annie, giving a count of
                    // 2.
                    if (constraint != null) {
                        ArrayList<Account> filteredAccounts = new ArrayList<Account>();
                        
                        for (Account acc : mAccounts)
                            if (acc.name.startsWith((String)constraint))
                                filteredAccounts.add(acc);

                        filterResults.values = filteredAccounts;
                        filterResults.count = filteredAccounts.size();
                    }
                    
                    return filterResults;
                }
                
                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    // Picking a suggestion puts the account name, not the Account text, into the
                    // field.
                    return ((Account)resultValue).name;
                }
            };
        }
        
    }
    
    //----------------------------------------------------------------------------------------------------------------------
    private class EditTextWatcher implements TextWatcher {

        /**
         * The view to enable or disable; when it is null, the watcher does nothing.
         */
        private View mEnableView = null;
        
        public EditTextWatcher(View enableView) {
            mEnableView = enableView;
        }
        
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void afterTextChanged(Editable s) {
            // Enabled while the field holds text; an empty field disables it.
            if (mEnableView != null)
                mEnableView.setEnabled(s.length() > 0);
        }
    }
    
}

//======================================================================================================================
