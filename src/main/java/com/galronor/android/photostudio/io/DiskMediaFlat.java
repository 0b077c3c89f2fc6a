/*
 * Lists every image in MediaStore's external image table as one flat list with no albums, reusing
 * DiskMedia's thumbnail loading, deletion, favorites and read-only rules. doLs accepts only the
 * root and turns each row into a file entry, and getThumbFile keeps every cached thumb directly in
 * the storage directory, named by image id.
 */
package com.galronor.android.photostudio.io;

import android.database.Cursor;
import android.provider.MediaStore;

import com.galronor.android.photostudio.R;

import java.io.File;
import java.util.Collections;

public class DiskMediaFlat extends DiskMedia {

    public static final int DISKTYPE = 109;
    public static final int DISKICONRESID = R.drawable.disk_media_flat;
    public static final int DISKNAMERESID = R.string.disk_media_flat;

    public DiskMediaFlat() {
        super(DISKTYPE, DISKNAMERESID, DISKICONRESID);
    }


    private static final String[] lsProjection = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.ORIENTATION
            };

    @Override
    public FileList doLs(FileData dir) throws DiskException {
        // Only the root has entries; passing any directory throws.
        if (dir != null) throw new IllegalArgumentException();
        FileList list = new FileList(dir);
        // No selection and no sort order, so every image row is read; the order comes from the
        // sort below.
        Cursor cPhotos = MediaStore.Images.Media.query(mCResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lsProjection, null, null, null);
        try {
        while (cPhotos.moveToNext()) {
            String imageId = cPhotos.getString(0);
            MediaFileData file = new MediaFileData(null, cPhotos.getString(1),
                    cPhotos.getLong(2),
                    imageId,
                    imageId,
                    cPhotos.getInt(4));
            // The constructor marks entries with a null parent as directories, so this resets the
            // flag; otherwise doRm would treat an image as an album.
            file.isDir = false;
            file.backingFile = new File(cPhotos.getString(3));
            getThumb(file);
            list.add(file);
        }
        } finally {
            cPhotos.close();
        }
        Collections.sort(list, fileComparator);
        return list;
    }


    @Override
    protected File getThumbFile(MediaFileData file) throws DiskException {
        if (!mStorageDir.exists()) {
            // Have to create dir
            if (!mStorageDir.mkdirs()) {
                throw new DiskException(R.string.de_write);
            }
        }
        // For image id 42 this gives 42.thumb, with no album subdirectory, since entries here have
        // no parent.
        return new File(mStorageDir, file.id+".thumb");
    }

}
