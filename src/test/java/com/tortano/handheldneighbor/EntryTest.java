/*
 * Robolectric tests drive the app's entry screens through a Host that launches activities, types
 * into views by id, clicks, and moves the clock, while Support supplies shared preferences, string
 * resources, the last toast and accounts on the server. Most tests start at toLogin, which forces
 * a later run with no saved login so Welcome hands over to LoginActivity. Each test then checks
 * the screen reached, the toast shown, whether a button is enabled and what the preferences hold
 * afterwards. The server-down test stops StandInServer and restarts it in a finally block so the
 * tests after it find it running.
 */
package com.tortano.handheldneighbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.tortano.handheldneighbor.Support.prefs;
import static com.tortano.handheldneighbor.Support.string;
import static com.tortano.handheldneighbor.Support.text;

import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.blzx.luoanda.R;
import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.tortano.handheldneighbor.activity.BaseActivity;
import com.tortano.handheldneighbor.activity.LoginActivity;
import com.tortano.handheldneighbor.activity.MainActivity;
import com.tortano.handheldneighbor.activity.RegisterActivity;
import com.tortano.handheldneighbor.activity.ZhangLianProcotolActivity;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.model.AppConfig.UserInfo;
import com.tortano.handheldneighbor.util.HttpUtils;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xutils.common.util.MD5;

import server.StandInServer;
import start.Host;

