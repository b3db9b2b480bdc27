package com.tortano.handheldneighbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.tortano.handheldneighbor.Support.count;
import static com.tortano.handheldneighbor.Support.string;
import static com.tortano.handheldneighbor.Support.text;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.blzx.luoanda.R;
import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.bluetooth.BluetoothScanner;
import com.dalretec.miaodou.sdk.core.bluetooth.BluetoothService;
import com.dalretec.miaodou.sdk.core.bluetooth.BtCommandQueue;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tortano.handheldneighbor.activity.MainActivity;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.db.DatabaseManager;
import com.tortano.handheldneighbor.model.LockKey;
import com.tortano.handheldneighbor.model.OpenDoorRecord;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import server.StandInServer;
import start.Host;

@RunWith(RobolectricTestRunner.class)
public class DoorsTest {

    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    @Test
    public void keysAreListedAndARefreshThatFailsSaysSo() throws Exception {
        Host host = Support.loggedIn(Support.resident("123456"), "123456");
        assertEquals("阳光花园1栋", text(row(host, 0), R.id.tv_title));
        assertEquals("阳光花园", text(row(host, 0), R.id.tv_community_name));
        assertEquals(DateFormat.format("yyyy年MM月dd日", System.currentTimeMillis() + 365 * DAY), text(row(host, 0), R.id.tv_date));

        StandInServer.stop();
        try {
            host.pull("srl_keylist");
            host.waitUntil(() -> string(R.string.server_conn_failure).equals(Support.toast()), 5000);
        } finally {
            StandInServer.start();
        }
        assertFalse(((SwipeRefreshLayout) host.view("srl_keylist")).isRefreshing());
        assertEquals(2, count(host, "lv_key"));
    }

    @Test
    public void applyingForACommunityGivesAKeyListedAfterARefresh() throws Exception {
        Host host = Support.loggedIn(Support.newUser("123456"), "123456");
        host.click("title_rightiv_community");
        host.waitUntil(() -> count(host, "lv_all_community") == 2, 5000);
        host.item("lv_all_community", 0); // 阳光花园 1栋 1单元 first
        host.waitUntil(() -> count(host, "lv_builds") == 2, 5000);
        host.item("lv_builds", 0);
        host.waitUntil(() -> count(host, "lv_units") == 2, 5000);
        host.item("lv_units", 0);
        host.type("et_community", "翠");
        ListView communities = host.view("lv_all_community");
        assertEquals(1, communities.getAdapter().getView(0, null, communities).getLayoutParams().height);
        host.item("lv_all_community", 1);
        assertEquals(Arrays.asList("", "", 0), Arrays.asList(text(host, "et_builds"), text(host, "et_units"), count(host, "lv_units")));
        host.waitUntil(() -> "A座".equals(host.<ListView>view("lv_builds").getItemAtPosition(0)), 5000);
        host.item("lv_builds", 0);
        host.waitUntil(() -> count(host, "lv_units") == 2, 5000);
        host.item("lv_units", 0);
        host.type("et_name", "张三");
        host.click("tv_submit");
        host.waitUntil(() -> string(R.string.submit_community_request).equals(Support.toast()), 5000);

        host.pull("srl_keylist");
        host.waitUntil(() -> count(host, "lv_key") == 2, 5000);
        assertEquals("翠湖苑A座", text(row(host, 0), R.id.tv_title));
    }

    @Test
    public void applicationRefusesAnIncompleteChoiceAnEmptyNameAndPlacesNotPicked() throws Exception {
        Host host = Support.loggedIn(Support.newUser("123456"), "123456");
        host.click("title_rightiv_community");
        host.waitUntil(() -> count(host, "lv_all_community") == 2, 5000);
        host.type("et_community", "阳光花园");
        host.type("et_builds", "1栋");
        host.click("tv_submit");
        assertEquals(string(R.string.build_info_is_incomplete), Support.toast());
        host.type("et_units", "1单元");
        host.click("tv_submit");
        assertEquals(string(R.string.please_input_really), Support.toast());
        host.type("et_name", "张三");
        host.click("tv_submit");
        assertEquals(string(R.string.cannot_find_build_id), Support.toast());
    }

    @Test
    public void tappingAKeyOpensItsDoor() throws Exception {
        Host host = Support.loggedIn(Support.resident("123456"), "123456");
        List<MediaPlayer> sounds = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        host.item("lv_key", 1);
        host.waitUntil(() -> host.view("tv_lock_name").isShown(), 5000);
        assertEquals("阳光花园1栋", text(host, "tv_lock_name"));
        assertEquals(R.drawable.open_successful, state(host));
        assertEquals(R.raw.door, shadowOf(sounds.get(0)).getSourceResId());
        assertTrue(sounds.get(0).isPlaying());
        host.waitUntil(() -> records().size() == 1 && records().get(0).isUpdate == 1, 5000);
        assertEquals(1, records().get(0).openResult);
    }

