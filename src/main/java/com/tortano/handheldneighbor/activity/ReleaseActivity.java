package com.tortano.handheldneighbor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.adapter.PhotoGridAdapter;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.LoadingDialog;
import com.tortano.handheldneighbor.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 发布：extra "release" 为 "LeShare" 时编辑并发布自己的乐享，否则在 "community" 小区发布帖子。
 * 成功后返回 "release_state" = "release_successful"。
 */
@ContentView(R.layout.activity_release)
public class ReleaseActivity extends BaseActivity {

    @ViewInject(R.id.et_release_content)
    private EditText contentEdit;
    @ViewInject(R.id.gv_release_photos)
    private GridView photoGrid;

    private PhotoGridAdapter photoAdapter;
    private boolean isLeShare;
    private String community;
    /**
     * 已发布图片的地址和它的id
     */
    private Map<String, String> picIds = new HashMap<>();

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 138:// 已发布的乐享
                    Map<String, Object> leshare = (Map<String, Object>) msg.obj;
                    contentEdit.setText((String) leshare.get("enjoy_content"));
                    photoAdapter.photoPaths.clear();
                    for (Map<String, Object> pic : (List<Map<String, Object>>) leshare.get("enjoy_pic_list")) {
                        String url = (String) pic.get("pic_zip");
                        picIds.put(url, (String) pic.get("id"));
                        photoAdapter.photoPaths.add(url);
                    }
                    photoAdapter.ensureAddButton();
                    break;
                case 113:// 发布成功
                    LoadingDialog.dismissDialog();
                    Intent data = new Intent();
                    data.putExtra("release_state", "release_successful");
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                case 114:
                    LoadingDialog.dismissDialog();
                case 137:
                    ToastUtils.getInstance(ReleaseActivity.this).showToast(msg.obj.toString());
                    break;
            }
        }
    };

    @Event(R.id.title_lefttv)
    private void onBack(View view) {
        finish();
    }

    @Event(R.id.title_righttv)
    private void release(View view) {
        String content = contentEdit.getText().toString().trim();
        // 新选的本地图片上传，保留的已发布图片只传id
        List<String> images = new ArrayList<>();
        List<String> keptIds = new ArrayList<>();
        for (String path : photoAdapter.photoPaths) {
            if (picIds.containsKey(path)) {
                keptIds.add(picIds.get(path));
            } else if (!"native_add".equals(path)) {
                images.add(path);
            }
        }
        if (TextUtils.isEmpty(content) && images.isEmpty() && keptIds.isEmpty()) {
            ToastUtils.getInstance(this).showToast(getString(R.string.send_content_cannot_null));
            return;
        }
        if (isLeShare) {
            ServerApi.releaseLeshare(this, content, community, images, TextUtils.join(",", keptIds), handler);
        } else {
            ServerApi.releasePosts(this, content, community, images, handler);
        }
        LoadingDialog.showDialog(this, "请稍等...");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 800 && data != null) {
            ArrayList<String> paths = data.getStringArrayListExtra("select_result");
            if (paths != null) {
                photoAdapter.photoPaths.remove("native_add");
                photoAdapter.photoPaths.addAll(paths);
                photoAdapter.ensureAddButton();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLeShare = "LeShare".equals(getIntent().getStringExtra("release"));
        community = getIntent().getStringExtra("community");
        hideTitleIcons();
        leftText.setText("返回");
        centerText.setText(isLeShare ? "发布乐享" : "发布帖子");
        rightText.setText("发布");
        photoAdapter = new PhotoGridAdapter(null, this);
        photoGrid.setAdapter(photoAdapter);
        if (isLeShare) {
            ServerApi.fetchLeshareReleased(this, community, handler);
        }
    }
}
