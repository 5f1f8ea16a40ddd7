// Stand-in for a volley wrapper that no registry serves: GETs a url on a worker thread and
// reports to the listener on the main thread.
package com.android.volley.manager;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs each GET on a new thread with HttpURLConnection and posts the outcome to the main looper,
 * so the listener's success or error callback runs only when that looper runs. Codes 1 to 399 go
 * to onSuccess. Anything else goes to onError, including -1 with the exception text when the
 * request throws.
 */
public class RequestManager {

    public interface RequestListener {
        void onRequest();

        void onSuccess(String url, Map<String, String> headers, String response, int responseCode);

        void onError(String url, String error, int responseCode);
    }

    private static final RequestManager INSTANCE = new RequestManager();
    private final Handler mMain = new Handler(Looper.getMainLooper());

    public static RequestManager getInstance() {
        return INSTANCE;
    }

    /** GETs the url as given; actionId tells the caller's requests apart and is not sent. */
    public void get(final String url, final RequestListener listener, int actionId) {
        listener.onRequest();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                String body;
                final Map<String, String> headers = new HashMap<>();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    code = connection.getResponseCode();
                    for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
                        if (e.getKey() != null) {
                            headers.put(e.getKey(), e.getValue().get(0));
                        }
                    }
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    body = e.toString();
                }
                final int responseCode = code;
                final String response = body;
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        if (responseCode > 0 && responseCode < 400) {
                            listener.onSuccess(url, headers, response, responseCode);
                        } else {
                            listener.onError(url, response, responseCode);
                        }
                    }
                });
            }
        }).start();
    }
}
