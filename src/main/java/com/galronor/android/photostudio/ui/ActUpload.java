/*
 * Uploads files shared to this activity into a folder the user picks on the Zonerama disk.
 * onCreate shows a directory picker that can't be dismissed by back or outside taps. Choosing a
 * folder runs shareToZonerama, which shows a progress dialog, turns the intent's EXTRA_STREAM URIs
 * into FileData and passes them with the local disk, destDir and mHandler to diskZonerama.cp.
 * Results come back through handleMessage: progress messages update the dialog, and the completion
 * message dismisses it, shows the outcome and finishes. An error carried in any message shows a
 * toast and finishes instead.
 */
package com.galronor.android.photostudio.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.io.Disk;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.library.photostudio.io.IORequest;
import com.galronor.android.photostudio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles "upload to Zonerama" request.
 *
 * Allows selecting destination folder and uploads requested files.
 */
public class ActUpload extends Activity implements Handler.Callback {

    /**
     * Handler(Callback) binds to the looper of the constructing thread, which for an Activity is
     * the main thread, so handleMessage can touch views.
     */
    private Handler mHandler = new Handler(this);
    private DiskOpProgressDlgFrag mProgressDlgFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GetDirDlgFrag dlgFrag = GetDirDlgFrag.create(
                R.string.upload_zonerama,
                R.string.btn_ok, new GetDirDlgFrag.OnDirSelectedListener() {
                    @Override
                    public void onDirSelected(int disk_idx, FileData dir) {
                        shareToZonerama(dir);
                    }
                },
                R.string.btn_cancel, new GetDirDlgFrag.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        finish();
                    }
                });
        // Without this, back or outside taps could close the picker without calling either
        // listener, leaving an empty activity open.
        dlgFrag.setCancelable(false);
        dlgFrag.setShowOnlyDiskType(90);
        dlgFrag.show(getFragmentManager(), "get_dir_dialog");
    }

    private void shareToZonerama(FileData destDir) {
        // The first argument, 386, is the id that handleMessage matches to recognise the
        // completion message.
        mProgressDlgFrag = DiskOpProgressDlgFrag.newDialog(386, ZPS.diskArray.diskZonerama);
        mProgressDlgFrag.show(getFragmentManager(), "progress_dialog");

        Intent it = getIntent();
        List<Uri> fileUris = null;
        // ACTION_SEND_MULTIPLE carries a URI list, and any other non-null action is treated as a
        // single-item share. With no action, fileUris stays null.
        if (it.getAction() != null) {
            if (it.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
                fileUris = it.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            }
            else {
                Uri imageUri = it.getParcelableExtra(Intent.EXTRA_STREAM);
                fileUris = new ArrayList<>();
                fileUris.add(imageUri);
            }
        }

        // nothing to upload
        if (fileUris == null) {
            finish();
            return;
        }

        Disk.FileList files = new Disk.FileList(null, fileUris.size());
        for (Uri uri : fileUris) {
            FileData file = FileData.fromUri(uri);
            if (file != null) {
                files.add(file);
            }
        }

        // URIs that FileData.fromUri could not resolve are skipped. The toast reports the
        // shortfall, but the rest still upload. For example, 3 URIs with 1 unresolved upload 2.
        if (fileUris.size() != files.size()) {
            Toast.makeText(this, R.string.upload_failed_to_load, Toast.LENGTH_SHORT).show();
        }

        // Every URI failed to resolve, so there is nothing to send.
        if (files.isEmpty()) {
            finish();
            return;
        }

        ZPS.diskArray.diskZonerama.cp(ZPS.diskArray.diskLocal, files, destDir, mHandler);
    }


    /**
     * Handles ProgressDialog's results
     */
    @Override
    public boolean handleMessage(Message msg) {
        // A nonzero arg1 marks obj as a ZException, and zero means no error. Errors are handled
        // before the switch, so the casts below only see error-free messages.
        if (handleError(msg.what, msg.arg1 == 0 ? null : (ZException)msg.obj))
            return true;

        switch (msg.what) {
            case 386: {
                // On the completion message, obj is the Disk that ran the request, and the result
                // is pulled from it.
                IORequest.Res res = ((Disk)msg.obj).getNextIOResult();
                // Unlike dismiss(), this does not throw if the message arrives after the
                // activity's state was saved.
                mProgressDlgFrag.dismissAllowingStateLoss();
                mProgressDlgFrag = null;
                handleOpResult(res);
                return true;
            }
            case 450: {
                // Progress messages carry current and total counts for the dialog.
                IORequest.Prg res = (IORequest.Prg)msg.obj;
                mProgressDlgFrag.setProgress(res.current, res.total);
                return true;
            }
        }
        // Returning false lets the Handler fall through to its own handleMessage for other ids.
        return false;
    }


    private void handleOpResult(IORequest.Res res) {
        if (res.errString != null) {
            Toast.makeText(this, res.errString, Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this, R.string.org_success_operation, Toast.LENGTH_SHORT).show();
        }

        // Called only after getNextIOResult has been read in handleMessage.
        ZPS.diskArray.diskZonerama.resolveIOResult();

        finish();
    }


    /**
     * @return true if error was handled
     */
    private boolean handleError(int errReqId, ZException error) {
        if (error == null)
            return false;

        // Any error ends the activity; no partial result is shown.
        Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
        finish();
        return true;
    }

}
