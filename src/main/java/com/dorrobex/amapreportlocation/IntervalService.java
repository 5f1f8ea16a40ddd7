/*
 * Runs as a foreground service that starts location updates and, for every fix, builds a JSON
 * record, sends it to a configured URL and broadcasts it back inside the app. onStartCommand
 * parses the start intent's "json" extra into fields. It then posts a runnable that goes through
 * ReportStep.onInterval and sendRequest to initLocation, which configures and starts the location
 * client. From then on the client drives the work: each onLocationChanged call runs
 * fillCallBackJson, uploadLocation and callBack in that order, all reading the shared mRet,
 * mCallbakJson and mLocationJson objects. The fix interval is read from shared preferences in
 * onCreate, so it must be stored before the service is first created.
 */
package com.dorrobex.amapreportlocation;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.android.volley.manager.RequestManager;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IntervalService extends Service {

    /**
     * Completion hook for sendRequest; the only caller receives succ true and an empty message,
     * delivered synchronously.
     */
    interface RequestCallback {
        void onResult(boolean succ, String errMsg);
    }

    /**
     * While false, writeLog drops every message.
     */
    private static final boolean DEBUG = false;
    /**
     * Fallback of 5000 ms returned by getInterval when no "set_interval" preference exists.
     */
    private static final long sDefaultInterval = 5 * 1000L;
    private long mSendInterval;

    /**
     * Milliseconds between location fixes, loaded once in onCreate and handed to the client option
     * in getOption.
     */
    private long mSetInterval;
    private JSONObject mJson;
    private AES mAes;
    private String mUrl;
    private String mType;
    private JSONObject mRet;
    /**
     * Payload broadcast to the module, while mRet is the payload uploaded to the server; both hold
     * the same mLocationJson instance under "loc".
     */
    private JSONObject mCallbakJson;
    private String mUserId;
    private JSONObject mLocationJson;
    /**
     * Last non-null "json" extra; it is kept across start commands, so a start intent without the
     * extra reparses the previous configuration.
     */
    private String mJsonStr;
    private String mAesKey;
    private boolean mAutoStop;

    private ReportStep mReportStep;
    /**
     * Listener for the GET upload path; every callback is empty, so GET responses and errors are
     * ignored.
     */
    private RequestManager.RequestListener mListener = new RequestManager.RequestListener() {

        @Override
        public void onRequest() {
        }

        @Override
        public void onError(String url, String error, int responseCode) {
        }

        @Override
        public void onSuccess(String url, Map<String, String> headers, String response, int responseCode) {
        }
    };

    @Override
    public void onCreate() {
        mReportStep = new ReportStep();
        // Read here once per service instance, so a later start command on a running service does
        // not pick up a newly stored interval.
        mSetInterval = getInterval();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("TAG", "onStartCommand");
        initParams(intent);
        // Even with zero delay the runnable runs later on the handler's looper, after this method
        // and configForeground have returned.
        handler.postDelayed(runnable, 0);
        configForeground();
        // A killed service is restarted with its start intent again, not with a null one.
        return START_REDELIVER_INTENT;
    }

    /**
     * 初始化灌入的参数
     *
     * @param intent
     */
    private void initParams(Intent intent) {
        writeLog("initParams：Start");

        String json = intent.getStringExtra("json");
        if (null != json) {
            mJsonStr = json;
        }
        writeLog("initParams：json" + mJsonStr);
        try {
            // A new JSONObject is built on every start and mRet, mCallbakJson and mLocationJson
            // are replaced, so keys from earlier fixes are dropped; if parsing throws, these
            // fields keep their previous values.
            mJson = new JSONObject(mJsonStr);
            JSONObject reportJson = mJson.optJSONObject("report");
            // Without a "report" object the URL, uid, type, interval and key fields keep whatever
            // an earlier start set, or stay null on the first start.
            if (null != reportJson) {
                mUrl = reportJson.optString("url");
                mUserId = reportJson.optString("uid");
                // Any type other than exactly "post" takes the GET branch in uploadLocation.
                mType = reportJson.optString("type", "post");
                mSendInterval = reportJson.optLong("interval", 30);
                mAesKey = reportJson.optString("aesKey");
            }
            mAutoStop = mJson.optBoolean("autoStop", true);
            mRet = new JSONObject();
            mCallbakJson = new JSONObject();
            mLocationJson = new JSONObject();
        } catch (JSONException e) {
            e.printStackTrace();
            writeLog(e.toString());
        }

        writeLog("initParams：end");
    }


    /**
     * Only starts location; the callback fires immediately with success, so the caller's busy flag
     * clears before any fix arrives.
     */
    private void sendRequest(RequestCallback callback) {
        initLocation();
        callback.onResult(true, "");
    }

    private void initLocation() {

        // 初始化定位
        if (mLocationClient == null) {
            // The client is created once and reused; if construction throws, location does not
            // start and the method returns without touching mIsStop.
            try {
                mLocationClient = new AMapLocationClient(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // 设置定位参数与回调监听
        mLocationClient.setLocationOption(getOption(mJson));
        mLocationClient.setLocationListener(mLocationListener);
        mLocationClient.startLocation();
        mIsStop = false;
    }
    private AMapLocationClientOption mLocationOption;
    private AMapLocationClient mLocationClient;
    private AMapLocation mLocation;
    public AMapLocationClientOption getOption(JSONObject json) {
        // The option is built only on the first call; later calls return the cached object and
        // ignore the json argument, so accuracy and interval from the first configuration stay in
        // effect.
        if (null == mLocationOption) {
            mLocationOption = new AMapLocationClientOption();
            // 获取定位精度类型
            loctionMode(json);
            mLocationOption.setInterval(mSetInterval);
        }
        return mLocationOption;
    }

    private boolean mIsStop;//标志是否关闭定位功能
    private AMapLocationListener mLocationListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation aLocation) {
            // The fix is stored first because uploadLocation and callBack read the payloads that
            // fillCallBackJson builds from it.
            mLocation = aLocation;
            fillCallBackJson();
            uploadLocation();
            callBack();
        }
    };
    private void callBack() {
        Intent intent = new Intent("com.dorrobex.reportlocation.callback");
        // Limiting the broadcast to this app's package means only receivers in the same app, such
        // as the module's CallbackReceiver, get it.
        intent.setPackage(getPackageName());
        intent.putExtra("ret", mCallbakJson.toString());
        sendBroadcast(intent);
    }

    /**
     * 上传经纬度信息
     */
    private void uploadLocation() {
        // Nothing is uploaded when the URL is null or empty; the broadcast to the module still
        // happens.
        if (null != mUrl && !mUrl.isEmpty()) {
            if (null != mType && mType.equals("post")) {
                Log.e("TAG", "发送数据111111111111");
                // Keeps blocking network I/O off the listener's thread. mRet is serialized here,
                // before the next fix can change it.
                final String params = mRet.toString();
                new Thread(new Runnable() {  //发送消息 开辟一个新的子线程
                    @Override
                    public void run() {
                        HttpURLConnection_Post(params);
                    }
                }).start();  //启动

            } else {
                Log.e("TAG", "发送数据2222222222222");
                // GET appends the JSON text of mRet directly to the URL string with no encoding,
                // so the configured URL has to end where that text should start, for example after
                // a query parameter name and "=".
                RequestManager.getInstance().get(mUrl + mRet.toString(),
                        mListener, 1);
            }
        }
    }


    /**
     * Runs on a worker thread; params is the JSON text captured before the thread started.
     */
    private void HttpURLConnection_Post(String params) {
        try {
            URL url = new URL(mUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Custom headers are set before connect(), since request properties can no longer be
            // changed once the connection is made.
            parserHeaderField(connection);
            connection.connect();
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            // With a non-empty aesKey the body is the string AES.encrypt returns for the JSON
            // bytes; otherwise the raw JSON text is sent.
            if (mAesKey != null && !mAesKey.isEmpty()) {
                if (mAes == null) {
                    mAes = new AES();
                }
                String encryptResult = mAes.encrypt(mAesKey, params.getBytes());
                dos.writeBytes(encryptResult);
            } else {
                dos.writeBytes(params);
            }
            dos.flush();
            dos.close();
            // On HTTP 200 the response stream is read to its end and closed; any exception along
            // the way is caught below and only printed.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                is.close();
                bos.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each key of report.headerField into a request header, reading every value as a
     * string; a missing report or headerField adds nothing.
     */
    private void parserHeaderField(HttpURLConnection con) {
        JSONObject o = mJson.optJSONObject("report");
        if (null != o) {
            JSONObject headerField = o.optJSONObject("headerField");
            if (null != headerField) {
                Iterator<String> iterator = headerField.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = headerField.optString(key);
                    con.setRequestProperty(key, value);
                }
            }
        }
    }

    /**
     * 填充json数据
     */
    private void fillCallBackJson() {

        try {
            // The same objects are reused across fixes, so keys accumulate: after a null fix,
            // status false is added while the earlier loc, uid, altitude and timestamp remain.
            if (mLocation != null) {
                mLocationJson.put("lon", mLocation.getLongitude());
                mLocationJson.put("lat", mLocation.getLatitude());

                // Because mRet and mCallbakJson share this mLocationJson instance, its lon and lat
                // appear in both.
                mRet.put("loc", mLocationJson);
                mRet.put("uid", mUserId);
                mRet.put("altitude", mLocation.getAltitude());
                mRet.put("timestamp", System.currentTimeMillis());

                mCallbakJson.put("status", true);
                mCallbakJson.put("loc", mLocationJson);
                mCallbakJson.put("uid", mUserId);
                mCallbakJson.put("altitude", mLocation.getAltitude());
                mCallbakJson.put("timestamp", System.currentTimeMillis());
            } else {
                mRet.put("status", false);
                mCallbakJson.put("status", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is in milliseconds; UzAMapReportLoc.setInterval stores seconds times 1000 under
     * the same key, so 30 becomes 30000.
     */
    public long getInterval() {
        SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(this);
        return prefer.getLong("set_interval", sDefaultInterval);
    }

    private void configForeground() {
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        Intent nfIntent = new Intent(this, EntranceActivity.class);
        PendingIntent pi = PendingIntent.getService(this, 0, new Intent(this, IntervalService.class), 0);
        // Tapping the notification sends a broadcast with the action string "action".
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, new Intent("action"), 0); //注册一个空Action

        builder.setContentIntent(contentIntent)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), UZResourcesIDFinder.getResDrawableID("uz_icon"))) // 设置下拉列表中的图标(大图标)
                .setContentTitle("apicloud1") // 设置下拉列表里的标题
                .setSmallIcon(UZResourcesIDFinder.getResDrawableID("uz_icon")) // 设置状态栏内的小图标
                .setContentText("apicloud1") // 设置上下文内容
                .setWhen(System.currentTimeMillis()); // 设置该通知发生的时间
        Notification notification = builder.build(); // 获取构建好的Notification
        // Id 110 identifies this notification; stopForeground(true) in onDestroy removes it.
        startForeground(110, notification);
    }

    private void loctionMode(JSONObject json) {
        // Device_Sensors is set first as the fallback; "hight_accuracy" (also the default when
        // "accuracy" is missing) and "battery_saving" override it, and any other value, such as
        // "gps", leaves Device_Sensors.
        String loctionMode = json.optString("accuracy", "hight_accuracy");
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
        if (loctionMode.equals("hight_accuracy")) {
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        } else if (loctionMode.equals("battery_saving")) {
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is null if location never started, for example when the service is destroyed
        // before the posted runnable ran or construction failed.
        if (null != mLocationClient) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }

        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }

    private void writeLog(String log) {
        if (DEBUG) {
            Log.d("Interval_Any", log);
        }
    }

    /**
     * Guards against overlapping sendRequest calls with a busy flag that the request callback
     * clears.
     */
    class ReportStep { // 周期上传

        private boolean mHasTaskRunning;

        public void onInterval() {
            Log.e("TAG", "onInterval hasHttpTask: " + isTaskRunning());
            // Because sendRequest calls back synchronously, the flag is only true while
            // sendRequest itself is running.
            if (isTaskRunning()) {
                return;
            }

            setTaskStatus(true);

            sendRequest(new RequestCallback() {
                @Override
                public void onResult(boolean succ, String errMsg) {
                    setTaskStatus(false);
                }
            });

        }

        void setTaskStatus(boolean running) {
            mHasTaskRunning = running;
        }

        boolean isTaskRunning() {

            return mHasTaskRunning;
        }
    }

    Handler handler = new Handler();
    /**
     * Posted once per onStartCommand and never reposted, so each start command starts location
     * once and the client's own interval produces later fixes.
     */
    Runnable runnable = new Runnable() {
        //只会调用一次
        @Override
        public void run() {
            Log.e("TAG", "开始执行");
            mReportStep.onInterval();
        }
    };
}
