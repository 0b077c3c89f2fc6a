package com.galronor.android.library.photostudio.io;

import android.os.Environment;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileUtils {

    static File getExternalStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Returns the "zps" folder under external storage, creating it when missing; throws ZException
     * with de_write only when it neither exists nor can be created.
     */
    public static File getStorageRoot() throws ZException {
        final File res = new File(getExternalStorageDir(), "zps");
        if (!res.exists() && !res.mkdirs())
            throw new ZException(R.string.de_write);
        // make sure .nomedia exists in the storage root
        File noMedia = new File(res, ".nomedia");
        // A failure to create .nomedia is ignored, so callers still get the root; createNewFile
        // leaves an existing file untouched.
        try {
            noMedia.createNewFile();
        }
        catch (IOException e) { /* swallow */ }
        return res;
    }

    /** True if path is dir itself or lies below it; whole path segments are compared, not a plain prefix. */
    public static boolean isSameOrInside(String path, String dir) {
        return (path + File.separator).startsWith(dir + File.separator);
    }

    /** Copies the stream contents into dest and closes the stream. */
    public static void copyFileContents(InputStream in, File dest) throws ZException {
        OutputStream out = null;
        try {
            try {
                out = new FileOutputStream(dest);
                // Transfer bytes from in to out
                byte[] buffer = new byte[8192];
                // The loop ends at the first read that returns zero or less, which is the end of
                // the stream.
                for (int len; (len = in.read(buffer)) > 0;) { out.write(buffer, 0, len);}
            }
            catch (Exception e) {
                throw new ZException(R.string.de_cpmv);
            }
        }
        finally {
            // Both streams are closed even when the copy fails; close errors are dropped, so only
            // the copy error surfaces, as de_cpmv.
            try { if (in != null) in.close(); } catch (Exception e) { /* nothing */ }
            try { if (out != null) out.close(); } catch (Exception e) { /* nothing */ }
        }
    }

    /** Copies the contents of src into dest. */
    public static void copyFileContents(File src, File dest) throws ZException {
        FileChannel inCh = null;
        FileChannel outCh = null;
        try {
            try {
                // Any failure, including opening either file, becomes a ZException with de_cpmv.
                inCh = new FileInputStream(src).getChannel();
                outCh = new FileOutputStream(dest).getChannel();
                inCh.transferTo(0, inCh.size(), outCh);
            }
            catch (Exception e){
                throw new ZException(R.string.de_cpmv);
            }
        }
        finally {
            try { if (inCh != null) inCh.close(); } catch (Exception e) { /* nothing */ }
            try { if (outCh != null) outCh.close(); } catch (Exception e) { /* nothing */ }
        }
    }

}
