package com.tortano.handheldneighbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jrmf360.dbo.sdk.b;
import com.tortano.handheldneighbor.activity.ErrorActivity;
import com.tortano.handheldneighbor.activity.MyWolletActivity;
import com.tortano.handheldneighbor.activity.PhotosActivity;
import com.tortano.handheldneighbor.activity.WebActivity;
import com.tortano.handheldneighbor.api.ServerApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;

import server.StandInServer;
import start.Host;

/** The wallet, the web page, the error screen, the photo viewer and the error log. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static final String WALLET = "http://127.0.0.1:18080/wallet";

    @Test
    public void walletTypeOneLoadsWithAWebTokenShowsTheTitleBacksThroughThePageAndCloses() throws Exception {
        Host host = Support.loggedIn(Support.newUser("abc123"), "abc123");
        Activity main = host.top();
        Activity wallet = host.start(new Intent(host.app, MyWolletActivity.class).putExtra("type", 1)
                .putExtra("walletUrl", WALLET), null);
        WebView page = page(wallet);
        ShadowWebView web = shadowOf(page);
        // The page loads only after the app has fetched a token from the server, so the URL is
        // polled for up to ten seconds.
        host.waitUntil(() -> web.getLastLoadedUrl() != null, 10000);
        // The URL must be the base followed by exactly one webToken parameter of 32 lowercase hex
        // digits.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().matches(WALLET + "\\?webToken=[0-9a-f]{32}"));

        // The page's chrome client hands the title to the bar, where it sits between the two side
        // texts.
        web.getWebChromeClient().onReceivedTitle(page, "我的钱包");
        assertEquals(Arrays.asList("返回", "我的钱包", "关闭"), host.texts());

        // Two history entries let the WebView go back, so the first back steps back in the page
        // and the wallet stays on top.
        web.pushEntryToHistory(web.getLastLoadedUrl());
        web.pushEntryToHistory(WALLET + "/bills");
        host.back();
        assertSame(wallet, host.top());
        assertEquals(1, web.getGoBackInvocations());
        // The second back leaves the wallet for the main screen.
        host.back();
        assertSame(main, host.top());

        // A second wallet with history again; its close text leaves at once, unlike back.
        wallet = host.start(new Intent(host.app, MyWolletActivity.class).putExtra("type", 1)
                .putExtra("walletUrl", WALLET), null);
        ShadowWebView again = shadowOf(page(wallet));
        again.pushEntryToHistory(WALLET);
        again.pushEntryToHistory(WALLET + "/bills");
        clickText(host, "关闭");
        assertSame(main, host.top());
    }

    @Test
    public void walletTypeZeroLoadsTheUrlAndThePagesCloseCallLeaves() throws Exception {
        Host host = Support.host();
        // With no type extra, the url extra is loaded exactly as given, with no token appended.
        Activity wallet = host.start(new Intent(host.app, MyWolletActivity.class).putExtra("url", WALLET + "/red"), null);
        ShadowWebView web = shadowOf(page(wallet));
        assertEquals(WALLET + "/red", web.getLastLoadedUrl());

        // The bridge object the page's script sees under this name; its close method is looked up
        // and called by reflection, as the script would call it.
        Object bridge = web.getJavascriptInterface("js2java_android");
        java.lang.reflect.Method close = bridge.getClass().getMethod("h5_2_close");
        close.setAccessible(true);
        // The call runs off the main thread, as WebView bridge calls do; the idle afterwards lets
        // whatever it posts to the main looper run before the check.
        Thread js = new Thread(() -> {
            try {
                close.invoke(bridge);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        js.start();
        js.join();
        host.idle(100);
        assertTrue(wallet.isFinishing());
    }

    @Test
    public void walletShowsWhyTheTokenCannotBeHad() {
        Host host = Support.host();
        StandInServer.stop(); // no server to answer; it starts afresh for the tests after
        try {
            host.start(new Intent(host.app, MyWolletActivity.class).putExtra("type", 1).putExtra("walletUrl", WALLET), null);
            // With no server the token request fails, and the app toasts its connection-failure
            // string.
            host.waitUntil(() -> Support.toast() != null, 10000);
            assertEquals(host.app.getString(com.blzx.luoanda.R.string.server_conn_failure), Support.toast());
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void webPageLoadsItsUrlAndBackLeaves() {
        Host host = Support.host();
        Activity web = host.start(new Intent(host.app, WebActivity.class).putExtra("url", WALLET + "/news"), null);
        // The view is looked up by its id name on the top screen.
        assertEquals(WALLET + "/news", shadowOf((WebView) host.view("wv_web")).getLastLoadedUrl());
        host.back();
        // Back destroys the page screen, not just finishes it.
        assertTrue(web.isDestroyed());
    }

    @Test
    public void errorScreenShowsTheMessageOrTheLayoutsTextAndBackLeaves() {
        Host host = Support.host();
        // With no msg extra, the third text is the layout's own default.
        Activity plain = host.start(new Intent(host.app, ErrorActivity.class), null);
        assertEquals(Arrays.asList("返回", "错误", "出错了"), host.texts());
        // A second error screen stacked on the first; its msg extra replaces the default text.
        host.start(new Intent(host.app, ErrorActivity.class).putExtra("msg", "钥匙已过期"), null);
        assertEquals(Arrays.asList("返回", "错误", "钥匙已过期"), host.texts());
        // The back icon closes only the top screen, leaving the first one showing.
        host.click("iv_back");
        assertSame(plain, host.top());
        host.back();
        assertTrue(plain.isDestroyed());
    }

    @Test
    public void photoViewerStartsAtCurrentShowsThePhotoAndATapCloses() {
        Host host = Support.host();
        ArrayList<String> photos = new ArrayList<>(Arrays.asList("http://127.0.0.1:18080/img/FF0000.png",
                "http://127.0.0.1:18080/img/00FF00.png", "http://127.0.0.1:18080/img/0000FF.png"));
        // current is zero-based, so 2 opens the last of the three photos.
        Activity viewer = host.start(new Intent(host.app, PhotosActivity.class).putExtra("photos", photos).putExtra("current", 2), null);
        ViewPager pager = host.view("vp_photos");
        assertEquals(2, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        ImageView shown = null;
        // The page on screen is the child whose left edge equals the pager's scroll offset; pages
        // laid out beside it have other offsets.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) shown = (ImageView) pager.getChildAt(i);
        }
        final ImageView onScreen = shown;
        // The drawable appears only once the image has been fetched from the server.
        host.waitUntil(() -> onScreen.getDrawable() != null, 10000);
        onScreen.performClick();
        assertTrue(viewer.isFinishing());

        // current 3 is past the last index 2, and the pager falls back to item 0.
        host.start(new Intent(host.app, PhotosActivity.class).putExtra("photos", photos).putExtra("current", 3), null);
        assertEquals(0, ((ViewPager) host.view("vp_photos")).getCurrentItem());
    }

    @Test
    public void errorLogIsKeptWithTheUsersSession() throws Exception {
        Host host = Support.loggedIn(Support.newUser("abc123"), "abc123");
        // The server prints the uploaded log prefixed with the logged-in user's id; the captured
        // output is polled for that exact text.
        ServerApi.uploadErrorLog(host.top(), "java.lang.IllegalStateException: boom");
        String kept = "error log from user " + MyApplication.appConfig.userInfo.userId + ":\njava.lang.IllegalStateException: boom";
        host.waitUntil(() -> Support.printed().contains(kept), 10000);
    }

    /** The wallet view's page. */
    private static WebView page(Activity wallet) {
        // Found by class rather than by id; if no such view exists, find returns null and the
        // getWebView call fails.
        return ((b) find(wallet.getWindow().getDecorView(), b.class, null)).getWebView();
    }

    /** Taps the text on the top screen (the wallet's title bar has no ids). */
    private static void clickText(Host host, String text) {
        // The first TextView in depth-first order whose text matches exactly is tapped; settle
        // then lets the click's effects run.
        find(host.top().getWindow().getDecorView(), TextView.class, text).performClick();
        host.settle();
    }

    /**
     * Depth-first pre-order: the view is checked before its children, and the first match or null
     * is returned. When a text is given, cls must be TextView or a subclass of it, or the cast
     * fails.
     */
    private static View find(View v, Class<?> cls, String text) {
        if (cls.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
