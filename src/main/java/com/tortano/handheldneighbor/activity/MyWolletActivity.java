/*
 * Shows a wallet web view from an SDK in one of two layouts, chosen by the "type" extra. Type 0
 * makes the wallet view the whole screen and hands it the "url" extra at once. Type 1 builds a 48
 * dp title bar with back, title and close texts above the view, asks ServerApi.fetchWebToken for a
 * token, and only on reply 169 hands over the "walletUrl" extra with the token appended. Both
 * layouts add the same JavaScript bridge and chrome client. Back presses, the back text and the
 * page's close call all go through exitWallet.
 */
package com.tortano.handheldneighbor.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;

/**
 * 钱包页面：type 为 0 时直接加载传入的 url；
 * type 为 1 时构建自定义标题栏，先获取 webToken 再加载钱包地址。
 */
public class MyWolletActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Created in onCreate for type 0 or 1; for any other type no content view is set and this
     * stays null.
     */
    private com.jrmf360.dbo.sdk.b walletView;
    TextView titleView;
    TextView backButton;
    TextView closeButton;


    /**
     * Runs on the main thread because it is built there. Message 169 carries the token as a
     * String, and 170 carries an error text shown as a toast.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 169:
                    String token = (String) msg.obj;
                    String url = getIntent().getStringExtra("walletUrl");
                    // The token is appended as the only query parameter: walletUrl "wallet" and
                    // token "abc" give "wallet?webToken=abc". It is not URL-encoded.
                    String tokenUrl = url + "?webToken=" + token;
                    LogUtils.logObject(this, "url == " + tokenUrl);
                    loadUrl(tokenUrl);
                    break;
                case 170:

                    ToastUtils.getInstance(MyWolletActivity.this).showToast((String)msg.obj);
                    break;
            }
        }
    };

    /**
     * Multiplies by the display density and adds 0.5 so the cast rounds to the nearest pixel: 9 dp
     * at density 1.5 gives 13.5 + 0.5 = 14 px.
     */
    private int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void loadUrl(String url) {
        walletView.a(url);
    }

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before any content view is set, so it runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        int type = getIntent().getIntExtra("type", 0);
        if (type == 0){//原版钱包软件
            walletView = new com.jrmf360.dbo.sdk.b(this);
            walletView.getWebView().addJavascriptInterface(new WalletJsBridge(), "js2java_android");
            walletView.getWebView().setWebChromeClient(new WalletChromeClient());
            setContentView(walletView);
            loadUrl(getIntent().getStringExtra("url"));
        }else if (type == 1){//用户自定义内嵌钱包
            LinearLayout containerLayout = new LinearLayout(this);
            setContentView(containerLayout);
            containerLayout.setOrientation(LinearLayout.VERTICAL);
            containerLayout.setBackgroundColor(Color.parseColor("#ffffff"));

            //构建钱包标题过程--------start
            LinearLayout titleLayout = new LinearLayout(this);
            // The bar is a fixed 48 dp high; the title's weight of 1 makes it take all the width
            // the two texts leave.
            titleLayout.setBackgroundColor(getResources().getColor(R.color.blue_shen));
            titleLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(48));
            titleLayout.setLayoutParams(layoutParams);
            containerLayout.addView(titleLayout);

            backButton = new TextView(this);
            backButton.setText("返回");
            // Sizes are given in pixels from dpToPx, so these texts do not follow the user's font
            // scale setting.
            backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,dpToPx(16));
            backButton.setGravity(Gravity.CENTER_VERTICAL);
            backButton.setTextColor(Color.parseColor("#FFFFFF"));
            backButton.setPadding(dpToPx(9), dpToPx(0), dpToPx(9), dpToPx(0));

            LinearLayout.LayoutParams backButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            backButton.setLayoutParams(backButtonLayoutParams);

            titleView = new TextView(this);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,dpToPx(18));
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(Color.parseColor("#FFFFFF"));
            titleView.setPadding(dpToPx(9), dpToPx(0), dpToPx(9), dpToPx(0));

            LinearLayout.LayoutParams titleViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT,1);
            titleView.setLayoutParams(titleViewLayoutParams);

            closeButton = new TextView(this);
            closeButton.setText("关闭");
            closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,dpToPx(16));
            closeButton.setGravity(Gravity.CENTER_VERTICAL);
            closeButton.setTextColor(Color.parseColor("#FFFFFF"));
            closeButton.setPadding(dpToPx(9), dpToPx(0), dpToPx(9), dpToPx(0));

            LinearLayout.LayoutParams closeButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            closeButtonLayoutParams.gravity = Gravity.CENTER;
            closeButton.setLayoutParams(closeButtonLayoutParams);

            titleLayout.addView(backButton);
            titleLayout.addView(titleView);
            titleLayout.addView(closeButton);
            //构建钱包标题过程--------end
            walletView = new com.jrmf360.dbo.sdk.b(this);
            walletView.getWebView().addJavascriptInterface(new WalletJsBridge(), "js2java_android");
            walletView.getWebView().setWebChromeClient(new WalletChromeClient());
            containerLayout.addView(walletView);

            backButton.setOnClickListener(this);
            closeButton.setOnClickListener(this);
            // Nothing is handed to the wallet view until the token arrives in message 169; a 170
            // reply only shows a toast.
            ServerApi.fetchWebToken(MyWolletActivity.this, handler);// 获取wallettoken
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down half of a back press calls exitWallet, so one press does not act
        // twice.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            exitWallet();
        }
        // Back is consumed here; other keys (volume and the like) get their default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        // Back goes through exitWallet, while close finishes the activity at once.
        if (view == backButton) {
            exitWallet();
        }else if (view == closeButton){
            finish();
        }
    }

    /**
     * @category 退出钱包界面
     */
    private void exitWallet() {
        // When the wallet view's b check returns true for this activity, its a method is called
        // and the activity stays open; otherwise the activity finishes.
        if (walletView.b(this)) {
            walletView.a(this);
        } else {
            finish();
        }
    }

    class WalletChromeClient extends WebChromeClient {

        /**
         * These overrides only pass on to the default behaviour; onReceivedTitle is the only one
         * that adds anything.
         */
        @Deprecated
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            super.onConsoleMessage(message, lineNumber, sourceID);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // titleView exists only in type 1, so in type 0 page titles are ignored. Empty titles
            // are skipped too, keeping the previous text.
            if (titleView != null && title != null && title.length() > 0) {
                titleView.setText(title);
            }
            super.onReceivedTitle(view, title);
        }

    }

    /**
     * @category SDK内部web页面通知Android app事件  --->通知结束SDK事件
     */
    class WalletJsBridge {

        /**
         * Page script calls this as js2java_android.h5_2_close(). Bridge methods run off the main
         * thread, so the exit is posted to the web view and runs on the UI thread, where views may
         * be touched.
         */
        @JavascriptInterface
        public void h5_2_close() {
            walletView.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    exitWallet();
                }
            });
        }
    }
}
