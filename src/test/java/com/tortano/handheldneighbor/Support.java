package com.tortano.handheldneighbor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.bluetooth.BluetoothScanner;
import com.tortano.handheldneighbor.activity.MainActivity;
import com.tortano.handheldneighbor.util.ToastUtils;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.StandInServer;
import start.Host;

/** What the job tests share: a fresh app process on the stand-in server, its users and toasts. */
public class Support {

    /** The stand-in server prints the SMS codes it sends; this keeps what it printed. */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static final AtomicInteger phones = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 10000000));

    static {
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                out.write(b, off, len);
                synchronized (printed) {
                    printed.write(b, off, len);
                }
            }
        }, true, StandardCharsets.UTF_8));
    }

    /** The server running and the app's process as new: what a process keeps in statics starts empty. */
    public static Host host() {
        StandInServer.start();
        MyApplication.appConfig = null;
        MyApplication.currentCommunityId = null;
        MiaodouKeyAgent.keyList = null;
        clear(BluetoothScanner.class, "instance");
        clear(ToastUtils.class, "toast");
        return new Host();
    }

    private static void clear(Class<?> cls, String field) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of the toast shown last (ToastUtils shows its text in its own view). */
    public static String toast() {
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_msg)).getText().toString();
    }

    /** A phone number no other test has used. */
    public static String newPhone() {
        return String.format("139%08d", phones.incrementAndGet());
    }

    /** The last SMS code the server sent to tel for type ("1" register, "2" reset password). */
    public static String smsCode(String tel, String type) {
        Matcher m = Pattern.compile("SMS code for " + tel + " \\(type " + type + "\\): (\\d+)").matcher(printed());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** Everything the stand-in server printed so far (SMS codes, error logs). */
    public static String printed() {
        synchronized (printed) {
            return new String(printed.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Posts one operation to the stand-in server as the app does, and returns its reply. */
    public static JSONObject post(JSONObject request) throws Exception {
        StandInServer.start();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/api").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("requestjson=" + URLEncoder.encode(request.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }

    /** The user logged in on the server from another phone: userid, token, nickname... */
    public static JSONObject session(String tel, String passwd) throws Exception {
        return post(new JSONObject().put("apiId", "User_Login_Request").put("tel", tel).put("passwd", passwd)).getJSONObject("bizobj");
    }

    /** Posts an operation as the user of that session. */
    public static JSONObject as(JSONObject session, JSONObject request) throws Exception {
        return post(request.put("userid", session.get("userid")).put("token", session.get("token")));
    }

    /** A new resident with this password, registered on the server; returns the phone number. */
    public static String newUser(String passwd) throws Exception {
        String tel = newPhone();
        post(new JSONObject().put("apiId", "User_SendSms_Request").put("tel", tel).put("type", "1"));
        post(new JSONObject().put("apiId", "User_Register_Request").put("tel", tel).put("passwd", passwd)
                .put("auth_code", smsCode(tel, "1")));
        return tel;
    }

    /** A new resident of the seed's 阳光花园 1栋 1单元 with this password, holding the key to its lock 1011. */
    public static String resident(String passwd) throws Exception {
        String tel = newUser(passwd);
        as(session(tel, passwd), new JSONObject().put("apiId", "Community_Apply_Request")
                .put("communityid", "1").put("cbuildingid", "11").put("installunitid", "111").put("uname", "住户"));
        return tel;
    }

    /** The app started with a login saved from before: Welcome logs in and opens MainActivity. */
    public static Host loggedIn(String tel, String passwd) {
        Host host = host();
        prefs().edit()
                .putString(string(R.string.sp_save_first_run), string(R.string.app_verson))
                .putBoolean(string(R.string.sp_save_islogin), true)
                .putString(string(R.string.sp_save_userphone), tel)
                .putString(string(R.string.sp_save_password), passwd).commit();
        host.launch();
        host.waitUntil(() -> host.top() instanceof MainActivity, 10000);
        return host;
    }

    /** A string of the app's resources. */
    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The app's settings file. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(string(R.string.app_config_file), Context.MODE_PRIVATE);
    }

    /** The text of the view with this id name on the top screen. */
    public static String text(Host host, String id) {
        return host.<TextView>view(id).getText().toString();
    }

    /** The text of the view with this id within parent. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The rows of the list or grid with this id name (0 before it has an adapter). */
    public static int count(Host host, String list) {
        AdapterView<?> view = host.view(list);
        return view.getAdapter() == null ? 0 : view.getAdapter().getCount();
    }

    /** A main-thread handler that keeps a copy of each message it gets. */
    public static Handler handler(List<Message> got) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(Message.obtain(msg));
            }
        };
    }

    /** An image file of random pixels in the pictures folder, where the picker finds it. */
    public static File picture(String name, int size) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Random random = new Random(size);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                bitmap.setPixel(x, y, random.nextInt() | 0xFF000000);
            }
        }
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Ticks these rows in the (stand-in) picker and taps its "完成". */
    public static void pick(Host host, int... rows) {
        for (int row : rows) {
            host.item("list", row);
        }
        host.click("button1");
    }
}
