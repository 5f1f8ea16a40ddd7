// Stand-in for the APICloud engine: path and image helpers.
package com.uzmap.pkg.uzkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.UZWidgetInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UZUtility {

    private static final String ASSET = "file:///android_asset/";

    /**
     * widget://x is the asset widget/x, fs://x and cache://x lie under the app's files and cache
     * dirs, file://x and plain paths are plain paths. A real path comes back unchanged.
     */
    public static String makeRealPath(String path, UZWidgetInfo widgetInfo) {
        Context app = UZWebView.appContext();
        if (path.startsWith("widget://")) {
            return ASSET + "widget/" + path.substring("widget://".length());
        } else if (path.startsWith("fs://")) {
            return new File(app.getFilesDir(), path.substring("fs://".length())).getPath();
        } else if (path.startsWith("cache://")) {
            return new File(app.getCacheDir(), path.substring("cache://".length())).getPath();
        } else if (path.startsWith("file://") && !path.startsWith(ASSET)) {
            return path.substring("file://".length());
        }
        return path;
    }

    /** The image at a real path, or null when it can't be read. */
    public static Bitmap getLocalImage(String realPath) {
        try (InputStream in = open(realPath)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** Base64, without line breaks, of the file's bytes; null when it can't be read. */
    public static String bitmapToBase64(String path) {
        try (InputStream in = open(path)) {
            return Base64.encodeToString(in.readAllBytes(), Base64.NO_WRAP);
        } catch (IOException e) {
            return null;
        }
    }

    private static InputStream open(String realPath) throws IOException {
        if (realPath.startsWith(ASSET)) {
            return UZWebView.appContext().getAssets().open(realPath.substring(ASSET.length()));
        }
        return new FileInputStream(realPath);
    }
}
