// Stand-in for the APICloud engine: the base of a module. The engine creates one per page and
// calls onClean when the page closes.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.UZWidgetInfo;
import com.uzmap.pkg.uzkit.UZUtility;

public class UZModule {

    private final UZWebView mWebView;
    private final UZWidgetInfo mWidgetInfo = new UZWidgetInfo();

    public UZModule(UZWebView webView) {
        mWebView = webView;
    }

    public Context context() {
        return mWebView.getContext();
    }

    protected void onClean() {
    }

    public UZWidgetInfo getWidgetInfo() {
        return mWidgetInfo;
    }

    public String makeRealPath(String path) {
        return UZUtility.makeRealPath(path, mWidgetInfo);
    }
}
