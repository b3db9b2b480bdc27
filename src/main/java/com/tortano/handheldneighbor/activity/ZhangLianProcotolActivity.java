/*
 * Shows the registration and use agreement. The title bar hides its icons and shows a back label
 * and the agreement title, the WebView loads a bundled HTML asset, and tapping the back image
 * finishes the activity.
 */
package com.tortano.handheldneighbor.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.blzx.luoanda.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_zhanglian_procotol)
public class ZhangLianProcotolActivity extends BaseActivity{

    @ViewInject(R.id.wv_procotol)
    WebView webView;

    @Event(R.id.iv_back_procotol)
    private void goBack(View view){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleIcons();
        // Relies on BaseActivity.onCreate having injected these title views.
        leftText.setText("返回");
        centerText.setText(getString(R.string.app_register_and_use_procotol));
        rightText.setText("");
        webView.loadUrl("file:///android_asset/ZLAgreement.html");
    }

}
