// Stand-in for CompressHelper (an image compression library that no registry serves): scales an
// image down to fit the maximum size and writes it in the format and quality asked for.
package com.nanchen.compresshelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scales the decoded image by min(1, maxWidth/width, maxHeight/height), so it only ever shrinks:
 * 1440x960 with the default 720x960 gives 0.5, so 720x480. It then writes the image under the
 * builder's name. When writing fails, the stack trace is printed and the file is still returned.
 */
public class CompressHelper {

    private final Builder mBuilder;

    private CompressHelper(Builder builder) {
        mBuilder = builder;
    }

    /** Writes the image as dir/fileName plus the format's extension, and returns that file. */
    public File compressToFile(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        float scale = Math.min(1f, Math.min(mBuilder.mMaxWidth / bitmap.getWidth(), mBuilder.mMaxHeight / bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        String ext = mBuilder.mFormat == Bitmap.CompressFormat.PNG ? ".png"
                : mBuilder.mFormat == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        File out = new File(mBuilder.mDir, mBuilder.mFileName + ext);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            scaled.compress(mBuilder.mFormat, mBuilder.mQuality, stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out;
    }

    public static class Builder {
        private float mMaxWidth = 720;
        private float mMaxHeight = 960;
        private int mQuality = 80;
        private Bitmap.CompressFormat mFormat = Bitmap.CompressFormat.JPEG;
        private String mFileName = String.valueOf(System.currentTimeMillis());
        private String mDir;

        public Builder(Context context) {
            mDir = context.getCacheDir().getPath();
        }

        public Builder setMaxWidth(float maxWidth) {
            mMaxWidth = maxWidth;
            return this;
        }

        public Builder setMaxHeight(float maxHeight) {
            mMaxHeight = maxHeight;
            return this;
        }

        public Builder setQuality(int quality) {
            mQuality = quality;
            return this;
        }

        public Builder setCompressFormat(Bitmap.CompressFormat format) {
            mFormat = format;
            return this;
        }

        public Builder setFileName(String fileName) {
            mFileName = fileName;
            return this;
        }

        public Builder setDestinationDirectoryPath(String dir) {
            mDir = dir;
            return this;
        }

        public CompressHelper build() {
            return new CompressHelper(this);
        }
    }
}
