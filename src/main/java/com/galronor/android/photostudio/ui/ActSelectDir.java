/*
 * Lets the user pick a folder on one disk to create a favorite, or, when a favorite index is
 * given, to point an existing favorite at a new folder. onCreate saves the disk's state and shows
 * a restricted FragDisk for it. onAdd acts on the disk's current folder and finishes with
 * RESULT_OK, and onDestroy restores the disk's saved state.
 */
package com.galronor.android.photostudio.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.galronor.android.library.photostudio.io.Disk;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.photostudio.R;

import java.util.Map;

public class ActSelectDir extends Activity implements FragDisk.IGuiManager {	
 	/**
 	 * Public and static, so it can be read outside this activity; each onCreate overwrites it with
 	 * the disk being browsed.
 	 */
 	public static Disk mDisk;
	public static final String EXTRA_DISK_TYPE = "disk_type";
	public static final String EXTRA_FAV_IDX = "fav_idx";

	private FragDisk mFragDisk;
	private Disk.Favorite mFavItem; //if set, we're editing/redirecting given item. Otherwise we're creating it.	
	private Disk.Favorite mPendingFavItem; //pending until created after selection
	private Disk mSavedDisk; //disk whose state this instance saved

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(!ZPS.properlyStarted) {
        	finish();
        	return;
        }
		final ActionBar ab = getActionBar();
    	ab.setDisplayHomeAsUpEnabled(true);
    	ab.setHomeButtonEnabled(true);
		
		setContentView(R.layout.select_dir);
        final Intent intent = getIntent();
        int diskType = intent.getIntExtra(EXTRA_DISK_TYPE, 76);
        mDisk = ZPS.diskArray.getDisk(diskType);
        mDisk.saveState();
        // Set only after saveState, so onDestroy restores only what this instance saved; an early
        // finish leaves it null.
        mSavedDisk = mDisk;
        
        //if favorite is being edited
        int favIdx = intent.getIntExtra(EXTRA_FAV_IDX, -1);
        // A valid index makes the favorite both the item to edit and the pending one the fragment
        // can pull.
        if(favIdx >= 0)
        	mPendingFavItem = mFavItem = ZPS.diskArray.favorites.get(favIdx);
        
        mFragDisk = new FragDisk();
        Bundle args = new Bundle();
        args.putBoolean("restrict", true);
        args.putInt("disk_idx", ZPS.diskArray.allDisks.indexOf(mDisk));
        mFragDisk.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.selectdir_chooser, mFragDisk).commit();
	}

	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		if(mSavedDisk != null)
			mSavedDisk.restoreState();		
	}


	@Override
    protected void onResume() {
    	super.onResume();
    	setRequestedOrientation(ZPS.screenOrientation);    	
    }
    
    @Override
    public void onBackPressed() {
    	// Back leaves only from the disk's home or root folder; otherwise the chooser moves up one
    	// level.
    	if(mDisk.inHome() || mDisk.inRoot())        		
    		super.onBackPressed();
    	else
    		mFragDisk.navigateUp();
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    case android.R.id.home:
	    	finish();
	    	return true;
	    default:
			return super.onOptionsItemSelected(item);
	    }		
	}

	public void onCancel(View v) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	public void onAdd(View v) {
		if(mFavItem != null) {
			// Editing redirects the favorite to the shown folder and makes it the disk's favorite.
			// When creating, a favorite that already exists only triggers a toast. Either way the
			// activity returns RESULT_OK with the launching intent.
			mFavItem.redirectTo(mDisk.getContext().curDir);
			mDisk.mFavorite = mFavItem;
		} else if (!mDisk.createFavoriteFrom(mDisk.getContext().curDir, null))
			Toast.makeText(this, R.string.fav_exists, Toast.LENGTH_SHORT).show();		
		setResult(Activity.RESULT_OK, getIntent());
		finish();
	}

	//IGuiManager
	@Override
	public void onPathChanged(int diskIdx) {}
	
	@Override
	public void onFileClick(int diskIdx, int posidx, FileData fileData){}

	@Override
	public void onDiskMounted(int diskIdx) {}

	@Override
	public void onLoginChanged(int diskIdx, boolean logged, Map<String, String> authMap) {}

	@Override
	public void setPagingEnabled(boolean enable) {
		//ignored - no paging
	}

	@Override
	public int getCurrentDiskIdx() {
		return -1; //ignored - no paging
	}

	@Override
	public boolean canDisplayMenu() {
		return true;
	}
	
	@Override
	public Disk.Favorite pullFavorite(int diskIdx, boolean clear) {
		// With clear set the pending favorite is handed out once and then dropped.
		Disk.Favorite favItem = mPendingFavItem;
		if(clear)
			mPendingFavItem = null;
		return favItem;
	}
	
	public void onFavoriteChange() {
		// ignored - no new favorite is possible, it is part of creation process itself
	}
}
