package com.tortano.handheldneighbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static com.tortano.handheldneighbor.Support.as;
import static com.tortano.handheldneighbor.Support.pick;
import static com.tortano.handheldneighbor.Support.picture;
import static com.tortano.handheldneighbor.Support.prefs;
import static com.tortano.handheldneighbor.Support.session;
import static com.tortano.handheldneighbor.Support.text;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.activity.LeShareHomeActivity;
import com.tortano.handheldneighbor.activity.LeShareTalkActivity;
import com.tortano.handheldneighbor.activity.LeShareUpdataInfoActivity;
import com.tortano.handheldneighbor.activity.ModifyInfoActivity;
import com.tortano.handheldneighbor.activity.PhotosActivity;
import com.tortano.handheldneighbor.activity.ReleaseActivity;
import com.tortano.handheldneighbor.activity.UnReadMessageActivity;
import com.tortano.handheldneighbor.adapter.PhotoGridAdapter;
import com.tortano.handheldneighbor.db.DatabaseManager;
import com.tortano.handheldneighbor.model.ShareUser;
import com.tortano.handheldneighbor.model.UnreadMessage;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.URL;
import java.util.List;

import server.StandInServer;
import start.Host;

/** The share board (乐享): ranking, share pages, release, chat, unread messages, my profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    /**
     * Sends a text message (content_type "1") from one session to another straight through the
     * server, so a chat already exists before the app starts.
     */
    static void say(JSONObject from, JSONObject to, String text) throws Exception {
        as(from, new JSONObject().put("apiId", "Enjoy_Msg_Send_Request").put("receiver_userid", to.get("userid"))
                .put("content_type", "1").put("content", text));
    }

    /** Opens the 乐享 tab and picks my community in the title's popup; waits for the ranking it loads. */
    static ListView ranking(Host host) {
        host.click("rb_share");
        host.click("title_righttv");
        // The community popup fills asynchronously; at least one row must be there before the
        // first is picked.
        host.waitUntil(() -> host.<ListView>view("lv_community_list").getCount() > 0, 5000);
        host.item("lv_community_list", 0);
        ListView list = host.view("lv_neighbor");
        // More than one row means at least one ranked entry below row 0, which is my own entry.
        // Waiting for the spinner to stop lets later reads see a settled list.
        host.waitUntil(() -> list.getAdapter() != null && list.getCount() > 1 && !host.<SwipeRefreshLayout>view("srl_userlist").isRefreshing(), 5000);
        return list;
    }

    /** The ranking's row of that user, pulling up further pages until it shows. */
    static int rowOf(Host host, JSONObject user) {
        ListView list = host.view("lv_neighbor");
        // Up to ten pulls; row 0 is my own entry, so each search starts at row 1.
        for (int tries = 0; tries < 10; tries++) {
            for (int i = 1; i < list.getCount(); i++) {
                if (((ShareUser) list.getItemAtPosition(i)).userid.equals(user.optString("userid"))) {
                    return i;
                }
            }
            // Dragging the pane up by 400 pixels pulls in the next page before the search repeats.
            host.drag(host.view("srl_userlist"), -400);
            host.idle(500);
        }
        throw new AssertionError("no row for user " + user);
    }

    @Test
    public void rankingLoadsPagesRefreshesAndOpensSharePages() throws Exception {
        // My user plus 21 more residents of the same community fill the first page of 20 and leave
        // at least one more page.
        String tel = Support.resident("abc123");
        JSONObject me = session(tel, "abc123");
        for (int i = 0; i < 21; i++) {
            Support.resident("abc123");
        }
        Host host = Support.loggedIn(tel, "abc123");
        ListView list = ranking(host);
        // The community picked in the popup shows as the title's right text.
        assertEquals("阳光花园", text(host, "title_righttv"));
        assertEquals(1 + 20, list.getCount()); // my entry above the first page
        assertEquals(me.getString("nickname"), text(list.getChildAt(0), R.id.tv_nick_name));

        // Renames me on the server behind the app's back, so only a pull-to-refresh can show the
        // new name.
        as(me, new JSONObject().put("apiId", "Enjoy_User_Info_Update_Request").put("nickname", "刷新后"));
        host.pull("srl_userlist");
        host.waitUntil(() -> host.texts().contains("刷新后"), 5000);

        View pane = host.view("srl_userlist");
        int shown = list.getCount();
        // Pulls up pages until the toast says there is no more, or ten tries pass; the count must
        // never shrink.
        for (int i = 0; i < 10 && !"没有更多了".equals(Support.toast()); i++) {
            host.drag(pane, -400);
            host.idle(500);
            assertTrue(list.getCount() >= shown);
            shown = list.getCount();
        }
        // More than the first page was loaded.
        assertTrue(shown > 1 + 20);
        // Ranks follow row indices exactly: row i holds rank i, since row 0 is my entry.
        for (int i = 1; i < shown; i++) {
            assertEquals(i, ((ShareUser) list.getItemAtPosition(i)).rank);
        }
        // At the end, one more pull adds no rows.
        host.drag(pane, -400);
        host.idle(500);
        assertEquals(shown, list.getCount());

        // The last ranked row; its page must show the rank text built from its rank and carry its
        // nickname as the title.
        ShareUser other = (ShareUser) list.getItemAtPosition(shown - 1);
        host.item("lv_neighbor", shown - 1);
        host.waitUntil(() -> host.top() instanceof LeShareHomeActivity && host.texts().contains("第" + other.rank + "名"), 5000);
        assertEquals(other.nickname, text(host, "title_centertv"));
        host.back();
        host.click("rb_share");
        // Row 0 opens my own page, where the release button shows and the gift button does not.
        host.item("lv_neighbor", 0);
        host.waitUntil(() -> host.top() instanceof LeShareHomeActivity && host.texts().contains("刷新后"), 5000);
        assertTrue(host.view("tv_release_leshare").isShown());
        assertFalse(host.view("tv_gift_badges").isShown());
    }

    @Test
    public void theTabLoadsTheRankingOfTheCommunityStoredSinceTheStart() throws Exception {
        Host host = Support.loggedIn(Support.resident("abc123"), "abc123");
        host.waitUntil(() -> prefs().contains("current_community_name"), 5000); // the first of my communities
        host.click("rb_share");
        ListView list = host.view("lv_neighbor");
        host.waitUntil(() -> list.getAdapter() != null && list.getCount() > 1, 5000);
        // The stored community is used without picking it in the popup.
        assertEquals("阳光花园", text(host, "title_righttv"));
    }

    @Test
    public void releaseKeepsTheChosenPicturesAndAddsUpToNine() throws Exception {
        String tel = Support.resident("abc123");
        // Ten pictures, so that the later pick of rows 1 to 9 finds enough files.
        for (int i = 0; i < 10; i++) {
            picture("p" + i + ".jpg", 48);
        }
        Host host = Support.loggedIn(tel, "abc123");
        ranking(host);
        host.item("lv_neighbor", 0);
        host.click("tv_release_leshare");
        assertTrue(host.top() instanceof ReleaseActivity);
        host.idle(500);
        host.click("iv_image"); // the add cell
        // Ticks picture rows 0 and 1.
        pick(host, 0, 1);
        host.type("et_release_content", "我的乐享");
        host.click("title_righttv");
        host.waitUntil(() -> host.top() instanceof LeShareHomeActivity && host.texts().contains("我的乐享"), 5000);
        AdapterView<?> grid = host.view("gv_photos");
        // The two released pictures show as two grid cells.
        assertEquals(2, grid.getCount());
        host.item("gv_photos", 1);
        assertTrue(host.top() instanceof PhotosActivity);
        // Tapping the second cell opens the viewer at index 1.
        assertEquals(1, host.top().getIntent().getIntExtra("current", -1));
        host.back();

        host.click("tv_release_leshare");
        AdapterView<?> photos = host.view("gv_release_photos");
        // Releasing again opens the form filled from before: the two pictures plus the add cell
        // make 3 cells, and the text is kept.
        host.waitUntil(() -> photos.getCount() == 3, 5000);
        assertEquals("我的乐享", text(host, "et_release_content"));
        // Path of the second picture, which survives deleting the first; it is looked for later in
        // the server's stored list.
        String kept = ((PhotoGridAdapter) photos.getAdapter()).photoPaths.get(1);
        // Deleting the first picture leaves 2 cells: the kept picture and the add cell.
        photos.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        host.settle();
        assertEquals(2, photos.getCount());
        // Cell 1 is now the add cell.
        photos.getChildAt(1).findViewById(R.id.iv_image).performClick();
        host.settle();
        pick(host, 1, 2, 3, 4, 5, 6, 7, 8, 9); // one kept: the picker takes 8 of these 9
        // The kept picture, 8 new ones and the add cell make 10 cells, so the add cell is index 9.
        assertEquals(1 + 8 + 1, photos.getCount());
        // Cell 9 is built straight from the adapter, since it may lie off screen; tapping it with
        // nine pictures only toasts the limit and stays on the form.
        photos.getAdapter().getView(9, null, photos).findViewById(R.id.iv_image).performClick();
        host.settle();
        assertEquals("发布照片最多9张", Support.toast());
        assertTrue(host.top() instanceof ReleaseActivity);
        host.click("title_righttv");
        // After release, the share page's grid holds all 9 pictures.
        host.waitUntil(() -> host.top() instanceof LeShareHomeActivity && host.<AdapterView<?>>view("gv_photos").getCount() == 9, 5000);
        assertTrue(host.texts().contains("我的乐享"));
        String pics = as(session(tel, "abc123"), new JSONObject().put("apiId", "Enjoy_Get_Released_Request").put("communityid", "1"))
                .getJSONObject("bizobj").getJSONArray("enjoy_pic_list").toString();
        // The server's JSON writes slashes as \/, so the kept path is compared in that form.
        assertTrue(pics.contains(kept.replace("/", "\\/")));
    }

    @Test
    public void giftBadgeOnceAndSayHello() throws Exception {
        String tel = Support.resident("abc123");
        JSONObject other = session(Support.resident("abc123"), "abc123");
        Host host = Support.loggedIn(tel, "abc123");
        ranking(host);
        // The other user's row, pulling further pages if needed.
        int row = rowOf(host, other);
        host.item("lv_neighbor", row);
        // A fresh user's page shows 0 points.
        host.waitUntil(() -> host.texts().contains("0分"), 5000);
        assertFalse(host.view("tv_release_leshare").isShown());
        assertTrue(host.view("tv_gift_badges").isEnabled());
        host.click("tv_gift_badges");
        host.waitUntil(() -> "赠送徽章成功".equals(Support.toast()), 5000);
        // After a gift the button is disabled, and it stays disabled when the page is opened
        // again.
        assertFalse(host.view("tv_gift_badges").isEnabled());
        host.back();
        host.click("rb_share");
        host.item("lv_neighbor", row);
        host.waitUntil(() -> host.texts().contains("5分"), 5000); // a badge gives 5 points
        assertFalse(host.view("tv_gift_badges").isEnabled());

        host.click("tv_say_hello");
        assertTrue(host.top() instanceof LeShareTalkActivity);
        host.type("et_content", "你好");
        host.click("btn_submit");
        host.waitUntil(() -> host.texts().contains("你好"), 5000);
    }

    @Test
    public void chatShowsOldestFirstLoadsOlderAndSendsTextEmojiAndPictures() throws Exception {
        String tel = Support.resident("abc123");
        JSONObject me = session(tel, "abc123"), other = session(Support.resident("abc123"), "abc123");
        // 25 messages m0 to m24, alternating: even i goes from the other user to me, odd i from me
        // to them.
        for (int i = 0; i < 25; i++) {
            say(i % 2 == 0 ? other : me, i % 2 == 0 ? me : other, "m" + i);
        }
        picture("talk.jpg", 300);
        Host host = Support.loggedIn(tel, "abc123");
        ranking(host);
        host.item("lv_neighbor", rowOf(host, other));
        host.waitUntil(() -> host.texts().contains("打招呼"), 5000);
        host.click("tv_say_hello");
        ListView talk = host.view("lv_talk");
        // The first load holds the newest 20, oldest first, which are m5 to m24.
        host.waitUntil(() -> talk.getCount() == 20, 5000);
        for (int i = 0; i < 20; i++) {
            assertEquals("m" + (i + 5), ((UnreadMessage) talk.getItemAtPosition(i)).content);
        }
        // Dragging down at the top loads the older page; up to five tries, until the count
        // changes.
        for (int i = 0; i < 5 && talk.getCount() == 20; i++) {
            host.drag(talk, 600); // up to the oldest shown
            host.idle(500);
        }
        // 20 plus the 5 older ones, m0 to m4, in order from oldest.
        assertEquals(25, talk.getCount());
        assertTrue(host.texts().contains("m4")); // the older page is drawn, not the rows it pushed down
        for (int i = 0; i < 25; i++) {
            assertEquals("m" + i, ((UnreadMessage) talk.getItemAtPosition(i)).content);
        }

        // An empty input sends nothing and only toasts.
        host.click("btn_submit");
        assertEquals("发送内容不能为空", Support.toast());
        host.click("iv_face");
        // The third face; the sent text is its code, drawn as one ImageSpan over all five
        // characters.
        host.item("gv_faces", 2);
        host.click("btn_submit");
        host.waitUntil(() -> talk.getCount() == 26, 5000);
        TextView shown = (TextView) talk.getAdapter().getView(25, null, talk).findViewById(R.id.tv_self_word);
        assertEquals("<:3:>", shown.getText().toString());
        assertEquals(1, ((Spanned) shown.getText()).getSpans(0, 5, ImageSpan.class).length);
        // The input is cleared after sending.
        assertEquals("", text(host, "et_content"));

        host.click("iv_pic");
        // Picks the first picture, which is sent as message row 26.
        pick(host, 0);
        host.waitUntil(() -> talk.getCount() == 27, 5000);
        ImageView image = (ImageView) talk.getAdapter().getView(26, null, talk).findViewById(R.id.tv_self_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
        // Index 0 of the server's message list must be the picture just sent; content_type "2"
        // marks a picture.
        JSONObject sent = as(me, new JSONObject().put("apiId", "Enjoy_Msg_List_Request").put("target_userid", other.get("userid")))
                .getJSONArray("bizobj").getJSONObject(0);
        assertEquals("2", sent.getString("content_type"));
        // The compressed copy named p_zip must be fewer bytes, by Content-Length, than the
        // 300-pixel source file.
        assertTrue(new URL(sent.getString("p_zip")).openConnection().getContentLength() < new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "talk.jpg").length());
    }

    @Test
    public void unreadMessagesAreGroupedBySenderAndOpenTheChat() throws Exception {
        String tel = Support.resident("abc123");
        // Two senders: b sends two messages and c one, in the order b1, c1, b2.
        JSONObject me = session(tel, "abc123"), b = session(Support.resident("abc123"), "abc123"), c = session(Support.resident("abc123"), "abc123");
        say(b, me, "b1");
        say(c, me, "c1");
        say(b, me, "b2");
        Host host = Support.loggedIn(tel, "abc123");
        prefs().edit()
                .putString("unread_msg", "msg_leshare").commit(); // as a push about a share message leaves it
        // The stored flag makes the ranking show the new-message entry.
        ranking(host);
        host.click("tv_have_message");
        assertTrue(host.top() instanceof UnReadMessageActivity);
        ListView groups = host.view("lv_unread_message");
        // One group per sender.
        host.waitUntil(() -> groups.getCount() == 2, 5000);
        List<String> texts = host.texts();
        // Each group shows the nickname, then its count, then the latest text right after; b's
        // latest is b2.
        assertEquals(texts.indexOf(b.getString("nickname")) + 1, texts.indexOf("2条新消息"));
        assertEquals(texts.indexOf("2条新消息") + 1, texts.indexOf("b2"));
        assertEquals(texts.indexOf(c.getString("nickname")) + 1, texts.indexOf("1条新消息"));
        // The first group is b's.
        host.item("lv_unread_message", 0);
        assertTrue(host.top() instanceof LeShareTalkActivity);
        assertEquals(b.getString("nickname"), text(host, "title_centertv"));
        ListView talk = host.view("lv_talk");
        host.waitUntil(() -> talk.getCount() == 2, 5000);
        // The chat opened from a group shows both of b's messages, with b2 last.
        assertEquals("b2", ((UnreadMessage) talk.getItemAtPosition(1)).content);
        host.back();
        host.back();
        host.click("rb_share");
        // Once read, the new-message entry is hidden.
        assertFalse(host.view("tv_have_message").isShown());

        StandInServer.stop(); // the chat opened again offline: what it shows from the phone is marked read
        host.start(new Intent(host.app, LeShareTalkActivity.class).putExtra("userid", b.getString("userid")), null);
        host.idle(500);
        StandInServer.start();
        // Both of b's stored messages have state 1 after the offline open.
        assertEquals(2, DatabaseManager.db.selector(UnreadMessage.class)
                .where("sender_userid", "=", b.getString("userid")).and("state", "=", 1).count());
    }

    @Test
    public void aRefusedChatListOrUnreadListSaysWhy() throws Exception {
        Host host = Support.loggedIn(Support.resident("abc123"), "abc123");
        host.start(new Intent(host.app, LeShareTalkActivity.class).putExtra("userid", "1"), null); // no such user
        host.waitUntil(() -> "用户不存在".equals(Support.toast()), 5000);

        StandInServer.stop();
        // A NanoHTTPD server on the same port answers every request with err_code 1, and the
        // unread list toasts its err_msg.
        NanoHTTPD busy = new NanoHTTPD("127.0.0.1", 18080) {
            @Override
            public Response serve(IHTTPSession session) {
                return newFixedLengthResponse("{\"status\":{\"err_code\":\"1\",\"err_msg\":\"系统繁忙\"}}");
            }
        };
        busy.start();
        try {
            host.start(new Intent(host.app, UnReadMessageActivity.class), null);
            host.waitUntil(() -> "系统繁忙".equals(Support.toast()), 5000);
        } finally {
            busy.stop();
            StandInServer.start();
        }
    }

    @Test
    public void editProfileUploadsACompressedAvatarAndChangesNameSexAndBirthday() throws Exception {
        String tel = Support.resident("abc123");
        // A 420-pixel random PNG is over 300 KB, so the upload has to be compressed to pass the
        // size check.
        File big = picture("big.png", 420);
        assertTrue(big.length() > 300 * 1024);
        Host host = Support.loggedIn(tel, "abc123");
        ranking(host);
        host.click("tv_edit"); // on my entry
        assertTrue(host.top() instanceof LeShareUpdataInfoActivity);
        // Building and unit come from the community application made for this resident.
        host.waitUntil(() -> text(host, "tv_build").equals("1栋1单元"), 5000);

        host.click("rl_photos");
        pick(host, 0);
        host.waitUntil(() -> "修改成功".equals(Support.toast()), 10000);
        // The avatar URL the server stores ends in .jpg, and its length is under 300 KB.
        String photo = session(tel, "abc123").getString("photo");
        assertTrue(photo, photo.endsWith(".jpg"));
        int size = new URL(photo).openConnection().getContentLength();
        assertTrue(size > 0 && size < 300 * 1024);

        host.click("rl_name");
        assertTrue(host.top() instanceof ModifyInfoActivity);
        // A name of only a space counts as empty.
        host.type("et_modify_name", " ");
        host.click("toolbar_right_textview");
        assertEquals("昵称不能为空", Support.toast());
        host.type("et_modify_name", "新名字");
        host.click("toolbar_right_textview");
        host.waitUntil(() -> host.top() instanceof LeShareUpdataInfoActivity, 5000);
        assertEquals("新名字", text(host, "tv_nickname"));

        host.click("rl_sex");
        // Saving with no sex chosen toasts; man then woman are tapped and the last one wins, shown
        // as 女 and stored as "0".
        host.click("toolbar_right_textview");
        assertEquals("请选择性别", Support.toast());
        host.click("iv_man");
        host.click("iv_wuman");
        host.click("toolbar_right_textview");
        host.waitUntil(() -> host.top() instanceof LeShareUpdataInfoActivity, 5000);
        assertEquals("女", text(host, "tv_sex"));

        host.click("rl_birthday");
        // DatePicker months count from 0, so 1 is February and the date is 1990-02-15.
        host.<DatePicker>view("tp_time").updateDate(1990, 1, 15);
        host.click("tv_ok");
        host.waitUntil(() -> text(host, "tv_birthday").equals("1990年02月15日"), 5000);
        // Gives the save time to reach the server before it is read.
        host.idle(1000);
        JSONObject simple = as(session(tel, "abc123"), new JSONObject().put("apiId", "Enjoy_User_Simple_Request").put("communityid", "1")
                .put("target_userid", session(tel, "abc123").get("userid"))).getJSONObject("bizobj");
        assertEquals("0", simple.getString("sex"));
        assertEquals("新名字", simple.getString("nickname"));
        // The birthday is stored as milliseconds and formatted in the default time zone.
        assertEquals("19900215", new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date(simple.getLong("birthday"))));

        host.click("iv_cancle");
        host.click("rb_share");
        // Back on the tab, the ranking shows the new name.
        host.waitUntil(() -> host.texts().contains("新名字"), 5000);
    }
}
