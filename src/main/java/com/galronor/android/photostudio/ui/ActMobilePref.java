/*
 * Lets the user pick the directory where mobile photos are written and edit the list of
 * directories that are synced. onCreate copies the saved sync paths into mPathList and builds a
 * list whose header rows show the write directory and whose footer row adds a sync path. Picks and
 * deletions only change mPathList, mNewWritePathDir and the write path label. OK saves them
 * through DiskPhotos, first moving the old write directory in MoveWritePathTask if the user
 * agrees. Cancel discards every edit.
 */
package com.galronor.android.photostudio.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.io.DiskPhotos;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.library.photostudio.ui.ProgressDlgFrag;
import com.galronor.android.library.photostudio.ui.SimpleDlgFrag;
import com.galronor.android.photostudio.R;

import java.util.ArrayList;
import java.util.List;

public class ActMobilePref extends Activity {

    private ListView mPathListView;
    private TextView mWritePathView;

    /**
     * Working copy of the sync paths and the adapter's backing list; it is saved only when OK is
     * pressed.
     */
    private List<String> mPathList;
    private PathAdapter mPathAdapter;
    /**
     * Directory chosen for the write row; it stays null until the user picks one.
     */
    private FileData mNewWritePathDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFinishOnTouchOutside(false);

        setContentView(R.layout.mobile_pref);

        // The ArrayList constructor copies the saved paths, so adds and removes here leave the
        // stored preferences unchanged until they are saved.
        mPathList = new ArrayList<String>(DiskPhotos.getMobilePhotosPaths(Globals.prefs));

        LayoutInflater inflater = getLayoutInflater();
        View headerWriteView = inflater.inflate(R.layout.mobile_pref_header, null);
        TextView headerView = (TextView) headerWriteView.findViewById(R.id.mobilepref_header_text);
        headerView.setText(R.string.photos_paths_header_write);

        View headerSyncView = inflater.inflate(R.layout.mobile_pref_header, null);
        headerView = (TextView) headerSyncView.findViewById(R.id.mobilepref_header_text);
        headerView.setText(R.string.photos_paths_header_sync);

        View addView = inflater.inflate(R.layout.mobile_pref_add_item, null);
        View writeView = inflater.inflate(R.layout.mobile_pref_write_item, null);
        mWritePathView = (TextView) writeView.findViewById(R.id.mobilepref_item_text);
        mWritePathView.setText(DiskPhotos.getMobilePhotosWriteDir(Globals.prefs).getAbsolutePath());

        mPathAdapter = new PathAdapter();
        mPathListView = (ListView) findViewById(R.id.mobilepref_list);
        // Row order is: write title (not selectable), write directory at position 1, sync title
        // (not selectable), sync paths, then the add footer. With two sync paths getCount() is 6,
        // the paths sit at positions 3 and 4, and the footer is at 5.
        mPathListView.addHeaderView(headerWriteView, null, false);
        mPathListView.addHeaderView(writeView);
        mPathListView.addHeaderView(headerSyncView, null, false);
        mPathListView.addFooterView(addView);
        mPathListView.setAdapter(mPathAdapter);

        mPathListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int pos, long l) {
                // Position 1 replaces the write directory and the last position, the footer, adds
                // a sync path; both open the same directory picker.
                if (pos == 1 || pos == mPathListView.getCount() - 1) {
                    // add/modify item clicked
                    GetDirDlgFrag df = GetDirDlgFrag.create(R.string.photos_paths_select, R.string.org_select, new GetDirDlgFrag.OnDirSelectedListener() {
                        @Override
                        public void onDirSelected(int diskIdx, FileData dir) {
                            if (pos == 1) {
                                // new write data dir
                                mNewWritePathDir = dir;
                                // Only the label and mNewWritePathDir change here; nothing is
                                // moved or saved until OK.
                                mWritePathView.setText(dir.getLocalPath());
                            } else {
                                // new sync data dir
                                try {
                                    // If addMobilePhotosPath rejects the directory, its ZException
                                    // message is shown as a toast.
                                    DiskPhotos.addMobilePhotosPath(mPathList, dir);
                                } catch (ZException e) {
                                    Toast.makeText(ActMobilePref.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                            // Refreshes the list after either kind of pick; after a write
                            // directory pick the sync rows are simply redrawn unchanged.
                            mPathAdapter.notifyDataSetChanged();
                        }
                    }, R.string.btn_cancel);
                    // disk type mask
                    df.setShowOnlyDiskType(76);
                    // Only the write directory must be writable; sync paths may be read-only.
                    df.setShowOnlyWritable(pos == 1);
                    df.show(getFragmentManager(), "get_dir_dialog");
                } else if (pos >= mPathListView.getHeaderViewsCount()) {
                    // sync path clicked, ask to delete it
                    SimpleDlgFrag.create(R.string.photos_paths_delete_title, R.string.photos_paths_delete_text, R.string.btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // getItemAtPosition already allows for the header rows, so this
                            // removes the clicked path string from the backing list.
                            mPathList.remove(mPathListView.getItemAtPosition(pos));
                            mPathAdapter.notifyDataSetChanged();
                        }
                    }, R.string.btn_no, null).show(getFragmentManager(), "simple_dialog_fragment");


                }
            }
        });

        findViewById(R.id.mobilepref_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiskPhotos dp = ZPS.diskArray.diskPhotos;
                String origPath = DiskPhotos.getMobilePhotosWriteDir(Globals.prefs).getAbsolutePath();

                // The label is compared with the saved write path to tell whether the user picked
                // a new write directory.
                if (!mWritePathView.getText().equals(origPath)) {
                    SimpleDlgFrag.create(R.string.photos_paths_write_title, R.string.photos_paths_write_text, R.string.btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes moves the existing photos to the new directory in the
                            // background; the paths are saved only after the move works.
                            new MoveWritePathTask().execute(mNewWritePathDir);
                        }
                    }, R.string.btn_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No keeps the photos where they are but still saves the new write
                            // path shown in the label.
                            dp.saveMobilePhotosPaths(mPathList, mWritePathView.getText().toString());
                            finish();
                        }
                    }).show(getFragmentManager(), "simple_dialog_fragment");
                } else {
                    // Passes null as the write path because it did not change.
                    dp.saveMobilePhotosPaths(mPathList, null);
                    finish();
                }
            }
        });

        findViewById(R.id.mobilepref_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

    }

    private class PathAdapter extends ArrayAdapter<String> {

        private PathAdapter() {
            // Backed directly by mPathList, so each change to that list shows up after
            // notifyDataSetChanged.
            super(ActMobilePref.this, R.layout.mobile_pref_item, R.id.mobilepref_item_text, mPathList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            return view;
        }
    }

    /**
     * Returns any ZException from doInBackground instead of throwing it, so onPostExecute can
     * report it on the UI thread.
     */
    private class MoveWritePathTask extends AsyncTask<FileData, Void, ZException> {

        private ProgressDlgFrag mProgressDlg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a progress dialog for the length of the move.
            mProgressDlg = ProgressDlgFrag.create(R.string.org_progress_moving);
            mProgressDlg.show(getFragmentManager(), "progress_dialog_fragment");
        }

        @Override
        protected ZException doInBackground(FileData... params) {

            try {
                ZPS.diskArray.diskPhotos.moveWriteDir(params[0]);
            } catch (ZException e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(ZException zException) {
            super.onPostExecute(zException);

            // The null check and reset make sure the progress dialog is dismissed only once.
            if (mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }

            if (zException == null) {
                // The paths are saved and the activity is closed only after a move that worked.
                ZPS.diskArray.diskPhotos.saveMobilePhotosPaths(mPathList, mWritePathView.getText().toString());
                finish();
            } else {
                // If the move fails, the user sees the message and the activity stays open with
                // nothing saved.
                Toast.makeText(ActMobilePref.this, zException.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
