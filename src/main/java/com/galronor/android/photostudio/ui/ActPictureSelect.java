/*
 * Hosts a FragDisk browser on the photos disk and returns the index of the file the user taps.
 * FragDisk reports taps through onFileClick, which stores the index and enables OK. OK returns
 * that index as the "file_idx" extra with RESULT_OK, and Cancel returns RESULT_CANCELED. The
 * picked index survives recreation through the saved state. The other interface callbacks do
 * nothing, canDisplayMenu reports false and pullFavorite returns null.
 */
package com.galronor.android.photostudio.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galronor.android.library.photostudio.io.Disk;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.photostudio.R;

import java.util.Map;

/**
 * Allows user to select arbitrary picture from available Disks.
 *
 * User's selection is reported back to calling Activity.
 */
public class ActPictureSelect extends Activity implements FragDisk.IGuiManager {

    private int mDiskIdx;
    private int mFileIdx;

    private View mOkView;

    public ActPictureSelect() {
        // indexOf gives -1 if diskPhotos is not in allDisks. This runs in the constructor, so
        // ZPS.diskArray must already be populated when the activity is instantiated.
        mDiskIdx = ZPS.diskArray.allDisks.indexOf(ZPS.diskArray.diskPhotos);
        // -1 means nothing is picked yet; only onFileClick (or restored state) replaces it.
        mFileIdx = -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.picture_select);

        // Only on first creation. After recreation the fragment manager restores the FragDisk on
        // its own, so adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            Fragment frag = new FragDisk();
            Bundle args = new Bundle();
            args.putInt("disk_idx", mDiskIdx);
            args.putBoolean("restrict", true);
            args.putBoolean("select", true);
            frag.setArguments(args);

            getFragmentManager().beginTransaction()
                    .add(R.id.picture_select_disk, frag).commit();
        } else {
            // Only the selection needs restoring here. A missing key falls back to -1, which
            // leaves OK disabled.
            mFileIdx = savedInstanceState.getInt("file_idx", -1);
        }

        findViewById(R.id.picture_select_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mOkView = findViewById(R.id.picture_select_ok);
        // A disabled view gets no clicks, so OK can never return the initial -1.
        mOkView.setEnabled(mFileIdx >= 0);
        mOkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                // Only the file index is returned. The disk index is not part of the result.
                result.putExtra("file_idx", mFileIdx);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("file_idx", mFileIdx);
    }

    @Override
    public boolean canDisplayMenu() {
        return false;
    }

    @Override
    public void onFileClick(int diskIdx, int fileIdx, FileData fileData) {
        // diskIdx and fileData are ignored, and the last tap wins.
        mFileIdx = fileIdx;
        mOkView.setEnabled(true);
    }

    /*
        Boring interface implementation below...
    */

    @Override
    public void onLoginChanged(int disk_idx, boolean on, Map<String, String> info) {
    }
    @Override
    public void onDiskMounted(int disk_idx) {
    }
    @Override
    public void onPathChanged(int disk_idx) {
    }
    @Override
    public Disk.Favorite pullFavorite(int type, boolean clear) {
        return null;
    }
    @Override
    public void setPagingEnabled(boolean enable) {
    }


    @Override
    public int getCurrentDiskIdx() {
        // The same fixed index that was passed to FragDisk as "disk_idx".
        return mDiskIdx;
    }
}
