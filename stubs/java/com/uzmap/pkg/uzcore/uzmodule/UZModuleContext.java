// Stand-in for the APICloud engine: one call from page JavaScript, with its parameters and the
// page's callback.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads each opt and isNull getter straight from the call's JSON params. Passes success straight
 * to the host's callback, with its delete flag unchanged, instead of to page JavaScript.
 */
public class UZModuleContext {

    /** The page's callback, which the host gives with the call. */
    public interface Callback {
        void onResult(JSONObject ret, boolean delete);
    }

    private final JSONObject mParams;
    private final Callback mCallback;

    public UZModuleContext(JSONObject params, Callback callback) {
        mParams = params;
        mCallback = callback;
    }

    public String optString(String name) {
        return mParams.optString(name);
    }

    public String optString(String name, String fallback) {
        return mParams.optString(name, fallback);
    }

    public int optInt(String name) {
        return mParams.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return mParams.optInt(name, fallback);
    }

    public double optDouble(String name, double fallback) {
        return mParams.optDouble(name, fallback);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return mParams.optBoolean(name, fallback);
    }

    public JSONObject optJSONObject(String name) {
        return mParams.optJSONObject(name);
    }

    public JSONArray optJSONArray(String name) {
        return mParams.optJSONArray(name);
    }

    public boolean isNull(String name) {
        return mParams.isNull(name);
    }

    public JSONObject get() {
        return mParams;
    }

    public void success(JSONObject ret, boolean delete) {
        mCallback.onResult(ret, delete);
    }
}
