package com.dorrobex.imagetools;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Sends a result map to the page's callback.
 */
public class MouleUtil {

    /**
     * The map becomes a JSONObject (a list inside it a JSON array), sent as the call's last answer.
     */
    public static void successResult(UZModuleContext moduleContext, LinkedHashMap<String, Object> map) {
        moduleContext.success(new JSONObject(map), true);
    }
}