    @Test
    public void noLockFoundOrNoLinkShowsTheFailureAndKeepsARecord() throws Exception {
        Host host = Support.loggedIn(Support.resident("123456"), "123456");
        Map<String, String[]> near = new HashMap<>(host.locks.near);
        host.locks.near.clear();
        host.item("lv_key", 1);
        host.skip(6500); // the classic scan gives up, then the BLE scan
        host.skip(6500);
        host.waitUntil(() -> records().size() == 1, 5000);
        assertEquals(R.drawable.open_fail, state(host));
        assertEquals(Arrays.asList(0, 1), Arrays.asList(records().get(0).openResult, records().get(0).errorCode));

        host.locks.near.putAll(near);
        host.locks.failLinks(true);
        host.item("lv_key", 1);
        host.waitUntil(() -> records().size() == 2, 5000);
        assertEquals(R.drawable.open_fail, state(host));
        assertEquals(Arrays.asList(0, 2), Arrays.asList(records().get(1).openResult, records().get(1).errorCode));
    }

    @Test
    public void expiryShowsAsDaysHoursOrDateAndAnExpiredKeyOrTheHeaderOpensNothing() throws Exception {
        Host host = withKeys(-60000, 5 * HOUR + 60000, 3 * DAY + 12 * HOUR, 30 * DAY);
        assertFalse(row(host, 0).findViewById(R.id.ll_bg).isEnabled());
        assertEquals(DateFormat.format("yyyy年MM月dd日", System.currentTimeMillis() - 60000), text(row(host, 0), R.id.tv_date));
        assertEquals("还剩5小时", text(row(host, 1), R.id.tv_date));
        assertEquals("还剩3天", text(row(host, 2), R.id.tv_date));
        assertEquals(DateFormat.format("yyyy年MM月dd日", System.currentTimeMillis() + 30 * DAY), text(row(host, 3), R.id.tv_date));

        host.item("lv_key", 1);
        host.item("lv_key", 0); // the banner header
        host.idle(500);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, records().size());
    }

    @Test
    public void recordsGoUpAHundredAtATimeAndStayUnmarkedWhenRefused() throws Exception {
        String tel = Support.resident("123456");
        Host host = Support.loggedIn(tel, "123456");
        saveRecords(tel, 250, true);
        ServerApi.uploadOpenDoorRecords(host.top()); // the server takes at most 100 a time
        host.waitUntil(() -> unmarked() == 0, 10000);

        saveRecords(tel, 2, true);
        saveRecords(tel, 1, false); // no uuid: the server refuses the batch
        ServerApi.uploadOpenDoorRecords(host.top());
        host.waitUntil(() -> "记录上传失败".equals(Support.toast()), 5000);
        assertEquals(3, unmarked());
    }

    @Test
    public void scannerFindsTheLockByAddressOrWithoutOneByNameAndOnBleKeepsTheScansTargetAndMode() {
        Host host = Support.host();
        List<Message> results = new ArrayList<>();
        Handler handler = Support.handler(results);
        BluetoothScanner scanner = BluetoothScanner.getInstance(host.app);
        MDVirtualKey byName = key("", "LOCK-1012");
        scanner.startKeyScan(handler, byName);
        host.idle(200);
        assertEquals(Arrays.asList(1001, "001122334402"), Arrays.asList(results.get(0).what, byName.address));

        scanner.startKeyScan(handler, key("001122334401", "LOCK-1012"));
        host.idle(200);
        assertEquals("001122334401", ((MDVirtualKey) results.get(1).obj).address);

        scanner.startKeyScan(handler, key("0011223344AA", "LOCK-1011"));
        host.skip(6500);
        host.skip(6500);
        assertEquals(Arrays.asList(1001, 1001, 1002), Arrays.asList(results.get(0).what, results.get(1).what, results.get(2).what));

        MiaodouKeyAgent.keyList = new ArrayList<>(Arrays.asList(key("001122334401", "LOCK-1011")));
        host.locks.near.remove("00:11:22:33:44:02");
        scanner.startKeyScan(handler, key("001122334402", "LOCK-1012"));
        host.skip(6500); // the BLE scan looks for the same lock, not for any key's
        host.skip(6500);
        assertEquals(1002, results.get(3).what);
        scanner.startNameScan(handler, true); // a name scan asked to use BLE does
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        host.skip(6500);
    }

    @Test
    public void theHandlerGetsEachReadAndAnOldLinkEndingLeavesTheNewOneUp() throws Exception {
        Host host = Support.host();
        List<Message> got = new ArrayList<>();
        BluetoothService service = new BluetoothService(host.app, Support.handler(got));
        BluetoothSocket first = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        service.connect("00:11:22:33:44:01", new BtCommandQueue.DeviceInfo("00:11:22:33:44:01"));
        host.idle(200);
        ShadowBluetoothDevice.reset(); // the second link gets a socket of its own
        service.connect("00:11:22:33:44:02", new BtCommandQueue.DeviceInfo("00:11:22:33:44:02"));
        host.idle(200);
        String answer = new String(new char[1024]).replace("\0", "A") + "OK\n"; // two reads
        shadowOf(first).getInputStreamFeeder().write(answer.getBytes(StandardCharsets.US_ASCII));
        host.waitUntil(() -> got.stream().anyMatch(m -> m.what == 9999999), 5000);
        service.write("OPEN 1012\n".getBytes(StandardCharsets.US_ASCII));
        host.waitUntil(() -> received(got).equals(answer + "OK\n"), 5000);
    }

    @Test
    public void aShakeOpensTheDoorOfAKeyWhoseLockIsNear() throws Exception {
        Host host = Support.loggedIn(Support.resident("123456"), "123456");
        host.shake(25);
        assertEquals(300, shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        host.waitUntil(() -> host.view("tv_lock_name").isShown(), 5000);
        assertEquals("阳光花园1栋", text(host, "tv_lock_name"));
        host.waitUntil(() -> records().size() == 1 && records().get(0).openResult == 1, 5000);
    }

    @Test
    public void shakesTooWeakOnAnotherPageOrSwitchedOffOpenNothing() throws Exception {
        Host host = Support.loggedIn(Support.resident("123456"), "123456");
        host.shake(19);
        host.click("rb_record");
        host.shake(25);
        ((MainActivity) host.top()).preferences.edit().putBoolean(string(R.string.sp_switch_yaoyiyao), false).commit();
        host.click("rb_opendoor");
        host.shake(25);
        host.idle(500);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void renamingAKeyRefusesAnEmptyNameAndShowsTheNewOne() throws Exception {
        Host host = Support.loggedIn(Support.resident("123456"), "123456");
        // The server grants a key to 2栋 too, fetched by a refresh.
        Support.post(new JSONObject().put("apiId", "Community_Apply_Request").put("userid", MyApplication.appConfig.userInfo.userId)
                .put("token", MyApplication.appConfig.userInfo.token).put("communityid", "1").put("cbuildingid", "12")
                .put("installunitid", "121").put("uname", "住户"));
        host.pull("srl_keylist");
        host.waitUntil(() -> count(host, "lv_key") == 3, 5000);
        more(host, 1);
        host.click("tv_pop_rename");
        host.click("bt_enter");
        assertEquals(string(R.string.key_name_cannot_empty), Support.toast());
        host.type("et_rename", " 后门 ");
        host.click("bt_enter");
        host.waitUntil(() -> "后门".equals(text(row(host, 1), R.id.tv_title)), 5000);
        assertEquals(string(R.string.modify_key_name_successful), Support.toast());

        more(host, 0); // a renamed key keeps its row
        host.click("tv_pop_rename");
        host.type("et_rename", "前门");
        host.click("bt_enter");
        host.waitUntil(() -> "前门".equals(text(row(host, 0), R.id.tv_title)), 5000);
        assertEquals("后门", text(row(host, 1), R.id.tv_title));
    }

    @Test
    public void sharingAKeyHandsAWebPageOfItsPassToWeChat() throws Exception {
        Host host = Support.loggedIn(Support.resident("123456"), "123456");
        List<BaseReq> sent = new ArrayList<>();
        MyApplication.wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
                (proxy, method, args) -> sent.add((BaseReq) args[0]));
        more(host, 0);
        host.click("tv_pop_share");
        String until = DateFormat.format("yyyy年MM月dd日HH时", System.currentTimeMillis() + HOUR) + "00分00秒";
        host.click("bt_ok"); // today, the next hour, 0 minutes
        host.waitUntil(() -> !sent.isEmpty(), 5000);
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals("阳光花园1栋的访客钥匙，有效期至:" + until, req.message.description);
        try (Scanner pass = new Scanner(new URL(((WXWebpageObject) req.message.mediaObject).webpageUrl).openStream(), "UTF-8")) {
            assertTrue(pass.useDelimiter("\\A").next().startsWith("Visitor pass: 阳光花园1栋\n"));
        }
    }

    @Test
    public void shareOffersTheDaysUpToTheDeadlineAndTodaysRemainingHours() throws Exception {
        Host host = withKeys(2 * DAY + 12 * HOUR, 30 * DAY);
        more(host, 0);
        host.click("tv_pop_share");
        assertEquals(Arrays.asList("今天", "明天", "后天"), Arrays.asList(((NumberPicker) host.view("numberpicker")).getDisplayedValues()));
        String[] hours = ((NumberPicker) host.view("numberpicker_h")).getDisplayedValues();
        int now = Integer.parseInt(DateFormat.format("HH", System.currentTimeMillis()).toString());
        assertEquals(Arrays.asList(24 - now, (now + 1) + "点"), Arrays.asList(hours.length, hours[0]));
        host.click("bt_cancle");

        more(host, 1);
        host.click("tv_pop_share");
        String[] days = ((NumberPicker) host.view("numberpicker")).getDisplayedValues();
        assertEquals(Arrays.asList(7, DateFormat.format("MM月dd日", System.currentTimeMillis() + 6 * DAY)), Arrays.asList(days.length, days[6]));
    }

    @Test
    public void bannersAndTheSurpriseOfTheKeysCommunityOpenTheirPages() throws Exception {
        Host host = Support.loggedIn(Support.resident("123456"), "123456");
        host.item("lv_key", 1);
        host.waitUntil(() -> host.view("tv_lock_name").isShown(), 5000);
        host.click("iv_content");
        LockKey key = DatabaseManager.db.findFirst(LockKey.class);
        assertEquals("http://127.0.0.1:18080/img/D0021B.png?ad=1&userid=" + key.userId + "&token=" + MyApplication.appConfig.userInfo.token
                + "&key_id=" + key.lock_id + "&open_status=3", host.top().getIntent().getStringExtra("url"));
        host.back();

        ListView list = host.view("lv_key");
        ViewPager banners = (ViewPager) list.getChildAt(0);
        host.waitUntil(() -> banners.getChildCount() == 2, 5000);
        int[] at = new int[2];
        banners.getLocationOnScreen(at);
        host.tap(at[0] + 10, at[1] + 10);
        assertEquals("http://127.0.0.1:18080/img/4A90D9.png?banner=1", host.top().getIntent().getStringExtra("url"));
    }

    /** A resident whose stored keys (to lock 1011) expire after these times, on the key page opened anew. */
    private static Host withKeys(long... left) throws Exception {
        Host host = Support.loggedIn(Support.resident("123456"), "123456");
        DatabaseManager.db.delete(LockKey.class);
        for (int i = 0; i < left.length; i++) {
            long deadline = System.currentTimeMillis() + left[i];
            DatabaseManager.db.save(new LockKey(MyApplication.appConfig.userInfo.userId, "" + i, "门" + i, "1",
                    "1011;00:11:22:33:44:01;LOCK-1011;" + DateFormat.format("yyyyMMddHHmmss", deadline), MyApplication.appConfig.userInfo.tel,
                    "1", deadline, "1011", "阳光花园", "1"));
        }
        host.start(new Intent(host.app, MainActivity.class), null);
        host.idle(500);
        return host;
    }

    private static MDVirtualKey key(String address, String name) {
        MDVirtualKey key = new MDVirtualKey();
        key.address = address;
        key.server_ssid = name;
        return key;
    }

    /** The bytes of each message 2 (read) in turn. */
    private static String received(List<Message> got) {
        StringBuilder s = new StringBuilder();
        for (Message m : got) {
            if (m.what == 2) {
                s.append(new String((byte[]) m.obj, 0, m.arg1, StandardCharsets.US_ASCII));
            }
        }
        return s.toString();
    }

    private static void saveRecords(String tel, int n, boolean withUuid) throws Exception {
        for (int i = 0; i < n; i++) {
            OpenDoorRecord r = new OpenDoorRecord();
            r.userPhone = tel;
            r.startTime = "1000";
            r.endTime = "2000";
            r.uuid = withUuid ? UUID.randomUUID().toString() : null;
            DatabaseManager.db.save(r);
        }
    }

    /** The stored records of the user logged in (the store outlives a test). */
    private static List<OpenDoorRecord> records() {
        try {
            List<OpenDoorRecord> all = DatabaseManager.db.selector(OpenDoorRecord.class)
                    .where("user_phone", "=", MyApplication.appConfig.userInfo.tel).findAll();
            return all == null ? new ArrayList<>() : all;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long unmarked() {
        return records().stream().filter(r -> r.isUpdate == 0).count();
    }

    /** Key row i of the list as drawn (row 0 of the list is the banner header). */
    private static View row(Host host, int i) {
        ListView list = host.view("lv_key");
        return list.getAdapter().getView(i + 1, null, list);
    }

    /** Taps the "更多" of key row i on screen. */
    private static void more(Host host, int i) {
        ListView list = host.view("lv_key");
        list.getChildAt(i + 1).findViewById(R.id.ll_key_show).performClick();
    }

    /** The picture of the open dialog's state. */
    private static int state(Host host) {
        return shadowOf(((ImageView) host.view("iv_lock_state")).getDrawable()).getCreatedFromResId();
    }
}