/** Start and auto-login, log in, register, reset password, the protocol page. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    /**
     * The phone number whose login succeeds with "123456" and is refused with any other password.
     */
    private static final String DEMO = "13800000000";
    /**
     * Each call to Support.host() replaces this, so the helpers below always act on the latest
     * launch.
     */
    private Host host;

    /** A later start with no saved login: Welcome opens the login screen after its delay. */
    private void toLogin() {
        host = Support.host();
        // Storing the current app version as the first-run marker skips the guide pager, and
        // islogin false stops the automatic login, so Welcome can only go to the login screen.
        prefs().edit().putString(string(R.string.sp_save_first_run), string(R.string.app_verson))
                .putBoolean(string(R.string.sp_save_islogin), false).commit();
        host.launch();
        // The two checks pin the Welcome delay between 1900 ms and 2000 ms: login is not on top at
        // 1.9 s, and it is by 2.0 s.
        host.skip(1900);
        assertFalse(host.top() instanceof LoginActivity);
        host.skip(100);
        assertTrue(host.top() instanceof LoginActivity);
    }

    /** A tap, a moment after the one before (xUtils drops a click within 300 ms of the last). */
    private void tap(String id) {
        host.idle(300);
        host.click(id);
    }

    private void login(String tel, String passwd) {
        host.type("et_username", tel);
        host.type("et_password", passwd);
        tap("bt_login");
    }

    private void toastIs(String text) {
        // Polls for up to 8 s because these toasts come from a server reply, not from a check on
        // the device.
        host.waitUntil(() -> text.equals(Support.toast()), 8000);
    }

    @Test
    public void welcomeShowsGuideOnceThenLogsInWithSavedLoginOrOpensLogin() {
        host = Support.host();
        host.launch();
        // A first launch has no first-run marker, so the four-page guide shows; tapping
        // tv_start_use stores the app version as that marker.
        assertEquals(4, ((ViewPager) host.view("vp_welcome")).getAdapter().getCount());
        tap("tv_start_use");
        assertEquals(string(R.string.app_verson), prefs().getString(string(R.string.sp_save_first_run), ""));
        host.skip(1000);
        assertTrue(host.top() instanceof LoginActivity);

        toLogin();

        // A saved login with a wrong password makes Welcome try to log in on its own; the server
        // refuses it, and the app falls back to the login screen with the server's message.
        prefs().edit().putBoolean(string(R.string.sp_save_islogin), true).putString(string(R.string.sp_save_userphone), DEMO)
                .putString(string(R.string.sp_save_password), "wrong1").commit();
        host = Support.host();
        host.launch();
        host.waitUntil(() -> host.top() instanceof LoginActivity, 8000);
        assertEquals("手机号或密码错误", Support.toast());

        // The same automatic path with the right password must end logged in, with the key list
        // filled.
        Support.loggedIn(DEMO, "123456");
        assertFalse(MiaodouKeyAgent.keyList.isEmpty());
    }

    @Test
    public void loginRefusesBadPhoneEmptyPasswordAndWrongPassword() {
        toLogin();
        // Each row holds the phone, the password and the expected toast. The rows cover an empty
        // phone, 10 and 12 digits, a leading 2, a letter, and a password of one space, which
        // counts as empty. All are refused on the device, so the toast is read at once without
        // waiting.
        String[][] refused = {{"", "123456", string(R.string.userphone_cannot_null)},
            {"1380000000", "123456", string(R.string.userphone_format_error)},
            {"138000000000", "123456", string(R.string.userphone_format_error)},
            {"23800000000", "123456", string(R.string.userphone_format_error)},
            {"1380000000a", "123456", string(R.string.userphone_format_error)},
            {DEMO, " ", string(R.string.password_cannot_null)}};
        for (String[] c : refused) {
            login(c[0], c[1]);
            // The phone number is the failure message, so a failing row can be told from the
            // others.
            assertEquals(c[0], c[2], Support.toast());
            assertTrue(host.view("bt_login").isEnabled());
        }
        // Only a well-formed number with a wrong password reaches the server, so this toast is
        // awaited and the screen must not change.
        login(DEMO, "wrong1");
        toastIs("手机号或密码错误");
        assertTrue(host.view("bt_login").isEnabled());
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void loginSavesSessionRestoredAsWrittenAndRemembersPerCheckbox() throws Exception {
        toLogin();
        // With remember-password unchecked, login keeps the phone number but stores an empty
        // password and islogin false, so the next start goes to the login screen.
        assertFalse(((CheckBox) host.view("cb_rember_pwd")).isChecked());
        login(DEMO, "123456");
        host.waitUntil(() -> host.top() instanceof MainActivity, 8000);
        assertEquals(DEMO, prefs().getString(string(R.string.sp_save_userphone), null));
        assertEquals("", prefs().getString(string(R.string.sp_save_password), null));
        assertFalse(prefs().getBoolean(string(R.string.sp_save_islogin), true));

        toLogin();
        host.click("cb_rember_pwd");
        login(DEMO, "123456");
        host.waitUntil(() -> host.top() instanceof MainActivity, 8000);
        assertFalse(MiaodouKeyAgent.keyList.isEmpty());
        assertEquals("123456", prefs().getString(string(R.string.sp_save_password), null));
        assertTrue(prefs().getBoolean(string(R.string.sp_save_islogin), false));
        // Keeps the UserInfo that login wrote, so every public field can be compared, by
        // reflection, with the one held after restoreUserSession reads the session back. Each
        // field's name is the failure message.
        UserInfo saved = MyApplication.appConfig.userInfo;
        assertEquals(DEMO, saved.tel);
        ServerApi.restoreUserSession((BaseActivity) host.top());
        for (Field f : UserInfo.class.getFields()) {
            assertEquals(f.getName(), f.get(saved), f.get(MyApplication.appConfig.userInfo));
        }
    }

    @Test
    public void serverDownStartsOnSavedSessionLoginReportsItOrTimesOutWhenSilent() throws Exception {
        toLogin();
        host.click("cb_rember_pwd");
        login(DEMO, "123456");
        host.waitUntil(() -> host.top() instanceof MainActivity, 8000);
        // The finally block restarts StandInServer even when an assertion fails, so the later
        // tests find it running.
        try {
            host = Support.host();
            // With the server stopped, a fresh launch with a saved login must still reach
            // MainActivity from the stored session, with the phone number and the keys in place.
            StandInServer.stop();
            host.launch();
            host.waitUntil(() -> host.top() instanceof MainActivity, 8000);
            assertEquals(DEMO, MyApplication.appConfig.userInfo.tel);
            assertFalse(MiaodouKeyAgent.keyList.isEmpty());

            toLogin();
            // Stopped again before the request, so the login attempt meets no server and reports
            // server_conn_failure.
            StandInServer.stop();
            login(DEMO, "123456");
            toastIs(string(R.string.server_conn_failure));
            assertTrue(host.view("bt_login").isEnabled());

            try (ServerSocket silent = new ServerSocket(18080, 50, InetAddress.getByName("127.0.0.1"))) {
                login(DEMO, "123456");
                host.skip(4900);
                assertFalse(host.view("bt_login").isEnabled());
                host.skip(100);
                assertEquals("登陆失败", Support.toast());
                assertTrue(host.view("bt_login").isEnabled());
            }
            // Once the silent socket is closed, the connection-failure toast must still follow.
            toastIs(string(R.string.server_conn_failure));
        } finally {
            StandInServer.start();
        }
    }

    /**
     * link is tv_regirst for registration or tv_remomber for a password reset; both open
     * RegisterActivity.
     */
    private void toRegister(String link) {
        toLogin();
        tap(link);
        assertTrue(host.top() instanceof RegisterActivity);
    }

    @Test
    public void registerSendsSignedCodeCountsDownThenRegistersAndLogsIn() throws Exception {
        toRegister("tv_regirst");
        String tel = Support.newPhone();
        host.type("et_phone", tel);
        // The interceptor runs on an OkHttp thread while the test reads the list, hence the
        // copy-on-write list. The original client is put back in finally, so no later request is
        // recorded.
        List<String> sent = new CopyOnWriteArrayList<>();
        OkHttpClient client = HttpUtils.client;
        HttpUtils.client = client.newBuilder().addInterceptor(chain -> {
            // Records the first value of the form body, which holds the JSON query parsed below.
            sent.add(((FormBody) chain.request().body()).value(0));
            return chain.proceed(chain.request());
        }).build();
        try {
            tap("tv_send_sms");
            assertFalse(host.view("tv_send_sms").isEnabled());
            toastIs(string(R.string.send_sms_successful));
        } finally {
            HttpUtils.client = client;
        }
        JSONObject q = new JSONObject(sent.get(0));
        String signature = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(),
                PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
        // now_time is in seconds and may differ from the test's clock by up to 5.
        assertEquals(System.currentTimeMillis() / 1000, q.getLong("now_time"), 5);
        // sms_sign is MD5 over "1001", the phone, now_time as sent, and the MD5 of the signing
        // certificate's character string, joined in that order.
        assertEquals(MD5.md5("1001" + tel + q.getString("now_time") + MD5.md5(signature)), q.getString("sms_sign"));
        // Type "1" is the code sent for registration; the reset test reads type "2".
        String code = Support.smsCode(tel, "1");
        host.skip(1000);
        // The countdown starts at 60 s, so one second later the label reads 59 plus the
        // send_sms_after suffix. After 59 s the button is still disabled, and by 63 s it is
        // enabled again with the plain send label.
        assertEquals("59" + string(R.string.send_sms_after), text(host, "tv_send_sms"));
        host.skip(58000);
        assertFalse(host.view("tv_send_sms").isEnabled());
        host.skip(4000);
        assertTrue(host.view("tv_send_sms").isEnabled());
        assertEquals(string(R.string.send), text(host, "tv_send_sms"));

        host.type("et_password", "abc123");
        host.type("et_password_2", "abc123");
        host.type("et_sms_number", code);
        host.click("cb_agree");
        tap("bt_register");
        host.waitUntil(() -> host.top() instanceof MainActivity, 8000);
        assertEquals(tel, MyApplication.appConfig.userInfo.tel);
    }

    @Test
    public void registerRefusesBadPhonePasswordUncheckedAgreementAndWrongCode() {
        toRegister("tv_regirst");
        // With an empty phone, send-SMS is refused with phone_is_error and no countdown starts.
        tap("tv_send_sms");
        assertEquals(string(R.string.phone_is_error), Support.toast());
        assertTrue(host.view("tv_send_sms").isEnabled());
        String tel = Support.newPhone();
        // Both password fields get the same value. The rows fall through the checks in order:
        // empty phone, phone format, empty password, password format, and finally the unchecked
        // agreement. Five characters, thirteen characters, a space and an underscore all fail the
        // format check, while "abc123" passes it.
        String[][] refused = {{"", "abc123", string(R.string.userphone_cannot_null)},
            {"1380000000", "abc123", string(R.string.phone_is_error)},
            {tel, "", string(R.string.pwd_is_enmty)},
            {tel, "abc12", string(R.string.pwd_is_error)},
            {tel, "abc1234567890", string(R.string.pwd_is_error)},
            {tel, "abc 123", string(R.string.pwd_is_error)},
            {tel, "abc_123", string(R.string.pwd_is_error)},
            {tel, "abc123", string(R.string.read_protocol)}};
        for (String[] c : refused) {
            host.type("et_phone", c[0]);
            host.type("et_password", c[1]);
            host.type("et_password_2", c[1]);
            tap("bt_register");
            assertEquals(c[0] + "/" + c[1], c[2], Support.toast());
            assertTrue(host.view("bt_register").isEnabled());
        }
        // With the agreement checked, the mismatch check comes next, and only a matching pair
        // sends the wrong code to the server.
        host.click("cb_agree");
        host.type("et_password_2", "abc124");
        tap("bt_register");
        assertEquals("两次输入的密码不一致", Support.toast());
        host.type("et_password_2", "abc123");
        host.type("et_sms_number", "000000");
        tap("bt_register");
        toastIs("验证码错误或已过期");
        assertTrue(host.view("bt_register").isEnabled());
        assertTrue(host.top() instanceof RegisterActivity);
    }

    @Test
    public void resetPasswordWithTheCodeThenTheNewPasswordLogsIn() throws Exception {
        // Creates a server account with password abc123 and returns its phone number.
        String tel = Support.newUser("abc123");
        toRegister("tv_remomber");
        // In reset mode only bt_resetpwd shows; the register button and the agreement box are
        // hidden.
        assertEquals(View.VISIBLE, host.view("bt_resetpwd").getVisibility());
        assertEquals(View.GONE, host.view("bt_register").getVisibility());
        assertEquals(View.GONE, host.view("cb_agree").getVisibility());
        host.type("et_phone", tel);
        tap("tv_send_sms");
        // The send request is asynchronous, so this waits until the server holds a reset (type
        // "2") code.
        host.waitUntil(() -> Support.smsCode(tel, "2") != null, 8000);
        host.type("et_password", "xyz789");
        host.type("et_password_2", "xyz789");
        host.type("et_sms_number", Support.smsCode(tel, "2"));
        tap("bt_resetpwd");
        // A successful reset returns to the login screen with the phone and the new password
        // filled in, and logging in with them must reach MainActivity.
        host.waitUntil(() -> host.top() instanceof LoginActivity, 8000);
        assertEquals(tel, text(host, "et_username"));
        assertEquals("xyz789", text(host, "et_password"));
        tap("bt_login");
        host.waitUntil(() -> host.top() instanceof MainActivity, 8000);
    }

    @Test
    public void protocolPageLoadsTheAgreementAsset() throws Exception {
        toRegister("tv_regirst");
        tap("tv_protocol");
        assertTrue(host.top() instanceof ZhangLianProcotolActivity);
        assertEquals("file:///android_asset/ZLAgreement.html",
                shadowOf((WebView) host.view("wv_procotol")).getLastLoadedUrl());
        // Also checks that the asset the page loads exists in the app and is not empty.
        assertTrue(host.app.getAssets().open("ZLAgreement.html").available() > 0);
        tap("iv_back_procotol");
        assertTrue(host.top() instanceof RegisterActivity);
    }
}
