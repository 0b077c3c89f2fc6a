/*
 * Builds one page from the file_page layout and fills it for a FileData. It first shows a
 * placeholder, the cached full image or the big thumbnail. When the file is neither downloading
 * nor fully cached, it queues a disk load whose reply arrives through handleMessage on mIOHandler.
 * Each path ends in setExifData, which writes Exif fields into the overlay's text views with a
 * fallback string. Pages are reused, so handleMessage drops replies for a file other than the
 * current one. The remaining methods forward overlay, Exif and inset calls to ExifRelativeLayout.
 */
package com.galronor.android.photostudio.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.img.Exif;
import com.galronor.android.library.photostudio.img.ExifEx;
import com.galronor.android.library.photostudio.img.ImageInfo;
import com.galronor.android.library.photostudio.io.Disk;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.library.photostudio.io.ImageCache;
import com.galronor.android.library.photostudio.io.ImageDrawable;
import com.galronor.android.library.photostudio.io.LoadQueue;
import com.galronor.android.library.photostudio.ui.ZoomImageView;
import com.galronor.android.photostudio.R;

// Page showing an image with an Exif information overlay
public class FilePage implements Handler.Callback {

    private ExifRelativeLayout mLayout;
    private View mOverlay;
    public ZoomImageView mImageView;

    private FileData mFile;

    /**
     * Handler(Callback) binds to the constructing thread's Looper, so load replies are handled on
     * that thread.
     */
    private Handler mIOHandler = new Handler(this);

    private OnClickListener mOnClickListener;

    // OnClickCallback
    public interface OnClickListener {
        public void onClick();
    }

    public FilePage(Context context) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Load Layout
        mLayout = (ExifRelativeLayout)inflater.inflate(R.layout.file_page, null);

        mOverlay = mLayout.findViewById(R.id.file_overlay);

