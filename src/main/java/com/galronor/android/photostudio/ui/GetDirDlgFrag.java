package com.galronor.android.photostudio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.io.DirTree;
import com.galronor.android.library.photostudio.io.Disk;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.library.photostudio.io.IORequest.Res;
import com.galronor.android.library.photostudio.ui.ThemeDialogFragment;
import com.galronor.android.photostudio.R;

/** Show disk tree and let user pick a folder (maybe create one)
 *
 */
public class GetDirDlgFrag extends ThemeDialogFragment
        implements Handler.Callback, DiskOpDlgFrag.DiskOpInterface
{
    public interface OnDirSelectedListener {
        void onDirSelected(int newDiskIndex, FileData newDir);
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    // Receives results of disk operations started from this dialog
    private Handler mHandler = new Handler(this);

    private int mTargetDiskIdx;
    private DirTree.DirData mTargetDir;
    private ExpandableListView mListView;
    private ImageView mNewDirView;
    private OnDirSelectedListener mOnDirSelectedListener;
    private OnCancelListener mOnCancelListener;
    private OnDismissListener mOnDismissListener;

    private boolean mShowOnlyWritable;
    private int mShowOnlyDiskType = 0;
    private int mTitleRes = R.string.dlg_newdir_title;
    private int mPositiveRes;
    private int mNegativeRes;
    private boolean mDiskSwitched = false;
    private DiskOpProgressDlgFrag mProgressDlgFrag;

    private LeftMenuDiskAdapter mListAdapter;

    /** Creates dialog to pick up an existing folder.
     * On positive button you will get callback to OnDirSelectedListener
     *      with int diskIndex and FileData dir
     * On negative button you will get callback to OnCancelListener.
     * Dismiss listener is always called.
     * @param titleRes Resource for Dialog title
     * @param positiveRes Resource for Positive button text
     * @param listener Called when new directory data acquired
     * @param negativeRes Resource for Negative button text
     */
    public static GetDirDlgFrag create(int titleRes, int positiveRes, OnDirSelectedListener listener,
                                       int negativeRes) {
        return create(titleRes, positiveRes, listener, negativeRes, null);
    }
    public static GetDirDlgFrag create(int titleRes, int positiveRes, OnDirSelectedListener listener,
            int negativeRes, OnCancelListener cancelListener) {
        GetDirDlgFrag dlg = new GetDirDlgFrag();
        dlg.mTitleRes = titleRes;
        dlg.mPositiveRes = positiveRes;
        dlg.mNegativeRes = negativeRes;
        dlg.mOnDirSelectedListener = listener;
        dlg.mOnCancelListener = cancelListener;
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The fragment survives configuration changes, so the listeners and selection held in
        // fields are kept; see onDestroyView.
        setRetainInstance(true);
        View view = LayoutInflater.from(mThemeCtx).inflate(R.layout.get_dir_dialog, null);

        mListView = (ExpandableListView) view.findViewById(R.id.getdir_list);
        // Hide default dividers
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setChildDivider(null);

        // Adapter for ListView
        mListAdapter = new LeftMenuDiskAdapter(getActivity(), mListView, mShowOnlyDiskType);
        mListAdapter.setShowOnlyWritable(mShowOnlyWritable);
        mListAdapter.setShowPostcard(false);
        mListAdapter.setShowFavorites(false);
        mListAdapter.setSeparateClick(false);
        mListView.setAdapter(mListAdapter);

        mListAdapter.setOnPathChangedListener(new LeftMenuDiskAdapter.OnLocationChangeListener() {
            @Override
            public void onPathChange(int diskIdx, DirTree.DirData dir) {
                /** Remember the selection, move the disk there
                 * and enable button to continue
                 */
                mTargetDiskIdx = diskIdx;
                mTargetDir = dir;
                // Browsing moves the disk's real state; onCreate saved it and restoreDisk puts it
                // back.
                ZPS.diskArray.allDisks.get(diskIdx).cdFar(dir.file);
                dirSelected(true);
            }
            @Override public void onFavorite(Disk.Favorite favorite) { /* never used */ }
            @Override public void onPostcard() { /* never used */ }
        });

        // Add title
        View titleView = LayoutInflater.from(mThemeCtx).inflate(R.layout.get_dir_dialog_title, null);
        ((TextView)titleView.findViewById(R.id.getdir_title_text)).setText(mTitleRes);
        mNewDirView = (ImageView) titleView.findViewById(R.id.getdir_title_newdir);
        mNewDirView.setColorFilter(Globals.res.getColor(R.color.drawer_fg), PorterDuff.Mode.MULTIPLY);
        mNewDirView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 = new directory operation
                DiskOpDlgFrag newDirDlg = DiskOpDlgFrag.newDlg(1, GetDirDlgFrag.this);
                newDirDlg.show(getFragmentManager(), "dlg_new_dir");
            }
        });

        // Show dialog
        AlertDialog dialog = new AlertDialog.Builder(mThemeCtx)
                .setView(view)
                .setCustomTitle(titleView)
                .setPositiveButton(mPositiveRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mOnDirSelectedListener != null)
                            mOnDirSelectedListener.onDirSelected(mTargetDiskIdx, mTargetDir.file);
                    }
                })
                .setNegativeButton(mNegativeRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mOnCancelListener != null)
                            mOnCancelListener.onCancel();
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Disable positive button until new dir is selected
                dirSelected(false);

                // If only writable then select the first disk
                if(mShowOnlyWritable) {
                    // Selects the first entry the adapter lists.
                    mListAdapter.selectDisk(0);
                }
            }
        });
        return dialog;
    }

    /** Do not show Not Writable disks */
    public void setShowOnlyWritable(boolean showOnlyWritable) {
        mShowOnlyWritable = showOnlyWritable;

        // Before the dialog exists, only the field is stored and onCreateDialog passes it to the
        // adapter.
        if(mListAdapter != null) {
            mListAdapter.setShowOnlyWritable(showOnlyWritable);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /** Show only particular type of disk
     * @param diskType type of disks to show
     */
    public void setShowOnlyDiskType(int diskType) {
        mShowOnlyDiskType = diskType;

        if(mListAdapter != null)
            mListAdapter.notifyDataSetChanged();
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, destroying the view on a configuration change would otherwise
        // send the dismiss message and close the kept dialog.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        mListAdapter.release();
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** Save state of all disks, browsing in this dialog changes it.
         * restoreDisk() puts it back.
         */
        for(Disk disk : ZPS.diskArray.allDisks) {
            disk.saveState();
        }
        // Marks saved state as pending, so restoreDisk runs only once, whether onDismiss or
        // onDestroy comes first.
        mDiskSwitched = true;
    }

    @Override
    public void onDestroy() {
        // Covers destruction without a dismiss; after onDismiss this is a no-op.
        restoreDisk();
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Restore disk state before notifying listeners
        restoreDisk();

        super.onDismiss(dialog);
        if(mOnDismissListener != null)
            mOnDismissListener.onDismiss();
    }

    private void restoreDisk() {
        if(!mDiskSwitched) return;
        for(Disk disk : ZPS.diskArray.allDisks) {
            disk.restoreState();
        }
        mDiskSwitched = false;
    }

    /** Called every time dir is selected by disk reload or user
     *
     * @param isEnabled if true, set positive button enabled
     */
    private void dirSelected(boolean isEnabled) {
        AlertDialog dialog = (AlertDialog) getDialog();
        // Called before the dialog is built, there is nothing to toggle.
        if(dialog == null) return;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isEnabled);
        // New folder is allowed only with a selected folder on a disk that supports mkdir.
        mNewDirView.setEnabled(isEnabled && ZPS.diskArray.allDisks.get(mTargetDiskIdx).canMkdir);
    }

    /* *********************** New dir DiskOp interface ***** Start ******************* */

    @Override
    public void showProgressDialog(int opTitleId, Disk workingDisk) {
        mProgressDlgFrag = DiskOpProgressDlgFrag.newDialog(opTitleId, workingDisk);
        mProgressDlgFrag.show(getFragmentManager(), "progress_dialog");
    }

    @Override
    public Disk getDisk() {
        return ZPS.diskArray.allDisks.get(mTargetDiskIdx);
    }

    @Override
    public FileData getCurrentDir() {
        return mTargetDir.file;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A non-zero arg1 means obj carries a ZException; otherwise obj holds the result payload,
        // a Disk for 388.
        ZException e = msg.arg1 == 0 ? null : (ZException) msg.obj;
        if(handleError(msg.what, e)) {
            return true;
        }

        switch (msg.what) {
            // Disk operation completed
            case 388: {
                Disk workingDisk = (Disk) msg.obj;
                Res ioRes = workingDisk.getNextIOResult();

                // Hide progress dialog
                mProgressDlgFrag.dismissAllowingStateLoss();
                mProgressDlgFrag = null;

                handleOpResult(ioRes);
                return true;
            }
        }

        return false;
    }

    private void handleOpResult(Res ioRes) {
        if(ioRes.errString != null) {
            Toast.makeText(getActivity(), ioRes.errString, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.org_success_operation, Toast.LENGTH_SHORT).show();
        }

        // Resolve working disk and delete selection from disk to don't process it again
        Disk workingDisk = getDisk();
        workingDisk.resolveIOResult();

        // Reload disk with all the cds to the dir
        mListAdapter.refreshDir(mTargetDiskIdx, mTargetDir);
    }

    private boolean handleError(int code, ZException e) {
        // With an error, a long toast is shown and the message counts as handled, so no result is
        // processed.
        if(e == null) return false;
        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        return true;
    }

    /* *********************** New dir DiskOp interface ***** End ******************* */
}
