/*
 * Runs a three-step postcard editor. Step 0 picks and crops a picture under a frame, or shows a
 * fixed template or saved image. Step 1 writes a message in a chosen font. Step 2 picks recipient
 * addresses and starts the purchase. Next calls applyStep and then setStep. The cropped-picture
 * case is the exception: applyStep returns false, the zoom worker builds the card and replies with
 * message 1028, and handleMessage then advances the step. Purchase setup and bundle creation go
 * through the FragSendModel fragment, which reports back through the listener methods. The nested
 * address dialog fills fields from hint lookups delivered as Handler messages 1536 and 1537.
 */
package com.galronor.android.library.photostudio.ui;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.Address;
import com.galronor.android.library.photostudio.cards.AddressHinter;
import com.galronor.android.library.photostudio.cards.CardFonts;
import com.galronor.android.library.photostudio.cards.CardFrames;
import com.galronor.android.library.photostudio.cards.CardStorage;
import com.galronor.android.library.photostudio.cards.Countries;
import com.galronor.android.library.photostudio.cards.Notifier;
import com.galronor.android.library.photostudio.cards.Postcard;
import com.galronor.android.library.photostudio.cards.Templates;
import com.galronor.android.library.photostudio.img.FilterCrop;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.library.photostudio.io.ImageCache;
import com.galronor.android.library.photostudio.io.ImageDrawable;
import com.galronor.android.library.photostudio.io.LoadQueue;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the Handler callback for thumbnail loads (770) and card creation (1028). It also acts as
 * the FragSendModel listener for purchase setup and bundle creation results.
 */
public class ActPostcard extends Activity implements Handler.Callback, FragSendModel.OnInitPurchaseListener, FragSendModel.OnCreateBundleListener {
	/**
	 * Static and shared by every instance. It must be set through setPictureSelectInterface before
	 * the picture views are tapped or a picture result arrives, because both paths dereference it.
	 */
	private static IPictureSelect mIPictureSelect;
	/**
	 * Built on the thread that creates the activity, so replies from the load queue and the zoom
	 * worker run handleMessage there.
	 */
	private Handler mHandler = new Handler(this);
	/**
	 * Holds only the "applying" dialog shown while the cropped card is built; the 1028 branch
	 * dismisses it. The purchase and bundle dialogs are found by tag in hideProgressDialog
	 * instead.
	 */
	private ProgressDlgFrag mProgressDlg;

    public static void setPictureSelectInterface(IPictureSelect imageSetter) {
        mIPictureSelect = imageSetter;
    }

	/**
	 * 0 is picture, 1 is text, 2 is send. Only setStep assigns it, and only after initStep has run
	 * for the new step.
	 */
	private int mCurStep;
	private FileData mFile;
	/**
	 * The card passed in the intent, or null. It stays untouched: applyStep copies it or skips
	 * deleting it.
	 */
	private Postcard mInitCard;
	/**
	 * The card being built. It is null until a card exists, and while it is null, discard and back
	 * simply finish. When editing, it is the same object as mInitCard.
	 */
	private Postcard mPostcard;
	private CardStorage mCardStorage;
	private FragSendModel mSendModel;

	// step 0 - picture
	private FilterCrop mCropFilter = new FilterCrop();
    private boolean mFixedPictureShown;
    private Templates.Template mCurTemplate;
	private CardFrames.CardFrame mCurFrame;
	private ViewGroup mPictureLayout, mFramesView;
    private ImageView mFixedPictureView;
    private ZoomImageView mPictureView;
    private TextView mDiscardView, mPrevView, mNextView, mTapView;
	@SuppressLint("ShowToast")
	private Toast mMessageToast;
	// step 1 - text
	private CardFonts.CardFont mCurFont;
	private ViewGroup mTextLayout, mFontListView;
	private EditText mMessageView;
	private TextWatcher mTextWatcher;
	private PreviewTextLayoutChangeListener mPreviewTextViewLayoutChangeListener;
	private PreviewTextLayoutChangeListener mMessageViewLayoutChangeListener;
	// step 2 - send
	private ViewGroup mSendLayout;
	private ListView mAddressListView;
	private AddressAdapter mAddressAdapter;
	private ImageView mPreviewView;
	private TextView mPreviewAddressView, mPreviewTextView;
	/**
	 * Integer division of 1240 by the preview height in pixels. For example, a 300 px height gives
	 * 4, so the send-step preview decodes one pixel in four per side. It is computed at
	 * construction, so Globals.res must already be set.
	 */
	private final int PREVIEW_SAMPLE_SIZE = 1240 / Globals.res.getDimensionPixelSize(R.dimen.postcard_preview_height);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Looking the model fragment up by tag lets a recreated activity keep the model and its
		// state instead of starting over.
		FragmentManager fm = getFragmentManager();
		mSendModel = (FragSendModel) fm.findFragmentByTag("frag_send_model");
		if (mSendModel == null) { // not created or killed by the system
			mSendModel = new FragSendModel();
			fm.beginTransaction().add(mSendModel, "frag_send_model").commit();
		}
						
