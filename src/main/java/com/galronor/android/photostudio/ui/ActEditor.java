/*
 * Runs the photo editor screen: it opens one image, lets the user preview and apply filters to it,
 * and then saves, saves as, reverts or deletes it. onCreate picks the image from either an
 * external view, send or edit intent, or a disk and file index, and init/reload then bring it into
 * the ZoomImageView. Long work is handed to Globals.mZoomWorker, ZPS.mSaveableZoomWorker, the Disk
 * and the LoadQueue, which reply through mHandler, and handleMessage dispatches on the message
 * code. Three bitmaps are shared state: mInitBitmap is the loaded image, mBaseBitmap is the result
 * of the last apply, and mFilterBitmap is the preview output buffer. The first tap on a filter
 * opens its parameter panel, the second tap applies it, and a result must arrive before the panel
 * closes.
 */
package com.galronor.android.photostudio.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.img.Filter;
import com.galronor.android.library.photostudio.img.FilterChain;
import com.galronor.android.library.photostudio.img.FilterChainBleachBypass;
import com.galronor.android.library.photostudio.img.FilterChainCoffee;
import com.galronor.android.library.photostudio.img.FilterChainCrossProcess;
import com.galronor.android.library.photostudio.img.FilterChainCrossProcess2;
import com.galronor.android.library.photostudio.img.FilterChainDiana;
import com.galronor.android.library.photostudio.img.FilterChainDramaticPortrait;
import com.galronor.android.library.photostudio.img.FilterChainDreamPortrait;
import com.galronor.android.library.photostudio.img.FilterChainGloomy;
import com.galronor.android.library.photostudio.img.FilterChainGreenland;
import com.galronor.android.library.photostudio.img.FilterChainHighFashion;
import com.galronor.android.library.photostudio.img.FilterChainLomo;
import com.galronor.android.library.photostudio.img.FilterChainOcean;
import com.galronor.android.library.photostudio.img.FilterChainPolaroidEffect;
import com.galronor.android.library.photostudio.img.FilterChainRainyDay;
import com.galronor.android.library.photostudio.img.FilterChainRaspberry;
import com.galronor.android.library.photostudio.img.FilterChainRedHell;
import com.galronor.android.library.photostudio.img.FilterChainRetro;
import com.galronor.android.library.photostudio.img.FilterChainSunset;
import com.galronor.android.library.photostudio.img.FilterChainVitality;
import com.galronor.android.library.photostudio.img.FilterCircleBlur;
import com.galronor.android.library.photostudio.img.FilterClarity;
import com.galronor.android.library.photostudio.img.FilterContrast;
import com.galronor.android.library.photostudio.img.FilterCrop;
import com.galronor.android.library.photostudio.img.FilterExposure;
import com.galronor.android.library.photostudio.img.FilterGrayscale;
import com.galronor.android.library.photostudio.img.FilterLights;
import com.galronor.android.library.photostudio.img.FilterQuickFix;
import com.galronor.android.library.photostudio.img.FilterResize;
import com.galronor.android.library.photostudio.img.FilterSaturation;
import com.galronor.android.library.photostudio.img.FilterShadows;
import com.galronor.android.library.photostudio.img.FilterSharpen;
import com.galronor.android.library.photostudio.img.FilterTemperature;
import com.galronor.android.library.photostudio.img.FilterTiltShift;
import com.galronor.android.library.photostudio.img.FilterTint;
import com.galronor.android.library.photostudio.img.FilterVibrance;
import com.galronor.android.library.photostudio.img.FilterVignette;
import com.galronor.android.library.photostudio.img.ZImgException;
import com.galronor.android.library.photostudio.io.Disk;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.library.photostudio.io.ImageCache;
import com.galronor.android.library.photostudio.io.ImageDrawable;
import com.galronor.android.library.photostudio.io.LoadQueue;
import com.galronor.android.library.photostudio.ui.ProgressDlgFrag;
import com.galronor.android.library.photostudio.ui.SimpleDlgFrag;
import com.galronor.android.library.photostudio.ui.SystemWindowRelativeLayout;
import com.galronor.android.library.photostudio.ui.ZoomImageView;
import com.galronor.android.photostudio.R;

import java.util.ArrayList;

/**
 * Implements Handler.Callback so that mHandler, which is built with this activity, delivers every
 * worker, disk and load-queue reply to handleMessage on the thread that created the activity.
 */
