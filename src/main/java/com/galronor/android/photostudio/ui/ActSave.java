/*
 * Lets the user pick a writable disk and folder, then starts a save-as into that folder through
 * ZPS.mSaveableZoomWorker. onCreate saves the state of each writable disk and chooses a starting
 * disk. openDisk then puts a restricted FragDisk in the chooser area, and onPathChanged keeps
 * mDir, the save button and the breadcrumb subtitle in step with the disk's current folder. The
 * source dialog switches disks or favorites through openDisk and openFavorite, and the save dialog
 * finishes the activity on success. onPause puts each writable disk back to its saved state once
 * the activity is finishing.
 */
package com.galronor.android.photostudio.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.io.DirTree;
import com.galronor.android.library.photostudio.io.Disk;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.library.photostudio.ui.ProgressDlgFrag;
import com.galronor.android.library.photostudio.ui.SimpleDlgFrag;
import com.galronor.android.photostudio.R;

import java.util.Map;

public class ActSave extends Activity implements FragDisk.IGuiManager {
	// INPUT - disk index
	public final static String ARG_DISK_IDX = "disk_idx";
	private static final int DEFAULT_DISK = 0;
	private int mDiskIdx;
	public final static String ARG_FILE_NAME = "file_name";
	private Disk mDisk;
	private FileData mDir;
	private View mSaveButton;
	private FragDisk mFragDisk;
	/**
	 * Copied from ZPS.properlyStarted in onCreate; onPause restores disk states only when it is
	 * true, because an early finish never saved them.
	 */
	private boolean mProperlyStarted;
	/**
	 * Favorite chosen in the source dialog, held until the disk fragment takes it through
	 * pullFavorite.
	 */
	private Disk.Favorite mPendingFavItem;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mProperlyStarted = ZPS.properlyStarted;
        // When ZPS reports no proper start, the activity closes before it touches ZPS.diskArray.
        if(!mProperlyStarted) {
        	finish();
        	return;
        }
    	
    	final ActionBar ab = getActionBar();
    	ab.setDisplayHomeAsUpEnabled(true);
    	ab.setHomeButtonEnabled(true);
    	
		//set breadcrumbs ellipsize
        int actionBarSubtitle = Resources.getSystem().
                getIdentifier("action_bar_subtitle", "id", "android");
        // The subtitle view is found through the platform's id name and may be absent, hence the
        // null check; ellipsizing at the start keeps the deepest folder of a long path visible.
        TextView subtitle = (TextView) getWindow().findViewById(actionBarSubtitle);
        if (subtitle != null) {
        	subtitle.setEllipsize(TextUtils.TruncateAt.START);
        }

        setContentView(R.layout.save);
        mSaveButton = findViewById(R.id.ok);
        
        //save the state of every writable disk, restored in onPause when finishing
        if(savedInstanceState == null)
        for(Disk disk:ZPS.diskArray.allDisks)
        	if(disk.canSaveAs)
        		disk.saveState();
        
        ///////////// save original disk idx and object ////////////////////
        mDiskIdx = getIntent().getIntExtra(ARG_DISK_IDX, DEFAULT_DISK);
        // A restored index wins over the intent's, so rotation keeps the disk the user switched
        // to; onSaveInstanceState writes it only for a writable disk.
        if(savedInstanceState != null)
        	mDiskIdx = savedInstanceState.getInt(ARG_DISK_IDX, mDiskIdx);
        mDisk = ZPS.diskArray.allDisks.get(mDiskIdx);
        // Fallback order when the requested disk can't take a save: first the disk of the earliest
        // favorite that is writable, then the first writable disk in allDisks.
        if(!mDisk.canSaveAs) { 
        	for(Disk.Favorite fav:ZPS.diskArray.favorites) {
        		if(fav.disk.canSaveAs) {
        			mDisk = fav.disk;
        			mDiskIdx = ZPS.diskArray.allDisks.indexOf(mDisk);
        			break;
        		}
        	}        	
        }
        
        if(!mDisk.canSaveAs) {
        	for(mDiskIdx = 0; mDiskIdx < ZPS.diskArray.allDisks.size(); mDiskIdx++) {
        		mDisk = ZPS.diskArray.allDisks.get(mDiskIdx);
        		if(mDisk.canSaveAs)
        			break;
        	}
        }

