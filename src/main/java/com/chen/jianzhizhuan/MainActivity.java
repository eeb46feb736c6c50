package com.chen.jianzhizhuan;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl comes from <content src> in res/xml/config.xml
        loadUrl(launchUrl);
    }
}