        // Get the Image View
        mImageView = (ZoomImageView)mLayout.findViewById(R.id.file_image);
        mImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Forwards image clicks to the page listener given to setOnClickListener.
                mOnClickListener.onClick();
            }
        });
    }

    public void init(Disk disk, FileData file) {
        init(disk, file, false);
    }

    public void init(Disk disk, FileData file, boolean animate) {

        mFile = file;

        // Reset before any path. Only a cached full image or a successful load sets it again, so
        // placeholders and big thumbnails leave it false.
        mImageView.setThumbLoaded(false);

        // Try download
        if (mFile.isMissing())
            disk.download(mFile);

        // File is downloading, show default info
        if (mFile.downloadingFile) {
            // While downloading, no load request is sent and only the default Exif values can
            // show.
            mImageView.setImageDrawable(ImageCache.thumbDownloading);
            mImageView.init(mFile, animate);

            setExifData();

            return;
        }

        // Try directly use image stored in ImageCache
        ImageDrawable cachedImg = Globals.imageCache.get(mFile);
        if (cachedImg != null) {

            // The cached image's info is adopted so setExifData shows its Exif and size.
            mFile.info = cachedImg.mInfo;

            mImageView.setImageDrawable(cachedImg);
            mImageView.init(mFile, animate);
            mImageView.setThumbLoaded(true);

            setExifData();

            return;
        }

        // Try directly use image stored in bigThumbCache
        Drawable bigThumb = Globals.bigThumbCache.get(mFile);
        // Without a big thumbnail, the loading placeholder shows. When one is found, it is cast to
        // ImageDrawable to take its info.
        if (bigThumb == null) {
            bigThumb = ImageCache.thumbLoading;
        }
        else {
            mFile.info = ((ImageDrawable)bigThumb).mInfo;
        }

        mImageView.setImageDrawable(bigThumb);
        mImageView.init(mFile, animate);

        // Exif is filled now from any info the big thumbnail gave, and filled again when the load
        // reply arrives.
        setExifData();

        // Image is not in ImageCache, load from disk (request 770)
        Globals.loadQueue.sendRequest(770,
            mFile, mIOHandler, null);
    }

    public void onPageSelected() {
        mImageView.init();
    }

    public void showError() {
        mImageView.setImageDrawable(ImageCache.thumbError);
    }

    public void clear() {
        mImageView.setImageDrawable(null);

        // With mFile null, a late reply for the old file fails the match in handleMessage.
        mFile = null;
    }

    public FileData getFile() {
        return mFile;
    }

    public ExifRelativeLayout getLayout() {
        return mLayout;
    }

    public void fitSystemWindows(Rect insets) {
        // Only stored here; ExifRelativeLayout applies it as margins on its next onLayout.
        mLayout.mSystemInsets = insets;
    }

    public void showOverlay(boolean show) {
        mOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        // Also gates touch interception in ExifRelativeLayout.
        mLayout.mOverlayShowing = show;
    }

    public void showExif(boolean show, int delay) {
        mLayout.showExif(show, delay);
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    public boolean isExifDragging() {
        return mLayout.isDragging();
    }

    private void setExifData() {

        // Empty fallbacks let the field reads below skip null checks.
        ImageInfo img = (mFile == null || mFile.info == null) ? ImageInfo.emptyInfo : mFile.info;
        ExifEx exif = (img.mExif == null) ? Exif.emptyExif : img.mExif;

        String notAvailable = Globals.res.getString(R.string.exif_default);

        ((TextView)mOverlay.findViewById(R.id.exif_aperture)).setText(exif.mAperture == null ?
                notAvailable : exif.mAperture);
        ((TextView)mOverlay.findViewById(R.id.exif_exposure)).setText(exif.mExposureTime == null ?
                notAvailable : exif.mExposureTime);
        ((TextView)mOverlay.findViewById(R.id.exif_iso)).setText(exif.mIso == null ?
                notAvailable : exif.mIso);
        ((TextView)mOverlay.findViewById(R.id.exif_focal_length)).setText(exif.mFocalLength == null ?
                notAvailable : exif.mFocalLength);

        ((TextView)mOverlay.findViewById(R.id.exif_name)).setText(mFile.name);

        // Prefers the original time, then the digitized one, then the plain datetime. The date
        // text is the part before the first space with colons made hyphens. The time text is
        // everything after that space. Without a space, both show the whole string, since indexOf
        // gives -1 and -1 + 1 is 0.
        String date = (exif.mDatetimeOriginal != null) ? exif.mDatetimeOriginal :
            ((exif.mDatetimeDigitized != null) ? exif.mDatetimeDigitized : exif.mDatetime);

        // yyyy:MM:dd -> yyyy-MM-dd
        ((TextView)mOverlay.findViewById(R.id.exif_date)).setText(date == null ? notAvailable :
            date.substring(0, date.indexOf(' ') < 0 ? date.length() : date.indexOf(' ')).replace(":", "-"));
        ((TextView)mOverlay.findViewById(R.id.exif_time)).setText(date == null ? notAvailable :
            date.substring(date.indexOf(' ') + 1));

        ((TextView)mOverlay.findViewById(R.id.exif_place)).setText(notAvailable);
        ((TextView)mOverlay.findViewById(R.id.exif_resolution)).setText(
            Integer.toString(img.mWidth) + "x" + Integer.toString(img.mHeight));

        ((TextView)mOverlay.findViewById(R.id.exif_camera)).setText(exif.mModel == null ?
                notAvailable : exif.mModel);
        ((TextView)mOverlay.findViewById(R.id.exif_lens)).setText(notAvailable);
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Only request code 770 is sent by init; any other code throws.
        if (msg.what != 770) {
            throw new IllegalArgumentException("bad message for FilePage " + msg.what);
        }

        // Reference comparison: a reply for any other FileData object is ignored.
        LoadQueue.LoadResponse response = (LoadQueue.LoadResponse)msg.obj;

        // Response for another page
        if (mFile != response.file)
            return false;

        // A null drawable marks a failed load; the error image shows and the thumb flag stays
        // false.
        if (response.drawable == null) {
            mImageView.setImageDrawable(ImageCache.thumbError);
        }
        else {
            mImageView.setImageDrawable(response.drawable);
            mImageView.setThumbLoaded(true);
        }

        setExifData();

        // Returning false lets Handler.handleMessage run as well.
        return false;
    }
}
