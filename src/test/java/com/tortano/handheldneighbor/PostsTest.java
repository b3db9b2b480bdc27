/*
 * Robolectric tests, with native graphics, cover the screens for a user's posts, post details,
 * releasing a post and neighbour messages. Server data is set up through api, which builds a JSON
 * request from an apiId and key/value pairs and sends it as a session from Support.session.
 * Screens are opened with Intent extras and checked row by row, then compared with the server
 * (postsOf, commentsOn) and the local database DatabaseManager.db. Paging is driven by pullUp at
 * the end of a list. Some tests instead call ServerApi directly or post to an activity's private
 * handler to check the message codes 111 and 122. The test that stops the server starts it again.
 */
package com.tortano.handheldneighbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static com.tortano.handheldneighbor.Support.as;
import static com.tortano.handheldneighbor.Support.count;
import static com.tortano.handheldneighbor.Support.pick;
import static com.tortano.handheldneighbor.Support.picture;
import static com.tortano.handheldneighbor.Support.session;
import static com.tortano.handheldneighbor.Support.text;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.activity.NeighborMessageActivity;
import com.tortano.handheldneighbor.activity.PersionPostsActivity;
import com.tortano.handheldneighbor.activity.PhotosActivity;
import com.tortano.handheldneighbor.activity.PostsDetailsActivity;
import com.tortano.handheldneighbor.activity.ReleaseActivity;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.db.DatabaseManager;
import com.tortano.handheldneighbor.model.Album;
import com.tortano.handheldneighbor.model.Comment;
import com.tortano.handheldneighbor.model.NeighborMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import server.StandInServer;
import start.Host;

