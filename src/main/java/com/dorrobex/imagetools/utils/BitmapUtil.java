package com.dorrobex.imagetools.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * Writes the bitmap into dir under a new name ending in suffix: PNG for ".png", else JPEG at
     * quality. Returns the file's path, or null when there is no bitmap or it can't be written.
     */
    public static String saveImage(Bitmap bitmap, String dir, int quality, String suffix) {
        if (bitmap == null) {
            return null;
        }
        File file = new File(dir, System.currentTimeMillis() + "_" + System.nanoTime() % 1000000 + suffix);
        Bitmap.CompressFormat format = ".png".equals(suffix) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(format, quality, out)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getPath();
    }

    /**
     * Rotated by degree, and mirrored left to right first when asked; null when there is no bitmap,
     * as for the two below.
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree, boolean mirrored) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        if (mirrored) {
            matrix.postScale(-1, 1);
        }
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The image with its corners rounded by radius pixels, transparent outside them.
     */
    public static Bitmap getOvalBitmap(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
