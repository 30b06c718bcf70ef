package com.bradaza.flow20.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PictureUtils {
    /** Decodes the picture behind the uri, or returns null when it can't be read. */
    public static Bitmap loadImage(Context context, Uri uri) {
        // The stream closes on every path. A uri that can't be opened throws
        // FileNotFoundException, an IOException, so it also returns null.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Writes the bitmap as PNG to the path; a null bitmap writes nothing. */
    public static void saveImage(Bitmap bitmap, String path) {
        if (bitmap == null) return;
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality 100 has no effect. A failed write is only logged.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
