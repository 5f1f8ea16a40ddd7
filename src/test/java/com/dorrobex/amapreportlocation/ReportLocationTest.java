/*
 * Drives the location-reporting module through a module host under Robolectric and checks what
 * IntervalService does with each fix: the callback answer, the upload to a local HTTP server, the
 * foreground notification and the stored preferences. Most tests start the module with a JSON
 * params string, feed a simulated GPS fix, then read either the host's answers list or the queue
 * that the server thread fills. The server is started before each test and closed after it, which
 * ends its thread. A test that starts location more than once stops it in between, so each start
 * gets a new service instance and a new location option.
 */
package com.dorrobex.amapreportlocation;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.uzmap.pkg.uzcore.uzmodule.ModuleHost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ReportLocationTest {

    /**
     * The module is addressed by its fully qualified class name in every host call.
     */
    private static final String MODULE = UzAMapReportLoc.class.getName();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ModuleHost host = new ModuleHost();
    /**
     * Shadow of the system LocationManager; the tests read its registered listeners and location
     * requests to see whether, and how, location was started.
     */
    private final ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    /** Each request the server got: method, uri, X-Token header, body. */
    private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
    private ServerSocket server;
    private String url;

    /** A plain HTTP server on this machine that takes the url as sent, unencoded JSON and all. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and binding to the loopback address keeps the
        // server on this machine; up to 50 connections can wait while one is handled.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The path /report is what the GET test strips off before parsing the query.
        url = "http://127.0.0.1:" + server.getLocalPort() + "/report";
        // The accept loop runs until stopServer closes the socket, which makes accept throw the
        // IOException caught at the end.
        new Thread(() -> {
            try {
                while (true) {
                    // Each connection is read for exactly one request and then closed.
                    try (Socket socket = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
                        // The request line splits on spaces into method, target and protocol; the
                        // GET test's JSON has no spaces, so the target stays whole.
                        String[] requestLine = in.readLine().split(" ");
                        String token = null;
                        int length = 0;
                        // Headers end at the first empty line; matching is case-sensitive, and a
                        // request without Content-Length, such as a GET, is read with an empty
                        // body.
                        for (String header; !(header = in.readLine()).isEmpty(); ) {
                            if (header.startsWith("X-Token: ")) {
                                token = header.substring("X-Token: ".length());
                            } else if (header.startsWith("Content-Length: ")) {
                                length = Integer.parseInt(header.substring("Content-Length: ".length()));
                            }
                        }
                        // Content-Length counts bytes while this buffer counts chars; the bodies
                        // here are JSON or Base64 text, all ASCII, where the two match.
                        char[] body = new char[length];
                        // read can return fewer chars than asked, so the loop keeps reading until
                        // length chars are in.
                        for (int n = 0; n < length; ) {
                            n += in.read(body, n, length - n);
                        }
                        // Stored in the order method, target, X-Token, body, which the tests read
                        // as indexes 0 to 3.
                        requests.add(new String[]{requestLine[0], requestLine[1], token, new String(body)});
                        // A 200 with an empty body lets HttpURLConnection_Post take its HTTP_OK
                        // branch and finish reading.
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(UTF_8));
                    }
                }
            } catch (IOException closed) {
                // the test is over
            }
        }).start();
    }

    @After
    public void stopServer() throws IOException {
        // Closing the socket makes the pending accept throw, ending the server thread's loop.
        server.close();
    }

    private void start(String params) throws Exception {
        // An empty privacy call comes first; privacyNotAgreed_noLocationStarts shows that with
        // didNotAgree no location listener is registered.
        host.call(MODULE, "updateLocationPrivacy", "{}");
        host.call(MODULE, "startLocation", params);
    }

    /** The answer to the next fix, or null when none comes. */
    private JSONObject fix(double lat) throws Exception {
        // The answer count is taken before the fix, so the entry at index before is the one this
        // fix produced.
        final int before = host.answers.size();
        // Every fix uses longitude 120.5 and altitude 42.0, the values the tests check against.
        host.fix(lat, 120.5, 42.0, LocationManager.GPS_PROVIDER);
        return host.runUntil(() -> host.answers.size() > before, 2000) ? host.answers.get(before) : null;
    }

    private String[] request() throws InterruptedException {
        // Five seconds leaves the upload thread in IntervalService time to connect; null means no
        // request arrived.
        return requests.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void privacyNotAgreed_noLocationStarts() throws Exception {
        // No agreeing call comes first here, unlike start.
        host.call(MODULE, "updateLocationPrivacy", "{privacyAgree:'didNotAgree'}");
        host.call(MODULE, "startLocation", "{}");
        assertTrue(device.getLocationUpdateListeners().isEmpty());
        // No listener means no fix reaches the service, so no answer comes.
        assertNull(fix(30));
    }

    @Test
    public void startLocation_foregroundService_callsBackEachFix_noUrlUploadsNothing() throws Exception {
        // report.interval is 10 and accuracy device_sensors, which loctionMode maps to
        // Device_Sensors.
        start("{report:{interval:10, uid:'u1'}, accuracy:'device_sensors'}");
        // The 10 from report.interval must be stored as 10000 in set_interval, the preference that
        // getInterval reads in onCreate.
        assertEquals(10000, PreferenceManager.getDefaultSharedPreferences(app).getLong("set_interval", 0));
        IntervalService service = (IntervalService) host.service(IntervalService.class);
        // Id 110 and the uz_icon small icon both come from configForeground.
        assertEquals(110, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getResources().getIdentifier("uz_icon", "drawable", app.getPackageName()),
                shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        // getOption passes mSetInterval to the location option, so the GPS request interval
        // matches the stored 10000.
        assertEquals(10000, device.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        JSONObject answer = fix(30.25);
        assertTrue(answer.getBoolean("status"));
        assertEquals(30.25, answer.getJSONObject("loc").getDouble("lat"), 0);
        assertEquals(120.5, answer.getJSONObject("loc").getDouble("lon"), 0);
        assertEquals(42.0, answer.getDouble("altitude"), 0);
        assertTrue(answer.has("timestamp"));
        // The answer must carry no uid although report.uid is set, while the uploaded body does
        // carry it, as postUpload_sendsJsonAndHeaders checks.
        assertFalse(answer.has("uid"));
        // A second fix gets its own answer with the new latitude, so the callback is sent once per
        // fix.
        assertEquals(30.5, fix(30.5).getJSONObject("loc").getDouble("lat"), 0);
        // Without report.url, uploadLocation sends nothing, so no request reaches the server
        // within half a second.
        assertNull(requests.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void killedService_restartsWithItsStart() throws Exception {
        String params = "{report:{uid:'u1'}}";
        start(params);
        Intent intent = new Intent(app, IntervalService.class).putExtra("json", params);
        // onStartCommand is called here only to learn the restart mode that IntervalService
        // returns.
        int mode = host.service(IntervalService.class).onStartCommand(intent, 0, 99);
        // Stopping removes the first service's location listener, so any listener found afterwards
        // belongs to the new instance.
        host.call(MODULE, "stopLocation", "{}");
        // What the system hands the new instance of a killed service: its start in redeliver mode,
        // null in sticky mode.
        Robolectric.buildService(IntervalService.class).create().get()
                .onStartCommand(mode == Service.START_REDELIVER_INTENT ? intent : null, 0, 1);
        // Runs the zero-delay runnable that onStartCommand posted, which reaches initLocation
        // through ReportStep.
        shadowOf(Looper.getMainLooper()).idle();
        // A listener is registered only if the new instance got the json extra; a null intent
        // would fail in initParams.
        assertFalse(device.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void postUpload_sendsJsonAndHeaders() throws Exception {
        // Without aesKey the body is mRet's plain JSON, and each headerField entry is set as a
        // request header by parserHeaderField.
        start("{report:{url:'" + url + "', uid:'u1', headerField:{'X-Token':'t1'}}}");
        fix(30.25);
        String[] request = request();
        assertEquals("POST", request[0]);
        // X-Token was parsed by the server thread, so t1 arriving shows the header was sent.
        assertEquals("t1", request[2]);
        JSONObject body = new JSONObject(request[3]);
        assertEquals("u1", body.getString("uid"));
        assertEquals(30.25, body.getJSONObject("loc").getDouble("lat"), 0);
        assertEquals(42.0, body.getDouble("altitude"), 0);
        assertTrue(body.has("timestamp"));
    }

    @Test
    public void postUpload_withAesKey_sendsEncryptedBody() throws Exception {
        String key = "0123456789abcdef";
        start("{report:{url:'" + url + "', uid:'u1', aesKey:'" + key + "'}}");
        fix(30.25);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Same settings as AES.encrypt: the key's UTF-8 bytes, 16 here, so AES-128, in ECB mode
        // with PKCS5 padding.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
        // The body is Base64 text, so it is decoded before decryption.
        byte[] body = cipher.doFinal(Base64.decode(request()[3], Base64.DEFAULT));
        assertEquals("u1", new JSONObject(new String(body, UTF_8)).getString("uid"));
    }

    @Test
    public void otherType_getsUrlFollowedByJson() throws Exception {
        // Any type other than post takes the GET branch, which appends mRet's JSON directly to the
        // url; ending the url with ?data= makes the JSON the query.
        start("{report:{url:'" + url + "?data=', uid:'u1', type:'get'}}");
        fix(30.25);
        String[] request = request();
        assertEquals("GET", request[0]);
        // The JSON arrives unencoded, so cutting off the path and query name leaves text that
        // parses directly.
        JSONObject sent = new JSONObject(request[1].substring("/report?data=".length()));
        assertEquals("u1", sent.getString("uid"));
        assertEquals(30.25, sent.getJSONObject("loc").getDouble("lat"), 0);
    }

    @Test
    public void stopLocation_stopsServiceAndCallbacks() throws Exception {
        // A stop before any start is called on purpose; the test goes on only if it returns
        // normally.
        host.call(MODULE, "stopLocation", "{}");
        start("{}");
        IntervalService service = (IntervalService) host.service(IntervalService.class);
        fix(30.25);
        host.call(MODULE, "stopLocation", "{}");
        // After stop there is no running service, and stopForeground(true) in onDestroy has
        // removed the notification.
        assertNull(host.service(IntervalService.class));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(device.getLocationUpdateListeners().isEmpty());
        // No receivers remain, so the callback broadcast has nowhere to go, and a later fix gets
        // no answer.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertNull(fix(30.5));
    }

    @Test
    public void pageClose_unregistersReceiver() throws Exception {
        start("{}");
        // Closing the page must unregister the receiver the module registered on start, even with
        // location still running.
        host.close();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void setIntervalAndGeocode_storedInDefaultPreferences() throws Exception {
        UzAMapReportLoc module = (UzAMapReportLoc) host.module(MODULE);
        // setInterval stores its argument unchanged, unlike report.interval, which is multiplied
        // by 1000.
        module.setInterval(5000);
        module.setGeocode(true);
        assertEquals(5000, PreferenceManager.getDefaultSharedPreferences(app).getLong("set_interval", 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("set_geocode", false));
    }

    @Test
    public void wakerLock_holdsAndReleases() {
        WakerLock lock = new WakerLock();
        lock.init(app);
        lock.lock();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        lock.unLock();
        assertFalse(wakeLock.isHeld());
        lock.lock(1000);
        // lock(1000) is timed on the main looper: the lock is still held after 999 ms and released
        // at exactly 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(wakeLock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void rules_accuracyPicksProviders_intervalDefaultsTo30s() throws Exception {
        // Pairs of params and expected providers, following loctionMode: the default
        // hight_accuracy gets gps and network, battery_saving network only, and device_sensors or
        // any other value gps only.
        String[][] cases = {{"{}", "gps network"}, {"{accuracy:'battery_saving'}", "network"},
                {"{accuracy:'device_sensors'}", "gps"}, {"{accuracy:'other'}", "gps"}};
        for (String[] c : cases) {
            start(c[0]);
            String providers = "";
            for (String provider : new String[]{"gps", "network"}) {
                if (!device.getLocationRequests(provider).isEmpty()) {
                    providers += (providers.isEmpty() ? "" : " ") + provider;
                    // None of the cases sets report.interval, so each provider's interval is the
                    // default 30 s, stored as 30000.
                    assertEquals(30000, device.getLocationRequests(provider).get(0).getIntervalMillis());
                }
            }
            // Providers are joined in gps, network order, matching the expected strings; the
            // params serve as the failure message.
            assertEquals(c[0], c[1], providers);
            // Stopping ends this service, so the next case's start gets a new instance whose
            // getOption builds a fresh option.
            host.call(MODULE, "stopLocation", "{}");
        }
    }
}
