/*
 * Full-screen photo viewer that shows either one file handed over by a VIEW or SEND intent, or the
 * non-directory entries of a disk listing. It switches between a zoomable pager and a thumbnail
 * gallery. reload builds mFileList, and setAdapters then installs a pager adapter and a gallery
 * adapter over it. mCurPage indexes mFileList and drives the pager, gallery, share intent, editor
 * launch and casting. Listing, downloads, rotation, deletion, renderer changes and cast URIs
 * report back as messages to one Handler, and handleMessage either refreshes views or reloads.
 */
package com.galronor.android.photostudio.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.galronor.android.photostudio.R;
import com.galronor.android.photostudio.dlna.DlnaDevices;
import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.io.Disk;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.library.photostudio.io.ImageCache;
import com.galronor.android.library.photostudio.io.LoadQueue;
import com.galronor.android.library.photostudio.ui.ProgressDlgFrag;
import com.galronor.android.library.photostudio.ui.SimpleDlgFrag;
import com.galronor.android.library.photostudio.ui.SystemBarTintManager;
import com.galronor.android.library.photostudio.ui.ZoomImageView;

import java.util.ArrayList;
import java.util.List;

public class ActViewer extends Activity implements Handler.Callback {
	
	public static final String ARG_DISK_IDX = "disk_idx";
	public static final String ARG_FILE_IDX = "file_idx";
	public static final String ARG_FROM_EDITOR = "from_editor";
	
	/**
	 * Created in a field initializer, so it binds to the looper of the thread that builds the
	 * activity; every asynchronous result in this class arrives through handleMessage via this
	 * handler.
	 */
	private Handler mHandler = new Handler(this);
	/**
	 * Position in mFileList to open when adapters are installed; getFileList derives it from
	 * ARG_FILE_IDX or from the page already being viewed.
	 */
	private int mInitPage = 0;
	
	private ProgressBar mProgressView;
	private ZoomViewPager mViewPager;
	private FilePagerAdapter mPagerAdapter;
	private ResizableGallery mGallery;
	private FileGalleryAdapter mGalleryAdapter;
	
	SystemBarTintManager mSystemBarTintManager;	
	private Disk mDisk;
	/**
	 * Full cached listing, directories included; onResume compares it by reference with the disk's
	 * current cache to detect changes.
	 */
	private Disk.FileList mAllFiles;
	/**
	 * Only the non-directory entries of mAllFiles, or the single intent file; positions in both
	 * adapters index into this list.
	 */
	private Disk.FileList mFileList;
	/**
	 * Stays -1 until adapters are set, and createShareIntent and canScrollUp check for that value.
	 */
	private int mCurPage = -1;
	/**
	 * True while the pager is on screen; the edit menu item uses it to decide between opening the
	 * editor and first animating the gallery item back into the pager.
	 */
	private boolean mPagerMode = true;
	private boolean mPagerScrolling;
	
	private Intent mShareIntent;
	private ShareActionProvider mShareProvider;
	private List<DlnaDevices.DeviceNode> mAvailableRenderers;
	private DlnaDevices.DeviceNode mRenderer;
		
	private ProgressDlgFrag mProgressDlg;
	private CastDlgFrag mCastDlg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();
		// Intents opened from other apps mark the app as started; any other intent arriving before
		// a proper start closes the viewer immediately.
		if (action == Intent.ACTION_VIEW || action == Intent.ACTION_SEND) {
			// Delayed from ZPS; mark it as "properly started".
			ZPS.properlyStarted = true;
		} else if (!ZPS.properlyStarted) {
			// No file selected and no org activity active - go back.
			finish();
			return;			
		}
		
		setRequestedOrientation(ZPS.screenOrientation);
		
		mSystemBarTintManager = new SystemBarTintManager(this, R.color.actionbar_bg, R.color.overlay_mask);	
		
		ActionBar ab = getActionBar();				
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		
		mShareIntent = new Intent(Intent.ACTION_SEND);
		mShareIntent.setType("image/*");

		// Takes the currently known renderers now and asks for a refresh; the refreshed list comes
		// back later through the renderer-list handler registered at the end of onCreate.
		mAvailableRenderers = ZPS.dlnaDevices.renderers.list();
		ZPS.dlnaDevices.refreshRenderers();		
		
		setContentView(R.layout.viewer);
		mProgressView = (ProgressBar)findViewById(R.id.viewer_pogress);
		mViewPager = (ZoomViewPager)findViewById(R.id.viewer_pager);				
		mGallery = (ResizableGallery)findViewById(R.id.viewer_gallery);
		
		// Init parent (pullable) layout.
		UpRelativeLayout upLayout = (UpRelativeLayout)findViewById(R.id.viewer_layout);
		upLayout.setUseMinPull(true);
		
