/*
 * Drives the plugin through AppHost the way the page would. Each test builds a fresh activity and
 * local server, then hands an action either through the plugin manager or straight to the plugin.
 * Through the plugin manager (exec), the answer comes back as a javascript: URL that callback
 * reads. Straight to the plugin (call), the Recorder keeps the error. Tests then check what
 * reached the clipboard, the server, the gallery or the started intents. Storage is granted up
 * front where an action must run, and left ungranted where the request itself is checked; the
 * WeChat package is installed only after the not-installed answers are checked.
 */
package com.xq.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSystemClock;

import wechat.WeChatApp;

@RunWith(RobolectricTestRunner.class)
public class XQPluginTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * A new host per test from start(), so no activity, pending permission request or recorded
     * request carries over; stop() frees its server's port.
     */
    private AppHost app;

    @Before
    public void start() throws Exception {
        app = new AppHost();
    }

    @After
    public void stop() {
        app.server.stop(0);
    }

    /**
     * Grants at the application level before the action, unlike
     * permissionIsAskedForAndItsAnswerSent, which leaves storage ungranted to watch the request.
     */
    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    private static void assertStatus(JSONObject payload, String status, String info) throws Exception {
        assertEquals(status, payload.getString("status"));
        assertEquals(info, payload.getString("info"));
    }

    /**
     * Takes alternating keys and values and wraps them as a one-object JSON array, so args("text",
     * "a") gives [{"text":"a"}]. An odd count throws ArrayIndexOutOfBoundsException when reading
     * the last value.
     */
    private static String args(Object... pairs) throws Exception {
        JSONObject cfg = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            cfg.put((String) pairs[i], pairs[i + 1]);
        }
        return new JSONArray().put(cfg).toString();
    }

    @Test
    public void copyPutsEachTextOnTheClipboard() throws Exception {
        ClipboardManager clipboard = app.activity.getSystemService(ClipboardManager.class);
        for (String text : new String[]{"first", "第二"}) {
            app.exec("Copy", args("text", text));
            assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertStatus(app.callback("Copy_callback"), "10000", "");
        }
        // call hands back the Recorder, so errors are read without the WebView. An object with no
        // text and an array whose first item is a string both give the same error.
        assertEquals("JSON Exception", app.call("Copy", "[{}]").error);
        assertEquals("JSON Exception", app.call("Copy", "[\"text\"]").error);
    }

    @Test
    public void versionSendsTheManifestVersionName() throws Exception {
        app.exec("Version", "[{}]");
        assertEquals("1.0.0", app.callback("Version_callback").getString("data"));
    }

    @Test
    public void echoSendsItsGetToTheServer() throws Exception {
        // Points Http at this test's server so the GET lands in requests, which the server fills
        // on its own thread; await polls until the first entry appears.
        Http.ROOT = app.url("/");
        app.exec("Echo", "[{}]");
        assertEquals("GET /Api/Ad/clide?test=1", AppHost.await(() -> app.requests.isEmpty() ? null : app.requests.get(0)));
    }

    @Test
    public void permissionIsAskedForAndItsAnswerSent() throws Exception {
        WeChatApp.install();
        List<PermissionsRequest> asked = new ArrayList<>();
        for (String action : new String[]{"Save_image", "Wx_share", "Wx_multimage"}) {
            // Storage is not granted here, so each action stops at asking for it; one args object
            // carries keys for all three actions.
            app.exec(action, args("image_url", app.image("/a.png", 4, 4, 0xff0000), "type", "image", "image_list", "x", "description", "d"));
            PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
            // Each request must be a new object, showing that every action made its own request.
            assertFalse(asked.contains(request));
            assertEquals(STORAGE, request.requestedPermissions[0]);
            asked.add(request);
        }
        // Nothing ran past the request: no callback URL replaced the page, every started intent is
        // a permission request, and the server saw no download.
        assertTrue(app.lastUrl().endsWith("/index.html"));
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.getAction());
        }
        assertTrue(app.requests.isEmpty());
        // Answering the first request as granted sends Permission_callback with status 10000 and
        // empty info.
        app.answer(asked.get(0), PackageManager.PERMISSION_GRANTED);
        assertStatus(app.callback("Permission_callback"), "10000", "");

        // Android keeps one request pending for each activity: the next one comes from a new start.
        AppHost again = new AppHost();
        again.exec("Permission", "[{}]");
        again.answer(shadowOf(again.activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        assertStatus(again.callback("Permission_callback"), "10001", "获取权限失败");
        again.server.stop(0);
    }

    @Test
    public void saveImagePutsTheScaledPictureInTheGallery() throws Exception {
        grantStorage();
        app.exec("Save_image", args("image_url", ""));
        // After the sleep the page URL must be unchanged, since the main looper only runs inside
        // AppHost.await; callback then idles it and reads the answer.
        Thread.sleep(300);
        assertTrue("loaded off the UI thread", app.lastUrl().endsWith("/index.html"));
        assertStatus(app.callback("Save_image_callback"), "20001", "图片地址错误");

        // An 800x400 picture is expected back as 600x300. That matches scaleBitmap with a max of
        // 600: scale is min(1, 600/800) = 0.75, so 800*0.75 = 600 and 400*0.75 = 300.
        app.exec("Save_image", args("image_url", app.image("/big.png", 800, 400, 0xff0000)));
        assertStatus(app.callback("Save_image_callback"), "10000", "");
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("jzz_\\d+\\.jpg"));
        // The saved file must be the same path handed to the media scanner.
        assertEquals(saved[0].getAbsolutePath(), ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(600, picture.getWidth());
        assertEquals(300, picture.getHeight());
        // The centre pixel must still read red after JPEG compression, so the colour survived
        // scaling and saving.
        assertTrue(Color.red(picture.getPixel(300, 150)) > 200 && Color.green(picture.getPixel(300, 150)) < 50);
    }

    private Bundle startedInWeChat() throws Exception {
        // Waits until the activity has started an intent, checks that it targets the WeChat entry
        // activity, and returns its extras for the field checks. ShadowPendingIntent is cleared
        // before the next send.
        Intent started = AppHost.await(() -> shadowOf(app.activity).getNextStartedActivity());
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", started.getComponent().getClassName());
        ShadowPendingIntent.reset();
        return started.getExtras();
    }

    @Test
    public void wxShareSendsWebpagesAndImagesToWeChat() throws Exception {
        grantStorage();
        String picture = app.image("/share.png", 640, 480, 0x0000ff);
        String webpage = args("type", "webpageUrl", "scene", "0", "link", app.url("/page"), "title", "T", "description", "D", "image_url", picture);
        // Before install, the not-installed error is already in the Recorder when call returns.
        assertEquals("未安装微信", app.call("Wx_share", webpage).error);

        WeChatApp.install();
        app.exec("Wx_share", webpage);
        Bundle sent = startedInWeChat();
        assertEquals(2, sent.getInt("_wxapi_command_type"));
        assertEquals(0, sent.getInt("_wxapi_sendmessagetowx_req_scene"));
        assertEquals("T", sent.getString("_wxobject_title"));
        assertEquals("D", sent.getString("_wxobject_description"));
        assertEquals(app.url("/page"), sent.getString("_wxwebpageobject_webpageUrl"));
        byte[] thumb = sent.getByteArray("_wxobject_thumbdata");
        // The 640-wide picture arrives as a 320-wide thumbnail, while the image share below keeps
        // the full 640.
        assertEquals(320, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
        // The same webpage share without image_url must still reach WeChat with its title.
        app.exec("Wx_share", args("type", "webpageUrl", "scene", "0", "link", app.url("/page"), "title", "T", "description", "D"));
        assertEquals("T", startedInWeChat().getString("_wxobject_title"));

        app.exec("Wx_share", args("type", "image", "scene", "1", "image_url", picture));
        sent = startedInWeChat();
        assertEquals(1, sent.getInt("_wxapi_sendmessagetowx_req_scene"));
        byte[] image = sent.getByteArray("_wximageobject_imageData");
        assertEquals(640, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());

        AppHost.Recorder text = app.call("Wx_share", args("type", "text", "scene", "0"));
        // This error is set later, so await polls the volatile field until it is non-null.
        assertEquals("分享取消", AppHost.await(() -> text.error));
    }

    @Test
    public void wxAuthAsksWeChatForTheUserInfo() throws Exception {
        assertEquals("未安装微信", app.call("Wx_auth", "[{}]").error);
        WeChatApp.install();
        app.exec("Wx_auth", "[{}]");
        Bundle sent = startedInWeChat();
        assertEquals(1, sent.getInt("_wxapi_command_type"));
        assertEquals("snsapi_userinfo", sent.getString("_wxapi_sendauth_req_scope"));
        assertEquals("wechat", sent.getString("_wxapi_sendauth_req_state"));
    }

    @Test
    public void wxMultimageOpensTheTimelineWithTheDownloadedFiles() throws Exception {
        grantStorage();
        String list = app.image("/1.png", 3, 3, 0xff0000) + "," + app.image("/2.png", 5, 5, 0x00ff00) + "," + app.image("/3.png", 7, 7, 0x0000ff);
        String multimage = args("image_list", list, "description", "D");
        app.exec("Wx_multimage", multimage);
        // Before install nothing is started; this intent is looked for on the application, not the
        // activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        WeChatApp.install();
        app.exec("Wx_multimage", multimage);
        Intent started = AppHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", started.getComponent().getClassName());
        assertEquals("D", started.getStringExtra("Kdescription"));
        ArrayList<Uri> files = started.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, files.size());
        // Each file must hold the served PNG bytes unchanged and in the order given in image_list.
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(app.files.get("/" + (i + 1) + ".png"), Files.readAllBytes(new File(files.get(i).getPath()).toPath()));
        }
    }

    @Test
    public void alipayReportsAnUnpaidOrder() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        app.exec("Alipay", args("payinfo", "app_id=1&biz_content=%7B%7D&method=alipay.trade.app.pay"));
        // The answer comes through Alipay_callback with status 10001 and the unpaid text.
        assertStatus(app.callback("Alipay_callback"), "10001", "未支付");
    }
}
