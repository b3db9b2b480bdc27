/*
 * Row type for the neighbor_message table, keyed by msg_id, with a parser that turns a JSON array
 * into these rows. Each parsed row is stamped with the current user's id, read from
 * MyApplication.appConfig at parse time rather than from the JSON.
 */
package com.tortano.handheldneighbor.model;

import com.tortano.handheldneighbor.MyApplication;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "neighbor_message")
public class NeighborMessage implements Serializable{

    @Column(name = "msg_id",isId = true)
    public String msg_id;

    @Column(name = "status")
    public String status;

    @Column(name = "msg_type")
    public String msg_type;

    @Column(name = "ctime")
    public String ctime;

    @Column(name = "userid")
    public String userid;

    @Column(name = "user_nickname")
    public String user_nickname;

    @Column(name = "user_head")
    public String user_head;

    /**当前app用户的id**/
    @Column(name = "self_user_id")
    public String selfUserId;

    @Column(name = "album_id")
    public String album_id;

    /**将json数据解析到model**/

    public static ArrayList<NeighborMessage> getMessage(JSONArray jArray) {
        // Stays null for a null or empty array. Each field is read with getString, so a missing
        // key throws JSONException and ends the loop; for example, a bad third element yields a
        // two-item list.
        ArrayList<NeighborMessage> arrayList = null;
        if(jArray != null && jArray.length() > 0){

            arrayList = new ArrayList<>();
            // 解析出错时停止解析，返回已解析的部分
            try {
                for(int i = 0; i < jArray.length(); i ++){
                    JSONObject jsonObject = jArray.getJSONObject(i);
                    NeighborMessage message = new NeighborMessage();

                    message.msg_id = jsonObject.getString("msg_id");
                    message.status = jsonObject.getString("status");
                    message.msg_type = jsonObject.getString("msg_type");
                    message.ctime = jsonObject.getString("ctime");
                    message.userid = jsonObject.getString("userid");
                    message.user_nickname = jsonObject.getString("user_nickname");
                    message.user_head = jsonObject.getString("user_head");
                    // If appConfig or its userInfo is null, this throws a NullPointerException
                    // that the JSONException handler does not catch.
                    message.selfUserId = MyApplication.appConfig.userInfo.userId;

                    message.album_id = jsonObject.getString("album_id");
                    arrayList.add(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arrayList;
    }
}
