package com.xq.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

import wechat.WeChatApp;

/**
 * The app's start here: Robolectric starts MainActivity with the WeChat stand-in installed and hands
 * the plugin one call, -Daction=NAME -Dargs=JSON. A permission request is granted as a user would,
 * and the call handed again, as the JS does. Prints what went back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        WeChatApp.install();
        AppHost app = new AppHost();
        String action = System.getProperty("action", "Version"), args = System.getProperty("args", "[{}]");
        AppHost.Recorder call = app.call(action, args);
        PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            app.answer(asked, PackageManager.PERMISSION_GRANTED);
            call = action.equals("Permission") ? call : app.call(action, args);
        }
        long until = System.currentTimeMillis() + 3000;
        AppHost.await(() -> System.currentTimeMillis() > until ? "" : null);
        System.out.println("loaded into the WebView: " + app.lastUrl());
        System.out.println("error: " + call.error);
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + intent + " " + intent.getExtras());
        }
        app.server.stop(0);
    }
}
