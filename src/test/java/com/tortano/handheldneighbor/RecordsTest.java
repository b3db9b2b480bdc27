/*
 * Robolectric tests that drive the app through Host and the Support helpers. They cover the
 * door-open records list, grouped by day and deleted through a delete mode, and the settings
 * switches, which are kept in shared preferences and obeyed when a shake opens the door. They also
 * cover log out, the double-back exit and the update dialog served by StandInServer. Tests share
 * DatabaseManager.db and the standin.seed system property: publish points the property at a new
 * seed and restarts the server, and seedAgain restores the default after each test. The private
 * helpers read the screen back as lists of day titles and switch states.
 */
package com.tortano.handheldneighbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.tortano.handheldneighbor.Support.count;
import static com.tortano.handheldneighbor.Support.prefs;
import static com.tortano.handheldneighbor.Support.text;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.activity.AboutUsActivity;
import com.tortano.handheldneighbor.activity.LoginActivity;
import com.tortano.handheldneighbor.activity.MainActivity;
import com.tortano.handheldneighbor.activity.OpenDoorRecordActivity;
import com.tortano.handheldneighbor.db.DatabaseManager;
import com.tortano.handheldneighbor.model.LockKey;
import com.tortano.handheldneighbor.model.OpenDoorRecord;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import server.StandInServer;
import start.Host;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * Read once when the class loads, so seedAgain can tell whether a test has pointed the
     * property somewhere else.
     */
    private static final String SEED = System.getProperty("standin.seed", "stubs/server/seed.json");

    @Test
    public void anOpenedDoorIsListedUnderTodayAndDeletingTheTickedDayEmptiesThePage() throws Exception {
        // opened leaves exactly one successful record stamped now, so the list holds a single day
        // group.
        Host host = opened();
        host.click("rb_record");
        assertEquals(Arrays.asList("开门记录", "删除"), Arrays.asList(text(host, "title_centertv"), text(host, "title_righttv")));
        assertEquals(Arrays.asList(DateFormat.format("yyyy年MM月dd日", System.currentTimeMillis()).toString()), days(host));
        // Expanding group 0 places its first record at child index 1, just below the day header at
        // index 0.
        host.item("lv_opendate", 0);
        ExpandableListView list = host.view("lv_opendate");
        assertEquals("阳光花园1栋", text(list.getChildAt(1), R.id.open_records_child_item_name));

        // The first tap switches the page into delete mode and the second deletes the ticked days;
        // removing the only day shows the no_records toast and restores the delete label.
        host.click("title_righttv");
        assertEquals("确定", text(host, "title_righttv"));
        tick(host, 0);
        host.click("title_righttv");
        assertEquals(host.app.getString(R.string.no_records), Support.toast());
        assertEquals(Arrays.asList(), days(host));
        assertEquals("删除", text(host, "title_righttv"));
    }

    @Test
    public void recordsAreGroupedByCalendarDayNewestFirstAndOnlyTickedDaysAreDeleted() throws Exception {
        Host host = Support.loggedIn(Support.newUser("123456"), "123456");
        // Clears the records left by login so that only the records saved below are listed.
        DatabaseManager.db.delete(OpenDoorRecord.class);
        Calendar today = Calendar.getInstance();
        // Seconds and milliseconds stay unset, so midnight may fall up to a minute after 00:00,
        // and every offset below is at least a minute to stay on the intended day.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        // day is 86,400,000 ms.
        long midnight = today.getTimeInMillis(), day = 24 * 3600000L;
        // Three days back, 00:01.
        save(midnight - 3 * day + 60000, 1);
        save(midnight + 60000, 1);
        save(midnight - 60000, 1); // a minute before today: yesterday
        save(midnight + 120000, 1);
        // Today has three records at +1, +2 and +3 minutes, and only the +3 one failed, so today's
        // group should hold two children.
        save(midnight + 180000, 0); // failed: not listed
        host.click("rb_record");
        assertEquals(Arrays.asList(date(midnight), date(midnight - day), date(midnight - 3 * day)), days(host));
        // Group 0 is today, the newest day, and counts only the two successful records.
        assertEquals(2, ((ExpandableListView) host.view("lv_opendate")).getExpandableListAdapter().getChildrenCount(0));

        host.click("title_righttv");
        // Group 1 is yesterday, so only today and three days ago remain.
        tick(host, 1);
        host.click("title_righttv");
        assertEquals(Arrays.asList(date(midnight), date(midnight - 3 * day)), days(host));
    }

    @Test
    public void aDayTickedThenScrolledOutOfSightIsStillDeleted() throws Exception {
        Host host = Support.loggedIn(Support.newUser("123456"), "123456");
        DatabaseManager.db.delete(OpenDoorRecord.class);
        // Twenty successful records, one per day: i = 0 is now and i = 19 is nineteen days back,
        // giving twenty groups.
        for (int i = 0; i < 20; i++) {
            save(System.currentTimeMillis() - i * 24 * 3600000L, 1);
        }
        host.click("rb_record");
        host.click("title_righttv");
        tick(host, 0);
        // Scrolls the list so row 0 leaves the screen and its view can be recycled; idle lets the
        // fling finish before deleting.
        host.drag(host.view("lv_opendate"), -1500);
        host.idle(1000);
        host.click("title_righttv");
        // Twenty days minus the ticked one gives 19, so the tick must be kept apart from the
        // recycled row view.
        assertEquals(19, days(host).size());
    }

    @Test
    public void theRecordsScreenListsAndDeletesUnderItsOwnTitleBarAndBackLeaves() throws Exception {
        Host host = opened();
        // OpenDoorRecordActivity opens on top of MainActivity, with its own app bar and a back
        // label on the left.
        host.start(new Intent(host.app, OpenDoorRecordActivity.class), null);
        assertTrue(host.view("rl_appbar").isShown());
        assertEquals(Arrays.asList("返回", "开门记录", "删除"), Arrays.asList(text(host, "title_lefttv"), text(host, "title_centertv"), text(host, "title_righttv")));
        assertEquals(Arrays.asList(DateFormat.format("yyyy年MM月dd日", System.currentTimeMillis()).toString()), days(host));
        host.click("title_righttv");
        tick(host, 0);
        host.click("title_righttv");
        assertEquals(host.app.getString(R.string.no_records), Support.toast());
        assertEquals(Arrays.asList(), days(host));
        assertEquals("删除", text(host, "title_righttv"));

        // Back finishes only the records screen, uncovering MainActivity.
        host.back();
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void switchesStartOnAndSoundAndVibrationSwitchedOffStayQuietWhenAShakeOpensTheDoor() throws Exception {
        // A resident has keys, so a shake can open a door.
        Host host = Support.loggedIn(Support.resident("123456"), "123456");
        DatabaseManager.db.delete(OpenDoorRecord.class);
        host.click("rb_setting");
        // The state of each switch is the enabled flag of its iv_state view, and all four are on
        // after a fresh login.
        assertEquals(Arrays.asList(true, true, true, true), switches(host));
        // Turning off rows 1 and 2 leaves rows 0 and 3 on.
        host.item("lv_settings", 1);
        host.item("lv_settings", 2);
        assertEquals(Arrays.asList(true, false, false, true), switches(host));

        List<MediaPlayer> sounds = new ArrayList<>();
        // The listener collects every MediaPlayer the shadow creates, so an empty list means no
        // sound was prepared.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        host.click("rb_opendoor");
        host.shake(25);
        // One successful record proves the shake did open the door even though both switches were
        // off.
        host.waitUntil(() -> successes() == 1, 5000);
        assertFalse(shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(0, sounds.size());
    }

    @Test
    public void aSwitchFlippedStaysSoAfterARestartAndShakeOffOpensNothing() throws Exception {
        Host host = Support.loggedIn(Support.resident("123456"), "123456");
        DatabaseManager.db.delete(OpenDoorRecord.class);
        host.click("rb_setting");
        // Row 3 is the shake switch; a false value read with a default of true shows it was
        // written.
        host.item("lv_settings", 3);
        assertFalse(prefs().getBoolean(host.app.getString(R.string.sp_switch_yaoyiyao), true));

        // A new MainActivity reads the switches again from preferences.
        host.start(new Intent(host.app, MainActivity.class), null);
        host.click("rb_setting");
        assertEquals(Arrays.asList(true, true, true, false), switches(host));
        host.click("rb_opendoor");
        host.shake(25);
        // A second of idling with no successful record shows the shake was ignored.
        host.idle(1000);
        assertEquals(0, successes());
    }

    @Test
    public void theLastSettingsRowOpensAboutWhichShowsTheVersionAndCloses() throws Exception {
        Host host = Support.loggedIn(Support.newUser("123456"), "123456");
        host.click("rb_setting");
        // Row 4, the last, leads to AboutUsActivity rather than a switch.
        host.item("lv_settings", 4);
        assertTrue(host.top() instanceof AboutUsActivity);
        assertEquals("版本号：V1.1.0", text(host, "tv_version"));
        host.click("iv_back");
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void logOutKeepsTheLoginDropsTheRestAndTheNextLoginFetchesTheKeysAgain() throws Exception {
        String tel = Support.resident("123456");
        Host host = Support.loggedIn(tel, "123456");
        host.click("rb_setting");
        // Flipping a switch writes one more preference, so the size check below shows that log out
        // removes it and keeps only four entries.
        host.item("lv_settings", 1);
        host.click("btn_login_out");
        assertTrue(host.top() instanceof LoginActivity);
        SharedPreferences prefs = prefs();
        assertEquals(Arrays.asList(tel, "123456", true, host.app.getString(R.string.app_verson)), Arrays.asList(
                prefs.getString(host.app.getString(R.string.sp_save_userphone), null), prefs.getString(host.app.getString(R.string.sp_save_password), null),
                prefs.getBoolean(host.app.getString(R.string.sp_save_islogin), false), prefs.getString(host.app.getString(R.string.sp_save_first_run), null)));
        assertEquals(4, prefs.getAll().size());
        // The LockKey table is dropped, and the login form is prefilled with the saved phone
        // number.
        assertFalse(DatabaseManager.db.getTable(LockKey.class).tableIsExists());
        assertEquals(tel, text(host, "et_username"));

        host.click("bt_login");
        // Logging in again fetches the resident's two keys from the server.
        host.waitUntil(() -> host.top() instanceof MainActivity && count(host, "lv_key") == 2, 10000);
    }

    @Test
    public void backOnceWarnsAndBackAgainWithinASecondClosesEveryScreen() throws Exception {
        Host host = Support.loggedIn(Support.newUser("123456"), "123456");
        // The first back only warns, with a toast.
        host.back();
        assertEquals(host.app.getString(R.string.again_click_exit), Support.toast());
        // Waiting 1100 ms moves past the one-second window, so the next back again counts as the
        // first and only warns.
        host.skip(1100);
        host.back();
        assertTrue(host.top() instanceof MainActivity);
        // This back falls within the window, so every screen closes and no activity is left on
        // top.
        host.back();
        assertNull(host.top());
    }

    @Test
    public void noNewVersionShowsNothingAndLeavesTheNextCheckToTheNextStart() throws Exception {
        Host host = Support.loggedIn(Support.newUser("123456"), "123456");
        // Idling lets the version check finish; the default seed offers no newer version, so no
        // dialog opens and no next-check time is stored.
        host.idle(1000);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(prefs().contains(host.app.getString(R.string.sp_next_checkupdate_time)));
    }

    @Test
    public void aNewVersionOffersLaterAndTheNextCheckWaitsNextTimeSeconds() throws Exception {
        // Flag "1" is an optional update, and next_time "5" delays the next check by 5 seconds.
        publish("1", "5");
        Host host = Support.loggedIn(Support.newUser("123456"), "123456");
        Dialog dialog = update(host, null);
        assertEquals(Arrays.asList("发现新版本1.2.0", "修复了开门的问题", "稍后再说", "立即去更新"), host.texts().subList(host.texts().size() - 4, host.texts().size()));
        assertFalse(shadowOf(dialog).isCancelable());
        long next = prefs().getLong(host.app.getString(R.string.sp_next_checkupdate_time), 0);
        // The next check is stored as now plus 5000 ms, with a tolerance of one second.
        assertTrue(Math.abs(System.currentTimeMillis() + 5000 - next) < 1000);
        host.click("bt_left");
        assertFalse(dialog.isShowing());

        // Restarting before that time brings no new dialog, so the latest dialog is still the old
        // one.
        host.start(new Intent(host.app, MainActivity.class), null);
        host.idle(1000);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        // Once the stored time has passed, the next start shows a fresh dialog.
        host.waitUntil(() -> System.currentTimeMillis() > next, 5000);
        host.start(new Intent(host.app, MainActivity.class), null);
        update(host, dialog);
    }

    @Test
    public void aForcedUpdateTriesTheMarketThenTheStorePageThenATipAndItsLeftButtonExits() throws Exception {
        // Flag "2" forces the update: the dialog cannot be cancelled and its left button reads as
        // an exit.
        publish("2", "0");
        Host host = Support.loggedIn(Support.newUser("123456"), "123456");
        Dialog dialog = update(host, null);
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("退出", text(host, "bt_left"));
        host.view("bt_right").performClick(); // a tap read before the host settles: it drops what names no activity of the app
        // With nothing able to view either address, no activity starts, the tip toast shows and
        // the dialog closes.
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertEquals("天啊，您没安装应用市场，连浏览器也没有，您买个手机干啥子？", Support.toast());
        assertFalse(dialog.isShowing());

        String store = "https://play.google.com/store/apps/details?id=" + host.app.getPackageName();
        String market = "market://details?id=" + host.app.getPackageName();
        // The first pass registers only an https viewer, so the store page opens; the second adds
        // a market viewer, and the market address wins because it is tried first.
        for (String page : new String[] {store, market}) { // a browser is installed, then a market too
            // The first five characters, "https" or "marke", keep the two viewer components
            // distinct.
            ComponentName viewer = new ComponentName("viewer." + page.substring(0, 5), "viewer.View");
            shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(viewer);
            IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
            pages.addCategory(Intent.CATEGORY_DEFAULT);
            pages.addDataScheme(Uri.parse(page).getScheme());
            shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(viewer, pages);
            host.start(new Intent(host.app, MainActivity.class), null);
            dialog = update(host, dialog);
            host.view("bt_right").performClick();
            assertEquals(page, shadowOf(host.app).getNextStartedActivity().getDataString());
        }

        // The left button of the forced dialog closes every screen.
        host.start(new Intent(host.app, MainActivity.class), null);
        update(host, dialog);
        host.click("bt_left");
        assertNull(host.top());
    }

    /** The stand-in server started anew from its seed, now with version 1.2.0 published with this flag. */
    private static void publish(String update, String nextTime) throws Exception {
        JSONObject seed = StandInServer.seed();
        // Replaces the version entry of the seed with version 1.2.0 and the given flag, tip and
        // next_time.
        seed.put("version", new JSONObject().put("update", update).put("ver", "1.2.0").put("update_tip", "修复了开门的问题").put("next_time", nextTime));
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        // The server reads the property when it starts, hence the restart.
        System.setProperty("standin.seed", file.toString());
        StandInServer.stop();
        StandInServer.start();
    }

    @After
    public void seedAgain() {
        // Only tests that called publish change the property, and only they pay for a restart back
        // to the default seed.
        if (!SEED.equals(System.getProperty("standin.seed", SEED))) {
            System.setProperty("standin.seed", SEED);
            StandInServer.stop();
            StandInServer.start();
        }
    }

    /** Waits for the update dialog after the one before (or none) and returns it. */
    private static Dialog update(Host host, Dialog before) {
        // Comparing by identity with before skips an older dialog that is still the latest one,
        // and the dialog must also be showing.
        host.waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return ShadowDialog.getLatestDialog();
    }

    /** A resident who opened the door of lock 1011 once (by tapping its key) and closed the result. */
    private static Host opened() throws Exception {
        Host host = Support.loggedIn(Support.resident("123456"), "123456");
        DatabaseManager.db.delete(OpenDoorRecord.class);
        // Taps the second row of the key list.
        host.item("lv_key", 1);
        host.waitUntil(() -> successes() == 1, 5000);
        host.click("iv_close");
        return host;
    }

    private static void save(long time, int result) throws Exception {
        OpenDoorRecord r = new OpenDoorRecord();
        // startTime holds epoch milliseconds as a string, and the list groups records by the day
        // it gives.
        r.startTime = String.valueOf(time);
        r.openResult = result;
        r.lockName = "门";
        DatabaseManager.db.save(r);
    }

    private static long successes() {
        try {
            // The checked exception is wrapped so the waitUntil lambdas can call this method.
            return DatabaseManager.db.selector(OpenDoorRecord.class).where("open_result", "=", "1").count();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The days the records list shows, top down. */
    private static List<String> days(Host host) {
        ExpandableListView list = host.view("lv_opendate");
        List<String> days = new ArrayList<>();
        // A null adapter, before the list loads, yields an empty list. Group views are built fresh
        // from the adapter, so groups scrolled off screen are counted too.
        for (int i = 0; list.getExpandableListAdapter() != null && i < list.getExpandableListAdapter().getGroupCount(); i++) {
            days.add(text(list.getExpandableListAdapter().getGroupView(i, false, null, list), R.id.open_records_parent_item_title));
        }
        return days;
    }

    /** Taps the row of day i on screen (in delete mode this ticks it). */
    private static void tick(Host host, int i) {
        ExpandableListView list = host.view("lv_opendate");
        // getChildAt indexes the visible rows, so this finds day i only while its row is on screen
        // and the list is not scrolled past it.
        list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i))).findViewById(R.id.ll_group).performClick();
        host.settle();
    }

    private static List<Boolean> switches(Host host) {
        ListView list = host.view("lv_settings");
        List<Boolean> on = new ArrayList<>();
        // Only the first four rows are switches; the fifth opens About.
        for (int i = 0; i < 4; i++) {
            on.add(list.getChildAt(i).findViewById(R.id.iv_state).isEnabled());
        }
        return on;
    }

    private static String date(long time) {
        // Same pattern as the day group titles, so the results compare directly with days.
        return DateFormat.format("yyyy年MM月dd日", time).toString();
    }
}
