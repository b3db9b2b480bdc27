/*
 * Renders a chat conversation. Each row shows either the current user's side or the other sender's
 * side, chosen by comparing sender_userid with the logged-in user's id. It also shows either an
 * image or emoji-rendered text, chosen by content_type. Image rows open PhotosActivity through
 * PhotoPreviewClickListener, which gathers the conversation's images so the viewer can page
 * through them. createPlaceholderBitmap supplies the scaled loading and fallback images shown
 * before or instead of a real one.
 */
package com.tortano.handheldneighbor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.activity.PhotosActivity;
import com.tortano.handheldneighbor.model.UnreadMessage;
import com.tortano.handheldneighbor.util.EmojiSpanUtils;
import com.tortano.handheldneighbor.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public class TalkAdapter extends BaseAdapter {

    public List<UnreadMessage> messages;
    public Context context;
    /**
     * When false, the nickname view is hidden on every row.
     */
    boolean showNickname;

    public TalkAdapter(List<UnreadMessage> messages, Context context,boolean showNickname) {
        this.messages = messages;
        this.context = context;
        this.showNickname = showNickname;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private ViewHolder holder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UnreadMessage model = messages.get(position);

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_talk, null);
            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if(showNickname){
            holder.nicknameView.setVisibility(View.VISIBLE);
        }else {
            holder.nicknameView.setVisibility(View.GONE);
        }
        // Formats publish_time as month, day, hour and minute, and the literal characters in the
        // pattern are printed as they are.
        holder.timeView.setText(DateFormat.format("MM月dd日 HH:mm", model.publish_time));
        holder.timeView.setVisibility(View.VISIBLE);
        // Rows are recycled, so each branch sets the visibility of both sides and not only the
        // side it shows.
        if (model.sender_userid.equals(MyApplication.appConfig.userInfo.userId)) {
            holder.personHead.setVisibility(View.GONE);
            holder.personText.setVisibility(View.GONE);
            holder.selfHead.setVisibility(View.VISIBLE);
            holder.personImage.setVisibility(View.GONE);
            holder.personContainer.setVisibility(View.GONE);
            holder.selfContainer.setVisibility(View.VISIBLE);
            x.image().bind(holder.selfHead, MyApplication.appConfig.userInfo.photo, ImageUtils.avatarOptions);
            // The listener is bound with this row's p_zip so the viewer opens at this image.
            holder.selfImage.setOnClickListener(new PhotoPreviewClickListener(messages,model.p_zip));
            if ("2".equals(model.content_type)) {
                holder.selfImage.setVisibility(View.VISIBLE);
                holder.selfText.setVisibility(View.GONE);
                // The loading placeholder shows first. A remote image replaces it when xUtils
                // finishes, and a local file replaces it at once.
                holder.selfImage.setImageBitmap(createPlaceholderBitmap(true));

                try {
                    if (model.p_zip.startsWith("http://")) {
                        x.image().bind(holder.selfImage, model.p_zip);
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeFile(model.p_zip);
                        // A missing or unreadable file decodes to null.
                        holder.selfImage.setImageBitmap(bitmap != null ? bitmap : createPlaceholderBitmap(false));
                    }
                }catch (Exception e){
                    // Any failure, such as a null p_zip, falls back to the default image.
                    holder.selfImage.setImageBitmap(createPlaceholderBitmap(false));
                }


            } else {
                // Square brackets become angle brackets before EmojiSpanUtils runs, so "hi[smile]"
                // turns into "hi<smile>", and that is the text EmojiSpanUtils works on.
                String content = model.content.replaceAll("\\[", "<").replaceAll("]", ">");
                holder.selfImage.setVisibility(View.GONE);
                holder.selfText.setVisibility(View.VISIBLE);
                holder.selfText.setText(content);
                EmojiSpanUtils.showEmojiText(context, holder.selfText);
            }


        } else {
            holder.selfHead.setVisibility(View.GONE);
            holder.selfText.setVisibility(View.GONE);
            holder.personHead.setVisibility(View.VISIBLE);
            holder.selfImage.setVisibility(View.GONE);
            holder.personContainer.setVisibility(View.VISIBLE);
            holder.selfContainer.setVisibility(View.GONE);
            holder.personImage.setOnClickListener(new PhotoPreviewClickListener(messages,model.p_zip));

            x.image().bind(holder.personHead, model.sender_head, ImageUtils.avatarOptions);
            if ("2".equals(model.content_type)) {
                holder.personImage.setVisibility(View.VISIBLE);
                holder.personText.setVisibility(View.GONE);
                holder.personImage.setImageBitmap(createPlaceholderBitmap(true));
                if(!TextUtils.isEmpty(model.p_zip)&&model.p_zip.startsWith("http://"))
                    x.image().bind(holder.personImage, model.p_zip);
                else {
                    holder.personImage.setImageBitmap(createPlaceholderBitmap(false));
                }

            } else {
                String content = model.content.replaceAll("\\[", "<").replaceAll("]", ">");
                holder.personImage.setVisibility(View.GONE);
                holder.personText.setVisibility(View.VISIBLE);
                holder.personText.setText(content);
                EmojiSpanUtils.showEmojiText(context, holder.personText);
            }

        }


        return convertView;
    }

    /**
     * These are shared by all listeners and rebuilt on each click. currentIndex is the start
     * position passed to the viewer.
     */
    ArrayList<String> photoUrls = new ArrayList<>();
    int currentIndex = 0;

    /**
     * Holds the message list and the clicked row's p_zip, and builds the viewer's photo list when
     * clicked.
     */
    class PhotoPreviewClickListener implements View.OnClickListener {

        private final List<UnreadMessage> messages;
        private final String clickedUrl;

        public PhotoPreviewClickListener(List<UnreadMessage> messages, String clickedUrl) {
            this.messages = messages;
            this.clickedUrl = clickedUrl;
        }

        @Override
        public void onClick(View v) {
            photoUrls.clear();
            currentIndex = 0;
            for (int i = 0; i < messages.size(); i++) {
                String url = messages.get(i).p_zip;
                if (!TextUtils.isEmpty(url)&&!photoUrls.contains(url))
                    if(url.startsWith("http://")||url.endsWith(".jpg"))
                    photoUrls.add(url);
            }

            // A clicked path that is not in the list, such as a local path without .jpg, opens the
            // viewer at index 0.
            if (!TextUtils.isEmpty(clickedUrl)){
                if(photoUrls.contains(clickedUrl))
                    currentIndex = photoUrls.indexOf(clickedUrl);
            }

            Intent intent = new Intent(context, PhotosActivity.class);
            intent.putStringArrayListExtra("photos",photoUrls);
            intent.putExtra("current",currentIndex);
            context.startActivity(intent);

        }
    }

    /**
     * Decodes the loading or default drawable and scales it to 60% on both axes with filtering, so
     * a 100x100 image comes out 60x60. Each call decodes a new bitmap.
     */
    private Bitmap createPlaceholderBitmap(boolean loading) {
        Bitmap bmp;
        if(loading){
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.loding_image);
        }else {
            bmp= BitmapFactory.decodeResource(context.getResources(), R.drawable.default_load);
        }
        // 缩放图片的尺寸
        Matrix matrix = new Matrix();
        matrix.postScale(0.6f, 0.6f);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }


    /**
     * Caches every view of a row. The self side and the other sender's side each have a head,
     * text, image and container, and the two sides share the time and nickname views.
     */
    public static class ViewHolder {

        /**
         * 根view
         */
        public View root;
        public ImageView personHead;
        public TextView personText, timeView;
        public TextView nicknameView;
        public LinearLayout personContainer;
        public TextView selfText;
        public FrameLayout selfContainer;
        public ImageView selfHead;
        public ImageView personImage;
        public ImageView selfImage;


        public ViewHolder(View root) {
            super();
            this.root = root;

            personHead = (ImageView) root.findViewById(R.id.tv_person_head);
            personText = (TextView) root.findViewById(R.id.tv_person_word);
            personContainer = (LinearLayout) root.findViewById(R.id.fl_persion);

            selfText = (TextView) root.findViewById(R.id.tv_self_word);
            selfContainer = (FrameLayout) root.findViewById(R.id.fl_self);
            selfHead = (ImageView) root.findViewById(R.id.tv_self_head);

            personImage = (ImageView) root.findViewById(R.id.tv_person_image);
            selfImage = (ImageView) root.findViewById(R.id.tv_self_image);

            timeView = (TextView) root.findViewById(R.id.tv_time);
            nicknameView = (TextView) root.findViewById(R.id.tv_nickname);

        }
    }
}
