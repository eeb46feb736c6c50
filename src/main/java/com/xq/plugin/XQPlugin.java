/*
 * A Cordova plugin that maps JavaScript actions onto native features: Alipay payment, WeChat share
 * and login, multi-image timeline sharing, clipboard copy, saving an image to the gallery, reading
 * the app version and runtime permission checks. Each call passes through execute, which records
 * the latest callback context and web view in static fields and then hands the first argument
 * object to a handler. Most handlers report back by running a named global JavaScript function
 * through js_return on the UI thread rather than through the CallbackContext, which is used mainly
 * for errors. Slow work such as payment and image download runs on Cordova's thread pool.
 * Storage-dependent actions only request the permission when it is missing, so the page must wait
 * for Permission_callback and then call again.
 */
package com.xq.plugin;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XQPlugin extends CordovaPlugin {

    private String TAG = "=======XQPlugin======";

    /**
     * Overwritten on every execute call, so it always refers to the most recent request, not to
     * the one a pending operation started with.
     */
    public static CallbackContext currentCallbackContext;
    /**
     * Read by the static js_return; it stays null until execute has run once, so js_return must
     * not be called before then.
     */
    public static CordovaWebView currentWebview;
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    /**
     * Recreated and re-registered by each wx_share or wx_auth call; the share worker thread reads
     * it later, so a second call can replace it while a share is still being sent.
     */
    private IWXAPI wx_api;

    /**
     * Returns true for every action, including names not listed in the switch, which do nothing
     * and never answer the caller.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "action:" + action);
        // Stored before parsing so that later callbacks, including permission results, reach the
        // page that made this call.
        currentCallbackContext = callbackContext;
        currentWebview = webView;
        try {
            // Each action expects a JSON object as its first argument; a missing or non-object
            // argument throws here and is reported below.
            JSONObject cfg = args.getJSONObject(0);
            Log.d(TAG, "cfg:" + cfg.toString());
            switch (action) {
                case "Echo":
                    test(cfg, callbackContext);
                    break;
                case "Permission":
                    // Nothing is sent to JavaScript if the permission is already granted, because
                    // request_permission does nothing in that case.
                    request_permission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;
                case "Alipay":
                    alipay(cfg, callbackContext);
                    break;
                case "Wx_share":
                    // Without storage permission only the request is made; the share is not
                    // queued, so JS must retry after Permission_callback reports 10000.
                    if (!has_permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        request_permission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {
                        wx_share(cfg, callbackContext);
                    }

                    break;
                case "Wx_multimage":
                    if (!has_permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        request_permission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {
                        wx_multimage(cfg, callbackContext);
                    }

                    break;
                case "Copy":
                    copy(cfg, callbackContext);
                    break;
                case "Save_image":
                    if (!has_permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        request_permission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {
                        save_image(cfg, callbackContext);
                    }
                    break;
                case "Version":
                    version(cfg, callbackContext);
                    break;

                case "Wx_auth":
                    wx_auth(cfg, callbackContext);
                    break;

            }
        } catch (JSONException e) {
            // Also catches JSONExceptions thrown by handlers called on this thread, such as copy
            // with no "text" key.
            callbackContext.error("JSON Exception");
        }
        // Returning true tells Cordova the action was handled, even when its result arrives later
        // or not at all.
        return true;
    }

    /**
     * 测试
     *
     * @param t
     * @param callback
     */
    public void test(JSONObject t, final CallbackContext callback) {
        // Sends a one-entry map {test=1} to a relative path through Http.getAsync; the callback is
        // never used, so Echo gives JavaScript no reply.
        Http http = new Http();
        HashMap<String, String> params = new HashMap<>();
        params.put("test", "1");
        http.getAsync("Api/Ad/clide", params);
    }

    /**
     * 请求权限
     */
    public void request_permission(String permission) {
        // Uses request code 0; onRequestPermissionResult ignores the code, so every request shares
        // one result handler.
        if (!this.has_permission(permission)) {
            cordova.requestPermission(this, 0, permission);
        }
    }

    /**
     * 判断是否有某项权限
     */
    public boolean has_permission(String permission) {
        // 6.0才用动态权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return cordova.hasPermission(permission);
        } else {
            // Below API 23 permissions are granted at install time, so they are treated as held.
            return true;
        }
    }

    /**
     * Sends one Permission_callback per entry in grantResults, so a single-permission request
     * yields exactly one call, with status 10001 if denied and 10000 if granted.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // An empty grantResults array, which Android can deliver when a request is interrupted,
        // produces no callback at all.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            js_return("Permission_callback", "", "获取权限失败", "10001");
                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });

            } else {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            js_return("Permission_callback", "", "", "10000");
                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });
            }
        }
    }

    /**
     * 支付宝支付
     *
     * @param t
     * @param callback
     */
    private void alipay(JSONObject t, final CallbackContext callback) {
        // optString yields an empty string when "payinfo" is missing, and that value is still
        // passed to payV2.
        final String payInfo = t.optString("payinfo");
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(cordova.getActivity());

                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(payInfo, true);
                Log.i(TAG, result.toString());

                // Stays empty if the result has no resultStatus key, which then falls into the
                // failure branch.
                String ali_resultStatus = "";
                for (String key : result.keySet()) {
                    if (TextUtils.equals(key, "resultStatus")) {
                        ali_resultStatus = result.get(key);
                    }
                    if (TextUtils.equals(key, "memo")) {
                        String ali_memo = result.get(key);
                        Log.d(TAG, ali_memo);
                    }
                }

                // Only "9000" counts as paid; any other code, for example "6001", sends status
                // 10001 with the text 未支付.
                if (TextUtils.equals(ali_resultStatus, "9000")) {
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                js_return("Alipay_callback", "", "", "10000");
                            } catch (JSONException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    });


                } else {
                    // 判断resultStatus 为非"9000"则代表可能支付失败
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                js_return("Alipay_callback", "", "未支付", "10001");
                            } catch (JSONException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 微信分享
     *
     * @param t
     * @param callback
     */
    private void wx_share(final JSONObject t, final CallbackContext callback) throws JSONException {
        // The API object is rebuilt on every share; registerApp must run before isWXAppInstalled
        // and sendReq use it.
        wx_api = WXAPIFactory.createWXAPI(cordova.getActivity(), WX_APP_ID, true);
        wx_api.registerApp(WX_APP_ID);

        if (!wx_api.isWXAppInstalled()) {
            callback.error("未安装微信");
        } else {
            final SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as a per-request transaction id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            // Scene "0" selects a chat session; "1" or any other value selects the timeline. With
            // no "scene" key, the request keeps whatever default the SDK class sets.
            if (t.has("scene")) {
                switch (t.getString("scene")) {
                    case "0":
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        break;
                    case "1":
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        break;
                    default:
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        break;
                }
            }

            // When "type" is absent, no message is built, nothing is sent and the caller gets no
            // callback.
            if (t.has("type")) {

                // Bitmaps are loaded from URLs inside this task, so that work happens off the UI
                // thread.
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Now, we only share url or image
                        try {
                            switch (t.getString("type")) {
                                case "webpageUrl":
                                    String image_url = t.optString("image_url");
                                    String link = t.optString("link");
                                    // getString throws if "title" or "description" is missing; the
                                    // exception is only logged and the request still goes on to
                                    // sendReq.
                                    String title = t.getString("title");
                                    String description = t.getString("description");
                                    // 初始化一个WXWebpageObject，填写url
                                    WXWebpageObject webpage = new WXWebpageObject();
                                    webpage.webpageUrl = link;
                                    // 用WXWebpageObject对象初始化一个WXMediaMessage对象
                                    WXMediaMessage msg = new WXMediaMessage(webpage);
                                    msg.title = title;
                                    msg.description = description;
                                    // The thumbnail is requested at 320 while the full image below
                                    // uses 0; both values are passed straight to Util.getBitmap.
                                    Bitmap imageBitmap = Util.getBitmap(cordova.getContext(), image_url, 320);
                                    msg.setThumbImage(imageBitmap);
                                    // The bitmap is recycled right after setThumbImage, so nothing
                                    // after this point may read imageBitmap. Without image_url there
                                    // is none, and the page is shared without a thumbnail.
                                    if (imageBitmap != null) {
                                        imageBitmap.recycle();
                                    }

                                    req.message = msg;
                                    break;
                                case "image":
                                    String image_url2 = t.optString("image_url");
                                    // The full bitmap is wrapped by WXImageObject and also scaled
                                    // to 300 for the thumbnail before it is recycled on the next
                                    // lines.
                                    Bitmap bmp = Util.getBitmap(cordova.getContext(), image_url2, 0);
                                    // 初始化 WXImageObject 和 WXMediaMessage 对象
                                    WXImageObject imgObj = new WXImageObject(bmp);
                                    Bitmap thumbBmp = Util.scaleBitmap(bmp, 300);
                                    WXMediaMessage msg2 = new WXMediaMessage();
                                    msg2.mediaObject = imgObj;
                                    msg2.setThumbImage(thumbBmp);
                                    bmp.recycle();

                                    req.message = msg2;
                                    break;
                                case "text":
                                    // The "text" case reads image_list but builds no message, so
                                    // req.message stays unset for this type.
                                    String image_list = t.optString("image_list");

                                    break;
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to build sharing message.", e);
                        }
                        // A successful send only logs; no JavaScript callback follows. Only a
                        // false return reaches JavaScript, as the error 分享取消.
                        if (wx_api.sendReq(req)) {
                            Log.i(TAG, "Message has been sent successfully.");
                        } else {
                            Log.i(TAG, "Message has been sent unsuccessfully.");
                            callback.error("分享取消");
                        }
                    }
                });
            }
        }
    }

    /**
     * 微信多图分享
     *
     * @param t
     * @param callback
     * @throws JSONException
     */
    private void wx_multimage(JSONObject t, final CallbackContext callback) throws JSONException {
        try {
            // Throws when the WeChat package is absent. The method then reports the error to JS
            // and returns.
            cordova.getActivity().getPackageManager().getPackageInfo("com.tencent.mm", 0);
        } catch (Exception e) {
            // 手机未安装微信
            e.printStackTrace();
            callback.error("未安装微信");
            return;
        }
        // getString throws if "description" or "image_list" is missing, and the error reaches
        // execute's catch.
        final String description = t.getString("description");
        // At most the first 9 entries are kept. For example, "a,b,c,d,e,f,g,h,i,j" gives 9
        // entries, the last being "i". An empty string gives one empty entry.
        final String[] all_urls = t.getString("image_list").split(",");
        final String[] url_list = Arrays.copyOf(all_urls, Math.min(all_urls.length, 9));
        // This branch is reached when image_list contains only commas; for example ",," splits to
        // an empty array because trailing empty strings are dropped.
        if (url_list.length == 0) {
            callback.error("图片不存在");
        } else {
            // Every image is downloaded in sequence before the share screen opens, so this runs on
            // the thread pool.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Uri> uri_List = new ArrayList<Uri>();
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    builder.detectFileUriExposure();
                    for (String v : url_list) {
                        File file = Util.downloadAndCacheFile(cordova.getActivity().getApplicationContext(), v);
                        Uri uri = Uri.fromFile(file);
                        uri_List.add(uri);
                        Log.d(TAG, uri.toString());
                    }
                    Intent intent = new Intent();
                    // Targets WeChat's timeline share screen directly, so no chooser is shown.
                    intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("image/*");
                    // Needed because the activity is started from the application context, which
                    // has no task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Intent.EXTRA_STREAM, uri_List);
                    intent.putExtra("Kdescription", description);
                    cordova.getActivity().getApplicationContext().startActivity(intent);
                }
            });
        }
    }

    /**
     * 复制文字
     *
     * @param t
     * @param callback
     */
    private void copy(JSONObject t, final CallbackContext callback) throws JSONException {
        // Runs on the thread that called execute; a missing "text" key throws before the clipboard
        // is touched.
        String text = t.getString("text");
        ClipData clip = ClipData.newPlainText("XQPlugin", text);
        ClipboardManager clipboard = (ClipboardManager) cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
        // The success callback is posted to the UI thread because js_return loads a URL in the web
        // view.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    js_return("Copy_callback", "", "", "10000");
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    /**
     * save image
     *
     * @param t
     * @param callback
     * @throws JSONException
     */
    private void save_image(JSONObject t, final CallbackContext callback) throws JSONException {
        final String image_url = t.getString("image_url");

        // The download and gallery write run on the thread pool; the result goes back to
        // JavaScript on the UI thread.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, image_url);
                // An empty image_url gets status 20001 with the message 图片地址错误; a missing key has
                // already thrown before this point.
                if (image_url.isEmpty()) {
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                js_return("Save_image_callback", "", "图片地址错误", "20001");
                            } catch (JSONException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    });
                } else {
                    // The bitmap is passed with size argument 600 and saved under a name made from
                    // "jzz_" and the current time in milliseconds, for example jzz_1700000000000.
                    Bitmap image = Util.getBitmap(cordova.getContext(), image_url, 600);
                    Util.saveBmp2Gallery(cordova.getContext(), image, "jzz_" + System.currentTimeMillis());
                    // Status 10000 is sent once saveBmp2Gallery returns; no result from the save
                    // is read here.
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                js_return("Save_image_callback", "", "", "10000");
                            } catch (JSONException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 获取版本
     *
     * @param t
     * @param callback
     * @throws JSONException
     */
    private void version(JSONObject t, final CallbackContext callback) throws JSONException {
        try {
            PackageManager pm = cordova.getContext().getPackageManager();
            // Looks up this app's own package, so versionName comes from the running build, for
            // example "1.2.0", and is sent as the data field.
            PackageInfo pi = pm.getPackageInfo(cordova.getContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);
            final String version_name = pi.versionName;

            Log.d(TAG, version_name);
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        js_return("Version_callback", version_name, "", "10000");
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            });

        } catch (Exception e) {
            // A lookup failure is only printed, and JavaScript receives neither a callback nor an
            // error.
            e.printStackTrace();
        }
    }

    /**
     * 微信授权
     *
     * @param t
     * @param callback
     */
    private void wx_auth(JSONObject t, final CallbackContext callback) {
        // Creates and registers a fresh API object, as wx_share does, before checking that WeChat
        // is installed.
        wx_api = WXAPIFactory.createWXAPI(cordova.getActivity(), WX_APP_ID, true);
        wx_api.registerApp(WX_APP_ID);

        if (!wx_api.isWXAppInstalled()) {
            callback.error("未安装微信");
        } else {

            final SendAuth.Req req = new SendAuth.Req();
            // snsapi_userinfo asks for access to the user's profile, and the state value "wechat"
            // is returned with WeChat's reply so it can be matched to this request.
            req.scope = "snsapi_userinfo";
            req.state = "wechat";
            // Only a failed send reaches JavaScript, as 打开微信失败; a successful send is just logged
            // here.
            if (wx_api.sendReq(req)) {
                Log.i(TAG, "Auth request has been sent successfully.");
            } else {
                Log.i(TAG, "Auth request has been sent unsuccessfully.");
                callback.error("打开微信失败");
            }
        }
    }

    /****************************************** 辅助函数 ******************************************/
    /*
     * 通过webview返回数据
     */
    public static void js_return(String func, String data, String info, String status) throws JSONException {
        // The status codes used in this class are 10000 for success, 10001 for failure or denial,
        // and 20001 for an empty image URL.
        JSONObject json = new JSONObject();
        json.put("info", info);
        json.put("status", status);
        json.put("data", data);
        // The payload is turned into text and then quoted again below, so the JavaScript function
        // receives a JSON string that it must parse, not an object.
        String json_text = json.toString();
        // 以转义后的字符串字面量传入，防止数据中的引号破坏脚本
        currentWebview.loadUrl("javascript:" + func + "(" + JSONObject.quote(json_text) + ")");
    }

    /**
     * 获取当前的CallbackContext
     *
     * @return
     */
    public static CallbackContext getCurrentCallbackContext() {
        // Returns whichever context the latest execute stored, which can differ from the one a
        // slower operation began with.
        return currentCallbackContext;
    }
}
