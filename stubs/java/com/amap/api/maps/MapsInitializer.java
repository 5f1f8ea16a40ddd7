// Stand-in for the AMap SDK (a device's location SDK that no registry serves with these calls):
// records the privacy answers, which AMapLocationClient requires before it starts.
package com.amap.api.maps;

import android.content.Context;
import android.content.SharedPreferences;

public class MapsInitializer {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("amap_privacy", Context.MODE_PRIVATE);
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        prefs(context).edit().putBoolean("contains", isContains).putBoolean("show", isShow).commit();
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        prefs(context).edit().putBoolean("agree", isAgree).commit();
    }

    /** True once the privacy terms were shown, contained and agreed. */
    public static boolean privacyAccepted(Context context) {
        SharedPreferences p = prefs(context);
        return p.getBoolean("contains", false) && p.getBoolean("show", false) && p.getBoolean("agree", false);
    }
}
