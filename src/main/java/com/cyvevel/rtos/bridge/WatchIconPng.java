/*
 * Turns the icon that an install hands over, the package's own or an uploaded one, into the PNG
 * that is sent to the watch ahead of the package. Whatever format came in, the watch receives a
 * PNG; bytes that are no image fail the install before anything is transferred.
 */
package com.cyvevel.rtos.bridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class WatchIconPng {
    private WatchIconPng() {
    }

    static byte[] encode(byte[] image) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bitmap == null) throw new IOException("Icon is not an image");
        try {
            var png = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)) throw new IOException("PNG encoding failed");
            return png.toByteArray();
        } finally {
            // Icons may be megapixels; the pixels are freed at once instead of waiting for the GC.
            bitmap.recycle();
        }
    }
}
