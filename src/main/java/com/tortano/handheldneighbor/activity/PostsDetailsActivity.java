/*
 * Loads a post either from the launching intent or by id from the server, then renders it as
 * server replies reach the handler. The handler is the hub: the ServerApi calls from onCreate and
 * from the send, like and delete actions each pass it along, and its branches refresh the view or
 * finish the screen. showPosts lays out the photos and reads cached comments, then bindLike sets
 * up liking and calls showComments to rebuild the thread. Tapping a comment records a reply
 * target, which sendReply attaches only while the input hint still names that commenter.
 */
package com.tortano.handheldneighbor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.EmojiRes;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.adapter.EmojiAdapter;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.db.DatabaseManager;
import com.tortano.handheldneighbor.model.Album;
import com.tortano.handheldneighbor.model.Comment;
import com.tortano.handheldneighbor.util.EmojiSpanUtils;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ScreenUtils;
import com.tortano.handheldneighbor.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Shows one neighbour post with its photos, like count and comment thread, and lets the user
 * reply, like, add emoji or delete their own post. Comments and albums are cached in the local
 * database through DatabaseManager.
 */
@ContentView(R.layout.activity_posts_details)
public class PostsDetailsActivity extends BaseActivity {

    @ViewInject(R.id.iv_headicon)
    private ImageView headIconView;
    @ViewInject(R.id.tv_nick_name)
    private TextView nickNameView;
    @ViewInject(R.id.tv_release_time)
    private TextView releaseTimeView;
    @ViewInject(R.id.tv_posts_content)
    private TextView postsContentView;
    @ViewInject(R.id.photos)
    private LinearLayout photosLayout;
    @ViewInject(R.id.tv_zan_num)
    private TextView zanNumView;
    @ViewInject(R.id.iv_zan)
    private ImageView zanIcon;
    @ViewInject(R.id.ll_comment)
    private LinearLayout commentLayout;
    @ViewInject(R.id.et_reply)
    private EditText replyInput;
    @ViewInject(R.id.bt_send_reply)
    private Button sendReplyButton;
    @ViewInject(R.id.tv_delete_posts)
    private TextView deletePostsButton;
    @ViewInject(R.id.gv_faces)
    private GridView facesGrid;
    @ViewInject(R.id.tv_comment_count)
    private TextView commentCountView;

    /**
     * Obtained in onCreate and used to dismiss the keyboard on send, when the emoji grid opens and
     * on scroll-view touches.
     */
    private InputMethodManager inputMethodManager;
    Album album;
    List<Comment> comments;
    /**
     * Set when a comment row is tapped to {comment_id, user_nickname, userid} of that comment;
     * sendReply reads slots 0–2 in that order.
     */
    private String[] replyTarget;
    /**
     * True only when bindLike found is_like equal to "0"; it decides the flag that sendReply sends
     * with a comment.
     */
    private boolean canLike;

