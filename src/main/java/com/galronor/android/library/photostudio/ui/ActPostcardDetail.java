/*
 * Shows one stored postcard with its image, preview text, recipients and order status, and drives
 * the send flow for it. The send calls go through a headless FragSendModel fragment, which reports
 * back through the listener callbacks this activity implements. A send is a chain of asynchronous
 * steps: sendPostcard creates a bundle when none exists, then pays through selectPayMethodAndBuy
 * and buy, then confirms the bundle, and each step's callback starts the next. A progress dialog
 * is shown before each model call and dismissed by tag in the matching callback. After most steps
 * updateUI rebuilds the buttons and status from mCard's sent, orderId, error and purchaseToken
 * fields, and the nested PaymentDlgFrag lets the user choose between the Play and PayPal purchase
 * paths.
 */
package com.galronor.android.library.photostudio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.Address;
import com.galronor.android.library.photostudio.cards.CardFonts;
import com.galronor.android.library.photostudio.cards.Postcard;
import com.galronor.android.library.photostudio.cards.Purchase;
import com.galronor.android.library.photostudio.cards.PurchasePayPal;
import com.galronor.android.library.photostudio.cards.PurchasePlay;

import java.util.Date;

public class ActPostcardDetail extends Activity implements FragSendModel.OnInitPurchaseListener, FragSendModel.OnCreateBundleListener, FragSendModel.OnConfirmBundleListener
{
	/**
	 * Headless fragment that owns the purchase and bundle calls; every send step goes through it,
	 * and its results arrive in the listener callbacks below.
	 */
	private FragSendModel mSendModel;
	/**
	 * Card passed in the launching intent under detail_card; sent holds a millisecond timestamp
	 * that is 0 while unsent, and a null orderId means the card is not yet paid.
	 */
	private Postcard mCard;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FragmentManager fm = getFragmentManager();
		// Looking up by tag first lets a recreated activity reuse the fragment already in the
		// manager instead of adding a second one.
		mSendModel = (FragSendModel)fm.findFragmentByTag("frag_send_model");
		if (mSendModel == null)
		{
			mSendModel = new FragSendModel();
			fm.beginTransaction().add(mSendModel, "frag_send_model").commit();
		}

