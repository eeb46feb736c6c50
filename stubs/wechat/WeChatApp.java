/*
 * Stand-in for the WeChat app, a host program that this machine lacks. It installs into
 * Robolectric's package manager a package com.tencent.mm signed with the certificate that the
 * WeChat SDK itself checks, read from the SDK, so that the SDK takes WeChat as installed.
 */
package wechat;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

public final class WeChatApp {

    public static void install() throws ReflectiveOperationException {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
