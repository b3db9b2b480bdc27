// Stand-in for the jrmf360 wallet SDK's web view (outside code not available; named as
// MyWolletActivity calls it): a FrameLayout holding the WebView that shows the wallet pages.
package com.jrmf360.dbo.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class b extends FrameLayout {

    private final WebView webView;

    /** Pages run their scripts (the app's js2java_android bridge) and open inside the view. */
    @SuppressLint("SetJavaScriptEnabled")
    public b(Context context) {
        super(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public WebView getWebView() {
        return webView;
    }

    /** Loads url. */
    public void a(String url) {
        webView.loadUrl(url);
    }

    /** Whether the wallet has an earlier page to go back to. */
    public boolean b(Activity activity) {
        return webView.canGoBack();
    }

    /** Goes back one page. */
    public void a(Activity activity) {
        webView.goBack();
    }
}
