/*
 * Exposes location reporting to JavaScript through the jsmethod_ module methods. startLocation
 * stores the fix interval, starts IntervalService with the caller's parameters and registers a
 * receiver that relays each location broadcast back to the calling script. stopLocation and
 * onClean undo the registration. The interval travels through shared preferences rather than the
 * intent, so it only takes effect if it is stored before the service is created.
 */
package com.dorrobex.amapreportlocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amap.api.maps.MapsInitializer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定位上传功能
 */

public class UzAMapReportLoc extends UZModule {

    private CallbackReceiver mBroadcastReceiver;
    /**
     * Context of the most recent startLocation call; every relayed location goes to it.
     */
    private UZModuleContext mModuleContext;

    public UzAMapReportLoc(UZWebView webView) {
        super(webView);
    }

    /**
     * SDK合规使用方案,该方法需要在定位初始化之前使用
     *
     * @param context //"didAgree", "didShow", "didContain"
     */
//  privacyAgree:'didAgree',//隐私政策是否同意，“didAgree,(didNotAgree为未同意)”
//  privacyShow:'didShow',//隐私政策是否展示，“didShow,(didNotShow为未展示)
//  containStatus:'didContain',//隐私政策是否包含，“didContain,(didNotContain为未包含)”
    public void jsmethod_updateLocationPrivacy(UZModuleContext context) {
        // Each flag is true only for its exact expected string, and a missing key defaults to that
        // string, so omitted values count as agreed, shown and contained.
        String agreeValue = context.optString("privacyAgree", "didAgree");
        String showValue = context.optString("privacyShow", "didShow");
        String containValue = context.optString("containStatus", "didContain");
        boolean isAgree = agreeValue.equals("didAgree");
        boolean isShow = showValue.equals("didShow");
        boolean isContain = containValue.equals("didContain");
        MapsInitializer.updatePrivacyShow(context(), isContain, isShow);
        MapsInitializer.updatePrivacyAgree(context(), isAgree);
    }

    public void jsmethod_startLocation(UZModuleContext context) {
        mModuleContext = context;
        // The interval is given in seconds with a default of 30; report.interval 10, for example,
        // is stored as 10000 ms.
        long interval = 30L;
        if (!context.isNull("report")) {
            JSONObject report = context.optJSONObject("report");
            interval = report.optLong("interval", 30);
        }
        setInterval(interval * 1000L);
        Intent intent = new Intent(context(), IntervalService.class);
        // The whole parameter object is passed as JSON text; IntervalService reads "report",
        // "accuracy" and "autoStop" from it.
        intent.putExtra("json", context.get().toString());
        context().startService(intent);
        // Registered once until stopLocation or onClean unregisters it.
        registReciver();
    }

    private void registReciver() {
        // Repeated startLocation calls keep the first receiver, so each broadcast is relayed once.
        if (null != mBroadcastReceiver) {
            return;
        }
        // 初始化广播接收者
        mBroadcastReceiver = new CallbackReceiver();
        IntentFilter intentFilter = new IntentFilter(
                "com.dorrobex.reportlocation.callback");
        context().registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * 停止定位服务并关闭广播接收者
     *
     * @param moduleContext
     */
    public void jsmethod_stopLocation(UZModuleContext moduleContext) {
        // Stopping the service runs its onDestroy, which stops and destroys the location client.
        context().stopService(new Intent(context(), IntervalService.class));
        if (null != mBroadcastReceiver) {
            context().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    @Override
    protected void onClean() {
        super.onClean();
        // Same unregistering as stopLocation, but the service is not stopped here.
        if (null != mBroadcastReceiver) {
            context().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }


    /**
     * 定位回调广播
     */
    private class CallbackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // ret is mCallbakJson as text; uid is removed before the result reaches JavaScript,
            // and text that fails to parse is dropped after printing the stack trace.
            String ret = intent.getStringExtra("ret");

            try {
                JSONObject json = new JSONObject(ret);
                json.remove("uid");
                if (null != mModuleContext) {
                    mModuleContext.success(json, false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置获取定位的时间间隔
     *
     * @param interval
     */
    public void setInterval(long interval) {
        // IntervalService.getInterval reads this "set_interval" key; commit writes synchronously,
        // so the value is stored before startService is called.
        SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(context());
        SharedPreferences.Editor editor = prefer.edit();
        editor.putLong("set_interval", interval);
        editor.commit();
    }

    /**
     * Stores "set_geocode" in the same default preferences.
     */
    public void setGeocode(boolean checked) {
        SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(context());
        SharedPreferences.Editor editor = prefer.edit();
        editor.putBoolean("set_geocode", checked);
        editor.commit();
    }

}