        // mDir starts as the chosen disk's current folder; onPathChanged refreshes it as the user
        // navigates.
        mDir = mDisk.getContext().curDir;
        openDisk(mDisk, mDiskIdx);     
	}
	    
    public static class SaveDialog extends ProgressDlgFrag implements Handler.Callback	{
    	private FileData mDir;
    	private Disk mDisk;
    	
        /**
         * Bound to the looper of the thread that builds the dialog, with this dialog as callback,
         * so the worker's finish message arrives in handleMessage.
         */
        private Handler mHandler = new Handler(this);
        @Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
        	// The retained dialog is created again on rotation; the save is requested the first time only.
        	if (savedInstanceState == null)
        		ZPS.mSaveableZoomWorker.requestSaveAs(mDisk, mDir, mHandler);
            return super.onCreateDialog(savedInstanceState);
        }

        /**
         * Sets the progress text and the save target directly on the new instance; onCreateDialog
         * hands disk and folder to the worker.
         */
        public static SaveDialog create(Disk disk, FileData dir) {
        	SaveDialog saveDlg = new SaveDialog();
        	saveDlg.mTextRes = R.string.save_dialog_progress;
        	saveDlg.mDisk = disk;
        	saveDlg.mDir = dir;
            return saveDlg;
        }
        
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
			// A nonzero arg1 means failure, and obj then carries a ZException whose
			// message is shown.
			case 1030: //save finished
				// On failure the activity stays open, so another folder can be tried.
				if(msg.arg1 != 0) {
					dismiss();			
					SimpleDlgFrag.create(R.string.save_error_title,
							((ZException)msg.obj).getMessage(),
							R.string.btn_ok, null, 0, null).show(getFragmentManager(), "simple_dialog_fragment");
				}
				else {
					// Success closes ActSave with RESULT_OK, so the caller learns that the save
					// went through.
					final Activity act = getActivity();
					Toast.makeText(act, R.string.save_success, Toast.LENGTH_SHORT).show();
					dismiss();
					act.setResult(Activity.RESULT_OK);
					act.finish();					
				}
				return false;
			default:
				// This handler expects message 1030 only.
				throw new IllegalArgumentException("bad message for SaveDialog " + msg.what);
			}
		}
    }
    
    /**
     * Dialog listing only writable disks and their folders in an expandable list; choosing a
     * folder or favorite forwards it to the listener and closes the dialog.
     */
    public static class SourceDlgFrag extends DialogFragment	{
    	public static interface OnChangeSourceListener {
        public void onOpenDisk(final Disk disk, int diskIdx);
        public void onOpenFavorite(Disk.Favorite item);
        }

    	OnChangeSourceListener mOnChangeSourceListener;
    	private LeftMenuDiskAdapter mDiskAdapter;
        @Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
        	// Retaining keeps mOnChangeSourceListener across rotation; onAttach then rebinds it to
        	// the new activity.
        	setRetainInstance(true);
        	final Activity act = getActivity();
    		
    		View contentView;
    		final ExpandableListView listView = new ExpandableListView(act);
    		listView.setGroupIndicator(null);
    		final LeftMenuDiskAdapter diskAdapter = new LeftMenuDiskAdapter(act, listView);
    		diskAdapter.setShowOnlyWritable(true);
    		mDiskAdapter = diskAdapter;
    		listView.setAdapter(diskAdapter);

    		// A chosen path is resolved to its disk through allDisks; postcard selection does
    		// nothing here.
    		diskAdapter.setOnPathChangedListener(new LeftMenuDiskAdapter.OnLocationChangeListener() {
    			@Override
    			public void onPathChange(int diskIdx, DirTree.DirData newDir) {
					if(mOnChangeSourceListener != null)
						mOnChangeSourceListener.onOpenDisk(ZPS.diskArray.allDisks.get(diskIdx), diskIdx);
					dismiss();
    			}

    			@Override
    			public void onFavorite(Disk.Favorite favorite) {
					if(mOnChangeSourceListener != null)
						mOnChangeSourceListener.onOpenFavorite(favorite);
					dismiss();
    			}

    			@Override
    			public void onPostcard() {
    			}
			});

    		contentView = listView;
        	
			return new AlertDialog.Builder(act).setView(contentView).setTitle(
					R.string.save_choose_source).create();		
		}
    
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // A retained dialog is attached again after rotation; the listener then targets the new activity.
            if(getRetainInstance() && mOnChangeSourceListener != null && activity instanceof ActSave) {
            	final ActSave act = (ActSave) activity;
            	mOnChangeSourceListener = new OnChangeSourceListener() {
            		@Override
            		public void onOpenFavorite(Disk.Favorite item) {
            			act.openFavorite(item);
            		}

            		@Override
            		public void onOpenDisk(Disk disk, int diskIdx) {
            			act.openDisk(disk, diskIdx);
            		}
            	};
            }
        }

        @Override
        public void onDestroyView() {
            // Clearing the dismiss message keeps the retained dialog from being dismissed when its
            // view is destroyed on rotation; the adapter built in onCreateDialog is released with
            // the view.
            if (getDialog() != null && getRetainInstance())
                getDialog().setDismissMessage(null);
            mDiskAdapter.release();
            super.onDestroyView();
        }
        
        public static SourceDlgFrag create(OnChangeSourceListener onChangeSourceListener) {
        	final SourceDlgFrag dlg = new SourceDlgFrag();
        	dlg.mOnChangeSourceListener = onChangeSourceListener;
            return dlg;
        }        
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		
		// Only a finishing activity restores the disk states saved in onCreate; a pause for
		// rotation or for another app keeps the user's navigation.
		if(isFinishing() && mProperlyStarted) {
			for(Disk disk:ZPS.diskArray.allDisks)
	        	if(disk.canSaveAs)
	        		disk.restoreState();
		}
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if(mDisk != null && mDisk.canSaveAs)
    		outState.putInt(ARG_DISK_IDX, mDiskIdx);
    }

	@Override
    protected void onResume() {
    	super.onResume();
    	setRequestedOrientation(ZPS.screenOrientation);    	
    }
    
    @Override
    public void onBackPressed() {
    	// Back leaves the activity only from the disk's home or root folder; from a deeper folder
    	// it moves the chooser up one level.
    	if(mDisk.inHome() || mDisk.inRoot())        		
    		super.onBackPressed();
    	else
    		mFragDisk.navigateUp();
    }
        
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    case android.R.id.home:
	    	setResult(Activity.RESULT_CANCELED);
			finish();
	    	return true;
	    case R.id.save_choose_source:
			// This listener routes the choice into this activity; after rotation
			// SourceDlgFrag.onAttach swaps in an equivalent one for the new instance.
			SourceDlgFrag.create(new SourceDlgFrag.OnChangeSourceListener() {
						
						@Override
						public void onOpenFavorite(Disk.Favorite item) {
							openFavorite(item);
						}
						
						@Override
						public void onOpenDisk(Disk disk, int diskIdx) {
							ActSave.this.openDisk(disk, diskIdx);
						}
					}).show(getFragmentManager(), "choose_source_dialog");
	        return true;
	    default:
			return super.onOptionsItemSelected(item);
	    }		
	}

	public void onSave(View v) {
		SaveDialog.create(mDisk, mDir).show(getFragmentManager(), "save_dialog");
	}

	public void onCancel(View v) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	private void openDisk(final Disk disk, int diskIdx) {
		// Acts only while the currently open disk is writable. The new disk and index replace the
		// old ones, a fresh restricted FragDisk replaces the chooser, and onPathChanged then syncs
		// mDir, the button and the subtitle.
		if(mDisk.canSaveAs) {
			mDiskIdx = diskIdx;
			mDisk = disk;
			mSaveButton.setEnabled(mDisk.canCopyHere());
			
			mFragDisk = new FragDisk();
			Bundle args = new Bundle();
			args.putBoolean("restrict", true);
			args.putInt("disk_idx", mDiskIdx);
			mFragDisk.setArguments(args);
			getFragmentManager().beginTransaction().replace(R.id.save_chooser, mFragDisk).commit();
			onPathChanged(mDiskIdx);
		}
	}
	
	private void openFavorite(Disk.Favorite favorite) {
		if(mDisk.canSaveAs) {
			// Stored before openDisk, so the new FragDisk can pull it.
			mPendingFavItem = favorite;
			openDisk(favorite.disk, ZPS.diskArray.allDisks.indexOf(favorite.disk));
		}
	}

	//IGuiManager
	@Override
	public void onPathChanged(int diskIdx) {
		if(mDisk != null) {
			mDir = mDisk.getContext().curDir;
			// Saving is allowed only where the disk reports it can copy into the current folder.
			mSaveButton.setEnabled(mDisk.canCopyHere());	
			//update breadcrumbs
			String path = mDisk.getPath();
			// Breadcrumb example: "/DCIM/Camera" becomes "DCIM | Camera"; a null path clears the
			// subtitle.
			if(path != null) {
				if(path.startsWith("/"))
					path = path.substring(1);
				path = path.replace("/", " | ");				
			}
			getActionBar().setSubtitle(path);
		}
	}

	@Override
	public void onFileClick(int diskIdx, int posidx, FileData fileData) {
		//ignored - no click is possible
	}

	@Override
	public void onDiskMounted(int diskIdx) {}

	@Override
	public void onLoginChanged(int diskIdx, boolean logged, Map<String, String> authMap) {}

	@Override
	public void setPagingEnabled(boolean enable) {
		//ignored -no paging
	}

	@Override
	public int getCurrentDiskIdx() {
		return mDiskIdx;
	}

	@Override
	public boolean canDisplayMenu() {
		return true;
	}

	@Override
	public Disk.Favorite pullFavorite(int diskIdx, boolean clear) {
		// With clear set the hand-off is one-shot: the favorite is returned once and then dropped.
		Disk.Favorite favItem = mPendingFavItem;
		if(clear)
			mPendingFavItem = null;
		return favItem;
	}

	public void onFavoriteChange() {
		// ignored - no favorite adding in this activity
	}
}
