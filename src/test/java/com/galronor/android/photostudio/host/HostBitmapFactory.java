// Stands in for the host's BitmapFactory.decodeFile with Options: as on a device, outMimeType names
// the file's image format (read from its first bytes). Robolectric's legacy decoder gives the size
// but leaves outMimeType null. Registered for every test in robolectric.properties.
package com.galronor.android.photostudio.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;

@Implements(BitmapFactory.class)
public class HostBitmapFactory extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        Bitmap bmp = ShadowBitmapFactory.decodeFile(pathName, options);
        if (options != null && options.outWidth != -1) {
            byte[] head = new byte[4];
            try (FileInputStream in = new FileInputStream(pathName)) {
                int n = in.read(head);
                if (n >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8) options.outMimeType = "image/jpeg";
                else if (n >= 4 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') options.outMimeType = "image/png";
                else if (n >= 3 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F') options.outMimeType = "image/gif";
            } catch (IOException e) {
                options.outMimeType = null;
            }
        }
        return bmp;
    }
}