    /**
     * Created on the activity's thread, so branches here can touch views; msg.obj holds server
     * text, a Comment or an Album depending on the branch.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 115:
                    showPosts(msg);
                    break;
                case 116:
                case 117:
                case 120:
                case 122:
                case 126:
                    // These branches only show the text carried in msg.obj, so obj must be
                    // non-null here.
                    ToastUtils.getInstance(PostsDetailsActivity.this).showToast(msg.obj.toString());
                    break;
                case 118:
                    ToastUtils.getInstance(PostsDetailsActivity.this).showToast(getString(R.string.send_comment_successful));
                    Comment comment = (Comment) msg.obj;
                    try {
                        if (comment != null) {
                            // Caching first means a later showPosts query by album_id also returns
                            // this comment.
                            DatabaseManager.db.saveOrUpdate(comment);
                            if (comments == null) {
                                comments = new ArrayList<Comment>();
                            }
                            // Inserted at index 0 to match the newest-first order that showPosts
                            // reads from the database.
                            comments.add(0, comment);
                        }
                        replyInput.setHint("");
                        // Reruns bindLike mainly for its final showComments call, which rebuilds
                        // the thread with the new comment included.
                        bindLike(album);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    replyInput.setText("");
                    // Called directly with null arguments; the method ignores both.
                    hideSoftInput(null, null);
                    break;
                case 119:
                    ToastUtils.getInstance(PostsDetailsActivity.this).showToast(getString(R.string.zan_is_successful));
                    break;
                case 123:
                    ToastUtils.getInstance(PostsDetailsActivity.this).showToast(getString(R.string.delete_posts_successful));
                    finish();
                    break;
                case 125:
                    // Replaces the album field so that showPosts and bindLike later render the
                    // fetched post, then fetches comments, as onCreate does when the post came in
                    // the intent.
                    album = (Album) msg.obj;
                    try {
                        DatabaseManager.db.saveOrUpdate(album);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    ServerApi.fetchPostComments(PostsDetailsActivity.this, album.album_id, handler);
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Intent intent = PostsDetailsActivity.this.getIntent();
        // The extras bundle must not be null; the "posts" entry is optional, and without it the
        // post is fetched by album_id instead.
        album = (Album) intent.getExtras().get("posts");

        if(album != null) {
            ServerApi.fetchPostComments(PostsDetailsActivity.this, album.album_id, handler);
        } else {
            String album_id = intent.getExtras().getString("album_id");
            ServerApi.fetchAlbumById(PostsDetailsActivity.this, album_id, handler);
        }

        // The emoji grid is wired up before any server reply arrives, so it works while the post
        // is still loading.
        initFaces();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Together with focusing the send button below, this makes the reply box start without
        // focus or keyboard.
        inputMethodManager.hideSoftInputFromWindow(replyInput.getWindowToken(), 0);
        hideTitleIcons();
        leftText.setText("返回");
        centerText.setText("好邻居");
        rightText.setText("");

        sendReplyButton.requestFocus();

        // Clears the stored unread-neighbour marker; commit writes it synchronously.
        preferences.edit().putString("unread_neighbor_msg","").commit();

        // Returning false lets the EditText still handle the touch, so it gains focus and the
        // keyboard while the emoji grid is hidden.
        replyInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                facesGrid.setVisibility(View.GONE);
                return false;
            }
        });
    }

    /**
     * Renders from the album field rather than from msg: fills the header, shows the delete button
     * only to the post's own author, adds photo rows and loads cached comments.
     */
    private void showPosts(Message msg) {
        x.image().bind(headIconView, album.user_head, ImageUtils.avatarOptions);
        nickNameView.setText(album.user_nickname);
        // ctime is parsed as epoch milliseconds; a non-numeric string throws NumberFormatException
        // here.
        releaseTimeView.setText(DateFormat.format("yyyy年MM月dd日 HH:mm", Long.parseLong(album.ctime)));
        postsContentView.setText(album.content);
        zanNumView.setText(album.like_time);
        //如果是发布此贴子的用户则进行删除操作
        if(album.userid.equals(MyApplication.appConfig.userInfo.userId)) {
            //显示删除按钮并给删除按钮添加点击事件
            deletePostsButton.setVisibility(View.VISIBLE);
            deletePostsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ServerApi.deletePost(PostsDetailsActivity.this, album.album_id,
                            0, handler);
                }
            });

        }else {
            deletePostsButton.setVisibility(View.GONE);
        }
        // Photos go three per row: for example, 5 photos give a fixed grid row for indices 0–2 and
        // an addPhotoRows row for 3–4. Counts of 0 or above 9 match no case and add no rows.
        switch (album.photo_zip.size()) {

            case 1:
            case 2:
            case 3: {
                addPhotoRows(0, album);
                break;
            }
            case 4:
            case 5:
            case 6: {
                addPhotoGrid(0, 3, album);
                addPhotoRows(3, album);
                break;
            }
            case 7:
            case 8:
            case 9: {
                addPhotoGrid(0, 3, album);
                addPhotoGrid(3, 6, album);
                addPhotoRows(6, album);
                break;
            }
        }
        try {
            // Newest first, because orderBy with true sorts ctime in descending order.
            comments = DatabaseManager.db.selector(Comment.class)
                    .where("album_id" , "=", album.album_id)
                    .orderBy("ctime",true)
                    .findAll();
            if(comments != null)
                comments.size();
        } catch (DbException e) {
            e.printStackTrace();
        }
        // bindLike ends by calling showComments, so the comments appear only after this query.
        bindLike(album);
    }

    /**
     * Adds one row from index from to the end of the photo list. Each image is screen width / num
     * - 25 wide, where num is the photo count capped at 3 and raised to 2 for a single photo: on a
     * 1080 px screen one photo is 1080/2 - 25 = 515 px, and five photos give 1080/3 - 25 = 335 px.
     */
    private void addPhotoRows(int from, final Album album) {
        LinearLayout linearLayout = new LinearLayout(this);
        int num;
        if(album.photo.size() >=3)
            num = 3;
        else
            num = album.photo.size();
        if(num == 1)
            num = 2;
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams((ScreenUtils.getScreenWidth(this) / num -25),
                (ScreenUtils.getScreenWidth(this) / num - 25));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        imgParams.setMargins(3, 3, 3, 3);
        imgParams.gravity = Gravity.CENTER_HORIZONTAL;
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);

        for (int i = from; i < album.photo.size(); i++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(imgParams);
            final int index = i;
            // The bitmap is always loaded at a third of the screen width, whatever the view's
            // size; thumbnails come from photo_zip, while the viewer gets the full photo list.
            x.image().bind(imageView, album.photo_zip.get(index), ImageUtils.roundedOptions
                    .setSize((ScreenUtils.getScreenWidth(this) / 3 - 25), (ScreenUtils.getScreenWidth(this) / 3 - 25)).build());
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PostsDetailsActivity.this, PhotosActivity.class);
                    intent.putStringArrayListExtra("photos", album.photo);
                    // index is the position in the whole list, so the viewer opens on the tapped
                    // photo.
                    intent.putExtra("current", index);
                    startActivity(intent);
                }
            });
            linearLayout.addView(imageView);
        }
        photosLayout.addView(linearLayout);
    }

    /**
     * Adds one row of photos from index from up to but not including to, each a fixed third of the
     * screen width minus 25.
     */
    private void addPhotoGrid(int from, int to, final Album album) {
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams((ScreenUtils.getScreenWidth(this) / 3 -25),
                (ScreenUtils.getScreenWidth(this) / 3 - 25));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = from; i < to; i++) {
            final int index = i;
            ImageView imageView = new ImageView(this);
            imageView.setPadding(3, 3, 3, 3);
            imageView.setLayoutParams(imgParams);
            x.image().bind(imageView, album.photo_zip.get(index), ImageUtils.roundedOptions
                    .setSize((ScreenUtils.getScreenWidth(this) / 3 - 25), (ScreenUtils.getScreenWidth(this) / 3 - 25)).build());
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PostsDetailsActivity.this, PhotosActivity.class);
                    intent.putStringArrayListExtra("photos", album.photo);
                    intent.putExtra("current", index);
                    startActivity(intent);
                }
            });
            linearLayout.addView(imageView);
        }
        photosLayout.addView(linearLayout);
    }


    @Event(R.id.iv_back)
    private void onBack(View v) {
        finish();
    }

    /**
     * Blank or whitespace-only input is rejected before any request is made.
     */
    @Event(type = View.OnClickListener.class, value = R.id.bt_send_reply)
    private void onClick(View v){
        String reply = replyInput.getText().toString().trim();
        if (TextUtils.isEmpty(reply)) {
            ToastUtils.getInstance(this).showToast(getString(R.string.reply_cannot_empty));
            return;
        } else {
            facesGrid.setVisibility(View.GONE);
            inputMethodManager.hideSoftInputFromWindow(replyInput.getWindowToken(), 0);
            sendReply(album);
        }

    }

    /**
     *
     * 回复帖子
     * @param posts
     */
    private void sendReply(Album posts) {
        // Re-reads and trims the input rather than receiving it from onClick.
        String reply = replyInput.getText().toString().trim();
        String commentID = null;
        String toNickName = null;
        String toID = null;
        if (replyTarget != null) {
            // The target is used only while the hint still names it; cleanReply or a sent reply
            // blanks the hint, which turns the next send into a plain comment.
            if(replyInput.getHint().equals("回复:" + replyTarget[1])) {
                commentID = replyTarget[0];
                toNickName = replyTarget[1];
                toID = replyTarget[2];
            }
        }
        ServerApi.sendPostComment(this, posts.album_id, reply, commentID, toNickName, toID,
                canLike ? "0" : "1" , handler);
    }

    /**
     * 显示点赞
     * @param album
     */
    private void bindLike(final Album album) {
        // Shows the count from the passed album; when that album's is_like is unknown, the cached
        // database copy supplies the like state.
        zanNumView.setText(album.like_time);
        Album al = album;
        if(album.is_like == null) {
            try {
                al = DatabaseManager.db.selector(Album.class)
                        .where("album_id","=",album.album_id)
                        .findFirst();
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        // "0" means not yet liked; any other value, including null, disables the like icon.
        canLike = "0".equals(al.is_like);
        zanIcon.setEnabled(canLike);
        final Album likedAlbum = al;
        zanIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServerApi.likePost(PostsDetailsActivity.this, likedAlbum.album_id, handler);
                likedAlbum.is_like = "1";
                zanIcon.setEnabled(false);
                // The new count is computed from the displayed text ("4" becomes "5") and written
                // to both album objects so later rebinds show it; disabling the icon first blocks
                // repeat taps.
                album.like_time = likedAlbum.like_time = (Integer.parseInt(zanNumView.getText().toString())+1)+"";
                zanNumView.setText(album.like_time);
                try {
                    // Persists is_like "1" and the new count, so a later bindLike that reads the
                    // cache keeps the post marked as liked.
                    DatabaseManager.db.saveOrUpdate(likedAlbum);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        });
        showComments();
    }


    @Event(type = View.OnTouchListener.class,value = R.id.sv_froup)
    private boolean cleanReply(View v ,MotionEvent m) {
        LogUtils.logObject(this, "sv_froup ontouchlistener<----------------------------------");
        replyInput.setHint("");
        replyInput.setText("");
        return false;
    }

    @Event(type = View.OnTouchListener.class,value = R.id.sv_froup)
    private boolean hideSoftInput(View v ,MotionEvent m) {
        inputMethodManager.hideSoftInputFromWindow(replyInput.getWindowToken(), 0);
        sendReplyButton.requestFocus();
        return false;
    }


    /**
     * Builds an 8-column emoji picker; tapping an entry inserts a token whose text carries an
     * image span.
     */
    private void initFaces(){
        final EmojiAdapter adapter = new EmojiAdapter(this);
        facesGrid.setAdapter(adapter);
        facesGrid.setNumColumns(8);
        facesGrid.setBackgroundColor(Color.TRANSPARENT);
        facesGrid.setHorizontalSpacing(1);
        facesGrid.setVerticalSpacing(1);
        facesGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        facesGrid.setCacheColorHint(0);
        facesGrid.setPadding(3, 0, 3, 0);
        facesGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        facesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are zero-based while names and tokens start at 1, so position 0 maps
                // to emoji_1 and to the token "[:1:]".
                String drawableName = "emoji_" + (position + 1);
                int drawableId = EmojiSpanUtils.getStaticIntField(EmojiRes.EmojiDrawable.class, drawableName);
                // 通过上面匹配得到图片资源的id
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableId);

                Matrix matrix = new Matrix();
                // Shrinks the resource to 45% per side (100x100 becomes 45x45) before wrapping it
                // in the span.
                matrix.postScale(0.45f,0.45f); //长和宽放大缩小的比例 根绝屏幕的情况选择合适的缩放倍率

                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                ImageSpan imageSpan = new ImageSpan(PostsDetailsActivity.this, bitmap);
                // 这里表示匹配[]后面跟的内容
                String token = "[:" + (position + 1) + ":]";
                SpannableString spannableString = new SpannableString(token);
                // 设置表情规则
                spannableString.setSpan(imageSpan, 0, token.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // 文本框中显示表情
                replyInput.getText().insert(replyInput.getSelectionStart(), spannableString);
            }
        });
    }

    /**
     * Rebuilds every comment row and the comment count on each call.
     */
    private void showComments() {
        // Removing all rows first keeps repeated calls from duplicating comments.
        commentLayout.removeAllViews();
        if(comments!=null&&comments.size()>=0) {
            commentCountView.setText(comments.size() + "");
            for (final Comment comment : comments) {
                View view = View.inflate(PostsDetailsActivity.this, R.layout.item_comment, null);
                final TextView sender , interval, receiver, commentContentView;
                sender = (TextView) view.findViewById(R.id.tv_sender);
                interval = (TextView) view.findViewById(R.id.tv_interval);
                receiver = (TextView) view.findViewById(R.id.tv_receiver);
                commentContentView = (TextView) view.findViewById(R.id.tv_comment_content);
                commentContentView.setSingleLine(false);
                sender.setText(comment.user_nickname);


                //用正则表达式将emoji表情的中括号替换为尖括号，尖括号用来判断是什么类型的emoji
                String content = comment.content.replaceAll("\\[", "<").replaceAll("]", ">");

                commentContentView.setText(": "+content);
                EmojiSpanUtils.showEmojiText(this,commentContentView);
                // comment_type "2" marks a reply, which is shown with the interval text and the
                // recipient's nickname.
                if("2".equals(comment.comment_type)) {
                    interval.setVisibility(View.VISIBLE);
                    receiver.setVisibility(View.VISIBLE);
                    receiver.setText(comment.to_nickname);
                } else {
                    interval.setVisibility(View.GONE);
                    receiver.setVisibility(View.GONE);
                }
                commentLayout.addView(view);

                view.setOnClickListener(new View.OnClickListener() {

                    class CommentClickListener implements View.OnClickListener {
                        Comment comment;
                        CommentClickListener(Comment comment) {
                            this.comment = comment;
                        }
                        @Override
                        public void onClick(View view) {
                            // Each row's listener captures its own comment, so a tap targets that
                            // comment's id, nickname and userid; the hint set here is what
                            // sendReply later compares against.
                            replyTarget = new String[]{comment.comment_id, comment.user_nickname, comment.userid};
                            replyInput.setHint("回复:"+replyTarget[1]);
                            replyInput.setText("");
                            replyInput.requestFocus();
                        }
                    }

                    @Override
                    public void onClick(View view) {
                        // Delegates to a per-comment listener; the view argument is not used.
                        new CommentClickListener(comment).onClick(null);
                    }
                });
            }
        }else {
            // With no cached comments the count shows zero.
            commentCountView.setText("0");
        }
    }

    @Event(type = View.OnClickListener.class,value = R.id.iv_pic)
    private void picOnClick(View v) {
        // Shows the emoji grid in place of the soft keyboard.
        facesGrid.setVisibility(View.VISIBLE);
        inputMethodManager.hideSoftInputFromWindow(replyInput.getWindowToken(), 0);
    }
}