		// Without card storage nothing can be saved, so the activity closes before inflating
		// anything.
		mCardStorage = mSendModel.getCardStorage();
		if (mCardStorage == null) {
			Toast.makeText(this, R.string.postcard_error_cardstorage, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		LayoutInflater li = getLayoutInflater();
		ActionBar ab = getActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayShowCustomEnabled(true);
		ab.setCustomView(li.inflate(R.layout.postcard_actionbar, null));
		
		setContentView(R.layout.postcard);
		ViewGroup content = (ViewGroup) findViewById(R.id.postcard_content);
		
		// All three step layouts go into the same container. setStep slides them in and out, so
		// only the picture step starts visible.
		mPictureLayout = (ViewGroup) li.inflate(R.layout.postcard_picture, content).findViewById(R.id.postcard_picture);
		mTextLayout = (ViewGroup) li.inflate(R.layout.postcard_text, content).findViewById(R.id.postcard_text);
		mTextLayout.setVisibility(View.GONE);
		mSendLayout = (ViewGroup) li.inflate(R.layout.postcard_send, content).findViewById(R.id.postcard_send);
		mSendLayout.setVisibility(View.GONE);

		mDiscardView = (TextView) findViewById(R.id.postcard_discard);
		mDiscardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPostcard != null) {
					discard();
				} else {
					finish();
				}
			}
		});
		
		mPrevView = (TextView) findViewById(R.id.postcard_prev);
		mPrevView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurStep <= 0) {
					return;
				}
				setStep(mCurStep - 1);
			}
		});
		
		mNextView = (TextView) findViewById(R.id.postcard_next);
		mNextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next only advances when applyStep succeeds. A cropped picture makes applyStep
				// return false, and the step change then happens in handleMessage on message 1028.
				if (mCurStep >= 2) {
					return;
				}
				if (applyStep(mCurStep)) {
					setStep(mCurStep + 1);
				}
			}
		});
		
		AspectRatioRelativeLayout aspectRatioRelativeLayout = (AspectRatioRelativeLayout)findViewById(R.id.postcard_picture_image_layout);
		aspectRatioRelativeLayout.setAspectRatio(1.4096774f);
		
		View.OnClickListener showPictureSelectActivity = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent intent = mIPictureSelect.getPictureSelectIntent();
				// Request code 1 is the only code onActivityResult handles itself.
				startActivityForResult(intent, 1);
			}
		};
		
		mFixedPictureView = (ImageView) findViewById(R.id.postcard_picture_fixed_image);
		mFixedPictureView.setOnClickListener(showPictureSelectActivity);

		mPictureView = (ZoomImageView) findViewById(R.id.postcard_picture_image);
		mPictureView.setOnClickListener(showPictureSelectActivity);
		mPictureView.setOnFullBitmapLoadedListener(new ZoomImageView.OnFullBitmapLoadedListener() {
			@Override
			public void onFullBitmapLoaded(boolean success) {
				// The crop filter is handed to the zoom worker once the full bitmap is loaded.
				// applyStep later fills in its crop parameters before requesting the card. Next
				// stays disabled if loading failed.
				try {
					Globals.mZoomWorker.setFilter(mCropFilter);
				} catch (ZException e) {
					Toast.makeText(ActPostcard.this, e.getMessage(), Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				mNextView.setEnabled(success);
			}
		});
		mTapView = (TextView) findViewById(R.id.postcard_picture_tap);
	
		mCurFrame = CardFrames.array[0];
		mFramesView = (ViewGroup) findViewById(R.id.postcard_picture_frames);
		
		mMessageToast = Toast.makeText(this, R.string.postcard_text_toolong, Toast.LENGTH_SHORT);
		mFontListView = (ViewGroup) findViewById(R.id.postcard_text_font);
		mMessageView = (EditText) findViewById(R.id.postcard_text_message);
		// mCurFont is still null here because it is assigned below, so this listener leaves the
		// text size alone until a font click calls setFont.
		mMessageViewLayoutChangeListener = new PreviewTextLayoutChangeListener(mCurFont);
		mMessageView.addOnLayoutChangeListener(mMessageViewLayoutChangeListener);
		mTextWatcher = new TextWatcher() {
            private int cursorPos = 0;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Cursor position after the edit. For example, typing one character at index 5
                // gives 5 + 1 - 0 = 6. checkMessageLength puts the cursor back there after
                // trimming.
                cursorPos = start + after - count;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Next is enabled only while the message has at least one character.
				mNextView.setEnabled(s.length() > 0);
                checkMessageLength(s, cursorPos);
			}
		};
		mMessageView.addTextChangedListener(mTextWatcher);
		mCurFont = CardFonts.array[0];
		initFonts();

		mAddressListView = (ListView) findViewById(R.id.postcard_send_list);
		View previewLayout = getLayoutInflater().inflate(R.layout.address_preview_item, mAddressListView, false);
		// The preview header flips between the card front and back on each tap.
		final ViewFlipper flipper = (ViewFlipper) previewLayout.findViewById(R.id.postcard_send_flipper);
		flipper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flipper.showNext();
			}
		});
		mPreviewView = (ImageView) previewLayout.findViewById(R.id.postcard_send_frontimage);
		mPreviewTextView = (TextView) previewLayout.findViewById(R.id.postcard_preview_text);
		// By now mCurFont holds the first font, so the send preview starts with a size to apply.
		mPreviewTextViewLayoutChangeListener = new PreviewTextLayoutChangeListener(mCurFont);
		mPreviewTextView.addOnLayoutChangeListener(mPreviewTextViewLayoutChangeListener);
		mPreviewAddressView = (TextView) previewLayout.findViewById(R.id.postcard_preview_address);
		// Addresses always render in one fixed font, whatever font the message uses.
		mPreviewAddressView.setTypeface(Typeface.createFromAsset(getAssets(), CardFonts.FONT_OPENSANS.fileName));
		mPreviewAddressView.addOnLayoutChangeListener(new PreviewAddressLayoutChangeListener());

		View addLayout = getLayoutInflater().inflate(R.layout.address_add_item, mAddressListView, false);
		addLayout.findViewById(R.id.address_add_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddressDlgFrag d = AddressDlgFrag.create(null, new AddressDlgFrag.OnAcceptListener() {
					@Override
					public void onAccept(Address a) {
						// store the new address
						mAddressAdapter.saveAddress(a);
					}
				});
				d.show(getFragmentManager(), "address_dialog");
			}
		});

		// The header and footer are added before setAdapter. Every adapter position is shifted by
		// the header count, which is why addrsOffset and listViewPos add it.
		mAddressListView.addHeaderView(previewLayout);
		mAddressListView.addFooterView(addLayout);
		try {
			mAddressAdapter = new AddressAdapter(this, mCardStorage);
		} catch (ZException e) {
			Toast.makeText(this, R.string.postcard_error_cardstorage, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		mAddressListView.setAdapter(mAddressAdapter);
		// A retained address dialog can outlive a recreated activity. Its listener would still
		// point at the old adapter, so it is bound again to this instance's adapter.
		AddressDlgFrag addressDlg = (AddressDlgFrag) fm.findFragmentByTag("address_dialog");
		if (addressDlg != null) {
			addressDlg.mOnAcceptListener = new AddressDlgFrag.OnAcceptListener() {
				@Override
				public void onAccept(Address a) {
					mAddressAdapter.saveAddress(a);
				}
			};
		}
		mAddressAdapter.setOnItemCheckedChangeListener(new AddressAdapter.OnItemCheckedChangeListener() {
			@Override
			public void onItemCheckedChange(int position, boolean checked) {
				// The preview shows the address checked most recently. It is cleared only when no
				// address is left checked, and every change refreshes the price.
				if (checked) {
					Address address = (Address) mAddressListView.getItemAtPosition(position);
					mPreviewAddressView.setText(address.getMultiLine());
				} else if (mAddressListView.getCheckedItemCount() == 0) {
					mPreviewAddressView.setText("");
				}
				checkCount();
			}
		});

		findViewById(R.id.postcard_send_buy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The model builds the bundle for the current card and checked addresses. It
				// answers through onBundleCreated or onCreateBundleError, both of which hide this
				// dialog.
				showProgressDialog(R.string.postcard_send_bundle);
				mSendModel.createPostcardBundle(getApplicationContext(), mPostcard, getAddresses());
			}
		});

        Intent intent = getIntent();
		boolean edit = intent.getBooleanExtra("edit_postcard", false);
        // look if we are creating a new card or editing an existing one
        Postcard card = intent.getParcelableExtra("postcard");
		// When editing, mPostcard is the passed card itself, so later steps change it directly.
		// Otherwise mPostcard stays null and applyStep makes a copy of mInitCard.
		mInitCard = card;
        if (edit) {
			mPostcard = mInitCard;
		}
		// A passed card shows its saved image in the fixed view, hides the frame strip, and
		// restores its text and font.
		if (card != null) { // init with existing postcard
            mFixedPictureShown = true;
            mPictureView.setVisibility(View.INVISIBLE);
			mFramesView.setVisibility(View.GONE);
            mFixedPictureView.setVisibility(View.VISIBLE);
            mFixedPictureView.setImageBitmap(BitmapFactory.decodeFile(card.imagePath));
			mMessageView.setText(card.text);
			CardFonts.CardFont font = CardFonts.get(card.font);
			if (font != null) {
				mCurFont = font;
                selectFont(mCurFont);
			}
        }
		// -1 means no template and the frame strip is built. With a template, the strip holds
		// templates instead, and the fixed picture stops opening the picker.
		int tmplIdx = intent.getIntExtra("template", -1);
		if (tmplIdx < 0) { // no template - init frames
			initFrames();
		} else { // init with a template
			mCurTemplate = Templates.getArray(this)[tmplIdx];
			initTemplates();
			mPictureView.setVisibility(View.INVISIBLE);
			mFixedPictureView.setVisibility(View.VISIBLE);
			mFixedPictureView.setOnClickListener(null);
			selectTemplate(mCurTemplate);
            mFixedPictureShown = true;
			mCurFont = mCurTemplate.font;
            selectFont(mCurFont);
		}
		// Ids from the intent are matched against stored addresses to pre-check them. The scan
		// starts past the header so header positions are never read as addresses.
		int addrsOffset = mAddressListView.getHeaderViewsCount();
		int[] addrIds = intent.getIntArrayExtra("addresses");
		if (addrIds != null) {
			for (int i = 0; i < addrIds.length; i++) {
				int addrId = addrIds[i];
				for (int j = addrsOffset; j < mAddressListView.getCount(); j++) {
					Address a = (Address) mAddressListView.getItemAtPosition(j);
					if (a.id == addrId) {
						mAddressListView.setItemChecked(j, true);
						break;
					}
				}
			}
		}
        // look if we are opening pictures from other apps
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            Uri uri;
            // A shared picture arrives as the EXTRA_STREAM extra, and a viewed one as the intent
            // data.
            if (Intent.ACTION_SEND.equals(action)) {
                Bundle b = intent.getExtras();
                uri = b.getParcelable(Intent.EXTRA_STREAM);
            } else {
                uri = intent.getData();
            }
            mFile = FileData.fromUri(uri);
            if (mFile == null) {
                Toast.makeText(this, R.string.de_load, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // Loading is posted so it runs after the picture view is laid out. initStep then
                // refreshes Next and the tap hint for the loaded file.
                mPictureView.post(new Runnable() {
                    @Override
                    public void run() {
                        reloadPicture();
                        // check if the picture is loaded, so the "next" button can be enabled
                        initStep(mCurStep);
                    }
                });
            }
        }
        
		// The starting step follows how complete the card is: image and text go to step 2, image
		// only goes to step 1, and anything else goes to step 0. mCurStep starts at 0, so step 0
		// only runs initStep, and the other steps slide in without animation.
		int stepToSet = 0;
		if (mPostcard != null && mPostcard.imagePath != null && !mPostcard.imagePath.isEmpty() && mPostcard.text != null && !mPostcard.text.isEmpty()) {
			stepToSet = 2;
		} else if (mPostcard == null || mPostcard.imagePath == null || mPostcard.imagePath.isEmpty()) {
			stepToSet = 0;
		} else {
			stepToSet = 1;
		}
		setStep(stepToSet, false);
    }
	
	@Override
	public void onBackPressed() {
		// Back behaves like the discard button: once a card exists, it asks whether to keep it.
		if (mPostcard != null) {
			discard();
		} else {
			super.onBackPressed();
		}
	}
	
	private void setStep(int step) {
		setStep(step, true);
	}
	
	/**
	 * Asking for the current step only refreshes it. Otherwise the keyboard is hidden and the old
	 * layout slides out toward the side it came from. Going 0 to 1, for example, moves the old
	 * layout to -width while the new one starts at +width and slides to 0.
	 */
	private void setStep(int step, boolean animate) {
		if (step == mCurStep) {
			initStep(mCurStep);
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mMessageView.getWindowToken(), 0);

		final ViewGroup oldStepLayout = getStepLayout(mCurStep);
		float newX = oldStepLayout.getWidth();
		oldStepLayout.animate().setDuration(animate ? Globals.shortAnimDuration : 0).x(step > mCurStep ? -newX : newX).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				oldStepLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
		});
		
		ViewGroup newStepLayout = getStepLayout(step);
		newStepLayout.setX(step > mCurStep ? newX : -newX);
		newStepLayout.setVisibility(View.VISIBLE);
		// Clearing the listener matters because a layout shown earlier as the old one still
		// carries the hide-on-end listener, which would otherwise hide it again.
		newStepLayout.animate().setDuration(animate ? Globals.shortAnimDuration : 0).x(0).setListener(null);
		
		mNextView.setVisibility(step == 2 ? View.GONE : View.VISIBLE);
		mPrevView.setVisibility(step == 0 ? View.GONE : View.VISIBLE);
		
		initStep(step);
		
		// mCurStep changes last. The 1028 branch of handleMessage relies on it to compute the next
		// step.
		mCurStep = step;
	}
	
	/**
	 * Returns null for any value other than 0, 1 or 2.
	 */
	private ViewGroup getStepLayout(int step) {
		ViewGroup stepLayout = null;
		switch (step) {
		case 0:
			stepLayout = mPictureLayout;
			break;
		case 1:
			stepLayout = mTextLayout;
			break;
		case 2:
			stepLayout = mSendLayout;
			break;
		}
		return stepLayout;
	}
	
	private void initStep(int step) {
		switch (step) {
		case 0:
			// With a zoomable picture, Next waits until the file has loaded. Clicking the current
			// frame again redraws its reticule. In template mode no view carries a frame tag, so
			// nothing is clicked.
			mNextView.setEnabled(mFixedPictureShown || (mFile != null && mPictureView.isLoaded()));
			mTapView.setVisibility(mFile != null ? View.GONE : View.VISIBLE);
			selectFrame(mCurFrame);
			break;
		case 1:
			mNextView.setEnabled(mMessageView.getText().length() > 0);
            selectFont(mCurFont);
			break;
		case 2:
			// The preview decodes a subsampled copy of the card image and uses the current font.
			// It then starts the purchase setup, which answers through onPurchaseInitialized or
			// onInitPurchaseError.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = PREVIEW_SAMPLE_SIZE;
			mPreviewView.setImageBitmap(BitmapFactory.decodeFile(mPostcard.imagePath, options));
			mPreviewTextView.setText(mPostcard.text);
			mPreviewTextView.setTypeface(Typeface.createFromAsset(getAssets(), mCurFont.fileName));
			mPreviewTextViewLayoutChangeListener.setFont(mCurFont);
			showProgressDialog(R.string.postcard_send_init);
			mSendModel.initPurchase(getApplicationContext());
			break;
		}
	}
	
	private boolean applyStep(int step) {
		switch (step) {
		case 0:
			if (mFixedPictureShown) {
				// For a fixed picture the card is ready right away, so true is returned and the
				// caller advances directly.
				if (mCurTemplate != null) {
					try {
						// With a template, each Next from step 0 replaces mPostcard with a newly
						// created card and deletes the card made by an earlier Next.
						if (mPostcard != null && mPostcard != mInitCard) {
							mCardStorage.deleteCard(mPostcard);
							mPostcard = null;
						}
						mPostcard = mCardStorage.createCard(mCurTemplate);
					} catch (ZException e) {
						Toast.makeText(ActPostcard.this, R.string.postcard_error_cardpicture, Toast.LENGTH_LONG).show();
						return false;
					}
				} else { // init with existing postcard
					// With an existing card, a copy is made only once. When editing, mPostcard is
					// already set, so nothing is created.
					if (mPostcard == null) {
						try {
							mPostcard = mCardStorage.createCard(mInitCard);
						} catch (ZException e) {
							Toast.makeText(ActPostcard.this, R.string.postcard_error_cardpicture, Toast.LENGTH_LONG).show();
							return false;
						}
					}
				}
				Notifier.scheduleNextDay();
				break;
			} else {
				// The crop parameters go into mCropFilter, which the zoom worker already holds.
				// Returning false stops the caller from advancing; handleMessage does that when
				// message 1028 arrives.
				mProgressDlg = ProgressDlgFrag.create(R.string.editor_applying);
				mProgressDlg.show(getFragmentManager(), "progress_dialog_fragment");
				ZoomImageView.CropParams cp = mPictureView.getCropParams();
				mCropFilter.setParams(cp.x, cp.y, cp.w, cp.h, cp.a, cp.s);
				Globals.mZoomWorker.requestCard(mCardStorage, mCurFrame, mPostcard, mHandler);
				return false;				
			}
		case 1:
			try {
				// Saves the message together with the font file name, so the font can be looked up
				// again with CardFonts.get.
				mCardStorage.setCardText(mPostcard, mMessageView.getText().toString(), mCurFont.fileName);
			} catch (ZException e) {
				Toast.makeText(this, R.string.postcard_error_cardtext, Toast.LENGTH_LONG).show();
				return false;
			}
			break;
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 1:
			if (resultCode != RESULT_OK) {
				return;
			}
			// A cancelled picker changes nothing. A file that cannot be resolved only shows a
			// toast and keeps the current picture.
			mFile = mIPictureSelect.getSelectedPictureFile(intent);
            if (mFile == null) {
                Toast.makeText(this, R.string.de_load, Toast.LENGTH_SHORT).show();
            } else {
				reloadPicture();
                initStep(mCurStep);
            }
			break;
		default:
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	private void discard() {
		// "Save" finishes and keeps the card as it is. "Discard" deletes mPostcard and finishes
		// even if the delete fails. "Cancel" has no listener and just closes the dialog.
		SimpleDlgFrag d = SimpleDlgFrag.create(
			R.string.postcard_discard_title,
			R.string.postcard_discard_text,
			R.string.postcard_discard_save, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			},
			R.string.postcard_discard_discard, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						mCardStorage.deleteCard(mPostcard);
					} catch (ZException e) {
						Toast.makeText(ActPostcard.this, R.string.postcard_error_deletecard, Toast.LENGTH_LONG).show();
					}
					finish();
				}
			},
			R.string.btn_cancel, null
		);
		d.show(getFragmentManager(), "simple_dialog_fragment");
	}
	
	/**
	 * Switches from a fixed image to the zoomable picture. Rotation stays off until a thumbnail is
	 * in place, which prepareImageView does. Next stays disabled until the full-bitmap listener
	 * reports success.
	 */
	private void reloadPicture() {
        mNextView.setEnabled(false);
		mFixedPictureShown = false;
		mFixedPictureView.setVisibility(View.GONE);
		mFramesView.setVisibility(View.VISIBLE);
		mPictureView.setVisibility(View.VISIBLE);
		mPictureView.setAllowInitRotate(false);
		mPictureView.setThumbLoaded(false);
		mPictureView.setAllowRotate(false);
		mPictureView.showFrameReticule(mCurFrame);

		// On a cache hit, the cached drawable's info is copied to the file and the thumbnail is
		// used at once. On a miss, a placeholder is shown, the full bitmap is requested only if
		// the file exists, and the thumbnail is requested with code 770 for handleMessage.
		BitmapDrawable bitmap = Globals.imageCache.get(mFile);
		if (bitmap != null) {
			mFile.info = ((ImageDrawable) bitmap).mInfo;
            prepareImageView(bitmap);
			mPictureView.requestFullBitmap();
		} else {
			mPictureView.setImageDrawable(ImageCache.thumbLoading);
			mPictureView.init(mFile);
			if (!mFile.isMissing()) {
				mPictureView.requestFullBitmap();
			}
			Globals.loadQueue.sendRequest(770, mFile, mHandler, null);
		}
	}

	private void prepareImageView(BitmapDrawable bitmap) {
		mPictureView.setAllowInitRotate(true);
		mPictureView.setAllowRotate(true);
		mPictureView.setImageDrawable(bitmap);
		mPictureView.init(mFile);
		mPictureView.setThumbLoaded(true);
	}

	private void initFrames() {
		LayoutInflater li = getLayoutInflater();
		// Each frame view is tagged with its frame object, which selectFrame uses with
		// findViewWithTag to find it again.
		for (CardFrames.CardFrame item : CardFrames.array) {
			mFramesView.addView(createFrameView(li, item));
		}
	}

	private View createFrameView(LayoutInflater li, CardFrames.CardFrame item) {
		ImageView image = (ImageView) li.inflate(R.layout.frame_item, mFramesView, false);
		image.setImageResource(item.thumbId);
		image.setOnClickListener(mOnFrameClickListener);
		image.setTag(item);
		return image;
	}

	private View.OnClickListener mOnFrameClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clears the selection on every child and records the tapped child's frame, so exactly
			// one frame is selected.
			for (int i = 0; i < mFramesView.getChildCount(); i++) {
				View child = mFramesView.getChildAt(i);
				child.setSelected(false);
				if (child == v) {
					mCurFrame = (CardFrames.CardFrame) child.getTag();
				}
			}
			v.setSelected(true);
			// The reticule exists only on the zoomable picture, so a fixed image ignores frame
			// changes.
			if (!mFixedPictureShown) {
				mPictureView.showFrameReticule(mCurFrame);
			}
		}
	};

	private void initTemplates() {
		LayoutInflater li = getLayoutInflater();
		for (Templates.Template item : Templates.getArray(this)) {
			mFramesView.addView(createTemplateView(li, item));
		}
	}

	private View createTemplateView(LayoutInflater li, Templates.Template item) {
		View v = li.inflate(R.layout.template_item, mFramesView, false);
		ImageView image = (ImageView) v.findViewById(R.id.template_item_image);
        image.setImageDrawable(item.getThumbnail(Globals.res));
		v.setOnClickListener(mOnTemplateClickListener);
		v.setTag(item);
		return v;
	}

	private View.OnClickListener mOnTemplateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same single-selection pass as for frames. The fixed view then shows the chosen
			// template's full image.
			for (int i = 0; i < mFramesView.getChildCount(); i++) {
				View child = mFramesView.getChildAt(i);
				child.setSelected(false);
				if (child == v) {
					mCurTemplate = (Templates.Template) child.getTag();
				}
			}
			v.setSelected(true);
			mFixedPictureView.setImageDrawable(mCurTemplate.getImageDrawable(Globals.res));
		}
	};

	private void selectFrame(final CardFrames.CardFrame tag) {
		// Posted so the strip's children exist before the lookup. Going through performClick keeps
		// selection state in the click listener alone.
		mFramesView.post(new Runnable() {
			@Override
			public void run() {
				View v = mFramesView.findViewWithTag(tag);
				if (v != null) {
					v.performClick();
				}
			}
		});
	}

    private void selectTemplate(final Templates.Template tag) {
        mFramesView.post(new Runnable() {
            @Override
            public void run() {
                View v = mFramesView.findViewWithTag(tag);
                if (v != null) {
                    v.performClick();
                }
                HorizontalScrollView parent = (HorizontalScrollView)mFramesView.getParent();
                // Centers the chosen template in the scroll strip, using a 5 dp margin converted
                // to pixels. For example, with the strip 1000 px wide, the item 200 px wide at x
                // 900, and a 10 px margin, it scrolls to 900 - (1000 - 190) / 2 = 495.
                float margin = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 5, Globals.res.getDisplayMetrics() );
                float x = v.getX() - ((parent.getWidth() - (v.getWidth()-margin)) / 2);
                parent.scrollTo((int)x, 0);
            }
        });
    }

	private void initFonts() {
		LayoutInflater li = getLayoutInflater();
		for (final CardFonts.CardFont font : CardFonts.array) {
			mFontListView.addView(createFontView(li, font));
		}
	}

	/**
	 * Each font chip is tagged with its font and previews its own typeface. The font click
	 * listener copies that typeface to the message field instead of loading the asset again.
	 */
	private View createFontView(LayoutInflater li, CardFonts.CardFont item) {
		final View v = li.inflate(R.layout.font_item, mFontListView, false);
		v.setOnClickListener(mOnFontClickListener);
		
		Typeface typeface = Typeface.createFromAsset(getAssets(), item.fileName);
		TextView tv = (TextView) v.findViewById(R.id.font_item_preview);
		tv.setTypeface(typeface);
		
		v.setTag(item);
		v.requestLayout();
		return v;
	}

	private View.OnClickListener mOnFontClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Records the tapped font and applies it to the message field. The new size only takes
			// effect at the next layout through the layout listener, so the line-count check is
			// posted to run afterwards.
			for (int i = 0; i < mFontListView.getChildCount(); i++) {
				View child = mFontListView.getChildAt(i);
				child.setSelected(false);
				if (child == v) {
					mCurFont = (CardFonts.CardFont) child.getTag();
				}
			}
			v.setSelected(true);
			TextView tv = (TextView) v.findViewById(R.id.font_item_preview);
			mMessageView.setTypeface(tv.getTypeface());
			mMessageViewLayoutChangeListener.setFont(mCurFont);
			mMessageView.post(new Runnable() {
				@Override
				public void run() {
					checkMessageLength(mMessageView.getText(), mMessageView.getSelectionEnd());
				}
			});
		}
	};

	private void selectFont(final CardFonts.CardFont tag) {
		// Also updates the send preview's font, so its next layout uses the new size.
		mPreviewTextViewLayoutChangeListener.setFont(tag);
		mFontListView.post(new Runnable() {
			@Override
			public void run() {
				View v = mFontListView.findViewWithTag(tag);
				v.performClick();
				HorizontalScrollView parent = (HorizontalScrollView) mFontListView.getParent();
				// Centers the font chip. For example, with the strip 1000 px wide and the chip 200
				// px wide at x 900, it scrolls to 900 - 400 = 500.
				float x = v.getX() - ((parent.getWidth() - v.getWidth()) / 2);
				parent.scrollTo((int)x, 0);
			}
		});
	}

    private void checkMessageLength(Editable editable, int cursorPos) {
        // The watcher is removed while trimming, because each setText would otherwise fire
        // afterTextChanged and run this check again.
        mMessageView.removeTextChangedListener(mTextWatcher);
        int charsRemoved = 0;
        // Drops one more character from the end of the given text on each pass until the message
        // fits in 12 lines, showing the too-long toast.
        while (mMessageView.getLineCount() > 12) {
            ++charsRemoved;
            mMessageView.setText(editable.subSequence(0, editable.length() - charsRemoved));
            mMessageToast.show();
        }
        if (charsRemoved > 0) {
            // The cursor goes back to where the edit left it, but no further than the shortened
            // text's end.
            mMessageView.setSelection(cursorPos > mMessageView.length() ? mMessageView.length() : cursorPos);
        }
        mMessageView.addTextChangedListener(mTextWatcher);
    }

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// A thumbnail reply for a file that is no longer current is ignored; the file reference is
		// compared by identity. A null drawable shows the error image.
		case 770:
			LoadQueue.LoadResponse r = (LoadQueue.LoadResponse) msg.obj;
			if (mFile != r.file) break;
			BitmapDrawable bitmap = r.drawable;
			if (bitmap == null) {
				mPictureView.setImageDrawable(ImageCache.thumbError);
			} else {
                prepareImageView(bitmap);
			}
			break;
		// Card-creation reply from the zoom worker. A nonzero arg1 carries a ZException to show.
		// Otherwise obj is the new card and the step advances. The applying dialog is dismissed in
		// both cases.
		case 1028:
			if (msg.arg1 != 0) { // error
				Toast.makeText(this, ((ZException)msg.obj).getMessage(), Toast.LENGTH_LONG).show();
			} else { // OK
				mPostcard = (Postcard) msg.obj;
				Notifier.scheduleNextDay();
                setStep(mCurStep + 1);
			}
			if (mProgressDlg != null) {
				mProgressDlg.dismiss();
			}
			mProgressDlg = null;
            break;
		}
		return false;
	}
	
	private void showProgressDialog(int messageId) {
		ProgressDlgFrag progress = ProgressDlgFrag.create(messageId);
		progress.show(getFragmentManager(), "progress_dialog_fragment");
	}
	
	private void hideProgressDialog() {
		// Dismisses whichever progress dialog was shown under the shared tag; if none is found, it
		// does nothing.
		ProgressDlgFrag progress = (ProgressDlgFrag) getFragmentManager().findFragmentByTag("progress_dialog_fragment");
		if (progress != null) {
			progress.dismiss();
		}
	}
	
	@Override
	public void onPurchaseInitialized() {
		hideProgressDialog();
		checkCount();
	}

	@Override
	public void onInitPurchaseError(int errorMessageRes) {
		// A failed purchase setup goes back to the text step.
		hideProgressDialog();
		Toast.makeText(this, errorMessageRes, Toast.LENGTH_LONG).show();
		setStep(1);
	}
	
	@Override
	public void onBundleCreated() {
		hideProgressDialog();
		// Opens the detail screen with the finished card, asks it to send at once, and closes this
		// editor.
		Intent intent = new Intent(getApplicationContext(), ActPostcardDetail.class);
        intent.putExtra("detail_card", mPostcard);
		intent.putExtra("detail_send_now", true);
        startActivity(intent);
		
		finish();
	}
	
	@Override
	public void onCreateBundleError(String errorMessage) {
		// On a bundle error the send step stays open so the user can retry.
		hideProgressDialog();
		Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
	}

	
	private void checkCount() {
		// Recomputes the price shown on the buy button for the checked addresses.
		mSendModel.adjustPriceOnBuyView(findViewById(R.id.postcard_send_buy), getAddresses());
	}
	
	private Address[] getAddresses() {
		// The array is sized by the checked count. Scanning every list position in order fills it
		// with the checked addresses in list order.
		Address[] addresses = new Address[mAddressListView.getCheckedItemCount()];
		SparseBooleanArray checkedPositions = mAddressListView.getCheckedItemPositions();
		int pos = 0;
		for (int i = 0; i < mAddressListView.getCount(); i++) {
			if (checkedPositions.get(i)) {
				Address a = (Address) mAddressListView.getItemAtPosition(i);
				addresses[pos++] = a;
			}
		}
		return addresses;
	}
	
    /**
     * Supplied by the host through setPictureSelectInterface. The intent is started with request
     * code 1, and its result is turned into a FileData.
     */
    public interface IPictureSelect {
        public Intent getPictureSelectIntent();
        public FileData getSelectedPictureFile(Intent intent);
    }

	/**
	 * Scales fixed address-box measures, given for a reference height of 105 units, to the view's
	 * real height.
	 */
	public static class PreviewAddressLayoutChangeListener implements View.OnLayoutChangeListener {
		private static final float height = 105.0f;
		private static final float paddingLeft = 84.0f;
		private static final float paddingTop = 44.0f;
		private static final float paddingRight = 133.0f;
		private static final float paddingBottom = 26.0f;
		private static final float letterSize = 3.5278f;
		private static final float lineSpacingExtra = 4.5861f;

		public PreviewAddressLayoutChangeListener() {
		}

		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			TextView tv = (TextView) v;
			// For example, a view 210 px tall gives scale 2, a left padding of 168 and a top
			// padding of 88. Right padding is width minus 266, so the text ends 266 px from the
			// left edge.
			float scale = (bottom - top) / height;
			int padLeft = (int) (paddingLeft * scale);
			int padTop = (int) (paddingTop * scale);
			int padRight = (right - left) - (int) (paddingRight * scale);
			int padBottom = (int) (paddingBottom * scale);
			tv.setPadding(padLeft, padTop, padRight, padBottom);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, letterSize * scale);
			// With a multiplier of 0 the scaled value sets the distance between lines, instead of
			// adding to the font's own line height.
			tv.setLineSpacing(lineSpacingExtra * scale, 0.0f);
		}
	}

	/**
	 * Same scaling as the address box, for the message area. The text size comes from the current
	 * font and is left alone while no font is set.
	 */
	public static class PreviewTextLayoutChangeListener implements View.OnLayoutChangeListener {
		private static final float height = 105.0f;
		private static final float paddingLeft = 9.0f;
		private static final float paddingTop = 9.0f;
		private static final float paddingRight = 68.0f;
		private static final float paddingBottom = 16.0f;
		private static final float lineSpacingExtra = 6.3499999846049285f;

		private CardFonts.CardFont mFont;

		public PreviewTextLayoutChangeListener(CardFonts.CardFont font) {
			mFont = font;
		}

		/**
		 * Takes effect at the view's next layout pass, not immediately.
		 */
		public void setFont(CardFonts.CardFont font) {
			mFont = font;
		}

		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			TextView tv = (TextView) v;
			float scale = (bottom - top) / height;
			int padLeft = (int) (paddingLeft * scale);
			int padTop = (int) (paddingTop * scale);
			int padRight = (right - left) - (int) (paddingRight * scale);
			int padBottom = (int) (paddingBottom * scale);
			tv.setPadding(padLeft, padTop, padRight, padBottom);
			if (mFont != null) {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFont.size * scale);
			}
			tv.setLineSpacing(lineSpacingExtra * scale, 0.0f);
		}
	}

	/**
	 * Dialog for adding a new address or editing an existing one. The AddressHinter thread runs
	 * from dialog creation until dismissal and answers through handleMessage.
	 */
	public static class AddressDlgFrag extends ThemeDialogFragment implements Handler.Callback {

		private EditText mNameView;
		private EditText mDetailView;
		private AutoCompleteTextView mAddressView;
		private AutoCompleteAdapter mAddressAdapter;
		private EditText mCityView;
		private EditText mStateView;
		private EditText mCodeView;
		private Spinner mCountryView;
		private View mAddDetailView;
		private Address mAddress;
		/**
		 * Package-private so the activity can attach a fresh listener after it is recreated.
		 */
		OnAcceptListener mOnAcceptListener;
		private Handler mHandler = new Handler(this);
		private AddressHinter mHinter = new AddressHinter(mHandler);
		private ProgressDlgFrag mProgressDlg;

		public static interface OnAcceptListener {
			void onAccept(Address a);
		}

		public AddressDlgFrag() {
		}

		/**
		 * A null address opens the dialog for a new address. A non-null address is edited in
		 * place: Save writes the fields back into that same object.
		 */
		public static AddressDlgFrag create(Address address, OnAcceptListener oal) {
			AddressDlgFrag d = new AddressDlgFrag();
			d.mAddress = address;
			d.mOnAcceptListener = oal;
			return d;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Retaining the instance keeps the hinter and the fields' state across activity
			// recreation.
			setRetainInstance(true);
			mHinter.start();
			
			LayoutInflater li = LayoutInflater.from(mThemeCtx);
			View content = li.inflate(R.layout.address_dialog, null);
			mNameView = (EditText) content.findViewById(R.id.address_name);
			mDetailView = (EditText) content.findViewById(R.id.address_detail);
			mAddressView = (AutoCompleteTextView) content.findViewById(R.id.address_address);
			mAddressAdapter = new AutoCompleteAdapter();
			mAddressView.setAdapter(mAddressAdapter);
			mAddressView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Picking a suggestion fetches its details by place reference. The progress
					// dialog stays up until the 1537 reply or an error arrives.
					mProgressDlg = ProgressDlgFrag.create(R.string.postcard_address_hinting);
					mProgressDlg.show(getFragmentManager(), "progress_dialog_fragment");
					String hintRef = mAddressAdapter.getItem(position).reference;
					mHinter.requestDetails(hintRef);
				}
			});
			mCityView = (EditText) content.findViewById(R.id.address_city);
			mStateView = (EditText) content.findViewById(R.id.address_state);
			mCodeView = (EditText) content.findViewById(R.id.address_code);
			mCountryView = (Spinner) content.findViewById(R.id.address_country);
			ArrayAdapter<Countries.Country> countriesAdapter = new ArrayAdapter<Countries.Country>(mThemeCtx, android.R.layout.simple_spinner_item, Countries.array);
			countriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCountryView.setAdapter(countriesAdapter);

			mAddDetailView = content.findViewById(R.id.address_add_detail);
			mAddDetailView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDetail(mDetailView.getVisibility() != View.VISIBLE);
				}
			});

			if (mAddress != null) {
				mNameView.setText(mAddress.name);
				mDetailView.setText(mAddress.name2);
				boolean showDetail = mAddress.name2 != null && !mAddress.name2.isEmpty();
				showDetail(showDetail);
				mAddressView.setText(mAddress.street);
				mCityView.setText(mAddress.city);
				mStateView.setText(mAddress.state);
				mCodeView.setText(mAddress.zip);
				// The country falls back to index 0 when the stored code, or the device locale's
				// country, is not in Countries.
				int countryIdx = Countries.getIdx(mAddress.cc);
				if (countryIdx < 0) {
					countryIdx = 0;
				}
				mCountryView.setSelection(countryIdx);
			} else {
				Locale locale = Globals.res.getConfiguration().locale;
				int countryIdx = Countries.getIdx(locale.getCountry().toUpperCase(locale));
				if (countryIdx < 0) {
					countryIdx = 0;
				}
				mCountryView.setSelection(countryIdx);
			}

			TextWatcher validator = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Save is enabled only when name, street, city and postcode are all filled;
					// state and detail are optional.
					boolean valid = s.length() != 0 && mNameView.getText().length() > 0
							&& mAddressView.getText().length() > 0
							&& mCityView.getText().length() > 0
							&& mCodeView.getText().length() > 0;
					(((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)).setEnabled(valid);
				}
			};
			mNameView.addTextChangedListener(validator);
			mAddressView.addTextChangedListener(validator);
			mCityView.addTextChangedListener(validator);
			mCodeView.addTextChangedListener(validator);

			final AlertDialog dialog = new AlertDialog.Builder(mThemeCtx)
				.setTitle(mAddress == null ? R.string.postcard_address_title_new : R.string.postcard_address_title_edit)
				.setView(content)
				.setNegativeButton(R.string.btn_cancel, null)
				.setPositiveButton(mAddress == null ? R.string.postcard_address_add : R.string.postcard_address_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mAddress == null) {
							mAddress = new Address();
						}
						mAddress.name = mNameView.getText().toString();
						Editable detail = mDetailView.getText();
						// The detail line is kept only if its field is visible and non-empty;
						// otherwise it is stored as empty.
						mAddress.name2 = mDetailView.getVisibility() == View.VISIBLE && detail.length() > 0 ? mDetailView.getText().toString() : "";
						mAddress.street = mAddressView.getText().toString();
						mAddress.city = mCityView.getText().toString();
						mAddress.state = mStateView.getText().toString();
						mAddress.cc = Countries.array[mCountryView.getSelectedItemPosition()].cc;
						mAddress.zip = mCodeView.getText().toString();
						if (mOnAcceptListener != null) {
							mOnAcceptListener.onAccept(mAddress);
						}
					}
				})
				.create();

			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface d) {
					// Runs the same check once the dialog is shown, because the positive button
					// only exists after showing.
					boolean valid = mNameView.getText().length() > 0
							&& mAddressView.getText().length() > 0
							&& mCityView.getText().length() > 0
							&& mCodeView.getText().length() > 0;
					(((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)).setEnabled(valid);
				}
			});
			return dialog;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			mHinter.stop();
			super.onDismiss(dialog);
		}

		@Override
		public void onDestroyView() {
			// Clearing the dismiss message stops the retained dialog from being dismissed when its
			// view is destroyed during a configuration change.
			if (getDialog() != null && getRetainInstance()) {
				getDialog().setDismissMessage(null);
			}
			super.onDestroyView();
		}
		
		
		private void showDetail(boolean show) {
			// The "add detail" link and the detail field are shown alternately, never both at
			// once.
			mAddDetailView.setVisibility(show ? View.GONE : View.VISIBLE);
			mDetailView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		
		/**
		 * Holds the raw hint results from the last response and a list filtered against the typed
		 * text.
		 */
		private class AutoCompleteAdapter extends ArrayAdapter<AutoCompleteAdapter.HinterResult> implements Filterable {
			
			private JSONArray mHinterResults;
			private ArrayList<HinterResult> mFilteredResults = new ArrayList<HinterResult>();
            private CharSequence mConstraint;

			public AutoCompleteAdapter() {
				super(mThemeCtx, android.R.layout.simple_list_item_1);
			}
			
			@Override
			public int getCount() {
				return mFilteredResults.size();
			}

			@Override
			public HinterResult getItem(int position) {
				return mFilteredResults.get(position);
			}

			@Override
			public Filter getFilter() {
				return new Filter() {
					@Override
					protected FilterResults performFiltering(CharSequence constraint) {
						FilterResults results = new FilterResults();
						if (constraint == null) {
							return results;
						}
                        mConstraint = constraint;
						mHinter.requestList(constraint.toString());
						ArrayList<HinterResult> hinterResults = filterHinterResults(mHinterResults, constraint);
						results.values = hinterResults;
						results.count = hinterResults.size();
						return results;
					}

					@Override
					protected void publishResults(CharSequence constraint, FilterResults results) {
						if (constraint == null) {
							return;
						}
						ArrayList<HinterResult> hinterResults = (ArrayList<HinterResult>) results.values;
						mFilteredResults = hinterResults;
						notifyDataSetChanged();
                    }
				};
			}
			
			/**
			 * Called for message 1536. It refreshes the suggestions without waiting for another
			 * keystroke.
			 */
			public void setHintResult(JSONArray hintResult) {
				mHinterResults = hintResult;
                mFilteredResults = filterHinterResults(mHinterResults, mConstraint);
				notifyDataSetChanged();
			}

            private ArrayList<HinterResult> filterHinterResults(JSONArray hinterResults, CharSequence constraint) {
                ArrayList<HinterResult> hinterResultList = new ArrayList<HinterResult>();
				if (hinterResults == null) {
					return hinterResultList;
				}
                // Accents are stripped from both sides before a case-sensitive substring match.
                // For example, "Zurich" matches a description containing "Zürich".
                constraint = Normalizer.normalize(constraint,
                        Normalizer.Form.NFD).replaceAll("\\p{M}", "");
				for (int i = 0; i < hinterResults.length(); i++) {
					try {
						String hintStr = hinterResults.getJSONObject(i).getString("description");
                        String descNormalized = Normalizer.normalize(hintStr,
                                Normalizer.Form.NFD).replaceAll("\\p{M}", "");
                        if (descNormalized.contains(constraint)) {
                            // Entries missing "description" or "place_id" fail the JSON lookups
                            // and are skipped.
                            String hintRef = hinterResults.getJSONObject(i).getString("place_id");
                            HinterResult address = new HinterResult(hintStr, hintRef);
                            hinterResultList.add(address);
                        }
					} catch (JSONException x) {
						// a malformed result is skipped
					}
				}
                return hinterResultList;
            }

			public class HinterResult {
				String hint;
				String reference;
				
				HinterResult(String hint, String reference) {
					this.hint = hint;
					this.reference = reference;
				}
				
				@Override
				public String toString() {
					// The list rows, and the text put in the field on selection, use this string.
					return hint;
				}
			}
		}
		
		@Override
		public boolean handleMessage(Message msg) {
			// An error reply only needs cleanup for a details request (1537), since only that
			// request shows a progress dialog.
			if (msg.arg1 != 0) {
				if (msg.what == 1537 && mProgressDlg != null) {
					mProgressDlg.dismiss();
					mProgressDlg = null;
				}
				return true;
			}
			switch (msg.what) {
			case 1536:
				mAddressAdapter.setHintResult((JSONArray)msg.obj);
				return true;
			// Fills the fields from the looked-up address, closes the suggestion list and
			// keyboard, and dismisses the progress dialog.
			case 1537:
				Address a = (Address) msg.obj;
				mAddressView.setText(a.street);
				// place the cursor behind the text
				mAddressView.setSelection(mAddressView.getText().length());
				mAddressView.dismissDropDown();
				mCityView.setText(a.city);
				mStateView.setText(a.state);
				mCodeView.setText(a.zip);
				int countryIdx = Countries.getIdx(a.cc);
				if (countryIdx < 0) {
					countryIdx = 0;
				}
				mCountryView.setSelection(countryIdx);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mAddressView.getWindowToken(), 0);
				if (mProgressDlg != null) {
					mProgressDlg.dismiss();
					mProgressDlg = null;
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Lists the stored addresses. Checked state lives in the ListView, and the row checkbox and
	 * checker only mirror and toggle it.
	 */
	private static class AddressAdapter extends BaseAdapter {
		private LayoutInflater mLI;
		private Activity mCtx;
		private CardStorage mCardStorage;
		private Address[] mAddresses;
		
		private OnItemCheckedChangeListener mOnItemCheckedChangeListener;
		
		public interface OnItemCheckedChangeListener {
			void onItemCheckedChange(int position, boolean checked);
		}
		
		public AddressAdapter(Activity activity, CardStorage cardStorage) throws ZException {
			mCtx = activity;
			mLI = mCtx.getLayoutInflater();
			mCardStorage = cardStorage;
			mAddresses = mCardStorage.getAddresses(true);
		}
		
		public void setAddresses(Address[] addresses) {
			mAddresses = addresses;
			notifyDataSetChanged();
		}

		/**
		 * Stores the address and then reloads the whole list from storage. A failure shows a toast
		 * and leaves the list as it was.
		 */
		public void saveAddress(Address a) {
			try {
				mCardStorage.saveAddress(a);
				setAddresses(mCardStorage.getAddresses(true));
			} catch (ZException e) {
				Toast.makeText(mCtx, R.string.postcard_error_saveaddress, Toast.LENGTH_LONG).show();
			}

		}

		public void setOnItemCheckedChangeListener(OnItemCheckedChangeListener onItemCheckedChangeListener) {
			mOnItemCheckedChangeListener = onItemCheckedChangeListener;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public int getCount() {
			return mAddresses.length;
		}

		@Override
		public Object getItem(int position) {
			return mAddresses[position];
		}

		@Override
		public long getItemId(int position) {
			return ((Address) getItem(position)).id;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are disabled, so tapping a row does nothing; checking goes through the checker
			// view.
			return false;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mLI.inflate(R.layout.address_item, parent, false);
			}
			final Address address = (Address) getItem(position);

			// The adapter position plus the header count gives the ListView position that check
			// state is stored under.
			final int listViewPos = ((ListView) parent).getHeaderViewsCount() + position;
			view.findViewById(R.id.address_item_checker).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean checked = !((ListView) parent).isItemChecked(listViewPos);
					((ListView) parent).setItemChecked(listViewPos, checked);
				}
			});
			view.findViewById(R.id.address_item_edit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AddressDlgFrag d = AddressDlgFrag.create(address, new AddressDlgFrag.OnAcceptListener() {
						@Override
						public void onAccept(Address a) {
							// store the edited address
							AddressAdapter.this.saveAddress(a);
						}
					});
					d.show(mCtx.getFragmentManager(), "address_dialog");
				}
			});
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.address_item_checkbox);
			// The tag carries the ListView position to mOnCheckedChangeListener, which passes it
			// to the activity.
			checkBox.setTag(listViewPos);
			checkBox.setChecked(((ListView) parent).isItemChecked(listViewPos));
			checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
			TextView tv = (TextView) view.findViewById(R.id.address_item_address);
			tv.setText(address.getSingleLine());
			tv = (TextView) view.findViewById(R.id.address_item_eta);
			// The arrival estimate is a fixed prefix followed by the medium date format of
			// getEta(0).
			tv.setText(mCtx.getString(R.string.postcard_manager_history_eta) + DateFormat.getMediumDateFormat(mCtx).format(address.getEta(0)));
			return view;
		}

		private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mOnItemCheckedChangeListener != null) {
					// The tag set in getView is the ListView position, not the adapter position.
					mOnItemCheckedChangeListener.onItemCheckedChange((Integer) buttonView.getTag(), isChecked);
				}
			}
		};
	}
}
