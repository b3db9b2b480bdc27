/*
 * Backs a grid of picked photos that ends with an add tile, which the list marks with the string
 * "native_add". Tapping the add tile opens MultiImageSelector for however many photos remain under
 * a cap of nine. Tapping a photo's delete button removes that photo, and ensureAddButton puts the
 * marker back at the end if it is missing. Every image loads through xUtils with one shared set of
 * options.
 */
package com.tortano.handheldneighbor.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.util.DensityUtil;
import com.tortano.handheldneighbor.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class PhotoGridAdapter extends BaseAdapter {


    public List<String> photoPaths;
    public Context context;
    public ImageOptions imageOptions;

    /**
     * The passed list itself is kept and gets the marker appended, so the caller's list holds the
     * marker too. A null list starts empty and ends up holding only the marker.
     */
    public PhotoGridAdapter(ArrayList<String> selectPhotos, Context context) {
        super();
        if(selectPhotos==null)
            selectPhotos = new ArrayList<>();
        selectPhotos.add("native_add");
        for (int i=0;i<selectPhotos.size();i++){
        }
        this.photoPaths = selectPhotos;
        this.context = context;
        // Images are 80dp square and center-cropped, with 5dp corners and memory caching turned
        // off.
        imageOptions = new ImageOptions.Builder()
                .setUseMemCache(false)
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setSquare(true)
                .setRadius(DensityUtil.dp2px(context, 5))
                .setSize(DensityUtil.dp2px(context, 80), DensityUtil.dp2px(context, 80))
                .build();
    }

    /**
     * Appends the marker only when the list is empty or does not already end with it, then
     * refreshes the grid. Calling it twice still leaves a single marker at the end.
     */
    public void ensureAddButton() {
        // 添加加号按钮
        if (photoPaths.size() > 0) {
            String lastItem = photoPaths.get(photoPaths.size() - 1);
            if (!("native_add".equals(lastItem))) {
                photoPaths.add("native_add");
            }
        } else {
            photoPaths.add("native_add");
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return photoPaths.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_gv_image, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final String item = photoPaths.get(position);
        // 显示图片
        if ("native_add".equals(item)) {
            holder.deleteButton.setVisibility(View.GONE);
            holder.image.setImageResource(R.drawable.add_image);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The marker counts toward size, so a size above 9 means nine photos plus the
                    // marker.
                    if (photoPaths.size() > 9) {
                        ToastUtils.getInstance(context).showToast("发布照片最多9张");
                        return;
                    }
                    // Example: three photos plus the marker give a size of 4, so 9-(4-1)=6 more
                    // photos may be picked.
                    final int selectNumber = 9-(photoPaths.size()-1);
                    MultiImageSelector imagePicker = MultiImageSelector.create(context)
                            .showCamera(true)
                            .count(selectNumber)
                            .multi();
                    // context must be an Activity for this cast, and the picker is started from
                    // that activity with request code 800.
                    imagePicker.start((Activity) context, 800);
                }
            });
        } else {
            if (item.startsWith("http")) {
                // Rows are recycled, so a photo row clears the add tile's click handler and shows
                // its delete button again.
                holder.image.setOnClickListener(null);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is the one this row was bound with. ensureAddButton then
                        // redraws the grid, which rebinds every row with its new position.
                        photoPaths.remove(position);
                        ensureAddButton();
                    }
                });
                x.image().bind(holder.image, item, imageOptions);
            } else {
                holder.image.setOnClickListener(null);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        photoPaths.remove(position);
                        ensureAddButton();
                    }
                });

                x.image().bind(holder.image, item, imageOptions);
            }


        }

        return convertView;
    }

    /**
     * Holds the image and delete-button lookups for a recycled cell.
     */
    public static class ViewHolder {
        /** 根view */
        public View root;
        public ImageView image;
        public ImageView deleteButton;


        public ViewHolder(View root) {
            super();
            this.root = root;

            image = (ImageView) root.findViewById(R.id.iv_image);
            deleteButton = (ImageView) root.findViewById(R.id.iv_delete);

        }
    }
}