		upLayout.setContentInterface(new UpRelativeLayout.ContentInterface() {			
			@Override public boolean canGoUp() { return true; }
			
			@Override 
			public boolean canScrollUp() { 
				// True while the current page is busy with its own gesture (pager swipe, Exif drag
				// or a scrollable zoomed image), so the surrounding layout's pull is not reported
				// as available.
				FilePage page = (mPagerAdapter == null || mCurPage < 0) ? null : mPagerAdapter.getItem(mCurPage);
				return page != null && 
					   (mPagerScrolling || page.isExifDragging() || page.mImageView.canScroll());
			}
			
			@Override
			public void onGoUp() {
				// Ensure the Viewer disappears immediately on close, to avoid flickering.
				mProgressView.setVisibility(View.GONE);
				mViewPager.setVisibility(View.GONE);
				mGallery.setVisibility(View.GONE);
				finish();
				overridePendingTransition(0, R.anim.translate_down);
			}
		});

		// Load files and populate views.
		reload();
		// mDisk is null for intent files, so those keep the default title and the local disk icon.
		if (mDisk != null) {
			ab.setTitle(mDisk.getWd());
		}		
		int iconResId = R.drawable.disk_local;
		if (mDisk != null) {
			iconResId = mDisk.iconResId;
		}
		ab.setIcon(iconResId);
		
		mViewPager.setOnSizeChangedListener(new ZoomViewPager.OnSizeChangedListener() {			
			@Override
			public void onSizeChanged() {
				if (mPagerAdapter != null) {
					mPagerAdapter.notifyDataSetChanged();
				}
			}
		});
		