		setContentView(R.layout.postcard_detail);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		mCard = getIntent().getParcelableExtra("detail_card");
		// Without a card nothing can be shown, so the screen reports an error and closes; the
		// return keeps the rest of onCreate from touching a null mCard.
		if (mCard == null) {
			Toast.makeText(this, R.string.postcard_detail_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		((ImageView)findViewById(R.id.postcard_send_frontimage)).setImageDrawable(Drawable.createFromPath(mCard.imagePath));
		final ViewFlipper previewView = (ViewFlipper)findViewById(R.id.postcard_send_flipper);
		// Each tap advances the flipper to its next child view.
		previewView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previewView.showNext();
			}
		});

		LayoutInflater inf = getLayoutInflater();
		ViewGroup recipients = (ViewGroup)findViewById(R.id.postcard_detail_recipients);
		for (Address address : mCard.addresses) {
			recipients.addView(inflateRecipient(address, inf));
		}

		CardFonts.CardFont font = CardFonts.get(mCard.font);
		TextView tv = (TextView)findViewById(R.id.postcard_preview_text);
		tv.setText(mCard.text);
		tv.setTypeface(Typeface.createFromAsset(getAssets(), font.fileName));
		tv.addOnLayoutChangeListener(new ActPostcard.PreviewTextLayoutChangeListener(font));
		tv = (TextView)findViewById(R.id.postcard_preview_address);
		// Only the first recipient is previewed, so the card must hold at least one address.
		tv.setText(mCard.addresses[0].getMultiLine());
		tv.setTypeface(Typeface.createFromAsset(getAssets(), CardFonts.FONT_OPENSANS.fileName));
		tv.addOnLayoutChangeListener(new ActPostcard.PreviewAddressLayoutChangeListener());

		updateUI();

		// An unpaid card needs the purchase back ends ready before it can be bought; the flow
		// continues in onPurchaseInitialized or ends in onInitPurchaseError.
		if (mCard.orderId == null) {
			showProgressDialog(R.string.postcard_send_init);
			mSendModel.initPurchase(getApplicationContext());
		}
	}

	/**
	 * Rebuilds the screen from mCard in three blocks: the action button, the status line and the
	 * payment line. It runs again after each step so the views follow the card's current state.
	 */
	private void updateUI()
	{
		Button btnSend = (Button)findViewById(R.id.postcard_detail_create);
		View btnBuy = findViewById(R.id.postcard_detail_buy);

		// A sent card can only be reused: the button opens ActPostcard with this card under
		// request code 0, and onActivityResult closes this screen when that activity returns.
		if (mCard.sent != 0) {
			btnSend.setVisibility(View.VISIBLE);
			btnSend.setText(R.string.postcard_detail_create);
			btnSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), ActPostcard.class);
					intent.putExtra("postcard", mCard);
					startActivityForResult(intent, 0);
				}
			});
			btnBuy.setVisibility(View.GONE);
		} else if (mCard.orderId != null) {
			btnSend.setVisibility(View.VISIBLE);
			btnSend.setText(R.string.postcard_detail_resend);
			btnSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendPostcard();
				}
			});
			btnBuy.setVisibility(View.GONE);
		} else {
			// Unpaid: only the buy view shows, with a price the model adjusts for the recipient
			// list.
			btnSend.setVisibility(View.GONE);
			btnBuy.setVisibility(View.VISIBLE);
			mSendModel.adjustPriceOnBuyView(btnBuy, mCard.addresses);
			btnBuy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendPostcard();
				}
			});
		}

		TextView tvStatus = (TextView)findViewById(R.id.postcard_detail_status);
		TextView tvError = (TextView)findViewById(R.id.postcard_detail_error);
		tvError.setVisibility(View.GONE);
		if (mCard.error != null) {
			tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.send_error, 0, 0, 0);
			tvStatus.setText(mCard.error);
			tvError.setVisibility(View.VISIBLE);
			tvError.setText(R.string.postcard_detail_error_support);
			tvError.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The mailto template receives the order id and the error text as its two
					// format arguments.
					startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format(getString(R.string.postcard_detail_error_mailto), mCard.orderId, mCard.error))));
				}
			});
		} else if (mCard.sent == 0) {
			tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.send_sending, 0, 0, 0);
			tvStatus.setText(getString(mCard.orderId == null ? R.string.postcard_manager_history_notpaid : R.string.postcard_manager_history_paid));
			btnSend.setText(R.string.postcard_detail_resend);
			btnSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendPostcard();
				}
			});
		} else {
			tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.send_ok, 0, 0, 0);
			// sent is a millisecond timestamp, so new Date(mCard.sent) gives the send day shown
			// after the sent label.
			tvStatus.setText(getString(R.string.postcard_manager_history_sent) + DateFormat.getMediumDateFormat(this).format(new Date(mCard.sent)));
		}

		TextView tvPaid = (TextView)findViewById(R.id.postcard_detail_paid);
		TextView tvId = (TextView)findViewById(R.id.postcard_detail_id);
		if (mCard.orderId == null) {
			tvPaid.setVisibility(View.GONE);
			tvId.setVisibility(View.GONE);
		} else if (mCard.orderId != null && mCard.orderId.equals("Free")) {
			tvPaid.setVisibility(View.VISIBLE);
			tvPaid.setText(R.string.postcard_detail_paid_free);
			tvId.setVisibility(View.GONE);
		} else {
			tvPaid.setVisibility(View.VISIBLE);
			String paid = mCard.paid;
			if (paid == null) paid = "";
			// Only the Play path stores a purchase token; paymentSuccess passes null for PayPal,
			// so a null token selects the PayPal label and icon.
			if (mCard.purchaseToken == null) {
				tvPaid.setText(paid + getString(R.string.postcard_detail_paid) + getString(R.string.postcard_detail_method_paypal));
				tvPaid.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.order_paypal), null, null, null);
			} else {
				tvPaid.setText(paid + getString(R.string.postcard_detail_paid) + getString(R.string.postcard_detail_method_wallet));
				tvPaid.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.order_wallet), null, null, null);
			}
			tvId.setText(getString(R.string.postcard_manager_history_id) + mCard.orderId);
			tvId.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPurchaseInitialized() {
		hideProgressDialog();
		updateUI();
		if (getIntent().getBooleanExtra("detail_send_now", false))
			sendPostcard();
	}

	@Override
	public void onInitPurchaseError(int resid) {
		hideProgressDialog();
		Toast.makeText(ActPostcardDetail.this, resid, Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The model gets each result first, because purchase flows return through this method;
		// only results it does not consume reach the code below.
		if (mSendModel.propagateOnActivityResult(requestCode, resultCode, data))
			return;

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// Request 0 is the ActPostcard launch from the sent state; whatever its result, this
			// screen closes.
			case 0:
				finish();
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish(); return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds one recipient row. Tapping it opens a dialog with the address split at each ", ", so
	 * "1 Main St, Springfield" shows as two lines, and the status text shows an ETA.
	 */
	private View inflateRecipient(final Address address, LayoutInflater inflater) {
		View vAddress = inflater.inflate(R.layout.postcard_item, null);
		vAddress.findViewById(R.id.postcard_item_image).setVisibility(View.GONE);
		((TextView)vAddress.findViewById(R.id.postcard_item_address)).setText(address.getSingleLine());
		vAddress.findViewById(R.id.postcard_item_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SimpleDlgFrag frag = SimpleDlgFrag.create(R.string.postcard_detail_address_title, address.getSingleLine().replace(", ", "\n"), R.string.btn_ok, null);
				frag.show(getFragmentManager(), "simple_dialog_fragment");
			}
		});
		((ImageView)vAddress.findViewById(R.id.postcard_item_state)).setImageResource(R.drawable.order_delivery);
		TextView tvEta = (TextView)vAddress.findViewById(R.id.postcard_item_status);
		// A sent card without error shows an estimated date from address.getEta(sent). Otherwise
		// only a day count is known: a getEtaDays of 3 fills the plural string with 3 as both
		// quantity and argument.
		if (mCard.error == null && mCard.sent != 0) {
			tvEta.setText(getString(R.string.postcard_manager_history_eta) + DateFormat.getMediumDateFormat(this).format(address.getEta(mCard.sent)));
		} else {
			int days = address.getEtaDays();
			tvEta.setText(getString(R.string.postcard_manager_history_eta) + Globals.res.getQuantityString(R.plurals.postcard_manager_history_eta_days, days, days));
		}
		return vAddress;
	}

	/**
	 * Shown under a fixed tag so hideProgressDialog can find it from any callback.
	 */
	private void showProgressDialog(int resid) {
		ProgressDlgFrag dFrag = ProgressDlgFrag.create(resid);
		dFrag.show(getFragmentManager(), "progress_dialog_fragment");
	}

	private void hideProgressDialog() {
		DialogFragment dFrag = (ProgressDlgFrag)getFragmentManager().findFragmentByTag("progress_dialog_fragment");
		// Does nothing when no progress dialog is present under that tag.
		if (dFrag != null) dFrag.dismiss();
	}

	/**
	 * Does nothing for a sent card; otherwise it starts at the first missing step, so a retry
	 * after a failure resumes where the chain stopped.
	 */
	private void sendPostcard() {
		if (mCard.sent != 0) {
			return;
		}
		// A null, empty or "0" bundle id all mean no bundle exists yet.
		if (mCard.bundleId == null || mCard.bundleId.isEmpty() || mCard.bundleId.equals("0")) {
			createPostcardBundle();
		} else if (mCard.orderId == null) {
			payForPostcard();
		} else {
			confirmPostcardBundle();
		}
	}

	private void createPostcardBundle() {
		showProgressDialog(R.string.postcard_send_bundle);
		mSendModel.createPostcardBundle(this.getApplicationContext(), mCard, mCard.addresses);
	}

	@Override
	public void onBundleCreated() {
		hideProgressDialog();
		if (mCard.orderId == null) {
			payForPostcard();
		} else {
			confirmPostcardBundle();
		}
	}

	@Override
	public void onCreateBundleError(String error) {
		// A failure leaves the card as it was; updateUI restores the buttons so the user can try
		// again.
		hideProgressDialog();
		Toast.makeText(ActPostcardDetail.this, error, Toast.LENGTH_LONG).show();
		updateUI();
	}

	private void payForPostcard() {
		selectPayMethodAndBuy();
	}

	/**
	 * Reached from buy's free path; confirmation follows directly because nothing is charged.
	 */
	public void onPaid() {
		confirmPostcardBundle();
	}

	public void onPaymentError(String message) {
		Toast.makeText(ActPostcardDetail.this, message, Toast.LENGTH_LONG).show();
		updateUI();
	}

	public void onPaidButFailedToSavePurchaseInfo(final String orderId) {
		// Payment went through but storing it failed, so the dialog offers a support mail carrying
		// the order id; the cancel listener does nothing.
		updateUI();
		SimpleDlgFrag dFrag = SimpleDlgFrag.create(R.string.postcard_error_purchase_info_title, R.string.postcard_error_purchase_info_text, R.string.postcard_error_purchase_info_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format(getString(R.string.postcard_detail_error_mailto), orderId, mCard.error))));
			}
		});
		dFrag.setOnCancelListener(new SimpleDlgFrag.OnCancelListener() {
			@Override
			public void onCancelled() {
			}
		});
		dFrag.show(getFragmentManager(), "simple_dialog_fragment");
	}

	private void confirmPostcardBundle() {
		showProgressDialog(R.string.postcard_send_confirm);
		mSendModel.confirmPostcardBundle(this.getApplicationContext(), mCard);
	}

	@Override
	public void onBundleConfirmed() {
		// updateUI runs first and sets the button from the card's state; the button then becomes a
		// Done button that closes the screen, overriding whatever updateUI chose.
		hideProgressDialog();
		updateUI();
		Button btnSend = (Button)findViewById(R.id.postcard_detail_create);
		btnSend.setText(R.string.btn_done);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onConfirmBundleError(String error) {
		// As with bundle creation, the card is left unconfirmed and updateUI puts back a button
		// for another attempt.
		hideProgressDialog();
		Toast.makeText(ActPostcardDetail.this, error, Toast.LENGTH_LONG).show();
		updateUI();
	}

	private void selectPayMethodAndBuy()
	{
		// The filtered list is what gets priced and bought. Method 0 is used for a free account or
		// when no address is left. Otherwise the method is the one getPayMethod returns, and when
		// that is -1 the user picks through PaymentDlgFrag.
		final Address[] addressesWithoutZonerArr = mSendModel.getAddressesWithoutZoner(mCard.addresses);

		if (mSendModel.isFreeAccount() || addressesWithoutZonerArr.length == 0) {
			buy(0, addressesWithoutZonerArr);
			return;
		}

		int payMethod = mSendModel.getPayMethod();

		if (payMethod == -1) {
			final PurchasePlay purchasePlay = mSendModel.getPurchasePlay();
			final PurchasePayPal purchasePayPal = mSendModel.getPurchasePayPal();

			// The dialog reads prices from both purchase objects, so it is only shown when both
			// exist.
			if (purchasePlay == null || purchasePayPal == null) {
				onPaymentError(getString(R.string.postcard_error_play));
				return;
			} else {
				PaymentDlgFrag.create(addressesWithoutZonerArr, purchasePlay, purchasePayPal, new PaymentDlgFrag.OnPaymentMethodSelectedListener() {
					@Override
					public void onPaymentMethodSelected(int payMethod, boolean remember)
					{
						// Only a choice made with the remember box checked is stored, so later
						// sends skip the dialog.
						if (remember) mSendModel.setPayMethod(payMethod);
						buy(payMethod, addressesWithoutZonerArr);
					}
					@Override
					public void onPaymentMethodSelectionCancelled() {
						onPaymentError(getString(R.string.postcard_error_paypal_cancel));
					}
				}).show(getFragmentManager(), "payment_dialog");
			}
		} else {
			buy(payMethod, addressesWithoutZonerArr);
		}
	}

	/**
	 * Runs method 0 (free), 1 (PurchasePlay) or 2 (PurchasePayPal) for the filtered addresses, and
	 * any other value does nothing. The paid paths end in paymentSuccess or paymentError through
	 * their listeners.
	 */
	private void buy(int payMethod, final Address[] addressesWithoutZonerArr)
	{
		if (payMethod == 0) { // Free
			try {
				// All four purchase fields become Free; the order id is the field updateUI checks
				// for the free label.
				mSendModel.getCardStorage().setPurchaseInfo(mCard, "Free", "Free", "Free", "Free");
			} catch (ZException e) {
				// If the free marker cannot be stored, the chain stops here and the card stays
				// unconfirmed.
				SimpleDlgFrag dFrag = SimpleDlgFrag.create(R.string.postcard_error_purchase_info_title, R.string.postcard_error_purchase_info_free_text, R.string.btn_ok, null);
				dFrag.show(getFragmentManager(), "simple_dialog_fragment");
				return;
			}
			this.onPaid();
		}

		else if (payMethod == 1) { // Play
			final PurchasePlay purchasePlay = mSendModel.getPurchasePlay();
			if (purchasePlay == null) {
				paymentError(getString(R.string.postcard_error_play));
				return;
			}

			purchasePlay.purchase(addressesWithoutZonerArr, this, new PurchasePlay.OnPurchaseDoneListener() {
				@Override
				public void onSuccess(final Purchase info) {
					// The Play result supplies the order id, SKU and token, and the price is read
					// again from purchasePlay for the same addresses.
					paymentSuccess(info.getOrderId(), info.getSku(), info.getToken(), purchasePlay.getPrice(addressesWithoutZonerArr));
				}
				@Override
				public void onException(final ZException e) {
					paymentError(getString(R.string.postcard_error_play));
				}
			});
		}

		else if (payMethod == 2) { // PayPal
			// PayPal gives back only an order id, so the SKU is computed up front from the same
			// addresses by PurchasePlay.getSKU and stored with it.
			final String sku = PurchasePlay.getSKU(addressesWithoutZonerArr);
			final PurchasePayPal purchasePayPal = mSendModel.getPurchasePayPal();
			if (purchasePayPal == null) {
				paymentError(getString(R.string.postcard_error_paypal));
				return;
			}

			purchasePayPal.purchase(addressesWithoutZonerArr, this, new PurchasePayPal.OnPurchaseDoneListener() {
				@Override
				public void onSuccess(String orderId) {
					paymentSuccess(orderId, sku, null, purchasePayPal.getPrice(addressesWithoutZonerArr));
				}
				@Override
				public void onException(final ZException e) {
					paymentError(getString(R.string.postcard_error_paypal) + "\n" + e.getMessage());
				}
				@Override
				public void onCancel() {
					paymentError(getString(R.string.postcard_error_paypal_cancel));
				}
			});
		}
	}

	/**
	 * Stores the purchase on the card before confirming. If that fails, the error is recorded on
	 * the card when possible, a second failure is dropped, and confirmation is not attempted.
	 */
	private void paymentSuccess(String orderId, String sku, String purchaseToken, String price) {
		try {
			mSendModel.getCardStorage().setPurchaseInfo(mCard, orderId, sku, purchaseToken, price);
		} catch (ZException e) {
			try {
				mSendModel.getCardStorage().setError(mCard, e.getMessage());
			} catch (ZException e2) {}
			onPaidButFailedToSavePurchaseInfo(orderId);
			return;
		}
		confirmPostcardBundle();
	}

	/**
	 * Both purchase paths report failures through onPaymentError, which shows the message and
	 * refreshes the buttons.
	 */
	private void paymentError(String message) {
		onPaymentError(message);
	}

	/**
	 * Dialog offering the two paid methods for a list of addresses; each row shows the recipient
	 * count and price, and a tap reports 1 or 2 with the remember box state, then dismisses.
	 */
	static public class PaymentDlgFrag extends ThemeDialogFragment
	{
		public interface OnPaymentMethodSelectedListener
		{
			void onPaymentMethodSelected(int payMethod, boolean remember);
			void onPaymentMethodSelectionCancelled();
		}

		/**
		 * These fields are set only by create, not from arguments, so the fragment must be built
		 * through create; setRetainInstance keeps them across configuration changes.
		 */
		private Address[] mAddresses;
		private PurchasePlay mPurchasePlay;
		private PurchasePayPal mPurchasePayPal;
		private OnPaymentMethodSelectedListener mOnPaymentMethodSelectedListener;

		public static PaymentDlgFrag create(Address[] addressesArr, PurchasePlay purchasePlay, PurchasePayPal purchasePayPal, OnPaymentMethodSelectedListener listener)
		{
			PaymentDlgFrag frag = new PaymentDlgFrag();

			frag.mAddresses = addressesArr;
			frag.mPurchasePlay = purchasePlay;
			frag.mPurchasePayPal = purchasePayPal;
			frag.mOnPaymentMethodSelectedListener = listener;
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			setRetainInstance(true);

			int addressesCount = mAddresses.length;

			final View layout = LayoutInflater.from(mThemeCtx).inflate(R.layout.payment_dialog, null);

			View googleWallet = layout.findViewById(R.id.payment_google);
			((TextView)googleWallet.findViewById(R.id.postcard_send_count)).setText(Globals.res.getQuantityString(R.plurals.postcard_send_count, addressesCount, addressesCount));
			((ImageView)googleWallet.findViewById(R.id.postcard_send_powered)).setImageResource(R.drawable.gwallet_powered);
			// A missing PurchasePlay or a null price disables the Play row and shows the
			// unavailable text instead.
			String price = mPurchasePlay != null ? mPurchasePlay.getPrice(mAddresses) : null;
			if (price == null) {
				((TextView)googleWallet.findViewById(R.id.postcard_send_price)).setText(R.string.postcard_pay_unavailable);
				googleWallet.setEnabled(false);
			} else {
				((TextView)googleWallet.findViewById(R.id.postcard_send_price)).setText(price);
				googleWallet.setEnabled(true);
			}
			googleWallet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOnPaymentMethodSelectedListener.onPaymentMethodSelected(1, ((CheckBox)layout.findViewById(R.id.payment_remember)).isChecked());
					PaymentDlgFrag.this.dismiss();
				}
			});

			// The PayPal row has no disabled state; its price comes straight from mPurchasePayPal,
			// which the caller checks for null before creating the dialog.
			View payPal = layout.findViewById(R.id.payment_paypal);
			((TextView)payPal.findViewById(R.id.postcard_send_count)).setText(Globals.res.getQuantityString(R.plurals.postcard_send_count, addressesCount, addressesCount));
			((ImageView)payPal.findViewById(R.id.postcard_send_powered)).setImageResource(R.drawable.paypal_powered);
			((TextView)payPal.findViewById(R.id.postcard_send_price)).setText(mPurchasePayPal.getPrice(mAddresses));
			payPal.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOnPaymentMethodSelectedListener.onPaymentMethodSelected(2, ((CheckBox)layout.findViewById(R.id.payment_remember)).isChecked());
					PaymentDlgFrag.this.dismiss();
				}
			});

			return new AlertDialog.Builder(mThemeCtx)
				.setTitle(R.string.postcard_pay_title)
				.setView(layout)
				.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			mOnPaymentMethodSelectedListener.onPaymentMethodSelectionCancelled();
		}

		@Override
		public void onDestroyView() {
			// Clearing the dismiss message stops the view teardown during recreation from
			// dismissing the retained fragment, so the dialog comes back afterwards.
			if (getDialog() != null && getRetainInstance())
				getDialog().setDismissMessage(null);
			super.onDestroyView();
		}
	}
}
