// Stand-in for Luban (an image compression library whose changed build no registry serves):
// decodes each source, scales a large one down, and writes it at the quality into the target dir.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builder collects source paths and options, then compresses each source, either all on the
 * calling thread through get or on one background thread through launch, which posts onStart and
 * then one onSuccess or onError per source, with its index, to the main thread. A source comes
 * back unchanged when the filter rejects it or it is within the ignore size; otherwise it is
 * decoded at a power-of-two sample size and written at the set quality into the target dir or the
 * context's cache dir.
 */
public class Luban {

    /** Sources whose longer side is above this are scaled down by powers of two. */
    private static final int MAX_SIDE = 1280;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private final List<String> mPaths = new ArrayList<>();
        private String mTargetDir;
        private int mQuality = 60;
        private int mIgnoreKb;
        private CompressionPredicate mFilter;
        private OnCompressListener mListener;

        Builder(Context context) {
            mContext = context;
        }

        public Builder load(File file) {
            mPaths.add(file.getPath());
            return this;
        }

        public Builder load(List<String> paths) {
            mPaths.addAll(paths);
            return this;
        }

        public Builder setTargetDir(String targetDir) {
            mTargetDir = targetDir;
            return this;
        }

        public Builder quality(int quality) {
            mQuality = quality;
            return this;
        }

        /** Sources no larger than kb kilobytes are kept as they are. */
        public Builder ignoreBy(int kb) {
            mIgnoreKb = kb;
            return this;
        }

        public Builder filter(CompressionPredicate filter) {
            mFilter = filter;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            mListener = listener;
            return this;
        }

        /** Compresses every source now; one result a source, in order. */
        public List<File> get() throws IOException {
            List<File> results = new ArrayList<>();
            for (String path : mPaths) {
                results.add(compress(path));
            }
            return results;
        }

        /** Compresses on a background thread and reports to the listener on the main thread. */
        public void launch() {
            final Handler main = new Handler(Looper.getMainLooper());
            main.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onStart();
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mPaths.size(); i++) {
                        final int index = i;
                        File result = null;
                        Exception error = null;
                        try {
                            result = compress(mPaths.get(i));
                        } catch (IOException e) {
                            error = e;
                        }
                        final File file = result;
                        final Exception e = error;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (e == null) {
                                    mListener.onSuccess(index, file);
                                } else {
                                    mListener.onError(index, e);
                                }
                            }
                        });
                    }
                }
            }).start();
        }

        private File compress(String path) throws IOException {
            File source = new File(path);
            if (mFilter != null && !mFilter.apply(path)) {
                return source;
            }
            if (!source.isFile()) {
                throw new FileNotFoundException(path);
            }
            if (source.length() <= mIgnoreKb * 1024L) {
                return source;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                throw new IOException("not an image: " + path);
            }
            int dot = source.getName().lastIndexOf('.');
            String ext = dot < 0 ? ".jpg" : source.getName().substring(dot).toLowerCase();
            String dir = mTargetDir != null ? mTargetDir : mContext.getCacheDir().getPath();
            File out = new File(dir, System.currentTimeMillis() + "_" + System.nanoTime() % 1000000 + ext);
            Bitmap.CompressFormat format = ext.equals(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(format, mQuality, stream);
            }
            return out;
        }
    }
}