		// Insets go both to the page pool and to the tint manager, so pages and system bar tint
		// stay aligned.
		mViewPager.setOnFitSystemWindowsListener(new ZoomViewPager.OnFitSystemWindowsListener() {			
			@Override
			public void onFitSystemWindows(Rect insets) {
				if (mPagerAdapter != null) {
					mPagerAdapter.fitSystemWindows(insets);
				}
				mSystemBarTintManager.fitSystemWindows(insets);
			}
		});
		
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {			
			@Override
			public void onPageSelected(int position) {
				FilePage curPage = mPagerAdapter.getItem(position);
				if (curPage != null) {
					curPage.onPageSelected();
				}
				// mCurPage is updated before the share intent and renderer calls below, because
				// both read the current file through it.
				mCurPage = position;
				mShareProvider.setShareIntent(createShareIntent());
				
				// Send image to Cast
				renderImage(mFileList.get(mCurPage));
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				mPagerScrolling = (state != ViewPager.SCROLL_STATE_IDLE);
			}
		});
		
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showPager(view);
			}
		});
		
		mGallery.setOnSizeChangedListener(new ResizableGallery.OnSizeChangedListener() {			
			@Override
			public void onSizeChanged() {
				mGalleryAdapter.notifyDataSetChanged();
			}
		});
		
		mGallery.setOnItemZoomedListener(new ResizableGallery.OnItemZoomedListener() {			
			@Override
			public void onItemZoomed(View view) {
				showPager(view);
			}
		});		
		
		// Selection in gallery mode moves mCurPage, so a later switch back to the pager opens on
		// the selected thumbnail.
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mCurPage = position;
				mShareProvider.setShareIntent(createShareIntent());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		ZPS.dlnaDevices.setRendererListChangeHandler(mHandler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ZPS.dlnaDevices.setRendererListChangeHandler(null);		
		// Passing null stops any image being rendered on the selected device before the activity
		// goes away.
		renderImage(null);
		Globals.mZoomWorker.unload();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		if (action == Intent.ACTION_VIEW || action == Intent.ACTION_SEND) {
			// Rebuild the activity
			getActionBar().show();
			// Resets paging state, then reruns onCreate so reload reads the new intent and starts
			// again from its first page.
			mInitPage = 0;
			mCurPage = -1;
			mPagerMode = true;
			setIntent(intent);
			onCreate(null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.viewer, menu);
		// The share provider exists only after the menu is inflated; until then setAdapters skips
		// updating it.
		mShareProvider = (ShareActionProvider) menu.findItem(R.id.viewer_share).getActionProvider();
        mShareProvider.setShareIntent(createShareIntent());
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem castItem = menu.findItem(R.id.viewer_cast);
		castItem.setIcon(mRenderer != null ? R.drawable.menu_cast_connected : R.drawable.menu_cast);  
		castItem.setVisible(!ZPS.dlnaDevices.renderers.isEmpty());
		// Intent files have no disk, so delete and rotate stay hidden for them.
		menu.findItem(R.id.viewer_delete).setVisible(mDisk != null && mDisk.canDelete);
		boolean rotateVisible = (mDisk != null && mDisk.canRotate);
		menu.findItem(R.id.viewer_rotate_left).setVisible(rotateVisible);
		menu.findItem(R.id.viewer_rotate_right).setVisible(rotateVisible);
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Workaround for functioning "Up" nav. -> return to the property constructed Organizer Activity.
			// This way, TaskStack is clear and the Organizer type and its properties are correctly set.
			Intent intent = new Intent(getApplicationContext(), ActOrganizer.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        finish();
			break;
		case R.id.viewer_edit:
			if (mPagerMode) {
				startEditor();
			} else {
				// Gallery children exist only for visible positions, so the child index is the
				// selected position minus the first visible one; startEditor is passed as true so
				// the editor opens after the zoom-in animation.
				showPager(mGallery.getChildAt(mCurPage - mGallery.getFirstVisiblePosition()), true);
			}
			break;
		case R.id.viewer_cast:
			mCastDlg = CastDlgFrag.create(mAvailableRenderers, mRenderer, 
					new CastDlgFrag.CastListener() {
						@Override
						public void onDisconnect() {
							// Rendering is cleared while mRenderer still points at the old device,
							// so the stop request reaches that device.
							renderImage(null);
							mRenderer = null;							
							invalidateOptionsMenu();
						}
						@Override
						public void onDeviceChanged(DlnaDevices.DeviceNode newDevice) {
							renderImage(null);
							mRenderer = newDevice;
							// Type 2 is a Cast device
							if (newDevice.type == 2) {
								// For a Cast device only the selection is made here; any other
								// renderer receives the current file right away.
								ZPS.dlnaDevices.selectCastDevice(((DlnaDevices.CastDeviceNode)newDevice));
							} else {
								renderImage(mFileList.get(mCurPage));
							}
							invalidateOptionsMenu();
						}
			});
			mCastDlg.setOnDismissListener(new CastDlgFrag.OnDismissListener() {				
				@Override
				public void onDismiss() {
					mCastDlg = null;
				}
			});			
			mCastDlg.show(getFragmentManager(), "cast_dialog_fragment");			
			break;
		case R.id.viewer_rotate_left:
			mProgressDlg = ProgressDlgFrag.create(R.string.org_progress_rotating);
			mProgressDlg.show(getFragmentManager(), "progress_dialog_fragment");
			// Direction -1 rotates left and 1 rotates right; the progress dialog shown above is
			// dismissed when the rotation result message arrives.
			mDisk.rotate(mFileList.get(mCurPage), -1, mHandler);
			break;
		case R.id.viewer_rotate_right:
			mProgressDlg = ProgressDlgFrag.create(R.string.org_progress_rotating);
			mProgressDlg.show(getFragmentManager(), "progress_dialog_fragment");
			mDisk.rotate(mFileList.get(mCurPage), 1, mHandler);
			break;
		case R.id.viewer_delete:
			// The file is captured now, so the confirmed deletion targets the image shown when the
			// item was pressed, even if the page changes while the dialog is open.
			final FileData file = mFileList.get(mCurPage);
	        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mProgressDlg = ProgressDlgFrag.create(R.string.org_progress_deleting);
					mProgressDlg.show(getFragmentManager(), "progress_dialog_fragment");
					mDisk.delete(file, mHandler);
				}
			};
	        SimpleDlgFrag.create(R.string.dlg_delete_title, R.string.viewer_delete_confirm, 
					R.string.btn_yes, 
					listener, 
					R.string.btn_no, null).show(getFragmentManager(), "simple_dialog_fragment");
			break;
		case R.id.viewer_settings:
			Intent prefIntent = new Intent(getApplicationContext(), ActPreferences.class);
			startActivity(prefIntent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		setRequestedOrientation(ZPS.screenOrientation);
		if (mDisk == null) { 
			// Files from URI have no cache, so there is nothing to be updated
			if (mPagerAdapter != null) {
				mPagerAdapter.notifyDataSetChanged();
			}
			if (mGalleryAdapter != null) {
				mGalleryAdapter.notifyDataSetChanged();
			}
		} else {
			// A different list object from the disk cache means the listing changed while the
			// viewer was hidden, so both adapters are rebuilt.
			Disk.FileList allFiles = mDisk.cachedLs();
			if (allFiles != mAllFiles) {
				// list was modified -> reload
				reload();
			}
		}
		// After returning to the viewer, the current page gets its overlay state back from the
		// action bar and re-requests a full bitmap if it is zoomed.
		final FilePage fp = (mPagerAdapter == null || mCurPage < 0) ? null : mPagerAdapter.getItem(mCurPage);
		if (fp != null) {
			fp.showOverlay(getActionBar().isShowing());
			fp.mImageView.requestFullBitmapIfZoomed();
			fp.mImageView.refresh();
		}
		
		// The cast callback is added on every resume and removed in onPause, so it is registered
		// only while the activity is in the foreground.
		ZPS.dlnaDevices.addCastCallback(mCastManager.getCastCallback());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ZPS.dlnaDevices.removeCastCallback(mCastManager.getCastCallback());
	}

	/**
	 * Returns null when there is no valid current file; otherwise it reuses the single
	 * mShareIntent and overwrites its stream extra with the current file's URI.
	 */
	private Intent createShareIntent() {
		Intent result;
		if (mFileList == null || mFileList.isEmpty() || 
			mCurPage < 0 || mCurPage >= mFileList.size()) {
			result = null;
		} else {
			FileData curFile = mFileList.get(mCurPage);
	        mShareIntent.putExtra(Intent.EXTRA_STREAM, curFile.getUri());
	        result = mShareIntent;
		}
	    return result;
	}
	
	private void renderImage(FileData file) {
		// Does nothing when no renderer is selected; a null file means stop rendering.
		if (mRenderer != null) {
			// Type 2 is a Cast device
			if (mRenderer.type == 2) {
				if (file == null) {
					mCastManager.renderImage(null);
				} else {
					// For Cast the URI is produced asynchronously; the result message later hands
					// it, or null on error, to CastManager.renderImage.
					mCastManager.showLoading();
					ZPS.dlnaDevices.renderImage(mDisk, file, mRenderer, mHandler);
				}
			} else {
				ZPS.dlnaDevices.renderImage(mDisk, file, mRenderer, mHandler);
			}		
		}
	}
	
	private void reload() {
		Intent intent = getIntent();
		String action = intent.getAction();
		
		if (action == Intent.ACTION_VIEW || action == Intent.ACTION_SEND) {
			// Reload from Intent; do not use Disk! 
			mDisk = null;
			
			// VIEW intents carry the image as data, and SEND intents carry it as the EXTRA_STREAM
			// parcelable.
			Uri uri = (action == Intent.ACTION_VIEW) ? intent.getData() : 
				(Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			FileData file = FileData.fromUri(uri);
			if (file == null) {				
				// Not a file -> error
		        Toast.makeText(this, R.string.viewer_error_open_file, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
					
			// The single-file list has no parent, and both adapters work with this one-entry list.
			mFileList = new Disk.FileList(null);
			mFileList.add(file);
		} else {
			// Reload from Disk
			int diskIdx = getIntent().getIntExtra(ARG_DISK_IDX, -1);
			
			// A missing disk index is accepted only when coming back from the editor, in which
			// case the viewer just closes; otherwise it is an error.
			if (diskIdx < 0) {
				if (!getIntent().getBooleanExtra(ARG_FROM_EDITOR, false)) {
					throw new IllegalArgumentException("Missing disk index");
				}
				finish();
				return;
			}		
	
			mDisk = ZPS.diskArray.allDisks.get(diskIdx);
			mDisk.registerViewer(mHandler);
			
			// Without a cached listing the views are hidden and an asynchronous listing is
			// requested; its result message calls getFileList and setAdapters later.
			mAllFiles = mDisk.cachedLs();
			if (mAllFiles == null) {
				// No cache -> wait
				mViewPager.setVisibility(View.GONE);
				mGallery.setVisibility(View.GONE);
				mProgressView.setVisibility(View.VISIBLE);
				mDisk.ls(false, mHandler);
				return;
			}
			
			mFileList = getFileList(mAllFiles);
		}
		invalidateOptionsMenu();
		
		setAdapters();
	}
	
	private void setAdapters() {
		if (mFileList == null || mFileList.isEmpty()) {
			finish();
			return;
		}

		// Both adapters are recreated on every reload, and the pager opens on mInitPage, which
		// getFileList already set.
		mCurPage = mInitPage;
		mPagerAdapter = new FilePagerAdapter(this);
		mGalleryAdapter = new FileGalleryAdapter(this, mFileList);

		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(mInitPage);
		mGallery.setAdapter(mGalleryAdapter);
		
        if (mShareProvider != null) {
			mShareProvider.setShareIntent(createShareIntent());
			this.invalidateOptionsMenu();
        }
	}
	
	private Disk.FileList getFileList(Disk.FileList allFiles) {
		// ARG_FILE_IDX indexes the full listing including directories, so it is mapped to a
		// position among files only. Example: for [dirA, img1, dirB, img2] with index 3, img1 is
		// added first, so mInitPage becomes 1.
		int initFile = getIntent().getIntExtra(ARG_FILE_IDX, 0);
		int idx = 0;
		int allIdx = 0;
		Disk.FileList fileList = new Disk.FileList(allFiles.parent);		
		for (FileData f : allFiles) {
			// If the index points at a directory, mInitPage takes the position of the next file in
			// the listing.
			if (allIdx == initFile) {
				mInitPage = idx;
			}
			allIdx++;
		
			if (!f.isDir) {
				fileList.add(f);
				idx++;
			}
		}
		
		// After a reload the list may be shorter; with mCurPage 5 and four files left it becomes
		// 3. An empty list gives -1, and setAdapters then finishes.
		if (mCurPage >= fileList.size()) {
			// File must have been deleted
			mCurPage = fileList.size() - 1;
		}
		
		// When a page was already being viewed (mCurPage not -1), that position wins over the
		// intent's initial file, so rotating or deleting stays near the current photo.
		if (mCurPage >= 0) {
			// File deleted or rotated -> do not return to the original page
			mInitPage = mCurPage;
		}

		return fileList;
	}
	
	/**
	 * Callbacks from CastManager: re-render the current file, show errors as toasts, and drop the
	 * selection when its Cast route is torn down.
	 */
	private CastManager mCastManager = new CastManager(this, new CastManager.CastInterface() {
		
		@Override
		public void renderCurrentImage() {
			renderImage(mFileList.get(mCurPage));			
		}
		
		@Override
		public void displayMessage(int stringId, String message) {
	        Toast.makeText(ActViewer.this, getString(stringId) + " - " + message, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onTeardown(MediaRouter.RouteInfo routeInfo) {
			// Only the selected Cast device whose route matches the torn-down one is cleared;
			// other renderers are left alone.
			if (mRenderer != null && mRenderer.type == 2 && 
					((DlnaDevices.CastDeviceNode)mRenderer).route == routeInfo) {
				mRenderer = null;
				invalidateOptionsMenu();
			}
		}
	});
	
	// Animation helper - switch from full screen photo to gallery
	private void showGallery(final ZoomImageView view) {
		mPagerMode = false;
		// Scaling to 0.6 matches the gallery item size set in setImage (60% of the gallery), so
		// the photo shrinks to thumbnail size before the gallery fades in.
		view.animate().scaleX(0.6f).scaleY(0.6f).setDuration(Globals.shortAnimDuration)
		.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mGallery.setSelection(mCurPage, false);
				mGallery.setAlpha(0.0f);
				mGallery.setVisibility(View.VISIBLE);
				mGallery.animate().alpha(1.0f).setDuration(Globals.shortAnimDuration)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// The pager is hidden and the page scale restored only after the fade
						// ends, so the page is ready at full size when it is shown again.
						mViewPager.setVisibility(View.GONE);
						view.setScaleX(1.0f);
						view.setScaleY(1.0f);
						// switching has finished
						view.mSwitching = false; 
					}
				});
			}
		});
	}
	
	// Animation helper - open photo in full screen
	private void showPager(View view) {
		showPager(view, false);
	}
	
	// Animation helper - open photo in full screen
	private void showPager(final View view, final boolean startEditor) {
		mPagerMode = true;
		// Scaling by 1/0.6 reverses the gallery's 0.6 sizing: a thumbnail at 0.6 of the gallery
		// grows to 0.6 × 1/0.6 = 1, the full pager size.
		view.animate().scaleX(1f / 0.6f).scaleY(1f / 0.6f).setDuration(Globals.shortAnimDuration)
		.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The jump to mCurPage is made without animation, so the pager appears on the
				// selected file directly.
				mViewPager.setCurrentItem(mCurPage, false);
				if (startEditor) {
					// Hide Exif and File Info before switching to Editor
					mPagerAdapter.getItem(mCurPage).showOverlay(false);
					startEditor();
				}
				mViewPager.setAlpha(1.0f);
				mViewPager.setVisibility(View.VISIBLE);
				mGallery.setVisibility(View.GONE);
				view.setScaleX(1.0f);
				view.setScaleY(1.0f);
				// Gallery touch handling is switched back on once the pager is showing again.
				mGallery.mAllowTouch = true;
			}
		});
	}
	
	/**
	 * Stores the current image matrix in the shared zoom worker, then forwards the file source the
	 * viewer was opened with to the editor.
	 */
	private void startEditor() {
		// Save screenMatrix
		Globals.mZoomWorker.mViewerMatrix = mPagerAdapter.getItem(mCurPage).mImageView.getCurrentMatrix();

		// Start Editor
		Intent origIntent = getIntent();
		Intent editorIntent = new Intent(getApplicationContext(), ActEditor.class);
		
		String origAction = origIntent.getAction();
		if (origAction == Intent.ACTION_VIEW) {
			editorIntent.setAction(origAction);
			editorIntent.setData(origIntent.getData());
		} else if (origAction == Intent.ACTION_SEND) {
			editorIntent.setAction(origAction);
			Uri streamUri = (Uri) origIntent.getParcelableExtra(Intent.EXTRA_STREAM);
			editorIntent.putExtra(Intent.EXTRA_STREAM, streamUri);
		} else {
			// The editor receives an index into mAllFiles, the same full-listing index that
			// getFileList reads back through ARG_FILE_IDX.
			editorIntent.putExtra(ARG_DISK_IDX, origIntent.getIntExtra(ARG_DISK_IDX, -1));
			// If there are files in Gallery not present in Pager, determine the original file index.
			int editorIdx = mAllFiles.indexOf(mFileList.get(mCurPage));
			editorIntent.putExtra(ARG_FILE_IDX, editorIdx);
		}
		startActivity(editorIntent);
		overridePendingTransition(R.anim.in, R.anim.out);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 259:
			// Listing result: a nonzero arg1 signals an error and obj carries the file list.
			if (msg.arg1 != 0) {
				// Error - return to Organizer
				finish();
				break;

			}
			Disk.FileList allFiles = (Disk.FileList)msg.obj;
			mAllFiles = allFiles;
			mFileList = getFileList(mAllFiles);
			setAdapters();
			
			mProgressView.setVisibility(View.GONE);
			mViewPager.setVisibility(View.VISIBLE);
			break;
		case 513: {
			// Reuse the page and send gallery request
			if (mDisk == null) {
				throw new IllegalStateException("Local files from URI cannot be dowbloaded");
			}			
			
			FileData file = (FileData) msg.obj;
			// Only pages currently instantiated by the pager can be found; a null page means the
			// downloaded file is off screen in the pager.
			FilePage page = mPagerAdapter.getItem(file);
			if (page != null) {
				if (file.isMissing()) {
					// Download error
					page.showError();
				} else {
					page.init(mDisk, file);
					mShareProvider.setShareIntent(createShareIntent());
					// Message could be sent in background while switching pages
					if (mPagerAdapter.getItem(mCurPage) == page) {
						renderImage(mFileList.get(mCurPage));
					}
				}
			}
			
			// The gallery is updated only if the file's view is among its visible children.
			int position = mFileList.indexOf(file);
			View view = mGallery.getChildAt(position - mGallery.getFirstVisiblePosition());
			if (view != null) {
				if (file.isMissing()) {
					// Download error
					mGalleryAdapter.showError(view);
				} else {
					mGalleryAdapter.refreshView(view, position);
				}
			}
			
			}
			break;
		case 260: 			
			if (mProgressDlg != null) {
				mProgressDlg.dismiss();
			}
			// Deletion result, handled like rotation below: on success, bitmaps are unloaded and
			// the list rebuilt, and getFileList keeps the viewer on or before the current
			// position.
			mProgressDlg = null;
			if (msg.arg1 != 0) {
				// Error
				ZException cause = (ZException)msg.obj;
				String message = getString(R.string.viewer_delete_error) + "\n\n" + cause.getMessage();
				SimpleDlgFrag.create(R.string.org_error_delete_title, 
								message, 
								R.string.btn_ok, null, 0, null).show(getFragmentManager(), "simple_dialog_fragment");
			} else {
				// Invalidate bitmaps to prevent OutOfMemory error
				Globals.mZoomWorker.unload();
				reload();
			}
			break;
		case 261:
			if (mProgressDlg != null) {
				mProgressDlg.dismiss();
			}
			mProgressDlg = null;
			if (msg.arg1 != 0) {
				// Error
				ZException cause = (ZException)msg.obj;
				String message = getString(R.string.viewer_rotate_error) + "\n\n" + cause.getMessage();
				SimpleDlgFrag.create(R.string.org_error_rotate_title, 
								message, 
								R.string.btn_ok, null, 0, null).show(getFragmentManager(), "simple_dialog_fragment");
			} else {
				// Invalidate bitmaps to prevent OutOfMemory error
				Globals.mZoomWorker.unload();
				reload();
			}
			break;
		case 264: {
				// Renderer list changed -> update the Cast menu item
				mAvailableRenderers = ZPS.dlnaDevices.renderers.list();
				
				// A renderer missing from the refreshed list is dropped and the user is told it
				// disconnected.
				if (mRenderer != null && !mAvailableRenderers.contains(mRenderer)) {
					// Currently selected render is no longer available
					mRenderer = null;					
			        Toast.makeText(this, R.string.viewer_cast_disconnected, Toast.LENGTH_LONG).show();
				}
				
				if (mCastDlg != null) {
					mCastDlg.updateDevices(mAvailableRenderers);
				}
				invalidateOptionsMenu();
			}
			break;
		// Cast error message without a URI: only a toast is shown when arg1 is nonzero.
		case 1281:
			if (msg.arg1 != 0) {
		        Toast.makeText(this, "2131231077\n\n" + ((ZException) msg.obj).getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case 1282: {
			String uri;
			// Cast URI result: on error CastManager gets null, otherwise the URI string carried in
			// obj.
			if (msg.arg1 != 0) {
		        Toast.makeText(this, "2131231077\n\n" + ((ZException) msg.obj).getMessage(), Toast.LENGTH_SHORT).show();
		        uri = null;
			} else {
				uri = (String)msg.obj;
			}
			mCastManager.renderImage(uri);
			break;
		}
		default:
			// Message codes without a case are treated as a programming error.
			throw new IllegalArgumentException("Bad message for viewer " + msg.what);
		}
		return false;
	}
	
	/**
	 * Thumbnail gallery adapter over mFileList; the base class fills the item text and refreshView
	 * sizes the item and sets its image.
	 */
	public class FileGalleryAdapter extends ArrayAdapter<FileData>
		implements Handler.Callback {

		/**
		 * Thumbnail load results come back through this adapter's own handler, separate from the
		 * activity's handler.
		 */
		private Handler mThumbHandler = new Handler(this);
		
		public FileGalleryAdapter(Context context, Disk.FileList objects) {
			super(context, R.layout.file_gallery_item, R.id.file_text, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = super.getView(position, convertView, parent);
			return refreshView(view, position);
		}
		
		private View refreshView(View view, int position) {
			// The holder is created when a view is first bound, and it ties the view to the file
			// it currently shows so late load responses can be matched.
			ViewHolder vh = (ViewHolder)view.getTag();			
			if (vh == null) {
				vh = new ViewHolder();
				view.setTag(vh);
				vh.imageView = (ImageView) view.findViewById(R.id.file_image);
				vh.view = view;
			}

			FileData file = getItem(position);
			vh.file = file;
			
			// If file is missing, it will be reported later and Handler will update the view
			if (file.isMissing()) {
				// A missing file starts a download; its result arrives at the activity as a
				// download message, which calls refreshView or showError for the visible view.
				mDisk.download(file);
			}
			
			if (file.downloadingFile) {
				setImage(view, ImageCache.thumbDownloading, vh.imageView);
			} else {
				// Lookup order: downloading placeholder, then the big thumbnail cache, then the
				// regular image cache or a loading placeholder while a load request is queued.
				Drawable thumb = Globals.bigThumbCache.get(file);
				if (thumb != null) {
					setImage(view, thumb, vh.imageView);
				} else {
					thumb = Globals.imageCache.get(file);
					if (thumb == null) {
						thumb = ImageCache.thumbLoading;
					}
					setImage(view, thumb, vh.imageView);
				
					// A recycled view with a pending request updates that request instead of
					// queueing a second one.
					if (vh.requestRef != null) {
						// Check if request has already been sent but not processed
						vh.requestRef = Globals.loadQueue.updateRequest(vh.requestRef,
								file, mThumbHandler, vh);
					} else {
						vh.requestRef = Globals.loadQueue.sendRequest(769,
								file, mThumbHandler, vh);
					}
				}
			}
			
			return view;
		}
		
		private void showError(View view) {
			ImageView img = (ImageView) view.findViewById(R.id.file_image);
			img.setImageDrawable(ImageCache.thumbError);
		}
		
		private void setImage(View view, Drawable image, ImageView img) {
			// Items fill 60% of the gallery's limiting dimension. Example: a 1000×500 gallery
			// (ratio 2.0) with a 4:3 image gets 400×300; a 3:1 image gets 600×200.
			double imageAR = ((double)image.getIntrinsicWidth()) / image.getIntrinsicHeight();
			double galleryAR = ((double)mGallery.getWidth()) / mGallery.getHeight();
			Gallery.LayoutParams lp;
			if (imageAR > galleryAR) {
				lp = new Gallery.LayoutParams(
						(int)(mGallery.getWidth() * 0.6), 
						(int)(mGallery.getWidth() * 0.6 / imageAR));
			} else {
				lp = new Gallery.LayoutParams(
						(int)(mGallery.getHeight() * 0.6 * imageAR), 
						(int)(mGallery.getHeight() * 0.6));
			}
			view.setLayoutParams(lp);
			img.setImageDrawable(image);
		}
		
		@Override
		public boolean handleMessage(Message msg) {
			LoadQueue.LoadResponse response = (LoadQueue.LoadResponse)msg.obj;
			ViewHolder vh = (ViewHolder)response.data;
			vh.requestRef = null;
			// The response is dropped if the holder has since been rebound to another file; a null
			// drawable shows the error thumbnail.
			if (vh.file == response.file) {
				Drawable img = (response.drawable == null) ? ImageCache.thumbError : response.drawable;
				setImage(vh.view, img, vh.imageView);
			}
			return false;
		}
		
		public class ViewHolder {
			ImageView imageView;
			FileData file;
			LoadQueue.LoadRequest requestRef;
			View view;
		}
	}
	
	/**
	 * Pager adapter that recycles a fixed pool of FilePage objects: instantiateItem takes one from
	 * mUsablePages and destroyItem puts it back.
	 */
	public class FilePagerAdapter extends PagerAdapter {
		/**
		 * Last Exif visibility chosen on any page; newly instantiated pages start with it.
		 */
		private boolean mShowExif;
		private List<FilePage> mShownPages = new ArrayList<FilePage>();
		private List<FilePage> mUsablePages;
		
		public FilePagerAdapter(Context ctx) {
			// Use SystemUI for full screen mode and visibility of custom UI
			mViewPager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// Visibility 0 means the system bars are showing, so the action bar and page
					// overlays follow them.
					boolean show = visibility == 0;
					mSystemBarTintManager.setSystemBarsTintEnabled(show);
					showCustomUI(show);
				}
			});
		
			// Create usable pages.
			mUsablePages = new ArrayList<FilePage>();
			// Six pages are created up front; getConvertPage throws if the pager ever needs more
			// at once.
			for (int i = 0; i < 6; i++) {
				final FilePage fp = new FilePage(ctx);
				// Set callback
				fp.setOnClickListener(new FilePage.OnClickListener() {
					@Override
					public void onClick() {
			    		// Tapping a page toggles the UI. API 19 and later hide the navigation and
			    		// status bars in immersive mode, while older versions only switch to low
			    		// profile.
			    		boolean show = !getActionBar().isShowing();
			    		if (Build.VERSION.SDK_INT >= 19) {
			    			showUI19(show);
			    		} else {
			    			showUI(show);
			    		}
			        }
				});
				// Set Exif visibility callback
				ExifRelativeLayout pageLayout = fp.getLayout();
				pageLayout.setOnExifVisibilityChangedListener(
						new ExifRelativeLayout.OnExifVisibilityChangedListener() {
							@Override
							public void onExifVisibilityChanged(boolean visible) {
								// Other shown pages follow at once with delay 0, so neighbouring
								// pages already match when swiped in.
								mShowExif = visible;
								// Notify layouts about changed Exif visibility
								for (FilePage page : mShownPages) {
									if (page != fp) {
										// Remove Info BG immediately - pages must switch
										page.showExif(visible, 0);
									}
								}
							}
				});
				
				// Init image view callback
				ZoomImageView imageView = (ZoomImageView) pageLayout.findViewById(R.id.file_image);
				imageView.setOnSwitchListener(
					new ZoomImageView.OnSwitchListener() {
						
						@Override
						public void onSwitch(ZoomImageView imageView) {
							showGallery(imageView);
						}
					});
				
				mUsablePages.add(fp);
			}
		}	
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Convert page
			FilePage p = getConvertPage();
			// The page is filled before being added to the container, using the current overlay
			// and Exif state.
			p.init(mDisk, mFileList.get(position));
			p.showOverlay(getActionBar().isShowing());
			p.showExif(mShowExif, 0);
			
            container.addView(p.getLayout());
            mShownPages.add(p);
            return p;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			FilePage fp = (FilePage)object;
			// Remove shown page
            mShownPages.remove(fp);
            // Remove layout from view
            container.removeView(fp.getLayout());
			// Recycle page
            fp.clear();
            // Cleared pages go back to the pool for reuse by the next instantiateItem.
            mUsablePages.add(fp);
		}

        @Override
        public int getCount() {
        	return mFileList == null ? 0 : mFileList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
        	return ((FilePage)object).getLayout() == view;
        }
        
        /**
         * Returns null for positions whose page is not instantiated; pages are matched by FileData
         * identity, not by equality.
         */
        public FilePage getItem(int position) {
			FileData file = mFileList.get(position);
			return getItem(file);
        }
        
        public FilePage getItem(FileData file) {
        	for (FilePage page : mShownPages) {
				if (file == page.getFile()) {
					return page;
				}
			}
			return null;
        }
        
		private void showUI(boolean show) {
			int visibility = (show) ? 0 : View.SYSTEM_UI_FLAG_LOW_PROFILE;
			mViewPager.setSystemUiVisibility(visibility);
		}
		
		@TargetApi(19)
		private void showUI19(boolean show) {
			int visibility = (show) ? 0 : (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
			mViewPager.setSystemUiVisibility(visibility);
		}
		
		private void showCustomUI(boolean show) {
			ActionBar ab = getActionBar();
			if (show) {
				ab.show();
			} else {
				ab.hide();
			}
			
			for (FilePage page : mShownPages) {
				page.showOverlay(show);
			}
		}
		
		public void fitSystemWindows(Rect insets) {
			// Pooled pages receive the insets as well, so a recycled page already fits when it is
			// shown.
			for (FilePage p : mUsablePages) {
				p.fitSystemWindows(insets);
			}
			for (FilePage p : mShownPages) {
				p.fitSystemWindows(insets);
			}
		}
		
		private FilePage getConvertPage() {
			if (mUsablePages.isEmpty()) {
				throw new RuntimeException("Insufficient recyclable pages");
			}
			// Takes from the end of the pool, the page most recently returned by destroyItem.
			FilePage result = mUsablePages.remove(mUsablePages.size() - 1);			

			return result;
		}
	}
	
}
