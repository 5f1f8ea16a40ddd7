// The example host: does the APICloud engine's part (creates modules, calls their jsmethods, hands
// their answers to the page, cleans them when the page closes) and the OS's part (runs the
// services they start and stop, delivers location fixes) under Robolectric, and no more.
// Run: mvn -q test -Dtest=ModuleHost -Dcalls=FILE, one step a line:
//   <module class> <method> <JSON params>    calls jsmethod_<method>, prints each answer "<method> <JSON>"
//   fix <lat> <lon> <altitude> [provider]    hands one fix to the device (gps when no provider)
package com.uzmap.pkg.uzcore.uzmodule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;

import com.uzmap.pkg.uzcore.UZWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ModuleHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, UZModule> modules = new LinkedHashMap<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** Every answer that the modules sent, in order. */
    public final List<JSONObject> answers = Collections.synchronizedList(new ArrayList<JSONObject>());

    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] words = line.trim().split("\\s+", 3);
            final int before = answers.size();
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            } else if (words[0].equals("fix")) {
                String[] f = line.trim().split("\\s+");
                fix(Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]),
                        f.length > 4 ? f[4] : LocationManager.GPS_PROVIDER);
            } else {
                call(words[0], words[1], words.length > 2 ? words[2] : "{}");
            }
            runUntil(() -> answers.size() > before, 3000);
        }
        close();
    }

    /** The page's instance of the module class, created on first use as the engine does. */
    public UZModule module(String className) throws Exception {
        if (!modules.containsKey(className)) {
            modules.put(className, (UZModule) Class.forName(className).getConstructor(UZWebView.class)
                    .newInstance(new UZWebView(app)));
        }
        return modules.get(className);
    }

    /** Calls jsmethod_method of the module with the params; answers are printed and kept. */
    public void call(String className, final String method, String params) throws Exception {
        call(className, method, params, (ret, delete) -> {
            System.out.println(method + " " + ret);
            answers.add(ret);
        });
    }

    /** Calls jsmethod_method of the module with the params; answers go to callback alone. */
    public void call(String className, String method, String params, UZModuleContext.Callback callback) throws Exception {
        UZModule module = module(className);
        UZModuleContext context = new UZModuleContext(new JSONObject(params), callback);
        module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        runOs();
    }

    /** Hands the provider's next fix to the device, once the longest interval asked for has passed. */
    public void fix(double lat, double lon, double altitude, String provider) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long interval = 0;
        for (LocationRequest request : shadowOf(manager).getLocationRequests(provider)) {
            interval = Math.max(interval, request.getIntervalMillis());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(interval));
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(altitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        runOs();
    }

    /** Runs the OS's part until done says so, or ms have passed; false on time out. */
    public boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            runOs();
        }
        return true;
    }

    /** Starts and stops the services that were asked for, and runs the main looper. */
    public void runOs() {
        ShadowApplication os = shadowOf(app);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = os.getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = services.get(intent.getComponent());
            if (service == null) {
                service = Robolectric.buildService(serviceClass(intent), intent).create();
                services.put(intent.getComponent(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = os.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent());
            if (service != null) {
                service.destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The running instance of a service, or null. */
    public Service service(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> service = services.get(new ComponentName(app, serviceClass));
        return service == null ? null : service.get();
    }

    /** Closes the page: onClean on each module. */
    public void close() {
        for (UZModule module : modules.values()) {
            module.onClean();
        }
        runOs();
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
