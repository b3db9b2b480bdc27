package com.tortano.handheldneighbor.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 类描述：好邻居帖子
 */
@Table(name = "album_list")
public class Album implements Serializable {

    @Column(name = "album_id", isId = true)
    public String album_id;

    @Column(name = "content")
    public String content;

    @Column(name = "userid")
    public String userid;

    @Column(name = "user_head")
    public String user_head;

    @Column(name = "user_nickname")
    public String user_nickname;

    @Column(name = "ctime")
    public String ctime;

    @Column(name = "like_time")
    public String like_time;

    @Column(name = "version_code")
    public String version_code;

    @Column(name = "community")
    public String community;

    @Column(name = "is_like")
    public String is_like;

    /**
     * 图片地址，由saveReady写入photo_list/photo_zip_list两列
     */
    public ArrayList<String> photo = new ArrayList<>();
    public List<String> photo_zip = new ArrayList<>();

    @Column(name = "photo_list")
    public String photo_list;

    @Column(name = "photo_zip_list")
    public String photo_zip_list;

    /**
     * 将图片列表写入要保存的列
     */
    public void saveReady() {
        photo_list = new JSONArray(photo).toString();
        photo_zip_list = new JSONArray(photo_zip).toString();
    }

    /**
     * 将jsonArray转为帖子列表
     */
    public static ArrayList<Album> getPosts(JSONArray array) throws JSONException {
        ArrayList<Album> posts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Album album = new Album();
            album.album_id = json.getString("album_id");
            album.content = json.getString("content");
            album.userid = json.getString("userid");
            album.user_head = json.getString("user_head");
            album.user_nickname = json.getString("user_nickname");
            album.ctime = json.getString("ctime");
            album.like_time = json.getString("like_time");
            album.version_code = json.getString("version_code");
            album.community = json.getString("communityid");
            album.is_like = json.optString("is_like", null);
            JSONArray photoList = json.getJSONArray("photo_list");
            for (int j = 0; j < photoList.length(); j++) {
                album.photo.add(photoList.getJSONObject(j).getString("photo"));
                album.photo_zip.add(photoList.getJSONObject(j).getString("photo_zip"));
            }
            album.saveReady();
            posts.add(album);
        }
        return posts;
    }
}
