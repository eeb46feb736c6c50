package com.xq.plugin;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Requests to the app's API server. Answers and failures are only logged.
 */
public class Http {

    private static final String TAG = "=======Http======";

    /**
     * The API server's root. Its address is not known here, so it points at this machine; the
     * system property api.root (or a test) sets it.
     */
    public static String ROOT = System.getProperty("api.root", "http://localhost:8080/");

    /**
     * GET ROOT + path + "?" + the URL-encoded params on a background thread.
     */
    public void getAsync(final String path, final Map<String, String> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder query = new StringBuilder();
                    for (Map.Entry<String, String> p : params.entrySet()) {
                        query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(p.getKey(), "UTF-8"))
                                .append("=").append(URLEncoder.encode(p.getValue(), "UTF-8"));
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(ROOT + path + "?" + query).openConnection();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder body = new StringBuilder();
                    for (String line; (line = reader.readLine()) != null; ) {
                        body.append(line);
                    }
                    reader.close();
                    Log.d(TAG, path + ": " + conn.getResponseCode() + " " + body);
                } catch (Exception e) {
                    Log.e(TAG, path + " failed", e);
                }
            }
        }).start();
    }
}
