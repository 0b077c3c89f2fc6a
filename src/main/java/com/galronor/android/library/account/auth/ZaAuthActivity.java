/*
 * Drives a sign-in screen for accounts of one fixed account type held by the Android
 * AccountManager, with side panels for password reset and registration. onCreate wires the views,
 * suggests existing account names through UsernameAdapter, preselects an app icon from the "app"
 * extra and enables each button only while its fields hold text. setupTransitions slides the login
 * panel out and a reset or registration panel in, and back again. onLogin, onLost and onReg each
 * run an AsyncTask that calls ZaServer off the main thread behind a progress dialog, then report
 * through showError. A successful login stores the account, password hash and token and hands them
 * back as the authenticator result.
 */
package com.galronor.android.library.account.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galronor.android.library.account.R;
import com.galronor.android.library.common.xcpt.ZException;

import java.util.ArrayList;

/**
 *		Zoner Account Authentication Activity
 */
public class ZaAuthActivity extends AccountAuthenticatorActivity
{
	// Views
	private ImageView mZpsAppView;
	/**
	 * The five icon views share one selection state: selectApp gives all of them the normal
	 * background before marking one as selected.
	 */
	private ImageView mZpcAppView;
	private ImageView mZpsaAppView;
	private ImageView mZnrmAppView;
	private ImageView mZavAppView;
	
	/**
	 * mLayout is the root whose size changes are watched to detect the soft keyboard; mDescLayout
	 * is the description block hidden while the keyboard takes space.
	 */
	private View mLayout;
	private View mDescLayout;
	private TextView mDescView;
	
	private View mLoginLayout;
	private Button mLoginButton;
	private AutoCompleteTextView mNameText;
	private EditText mPassText;
	
	/**
	 * The reset and registration panels each pair an email field with a button that an
	 * EditTextWatcher enables only while that field holds text.
	 */
	private Button mLostButton;
	private EditText mLostEmailText;
	private View mLostLayout;

	private Button mRegButton;
	private EditText mRegEmailText;
	private View mRegLayout;	
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		setContentView( R.layout.za_authact );
		
		// The account list is read once here; both the name suggestions and onLogin's
		// add-or-update choice work from this snapshot.
		mAccountManager = AccountManager.get( this );
		mAccounts = mAccountManager.getAccountsByType( "com.galronor.android.account" );
		
		mZpsAppView = (ImageView)findViewById( R.id.za_auth_icon_zps );
		mZpcAppView = (ImageView)findViewById( R.id.za_auth_icon_zpc );
		mZpsaAppView = (ImageView)findViewById( R.id.za_auth_icon_zpsa );
		mZnrmAppView = (ImageView)findViewById( R.id.za_auth_icon_znrm );
		mZavAppView = (ImageView)findViewById( R.id.za_auth_icon_zav );		
		mDescView = (TextView) findViewById( R.id.za_auth_desc );
		// Without LinkMovementMethod, links in the description text would not respond to taps.
		mDescView.setMovementMethod( LinkMovementMethod.getInstance() );
		mLayout = (View) findViewById( R.id.za_auth_layout );
		mDescLayout = (View) findViewById( R.id.za_auth_desc_layout );
		
