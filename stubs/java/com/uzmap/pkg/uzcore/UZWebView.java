// Stand-in for the APICloud engine: the page that a module belongs to.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {

    private static Context sAppContext;
    private final Context mContext;

    public UZWebView(Context context) {
        mContext = context;
        sAppContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    /** The application that the engine runs in, for the engine's static helpers. */
    public static Context appContext() {
        return sAppContext;
    }
}
