/*
 * Decodes bitmaps and shrinks them. The byte-array and resource paths read the bounds first, then
 * decode at an integer subsample size picked by calculateInSampleSize. The sdcard paths decode
 * fully and then rescale, keeping the aspect ratio, so that the longer side matches a given size.
 */
package com.cylanex.manager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public class imagefactory {
    /**
     * Works out a ratio for each side, rounded, and picks the smaller one. For example, a
     * 4000x3000 image with a 1000x1000 target gives widthRatio 4 and heightRatio 3, so the result
     * is 3. BitmapFactory rounds the value down to a power of two, so 3 decodes as 2.
     */
    public static int calculateInSampleSize(

            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // If the image already fits both sides, 1 is kept, meaning a full-size decode.
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * maxDimenssion -1 returns the decoded bitmap unscaled, which may be null. Otherwise an
     * undecodable file gives null.
     */
    public static Bitmap decodeSampledBitmapFormsdcard(Context context, String url, int maxDimenssion, int k) {
        Bitmap bitmapImage = BitmapFactory.decodeFile(url);
        if (maxDimenssion == -1)
            return bitmapImage;
        if (bitmapImage == null) return null;
        // New width keeps the aspect ratio so that the longer side fits maxDimenssion
        int nw = maxDimenssion;
        // Only a portrait image's width is reduced. For example, 600x1200 with max 300 gives nw
        // 150 and nh 300. A landscape 1200x600 gives 300x150, and a small 100x50 is enlarged to
        // 300x150.
        if (bitmapImage.getHeight() > bitmapImage.getWidth()) {
            float wPer = bitmapImage.getWidth() / (float) bitmapImage.getHeight();
            nw = (int) (maxDimenssion * wPer);
        }
        int nh = (int) ((float) bitmapImage.getHeight() * nw / bitmapImage.getWidth());
        // Both sides are capped at maxDimenssion. The false argument scales without filtering.
        return Bitmap.createScaledBitmap(bitmapImage, nw <= maxDimenssion ? nw : maxDimenssion, nh > maxDimenssion ? maxDimenssion : nh, false);
    }

    public static Bitmap decodeSampledBitmapFormsdcard(String url) {
        return BitmapFactory.decodeFile(url);
    }

    /**
     * Same steps as the non-throwing version, but an undecodable file throws IOException. With -1
     * it still returns before that check, possibly returning null.
     */
    public static Bitmap decodeSampledBitmapFormsdcardexception(Context context, String url, int maxDimenssion, int k) throws IOException {
        Bitmap bitmapImage = BitmapFactory.decodeFile(url);
        if (maxDimenssion == -1)
            return bitmapImage;
        if (bitmapImage == null) throw new IOException("fromdecodesamplebitmap");
        // New width keeps the aspect ratio so that the longer side fits maxDimenssion
        int nw = maxDimenssion;
        if (bitmapImage.getHeight() > bitmapImage.getWidth()) {
            float wPer = bitmapImage.getWidth() / (float) bitmapImage.getHeight();
            nw = (int) (maxDimenssion * wPer);
        }
        int nh = (int) ((float) bitmapImage.getHeight() * nw / bitmapImage.getWidth());
        return Bitmap.createScaledBitmap(bitmapImage, nw <= maxDimenssion ? nw : maxDimenssion, nh > maxDimenssion ? maxDimenssion : nh, false);
    }

    /**
     * The first decode reads only the bounds into the options and returns no bitmap. The second
     * decodes at the computed sample size, so the result can still be larger than the requested
     * size.
     */
    public static Bitmap decodeSampledBitmapFromByte(byte[] data, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * After subsampling, the image is rescaled so that its longer side equals reqWidth. reqHeight
     * only affects the sample size.
     */
    public static Bitmap decodeSampledBitmapFromResource(

            Resources res, int resId, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bitmapImage = BitmapFactory.decodeResource(res, resId, options);

        // New width keeps the aspect ratio so that the longer side fits reqWidth
        int nw = reqWidth;
        if (bitmapImage.getHeight() > bitmapImage.getWidth()) {
            float wPer = bitmapImage.getWidth() / (float) bitmapImage.getHeight();
            nw = (int) (reqWidth * wPer);
        }
        int nh = (int) ((float) bitmapImage.getHeight() * nw / bitmapImage.getWidth());
        return Bitmap.createScaledBitmap(bitmapImage, nw <= reqWidth ? nw : reqWidth, nh > reqWidth ? reqWidth : nh, false);
    }
}
