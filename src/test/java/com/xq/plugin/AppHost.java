package com.xq.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.chen.jianzhizhuan.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * The app started as Android starts it, calls handed in as Cordova's bridge hands them, and a local
 * HTTP server that records each request and serves the pictures registered with image().
 */
class AppHost {

    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final CordovaWebView appView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
    final List<String> requests = new CopyOnWriteArrayList<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final HttpServer server;

    AppHost() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = files.getOrDefault(exchange.getRequestURI().getPath(), "ok".getBytes());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Serves a w x h PNG of one colour at path and returns its URL. */
    String image(String path, int w, int h, int rgb) throws IOException {
        BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                picture.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        files.put(path, png.toByteArray());
        return url(path);
    }

    void exec(String action, String args) {
        appView.getPluginManager().exec("XQPlugin", action, "XQPlugin" + action, args);
    }

    /** Hands the call to the host-made plugin with a CallbackContext that keeps the error sent. */
    Recorder call(String action, String args) throws Exception {
        Recorder recorder = new Recorder();
        appView.getPluginManager().getPlugin("XQPlugin").execute(action, args, recorder);
        return recorder;
    }

    class Recorder extends CallbackContext {
        volatile String error;

        Recorder() {
            super("XQPluginTest", appView);
        }

        @Override
        public void error(String message) {
            error = message;
        }
    }

    /** Answers a permission request as Android does. */
    void answer(PermissionsRequest request, int result) {
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    String lastUrl() {
        return shadowOf((WebView) appView.getEngine().getView()).getLastLoadedUrl();
    }

    private String taken;

    /** The payload of the next js_return to name, waited for. */
    JSONObject callback(String name) throws Exception {
        String prefix = "javascript:" + name + "(";
        // Each js_return loads a new String, so an equal payload sent again is another object.
        String url = taken = await(() -> lastUrl() != taken && lastUrl().startsWith(prefix) ? lastUrl() : null);
        return new JSONObject((String) new JSONTokener(url.substring(prefix.length(), url.length() - 1)).nextValue());
    }

    /** Runs the main looper until probe gives a value, for at most 10 s. */
    static <T> T await(Callable<T> probe) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        T value;
        while ((value = probe.call()) == null) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return value;
    }
}