/** A user's posts, likes and comments, delete, release, post details, neighbour messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostsTest {

    /**
     * The password of every account these tests create.
     */
    static final String PW = "abc123";

    /**
     * Creates another account and returns its session JSON, which carries at least userid and
     * nickname.
     */
    static JSONObject neighbour() throws Exception {
        return session(Support.newUser(PW), PW);
    }

    /**
     * kv alternates key and value, so it must have an even length; an odd one throws at kv[i + 1].
     */
    static JSONObject api(JSONObject who, String apiId, String... kv) throws Exception {
        JSONObject q = new JSONObject().put("apiId", apiId);
        for (int i = 0; i < kv.length; i += 2) {
            q.put(kv[i], kv[i + 1]);
        }
        return as(who, q);
    }

    /** The user's posts on the server, newest first. */
    static JSONArray postsOf(JSONObject who) throws Exception {
        return api(who, "Album_Get_ListByUserId_Request", "by_userid", who.getString("userid")).getJSONArray("bizobj");
    }

    /**
     * Relies on postsOf putting the newest post first to return the id of the post just released.
     */
    static String release(JSONObject who, String content, String community) throws Exception {
        api(who, "Album_Release_Request", "content", content, "communityid", community);
        return postsOf(who).getJSONObject(0).getString("album_id");
    }

    /**
     * The comments come oldest first here, the reverse of the list rows, which show the newest
     * first.
     */
    static JSONArray commentsOn(JSONObject who, String albumId) throws Exception {
        return api(who, "Album_Comment_List_Request", "album_id", albumId).getJSONArray("bizobj")
                .getJSONObject(0).getJSONArray("comment_list");
    }

    static Host open(Host host, Class<?> screen, String extra, String value) {
        host.start(new Intent(host.app, screen).putExtra(extra, value), null);
        // Two seconds lets the first page load before the caller reads rows.
        host.idle(2000);
        return host;
    }

    static View row(Host host, int i) {
        ListView list = host.view("lv_postslist");
        // A ListView only keeps views for the visible rows, so adapter position i is turned into a
        // child index. getChildAt returns null for a row off screen.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    /** A finger pulling the list up at its end (MySwipeRefreshLayout then loads more). */
    static void pullUp(Host host, String layout, String list) {
        ListView lv = host.view(list);
        lv.setSelection(lv.getAdapter().getCount() - 1);
        host.idle(200);
        host.drag(host.view(layout), -300);
        host.idle(1500);
    }

    @Test
    public void aUsersPostsShowTheirCommentsAndPageByTheLastAlbumId() throws Exception {
        JSONObject b = neighbour();
        // Eleven posts make a full first page of 10, a second page of 1, and then a pull that
        // finds nothing more.
        for (int i = 0; i < 11; i++) {
            release(b, "post " + i, "1");
        }
        String newest = postsOf(b).getJSONObject(0).getString("album_id");
        // Four comments on the newest post: the row shows three, newest first, each prefixed ": ",
        // and show-more expands it to all four.
        for (int i = 0; i < 4; i++) {
            api(b, "Album_Comment_Send_Request", "album_id", newest, "content", "c" + i);
        }
        // The viewer is a different new user, so the delete link stays hidden on these posts.
        Host host = open(Support.loggedIn(Support.newUser(PW), PW), PersionPostsActivity.class, "userid", b.getString("userid"));

        assertEquals(10, count(host, "lv_postslist"));
        View first = row(host, 0);
        assertEquals("post 10", text(first, R.id.tv_posts_content));
        assertEquals(View.GONE, first.findViewById(R.id.tv_delete_posts).getVisibility());
        assertEquals("4", text(first, R.id.tv_comment_count));
        ViewGroup comments = first.findViewById(R.id.ll_comment);
        assertEquals(3, comments.getChildCount());
        assertEquals(": c3", text(comments.getChildAt(0), R.id.tv_comment_content));
        first.findViewById(R.id.tv_show_more_comment).performClick();
        assertEquals(4, comments.getChildCount());
        // Liked before paging, so the check after scrolling back shows the like survives the row
        // being bound again.
        first.findViewById(R.id.iv_zan).performClick();
        host.idle(1000);

        pullUp(host, "srl_postslist", "lv_postslist");
        assertEquals(11, count(host, "lv_postslist"));
        assertEquals("post 0", ((Album) ((ListView) host.view("lv_postslist")).getAdapter().getItem(10)).content);
        pullUp(host, "srl_postslist", "lv_postslist");
        assertEquals("没有更多了", Support.toast());
        assertEquals(11, count(host, "lv_postslist"));
        ((ListView) host.view("lv_postslist")).setSelection(0);
        host.idle(200);
        // the like stays set when the list is drawn again
        assertFalse(row(host, 0).findViewById(R.id.iv_zan).isEnabled());
        assertEquals("1", text(row(host, 0), R.id.tv_zan_num));
    }

    @Test
    public void releaseSendsTextAndPickedPhotosAndTheReloadedListShowsThePost() throws Exception {
        picture("a.jpg", 40);
        picture("b.jpg", 30);
        Host host = Support.loggedIn(Support.newUser(PW), PW);
        open(host, PersionPostsActivity.class, "userid", MyApplication.appConfig.userInfo.userId);
        host.click("tv_realse_new_postss");
        assertTrue(host.top() instanceof ReleaseActivity);
        // Sending with empty content is refused before any request.
        host.click("title_righttv");
        assertEquals("发送内容不能为空", Support.toast());

        host.type("et_release_content", "hello neighbours");
        GridView grid = host.view("gv_release_photos");
        // The first grid cell opens the image selector; after two photos are picked the grid holds
        // three cells.
        grid.getChildAt(0).findViewById(R.id.iv_image).performClick();
        host.settle();
        assertTrue(host.top() instanceof MultiImageSelectorActivity);
        pick(host, 0, 1);
        assertEquals(3, grid.getAdapter().getCount());
        host.click("title_righttv");
        host.idle(3000);

        assertTrue(host.top() instanceof PersionPostsActivity);
        host.pull("srl_postslist");
        host.idle(2000);
        View first = row(host, 0);
        assertEquals("hello neighbours", text(first, R.id.tv_posts_content));
        // The post's photos sit in rows inside R.id.photos. Tapping the second of the two opens
        // PhotosActivity with both photos and current index 1.
        ViewGroup photoRow = (ViewGroup) ((ViewGroup) first.findViewById(R.id.photos)).getChildAt(0);
        assertEquals(2, photoRow.getChildCount());
        photoRow.getChildAt(1).performClick();
        host.settle();
        assertTrue(host.top() instanceof PhotosActivity);
        assertEquals(2, host.top().getIntent().getStringArrayListExtra("photos").size());
        assertEquals(1, host.top().getIntent().getIntExtra("current", 0));

        host.back();
        host.click("tv_realse_new_postss");
        host.type("et_release_content", "again");
        // The server is stopped before sending, so the release fails with the network toast and
        // stays on ReleaseActivity.
        StandInServer.stop();
        host.click("title_righttv");
        host.idle(3000);
        StandInServer.start(); // afresh, for the tests after this one
        assertEquals("网络连接失败，请检查网络", Support.toast());
        assertTrue(host.top() instanceof ReleaseActivity);
    }

    @Test
    public void likeCommentWithEmojiAndReplyInTheList() throws Exception {
        JSONObject b = neighbour();
        String id = release(b, "B's post", "1");
        Host host = open(Support.loggedIn(Support.newUser(PW), PW), PersionPostsActivity.class, "userid", b.getString("userid"));
        // The viewer's nickname, which must show as the sender of their comments.
        String me = MyApplication.appConfig.userInfo.nickname;

        row(host, 0).findViewById(R.id.iv_zan).performClick();
        host.idle(1000);
        assertEquals("1", text(row(host, 0), R.id.tv_zan_num));
        assertFalse(row(host, 0).findViewById(R.id.iv_zan).isEnabled());
        // The like reaches the server as well: like_time becomes 1.
        assertEquals("1", postsOf(b).getJSONObject(0).getString("like_time"));

        row(host, 0).findViewById(R.id.tv_reply).performClick();
        host.type("et_reply", "nice");
        // Picking the first face adds it to the reply; the server stores the content as
        // "[:1:]nice", and the row draws it as a single ImageSpan.
        host.click("iv_face");
        host.item("gv_faces", 0);
        host.click("bt_send_reply");
        host.idle(1500);
        assertEquals("发送成功", Support.toast());
        View mine = ((ViewGroup) row(host, 0).findViewById(R.id.ll_comment)).getChildAt(0);
        assertEquals(me, text(mine, R.id.tv_sender));
        // A plain comment has no receiver, so that view is hidden.
        assertEquals(View.GONE, mine.findViewById(R.id.tv_receiver).getVisibility());
        Spanned shown = (Spanned) ((TextView) mine.findViewById(R.id.tv_comment_content)).getText();
        assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
        // the like stays set when the row is drawn again
        assertFalse(row(host, 0).findViewById(R.id.iv_zan).isEnabled());

        // The author comments from the server; after a refresh, tapping that comment turns the
        // next reply into a reply to them, shown by the hint.
        api(b, "Album_Comment_Send_Request", "album_id", id, "content", "thanks");
        host.pull("srl_postslist");
        host.idle(2000);
        ViewGroup comments = row(host, 0).findViewById(R.id.ll_comment);
        assertEquals(": thanks", text(comments.getChildAt(0), R.id.tv_comment_content));
        comments.getChildAt(0).performClick();
        host.settle();
        assertEquals("回复:" + b.getString("nickname"), ((EditText) host.view("et_reply")).getHint().toString());
        host.type("et_reply", "welcome");
        host.click("bt_send_reply");
        host.idle(1500);
        View reply = ((ViewGroup) row(host, 0).findViewById(R.id.ll_comment)).getChildAt(0);
        assertEquals(me, text(reply, R.id.tv_sender));
        assertEquals(View.VISIBLE, reply.findViewById(R.id.tv_interval).getVisibility());
        assertEquals(b.getString("nickname"), text(reply, R.id.tv_receiver));

        // Oldest first: 0 is "nice" (type 1), 1 is the author's "thanks", and 2 is the reply (type
        // 2) addressed to the author.
        JSONArray sent = commentsOn(b, id);
        assertEquals("[:1:]nice", sent.getJSONObject(0).getString("content"));
        assertEquals("1", sent.getJSONObject(0).getString("comment_type"));
        assertEquals("2", sent.getJSONObject(2).getString("comment_type"));
        assertEquals(b.getString("userid"), sent.getJSONObject(2).getString("to_userid"));
    }

    @Test
    public void onlyMyPostsShowDeleteAndADeletedPostLeavesListDatabaseAndServer() throws Exception {
        String tel = Support.newUser(PW);
        JSONObject me = session(tel, PW);
        String older = release(me, "older", "1");
        String newer = release(me, "newer", "1");
        api(neighbour(), "Album_Comment_Send_Request", "album_id", newer, "content", "hi");
        Host host = open(Support.loggedIn(tel, PW), PersionPostsActivity.class, "userid", me.getString("userid"));
        // The viewer owns these posts, so the older one also shows delete. The newer one has one
        // comment from a neighbour.
        assertEquals(View.VISIBLE, row(host, 1).findViewById(R.id.tv_delete_posts).getVisibility());
        assertEquals("1", text(row(host, 0), R.id.tv_comment_count));

        // Deleting the newest post removes it from the list and drops both its Album and its
        // Comment rows from the database.
        row(host, 0).findViewById(R.id.tv_delete_posts).performClick();
        host.idle(1500);
        assertEquals("删除成功", Support.toast());
        assertEquals(1, count(host, "lv_postslist"));
        assertEquals("older", text(row(host, 0), R.id.tv_posts_content));
        assertEquals("0", text(row(host, 0), R.id.tv_comment_count));
        assertNull(DatabaseManager.db.selector(Album.class).where("album_id", "=", newer).findFirst());
        assertEquals(0, DatabaseManager.db.selector(Comment.class).where("album_id", "=", newer).count());

        // Deleting from the details screen returns to PersionPostsActivity, and the server then
        // holds no posts for this user.
        open(host, PostsDetailsActivity.class, "album_id", older);
        assertEquals(View.VISIBLE, host.view("tv_delete_posts").getVisibility());
        host.click("tv_delete_posts");
        host.idle(1500);
        assertEquals("删除成功", Support.toast());
        assertTrue(host.top() instanceof PersionPostsActivity);
        assertEquals(0, postsOf(me).length());
    }

    @Test
    public void twoPostsDeletedBeforeEitherReplyLeaveTheThird() throws Exception {
        String tel = Support.newUser(PW);
        JSONObject me = session(tel, PW);
        for (String content : new String[] {"a", "b", "c"}) {
            release(me, content, "1");
        }
        Host host = open(Support.loggedIn(tel, PW), PersionPostsActivity.class, "userid", me.getString("userid"));
        // Both row views are taken before either delete. The second click comes before the first
        // reply is handled, so both replies wait and idle then runs them in turn, leaving only
        // "a".
        View c = row(host, 0), b = row(host, 1);
        c.findViewById(R.id.tv_delete_posts).performClick();
        Thread.sleep(1000); // its reply waits for the main looper
        b.findViewById(R.id.tv_delete_posts).performClick();
        Thread.sleep(1000);
        host.idle(500);
        assertEquals(1, count(host, "lv_postslist"));
        assertEquals("a", text(row(host, 0), R.id.tv_posts_content));
    }

    @Test
    public void aLongPostOffersToExpandAndALikeOnItsDetailsHoldsInTheList() throws Exception {
        JSONObject b = neighbour();
        // Five lines of content are enough for the row to offer tv_show_more_content.
        String id = release(b, "1\n2\n3\n4\n5", "1");
        api(b, "Album_Comment_Send_Request", "album_id", id, "content", "first");
        Host host = open(Support.loggedIn(Support.newUser(PW), PW), PersionPostsActivity.class, "userid", b.getString("userid"));
        assertEquals(View.VISIBLE, row(host, 0).findViewById(R.id.tv_show_more_content).getVisibility());

        // Like on the details screen, then go back and reply in the list: the row must show two
        // comments and keep the like.
        open(host, PostsDetailsActivity.class, "album_id", id);
        host.click("iv_zan");
        host.idle(1000);
        host.back();
        row(host, 0).findViewById(R.id.tv_reply).performClick();
        host.type("et_reply", "nice");
        host.click("bt_send_reply");
        host.idle(1500);
        assertEquals("2", text(row(host, 0), R.id.tv_comment_count));
        assertFalse(row(host, 0).findViewById(R.id.iv_zan).isEnabled());
    }

    @Test
    public void postDetailsLoadByIdAndLikeCommentAndReply() throws Exception {
        JSONObject b = neighbour();
        String id = release(b, "B's post", "1");
        api(b, "Album_Comment_Send_Request", "album_id", id, "content", "first");
        Host host = open(Support.loggedIn(Support.newUser(PW), PW), PostsDetailsActivity.class, "album_id", id);
        String me = MyApplication.appConfig.userInfo.nickname;
        assertEquals("B's post", text(host, "tv_posts_content"));
        assertEquals(b.getString("nickname"), text(host, "tv_nick_name"));
        assertEquals(View.GONE, host.view("tv_delete_posts").getVisibility());
        ViewGroup comments = host.view("ll_comment");
        assertEquals(": first", text(comments.getChildAt(0), R.id.tv_comment_content));
        assertEquals("1", text(host, "tv_comment_count"));

        host.click("iv_zan");
        host.idle(1000);
        assertEquals("点赞成功", Support.toast());
        assertEquals("1", text(host, "tv_zan_num"));
        assertFalse(host.view("iv_zan").isEnabled());

        // An empty reply is refused before any request.
        host.click("bt_send_reply");
        assertEquals("回复内容不能为空", Support.toast());
        // Tapping the existing comment makes the next send a reply (type 2) to its author, as the
        // checks below confirm.
        comments.getChildAt(0).performClick();
        host.type("et_reply", "thanks");
        host.click("bt_send_reply");
        host.idle(1500);
        assertEquals("评论成功", Support.toast());
        assertEquals("2", text(host, "tv_comment_count"));
        View reply = comments.getChildAt(0);
        assertEquals(me, text(reply, R.id.tv_sender));
        assertEquals(b.getString("nickname"), text(reply, R.id.tv_receiver));
        JSONObject sent = commentsOn(b, id).getJSONObject(1);
        assertEquals("2", sent.getString("comment_type"));
        assertEquals(b.getString("userid"), sent.getString("to_userid"));
        assertEquals("1", postsOf(b).getJSONObject(0).getString("like_time"));
    }

    @Test
    public void neighbourMessagesPageByTheLastMsgIdAndOpenThePost() throws Exception {
        String tel = Support.newUser(PW);
        JSONObject me = session(tel, PW);
        String id = release(me, "my post", "1");
        JSONObject b = neighbour();
        // 41 comments plus 1 like make 42 messages, loaded 20 at a time: 20, then 40, then 42. The
        // like is newest, so it is row 0 and a comment is row 1.
        for (int i = 0; i < 41; i++) {
            api(b, "Album_Comment_Send_Request", "album_id", id, "content", "c" + i);
        }
        api(b, "Album_Like_Request", "album_id", id);
        Host host = Support.loggedIn(tel, PW);
        host.start(new Intent(host.app, NeighborMessageActivity.class), null);
        host.idle(2000);
        assertEquals(20, count(host, "lv_neighbor_message"));
        ListView list = host.view("lv_neighbor_message");
        assertEquals(b.getString("nickname"), text(list.getChildAt(0), R.id.tv_nick_name));
        assertEquals("赞一个", text(list.getChildAt(0), R.id.tv_content));
        assertEquals("有新评论", text(list.getChildAt(1), R.id.tv_content));
        pullUp(host, "srl_message_list", "lv_neighbor_message");
        assertEquals(40, count(host, "lv_neighbor_message"));
        pullUp(host, "srl_message_list", "lv_neighbor_message");
        assertEquals(42, count(host, "lv_neighbor_message"));

        // The last row is the oldest comment, and it opens its post in PostsDetailsActivity.
        host.item("lv_neighbor_message", 41);
        host.idle(2000);
        assertTrue(host.top() instanceof PostsDetailsActivity);
        assertEquals("my post", text(host, "tv_posts_content"));
    }

    @Test
    public void cachedNeighbourMessagesStayAndOpenWhenTheFirstPageIsEmpty() throws Exception {
        String tel = Support.newUser(PW);
        String id = release(session(tel, PW), "my post", "1");
        Host host = Support.loggedIn(tel, PW);
        // A message saved only in the database for this user. The server has none, so the first
        // page is empty and the no-more toast shows, but the cached row stays and opens the post
        // by its album_id.
        NeighborMessage cached = new NeighborMessage();
        cached.msg_id = "1";
        cached.msg_type = "2";
        cached.ctime = "" + System.currentTimeMillis();
        cached.selfUserId = MyApplication.appConfig.userInfo.userId;
        cached.album_id = id;
        DatabaseManager.db.saveOrUpdate(cached);
        host.start(new Intent(host.app, NeighborMessageActivity.class), null);
        host.idle(2000);
        assertEquals("没有更多了", Support.toast());
        host.item("lv_neighbor_message", 0);
        host.idle(2000);
        assertEquals("my post", text(host, "tv_posts_content"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theCommunityPostsListAnswers111WithThatCommunitysPostsPageByPage() throws Exception {
        JSONObject b = neighbour();
        for (int i = 0; i < 11; i++) {
            release(b, "post " + i, "1");
        }
        release(b, "elsewhere", "2");
        Host host = Support.loggedIn(Support.newUser(PW), PW);
        final List<Message> got = new ArrayList<>();
        Handler handler = Support.handler(got);
        // A null last album id asks for the first page. The reply arrives as what 111 with arg1 0
        // and the 10 newest posts of community 1; the post in community 2 is left out.
        ServerApi.fetchPostsList(host.top(), "1", null, handler);
        host.waitUntil(() -> got.size() == 1, 5000);
        assertEquals(111, got.get(0).what);
        assertEquals(0, got.get(0).arg1);
        List<Album> page = (List<Album>) got.get(0).obj;
        assertEquals(10, page.size());
        for (int i = 0; i < 10; i++) {
            assertEquals("post " + (10 - i), page.get(i).content);
            assertEquals("1", page.get(i).community);
        }
        // page.get(9) is "post 1", so paging after it returns "post 0", with arg1 1 marking a
        // later page.
        ServerApi.fetchPostsList(host.top(), "1", page.get(9).album_id, handler);
        host.waitUntil(() -> got.size() == 2, 5000);
        assertEquals(111, got.get(1).what);
        assertEquals(1, got.get(1).arg1);
        assertEquals("post 0", ((List<Album>) got.get(1).obj).get(0).content);
    }

    @Test
    public void commentsAreRefetchedOnlyForNewOrChangedPostsOrOnesWithoutIsLike() throws Exception {
        JSONObject b = neighbour();
        for (int i = 0; i < 4; i++) {
            api(b, "Album_Comment_Send_Request", "album_id", release(b, "p" + i, "1"), "content", "c" + i);
        }
        Host host = open(Support.loggedIn(Support.newUser(PW), PW), PersionPostsActivity.class, "userid", b.getString("userid"));
        // Prepares four cases: post 0 is missing from the database (new), post 1 has version_code
        // "0" (changed), post 3 has no is_like, and post 2 is unchanged. All cached comments are
        // deleted first.
        List<Album> posts = Album.getPosts(postsOf(b));
        DatabaseManager.db.delete(Comment.class);
        DatabaseManager.db.deleteById(Album.class, posts.get(0).album_id);
        Album changed = DatabaseManager.db.findById(Album.class, posts.get(1).album_id);
        changed.version_code = "0";
        DatabaseManager.db.saveOrUpdate(changed);
        posts.get(3).is_like = null;
        java.lang.reflect.Field f = PersionPostsActivity.class.getDeclaredField("postsHandler");
        f.setAccessible(true);
        ((Handler) f.get(host.top())).obtainMessage(122, 0, 0, posts).sendToTarget();
        host.idle(2000);
        for (int i = 0; i < 4; i++) {
            long comments = DatabaseManager.db.selector(Comment.class).where("album_id", "=", posts.get(i).album_id).count();
            assertEquals("post " + i, i == 2 ? 0 : 1, comments);
        }
    }
}