public class ActEditor
	extends Activity
	implements Handler.Callback
{
	// Instance variables
	//--------------------------------------------------------------------------
	private Handler mHandler = new Handler(this);

	private ZoomImageView mImageView;
	private FilterList mFiltersScrollView;
	private HorizontalScrollView mQuickView;
	private SeekBar mSliderView;
	private RadioGroup mSizeView;
	private RadioGroup mCropView;
	private ProgressDlgFrag mProgressDlg;
	private Toast mResizeToast;
	private RadioButton mCrop1, mCrop2, mCrop3, mCrop4;

	private FileData mFile;
	private Disk mDisk;
	/**
	 * Bitmap as first taken from the cache or loader. Revert always returns to it, and
	 * handleMessage never recycles it.
	 */
	private Bitmap mInitBitmap;
	/**
	 * Input to every preview and apply. It equals mInitBitmap until the first successful apply,
	 * and each successful apply replaces it with the result.
	 */
	private Bitmap mBaseBitmap;
	/**
	 * Output buffer passed to requestFilter together with mBaseBitmap. prepareFilterBitmap keeps
	 * its width and height equal to the base bitmap.
	 */
	private Bitmap mFilterBitmap;
	/**
	 * Filter whose parameters are currently on screen. It is null while no panel is open, and the
	 * slider and size listeners do nothing then.
	 */
	private Filter mCurFilter;

	// True after a filter has been successfully applied
	private boolean mImageChanged;
	// Treated like unsaved changes when exiting
	private boolean mNewImage = false;
	// Whether the zoom matrix is reset after a successful save
	private boolean mResetMatrix;
	// True if UI overlay (buttons, panels) is showing on screen
	private boolean mOverlayShown = true;
	// True if filter parameters are shown
	private boolean mParamsShown = false;

	// Whether the full bitmap has been loaded and is available for processing
	private boolean mFullBitmapAvailable;

	// Size used for the custom resize option
	private int mCustomResizeWidth;
	/**
	 * Seeded from the worker's image size when the resize panel opens (1x1 if unknown) and
	 * overwritten by the resize dialog's callback.
	 */
	private int mCustomResizeHeight;

	// Whether crop aspect ratios are offered in landscape orientation
	private boolean mCropLandscape = true;
	// Set when the checked crop button changes, so the following click doesn't toggle orientation
	private boolean mCropChanged = false;

	//Exiting
	private boolean mExitEditor;
	/**
	 * Set together with mExitEditor when the exit dialog is shown. The save (1030) and revert
	 * (1029) replies later pass it to exit().
	 */
	private boolean mStayInTask;

	/**
	 * Wires every listener before the image is loaded, then resolves the disk and file from the
	 * intent and starts loading through init().
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Prevent direct edit if app is not run before
		if (getIntent().getAction() == Intent.ACTION_EDIT)
		{
			// An edit intent counts as a proper start. Any other launch finishes at once unless
			// the flag was already set.
			ZPS.properlyStarted = true;
		}
		else if (!ZPS.properlyStarted)
		{
			finish();
			return;
		}

		// Used for notifying user about resizing
		mResizeToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		// The home button works as a 'done' button
		ActionBar bar = getActionBar();
		// The home button is handled as android.R.id.home in onOptionsItemSelected, where it means
		// "done".
		bar.setHomeButtonEnabled(true);
		if (Build.VERSION.SDK_INT < 18)
		{
			// Older versions show the done icon as the ActionBar icon
			bar.setIcon(R.drawable.menu_ok_normal);
		}
		else
		{
			// Newer versions show the done icon as the Up indicator
			bar.setIcon(android.R.color.transparent);
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setHomeAsUpIndicator(R.drawable.menu_ok_normal);
		}
		bar.setTitle(R.string.btn_done);

		// Semi-transparent ActionBar below API 19
		if (Build.VERSION.SDK_INT < 19)
		{
			// The mask keeps the RGB bits and caps alpha at 0x99 (153 of 255, about 60%); for
			// example, opaque 0xFF202020 becomes 0x99202020.
			bar.setBackgroundDrawable(new ColorDrawable(
				Globals.res.getColor(R.color.actionbar_bg) & 0x99FFFFFF)
			);
		}

		// The layout must be set before any findViewById call below.
		setContentView(R.layout.editor);

		mFiltersScrollView = (FilterList)findViewById(R.id.editor_filters_scrollview);
		mSliderView = (SeekBar)findViewById(R.id.editor_slider);
		mSizeView = (RadioGroup)findViewById(R.id.editor_size);
		// A check change only matters while the resize panel is open. hideParams clears mCurFilter
		// before it calls clearCheck, so clearing the group is ignored here.
		mSizeView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if (!(mCurFilter instanceof FilterResize))
				{
					return;
				}

				// For the custom button, the click listener opens a dialog instead, so the check
				// change must not overwrite the size.
				if (checkedId == R.id.editor_size_custom)
				{
					// Custom size is handled by the click listener
					return;
				}

				// Null means the size is unknown or the computed size has a zero side; the filter
				// then keeps its previous parameters.
				Pair<Integer, Integer> newSize = getNewSize(checkedId);
				if (newSize == null)
				{
					return;
				}

				((FilterResize)mCurFilter).setParams(newSize.first, newSize.second);
			}
		});

		// Custom size opens a dialog to enter the dimensions
		findViewById(R.id.editor_size_custom).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// If the worker has no size yet, both sides stay 0, the filter is not reset, and
				// the dialog receives 0x0 as the source.
				Pair<Integer, Integer> size = Globals.mZoomWorker.getSize();

				int srcW = 0;
				int srcH = 0;
				if (size != null)
				{
					srcW = size.first;
					srcH = size.second;
				}

				// Start from the current image size
				if (srcW != 0 && srcH != 0)
				{
					((FilterResize)mCurFilter).setParams(srcW, srcH);
				}

				// Let the user choose the dimensions
				final ResizeDlgFrag rsFrag = ResizeDlgFrag.create(mCustomResizeWidth, mCustomResizeHeight,
						srcW, srcH, new ResizeDlgFrag.IResize()
						{

							@Override
							public void resize(int newWidth, int newHeight)
							{
								mCustomResizeWidth = newWidth;
								mCustomResizeHeight = newHeight;
								((FilterResize)mCurFilter).setParams(newWidth, newHeight);
							}
						}
				);

				// Until the dialog confirms, the filter keeps the source size set above, so
				// choosing custom without confirming resizes to the same size.
				rsFrag.show(getFragmentManager(), "resize_dialog_fragment");
			}
		});

		// Shows the target size of a preset without selecting it, e.g. "640x480" for the first
		// preset on a 4000x3000 image. It returns false when the size is unknown, so the long
		// click is not consumed.
		View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v)
			{
				Pair<Integer, Integer> newSize = getNewSize(v.getId());
				if (newSize == null)
				{
					return false;
				}

				mResizeToast.setText(newSize.first + "x" + newSize.second);
				mResizeToast.show();

				return true;
			}
		};

		// The custom button is included, so its long press shows the last custom size.
		findViewById(R.id.editor_size_1).setOnLongClickListener(longClickListener);
		findViewById(R.id.editor_size_2).setOnLongClickListener(longClickListener);
		findViewById(R.id.editor_size_3).setOnLongClickListener(longClickListener);
		findViewById(R.id.editor_size_custom).setOnLongClickListener(longClickListener);

		mCropView = (RadioGroup)findViewById(R.id.editor_crop);
		mCropView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// A RadioButton toggles, and so fires this listener, before its click listener
				// runs. The flag tells the following click that it selected a new button and must
				// not flip the orientation.
				mCropChanged = true;

				switch (checkedId)
				{
				case R.id.editor_crop_1:
					// Square crop; 1:1 is the same in both orientations.
					mImageView.showCropReticule(1);
					break;

				case R.id.editor_crop_2:
					// Landscape gives a width/height ratio of 1.333, portrait gives 0.75.
					mImageView.showCropReticule(mCropLandscape ? 4/3.f : 3/4.f);
					break;

				case R.id.editor_crop_3:
					mImageView.showCropReticule(mCropLandscape ? 3/2.f : 2/3.f);
					break;

				case R.id.editor_crop_4:
					mImageView.showCropReticule(mCropLandscape ? 16/9.f : 9/16.f);
					break;
				}
			}
		});
		// Clicking the already checked crop button toggles between landscape and portrait ratios
		View.OnClickListener cropClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Reached after every tap. Tapping an already checked RadioButton does not change
				// the check, so the flag is false only in that case.
				if (mCropChanged)
				{
					// The click only changed the checked button
					mCropChanged = false;
					return;
				}

				mCropLandscape = !mCropLandscape;
				// The reticule is flipped in place; the button labels below are then swapped to
				// match.
				mImageView.switchCropAspectRatio();
				if (mCropLandscape)
				{
					mCrop1.setText(R.string.crop_1_1);
					mCrop2.setText(R.string.crop_4_3);
					mCrop3.setText(R.string.crop_3_2);
					mCrop4.setText(R.string.crop_16_9);
				}
				else
				{
					mCrop1.setText(R.string.crop_1_1);
					mCrop2.setText(R.string.crop_3_4);
					mCrop3.setText(R.string.crop_2_3);
					mCrop4.setText(R.string.crop_9_16);
				}
			}
		};

		mCrop1 = (RadioButton)findViewById(R.id.editor_crop_1);
		mCrop1.setOnClickListener(cropClickListener);
		mCrop2 = (RadioButton)findViewById(R.id.editor_crop_2);
		mCrop2.setOnClickListener(cropClickListener);
		mCrop3 = (RadioButton)findViewById(R.id.editor_crop_3);
		mCrop3.setOnClickListener(cropClickListener);
		mCrop4 = (RadioButton)findViewById(R.id.editor_crop_4);
		mCrop4.setOnClickListener(cropClickListener);

		mQuickView = (HorizontalScrollView)findViewById(R.id.editor_quick);

		// The spinner is hidden either way. On failure the filter list stays hidden and the save,
		// save as and revert items stay disabled.
		mImageView = (ZoomImageView)findViewById(R.id.editor_image);
		mImageView.setOnFullBitmapLoadedListener(new ZoomImageView.OnFullBitmapLoadedListener()
		{

			@Override
			public void onFullBitmapLoaded(boolean isAvailable)
			{
				findViewById(R.id.editor_progress).setVisibility(View.GONE);

				if (!isAvailable)
				{
					TextView errorText = (TextView)findViewById(R.id.editor_error);
					errorText.setText(R.string.editor_error_load);
					errorText.setVisibility(View.VISIBLE);
					return;
				}

				// isAvailable is always true here because the false case returned above.
				mFiltersScrollView.setVisibility(isAvailable);
				mFullBitmapAvailable = isAvailable;
				// onPrepareOptionsMenu reads mFullBitmapAvailable to enable the items that need
				// the full bitmap.
				invalidateOptionsMenu();
			}
		});

		// Inflate filter toolbars
		initFilters();

		// The overlay counts as shown only when no system UI flag is set at all. Any flag,
		// including low profile or immersive, hides it.
		mImageView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{

			@Override
			public void onSystemUiVisibilityChange(int visibility)
			{
				mOverlayShown = (visibility == View.SYSTEM_UI_FLAG_VISIBLE);

				// Toggle the system bar tint together with the overlay
				SystemWindowRelativeLayout root = (SystemWindowRelativeLayout) findViewById(R.id.editor_system_window);
				// The bar tint follows the overlay, so hidden bars leave no tinted strips behind.
				root.getSystemBarTintManager().setSystemBarsTintEnabled(mOverlayShown);

				showCustomUI(mOverlayShown);
			}
		});

		// The system UI state is changed here, and the listener above then updates mOverlayShown
		// and the custom UI from the resulting visibility.
		mImageView.setOnClickListener(new View.OnClickListener()
		{
			// Toggles the system bars
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v)
			{
				// From KitKat on, immersive mode hides both bars; older versions only dim them.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					showUI19(!mOverlayShown);
				}
				else
				{
					showUI(!mOverlayShown);
				}
			}

			@SuppressWarnings("deprecation")
			private void showUI(boolean show)
			{
				mImageView.setSystemUiVisibility(
					show ?
					View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_LOW_PROFILE
				);
			}

			@TargetApi(19)
			private void showUI19(boolean show)
			{
				// With IMMERSIVE, a swipe from the edge restores the bars and clears these flags,
				// which the visibility listener turns back into a shown overlay.
				mImageView.setSystemUiVisibility(
					show ?
					View.SYSTEM_UI_FLAG_VISIBLE :
						(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
								| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
								| View.SYSTEM_UI_FLAG_IMMERSIVE)
				);
			}
		});

		// The slider range equals the filter parameter range, so progress is passed to setParam
		// unchanged.
		mSliderView.setMax((int)Filter.PARAMETER_MAX);
		mSliderView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// While dragging, only the scaled preview is refreshed. On release, the full-size
				// filter runs from mBaseBitmap into mFilterBitmap.
				if (mCurFilter == null)
				{
					return;
				}
				// Final value, filter the bitmap
				Globals.mZoomWorker.requestFilter(mBaseBitmap, mFilterBitmap, mCurFilter, mHandler);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				if (mCurFilter == null)
				{
					return;
				}
				// Only the scaled preview is updated while dragging
				mCurFilter.setParam(progress);

				mImageView.requestScaledBitmap();
			}
		});

		Intent intent = getIntent();
		String action = intent.getAction();

		// Images opened from other apps are edited on the local disk
		if (action == Intent.ACTION_VIEW || action == Intent.ACTION_SEND ||
				action == Intent.ACTION_EDIT)
		{
			// External images are always treated as local-disk files. Registering the handler lets
			// the disk post its replies, such as code 513, to this editor.
			mDisk = ZPS.diskArray.diskLocal;
			mDisk.registerEditor(mHandler);

			// ACTION_SEND carries the image as the EXTRA_STREAM extra; view and edit carry it as
			// the intent data.
			Uri uri = (action == Intent.ACTION_SEND) ?
					(Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();

			mFile = FileData.fromUri(uri);
			if (mFile == null)
			{
				Toast.makeText(this, R.string.viewer_error_open_file, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		else
		{
			// In-app launches must say which disk; without the index the intent is rejected by
			// throwing.
			final int diskIdx = intent.getIntExtra("disk_idx", -1);
			if (diskIdx < 0)
			{
				throw new IllegalArgumentException("Missing disk index");
			}
			mDisk = ZPS.diskArray.allDisks.get(diskIdx);
			mDisk.registerEditor(mHandler);
			// Now get files list from given disk and directory
			ArrayList<FileData> files = mDisk.cachedLs();
			// Without a cached listing, the file index cannot be resolved, so the editor closes.
			if (files == null)
			{
				finish();
				return;
			}

			final int fileIdx = intent.getIntExtra("file_idx", -1);
			// The file is found by its position in the disk's cached listing, so the listing must
			// still match the one the index came from.
			mFile = files.get(fileIdx);
		}

		invalidateOptionsMenu();
		// The options menu is invalidated first because onPrepareOptionsMenu needs mDisk, which is
		// only known at this point.
		init(mFile);
	}

	/**
	 * While a parameter panel is open, the action bar stays hidden whatever the overlay state;
	 * only the overlay view follows the visible argument.
	 */
	private void showCustomUI(boolean visible)
	{
		if (!mParamsShown)
		{
			// Only show ActionBar if user has no options above image

			ActionBar bar = getActionBar();

			if (visible)
			{
				bar.show();
			}
			else
			{
				bar.hide();
			}
		}
		findViewById(R.id.editor_overlay).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Drops the filter held by the shared worker, so a later screen using Globals.mZoomWorker
		// does not start with this editor's filter.
		Globals.mZoomWorker.clearFilter();
	};

	@Override
	protected void onResume()
	{
		super.onResume();

		// Apply the orientation chosen in preferences
		setRequestedOrientation(ZPS.screenOrientation);
	}

	@Override
	public void onBackPressed()
	{
		// A first back press only closes the parameter panel without applying; with no panel open,
		// it goes through the unsaved-changes check and exits without returning to the viewer.
		if (mParamsShown)
		{
			hideParams(mFiltersScrollView.getCurrentFilter());
		}
		else
		{
			saveAndExit(false);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.editor, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// Save is hidden on disks that cannot save. Save, save as and revert stay disabled until
		// the full bitmap has loaded.
		MenuItem save = menu.findItem(R.id.editor_save);
		save.setVisible(mDisk.canSave);
		save.setEnabled(mFullBitmapAvailable);

		menu.findItem(R.id.editor_save_as).setEnabled(mFullBitmapAvailable);
		menu.findItem(R.id.editor_revert).setEnabled(mFullBitmapAvailable);

		menu.findItem(R.id.editor_delete).setVisible(mDisk.canDelete);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.editor_save:
			// Saving overwrites the file in place, so it runs only after the user confirms.
			DialogInterface.OnClickListener onSaveConfirmed = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					save();
				}
			};

			SimpleDlgFrag frag = SimpleDlgFrag.create(R.string.editor_save_confirm_title,
					R.string.editor_save_confirm, R.string.btn_yes, onSaveConfirmed,
					R.string.btn_no, null);

			frag.show(getFragmentManager(), "simple_dialog_fragment");
			return true;

		case R.id.editor_save_as:
			saveAs();
			return true;

		case android.R.id.home:
			// Done returns to the viewer (stayInTask true), unlike back, which passes false.
			saveAndExit(true);
			return true;

		case R.id.editor_revert:
			// The dialog stays up until the revert reply, code 1029, dismisses it.
			mProgressDlg = ProgressDlgFrag.create(R.string.editor_reverting);
			mProgressDlg.show(getFragmentManager(), "progress_dialog_fragment");

			Globals.mZoomWorker.requestRevert(mHandler);

			return true;

		case R.id.editor_settings:
			Intent intent = new Intent(getApplicationContext(), ActPreferences.class);
			startActivity(intent);
			return true;

		case R.id.editor_delete:
			// With no file there is nothing to delete; the item is still consumed.
			if (mFile == null)
			{
				return true;
			}
			
			SimpleDlgFrag.create(R.string.dlg_delete_title, R.string.viewer_delete_confirm,
				R.string.btn_yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						mProgressDlg = ProgressDlgFrag.create(R.string.org_progress_deleting);
						mProgressDlg.show(getFragmentManager(), "progress_dialog_fragment");
	
						// The result comes back as message code 260.
						mDisk.delete(mFile, mHandler);
					}
				}, R.string.btn_no, null
			).show(getFragmentManager(), "simple_dialog_fragment");
			
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void save()
	{
		// The reply comes back as code 1030, which dismisses this dialog.
		mProgressDlg = ProgressDlgFrag.create(R.string.save_dialog_progress);
		mProgressDlg.show(getFragmentManager(), "progress_dialog_fragment");

		// Keep the zoom matrix after saving in place
		mResetMatrix = false;

		// mResetMatrix is set before the request so the reply handler sees it.
		ZPS.mSaveableZoomWorker.requestSave(mDisk, mHandler);
	}

	private void saveAs()
	{
		// Only writable directories are offered. After the save the zoom matrix is reset, since
		// init() then loads the file the worker now holds.
		GetDirDlgFrag.OnDirSelectedListener onDirSelected = new GetDirDlgFrag.OnDirSelectedListener() {

			@Override
			public void onDirSelected(int idxDisk, FileData dir)
			{
				Disk disk = ZPS.diskArray.allDisks.get(idxDisk);

				mProgressDlg = ProgressDlgFrag.create(R.string.save_dialog_progress);
				mProgressDlg.show(getFragmentManager(), "progress_dialog_fragment");

				mResetMatrix = true;

				ZPS.mSaveableZoomWorker.requestSaveAs(disk, dir, mHandler);
			}
		};

		GetDirDlgFrag dlgFrag = GetDirDlgFrag.create(R.string.save_title,
			R.string.btn_save, onDirSelected, R.string.btn_cancel
		);

		dlgFrag.setShowOnlyWritable(true);
		dlgFrag.show(getFragmentManager(), "get_dir_dialog");
	}

	/**
	 * If there are no applied changes and the image is not new, it exits at once. Otherwise it
	 * asks whether to save, save as or discard, and each choice finishes in a reply handler.
	 */
	private void saveAndExit(boolean stayInTask)
	{
		// Only ask if there are changes

		if (!mImageChanged && !mNewImage)
		{
			exit(stayInTask);
			return;
		}

		// This is needed for later use
		mStayInTask = stayInTask;
		// Tells the save (1030) and revert (1029) handlers to exit once they are done instead of
		// staying in the editor.
		mExitEditor = true;

		SimpleDlgFrag dlgFrag = SimpleDlgFrag.create(R.string.editor_exit_title, R.string.editor_exit_text,

		// Save button is shown only, if 'save' is enabled
			mDisk.canSave ? R.string.editor_save : 0,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The same path as the save menu item but without its confirmation, since exit
					// already asked.
					save();
				}
			},

		// Save as button
			R.string.editor_save_as, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					saveAs();
				}
			},

		// Exit button discards all changes
			R.string.editor_exit_discard, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// A new image is left as it is, otherwise the original is restored first
					if (mNewImage)
					{
						exit(stayInTask);
					}
					else
					{
						mProgressDlg = ProgressDlgFrag.create(R.string.editor_reverting);
						mProgressDlg.show(getFragmentManager(), "progress_dialog_fragment");

						Globals.mZoomWorker.requestRevert(mHandler);
					}
				}
			}
		);

		dlgFrag.setOnCancelListener(new SimpleDlgFrag.OnCancelListener()
		{
			@Override
			public void onCancelled()
			{
				// Cancelling the dialog keeps the user in the editor, so a later save must not
				// close it.
				mExitEditor = false;
			}
		});

		dlgFrag.show(getFragmentManager(), "simple_dialog_fragment");
	}

	// This should be called only when there are no unsaved changes or user chose
	// to discard them
	private void exit(boolean stayInTask)
	{
		// if Intent is EDIT type, then edit was called from other app, so we don't
		// want to display native app
		if (stayInTask && getIntent().getAction() != Intent.ACTION_EDIT)
		{
			// CLEAR_TOP makes the viewer come back to the front with this file's indices instead
			// of a new viewer being stacked on top. For external launches both indices are -1.
			Intent intent = new Intent(getApplicationContext(), ActViewer.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Reuse the existing viewer instance
			intent.putExtra("from_editor", true);
			intent.putExtra("disk_idx", getIntent().getIntExtra("disk_idx", -1));
			intent.putExtra("file_idx", getIntent().getIntExtra("file_idx", -1));
			startActivity(intent);
		}
		finish();
		// The custom transition replaces the default activity animation.
		overridePendingTransition(R.anim.in, R.anim.out);
	}

	/**
	 * A missing file is downloaded first; reload() then shows a placeholder until the disk reports
	 * back.
	 */
	public void init(FileData file)
	{
		mFile = file;

		// Download file in case it's missing
		if (mFile.isMissing())
		{
			mDisk.download(mFile);
		}
		reload();
	}

	/**
	 * Chooses one of three paths: a file still downloading shows a placeholder and waits, a cached
	 * image is shown at once and its full bitmap is requested, and otherwise the image is queued
	 * in the LoadQueue.
	 */
	private void reload()
	{
		mImageView.setThumbLoaded(false);

		invalidateOptionsMenu();

		// If file is currently downloading from web, show custom icon and wait
		if (mFile.downloadingFile)
		{
			// No bitmap exists yet, so mInitBitmap stays null and onFilterClick ignores filter
			// taps.
			mImageView.setImageDrawable(ImageCache.thumbDownloading);
			mImageView.init(mFile);
			return;
		}

		// Look the image up in cache
		ImageDrawable d = Globals.imageCache.get(mFile);
		if (d != null)
		{
			// The cached drawable carries the image info, which is copied to the file before the
			// view is prepared.
			mFile.info = d.mInfo;
			prepareImageView(d);

			mImageView.requestFullBitmap();
			return;
		}

		// Show a placeholder while the image loads asynchronously
		mImageView.setImageDrawable(ImageCache.thumbLoading);
		mImageView.init(mFile);

		// Now request fullsize image to be loaded
		if (!mFile.isMissing())
		{
			// A missing file has no data to decode yet, so only the thumbnail load below is
			// queued.
			mImageView.requestFullBitmap();
		}

		// The reply arrives in handleMessage under the same code, 770, and is checked against
		// mFile there.
		Globals.loadQueue.sendRequest(770, mFile, mHandler, null);
	}

	private void prepareImageView(BitmapDrawable d)
	{
		// Both references point to the same bitmap, so no apply has happened yet and revert has
		// nothing to recycle.
		mBaseBitmap = mInitBitmap = d.getBitmap();
		prepareFilterBitmap();

		mImageView.setImageDrawable(d);
		mImageView.init(mFile);
		mImageView.setThumbLoaded(true);

		invalidateOptionsMenu();

		// Take over the zoom matrix from the viewer
		Matrix matrix = Globals.mZoomWorker.mViewerMatrix;
		// The viewer leaves its matrix in the worker. It is taken once and set to null so that a
		// later reload does not jump back to it.
		if (matrix != null)
		{
			mImageView.setCurrentMatrix(matrix);
			Globals.mZoomWorker.mViewerMatrix = null;
		}
	}

	/**
	 * Closes the open panel and drops the preview. mParamsShown is flipped, so this must only run
	 * while a panel is shown.
	 */
	private void hideParams(View view)
	{
		if (mOverlayShown)
		{
			ActionBar bar = getActionBar();
			bar.show();
		}

		mParamsShown = !mParamsShown;
		mFiltersScrollView.expand(mFiltersScrollView.getCurrentFilter());

		// mCurFilter is cleared before the clearCheck calls below, so the resize listener returns
		// early instead of resizing.
		mCurFilter = null;
		Globals.mZoomWorker.clearFilter();

		mImageView.setAllowRotate(false);
		// Shows the base bitmap again in place of the last preview.
		mImageView.setImageBitmap(mBaseBitmap);
		mImageView.requestScaledBitmap();

		// Reset the crop and size selections
		mSizeView.clearCheck();
		// Clearing the crop group still fires its listener, which sets mCropChanged. showParams
		// resets the flag when it reopens crop.
		mCropView.clearCheck();

		// Ratio 0 is passed so the crop reticule does not stay over the image.
		mImageView.showCropReticule(0);
	}

	/**
	 * Installs the filter in the worker before anything else. If that throws, the panel is not
	 * opened and all state stays as it was.
	 */
	private void showParams(View view, Filter filter)
	{
		try
		{
			Globals.mZoomWorker.setFilter(filter);

		}
		catch (ZImgException e)
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}

		mCurFilter = filter;

		if (mOverlayShown)
		{
			ActionBar bar = getActionBar();
			bar.hide();
		}

		// The flip assumes the panel was closed, which onFilterClick guarantees by calling this
		// only when mParamsShown is false.
		mParamsShown = !mParamsShown;
		mFiltersScrollView.collapse(view);

		boolean isResize = (filter instanceof FilterResize);
		boolean isCrop = (filter instanceof FilterCrop);
		// Resize, crop and the album strip have their own controls, so only the other filters get
		// the slider.
		boolean isAlbum = (filter instanceof FilterChain);
		mSliderView.setVisibility(
			(isResize || isCrop || isAlbum) ? View.GONE : View.VISIBLE
		);
		mSizeView.setVisibility(isResize ? View.VISIBLE : View.GONE);
		mCropView.setVisibility(isCrop ? View.VISIBLE : View.GONE);
		mQuickView.setVisibility(isAlbum ? View.VISIBLE : View.GONE);

		// Crop allows rotating the image
		if (isCrop)
		{
			mImageView.setAllowRotate(true);
		}

		// Setting the same progress doesn't notify the listener, so apply the default directly
		if (mSliderView.getProgress() == (int)Filter.PARAMETER_DEFAULT)
		{
			mCurFilter.setParam(Filter.PARAMETER_DEFAULT);
			mImageView.requestScaledBitmap();
		}

		// Every panel starts from the default parameter. For example, if the previous filter left
		// progress at 80, this call fires onProgressChanged, which sets the parameter and requests
		// a preview.
		mSliderView.setProgress((int)Filter.PARAMETER_DEFAULT);

		// Besides the scaled preview, the full-size result is computed for the default parameters.
		Globals.mZoomWorker.requestFilter(mBaseBitmap, mFilterBitmap, mCurFilter, mHandler);

		if (isResize)
		{
			Pair<Integer, Integer> size = Globals.mZoomWorker.getSize();
			if (size != null)
			{
				mCustomResizeWidth = size.first;
				mCustomResizeHeight = size.second;
			}
			else
			{
				mCustomResizeWidth = 1;
				mCustomResizeHeight = 1;
			}

			// mCurFilter is already the resize filter, so this check reaches the size listener and
			// sets the first preset, e.g. 640x480 for a 4000x3000 image.
			mSizeView.check(R.id.editor_size_1);
		}

		if (isCrop)
		{
			// Shows a 4:3 or 3:4 reticule depending on mCropLandscape. The check fires the crop
			// listener, which sets mCropChanged, and the flag is reset so that the first tap on
			// that button flips the orientation.
			mCropView.check(R.id.editor_crop_2);
			mCropChanged = false;
		}
	}

	/**
	 * A tap with no panel open opens the filter's parameters. A tap while a panel is open applies
	 * the worker's current filter, and the 1027 reply then closes the panel.
	 */
	private void onFilterClick(View v, Filter filter)
	{
		// If view doesn't have any data yet, ignore requests for filters
		if (mInitBitmap == null)
		{
			return;
		}

		if (!mParamsShown)
		{
			showParams(v, filter);
		}
		else
		{
			if (mCurFilter instanceof FilterCrop)
			{
				// The crop rectangle and rotation come from the reticule on screen, so they are
				// copied into the filter just before applying.
				ZoomImageView.CropParams crop = mImageView.getCropParams();
				((FilterCrop)mCurFilter).setParams(
					crop.x, crop.y, crop.w, crop.h, crop.a, crop.s
				);
			}

			mProgressDlg = ProgressDlgFrag.create(R.string.editor_applying);
			mProgressDlg.show(getFragmentManager(), "progress_dialog_fragment");

			Globals.mZoomWorker.requestApply(mHandler);
		}
	}

	/**
	 * Each item view carries its Filter instance in its tag, and the shared listener reads it
	 * back, so one instance per filter persists for the activity's lifetime.
	 */
	private void initFilters()
	{
		LayoutInflater inflater = getLayoutInflater();

		View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Filter filter = (Filter)v.getTag();
				onFilterClick(v, filter);
			}
		};

		// A plain chain stands for the album entry. Opening it shows the strip of preset chains
		// instead of a slider, because showParams treats any FilterChain as an album.
		Filter quickFilter = new FilterChain();
		quickFilter.mNameResId = R.string.filter_quick;
		quickFilter.mIconResId = R.drawable.filter_quick;

		ViewGroup root = (ViewGroup)findViewById(R.id.editor_filters);
		root.addView(getFilterView(inflater, new FilterQuickFix(), onClickListener));
		root.addView(getFilterView(inflater, quickFilter, onClickListener));
		root.addView(getFilterView(inflater, new FilterCrop(), onClickListener));
		root.addView(getFilterView(inflater, new FilterTemperature(), onClickListener));
		root.addView(getFilterView(inflater, new FilterTint(), onClickListener));
		root.addView(getFilterView(inflater, new FilterExposure(), onClickListener));
		root.addView(getFilterView(inflater, new FilterContrast(), onClickListener));
		root.addView(getFilterView(inflater, new FilterLights(), onClickListener));
		root.addView(getFilterView(inflater, new FilterShadows(), onClickListener));
		root.addView(getFilterView(inflater, new FilterClarity(), onClickListener));
		root.addView(getFilterView(inflater, new FilterVibrance(), onClickListener));
		root.addView(getFilterView(inflater, new FilterSaturation(), onClickListener));
		root.addView(getFilterView(inflater, new FilterGrayscale(), onClickListener));
		root.addView(getFilterView(inflater, new FilterSharpen(), onClickListener));
		root.addView(getFilterView(inflater, new FilterVignette(), onClickListener));
		root.addView(getFilterView(inflater, new FilterTiltShift(), onClickListener));
		root.addView(getFilterView(inflater, new FilterCircleBlur(), onClickListener));
		root.addView(getFilterView(inflater, new FilterResize(), onClickListener));

		//Quick actions
		View.OnClickListener onQuickClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A preset is swapped into the worker without closing the panel; tapping the album
				// entry again then applies the worker's current filter through onFilterClick.
				Filter filter = (Filter)v.getTag();
				try
				{
					Globals.mZoomWorker.setFilter(filter);

				}
				catch (ZImgException e)
				{
					Toast.makeText(ActEditor.this, e.getMessage(), Toast.LENGTH_LONG).show();
					return;
				}

				mCurFilter = filter;
				mImageView.requestScaledBitmap();
				Globals.mZoomWorker.requestFilter(mBaseBitmap, mFilterBitmap, mCurFilter, mHandler);

				//Make this filter only marked as selected in horizontal view
				ViewGroup vg = (ViewGroup)findViewById(R.id.editor_quick_filters);
				// Clears every child before selecting the tapped one, so exactly one preset is
				// highlighted.
				for (int i = 0; i < vg.getChildCount(); i++)
				{
					vg.getChildAt(i).setSelected(false);
				}
				v.setSelected(true);

			}
		};
		root = (ViewGroup)findViewById(R.id.editor_quick_filters);
		root.addView(getFilterView(inflater, new FilterChainBleachBypass(), onQuickClickListener));
		root.addView(getFilterView(inflater, new FilterChainCoffee(), onQuickClickListener));
		root.addView(getFilterView(inflater, new FilterChainCrossProcess(), onQuickClickListener));
		root.addView(getFilterView(inflater, new FilterChainCrossProcess2(), onQuickClickListener));
		root.addView(getFilterView(inflater, new FilterChainDiana(), onQuickClickListener));
		root.addView(getFilterView(inflater, new FilterChainDramaticPortrait(), onQuickClickListener));
		root.addView(getFilterView(inflater, new FilterChainDreamPortrait(), onQuickClickListener));
		root.addView(getFilterView(inflater, new FilterChainGloomy(), onQuickClickListener));
		root.addView(getFilterView(inflater, new FilterChainGreenland(), onQuickClickListener));
		root.addView(getFilterView(inflater, new FilterChainHighFashion(), onQuickClickListener));
		root.addView(getFilterView(inflater, new FilterChainLomo(), onQuickClickListener));
		root.addView(getFilterView(inflater, new FilterChainOcean(), onQuickClickListener));
		root.addView(getFilterView(inflater, new FilterChainPolaroidEffect(), onQuickClickListener));
		root.addView(getFilterView(inflater, new FilterChainRainyDay(), onQuickClickListener));
		root.addView(getFilterView(inflater, new FilterChainRaspberry(), onQuickClickListener));
		root.addView(getFilterView(inflater, new FilterChainRedHell(), onQuickClickListener));
		root.addView(getFilterView(inflater, new FilterChainRetro(), onQuickClickListener));
		root.addView(getFilterView(inflater, new FilterChainSunset(), onQuickClickListener));
		root.addView(getFilterView(inflater, new FilterChainVitality(), onQuickClickListener));
	}

	/**
	 * Reuses the buffer when its size already matches and otherwise recycles it and allocates a
	 * new one. For example, after resizing 4000x3000 to 640x480, the old buffer is replaced with a
	 * 640x480 one in the base bitmap's config.
	 */
	private void prepareFilterBitmap()
	{
		int width = mBaseBitmap.getWidth();
		int height = mBaseBitmap.getHeight();

		// Check if we have already initialized similar bitmap
		if (mFilterBitmap != null)
		{
			// Only width and height are compared, not the bitmap config.
			if (mFilterBitmap.getWidth() == width && mFilterBitmap.getHeight() == height)
			{
				return;
			}

			mFilterBitmap.recycle();
			mFilterBitmap = null;
		}

		mFilterBitmap = Bitmap.createBitmap(width, height, mBaseBitmap.getConfig());
	}

	private View getFilterView(LayoutInflater inflater, Filter filter,
			View.OnClickListener onClickListener)
	{
		// Each item is inflated on its own and added to its parent by the caller.
		View view = inflater.inflate(R.layout.editor_filter_item, null);
		view.setOnClickListener(onClickListener);
		view.setTag(filter);

		TextView name = (TextView)view.findViewById(R.id.filter_name);
		name.setText(filter.mNameResId);

		ImageView image = (ImageView)view.findViewById(R.id.filter_image);
		image.setImageResource(filter.mIconResId);

		return view;
	}

	/**
	 * Scales so that the shorter side gets the preset (480, 720 or 1080) and the other side keeps
	 * the ratio, truncated to an int. 4000x3000 with the first preset gives 640x480, 3000x4000
	 * gives 480x640, and a square counts as portrait, so 1000x1000 gives 480x480.
	 */
	private Pair<Integer, Integer> getNewSize(int resId)
	{
		Pair<Integer, Integer> size = Globals.mZoomWorker.getSize();
		if (size == null)
		{
			return null;
		}

		float new_width = 0.f;
		float new_height = 0.f;
		boolean landscape = size.first > size.second;

		// The shorter side gets the preset size, the other keeps the aspect ratio
		switch (resId)
		{
		case R.id.editor_size_1:
			new_width = landscape ? (float)size.first/(float)size.second * 480.f : 480.f;
			new_height = landscape ? 480.f: (float)size.second/(float)size.first * 480.f;
			break;

		case R.id.editor_size_2:
			new_width = landscape ? (float)size.first/(float)size.second * 720.f : 720.f;
			new_height = landscape ? 720.f: (float)size.second/(float)size.first * 720.f;
			break;

		case R.id.editor_size_3:
			new_width = landscape ? (float)size.first/(float)size.second * 1080.f : 1080.f;
			new_height = landscape ? 1080.f: (float)size.second/(float)size.first * 1080.f;
			break;

		case R.id.editor_size_custom:
			// The custom button returns the last dialog values rather than computing a size.
			new_width = mCustomResizeWidth;
			new_height = mCustomResizeHeight;
			break;
		}

		// Any other id, such as the -1 a cleared group reports, leaves both sides 0 and yields
		// null, as does a custom size with a zero side.
		if (new_width == 0.f || new_height == 0.f)
		{
			return null;
		}

		return new Pair<Integer, Integer>((int)new_width, (int)new_height);
	}

	/**
	 * Every branch returns false and so reports the message as unhandled, but a Handler created
	 * with a callback has no other handleMessage behaviour to fall back on.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		// Image loaded
		case 770:
			LoadQueue.LoadResponse response = (LoadQueue.LoadResponse)msg.obj;

			// Identity check: a reply for a file that has since been replaced by init() is
			// dropped.
			if (mFile != response.file)
			{
				// File changed meanwhile, ignore
				return false;
			}

			if (response.drawable == null)
			{
				mImageView.setImageDrawable(ImageCache.thumbError);
			}
			else
			{
				prepareImageView(response.drawable);
			}

			return false;


		// Filter preview ready
		case 1025:
			// A failed preview is ignored, and the last good image stays on screen.
			if (msg.arg1 != 0)
			{
				return false;
			}

			mImageView.setImageDrawable((Drawable)msg.obj);

			return false;


		// Filter applied
		case 1027:
			// The old base is recycled only when the filter applied successfully. mInitBitmap is
			// never recycled here because a revert returns to it.
			if (msg.arg1 == 0 && mInitBitmap != mBaseBitmap)
			{
				// The base is recycled before it is replaced by the result below, so nothing may
				// still draw it after this point.
				mBaseBitmap.recycle();
			}

			if (msg.arg1 != 0)
			{
				String error = ((ZException)msg.obj).getMessage();
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();

				// Filter didn't apply, so we have to display original bitmap
				reload();
			}
			else
			{
				// Filter successfully applied, the result becomes the base bitmap
				mImageChanged = true;
				mBaseBitmap = (Bitmap)msg.obj;
				// After a resize or crop the result has a new size, so the preview buffer is
				// rebuilt to match.
				prepareFilterBitmap();
				mImageView.setImageBitmap(mBaseBitmap);
			}

			// The panel closes whether the apply succeeded or failed.
			hideParams(mFiltersScrollView.getCurrentFilter());

			// Dismiss "Applying filters" dialog
			if (mProgressDlg != null)
			{
				mProgressDlg.dismiss();
			}
			mProgressDlg = null;

			return false;


		// Image reverted
		case 1029:
			if (mBaseBitmap != mInitBitmap)
			{
				// Only an applied result is recycled; the initial bitmap is what revert returns
				// to.
				mBaseBitmap.recycle();
			}

			mBaseBitmap = mInitBitmap;
			prepareFilterBitmap();
			mImageView.setImageBitmap(mBaseBitmap);
			mImageView.requestScaledBitmap();
			// Back at the loaded image, the unsaved-changes prompt is no longer needed unless
			// mNewImage is set.
			mImageChanged = false;

			if (mProgressDlg != null)
			{
				mProgressDlg.dismiss();
			}
			mProgressDlg = null;

			if (mExitEditor)
			{
				// Changes were discarded on exit
				exit(mStayInTask);
			}

			return false;


		// Deleted image on disk
		case 260:
			// The progress dialog from the delete confirmation is closed whatever the outcome.
			if (mProgressDlg != null)
			{
				mProgressDlg.dismiss();
			}

			mProgressDlg = null;

			if (msg.arg1 != 0)
			{
				SimpleDlgFrag frag = SimpleDlgFrag.create(R.string.org_error_delete_title,
					this.getString(R.string.viewer_delete_error) +
						"\n\n" + ((ZException)msg.obj).getMessage(),
					R.string.btn_ok, null, 0, null
				);

				frag.show(getFragmentManager(), "simple_dialog_fragment");
			}
			else
			{
				// File is deleted, so the zoom worker must drop it
				Globals.mZoomWorker.unload();

				finish();
			}

			return false;


		// Image saved
		case 1030:
			if (mProgressDlg != null)
			{
				mProgressDlg.dismiss();
			}

			mProgressDlg = null;

			if (msg.arg1 != 0)
			{
				SimpleDlgFrag.create(R.string.save_error_title, ((ZException)msg.obj).getMessage(),
					R.string.btn_ok, null, 0, null
				).show(getFragmentManager(), "simple_dialog_fragment");
			}
			else
			{
				Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();

				// After a save chosen from the exit dialog, the editor closes right away without
				// reloading.
				if (mExitEditor)
				{
					// Saving was chosen on exit, so exit now
					exit(mStayInTask);
					return false;
				}
				else
				{
					mImageChanged = false;
					// Saved, so there is nothing left to prompt about on exit.
					mNewImage = false;
					if (mResetMatrix)
					{
						mImageView.setCurrentMatrix(new Matrix());
					}
					// Reloads from the worker's current file, which after save as is the new file
					// rather than mFile.
					init(Globals.mZoomWorker.getFile());
				}
			}

			return false;


		// Disk contents changed
		case 513:
			// Only a change to the current file object (compared by identity) triggers reload(),
			// which checks again for downloading, cached or loadable data.
			if (mFile == (FileData)msg.obj)
			{
				reload();
			}

			return false;


		default:
			// Any unknown code throws, because this handler receives messages from the disk, the
			// workers and the load queue, and a code that no branch expects has no safe default.
			throw new IllegalArgumentException("bad message for Editor " + msg.what);
		}
	}
}
