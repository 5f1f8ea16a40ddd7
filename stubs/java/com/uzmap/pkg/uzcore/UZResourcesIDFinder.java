// Stand-in for the APICloud engine: finds the app's resources by name.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZResourcesIDFinder {

    public static int getResDrawableID(String name) {
        Context app = UZWebView.appContext();
        return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
    }
}
