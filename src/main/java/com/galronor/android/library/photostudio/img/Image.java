/*
 * Loads one image file into a bitmap, downsampled just enough to fit the heap, and serves views of
 * it: a best-fit copy, scaled and rotated regions passed through an optional filter, and saving as
 * JPEG or PNG. Loading runs loadFromFile, then getAvailableSampleSize, then load, and retries once
 * at double the sample size on out-of-memory. getScaledRegion stores the region and view geometry
 * in fields that applyFilter(src, dst) reads, so it must run first. Bitmaps this object replaces
 * are released through BitmapMemory.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;

@SuppressWarnings("unused")
public class Image {

    // *** VARIABLES *******************************************************************************
    public int mWidth;
    /**
     * Size of the decoded bitmap after sampling and auto-rotation, which can differ from the
     * file's size held in mInfo.
     */
    public int mHeight;
    public Exif mExif;
    public ImageInfo mInfo;

    /**
     * Owned here: it is freed through BitmapMemory whenever it is replaced or unloaded.
     */
    private Bitmap mImage;
    private String mFilePath;
    private Filter mFilter;
    /**
     * Drawing surface for the last region, reused while the requested width and height stay the
     * same.
     */
    private Bitmap mRegion;

    /**
     * Arguments of the last getScaledRegion call, which act as the key for reusing mRegion.
     */
    private int mRegionX;
    private int mRegionY;
    private int mRegionWidth;
    private int mRegionHeight;
    private float mRegionScaleFactor;
    private float mRegionAngle;

    /**
     * Part of the region actually covered by image pixels, in region coordinates, handed to the
     * filter.
     */
    private int mViewX;
    private int mViewY;
    private int mViewWidth;
    private int mViewHeight;

    /**
     * Downsampling factor used for decoding; it starts as a power of two and is doubled on each
     * out-of-memory retry.
     */
    private int mSampleSize;

    // *** PUBLIC METHODS **************************************************************************
    public void loadFromFile(String filePath) throws ZImgException {

        // A path equal to the loaded one is decoded again from scratch.
        if (filePath.equals(mFilePath)) {
            reload();
        } else {
            this.loadFromFile(filePath, ImageFactory.LOAD_SAMPLESIZE_COUNT);
        }
    }

    /**
     * complexity multiplies the per-pixel memory estimate. The file info is read before anything
     * is unloaded, so a missing file throws and leaves the current image in place.
     */
    public void loadFromFile(String filePath, int complexity) throws ZImgException {

        if (filePath == null) {
            throw new ZImgException(R.string.zx_invalidargument, "Image.loadFromFile()");
        }

        ImageInfo info = ImageFactory.getInfo(filePath);
        if (info == null) {
            throw new ZImgException(R.string.zx_filenotfound, "Image.loadFromFile()");
        }

        // unload clears mInfo as well, which is why the new info is stored only afterwards.
        if (mImage != null) {
            unload();
        }

        mInfo = info;
        mSampleSize = getAvailableSampleSize(complexity);

        try {
            load(filePath, mSampleSize);
        } catch (ZImgException e) {
            // Only one retry at double the sample size is made, and a second out-of-memory
            // propagates. mFilePath is set only after a decode succeeds.
            if (e.isOutOfMemory()) {
                mSampleSize = mSampleSize << 1;
                load(filePath, mSampleSize);
            } else {
                throw e;
            }
        }

        mFilePath = filePath;
    }

    /**
     * Needs mInfo to be set already, because the EXIF data is taken from it. The old bitmap is
     * freed first so its memory can be used for the new decode.
     */
    public void load(String filePath, int sampleSize) throws ZImgException {

        if (mImage != null) {
            BitmapMemory.free(mImage, "Image.load("+filePath+", "+sampleSize+")");
            mImage = null;
        }

        mImage = ImageFactory.load(filePath, sampleSize);
        if (mImage == null) {
            throw new ZImgException(R.string.zx_filenotfound, "Image.load()");
        }

        mExif = mInfo.mExif;
        if (mExif != null) {
            // Rotating here means that mWidth and mHeight, read next, describe the rotated bitmap.
            mImage  = ImageFactory.autoRotate(mImage, mExif.mOrientation);
        }

        mWidth  = mImage.getWidth();
        mHeight = mImage.getHeight();
    }

    public void reload() throws ZImgException {

        // The path is captured because unload clears mFilePath. Any filter and any image set
        // through setImage are discarded.
        String filePath = mFilePath;
        unload();
        loadFromFile(filePath, ImageFactory.LOAD_SAMPLESIZE_COUNT);
    }

    public void save(String filePath, int quality) throws ZImgException {

        Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;

        // PNG and GIF sources are written as PNG, and every other type goes out as JPEG through
        // Exif.
        if (mInfo.mMimeType.equals(ImageFactory.MIMETYPE_PNG)) {
            fmt = Bitmap.CompressFormat.PNG;
        } else if (mInfo.mMimeType.equals(ImageFactory.MIMETYPE_GIF)) {
            fmt = Bitmap.CompressFormat.PNG;
        }

        if (fmt == Bitmap.CompressFormat.JPEG) {
            if (mExif == null) {
                mExif = new Exif();
            }
            // 1 = normal (unrotated) orientation
            mExif.setOrientation(1);
            // Orientation is reset because load already rotated the pixels, so keeping the
            // original tag would rotate the picture twice.
            mExif.save(mImage, filePath, quality);
        } else {
            if (mImage != null) {
                ImageFactory.save(mImage, filePath, fmt, quality);
            }
        }
    }

    public void unload() {

        mInfo = null;
        mFilePath = null;
        if (mImage != null) {
            BitmapMemory.free(mImage, "Image.unload() - mImage");
            mImage = null;
        }
        mExif = null;
        mFilter = null;
        mRegionScaleFactor = 0;
    }

    /**
     * Images that already fit inside the box are copied at their own size. Otherwise the box is
     * turned to whichever orientation is closer to the image's aspect ratio. Example: a 4000x3000
     * image and a 600x800 box give diffs of 0.583 and 0, so the box becomes 800x600 and the result
     * is 800x600 at a scale of 0.2.
     */
    public Bitmap getBestFitIn(int width, int height) throws ZImgException {

        if (mImage == null) {
            throw new ZImgException(R.string.zx_invalidargument, "ZImage.getBestFitIn()");
        }

        int dwidth = mWidth;
        int dheight = mHeight;

        float scaleX = 1.0f;
        float scaleY = 1.0f;

        if ((dwidth > width) || (dheight > height)) {

            float sratio = (float)mWidth/mHeight;
            float dratio1 = (float)width/height;
            float dratio2 = (float)height/width;

            float diff1 = Math.abs(dratio1 - sratio);
            float diff2 = Math.abs(dratio2 - sratio);
            if (diff1 > diff2) {
                int t = height;
                height = width;
                width = t;
            }

            float dratio = (float)width / height;
            float ratio = (float)mWidth / mHeight;

            if (ratio >= dratio) {
                dwidth = width;
                dheight = Math.round(dwidth / ratio);
            } else {
                dheight = height;
                dwidth = Math.round(dheight * ratio);
            }

            scaleX = (float)dwidth / mWidth;
            scaleY = (float)dheight / mHeight;
        }

        Bitmap dest = BitmapMemory.alloc(dwidth, dheight, Bitmap.Config.ARGB_8888, "Image.getBestFitIn()");
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Canvas canvas = new Canvas(dest);
        Matrix mat = new Matrix();
        mat.setScale(scaleX, scaleY);
        canvas.drawBitmap(mImage, mat, paint);

        return dest;
    }

    /**
     * x and y are offsets in scaled coordinates. The method returns true when the region was
     * redrawn and false when the cached mRegion was reused. The filter or copy into dest runs in
     * both cases.
     */
    public boolean getScaledRegion(Bitmap dest, int x, int y, int width, int height, float scaleFactor, float angle) throws ZImgException {

        if (mImage == null) {
            throw new ZImgException(R.string.zx_invalidargument, "Image.getScaledRegion()");
        }

        long time0 = System.currentTimeMillis();

        boolean load = true;

        // A region is redrawn only when position, size, scale or angle changes; setFilter,
        // clearFilter and unload reset mRegionScaleFactor to 0 so the next call always redraws.
        if ((x == mRegionX) && (y == mRegionY) && (width == mRegionWidth) && (height == mRegionHeight) && (scaleFactor== mRegionScaleFactor) && (angle == mRegionAngle)) {
            load = false;
        } else {
            // Before the first call mRegionWidth and mRegionHeight are 0, so any non-empty size
            // allocates mRegion here.
            if ((mRegionWidth != width) || (mRegionHeight != height)) {
                if (mRegion != null) {
                    BitmapMemory.free(mRegion, "Image.getScaledRegion() - mRegion");
                    mRegion = null;
                }
                mRegion = BitmapMemory.alloc(width, height, Bitmap.Config.ARGB_8888, "Image.getScaledRegion() - mRegion");
            }

            // The view rectangle is mapped back to image pixels and clipped to the image. Example:
            // scaleFactor 0.5, x -100, width 400 gives imgx -200 and imgWidth 800, which clips to
            // imgx 0, imgWidth 600 and viewX 100.
            int imgx = Math.round(x/scaleFactor);
            int imgy = Math.round(y/scaleFactor);

            int imgWidth  = (int) Math.ceil(width / scaleFactor);
            int imgHeight = (int) Math.ceil(height / scaleFactor);

            int viewX = 0;
            int viewY = 0;

            if (imgx < 0) {
                imgWidth = imgWidth + imgx;
                imgx = 0;
                viewX = Math.abs(x);
            }
            if (imgy < 0) {
                imgHeight = imgHeight + imgy;
                imgy = 0;
                viewY = Math.abs(y);
            }

            if (imgx+imgWidth > mWidth) {
                imgWidth = mWidth - imgx;
            }
            if (imgy+imgHeight > mHeight) {
                imgHeight = mHeight - imgy;
            }

            mRegionX = x;
            mRegionY = y;
            mRegionWidth = width;
            mRegionHeight = height;
            mRegionScaleFactor = scaleFactor;
            mRegionAngle = angle;

            // The clipped image extent is converted back to view pixels. In the example, ceil(600
            // * 0.5) = 300, and 100 + 300 fits within the 400-wide region.
            width = (int) Math.ceil(imgWidth * scaleFactor);
            height = (int) Math.ceil(imgHeight * scaleFactor);

            mViewX = viewX;
            mViewY = viewY;
            mViewWidth = width;
            mViewHeight = height;
            if (mViewX + mViewWidth > mRegionWidth) {
                mViewWidth = mRegionWidth - mViewX;
            }
            if (mViewY + mViewHeight > mRegionHeight) {
                mViewHeight = mRegionHeight - mViewY;
            }
        }

        long time1 = System.currentTimeMillis();

        if (load) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            // Clearing first keeps the areas outside the image transparent instead of showing the
            // previous frame.
            mRegion.eraseColor(Color.TRANSPARENT);

            Canvas canvas = new Canvas(mRegion);

            Matrix mat = new Matrix();
            // The matrix scales, then rotates about the origin, then shifts by -x, -y so the
            // requested offset lands at the region's top-left corner.
            mat.setScale(scaleFactor, scaleFactor);
            mat.postRotate(angle);
            mat.postTranslate(-x, -y);

            canvas.drawBitmap(mImage, mat, paint);
        }

        long time2 = System.currentTimeMillis();

        // dest is cleared only on a redraw. applyFilter still writes into it on every call.
        if (load) {
            dest.eraseColor(Color.TRANSPARENT);
        }
        applyFilter(mRegion, dest);
        long time3 = System.currentTimeMillis();

        return load;
    }

    /**
     * The filter gets the full decoded image as its source and is initialised before use. Zeroing
     * the scale forces the next getScaledRegion to redraw.
     */
    public void setFilter(Filter filter) throws ZImgException {

        mFilter = filter;
        mFilter.setSource(mImage);
        mFilter.init();
        mRegionScaleFactor = 0;
    }

    public void clearFilter() {

        if (mFilter != null) {
            mFilter.term();
        }

        mFilter = null;
        mRegionScaleFactor = 0;
    }

    /**
     * Depends on the geometry stored by the last getScaledRegion call. Without a filter, a
     * mRegionWidth by mRegionHeight block is copied using each bitmap's row stride. With a filter,
     * the region offset and view rectangle are passed so the filter can place the region within
     * the image.
     */
    public Bitmap applyFilter(Bitmap src, Bitmap dst) throws ZImgException {

        if (mFilter == null) {
            int status = Zpp.copy(src, 0, src.getRowBytes(), dst, 0, dst.getRowBytes(),
                                  mRegionWidth, mRegionHeight);
            if (TSts.failed(status)) {
                throw new ZImgException(R.string.zx_illegalstate, status, "Image.applyFilter() => Zpp.copy()");
            }
            return dst;
        } else {
            mFilter.setOffset(mRegionX, mRegionY);
            return mFilter.apply(src, dst, mViewX, mViewY, mViewWidth, mViewHeight, mRegionScaleFactor);
        }
    }

    /**
     * Makes the filter permanent: the result replaces mImage through setImage, and the filter is
     * pointed at the new image and stays set. On out-of-memory, the file is reloaded at half
     * resolution, the filter is reinitialised, and the filter is applied once more.
     */
    public Bitmap applyFilter() throws ZImgException {

        if ((mFilter != null) && (mImage != null)) {
            Bitmap result;
            try {
                result = mFilter.apply(mImage);
            } catch (ZImgException e) {
                if (e.isOutOfMemory()) {
                    mSampleSize = mSampleSize << 1;
                    load(mFilePath, mSampleSize);
                    mFilter.term();
                    mFilter.setSource(mImage);
                    mFilter.init();
                    result = mFilter.apply(mImage);
                } else {
                    throw e;
                }
            }
            setImage(result);
            mFilter.setSource(mImage);
            return result;
        }
        return mImage;
    }

    /**
     * Returns a filtered copy without replacing mImage. With no filter it returns mImage itself,
     * which this object still owns.
     */
    public Bitmap getFilterResult() throws ZImgException {

        if ((mFilter != null) && (mImage != null)) {
            Bitmap result = mFilter.apply(mImage);
            return result;
        }
        return mImage;
    }

    /**
     * Takes ownership of image, which must be non-null since its size is read. The previous bitmap
     * is freed first.
     */
    public void setImage(Bitmap image) {

        if (mImage != null) {
            BitmapMemory.free(mImage, "Image.setImage()");
            mImage = null;
        }
        mImage = image;
        mWidth = mImage.getWidth();
        mHeight = mImage.getHeight();
    }

    // *** PRIVATE METHODS *************************************************************************

    private int getAvailableSampleSize(int complexity) {

        // Estimates ARGB_8888 memory at 4 bytes per pixel times complexity, halving both sides and
        // doubling the sample size until the estimate fits under Globals.maxMemory minus the
        // reserve. Example: 4000x3000 at complexity 2 needs 96,000,000 bytes; with 67,108,864
        // available, one halving gives 24,000,000 and a sample size of 2.
        if (mInfo == null) {
            return 1;
        }

        int sampleSize = 1;
        int imageWidth = mInfo.mWidth;
        int imageHeight = mInfo.mHeight;
        long imageSize = (long)imageWidth*imageHeight*4*complexity;
        // keep 24 MB of the heap in reserve
        long availableSize = Globals.maxMemory - 25165824L;

        while (availableSize < imageSize) {
            imageWidth = imageWidth >> 1;
            imageHeight = imageHeight >> 1;
            imageSize = (long)imageWidth * imageHeight * 4 * complexity;
            sampleSize = sampleSize << 1;
        }

        return sampleSize;
    }
}
