/*
 * Binds cached neighbourhood posts to list rows, with the author header, text, a photo grid, a
 * like button and a comment thread for each post. getView reuses or inflates a row and fills it
 * through bindHeader, bindContent and bindLikes; bindLikes reads the comments and like state from
 * the local xUtils database and hands them to renderComments. A single reply input, send button,
 * emoji toggle and emoji grid, passed in by the hosting screen, serve every row. Tapping a comment
 * or a reply button rebinds their listeners and sets replyTarget, which sendComment reads later.
 * Server calls go through ServerApi with the shared handler, whose message codes drive toasts,
 * removal from the list, cache deletes and like updates.
 */
package com.tortano.handheldneighbor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.EmojiRes;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.activity.MainActivity;
import com.tortano.handheldneighbor.activity.PersionPostsActivity;
import com.tortano.handheldneighbor.activity.PhotosActivity;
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

import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class PostsAdapter extends BaseAdapter {
    public Context context;
    public List<Album> posts;
    public MainActivity activity;
    public EditText replyInput;

    public Button sendButton;
    /**
     * Holds comment_id, nickname and userid, in that order, of the comment being answered. It is
     * null when the reply button started a top-level comment.
     */
    public String[] replyTarget;
    private ImageView emojiToggle;
    private GridView emojiGrid;
    /**
     * Fetched once in the constructor and used by every focus and emoji listener to show or hide
     * the soft keyboard for the shared input.
     */
    private final InputMethodManager inputMethodManager;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter, so every
     * case below touches views on that thread. ServerApi calls receive this handler and report
     * back by msg.what.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // For codes 123 and 119, obj carries an album_id; for 117, 120 and 122 it carries a
            // message to show.
            switch (msg.what) {
                case 118: // comment sent
                    ToastUtils.getInstance(context).showToast("\u53d1\u9001\u6210\u529f");
                    // Text and hint are cleared before clearFocus. If the input had focus, losing
                    // it runs the focus listener installed by the last reply tap, which hides the
                    // keyboard and the shared input widgets.
                    replyInput.setText("");
                    replyInput.setHint("");
                    replyInput.clearFocus();
                    // Rebinding makes bindLikes query the database again, so the comment count and
                    // thread are rebuilt from whatever the cache now holds.
                    notifyDataSetChanged();
                    break;
                case 123: // post deleted
                    LogUtils.logObject(this, "delete posts successful");
                    ToastUtils.getInstance(context).showToast("\u5220\u9664\u6210\u529f");
                    if (posts != null && posts.size() > 0) {
                        // obj is the album_id of the deleted post. The post is found by it, since
                        // the list may have changed since its row was bound.
                        posts.remove(findPost(msg.obj.toString()));
                    }
                    notifyDataSetChanged();
                    try {
                        // The album row and all its comment rows are removed from the cache by
                        // album_id. A DbException is only printed, and the removal from the
                        // in-memory list stays.
                        DatabaseManager.db.delete(Album.class, WhereBuilder.b("album_id", "=", msg.obj.toString()));
                        DatabaseManager.db.delete(Comment.class, WhereBuilder.b("album_id", "=", msg.obj.toString()));
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    break;
                case 119: // post liked
                    try {
                        // Both the cached album row and the in-memory post are marked liked.
                        // bindLikes prefers the cached value on the next rebind, so the like
                        // button stays disabled. Any exception here is printed and swallowed.
                        Album album = DatabaseManager.db.selector(Album.class).where("album_id", "=", msg.obj.toString()).findFirst();
                        if (album != null) {
                            album.is_like = "1";
                        }
                        DatabaseManager.db.saveOrUpdate(album);
                        Album post = findPost(msg.obj.toString());
                        post.is_like = "1";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 117:
                case 120:
                case 122: // request failed, show the returned message
                    ToastUtils.getInstance(context).showToast(msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * Linear search by album_id that returns the first match. A null or empty id returns null
     * without scanning, and so does an id with no match.
     */
    private Album findPost(String albumId) {
        if (albumId == null || "".equals(albumId)) {
            return null;
        }
        for (Album post : posts) {
            if (albumId.equals(post.album_id)) {
                return post;
            }
        }
        return null;
    }

    /**
     * The constructor needs a non-null context and emoji grid, since it fetches a system service
     * and sets up the grid straight away. When the context is not a MainActivity, activity stays
     * null, and the profile links and navigation toggles below are skipped.
     */
    public PostsAdapter(List<Album> posts, Context context, EditText replyInput, Button sendButton, ImageView emojiToggle, GridView emoji_grid) {
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.emojiGrid = emoji_grid;
        // The adapter keeps its own list filled from the caller's list. Later changes to the
        // caller's list do not reach the adapter, and deletions here do not reach the caller.
        this.posts = new ArrayList<Album>();
        this.posts.addAll(posts);
        this.context = context;
        this.replyInput = replyInput;
        this.sendButton = sendButton;
        this.emojiToggle = emojiToggle;
        if (context instanceof MainActivity) {
            this.activity = (MainActivity) context;
        }
        setupEmojiGrid();
    }

    /**
     * Wires the shared emoji grid once, with 8 stretched columns and 1 px spacing. A tap inserts
     * an emoji marker into the shared reply input.
     */
    private void setupEmojiGrid() {
        EmojiAdapter adapter = new EmojiAdapter(context);
        emojiGrid.setAdapter(adapter);
        emojiGrid.setNumColumns(8);
        emojiGrid.setHorizontalSpacing(1);
        emojiGrid.setVerticalSpacing(1);

        emojiGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        emojiGrid.setCacheColorHint(0);
        emojiGrid.setPadding(3, 0, 3, 0);
        emojiGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Grid position maps to resource "emoji_(position+1)" and to the text
                // "[:(position+1):]", so the EmojiAdapter order must match the resource numbering.
                // For example, position 0 inserts "[:1:]" drawn with emoji_1. The text is what gets
                // sent; the span only draws it.
                String resName = "emoji_" + (position + 1);
                // The resource name is resolved to a drawable id through EmojiSpanUtils, and the
                // bitmap is decoded at full resource size.
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), EmojiSpanUtils.getStaticIntField(EmojiRes.EmojiDrawable.class, resName));
                Matrix matrix = new Matrix();
                // Scaling by 0.45 in both directions shrinks the icon to fit inline text. For
                // example, a 100 by 100 bitmap becomes 45 by 45.
                matrix.postScale(0.45f, 0.45f);
                Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                ImageSpan imageSpan = new ImageSpan(context, resizeBmp);
                String faceText = "[:" + (position + 1) + ":]";
                SpannableString spannableString = new SpannableString(faceText);
                spannableString.setSpan(imageSpan, 0, faceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The marker goes in at the current cursor position rather than at the end, so
                // emojis can be placed mid-sentence.
                replyInput.getText().insert(replyInput.getSelectionStart(), spannableString);
            }
        });
    }

    /**
     * This adds one row of photos from index start up to, but not including, end. Each cell is a
     * square one third of the screen width minus 25 px: 1080 px gives 335 px. photo_zip supplies
     * the thumbnails and photo the full images, so both lists must line up index for index.
     */
    private void addPhotoRow(int start, int end, final int position, final Album album, PostViewHolder holder) {
        LinearLayout photoRow = new LinearLayout(context);
        // One params object, set to the cell size, is shared by the three image views of the row,
        // each with a 3 px margin on every side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((ScreenUtils.getScreenWidth(context) / 3) - 25,
                (ScreenUtils.getScreenWidth(context) / 3) - 25);
        params.setMargins(3, 3, 3, 3);
        photoRow.setOrientation(LinearLayout.HORIZONTAL);
        photoRow.setGravity(Gravity.CENTER_VERTICAL);
        for (int j = start; j < end; j++) {
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(params);
            // Loads the thumbnail from photo_zip asynchronously at the cell size.
            x.image().bind(imageView, album.photo_zip.get(j),
                    ImageUtils.roundedOptions.setSize((ScreenUtils.getScreenWidth(context) / 3) - 25,
                            ScreenUtils.getScreenWidth(context) / 3 - 25).build());
            // Copies j into a final local so that each cell's listener opens PhotosActivity at its
            // own index in the full photo list.
            final int current = j;
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PhotosActivity.class);
                    intent.putStringArrayListExtra("photos", album.photo);
                    intent.putExtra("current", current);
                    context.startActivity(intent);
                }
            });
            photoRow.addView(imageView);
        }
        holder.photosLayout.addView(photoRow);
    }

    /**
     * This adds the last row, from index start to the end of the list. The cell size depends on the
     * post's total photo count, capped at 3, not on how many photos are in this row.
     */
    private void addPhotoGroup(int start, final int position, final Album album, PostViewHolder holder) {
        LinearLayout group = new LinearLayout(context);
        // Worked sizes on a 1080 px screen: 1 or 2 photos use count 2, so a cell is 540 - 35 = 505
        // px; 3 or more use count 3, so a cell is 360 - 25 = 335 px. With 5 photos the last group
        // holds two 335 px cells.
        int count = album.photo.size() >= 3 ? 3 : album.photo.size();
        // a single photo is sized like two per row
        if (count == 1) {
            count = 2;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(context) / count
                - ((count == 2) ? 35 : 25),
                (ScreenUtils.getScreenWidth(context) / count) - ((count == 2) ? 35 : 25));
        params.setMargins(3, 3, 3, 3);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        group.setGravity(Gravity.CENTER_VERTICAL);
        group.setOrientation(LinearLayout.HORIZONTAL);
        // Runs to the end of the photo list, so this group takes whatever is left after the full
        // rows.
        for (int j = start; j < album.photo.size(); j++) {
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(params);
            // Thumbnails are requested at the one-third size even when the cell is the larger
            // two-per-row size.
            x.image().bind(imageView, album.photo_zip.get(j),
                    ImageUtils.roundedOptions.setSize((ScreenUtils.getScreenWidth(context) / 3) - 25,
                            (ScreenUtils.getScreenWidth(context) / 3) - 25).build());
            final int current = j;
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PhotosActivity.class);
                    intent.putStringArrayListExtra("photos", album.photo);
                    intent.putExtra("current", current);
                    context.startActivity(intent);
                }
            });
            // The same params are passed to addView, so every cell in the group shares the size
            // and centre gravity.
            group.addView(imageView, params);
        }
        holder.photosLayout.addView(group);
    }

    /**
     * Reads this post's comments and cached like state, fills the counts, renders either the first
     * three comments or all of them, and wires the expand toggle and the like button.
     */
    private void bindLikes(final int position, final Album album, final PostViewHolder holder) {
        try {
            // orderBy with true sorts descending by ctime, so the collapsed view shows the three
            // newest comments.
            final List<Comment> comments = DatabaseManager.db.selector(Comment.class).where("album_id", "=", album.album_id).orderBy("ctime", true).findAll();
            // The like count shows like_time as stored on the post, with no lookup of its own.
            holder.likeCount.setText(album.like_time);
            // is_like comes from the cached album row, which every like updates; a cached comment
            // keeps the value it was stored with. The in-memory value is kept when that row has
            // none.
            Album albumInfo = DatabaseManager.db.selector(Album.class).where("album_id", "=", album.album_id).findFirst();
            if (albumInfo != null && albumInfo.is_like != null) {
                album.is_like = albumInfo.is_like;
            }
            // The comment count is the number of cached comment rows, and 0 when the query returns
            // null or an empty list.
            if (comments != null && comments.size() > 0) {
                holder.commentCount.setText(comments.size() + "");
            } else {
                holder.commentCount.setText("0");
            }
            // This is true only when is_like is exactly "0", the one state in which the like
            // button stays enabled.
            final boolean canLike = "0".equals(album.is_like);
            LogUtils.logObject(this, album.album_id + "albumID+isLike" + album.is_like);
            holder.likeButton.setEnabled(canLike);
            // For example, with 5 comments the toggle is shown and the first 3 are rendered as
            // single lines; with 3 or fewer the toggle is hidden and all are rendered in full.
            if (comments != null && comments.size() > 3) {
                holder.showMoreComments.setVisibility(View.VISIBLE);
                holder.showMoreComments.setText("\u2193\u5c55\u5f00");
                renderComments(comments.subList(0, 3), holder, true, album);
            } else {
                holder.showMoreComments.setVisibility(View.GONE);
                renderComments(comments, holder, false, album);
            }
            // The toggle decides by comparing its current label with the collapsed label. It works
            // on the comment list read at bind time, so comments added later appear only after a
            // rebind.
            holder.showMoreComments.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ("\u2193\u5c55\u5f00".equals(holder.showMoreComments.getText())) {
                        holder.showMoreComments.setText("\u2191\u6536\u8d77");
                        renderComments(comments, holder, false, album);
                    } else {
                        holder.showMoreComments.setText("\u2193\u5c55\u5f00");
                        renderComments(comments.subList(0, 3), holder, true, album);
                    }
                }
            });
        } catch (DbException e) {
            e.printStackTrace();
        }
        // The like is applied before the server answers. The request is sent, the post is marked
        // liked, the button is disabled, and both the shown count and like_time go up by one (for
        // example "4" becomes "5"). The post is then saved to the cache, and code 119 later
        // confirms the like.
        holder.likeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ServerApi.likePost(context, album.album_id, handler);
                album.is_like = "1";
                holder.likeButton.setEnabled(false);
                holder.likeCount.setText((Integer.parseInt(holder.likeCount.getText().toString()) + 1) + "");
                album.like_time = (Integer.parseInt(album.like_time) + 1) + "";
                try {
                    DatabaseManager.db.saveOrUpdate(album);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the shared input's trimmed text as a comment on albumInfo. The result comes back
     * through the handler as 118, or as a message for the failure codes.
     */
    private void sendComment(Album albumInfo) {
        emojiGrid.setVisibility(View.GONE);
        String msg = replyInput.getText().toString().trim();
        String commentId = null;
        String replayNickName = null;
        String replyUserId = null;
        // Reply fields are sent only while the hint still reads the reply prefix plus the target's
        // nickname. When the hint is blank or belongs to another target, the text goes out as a
        // top-level comment with null reply fields.
        if (replyTarget != null && replyInput.getHint().equals("\u56de\u590d:" + replyTarget[1])) {
            commentId = replyTarget[0];
            replayNickName = replyTarget[1];
            replyUserId = replyTarget[2];
        }
        // The post's current is_like value is sent along with the comment.
        ServerApi.sendPostComment(context, albumInfo.album_id, msg, commentId, replayNickName, replyUserId, albumInfo.is_like, handler);
    }

    /**
     * Rebuilds the comment container for one row. showSingleLine limits each comment body to one
     * line, and every comment view gets a tap-to-reply listener.
     */
    private void renderComments(List<Comment> comments, final PostViewHolder holder, boolean showSingleLine, final Album album) {
        // Rows are reused, so the views of the previous post's comments must be removed first.
        holder.commentLayout.removeAllViews();
        // findAll gives null before any comment was stored; the reply button is still bound below.
        if (comments == null) {
            comments = new ArrayList<Comment>();
        }
        if (comments != null && comments.size() >= 0) {
            for (Comment item : comments) {
                final View view = View.inflate(context, R.layout.item_comment, null);
                TextView sender = (TextView) view.findViewById(R.id.tv_sender);
                TextView interval = (TextView) view.findViewById(R.id.tv_interval);
                TextView receiver = (TextView) view.findViewById(R.id.tv_receiver);
                TextView content = (TextView) view.findViewById(R.id.tv_comment_content);
                content.setSingleLine(showSingleLine);
                sender.setText(item.user_nickname);
                // Square brackets are rewritten to angle brackets before EmojiSpanUtils processes
                // the view's text. For example, a sent marker "[:3:]" arrives here as "<:3:>".
                content.setText(": " + item.content.replaceAll("\\[", "<").replaceAll("]", ">"));
                EmojiSpanUtils.showEmojiText(context, content);
                // Only comment_type "2" shows the separator and the receiver's nickname. Any other
                // value, null included, hides both so a reused view does not keep an old receiver.
                if ("2".equals(item.comment_type)) {
                    interval.setVisibility(View.VISIBLE);
                    receiver.setVisibility(View.VISIBLE);
                    receiver.setText(item.to_nickname);
                } else {
                    interval.setVisibility(View.GONE);
                    receiver.setVisibility(View.GONE);
                }
                holder.commentLayout.addView(view);
                // The local class stores its own Comment, so each comment view's listener replies
                // to the comment it was built for.
                class CommentClickListener implements OnClickListener {
                    Comment comment;

                    CommentClickListener(Comment comment) {
                        this.comment = comment;
                    }

                    @Override
                    public void onClick(View v) {
                        // This order, comment_id, nickname, userid, is the one sendComment reads
                        // at indexes 0, 1 and 2.
                        replyTarget = new String[]{comment.comment_id, comment.user_nickname, comment.userid};
                        replyInput.setVisibility(View.VISIBLE);
                        emojiToggle.setVisibility(View.VISIBLE);
                        sendButton.setVisibility(View.VISIBLE);
                        // Listeners on the shared input, send and emoji views are rebound on every
                        // tap. The row tapped last decides which album a send uses.
                        sendButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sendComment(album);
                            }
                        });
                        replyInput.setOnTouchListener(new OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                emojiGrid.setVisibility(View.GONE);
                                return false;
                            }
                        });
                        // Gaining focus shows the keyboard and hides the app navigation and this
                        // row's reply button. Losing focus clears text and hint and hides the
                        // keyboard, input, emoji toggle, grid and send button, then shows the
                        // navigation again.
                        replyInput.setOnFocusChangeListener(new OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    inputMethodManager.showSoftInput(replyInput, 0);
                                    if (activity != null) {
                                        activity.setNavigationVisible(false);
                                    }
                                    holder.replyButton.setVisibility(View.GONE);
                                } else {
                                    inputMethodManager.hideSoftInputFromWindow(replyInput.getWindowToken(), 0);
                                    holder.replyButton.setVisibility(View.VISIBLE);
                                    replyInput.setText("");
                                    replyInput.setHint("");
                                    replyInput.setVisibility(View.GONE);
                                    emojiToggle.setVisibility(View.GONE);
                                    emojiGrid.setVisibility(View.GONE);
                                    sendButton.setVisibility(View.GONE);
                                    if (activity != null) {
                                        activity.setNavigationVisible(true);
                                    }
                                }
                            }
                        });
                        emojiToggle.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                emojiGrid.setVisibility(View.VISIBLE);
                                inputMethodManager.hideSoftInputFromWindow(replyInput.getWindowToken(), 0);
                            }
                        });
                        // The hint is set last because sendComment compares it with replyTarget[1]
                        // to decide that this is a reply. requestFocus then triggers the focus
                        // listener installed just above.
                        replyInput.setHint("\u56de\u590d:" + replyTarget[1]);
                        // Puts the cursor after any text already typed, so emoji inserts and
                        // typing continue at the end.
                        replyInput.setSelection(replyInput.getText().length());
                        replyInput.requestFocus();
                    }
                }
                view.setOnClickListener(new CommentClickListener(item));
            }
            // The reply button toggles the shared input. If the input is showing, clearing its
            // focus closes it through the focus listener; otherwise it opens for a top-level
            // comment, with replyTarget null.
            holder.replyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (replyInput.isShown()) {
                        replyInput.clearFocus();
                    } else {
                        holder.replyButton.setVisibility(View.GONE);
                        replyInput.setVisibility(View.VISIBLE);
                        replyTarget = null;
                        emojiToggle.setVisibility(View.VISIBLE);
                        sendButton.setVisibility(View.VISIBLE);
                        sendButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sendComment(album);
                            }
                        });
                        replyInput.setOnTouchListener(new OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                emojiGrid.setVisibility(View.GONE);
                                return false;
                            }
                        });
                        // Unlike the comment-tap listener, gaining focus here leaves the reply
                        // button as it is, and losing focus leaves the hint, since a top-level
                        // comment sets none.
                        replyInput.setOnFocusChangeListener(new OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    inputMethodManager.showSoftInput(replyInput, 0);
                                    if (activity != null) {
                                        activity.setNavigationVisible(false);
                                    }
                                } else {
                                    inputMethodManager.hideSoftInputFromWindow(replyInput.getWindowToken(), 0);
                                    holder.replyButton.setVisibility(View.VISIBLE);
                                    replyInput.setText("");
                                    replyInput.setVisibility(View.GONE);
                                    emojiToggle.setVisibility(View.GONE);
                                    sendButton.setVisibility(View.GONE);
                                    emojiGrid.setVisibility(View.GONE);
                                    if (activity != null) {
                                        activity.setNavigationVisible(true);
                                    }
                                }
                            }
                        });
                        replyInput.requestFocus();
                        emojiToggle.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                emojiGrid.setVisibility(View.VISIBLE);
                                inputMethodManager.hideSoftInputFromWindow(replyInput.getWindowToken(), 0);
                            }
                        });
                    }

                }
            });
        }
    }

    /**
     * Fills the post text with a three-line collapse toggle, then lays out the photos for the
     * post.
     */
    private void bindContent(final int position, final Album album, final PostViewHolder holder) {
        // A null content hides both the text and its toggle. An empty string still counts as
        // content.
        if (album.content != null) {
            holder.contentText.setVisibility(View.VISIBLE);
            holder.contentText.setText(album.content);
            holder.showMoreContent.setVisibility(View.VISIBLE);
        } else {
            holder.contentText.setVisibility(View.GONE);
            holder.showMoreContent.setVisibility(View.GONE);
        }
        // Label and line limit are reset on every bind, because a reused row may have been left
        // expanded by another post.
        holder.showMoreContent.setText("\u2193\u5c55\u5f00");
        holder.contentText.setMaxLines(3);
        // The line count is known only once the new text is laid out.
        holder.contentText.post(new Runnable() {
            @Override
            public void run() {
                // Fewer than 3 laid-out lines hides the toggle. Text of exactly 3 lines keeps it
                // visible even though nothing more would show.
                if (holder.contentText.getLineCount() < 3) {
                    holder.showMoreContent.setVisibility(View.GONE);
                } else {
                    holder.showMoreContent.setVisibility(View.VISIBLE);
                }
            }
        });
        // Expanding removes the single-line limit; collapsing restores the three-line cap. The
        // label text decides which branch runs.
        holder.showMoreContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtils.logObject(this, holder.showMoreContent.getText().toString());
                if ("\u2193\u5c55\u5f00".equals(holder.showMoreContent.getText().toString())) {
                    holder.showMoreContent.setText("\u2191\u6536\u8d77");
                    holder.contentText.setSingleLine(false);
                } else {
                    holder.showMoreContent.setText("\u2193\u5c55\u5f00");
                    holder.contentText.setMaxLines(3);
                }
            }
        });
        // Earlier photo rows are always cleared, so a post without photos shows none from a reused
        // row.
        holder.photosLayout.removeAllViews();
        if (album.photo != null && album.photo.size() > 0) {
            holder.photosLayout.removeAllViews();
            // Photos are laid out in rows of up to three. For example, 5 photos give a full row
            // with indexes 0 to 2 and a group with 3 and 4. A count above 9 matches no case, so no
            // photos are added.
            switch (album.photo.size()) {
                case 1:
                case 2:
                case 3:
                    addPhotoGroup(0, position, album, holder);
                    break;
                case 4:
                case 5:
                case 6:
                    addPhotoRow(0, 3, position, album, holder);
                    addPhotoGroup(3, position, album, holder);
                    break;
                case 7:
                case 8:
                case 9:
                    addPhotoRow(0, 3, position, album, holder);
                    addPhotoRow(3, 6, position, album, holder);
                    addPhotoGroup(6, position, album, holder);
                    break;
            }
        }
    }

    /**
     * Sets avatar, nickname and post time, links the author to their post list, and shows a delete
     * button only on the user's own posts.
     */
    private void bindHeader(final int position, final Album album, final PostViewHolder holder) {
        x.image().bind(holder.avatar, album.user_head, ImageUtils.avatarOptions);
        holder.nickName.setText(album.user_nickname);
        // ctime is parsed as epoch milliseconds for DateFormat.format, so a value that is not
        // numeric throws here.
        holder.releaseTime.setText(DateFormat.format("yyyy\u5e74MM\u6708dd\u65e5 HH:mm", Long.parseLong(album.ctime)).toString());
        OnClickListener checkProfileListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PersionPostsActivity.class);
                intent.putExtra("userid", album.userid);
                context.startActivity(intent);
            }
        };
        // Profile links are attached only when the adapter lives in MainActivity. Since activity
        // is fixed for the adapter's life, every row follows the same choice.
        if (activity != null) {
            holder.nickName.setOnClickListener(checkProfileListener);
            holder.avatar.setOnClickListener(checkProfileListener);
        }
        // only the author may delete a post
        if (MyApplication.appConfig.userInfo.userId.equals(album.userid)) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row position is passed along, but the handler's delete case finds the
                    // post again by album_id.
                    ServerApi.deletePost(context, album.album_id, position, handler);
                }
            });
        } else {
            holder.deleteButton.setVisibility(View.GONE);
            // Clearing the listener stops a row reused from one of the user's own posts from
            // deleting with a stale album_id.
            holder.deleteButton.setOnClickListener(null);
        }

    }

    @Override
    public int getCount() {
        LogUtils.logObject(this, "postlist getCount");
        return posts.size();
    }

    @Override
    public Object getItem(int position) {
        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when a post is removed and are not stable per
        // post.
        return position;
    }

    /**
     * Standard reuse: a fresh row gets a PostViewHolder stored as its tag, and a reused row gets
     * its holder back from the tag. The three bind steps then overwrite every per-post view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        PostViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_posts, null);
            holder = new PostViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PostViewHolder) convertView.getTag();
        }
        Album album = posts.get(position);
        bindHeader(position, album, holder);
        bindContent(position, album, holder);
        bindLikes(position, album, holder);
        return convertView;
    }

    /**
     * Caches the child views of one item_posts row so that binding does no repeated findViewById
     * lookups. One instance lives on each row as its tag.
     */
    public static class PostViewHolder {
        public TextView nickName;
        public TextView releaseTime;
        public TextView deleteButton;
        public ImageView avatar;
        public TextView contentText;
        public LinearLayout commentLayout;
        public TextView showMoreContent;
        public TextView showMoreComments;
        public TextView replyButton;
        public LinearLayout photosLayout;
        public ImageView likeButton;
        public TextView likeCount;
        public TextView commentCount;
        public View rootView;

        public PostViewHolder(View view) {
            this.rootView = view;
            avatar = (ImageView) view.findViewById(R.id.iv_headicon);
            nickName = (TextView) view.findViewById(R.id.tv_nick_name);
            releaseTime = (TextView) view.findViewById(R.id.tv_release_time);
            contentText = (TextView) view.findViewById(R.id.tv_posts_content);
            showMoreContent = (TextView) view.findViewById(R.id.tv_show_more_content);
            photosLayout = (LinearLayout) view.findViewById(R.id.photos);
            likeButton = (ImageView) view.findViewById(R.id.iv_zan);
            commentLayout = (LinearLayout) view.findViewById(R.id.ll_comment);
            showMoreComments = (TextView) view.findViewById(R.id.tv_show_more_comment);
            replyButton = (TextView) view.findViewById(R.id.tv_reply);
            deleteButton = (TextView) view.findViewById(R.id.tv_delete_posts);
            likeCount = (TextView) view.findViewById(R.id.tv_zan_num);
            commentCount = (TextView) view.findViewById(R.id.tv_comment_count);


        }
    }
}