		// watch layout size changes
		mLayout.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
		{
		        // A stored size of zero means no layout pass has been seen yet, so the first pass
		        // only records the size and never toggles visibility.
		        private int mPrevHeight = 0;
		        private int mPrevWidth = 0;
		        
		        @Override
		        public void onGlobalLayout()
		        {
		            final int height = mLayout.getHeight();
		            final int width = mLayout.getWidth();
		            
		            // hide/show text box according to keyboard state
		            if( (mPrevHeight != 0) && (height != mPrevHeight) && (mPrevWidth != 0) && (width == mPrevWidth) )
		            {
		            	mDescLayout.setVisibility( (mPrevHeight > height) ? View.GONE : View.VISIBLE );
		            }
		            
		            mPrevHeight = height;
		            mPrevWidth = width;
		        }
		});
		
		mLoginLayout = (View) findViewById( R.id.za_auth_login_layout );
		mLoginButton = (Button) findViewById( R.id.za_auth_login );
		mPassText = (EditText) findViewById( R.id.za_auth_pass );

		mNameText = (AutoCompleteTextView) findViewById( R.id.za_auth_name );
		// The adapter filters this same account snapshot, so only names already stored on the
		// device are offered.
		mNameText.setAdapter( new UsernameAdapter( mAccounts ) );
		
		// ... name
		Intent intent = getIntent();
		
		String name = intent.getStringExtra( "username" );
		// A caller that passes a username gets it filled in, and focus moves straight to the
		// password field.
		if( name == null )
		{
			mNameText.requestFocus();
		}
		else
		{
			mNameText.setText( name );
			mPassText.requestFocus();
		}
		
		// ... application type
		String appName = intent.getStringExtra( "app" );
		if( appName != null )
		{
			// Later checks override earlier ones, so the last matching prefix wins. A name
			// matching no prefix leaves 0, and nothing is selected. Only three of the five icons
			// can be chosen this way.
			int appId = 0;
			appId = ((appName.startsWith( "com.galronor.android.antivirus" ) || appName.startsWith( "com.galronor.android.security" )) ? R.id.za_auth_icon_zav : appId);
			appId = (appName.startsWith( "com.galronor.android.photostudio" ) ? R.id.za_auth_icon_zpsa : appId);
			appId = (appName.startsWith( "com.galronor.android.postcards" ) ? R.id.za_auth_icon_zpc : appId);
			
			if( appId != 0 )
			{
				selectApp( appId );
			}
		}

		// One watcher is shared by both fields, so an edit in either re-checks both and the button
		// is enabled only when both are non-empty. It is attached after the name is prefilled, so
		// the prefill alone does not change the button's state.
		TextWatcher loginWatcher = new TextWatcher()
		{
			@Override
			public void afterTextChanged( Editable s )
			{
				mLoginButton.setEnabled( (mNameText.getText().length() > 0) && (mPassText.getText().length() > 0) );
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}

			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count ) {}
		};
		
		mNameText.addTextChangedListener( loginWatcher );
		mPassText.addTextChangedListener( loginWatcher );
		
		mLostButton = (Button) findViewById( R.id.za_auth_lost );
		mLostEmailText = (EditText) findViewById( R.id.za_auth_lost_email );
		// The lost-password button follows only the email field's emptiness.
		mLostEmailText.addTextChangedListener( new EditTextWatcher( mLostButton ) );
		mLostLayout = (View) findViewById( R.id.za_auth_lost_layout );
		
		mRegButton = (Button) findViewById( R.id.za_auth_reg );
		mRegEmailText = (EditText) findViewById( R.id.za_auth_reg_email );
		mRegEmailText.addTextChangedListener( new EditTextWatcher( mRegButton ) );
		mRegLayout = (View) findViewById( R.id.za_auth_reg_layout );
		
		// This must run after the panel fields above are assigned, because the click listeners
		// read them.
		setupTransitions();
	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		
		((InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE )).hideSoftInputFromWindow( mDescLayout.getWindowToken(), 0 );
		
		mDescLayout.setVisibility( View.VISIBLE );
	}
	
	/**
	 *		Handles app icon click
	 */
	public void onAppIconClick( View view )
	{
		// The clicked view's id serves as the app id, so only views whose ids selectApp recognizes
		// update the description text.
		selectApp( view.getId() );
	}
	
	private void selectApp( int appId )
	{
		// All icons are reset first so that at most one shows the selected background.
		mZpsAppView.setBackgroundResource( R.drawable.za_service_bg_normal );
		mZpcAppView.setBackgroundResource( R.drawable.za_service_bg_normal );
		mZpsaAppView.setBackgroundResource( R.drawable.za_service_bg_normal );
		mZnrmAppView.setBackgroundResource( R.drawable.za_service_bg_normal );
		mZavAppView.setBackgroundResource( R.drawable.za_service_bg_normal );
		
		findViewById( appId ).setBackgroundResource( R.drawable.za_service_bg_selected );
		
		// A textId left at 0 means an unrecognized id, and the current description text is kept.
		int textId = 0;
		
		if( appId == R.id.za_auth_icon_zps ) { textId = R.string.za_auth_desc_zps; }
		if( appId == R.id.za_auth_icon_zpc ) { textId = R.string.za_auth_desc_zpc; }
		if( appId == R.id.za_auth_icon_zpsa ) { textId = R.string.za_auth_desc_zpsa; }
		if( appId == R.id.za_auth_icon_znrm ) { textId = R.string.za_auth_desc_znrm; }
		if( appId == R.id.za_auth_icon_zav ) { textId = R.string.za_auth_desc_zav; }
		
		if( textId != 0 )
		{
			mDescView.setText( textId );
		}
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
		    // The action bar's home button simply closes the screen without setting a result.
		    case android.R.id.home:
		        finish();
		        return true;
		        
		    default:
		        return super.onOptionsItemSelected( item );
		}
	}
	
	@SuppressLint("NewApi")
	private void setupTransitions()
	{
		findViewById( R.id.za_auth_forgot ).setOnClickListener( new View.OnClickListener()
		{
				@Override
				public void onClick( View view )
				{
					// The typed account name is copied as a starting value for the reset email.
					mLostEmailText.setText( mNameText.getText() );
					
					// Sliding uses the view property animator, which needs API 12. Older devices
					// just make the panel visible without moving anything.
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 )
					{
						// The panel starts one login-panel width to the right, and both panels
						// slide left by that width. With width 480, the reset panel moves from
						// x=480 to 0 and the login panel from 0 to -480.
						int width = mLoginLayout.getWidth();
						
						mLostLayout.setX( width );
						mLostLayout.setVisibility( View.VISIBLE );
						
						// setListener(null) clears the listener left by a previous back animation.
						// Without it, the hide-on-end listener would still be attached and would
						// hide the panel as soon as it finishes sliding in.
						mLostLayout.animate().x( 0 ).setListener( null );
						mLoginLayout.animate().x( -width ).setListener( null );
					}
					else
					{
						mLostLayout.setVisibility( View.VISIBLE );
					}
				}
		});
		
		findViewById( R.id.za_auth_create ).setOnClickListener( new View.OnClickListener()
		{
				@Override
				public void onClick( View view )
				{
					// The typed account name is copied into the registration email field, the same
					// way the reset panel does it.
					mRegEmailText.setText( mNameText.getText() );

					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 )
					{
						// This slides the same way as the reset panel: the registration panel
						// comes in from x = width while the login panel leaves to -width.
						int width = mLoginLayout.getWidth();
						
						mRegLayout.setX( width );
						mRegLayout.setVisibility( View.VISIBLE );
						
						mRegLayout.animate().x( 0 ).setListener( null );
						mLoginLayout.animate().x( -width ).setListener( null );
					}
					else
					{
						mRegLayout.setVisibility( View.VISIBLE );
					}
				}
		});
		
		findViewById( R.id.za_auth_forgot_back ).setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 )
				{
					int width = mLostLayout.getWidth();
					
					// The reset panel slides off to the left and becomes INVISIBLE only when its
					// animation ends, so it stays visible while moving. Meanwhile the login panel
					// re-enters from the right edge.
					mLostLayout.animate().x( -width ).setListener( new Animator.AnimatorListener()
					{
						@Override
						public void onAnimationStart( Animator animation ){}
						
						@Override
						public void onAnimationRepeat( Animator animation ){}
						
						@Override
						public void onAnimationCancel( Animator animation ){}
						
						@Override
						public void onAnimationEnd( Animator animation )
						{
							mLostLayout.setVisibility( View.INVISIBLE );
						}
					});
					
					// The login panel is placed at +width before sliding, so it comes back from
					// the right even though it left to the left.
					mLoginLayout.setX( width );
					mLoginLayout.animate().x( 0 ).setListener( null );
				}
				else
				{
					// Without animation, hiding the panel is enough to uncover the login panel
					// underneath.
					mLostLayout.setVisibility( View.INVISIBLE );
				}
			}
		});
		
		findViewById( R.id.za_auth_create_back ).setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 )
				{
					int width = mRegLayout.getWidth();
					
					// This mirrors the reset back button: the panel hides at the end of its slide,
					// and the login panel returns from the right.
					mRegLayout.animate().x( -width ).setListener( new Animator.AnimatorListener()
					{
						@Override
						public void onAnimationStart( Animator animation ){}
						
						@Override
						public void onAnimationRepeat( Animator animation ){}
						
						@Override
						public void onAnimationCancel( Animator animation ){}
						
						@Override
						public void onAnimationEnd( Animator animation )
						{
							mRegLayout.setVisibility( View.INVISIBLE );
						}
					});
					
					mLoginLayout.setX( width );
					mLoginLayout.animate().x( 0 ).setListener( null );
				}
				else
				{
					mRegLayout.setVisibility( View.INVISIBLE );
				}
			}
		});
	}
	
	/**
	 * Despite its name, this also shows the success messages from onLost and onReg. The OK button
	 * has no listener and only closes the dialog.
	 */
	private void showError( int titleId, String message )
	{
		new AlertDialog.Builder( ZaAuthActivity.this )
		    .setTitle( titleId )
		    .setMessage( message )
		    .setNeutralButton( R.string.za_btn_ok, null )
		    .show();
	}
	
	/**
	 *		Login button handler
	 */
	@SuppressWarnings("unchecked")
	@SuppressLint("NewApi")
	public void onLogin( View view )
	{
		final String name = ((EditText)findViewById( R.id.za_auth_name )).getText().toString();
		// The password is hashed before use. The hash, not the typed text, is sent to the server
		// and stored in AccountManager.
		final String password = ZaAuthenticator.passwordHash( ((EditText)findViewById( R.id.za_auth_pass )).getText().toString() );
	
		final AsyncTask<String, Void, String> loginTask = new AsyncTask<String, Void, String>()
				{
					// lastException carries a failure from the background thread to onPostExecute
					// on the main thread. A null token marks that failure.
					private ZException lastException = null;
					private ProgressDialog progressDlg;
					
					@Override
					protected void onPreExecute()
					{
						progressDlg = new ProgressDialog( ZaAuthActivity.this );
						progressDlg.setIndeterminate( true );
						progressDlg.setMessage( getString( R.string.za_auth_progress ) );
						progressDlg.show();
					}
	
					@Override
					protected String doInBackground( String... credentials )
					{
						try
						{
							// The current locale's language is sent along with each request.
							String lang = getResources().getConfiguration().locale.getLanguage();
							
							// credentials[0] is the name and credentials[1] the password hash, in
							// the order given to execute below.
							return ZaServer.getNewAuthToken( credentials[ 0 ], credentials[ 1 ], lang );
						}
						catch( ZException e )
						{
							lastException = e;
							
							return null;
						}
					}
					
					@Override
					protected void onPostExecute( String authToken )
					{
						super.onPostExecute( authToken );
						
						if( authToken == null )
						{
							if( progressDlg != null )
							{
								progressDlg.dismiss();
							}
							
							showError( R.string.za_acclogin, lastException.getMessage() );
						}
						else
						{
							// check if account already exists
							boolean accountExists = false;
							
							// An existing account is found by exact, case-sensitive name in the
							// snapshot taken in onCreate.
							for( Account account : mAccounts )
							{
								if( account.name.equals( name ) )
								{
									accountExists = true;
									
									break;
								}
							}
							
							// An Account built from the same name and type matches the stored one,
							// so setPassword and setAuthToken below reach the existing entry.
							Account newAccount = new Account( name, "com.galronor.android.account" );
							
							// add account if it doesn't exist or update its password
							if( !accountExists )
							{
								// If the account manager refuses to add the account, an error is
								// shown and the screen stays open, with no result set.
								if( !mAccountManager.addAccountExplicitly( newAccount, password, null ) )
								{
									if( progressDlg != null )
									{
										progressDlg.dismiss();
									}
									
									showError( R.string.za_acclogin, getString( R.string.za_accadd ) );
									
									return;
								}
							}
							else
							{
								mAccountManager.setPassword( newAccount, password );
							}
							
							// save authentication token
							mAccountManager.setAuthToken( newAccount, "default", authToken );
							
							// save local account data
							mAccountManager.setUserData( newAccount, "version", "3" );
							
							if( progressDlg != null )
							{
								progressDlg.dismiss();
							}
							
							// The result bundle carries the account name, type and token.
							// setAccountAuthenticatorResult hands it to the AccountManager request
							// that started this activity, and setResult hands it to a caller that
							// used startActivityForResult.
							final Intent intent = new Intent();
							intent.putExtra( AccountManager.KEY_ACCOUNT_NAME, name );
							intent.putExtra( AccountManager.KEY_ACCOUNT_TYPE, "com.galronor.android.account" );
							intent.putExtra( AccountManager.KEY_AUTHTOKEN, authToken );
	
							setAccountAuthenticatorResult( intent.getExtras() );
							setResult( RESULT_OK, intent );
							
							finish();
						}
					}
				};
		
		// From HONEYCOMB on, plain execute() runs tasks one at a time on a single thread.
		// executeOnExecutor uses the thread pool instead, so this request does not wait behind
		// other tasks.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			loginTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, name, password );
		}
		else
		{
			loginTask.execute( name, password );
		}
	}
	
	/**
	 *		Handles "forgot password" button click
	 */
	@SuppressWarnings("unchecked")
	@SuppressLint("NewApi")
	public void onLost( View view )
	{
		final AsyncTask<String, Void, Boolean> resetPassTask = new AsyncTask<String, Void, Boolean>()
		{
			private ZException lastException = null;
			private ProgressDialog progressDlg;
					
			@Override
			protected void onPreExecute()
			{
				progressDlg = new ProgressDialog( ZaAuthActivity.this );
				progressDlg.setIndeterminate( true );
				progressDlg.setMessage( getString( R.string.za_auth_requesting ) );
				progressDlg.show();
			}
	
			@Override
			protected Boolean doInBackground( String... credentials )
			{
				try
				{
					String lang = getResources().getConfiguration().locale.getLanguage();
					ZaServer.requestResetPassword( credentials[ 0 ], lang );
					
					return true;
				}
				catch( ZException e )
				{
					lastException = e;
							
					return false;
				}
			}
			
			@Override
			protected void onPostExecute( Boolean result )
			{
				super.onPostExecute( result );
				
				if( progressDlg != null )
				{
					progressDlg.dismiss();
				}
				
				// On success, the dialog is shown and the back button is clicked programmatically,
				// so the panel slides back to the login view.
				if( result )
				{
					showError( R.string.za_auth_dlg_reset_ok_title, getString( R.string.za_auth_dlg_ok_text ) );
					findViewById( R.id.za_auth_forgot_back ).performClick();
				}
				else
				{
					showError( R.string.za_auth_dlg_reset_fail_title, lastException.getMessage() );
				}
			}
		};
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			// The only argument is the reset email, read when the button is pressed.
			resetPassTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, mLostEmailText.getText().toString() );
		}
		else
		{
			resetPassTask.execute( mLostEmailText.getText().toString() );
		}
	}
	
	/**
	 *		Handle "create account" button click
	 */
	@SuppressWarnings("unchecked")
	@SuppressLint("NewApi")
	public void onReg( View view )
	{
		// This works like the reset task but calls requestCreateAccount with the registration
		// email, and slides back from the registration panel on success.
		final AsyncTask<String, Void, Boolean> createAccTask = new AsyncTask<String, Void, Boolean>()
				{
					private ZException lastException = null;
					private ProgressDialog progressDlg;
					
					@Override
					protected void onPreExecute()
					{
						progressDlg = new ProgressDialog( ZaAuthActivity.this );
						progressDlg.setIndeterminate( true );
						progressDlg.setMessage( getString( R.string.za_auth_progress ) );
						progressDlg.show();
					}
	
					@Override
					protected Boolean doInBackground( String... credentials )
					{
						try
						{
							String lang = getResources().getConfiguration().locale.getLanguage();
							ZaServer.requestCreateAccount( credentials[ 0 ], lang );
							
							return true;
						}
						catch( ZException e )
						{
							lastException = e;
							
							return false;
						}
					}
					
					@Override
					protected void onPostExecute( Boolean result )
					{
						super.onPostExecute( result );
						
						if( progressDlg != null )
						{
							progressDlg.dismiss();
						}
						
						if( result )
						{
							showError( R.string.za_auth_dlg_new_ok_title, getString( R.string.za_auth_dlg_ok_text ) );
							// Clicking the back button programmatically returns to the login panel
							// with the same animation a user tap would run.
							findViewById( R.id.za_auth_create_back ).performClick();
						}
						else
						{
							showError( R.string.za_auth_dlg_new_fail_title, lastException.getMessage() );
						}
					}
				};
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			createAccTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, mRegEmailText.getText().toString() );
		}
		else
		{
			createAccTask.execute( mRegEmailText.getText().toString() );
		}
	}
	
	private AccountManager mAccountManager;
	private Account[] mAccounts;
	
	/**
	 *		Adapter for account name suggestions
	 */
	private class UsernameAdapter extends ArrayAdapter<Account>
	{
		/**
		 * mAccounts is the full list and mShown the current filtered subset, which starts as the
		 * full list. getCount, getItem and getView all read mShown, so the dropdown follows the
		 * filter rather than the base adapter's list.
		 */
		private Account[] mAccounts;
		private Account[] mShown;
		
		@SuppressWarnings("deprecation")
		public UsernameAdapter( Account[] accounts )
		{
			super( ZaAuthActivity.this, android.R.layout.simple_dropdown_item_1line, accounts );
			
			mAccounts = accounts;
			mShown = accounts;
		}

		@Override
		public int getCount()
		{
			return mShown.length;
		}

		@Override
		public Account getItem( int position )
		{
			return mShown[ position ];
		}

		@Override
		public View getView( final int position, View convertView, ViewGroup parent )
		{
			View view = super.getView( position, convertView, parent );
			TextView label = (TextView)view.findViewById( android.R.id.text1 );
		    // The row label is overwritten with the bare account name in place of the text the
		    // base adapter sets.
		    label.setText( mShown[ position ].name );

		    return view;
		}
		
		@Override
		public Filter getFilter()
		{
			return new Filter()
			{
				@Override
				protected void publishResults( CharSequence charSequence, FilterResults filterResult )
				{
					// mShown is replaced only when results carry values. For null input,
					// performFiltering returns results with null values and count 0, so the
					// previous list is kept but the dropdown is invalidated.
					if( (filterResult != null) && (filterResult.values != null) )
						mShown = ((ArrayList<Account>)filterResult.values).toArray( new Account[ 0 ] );
					if( (filterResult != null) && (filterResult.count > 0) )
				    {
						notifyDataSetChanged();
				    }
				    else
				    {
				    	notifyDataSetInvalidated();
				    }
				}
	
				@Override
				protected FilterResults performFiltering( CharSequence text )
				{
					FilterResults	filterResults = new FilterResults();
					
			        if( text == null )
			        {
			            return filterResults;
			        }
	
					ArrayList<Account> matchingNames = new ArrayList<Account>();
			        
			        for( Account account : mAccounts )
			        {
			        	// Matching is a case-sensitive prefix test: typing "ab" offers "abc" but
			        	// not "Abc".
			        	if( account.name.startsWith( (String)text ) )
			            {
			                matchingNames.add( account );
			            }
			        }
			        
			        // Both values and count are set, and publishResults relies on count to decide
			        // between refreshing and invalidating the list.
			        filterResults.values = matchingNames;
			        filterResults.count = matchingNames.size();
			        
			        return filterResults;
				}
	
				@Override
				public CharSequence convertResultToString( Object resultValue )
				{
					// When a suggestion is picked, this string, the account name, is what gets put
					// into the text field.
					return ((Account)resultValue).name;
				}
			};
		}
	}
	
	/**
	 *		Toggles the enabled state of a view as the watched text changes
	 */
	private class EditTextWatcher implements TextWatcher
	{
		/**
		 * A null view makes the watcher do nothing.
		 */
		private View mEnableView = null;
		
		public EditTextWatcher( View viewToEnable )
		{
			mEnableView = viewToEnable;
		}
		
		@Override
		public void onTextChanged( CharSequence s, int start, int before, int count )
		{
		}
		
		@Override
		public void beforeTextChanged( CharSequence s, int start, int count, int after )
		{
		}
		
		@Override
		public void afterTextChanged( Editable s )
		{
			if( mEnableView != null )
			{
				// Enabled while the field holds text; an empty field disables it.
				mEnableView.setEnabled( s.length() > 0 );
			}
		}
	}
}
