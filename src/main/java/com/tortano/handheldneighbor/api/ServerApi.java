/*
 * Wraps every server call the app makes as a static method. Each method builds a JSON body, posts
 * it, reads `status.err_code`, where "0" means success, and reports back to the caller's `Handler`
 * as a `Message` whose `what` code tells success from failure. Requests start from
 * `buildBaseParams`, which adds app and device fields; most also go through `buildUserParams`,
 * which adds userid, tel and token from the shared `MyApplication.appConfig.userInfo`. `loginUser`
 * and `restoreUserSession` are the only methods here that fill that shared state, so one of them
 * must run before any user-scoped call, or the user fields are left out. Most response paths call
 * `checkLoginExpired` first and stop early when the session has expired. Several methods also
 * cache what they receive through `DatabaseManager.db`.
 */
package com.tortano.handheldneighbor.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.activity.BaseActivity;
import com.tortano.handheldneighbor.activity.LoginActivity;
import com.tortano.handheldneighbor.db.DatabaseManager;
import com.tortano.handheldneighbor.model.AdItem;
import com.tortano.handheldneighbor.model.Album;
import com.tortano.handheldneighbor.model.AppConfig;
import com.tortano.handheldneighbor.model.AppConfig.UserInfo;
import com.tortano.handheldneighbor.model.Comment;
import com.tortano.handheldneighbor.model.LockKey;
import com.tortano.handheldneighbor.model.NeighborMessage;
import com.tortano.handheldneighbor.model.OpenDoorRecord;
import com.tortano.handheldneighbor.model.PagedData;
import com.tortano.handheldneighbor.model.ShareUser;
import com.tortano.handheldneighbor.model.Surprise;
import com.tortano.handheldneighbor.model.TopPost;
import com.tortano.handheldneighbor.model.UnreadMessage;
import com.tortano.handheldneighbor.util.HttpUtils;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 抽象出来的api
 */
public class ServerApi {

    /**
     * Parses the JPEG media type once and keeps it in a class-wide constant; `MediaType.parse`
     * returns null rather than throwing if the string is malformed.
     */
    private static final MediaType jpegType = MediaType.parse("image/jpeg");

    /**
     * 取字符串字段，值为"null"时返回空串
     */
    public static String getStringOrEmpty(JSONObject jo, String key) throws JSONException {
        // `getString` throws `JSONException` when the key is missing, so callers' catch blocks see
        // that case. A JSON null comes back from Android's org.json as the four-letter text
        // "null", which is turned into an empty string here. For example, {"sex":null} gives ""
        // and {"sex":"1"} gives "1". A real value spelled "null" is also emptied.
        String data = "";
        data = jo.getString(key);
        if ("null".equals(data)) {
            data = "";
        }
        return data;
    }

    /**
     * 这是请求的基础参数
     *
     * @param context
     * @param apiId   具体的请求接口
     * @return
     */
    public static JSONObject buildBaseParams(Context context, String apiId) {
        // Every request body starts with these six fields. `apiId` picks the server operation,
        // because all JSON calls in this class post to the same base URL resource. `device_model`
        // joins brand and model with one space, and `os_type` is the fixed string "0". A
        // `JSONException` is only printed, so the caller may get an object with only the fields
        // put before the failure.
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("apiId", apiId)
                    .put("appid", context.getString(R.string.appid))
                    .put("app_version", context.getString(R.string.app_verson))
                    .put("device_model", Build.BRAND + " " + Build.MODEL)
                    .put("os_type", "0")
                    .put("app_code", context.getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonParams;
    }

    /**
     * 上传未同步的开门记录，每次最多100条，多出的部分接着再上传
     */
    public static void uploadOpenDoorRecords(final Context context) {
        // Sends locally stored door-open records that have not been uploaded yet, at most 100 per
        // request. After a successful reply it marks that batch as uploaded and calls itself again
        // while more remain. The body is built with user params, and `app_version` is put again
        // below with the same resource value, which replaces the earlier entry.
        JSONObject json = buildUserParams(context,
                context.getString(R.string.update_opendoor_record));
        try {
            // Selects only rows whose `isupdate` column is "0" and whose phone matches the
            // logged-in user's tel. Records of other accounts on the same device are never sent by
            // this call.
            final List<OpenDoorRecord> records = DatabaseManager.db.selector(OpenDoorRecord.class)
                    .where("isupdate", "=", "0")
                    .and("user_phone", "=", MyApplication.appConfig.userInfo.tel).findAll();
            // With no pending rows, nothing is posted and no callback runs, so the method finishes
            // silently.
            if (records != null && records.size() > 0) {
                final boolean hasMore;
                // Caps one request at 100 records. With 250 pending rows, `hasMore` is true and
                // `count` is 100, so indices 0 to 99 go in this request. With 40 rows, `hasMore`
                // is false and `count` is 40.
                if (records.size() > 100) {
                    hasMore = true;
                } else {
                    hasMore = false;
                }
                final int count = hasMore ? 100 : records.size();
                JSONArray recordArray = new JSONArray();
                for (int i = 0; i < count; i++) {
                    JSONObject item = new JSONObject();
                    OpenDoorRecord record = records.get(i);
                    item.put("key_id", record.keyId);
                    item.put("open_time", record.startTime);
                    // Sends the open duration as the difference of two numeric strings. For
                    // example, a start of "1000" and an end of "1500" give "500". A non-numeric
                    // time throws `NumberFormatException`, which neither catch block below
                    // handles.
                    item.put("open_long", "" + (Long.parseLong(record.endTime) - Long.parseLong(record.startTime)));
                    item.put("result", record.openResult);
                    item.put("error_msg", "" + record.errorCode);
                    item.put("pid", "" + record.pid);
                    // Maps the local flag to the server's `is_new` field: 0 gives 1 and any other
                    // value gives 2. Rows chosen by the `isupdate = 0` filter give 1 when that
                    // column is this field.
                    item.put("is_new", "" + (record.isUpdate == 0 ? 1 : 2));
                    item.put("record_uuid", record.uuid);
                    recordArray.put(item);
                }
                // The record array is serialized to a string first, so the server gets a
                // JSON-encoded string inside the outer JSON, not a nested array.
                json.put("record_arr", recordArray.toString());
                json.put("device_code", MyApplication.deviceCode);
                json.put("app_version", context.getString(R.string.app_verson));
                // `device_time` is the phone clock in milliseconds at the moment the body is
                // built, not the time of any record.
                json.put("device_time", System.currentTimeMillis());
                HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                        new Callback() {

                            // A network failure is ignored. The records keep `isUpdate` 0, so the
                            // next call picks them up and sends them again.
                            @Override
                            public void onFailure(Call call, IOException e) {
                            }

                            @Override
                            public void onResponse(Call call, Response response)
                                    throws IOException {
                                try {
                                    JSONObject status = new JSONObject(response.body().string())
                                            .getJSONObject("status");
                                    // On an expired session the batch is left unmarked and no
                                    // failure toast is shown; `checkLoginExpired` has already sent
                                    // the user to the login screen.
                                    if (checkLoginExpired(context, status)) {
                                        return;
                                    }
                                    if ("0".equals(status.getString("err_code"))) {
                                        // 只标记本次已上传的记录
                                        ArrayList<OpenDoorRecord> uploaded = new ArrayList<>();
                                        // Marks only the `count` records that went into this
                                        // request. `records` and `count` are the values captured
                                        // when the request was built, so rows inserted in the
                                        // meantime are not touched.
                                        for (int i = 0; i < count; i++) {
                                            OpenDoorRecord record = records.get(i);
                                            record.isUpdate = 1;
                                            uploaded.add(record);
                                        }
                                        // The marked rows must be saved before the recursive call
                                        // below. The next query filters on `isupdate = 0`, and
                                        // without this save the same 100 rows would be selected
                                        // again and the chain would not end.
                                        DatabaseManager.db.saveOrUpdate(uploaded);
                                        if (hasMore) {
                                            LogUtils.log("================记录过多,开始下一次上传================");
                                            // Re-runs the whole method, which re-queries the
                                            // database. With 250 rows the requests carry 100, then
                                            // 100, then 50; the third sees `hasMore` false and the
                                            // chain stops.
                                            uploadOpenDoorRecords(context);
                                        }
                                        return;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Reached when `err_code` is not "0" or the reply could not be
                                // parsed as expected; the batch stays pending for a later call.
                                ToastUtils.getInstance(context).showToast("记录上传失败");
                            }
                        });
            }
        } catch (JSONException e) {
            // Both catches cover failures before any request is sent: a `JSONException` while
            // building items, or a `DbException` from the query. In either case nothing is posted.
            e.printStackTrace();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载用户钥匙列表
     */
    public static void fetchKeyList(final Context context, final Handler handler) {
        // Downloads the user's key list and replaces the whole local `LockKey` table with it. The
        // handler gets 109 when done, or 110 with a text on failure; the new keys are not passed
        // in the message, so the receiver has to read them from the database.
        JSONObject json = buildUserParams(context,
                context.getString(R.string.user_down_keylist));
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Network failure sends 110 with the connection-failure string, the same
                        // code the server-error branch uses.
                        Message message = new Message();
                        message.what = 110;
                        message.obj = context.getString(R.string.server_conn_failure);
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            JSONObject bjo = new JSONObject(response.body().string());
                            JSONObject status = bjo.getJSONObject("status");
                            if (checkLoginExpired(context, status)) {
                                return;
                            }
                            if ("0".equals(status.getString("err_code"))) {
                                JSONArray bizobj = bjo.getJSONArray("bizobj");
                                ArrayList<LockKey> keys = new ArrayList<>();
                                for (int i = 0; i < bizobj.length(); i++) {
                                    JSONObject jsonObject = bizobj.getJSONObject(i);
                                    // Builds one `LockKey` per array element, mostly from string
                                    // fields, with `deadline` read as a long. The owner phone
                                    // comes from the current session, not from the reply. A
                                    // missing field throws `JSONException` and ends the whole
                                    // parse, so the table is not replaced.
                                    keys.add(new LockKey(jsonObject.getString("sdk_userid"), jsonObject.getString("id"),
                                            jsonObject.getString("key_name"), jsonObject.getString("plat_community"),
                                            jsonObject.getString("key_content"), MyApplication.appConfig.userInfo.tel,
                                            jsonObject.getString("expire"), jsonObject.getLong("deadline"),
                                            jsonObject.getString("pid"), jsonObject.getString("community_name"),
                                            jsonObject.getString("communityid")));
                                }
                                DbManager db = DatabaseManager.db;
                                // Deletes every stored `LockKey` row, not only the current user's,
                                // before saving the new list. After a successful reply the table
                                // holds exactly what the server returned; an empty array leaves it
                                // empty.
                                db.delete(LockKey.class);
                                if (keys != null) {
                                    db.save(keys);
                                }
                                // Success sends an empty 109 message after the save, so the stored
                                // rows are ready when the handler reads them.
                                handler.sendEmptyMessage(109);
                            } else {
                                Message message = new Message();
                                message.what = 110;
                                // The server-error branch puts `err_code`, not `err_msg`, into
                                // `obj`, so the receiver gets the code string rather than readable
                                // text.
                                message.obj = status.getString("err_code");
                                handler.sendMessage(message);
                            }
                        } catch (Exception e) {
                            // Catches every exception, including database errors. Nothing is sent
                            // to the handler on this path, so the caller sees no reply at all.
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 修改钥匙名称
     */
    public static void modifyKeyName(final Context context, final LockKey key, final String newName,
                                     final Handler handler) {
        // Renames a key on the server and, only after success, in the local database. The handler
        // gets 167 with the updated `LockKey`, or 168 with a text.
        JSONObject json = buildUserParams(context,
                context.getString(R.string.modify_key_name_api));
        try {
            json.put("key_id", key.lock_id);
            json.put("new_name", newName);
            HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                    new Callback() {

                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Connection failure reports 168 with the failure string; the key
                            // object is left unchanged.
                            Message msg = Message.obtain();
                            msg.what = 168;
                            msg.obj = context.getString(R.string.server_conn_failure);
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onResponse(Call call, Response response)
                                throws IOException {
                            try {
                                JSONObject status = new JSONObject(response.body().string())
                                        .getJSONObject("status");
                                if (checkLoginExpired(context, status)) {
                                    return;
                                }
                                if ("0".equals(status.getString("err_code"))) {
                                    // Mutates the caller's `LockKey` instance in place and saves
                                    // it, so lists holding that object already show the new name.
                                    // A `DbException` on save is only printed and 167 is still
                                    // sent.
                                    key.keyName = newName;
                                    try {
                                        DatabaseManager.db.saveOrUpdate(key);
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                    Message msg = Message.obtain();
                                    msg.what = 167;
                                    msg.obj = key;
                                    handler.sendMessage(msg);
                                } else {
                                    // Server rejection sends 168 with `err_msg`; the local name is
                                    // not changed.
                                    String errMsg = status.getString("err_msg");
                                    Message msg = Message.obtain();
                                    msg.what = 168;
                                    msg.obj = errMsg;
                                    handler.sendMessage(msg);
                                }
                            } catch (JSONException e) {
                                // A parse error here sends nothing to the handler.
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建带user信息token的请求json
     */
    public static JSONObject buildUserParams(Context context, String apiId) {
        // Adds userid, tel and token from `MyApplication.appConfig.userInfo` to the base params.
        // Any exception, such as a null `appConfig` or `userInfo` before login, is caught and the
        // base params are rebuilt from scratch. The result then has no user fields at all rather
        // than some of them.
        JSONObject jsonParams = null;
        try {
            jsonParams = buildBaseParams(context, apiId);
            jsonParams.put("userid", MyApplication.appConfig.userInfo.userId)
                    .put("tel", MyApplication.appConfig.userInfo.tel)
                    .put("token", MyApplication.appConfig.userInfo.token);
        } catch (Exception e) {
            e.printStackTrace();
            // Rebuilds instead of reusing `jsonParams`, so the fallback body holds only the six
            // base fields.
            jsonParams = buildBaseParams(context, apiId);
        }
        return jsonParams;
    }

    /**
     * 从本地存储还原用户信息
     */
    public static void restoreUserSession(BaseActivity context) {
        // Replaces `MyApplication.appConfig` with new objects filled from the activity's
        // `preferences`. Each key missing from storage becomes "". `apiId` is not restored, so it
        // keeps whatever default `AppConfig` gives it. Callers must pass a `BaseActivity`, since
        // `preferences` is read from it directly.
        MyApplication.appConfig = new AppConfig();
        MyApplication.appConfig.userInfo = new UserInfo();
        MyApplication.appConfig.userInfo.badge = context.preferences.getString("badge", "");
        MyApplication.appConfig.userInfo.intro = context.preferences.getString("intro", "");
        MyApplication.appConfig.userInfo.nickname = context.preferences.getString("nickname", "");
        MyApplication.appConfig.userInfo.photo = context.preferences.getString("photo", "");
        MyApplication.appConfig.userInfo.score = context.preferences.getString("score", "");
        MyApplication.appConfig.userInfo.sex = context.preferences.getString("sex", "");
        MyApplication.appConfig.userInfo.tel = context.preferences.getString("tel", "");
        MyApplication.appConfig.userInfo.token = context.preferences.getString("token", "");
        MyApplication.appConfig.userInfo.userId = context.preferences.getString("userid", "");
    }

    // 检查登录是否失效，失效时跳转到登录页
    public static boolean checkLoginExpired(Context context, JSONObject status) throws JSONException {
        // Returns true only for the `err_code` "9999999". In that case it shows the login-again
        // toast and starts `LoginActivity` before returning. Most callers stop handling the reply
        // when this returns true; a missing `err_code` throws `JSONException` into the caller's
        // catch.
        boolean needLoginAgain = false;
        if ("9999999".equals(status.getString("err_code"))) {
            Intent intent = new Intent(context, LoginActivity.class);
            ToastUtils.getInstance(context).showToast(context.getString(R.string.login_again));
            // `FLAG_ACTIVITY_NEW_TASK` is needed because `context` may be the application or
            // another non-activity context, and `startActivity` from such a context requires this
            // flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            needLoginAgain = true;
        }
        return needLoginAgain;
    }

    /**
     * 登陆
     */
    public static void loginUser(final Context context, String tel, String passwd, String push_token,
                                 final Handler handler) {

        // Logs in with phone, password and push token. It first reloads the stored session so that
        // `appConfig` is not null while the request is in flight, then arms a 5-second timeout. On
        // success the session is published and saved, and the handler gets 100. Otherwise it gets
        // 101 or 102 with a text. `context` must be a `BaseActivity`, because it is cast to one
        // here and in the callbacks.
        final JSONObject wholeJson = buildBaseParams(context,
                context.getString(R.string.user_login));
        try {
            wholeJson.put("tel", tel)
                    .put("passwd", passwd)
                    .put("push_token", push_token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 恢复用户信息
        restoreUserSession(((BaseActivity) context));

        // Arms the timeout: unless it is removed first, the handler receives an empty 102, with
        // `obj` null, 5000 ms from now. Both callbacks remove it, so normally only one outcome
        // arrives. A reply that comes after the timeout fired is still processed and can send a
        // second message.
        handler.sendEmptyMessageDelayed(102, 5000);// 5秒后超时

        HttpUtils.postJson(
                context.getString(
                        R.string.baseurl),
                wholeJson.toString(), new Callback() {

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        // Cancels the pending timeout before anything else, so a slow but
                        // successful reply does not also deliver 102.
                        handler.removeMessages(102);
                        String replyText = response.body().string();
                        try {
                            JSONObject bjo = new JSONObject(replyText);
                            JSONObject status = bjo.getJSONObject("status");
                            Message message = Message.obtain();
                            // Server rejection sends 101 with `err_msg`; the session restored
                            // before the request stays in place.
                            if (!"0".equals(status.getString("err_code"))) {
                                message.what = 101;
                                message.obj = status.getString("err_msg");
                                handler.sendMessage(message);
                            } else {
                                // Parses the same text a second time. `apiId` comes from the top
                                // level of the reply and the user fields from `bizobj`. Any
                                // missing field throws and lands in the 101 "login error" branch
                                // below.
                                JSONObject reply = new JSONObject(replyText);
                                AppConfig appConfig = new AppConfig();
                                appConfig.apiId = reply.getString("apiId");
                                appConfig.userInfo = new UserInfo();
                                JSONObject bizobj = reply
                                        .getJSONObject("bizobj");
                                appConfig.userInfo.badge = bizobj
                                        .getString("badge");
                                appConfig.userInfo.intro = bizobj
                                        .getString("intro");
                                appConfig.userInfo.nickname = bizobj
                                        .getString("nickname");
                                appConfig.userInfo.photo = bizobj
                                        .getString("photo");
                                appConfig.userInfo.score = bizobj
                                        .getString("score");
                                appConfig.userInfo.sex = bizobj.getString("sex");
                                appConfig.userInfo.tel = bizobj.getString("tel");
                                appConfig.userInfo.token = bizobj.getString("token");
                                appConfig.userInfo.userId = bizobj.getString("userid");

                                if (appConfig == null) {
                                    message.what = 102;
                                    message.obj = context.getString(R.string.user_info_get_fail);
                                    handler.sendMessageDelayed(message, 500);
                                } else { // 恢复环境信息
                                    // Publishes the new session globally first, so
                                    // `buildUserParams` uses the new token from here on, even
                                    // before the preferences write below finishes.
                                    MyApplication.appConfig = appConfig;
                                    // 保存在自己的sp集合中
                                    ((BaseActivity) context).preferences
                                            .edit()
                                            // 性别
                                            .putString(
                                                    context.getString(R.string.sp_save_sex),
                                                    appConfig.userInfo.sex)
                                                    // 昵称
                                            .putString(
                                                    context.getString(R.string.sp_save_nickname),
                                                    appConfig.userInfo.nickname)
                                                    // 令牌
                                            .putString(
                                                    context.getString(R.string.sp_save_token),
                                                    appConfig.userInfo.token)
                                                    // 电话
                                            .putString(
                                                    context.getString(R.string.sp_save_tel),
                                                    appConfig.userInfo.tel)
                                                    // 总分
                                            .putString(
                                                    context.getString(R.string.sp_save_score),
                                                    appConfig.userInfo.score)
                                                    // 用户id
                                            .putString(
                                                    context.getString(R.string.sp_save_userId),
                                                    appConfig.userInfo.userId)
                                                    // 徽章
                                            .putString(
                                                    context.getString(R.string.sp_save_badge),
                                                    appConfig.userInfo.badge)
                                                    // 头像
                                            .putString(
                                                    context.getString(R.string.sp_save_photo),
                                                    appConfig.userInfo.photo)
                                                    // 简介
                                            .putString(
                                                    context.getString(R.string.sp_save_intor),
                                                    appConfig.userInfo.intro)
                                            .commit();
                                    // 查找是否有小区号
                                    // The commit above writes synchronously, so the preferences
                                    // are stored before 100 is sent. currentCommunityId gets the
                                    // saved community id, or "" when none is stored.
                                    MyApplication.currentCommunityId = ((BaseActivity) context).preferences.getString("current_communityid", "");
                                    handler.sendEmptyMessage(100);
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Any `JSONException`, including a missing field in `bizobj`, reports
                            // 101 with a fixed text instead of the server message.
                            Message message = new Message();
                            message.what = 101;
                            message.obj = "登陆异常";
                            handler.sendMessage(message);
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Network failure sends 102 with the connection-failure string. It removes
                        // the pending timeout first, so the handler does not also get the empty
                        // 102 later.
                        Message message = new Message();
                        message.what = 102;
                        message.obj = context.getString(R.string.server_conn_failure);
                        handler.removeMessages(102);
                        handler.sendMessage(message);
                        // 连接失败时重新加载用户信息
                        restoreUserSession(((BaseActivity) context));
                    }
                });
    }

    /**
     * 注册用户
     */
    public static void registerUser(Context context, String tel, String passwd,
                                    String auth_code, final Handler handler) {

        // Registers a new account with phone, password and SMS code. Only plain user fields are
        // sent, without a token, so it works before login. The handler gets 103 on success or 104
        // with a text.
        JSONObject json = buildBaseParams(context,
                context.getString(R.string.user_register));
        try {
            json.put("tel", tel).put("passwd", passwd)
                    .put("auth_code", auth_code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl),
                json.toString(), new Callback() {

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {

                        String reply = response.body().string();
                        try {
                            JSONObject bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            if ("0".equals(status.getString("err_code"))) {
                                // Success carries no data; the caller has to log in separately to
                                // get a session.
                                handler.sendEmptyMessage(103);
                            } else {
                                Message message = new Message();
                                // Server rejection logs `err_msg` and forwards it with 104.
                                message.what = 104;
                                message.obj = status.getString("err_msg");
                                LogUtils.logObject("err_msg",
                                        message.obj.toString());
                                handler.sendMessage(message);
                            }
                        } catch (JSONException e) {
                            // A parse error sends nothing to the handler.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = new Message();
                        // Network failure uses the same 104 code as a server rejection; only `obj`
                        // tells them apart.
                        message.what = 104;
                        message.obj = context.getString(R.string.server_conn_failure);
                        handler.sendMessage(message);
                    }
                });
    }

    /**
     * 重置密码
     */
    public static void resetPassword(Context context, String tel,
                                     String repasswd, String auth_code, final Handler handler) {
        // Resets the password using the SMS code. The new password goes under the same `passwd`
        // key that registration uses. The handler gets 105 on success or 106 with a text, and a
        // parse error sends nothing.
        JSONObject bp = buildBaseParams(context,
                context.getString(R.string.user_reset_pwd));
        try {
            bp.put("tel", tel).put("passwd", repasswd)
                    .put("auth_code", auth_code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), bp.toString(),
                new Callback() {

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        String reply = response.body().string();
                        JSONObject bjo;
                        try {
                            bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            if ("0".equals(status.getString("err_code"))) {
                                // Success carries no data.
                                handler.sendEmptyMessage(105);
                            } else {
                                Message message = new Message();
                                message.what = 106;
                                message.obj = status.getString("err_msg");
                                handler.sendMessage(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = new Message();
                        // Network failure reports 106, the same code as a server rejection.
                        message.what = 106;
                        message.obj = context.getString(R.string.server_conn_failure);
                        handler.sendMessage(message);

                    }
                });
    }

    /**
     * 验证码获取
     */
    public static void sendSmsCode(final Context context, String tel,
                                   boolean isRegister,
                                   String nowTime, String smsSign, final Handler handler) {
        // Asks the server to send an SMS code. The caller supplies `nowTime` and `smsSign`, which
        // are forwarded unchanged. The handler gets 107 on success or 108 with a text.
        JSONObject jsonBody = buildBaseParams(context,
                context.getString(R.string.user_send_sms));
        try {
            // type is "1" when isRegister is true, otherwise "2".
            jsonBody.put("tel", tel)
                    .put("type", isRegister ? 1 + "" : 2 + "")
                    .put("now_time", nowTime).put("sms_sign", smsSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpUtils.postJson(context.getString(R.string.baseurl), jsonBody.toString(),
                new Callback() {

                    @Override
                    public void onResponse(Call call, Response response) {

                        String reply = null;
                        try {
                            reply = response.body().string();
                            JSONObject bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            if ("0".equals(status.getString("err_code"))) {
                                handler.sendEmptyMessage(107);
                            } else {
                                // A server rejection is shown twice, as a toast here and as 108
                                // for the handler, so the screen should not toast the 108 text
                                // again.
                                ToastUtils.getInstance(context).
                                        showToast(status.getString("err_msg"));
                                Message message = new Message();
                                message.what = 108;
                                message.obj = status.getString("err_msg");
                                handler.sendMessage(message);
                            }

                        } catch (final Exception e) {
                            // This catch covers `IOException` from reading the body as well as
                            // parse errors. It sends 108 with the exception's text, so, unlike
                            // most methods here, a malformed reply still gets an answer.
                            Message message = new Message();
                            message.what = 108;
                            message.obj = e.toString();
                            handler.sendMessage(message);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = new Message();
                        // Network failure also maps to 108.
                        message.what = 108;
                        message.obj = context.getString(R.string.server_conn_failure);
                        handler.sendMessage(message);
                    }
                });
    }

    /***
     * 提交平台数据
     *
     * @param context
     * @param communityid 小区号
     * @param cbuildingid 楼栋号
     * @param installunit 单元号
     * @param comm        备注
     * @param submitUname 你填写的自己的真实姓名
     * @param handler
     */
    public static void submitCommunity(final Context context, String submitUname, String comm, String communityid,
                                       String cbuildingid, String installunit, final Handler handler) {
        // Submits the user's community, building and unit with a note and a real name. The
        // parameters map to `communityid`, `cbuildingid`, `installunitid`, `comm` and `uname`. The
        // parameter order differs from the javadoc order, so callers must match the signature. The
        // handler gets 165 on success or 166 with a text.
        JSONObject json = buildUserParams(context,
                context.getString(R.string.submit_community));
        try {
            json.put("communityid", communityid)
                    .put("cbuildingid", cbuildingid)
                    .put("installunitid", installunit)
                    .put("comm", comm)
                    .put("uname", submitUname);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                // Network failure reports 166 with the connection-failure string.
                message.what = 166;
                message.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    JSONObject status = jsonObject.getJSONObject("status");
                    LogUtils.logObject(this, status.toString());
                    // The return value is ignored. On an expired session the login screen opens
                    // and, because that `err_code` is not "0", the handler also gets 166 with
                    // `err_msg`.
                    checkLoginExpired(context, status);
                    if ("0".equals(status.getString("err_code"))) {
                        handler.sendEmptyMessage(165);
                    } else {
                        Message message = Message.obtain();
                        message.obj = status.getString("err_msg");
                        message.what = 166;
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 更新用户信息
     */
    public static void updateUserInfo(final Context context, String communityid,
                                      String nickname, String birthday, String sex, String is_change_head,
                                      File head_img, final Handler handler) {

        // Updates profile fields and, depending on `is_change_head`, a head image, in one
        // multipart request. The `apiId` here is a literal string, not a string resource. The
        // handler gets 135 on success or 136 with a text.
        JSONObject json = buildUserParams(context,
                "Enjoy_User_Info_Update_Request");
        try {
            json.put("communityid", communityid)
                    .put("nickname", nickname)
                    .put("birthday", birthday)
                    .put("sex", sex)
                    .put("is_change_head", is_change_head);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams(context.getString(R.string.baseurl));
        // The whole JSON body travels as one text part named `requestjson`; the server reads the
        // usual fields from it, not from separate parts.
        params.addBodyParameter("requestjson", json.toString());
        params.setMultipart(true); // xUtils sends File parameters as file parts only in a multipart body
        // The image goes as its own part next to the JSON. The `is_change_head` flag inside the
        // JSON is what the server is given to decide whether to use it.
        params.addBodyParameter("head_img", head_img);
        x.http().post(params, new CommonCallback<String>() {

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Any transport or HTTP error reports 136 with the generic connection-failure
                // string; the real cause in `ex` is not forwarded.
                Message msg = Message.obtain();
                msg.what = 136;
                msg.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(msg);
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(String data) {
                JSONObject bjo;
                try {
                    bjo = new JSONObject(data);
                    JSONObject status = bjo.getJSONObject("status");
                    // Stops on an expired session, so neither 135 nor 136 is sent in that case.
                    if (checkLoginExpired(context, status)) return;

                    if ("0".equals(status.getString("err_code"))) {
                        handler.sendEmptyMessage(135);
                    } else {
                        Message msg = Message.obtain();
                        msg.what = 136;
                        msg.obj = status.getString("err_msg");
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 贴子列表
     */
    public static void fetchPostsList(final Context context, String communityid,
                                      String next_album_id, final Handler handler) {

        // Loads one page of posts for a community. An empty or null `next_album_id` asks for the
        // first page, and an id asks for the page after that post. The handler gets 111 with the
        // parsed list or 112 with a text.
        JSONObject body = buildUserParams(context,
                context.getString(R.string.get_posts_list));
        try {
            body.put("communityid", communityid).put("next_album_id",
                    next_album_id);
            body.put("abc", "abc");
            HttpUtils.postJson(context.getString(R.string.baseurl), body.toString(),
                    new Callback() {

                        @Override
                        public void onResponse(Call call, Response response)
                                throws IOException {
                            String reply = response.body().string();
                            Message message = new Message();
                            try {
                                JSONObject jo = new JSONObject(reply);
                                JSONObject status = jo.getJSONObject("status");
                                if (checkLoginExpired(context, status)) return;
                                if ("0".equals(status.getString("err_code"))) {
                                    // 处理得到的数据
                                    JSONArray bizobj = jo.getJSONArray("bizobj");
                                    // `Album.getPosts` turns the whole `bizobj` array into `Album`
                                    // objects; the list goes to the handler as is.
                                    ArrayList<Album> posts = Album.getPosts(bizobj);
                                    message.what = 111;
                                    message.obj = posts;
                                    // `arg1` tells the receiver whether to replace or append. For
                                    // example, a `next_album_id` of "" or null gives 0 (first
                                    // page), and "57" gives 1 (load more). `TextUtils.isEmpty`
                                    // makes "" count as a first page here, unlike the null-only
                                    // checks in `fetchUserPosts` and `fetchMessageList`.
                                    message.arg1 = TextUtils.isEmpty(next_album_id) ? 0 : 1;
                                    handler.sendMessage(message);
                                } else {
                                    message.what = 112;
                                    message.obj = status.getString("err_msg");
                                    handler.sendMessage(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            Message message = new Message();
                            // Network failure reports 112.
                            message.what = 112;
                            message.obj = context.getString(R.string.server_conn_failure);
                            handler.sendMessage(message);
                        }
                    });
        } catch (Exception e) {
            // Catches anything thrown while building the body or posting; the handler is not told
            // in that case.
            e.printStackTrace();
        }
    }

    /**
     * 删除帖子
     *
     * @param context
     * @param albumId
     * @param position 回传给界面的位置
     * @param handler
     */
    public static void deletePost(final Context context, final String albumId, final int position,
                                  final Handler handler) {
        // Deletes a post on the server. On success the handler gets 123 with the post id in `obj`
        // and the caller's list `position` in `arg1`, so the screen can drop that row without a
        // reload. Failures report 122. Both codes are also used by other methods here, so a
        // handler shared with them must know which call it made.
        JSONObject json = buildUserParams(context,
                context.getString(R.string.delete_posts));
        try {
            json.put("album_id", albumId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 122;
                        msg.obj = context.getString(R.string.server_conn_failure);
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        String reply = response.body().string();
                        try {
                            JSONObject status = new JSONObject(reply).getJSONObject("status");
                            if (checkLoginExpired(context, status)) {
                                return;
                            }
                            if ("0".equals(status.getString("err_code"))) {
                                Message msg = Message.obtain();
                                msg.what = 123;
                                // `position` is not sent to the server; it is only echoed back so
                                // the receiver knows which item to remove.
                                msg.arg1 = position;
                                msg.obj = albumId;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = Message.obtain();
                                msg.what = 122;
                                // Server rejection sends 122 with `err_msg`; a parse error sends
                                // nothing.
                                msg.obj = status.getString("err_msg");
                                handler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 发布朋友圈
     *
     * @param context
     * @param content
     * @param communityid
     * @param album_img
     * @param handler
     */
    public static void releasePosts(final Context context, String content,
                                    String communityid, List<String> album_img, final Handler handler) {
        // Publishes a post with text and any number of images in one multipart request. The
        // handler gets 113 on success or 114 with a text.
        JSONObject body = buildUserParams(context,
                context.getString(R.string.release_posts));
        try {
            body.put("content", content).put("communityid", communityid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams params;
        // 1.构造请求网址
        params = new RequestParams(context.getString(R.string.baseurl));
        params.addBodyParameter("requestjson", body.toString()); // 添加参数
        params.setMultipart(true); // xUtils sends File parameters as file parts only in a multipart body
        // A null or empty list adds a single `album_img` entry with null value, content type and
        // file name instead of file parts.
        if (album_img == null || (album_img != null && album_img.size() == 0)) {
            params.addBodyParameter("album_img", null, null, null);
        } else {
            for (final String s : album_img) {
                // Each path becomes a separate `album_img` file part under the same name, in list
                // order. Paths are wrapped in `File` without any check that they exist.
                params.addBodyParameter("album_img", new File(s));
            }
        }
        // 2.发送请求
        x.http().post(params, new CommonCallback<String>() {
            @Override
            public void onCancelled(CancelledException cex) {
                LogUtils.logObject(this, "onCancelled:");
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Any error reports 114 with the generic connection-failure string.
                LogUtils.logObject(this, "onError:");
                Message message = new Message();
                message.what = 114;
                message.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(message);
            }

            @Override
            public void onFinished() {
                LogUtils.logObject(this, "onFinished:");
            }

            @Override
            public void onSuccess(String json) {
                LogUtils.logObject(this, "onSuccess:" + json);
                JSONObject bjo;
                try {
                    bjo = new JSONObject(json);
                    JSONObject status = bjo.getJSONObject("status");
                    // Stops on an expired session, so neither 113 nor 114 is sent.
                    if (checkLoginExpired(context, status)) return;
                    if ("0".equals(status.getString("err_code"))) {
                        handler.sendEmptyMessage(113);
                    } else {
                        Message message = new Message();
                        message.what = 114;
                        message.obj = status.getString("err_msg");
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 发布乐享
     *
     * @param context
     * @param content
     * @param communityid
     * @param album_img
     * @param handler
     */
    public static void releaseLeshare(final Context context, String content,
                                      String communityid, List<String> album_img, String pic_id, final Handler handler) {
        // Publishes a share entry with text, images under `enjoy_img` and a `pic_id`, in one
        // multipart request. It reports with the same 113 and 114 codes as `releasePosts`, so a
        // handler used by both cannot tell from the code which call finished.
        JSONObject body = buildUserParams(context,
                context.getString(R.string.release_leshare));
        try {
            body.put("content", content)
                    .put("communityid", communityid)
                    .put("pic_id", pic_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.logObject("Rowan", "releaseLeshare:<=======" + album_img + pic_id);
        RequestParams params;
        // 1.构造请求网址
        params = new RequestParams(context.getString(R.string.baseurl));
        params.addBodyParameter("requestjson", body.toString()); // 添加参数
        params.setMultipart(true); // xUtils sends File parameters as file parts only in a multipart body
        if (album_img == null || (album_img != null && album_img.size() == 0)) {
            // Same empty-list handling as `releasePosts`, under the field name `enjoy_img`.
            params.addBodyParameter("enjoy_img", null, null, null);
        } else {
            for (final String s : album_img) {
                params.addBodyParameter("enjoy_img", new File(s));
            }
        }

        // 2.发送请求
        x.http().post(params, new CommonCallback<String>() {
            @Override
            public void onCancelled(CancelledException cex) {
                LogUtils.logObject(this, "onCancelled:");
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Error path mirrors `releasePosts`: 114 with the generic failure string.
                LogUtils.logObject(this, "onError:");
                Message message = new Message();
                message.what = 114;
                message.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(message);
            }

            @Override
            public void onFinished() {
                LogUtils.logObject(this, "onFinished:");
            }

            @Override
            public void onSuccess(String json) {
                LogUtils.logObject(this, "onSuccess:" + json);
                JSONObject bjo;
                try {
                    bjo = new JSONObject(json);
                    JSONObject status = bjo.getJSONObject("status");
                    if (checkLoginExpired(context, status)) return;
                    if ("0".equals(status.getString("err_code"))) {
                        handler.sendEmptyMessage(113);
                    } else {
                        Message message = new Message();
                        message.what = 114;
                        message.obj = status.getString("err_msg");
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 查看评论
     */
    public static void fetchPostComments(final Context context, String album_id,
                                         Handler handler) {
        // Loads comments for a post. The reply is an array of album entries, each with its own
        // comment list. Each entry also refreshes the local `Album`'s `is_like`. All comments are
        // flattened into one list that is saved and sent as 115; failures send 116.
        JSONObject json = buildUserParams(context,
                context.getString(R.string.get_posts_comment));
        try {
            json.put("album_id", album_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                new Callback() {

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        String reply = response.body().string();
                        try {
                            JSONObject bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            if (checkLoginExpired(context, status)) return;
                            if ("0".equals(status.getString("err_code"))) {
                                JSONArray bizobj = bjo.getJSONArray("bizobj");
                                List<Comment> comments = new ArrayList<>();
                                for (int i = 0; i < bizobj.length(); i++) {
                                    JSONObject jsonObject = bizobj.getJSONObject(i);
                                    String album_id = jsonObject.getString("album_id");
                                    String is_like = jsonObject.getString("is_like");
                                    LogUtils.log("album_id:\t" + album_id);
                                    // For each album entry the stored `Album` row with that id is
                                    // looked up, and its `is_like` is overwritten with the server
                                    // value, so the local like state follows the server. A post
                                    // not stored locally is skipped.
                                    Album album = DatabaseManager.db.selector(Album.class).where("album_id", "=", album_id).findFirst();
                                    if (album != null) {
                                        album.is_like = is_like;
                                        LogUtils.log("修正过islike的album_id:\t" + album.album_id);
                                        DatabaseManager.db.saveOrUpdate(album);
                                    }
                                    JSONArray comment_list = jsonObject.getJSONArray("comment_list");
                                    // Two album entries with 3 and 0 comments give a flat list of
                                    // 3. An entry without a `comment_list` field throws
                                    // `JSONException` and stops the whole parse.
                                    if (comment_list != null && comment_list.length() > 0) {
                                        for (int j = 0; j < comment_list.length(); j++) {
                                            JSONObject commentJson = comment_list.getJSONObject(j);
                                            Comment comment = new Comment();
                                            // The album-level fields (`album_id`, `is_visible`,
                                            // `is_like`, `like_time`, `version_code`) are copied
                                            // into every comment of that entry; only the remaining
                                            // fields come from the comment object itself.
                                            comment.album_id = jsonObject.getString("album_id");
                                            comment.is_visible = jsonObject.getString("is_visible");
                                            comment.is_like = jsonObject.getString("is_like");
                                            comment.like_time = jsonObject.getString("like_time");
                                            comment.version_code = jsonObject.getLong("version_code");
                                            LogUtils.logObject(this, comment.version_code + "");
                                            comment.comment_id = commentJson.getString("comment_id");
                                            comment.content = commentJson.getString("content");
                                            comment.ctime = commentJson.getString("ctime");
                                            comment.userid = commentJson.getString("userid");
                                            comment.user_nickname = commentJson.getString("user_nickname");
                                            comment.comment_type = commentJson.getString("comment_type");
                                            comment.to_userid = commentJson.getString("to_userid");
                                            comment.to_comment_id = commentJson.getString("to_comment_id");
                                            comment.to_nickname = commentJson.getString("to_nickname");
                                            comments.add(comment);
                                        }
                                    }
                                }
                                Message msg = Message.obtain();
                                msg.what = 115;
                                msg.obj = comments;
                                // Comments are saved before the handler is told, so a receiver
                                // that reloads from the database sees them.
                                DatabaseManager.db.saveOrUpdate(comments);
                                handler.sendMessage(msg);
                            } else {
                                Message msg = Message.obtain();
                                msg.what = 116;
                                // Server rejection sends 116 with `err_msg`.
                                msg.obj = status.getString("err_msg");
                                handler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 116;
                        msg.obj = context.getString(R.string.server_conn_failure);
                        handler.sendMessage(msg);
                    }
                });
    }

    /**
     * 发表评论
     */
    public static void sendPostComment(final Context context, final String album_id,
                                       final String content, final String to_comment_id,
                                       final String to_nickname, final String to_userid, final String is_like, final Handler handler) {
        // Posts a comment or a reply. Only `album_id`, `content` and `to_comment_id` go to the
        // server. The other arguments fill the local `Comment` that is saved and sent with 118 on
        // success; failures send 117.
        JSONObject json = ServerApi.buildUserParams(context,
                context.getString(R.string.send_posts_comment));
        try {
            json.put("album_id", album_id)
                    .put("content", content)
                    .put("to_comment_id", to_comment_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                new Callback() {

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        String reply = response.body().string();
                        try {
                            JSONObject bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            if (checkLoginExpired(context, status)) {
                                return;
                            }
                            if ("0".equals(status.getString("err_code"))) {
                                Message msg = Message.obtain();
                                msg.what = 118;
                                Comment comment = new Comment();
                                comment.album_id = album_id;
                                comment.to_comment_id = to_comment_id;
                                comment.to_userid = to_userid;
                                comment.to_nickname = to_nickname;
                                comment.content = content;
                                comment.user_nickname = MyApplication.appConfig.userInfo.nickname;
                                comment.userid = MyApplication.appConfig.userInfo.userId;
                                // A null `to_comment_id` marks a top-level comment ("1"); anything
                                // else, including "", is a reply ("2").
                                comment.comment_type = to_comment_id == null ? "1" : "2";
                                // The id comes from the server reply, so the saved row matches the
                                // server's comment.
                                comment.comment_id = bjo.getJSONObject("bizobj").getString("comment_id");
                                // `ctime` is the phone's clock in milliseconds at the moment the
                                // reply is handled, not a server time.
                                comment.ctime = System.currentTimeMillis() + "";
                                comment.is_like = is_like;
                                // The comment is stored before the handler gets it.
                                DatabaseManager.db.saveOrUpdate(comment);
                                msg.obj = comment;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = Message.obtain();
                                msg.what = 117;
                                msg.obj = status.getString("err_msg");
                                handler.sendMessage(msg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = Message.obtain();
                        message.what = 117;
                        message.obj = context.getString(R.string.server_conn_failure);
                        handler.sendMessage(message);
                    }
                });
    }

    /**
     * 点赞
     */
    public static void likePost(final Context context, final String album_id, final Handler handler) {
        // Likes a post. The handler gets 119 with the post id on success or 120 with a text. Local
        // `Album` rows are not updated here; `fetchPostComments` refreshes `is_like` later.
        JSONObject json = buildUserParams(context,
                context.getString(R.string.send_like));
        try {
            json.put("album_id", album_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                new Callback() {

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {

                        String reply = response.body().string();
                        try {
                            JSONObject bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            // `err_code` is read before the expiry check; a missing field throws
                            // here, before any login redirect.
                            String errCode = status.getString("err_code");
                            if (checkLoginExpired(context, status)) return;
                            if ("0".equals(errCode)) {
                                Message msg = Message.obtain();
                                msg.what = 119;
                                msg.obj = album_id;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = Message.obtain();
                                msg.what = 120;
                                msg.obj = status.getString("err_msg");
                                handler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 120;
                        msg.obj = context.getString(R.string.server_conn_failure);
                        handler.sendMessage(msg);
                    }
                });
    }

    /**
     * 获取提醒消息列表
     */
    public static void fetchMessageList(final Context context, String next_msg_id,
                                        final Handler handler) {
        // Loads reminder messages, starting after `next_msg_id`. The handler gets 123 with the
        // parsed list, with `arg1` 0 for a null id and 1 otherwise, or 124 with a text. 123 is
        // also the success code of `deletePost`.
        JSONObject json = buildUserParams(context,
                "Album_Msg_List_Request");
        try {
            json.put("next_msg_id", next_msg_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                new Callback() {

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {

                        String reply = response.body().string();
                        try {
                            JSONObject bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            if (checkLoginExpired(context, status)) return;
                            if ("0".equals(status.getString("err_code"))) {
                                JSONArray jsonArray = bjo.getJSONArray("bizobj");
                                ArrayList<NeighborMessage> messages = NeighborMessage.getMessage(jsonArray);
                                Message msg = Message.obtain();
                                msg.what = 123;
                                // Only null counts as a first page here, so "" gives `arg1` 1.
                                msg.arg1 = next_msg_id == null ? 0 : 1;
                                msg.obj = messages;
                                handler.sendMessage(msg);

                            } else {
                                Message msg = Message.obtain();
                                msg.what = 124;
                                msg.obj = status.getString("err_msg");
                                handler.sendMessage(msg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 124;
                        msg.obj = context.getString(R.string.server_conn_failure);
                        handler.sendMessage(msg);
                    }

                });
    }

    /**
     * 获取单个帖子信息
     */
    public static void fetchAlbumById(final Context context, String album_id,
                                      final Handler handler) {
        // Loads one post by id and builds an `Album` from the reply. The handler gets 125 with it
        // on success, or 126 with the `err_code` string on a server rejection.
        JSONObject json = buildUserParams(context,
                "Album_GetById_Request");
        try {
            json.put("album_id", album_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {

                    // A network failure sends nothing, so the caller gets no reply in that case.
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {

                        String reply = response.body().string();
                        try {
                            JSONObject bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            if (checkLoginExpired(context, status)) return;
                            if ("0".equals(status.getString("err_code"))) {
                                JSONObject bizobj = bjo.getJSONObject("bizobj");
                                // 1.处理数据
                                Album data = new Album();
                                data.album_id = bizobj.getString("album_id");
                                data.content = bizobj.getString("content");
                                data.userid = bizobj.getString("userid");
                                data.user_head = bizobj.getString("user_head");
                                data.user_nickname = bizobj.getString("user_nickname");
                                data.ctime = bizobj.getString("ctime");
                                data.like_time = bizobj.getString("like_time");
                                // `version_code` is read as a string here, while
                                // `fetchPostComments` reads the same field name as a long for
                                // comments.
                                data.version_code = bizobj.getString("version_code");
                                data.community = bizobj.getString("communityid");
                                JSONArray jsonPhotoList = bizobj
                                        .getJSONArray("photo_list");
                                if (jsonPhotoList != null
                                        && jsonPhotoList.length() > 0) {
                                    // Each photo entry appends to both `photo` and `photo_zip`, so
                                    // the two lists stay the same length and share indices.
                                    for (int j = 0; j < jsonPhotoList.length(); j++) {
                                        JSONObject photoJson = jsonPhotoList
                                                .getJSONObject(j);
                                        data.photo.add(photoJson
                                                .getString("photo"));
                                        data.photo_zip.add(photoJson
                                                .getString("photo_zip"));
                                    }
                                    // `saveReady` runs only when at least one photo was read; a
                                    // post without photos never calls it.
                                    data.saveReady();
                                }

                                Message msg = Message.obtain();
                                msg.obj = data;
                                msg.what = 125;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = Message.obtain();
                                msg.what = 126;
                                msg.obj = status.getString("err_code");
                                handler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 获取个人朋友圈
     */
    public static void fetchUserPosts(final Context context, final String next_album_id,
                                      final String by_userid,
                                      final Handler handler) {
        // Loads one page of a single user's posts. The handler gets 122 with the list, with `arg1`
        // 0 only for a null `next_album_id`, or 121 with a text. 122 is the failure code of
        // `deletePost`.
        JSONObject json = buildUserParams(context,
                "Album_Get_ListByUserId_Request");
        try {
            json.put("next_album_id", next_album_id)
                    .put("by_userid", by_userid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 121;
                        msg.obj = context.getString(R.string.server_conn_failure);
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {

                        String reply = response.body().string();
                        try {
                            JSONObject bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            if (checkLoginExpired(context, status))
                                return;
                            if ("0".equals(status.getString("err_code"))) {
                                JSONArray bizobj = bjo.getJSONArray("bizobj");
                                // Parsed with the same `Album.getPosts` as the community list.
                                ArrayList<Album> data = Album.getPosts(bizobj);

                                Message msg = Message.obtain();
                                msg.what = 122;
                                msg.arg1 = next_album_id == null ? 0 : 1;
                                msg.obj = data;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = Message.obtain();
                                msg.what = 121;
                                msg.obj = status.getString("err_msg");
                                handler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 乐享列表获取
     */
    public static void fetchEnjoyList(final Context context,
                                      String communityid,
                                      final String next_rank,
                                      final Handler handler) {
        // Loads one page of the share ranking. Entries the server leaves at rank 0 get a rank from
        // their position in the page. The handler gets 129 with the list, with `arg1` 0 only for a
        // null `next_rank`, or 130 with a text. The page also replaces the local `ShareUser`
        // table.
        JSONObject json = buildUserParams(context,
                "Enjoy_Get_List_Request");
        try {
            json.put("communityid", communityid)
                    .put("next_rank", next_rank);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 130;
                        msg.obj = context.getString(R.string.server_conn_failure);
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {

                        String reply = response.body().string();
                        try {
                            JSONObject bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            String errCode = status.getString("err_code");
                            if (checkLoginExpired(context, status)) {
                                return;
                            }
                            if ("0".equals(errCode)) {
                                JSONArray bizobj = bjo.getJSONArray("bizobj");
                                ArrayList<ShareUser> leUserList = ShareUser.getLeUserList(bizobj);
                                Message msg = Message.obtain();
                                msg.what = 129;
                                // 设置是不是拉更多
                                msg.arg1 = next_rank == null ? 0 : 1;
                                msg.obj = leUserList;
                                // A null list means `getLeUserList` could not parse the data. The
                                // handler still gets 129 with a null `obj`, and the table is left
                                // as it was.
                                if (leUserList == null) {
                                    handler.sendMessage(msg);
                                    // 数据异常
                                    return;
                                }
                                for (int i = 0; i < leUserList.size(); i++) {
                                    ShareUser leUser = leUserList.get(i);
                                    if (leUser.rank == 0) {
                                        // Fills missing ranks from list order. With `next_rank`
                                        // null, items at index 0, 1, 2 get 1, 2, 3. With "20" they
                                        // get 20, 21, 22. A non-numeric `next_rank` throws
                                        // `NumberFormatException`, which the `JSONException` catch
                                        // does not handle.
                                        leUser.rank = next_rank == null ? i + 1 : Integer.parseInt(next_rank) + i;

                                    }
                                }
                                // The message is sent before the database work, so the list the
                                // receiver gets is complete even if the save below fails.
                                handler.sendMessage(msg);
                                // Deletes every `ShareUser` row and saves only this page. After a
                                // "load more" call the table holds just the latest page, and the
                                // entry stored by `fetchMyEnjoy` is removed as well.
                                DatabaseManager.db.delete(ShareUser.class);
                                DatabaseManager.db.save(leUserList);
                            } else {
                                Message msg = Message.obtain();
                                msg.what = 130;
                                msg.obj = status.getString("err_msg");
                                handler.sendMessage(msg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });
    }

    public static void fetchMyEnjoy(final Context context, String communityid, final Handler handler) {
        // Loads the current user's own share entry. It marks the entry as not on top and sets its
        // userid and rank before caching it. The handler gets 127 with it, or 128 with a text.
        JSONObject json = buildUserParams(context,
                "Enjoy_Get_My_Request");
        try {
            json.put("communityid", communityid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 128;
                        msg.obj = context.getString(R.string.server_conn_failure);
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        String reply = response.body().string();
                        try {
                            JSONObject bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            if (checkLoginExpired(context, status)) return;
                            LogUtils.logObject(this, "err_oce:" + status.getString("err_code"));
                            if ("0".equals(status.getString("err_code"))) {
                                JSONObject bizobj = bjo.getJSONObject("bizobj");
                                // These two fields are written into the reply object before
                                // parsing, so `getLeUser` finds them even when the server leaves
                                // them out.
                                bizobj.put("is_top", "0");
                                bizobj.put("userid", MyApplication.appConfig.userInfo.userId);
                                ShareUser leUser = ShareUser.getLeUser(bizobj);
                                LogUtils.logObject(this, "leUser==null?----------------->" + (leUser == null));
                                if (leUser != null) {
                                    // `rank` must be numeric, or `getInt` throws `JSONException`
                                    // and nothing is sent to the handler.
                                    leUser.rank = bizobj.getInt("rank");
                                    leUser.userid = MyApplication.appConfig.userInfo.userId;
                                    Message msg = Message.obtain();
                                    msg.what = 127;
                                    msg.obj = leUser;
                                    handler.sendMessage(msg);
                                    // Clears the whole `ShareUser` table and saves only this
                                    // entry. This shares the table with `fetchEnjoyList`, so
                                    // whichever call finishes last decides what is cached.
                                    DatabaseManager.db.delete(ShareUser.class);
                                    DatabaseManager.db.saveOrUpdate(leUser);
                                    SharedPreferences.Editor editor = ((BaseActivity) context).preferences.edit();
                                } else {
                                    Message msg = Message.obtain();
                                    msg.what = 128;
                                    // A null parse result reports 128 with a fixed "user info is
                                    // empty" text.
                                    msg.obj = "用户信息为空";
                                    handler.sendMessage(msg);
                                }
                            } else {
                                Message msg = Message.obtain();
                                msg.what = 128;
                                msg.obj = status.getString("err_msg");
                                handler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });
    }

    /**
     * 查看乐享用户概要
     */
    public static void fetchLeshareUserSimple(final Context context,
                                              final String communityid,
                                              final String target_userid,
                                              final Handler handler) {
        // Loads a short profile of another user. The handler gets 133 with a map of six fields, or
        // 134 with a text on a server rejection. A network failure uses 132 instead of 134.
        JSONObject json = buildUserParams(context,
                context.getString(R.string.get_leshare_user_simple));
        try {
            json.put("communityid", communityid);
            json.put("target_userid", target_userid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.obj = context.getString(R.string.server_conn_failure);
                        msg.what = 132;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {

                        String reply = response.body().string();
                        LogUtils.logObject(this, reply);
                        try {
                            JSONObject bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            if (checkLoginExpired(context, status))
                                return;
                            if ("0".equals(status.getString("err_code"))) {
                                JSONObject bizobj = bjo.getJSONObject("bizobj");
                                Map<String, Object> infoMap = new ArrayMap<String, Object>();
                                // Every field except `head` goes through `getStringOrEmpty`, so a
                                // JSON null there becomes "". `head` is read with `getString`, and
                                // a null head reaches the map as the text "null".
                                infoMap.put("birthday",
                                        ServerApi.getStringOrEmpty(bizobj,
                                                "birthday"));
                                infoMap.put("sex",
                                        ServerApi.getStringOrEmpty(bizobj, "sex"));
                                infoMap.put("head",
                                        bizobj.getString("head"));
                                infoMap.put("nickname",
                                        ServerApi.getStringOrEmpty(bizobj,
                                                "nickname"));
                                infoMap.put("build_id",
                                        ServerApi.getStringOrEmpty(bizobj,
                                                "build_id"));
                                infoMap.put("build_name",
                                        ServerApi.getStringOrEmpty(bizobj,
                                                "build_name"));
                                Message msg = Message.obtain();
                                msg.obj = infoMap;
                                msg.what = 133;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = Message.obtain();
                                msg.obj = status.getString("err_msg");
                                msg.what = 134;
                                handler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });
    }

    /**
     * 查看乐享信息
     */
    public static void fetchLeshareReleased(final Context context, String communityId,
                                            final Handler handler) {
        // Loads a share entry's text and picture list for a community. The handler gets 138 with a
        // map on success, or 137 for both server rejection and network failure.
        JSONObject json = buildUserParams(context,
                context.getString(R.string.get_leshare_released));
        try {
            json.put("communityid", communityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 137;
                        msg.obj = context.getString(R.string.server_conn_failure);
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        String reply = response.body().string();
                        try {
                            JSONObject bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            if (checkLoginExpired(context, status))
                                return;
                            if ("0".equals(status.getString("err_code"))) {
                                JSONObject bizobj = bjo.getJSONObject("bizobj");
                                Map<String, Object> leshareMap = new ArrayMap<String, Object>();
                                if (bizobj != null) {
                                    // 乐享内容
                                    leshareMap
                                            .put("enjoy_content",
                                                    ServerApi
                                                            .getStringOrEmpty(
                                                                    bizobj,
                                                                    "enjoy_content"));
                                    // Each picture becomes a small map with `id`, `pic_zip` and
                                    // `pic`, kept in server order under the `enjoy_pic_list` key.
                                    JSONArray enjoy_pic_list = bizobj
                                            .getJSONArray("enjoy_pic_list");
                                    ArrayList<Map<String, Object>> pic_list = new ArrayList<Map<String, Object>>();
                                    for (int i = 0; i < enjoy_pic_list.length(); i++) {
                                        JSONObject jsonObject = enjoy_pic_list
                                                .getJSONObject(i);
                                        Map<String, Object> picMap = new ArrayMap<String, Object>();
                                        picMap.put("id",
                                                jsonObject.getString("id"));
                                        picMap.put("pic_zip",
                                                jsonObject.getString("pic_zip"));
                                        picMap.put("pic",
                                                jsonObject.getString("pic"));
                                        pic_list.add(picMap);
                                    }
                                    leshareMap.put("enjoy_pic_list", pic_list);
                                }
                                Message msg = Message.obtain();
                                msg.what = 138;
                                msg.obj = leshareMap;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = Message.obtain();
                                msg.what = 137;
                                msg.obj = status.getString("err_msg");
                                handler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });
    }

    /***
     * 查看乐享用户信息
     *
     * @param context
     * @param communityId
     * @param target_userid
     * @param handler
     */
    public static void fetchLeshareUserDetail(final Context context,
                                              String communityId, final String target_userid, final Handler handler) {
        // Loads the full share profile of a user into a `PagedData`. The handler gets 131 with it,
        // or 132 with a text for both rejection and network failure.
        JSONObject json = buildUserParams(context,
                context.getString(R.string.get_user_leshare_dateils));
        try {
            json.put("target_userid", target_userid);
            json.put("communityid", communityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.obj = context.getString(R.string.server_conn_failure);
                        msg.what = 132;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        String reply = response.body().string();
                        LogUtils.logObject(this, reply);
                        try {
                            JSONObject bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            if (checkLoginExpired(context, status))
                                return;
                            if ("0".equals(status.getString("err_code"))) {
                                JSONObject bizobj = bjo.getJSONObject("bizobj");
                                PagedData data = new PagedData();

                                // `badges`, `score_rank`, `score` and `highest_score` are read
                                // with `getInt`. A non-numeric value throws, the whole parse ends
                                // in the catch, and nothing is sent.
                                data.badges = bizobj.getInt("badges");
                                data.enjoy_content = ServerApi.getStringOrEmpty(
                                        bizobj, "enjoy_content");
                                data.score_rank = bizobj.getInt("score_rank");
                                data.nickname = ServerApi.getStringOrEmpty(
                                        bizobj, "nickname");
                                data.head = bizobj.getString("head");
                                data.score = bizobj.getInt("score");
                                data.is_send_badge = bizobj
                                        .getString("is_send_badge");
                                data.highest_score = bizobj
                                        .getInt("highest_score");
                                JSONArray ja = bizobj
                                        .getJSONArray("enjoy_pic_list");
                                // Only `pic` and `pic_zip` are kept per picture; the list is
                                // created even when the array is empty.
                                data.enjoy_pic_list = new ArrayList<PagedData.Item>();
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject jo = ja.getJSONObject(i);
                                    PagedData.Item item = new PagedData.Item();
                                    item.pic = jo.getString("pic");
                                    item.pic_zip = jo.getString("pic_zip");
                                    data.enjoy_pic_list.add(item);
                                }
                                Message msg = Message.obtain();
                                msg.obj = data;
                                msg.what = 131;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = Message.obtain();
                                msg.obj = status.getString("err_msg");
                                msg.what = 132;
                                handler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });

    }

    /***
     * 赠送徽章
     *
     * @param context
     * @param communityid
     * @param target_userid
     * @param handler
     */
    public static void giftBadge(final Context context, String communityid,
                                 String target_userid, final Handler handler) {
        // Gives a badge to another user in a community. The handler gets 139 on success or 140
        // with a text. The score or badge counts are not refreshed here.
        JSONObject json = buildUserParams(context,
                context.getString(R.string.gift_badge));
        try {
            json.put("communityid", communityid);
            json.put("target_userid", target_userid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.obj = context.getString(R.string.server_conn_failure);
                        msg.what = 140;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {

                        String reply = response.body().string();
                        try {
                            JSONObject bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            if (checkLoginExpired(context, status)) {
                                return;
                            }
                            if ("0".equals(status.getString("err_code"))) {
                                handler.sendEmptyMessage(139);
                            } else {
                                Message msg = Message.obtain();
                                msg.obj = status.getString("err_msg");
                                msg.what = 140;
                                handler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });

    }

    /***
     * 上传错误日志
     *
     * @param context
     * @param errorMsg
     */
    public static void uploadErrorLog(final Context context, String errorMsg) {
        // Sends an error text to the server and ignores the outcome. Both callbacks are empty, so
        // nothing is retried or reported.
        JSONObject jo = buildUserParams(context,
                context.getString(R.string.url_update_error_log));
        try {
            jo.put("error_msg", errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), jo.toString(),
                new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                    }
                });

    }

    /**
     * 我的小区
     *
     * @param context
     * @param handler
     */
    public static void fetchMyCommunity(final Context context,
                                        final Handler handler) {
        // Loads the user's communities and passes the raw `bizobj` JSON array to the handler with
        // 147, leaving parsing to the receiver. A server rejection sends 148 with a text, but a
        // network failure sends 144.
        final JSONObject body = buildUserParams(context,
                context.getString(R.string.get_my_community));
        HttpUtils.postJson(context.getString(R.string.baseurl), body.toString(), new Callback() {

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                String reply = response.body().string();
                try {
                    JSONObject bjo = new JSONObject(reply);
                    JSONObject status = bjo.getJSONObject("status");
                    if (checkLoginExpired(context, status)) {
                        return;
                    }
                    if ("0".equals(status.getString("err_code"))) {
                        // 处理得到的数据
                        JSONArray bizobj = bjo.getJSONArray("bizobj");
                        Message msg = Message.obtain();
                        msg.what = 147;
                        msg.obj = bizobj;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = Message.obtain();
                        msg.what = 148;
                        msg.obj = status.getString("err_msg");
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                msg.what = 144;
                msg.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 乐享未读消息
     *
     * @param context
     * @param handler
     */
    public static void fetchLeshareUnreadMessages(final Context context,
                                                  final Handler handler) {
        // Loads unread share messages. Each one is stamped with the current user as receiver and
        // state 0, saved, and the list is sent with 143. A rejection or network failure sends 144.
        // An expired session sends nothing.
        final JSONObject body = buildUserParams(context,
                context.getString(R.string.get_leshare_unread_message));
        HttpUtils.postJson(context.getString(R.string.baseurl), body.toString(),
                new Callback() {

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        String reply = response.body().string();
                        try {
                            JSONObject bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            if (!checkLoginExpired(context, status)) {

                                if ("0".equals(status.getString("err_code"))) {
                                    // 处理得到的数据
                                    JSONArray bizobj = bjo.getJSONArray("bizobj");
                                    ArrayList<UnreadMessage> unread_messageList = new ArrayList<UnreadMessage>();
                                    // The session is read once before the loop, so every message
                                    // gets the same receiver fields even if the session changes
                                    // meanwhile.
                                    UserInfo userInfo = MyApplication.appConfig.userInfo;
                                    for (int i = 0; i < bizobj.length(); i++) {
                                        // 创建数组对象
                                        JSONObject object = bizobj.getJSONObject(i);
                                        UnreadMessage unread_message = new UnreadMessage();
                                        unread_message.content = object
                                                .getString("content");
                                        unread_message.id = object
                                                .getString("id");
                                        unread_message.sender_nickname = object
                                                .getString("sender_nickname");
                                        unread_message.sender_userid = object
                                                .getString("sender_userid");
                                        unread_message.sender_head = object
                                                .getString("sender_head");
                                        unread_message.publish_time = object
                                                .getLong("publish_time");
                                        unread_message.type = object
                                                .getString("type");
                                        unread_message.receiver_head = userInfo.photo;
                                        unread_message.receiver_nickname = userInfo.nickname;
                                        unread_message.receiver_userid = userInfo.userId;
                                        // Every fetched message is stored with state 0, whatever
                                        // was stored for the same id before.
                                        unread_message.state = 0;
                                        unread_messageList.add(unread_message);
                                    }
                                    // Saved before the handler is told, so a screen reading the
                                    // table sees the new rows.
                                    DatabaseManager.db.saveOrUpdate(unread_messageList);
                                    // 发送乐享未读消息信息给界面
                                    Message msg = Message.obtain();
                                    msg.what = 143;
                                    msg.obj = unread_messageList;
                                    handler.sendMessage(msg);
                                } else {
                                    Message msg = Message.obtain();
                                    msg.what = 144;
                                    msg.obj = status.getString("err_msg");
                                    handler.sendMessage(msg);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 144;
                        msg.obj = context.getString(R.string.server_conn_failure);
                        handler.sendMessage(msg);
                    }

                });
    }

    /***
     * 小区顶部信息获取
     *
     * @param context
     * @param communityid
     * @param handler
     */
    public static void fetchCommunityTopPosts(final Context context,
                                              String communityid, final Handler handler) {
        // Loads the community's top entries, replaces the cached `TopPost` table with them, and
        // sends 151 with the list. A server rejection or network failure sends 152.
        JSONObject json = buildUserParams(context,
                context.getString(R.string.get_community_top_posts));
        try {
            json.put("communityid", communityid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.what = 152;
                        msg.obj = context.getString(R.string.server_conn_failure);
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {

                        String reply = response.body().string();
                        LogUtils.log(reply);
                        try {
                            JSONObject bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            if (checkLoginExpired(context, status)) {
                                return;
                            }
                            if ("0".equals(status.getString("err_code"))) {
                                JSONArray bizobj = bjo.getJSONArray("bizobj");
                                ArrayList<TopPost> topPosts = new ArrayList<TopPost>();
                                for (int i = 0; i < bizobj.length(); i++) {
                                    JSONObject jsonObject = bizobj
                                            .getJSONObject(i);
                                    TopPost topPost = new TopPost();
                                    topPost.content = jsonObject
                                            .getString("content");
                                    topPost.type = jsonObject
                                            .getString("type");
                                    topPost.jump_id = jsonObject
                                            .getString("jump_id");
                                    topPosts.add(topPost);
                                }
                                // The delete has its own catch, so a failed delete still lets the
                                // new rows be saved and 151 be sent. Old and new rows can then
                                // both remain.
                                try {
                                    DatabaseManager.db.delete(TopPost.class);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                DatabaseManager.db.saveOrUpdate(topPosts);
                                Message msg = Message.obtain();
                                msg.what = 151;
                                msg.obj = topPosts;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = Message.obtain();
                                msg.what = 152;
                                msg.obj = status.getString("err_msg");
                                handler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 乐享文本发送
     *
     * @param context
     * @param content
     * @param receiver_userid
     * @param handler
     */
    public static void sendLeshareText(final Context context, String content,
                                       String receiver_userid, final Handler handler) {
        // Sends a text share message to another user, marked as `content_type` "1". On success the
        // handler gets 142 with the server's `msg_id` in the message's data bundle, not in `obj`.
        // A rejection sends 141, and a network failure sends 132.
        JSONObject json = buildUserParams(context,
                context.getString(R.string.send_leshare_msg));
        try {
            json.put("content", content);
            json.put("receiver_userid", receiver_userid);
            json.put("content_type", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.obj = context.getString(R.string.server_conn_failure);
                        msg.what = 132;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        String reply = response.body().string();
                        LogUtils.logObject(this, reply);
                        try {
                            JSONObject bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            if (checkLoginExpired(context, status)) {
                                return;
                            }
                            if ("0".equals(status.getString("err_code"))) {
                                JSONObject bizobj = bjo.getJSONObject("bizobj");
                                String msg_id = bizobj.getString("msg_id");
                                Message msg = Message.obtain();
                                msg.what = 142;
                                Bundle b = new Bundle();
                                b.putString("msg_id", msg_id);
                                msg.setData(b);
                                handler.sendMessage(msg);
                            } else {
                                Message msg = Message.obtain();
                                msg.obj = status.getString("err_msg");
                                msg.what = 141;
                                handler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });
    }

    /**
     * 乐享图片上传
     *
     * @param context
     * @param pic
     * @param receiver_userid
     * @param handler
     */
    public static void sendLeshareImage(final Context context, final File pic,
                                        String receiver_userid, final Handler handler) {
        // Sends a picture share message as multipart with `content_type` "2". On success the
        // handler gets 171 with `msg_id` and the local file path in the data bundle, so the screen
        // can show the image without downloading it. A rejection sends 141, and any transport
        // error sends 132.
        JSONObject json = buildUserParams(context,
                context.getString(R.string.send_leshare_msg));
        try {
            json.put("receiver_userid", receiver_userid);
            json.put("content_type", "2");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestParams params;
        // 1.构造请求网址
        params = new RequestParams(context.getString(R.string.baseurl));
        params.addBodyParameter("requestjson", json.toString()); // 添加参数
        params.setMultipart(true); // xUtils sends File parameters as file parts only in a multipart body
        // With no file, a `pic` entry with null value, content type and file name is added instead
        // of a file part.
        if (pic == null) {
            params.addBodyParameter("pic", null, null, null);
        } else {
            params.addBodyParameter("pic", pic);
        }

        // 2.发送请求
        x.http().post(params, new CommonCallback<String>() {
            @Override
            public void onCancelled(CancelledException cex) {
                LogUtils.logObject(this, "onCancelled:");
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Message msg = Message.obtain();
                msg.obj = context.getString(R.string.server_conn_failure);
                msg.what = 132;
                handler.sendMessage(msg);
            }

            @Override
            public void onFinished() {
                LogUtils.logObject(this, "onFinished:");
            }

            @Override
            public void onSuccess(String result) {
                LogUtils.logObject(this, "onSuccess:" + result);
                JSONObject bjo;
                try {
                    bjo = new JSONObject(result);
                    JSONObject status = bjo.getJSONObject("status");
                    if (checkLoginExpired(context, status)) {
                        return;
                    }
                    if ("0".equals(status.getString("err_code"))) {
                        JSONObject bizobj = bjo.getJSONObject("bizobj");
                        String msg_id = bizobj.getString("msg_id");
                        Message msg = Message.obtain();
                        msg.what = 171;
                        Bundle b = new Bundle();
                        b.putString("msg_id", msg_id);
                        // A null file puts a null `pic` entry in the bundle.
                        b.putString("pic", pic == null ? null : pic.getAbsolutePath());
                        msg.setData(b);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = Message.obtain();
                        msg.obj = status.getString("err_msg");
                        msg.what = 141;
                        handler.sendMessage(msg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 与某人私信列表
     *
     * @param context
     * @param nextmsgid
     * @param target_userid
     * @param handler
     */
    public static void fetchPersonTalkList(final Context context,
                                           String nextmsgid, final String target_userid, final Handler handler) {
        // Loads the private conversation with one user, paging by `nextmsgid`. The handler gets
        // 145 with the parsed list, with `arg1` 0 only for a null id, or 146 with a text.
        JSONObject json = buildUserParams(context,
                context.getString(R.string.person_talk_list));
        try {
            json.put("target_userid", target_userid);
            json.put("next_msg_id", nextmsgid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = Message.obtain();
                        msg.obj = context.getString(R.string.server_conn_failure);
                        msg.what = 146;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        String reply = response.body().string();
                        try {
                            JSONObject bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            if (checkLoginExpired(context, status)) {
                                return;
                            }
                            if ("0".equals(status.getString("err_code"))) {
                                JSONArray bizobj = bjo.getJSONArray("bizobj");
                                ArrayList<UnreadMessage> unread_messageList = new ArrayList<UnreadMessage>();
                                for (int i = 0; i < bizobj.length(); i++) {
                                    // 创建数组对象
                                    JSONObject object = bizobj.getJSONObject(i);
                                    UnreadMessage unread_message = new UnreadMessage();
                                    unread_message.sender_userid = object
                                            .getString("sender_userid");
                                    // Head images use the `_zip` fields of the reply, while
                                    // `p_zip` and `p` hold the message picture.
                                    unread_message.sender_head = object
                                            .getString("sender_head_zip");
                                    unread_message.sender_nickname = object
                                            .getString("sender_nickname");
                                    unread_message.content = object
                                            .getString("content");
                                    unread_message.receiver_userid = object
                                            .getString("receiver_userid");
                                    unread_message.receiver_nickname = object
                                            .getString("receiver_nickname");
                                    unread_message.receiver_head = object
                                            .getString("receiver_head_zip");
                                    // `type` is always "1" for conversation items, unlike unread
                                    // messages, which take it from the server.
                                    unread_message.type = "1";
                                    unread_message.content_type = object
                                            .getString("content_type");
                                    // The server's `status` string becomes the numeric state. A
                                    // non-numeric value throws `NumberFormatException`, which the
                                    // `JSONException` catch does not handle.
                                    unread_message.state = Integer.parseInt(object
                                            .getString("status"));
                                    unread_message.id = object
                                            .getString("msg_id");
                                    unread_message.publish_time = object
                                            .getLong("publish_time");
                                    unread_message.p_zip = object.getString("p_zip");
                                    unread_message.image = object.getString("p");
                                    unread_messageList.add(unread_message);
                                }
                                // Only a first page is saved locally; older pages fetched by "load
                                // more" are shown but not stored.
                                if (nextmsgid == null) {// 说明不是拉更多
                                    DatabaseManager.db.saveOrUpdate(unread_messageList);
                                }

                                Message msg = Message.obtain();
                                msg.what = 145;
                                msg.obj = unread_messageList;
                                msg.arg1 = nextmsgid == null ? 0 : 1;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = Message.obtain();
                                msg.what = 146;
                                msg.obj = status.getString("err_msg");
                                handler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });
    }

    /**
     * 广告获取
     *
     * @param context
     * @param communityid
     * @param position
     * @param handler
     */
    public static void fetchBanners(final Context context, String communityid, final String position,
                                    final Handler handler) {
        // Loads banner ads for a community and a screen position, replaces the cached ads for that
        // position, and sends an empty 149. A rejection sends 150, and a network failure sends
        // nothing.
        JSONObject json = buildUserParams(context,
                context.getString(R.string.get_banner));
        try {
            json.put("communityid", communityid);
            json.put("position", position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        String reply = response.body().string();
                        try {
                            JSONObject bjo = new JSONObject(reply);
                            JSONObject status = bjo.getJSONObject("status");
                            if (checkLoginExpired(context, status)) {
                                return;
                            }
                            if ("0".equals(status.getString("err_code"))) {
                                JSONArray bizobj = bjo.getJSONArray("bizobj");
                                ArrayList<AdItem> ads = new ArrayList<AdItem>();
                                for (int i = 0; i < bizobj.length(); i++) {
                                    JSONObject jsonObject = bizobj
                                            .getJSONObject(i);
                                    AdItem ad = new AdItem();
                                    // The item is added before its fields are set. This is fine
                                    // because the list holds the same object that is filled in
                                    // below.
                                    ads.add(ad);
                                    ad.image_url = jsonObject
                                            .getString("img_url");
                                    ad.resoure_id = jsonObject
                                            .getString("resource_id");
                                    ad.strategy_id = jsonObject
                                            .getString("strategy_id");
                                    ad.type = jsonObject.getString("type");
                                    ad.url = ServerApi.getStringOrEmpty(
                                            jsonObject, "url");
                                    // Each ad is tagged with the requested position; the delete
                                    // below relies on this tag.
                                    ad.position = position;

                                }
                                // Removes only ads stored for this position, so banners of other
                                // positions stay cached. The receiver reads the new ones from the
                                // database, since 149 carries no data.
                                DatabaseManager.db.delete(AdItem.class,
                                        WhereBuilder.b("position", "=", position));
                                DatabaseManager.db.saveOrUpdate(ads);
                                handler.sendEmptyMessage(149);
                            } else {
                                Message msg = Message.obtain();
                                msg.what = 150;
                                msg.obj = status.getString("err_msg");
                                handler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });
    }

    /**
     * 惊喜乐享拉取
     *
     * @param context
     * @param communityid
     * @param userId
     * @param handler
     */
    public static void fetchSurpriseAds(final Context context,
                                        final String communityid,
                                        final String userId, final Handler handler) {
        // Fetches surprise ads from a separate endpoint using plain form fields, not the JSON
        // request body, and without the session token. The handler gets 155 with a list that
        // always has at least one item, or an empty 156 on any failure.
        RequestParams params = new RequestParams(
                context.getString(R.string.open_surprised_url));
        params.addBodyParameter("community", communityid);
        params.addBodyParameter("userId", userId);
        x.http().post(params, new CommonCallback<String>() {

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                handler.sendEmptyMessage(156);
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jo = new JSONObject(result);
                    String status = jo.getString("status");
                    String code = jo.getString("code");
                    // This endpoint's reply format differs from the others: success needs both
                    // `code` "0" and `status` "success" at the top level, and a mismatch in either
                    // sends 156.
                    if (!"0".equals(code) || !"success".equals(status)) {
                        handler.sendEmptyMessage(156);
                        return;
                    }
                    JSONArray jsonArray = jo.getJSONObject("data").getJSONArray("ads");
                    List<Surprise> surprises = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject adJson = jsonArray.getJSONObject(i);
                        Surprise surprise = new Surprise();
                        surprises.add(surprise);
                        // 1.限定参数
                        surprise.index = 0;
                        // 2.服务器提供
                        surprise.visiable = getStringOrEmpty(adJson, "visiable");
                        surprise.curl = getStringOrEmpty(adJson, "curl");
                        surprise.rcontent = getStringOrEmpty(adJson, "rcontent");
                        surprise.rname = getStringOrEmpty(adJson, "rname");
                        surprise.rtype = getStringOrEmpty(adJson, "rtype");
                        surprise.img_url_v2 = getStringOrEmpty(adJson, "img_url_v2");
                        // 3.用户提供
                        surprise.community = communityid;
                    }
                    // An empty ad array gives one placeholder `Surprise` with only the community
                    // set, so the receiver never gets an empty list on success.
                    if (surprises.size() <= 0) {
                        Surprise surprise = new Surprise();
                        surprise.community = communityid;
                        surprises.add(surprise);
                    }
                    Message msg = Message.obtain();
                    msg.obj = surprises;
                    msg.what = 155;
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse errors report 156, like network errors, so the caller always gets an
                    // answer from this method.
                    handler.sendEmptyMessage(156);
                }
            }
        });
    }

    /**
     * 点击跳转统计
     */
    public static void reportAdClick(final Context context,
                                     String communityId, String resourceId,
                                     String strategyId) {
        // Reports an ad click with its community, resource and strategy ids. Both callbacks are
        // empty, so the outcome is neither checked nor retried.
        JSONObject jo = buildUserParams(context,
                context.getString(R.string.update_ad_click_count));
        try {
            jo.put("communityid", communityId);
            jo.put("resource_id", resourceId);
            jo.put("strategy_id", strategyId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), jo.toString(), new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
    }

    /**
     * 获取微信分享的内容
     *
     * @param context
     * @param keyId
     * @param key_name
     * @param expire_time
     * @param handler
     */
    public static void shareToWechat(final Context context, String keyId,
                                     final String key_name, final String expire_time, final Handler handler) {
        // Asks the server for a share link for a key. On success the handler gets 153 with a map
        // of `key_name`, `key_url` and `key_time`. Only `key_url` comes from the reply; `key_name`
        // and `key_time` are the caller's own arguments. A rejection or network failure sends 154.
        JSONObject jo = buildUserParams(context,
                context.getString(R.string.share_to_wechat_api));
        try {
            jo.put("key_id", keyId);
            jo.put("expire_time", expire_time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), jo.toString(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                msg.what = 154;
                msg.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                String reply = response.body().string();
                try {
                    JSONObject bjo = new JSONObject(reply);
                    JSONObject status = bjo.getJSONObject("status");
                    if (checkLoginExpired(context, status)) {
                        return;
                    }
                    if ("0".equals(status.getString("err_code"))) {
                        JSONObject bizobj = bjo.getJSONObject("bizobj");
                        String key_url = bizobj.getString("key_url");
                        Map<String, String> shareMap = new ArrayMap<String, String>();
                        shareMap.put("key_name", key_name);
                        shareMap.put("key_url", key_url);
                        shareMap.put("key_time", expire_time);
                        Message msg = Message.obtain();
                        msg.what = 153;
                        msg.obj = shareMap;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = Message.obtain();
                        msg.what = 154;
                        msg.obj = status.getString("err_msg");
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取刷新token
     *
     * @param context
     * @param handler
     */
    public static void fetchWebToken(final Context context, final Handler handler) {
        // Requests a web token for the session. The handler gets 169 with the token string, or 170
        // with a text for both rejection and network failure.
        JSONObject jo = buildUserParams(context,
                context.getString(R.string.url_get_webtoken));
        HttpUtils.postJson(context.getString(R.string.baseurl), jo.toString(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                msg.what = 170;
                msg.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                String reply = response.body().string();
                try {
                    JSONObject bjo = new JSONObject(reply);
                    JSONObject status = bjo.getJSONObject("status");
                    if (checkLoginExpired(context, status)) {
                        return;
                    }
                    // The message is obtained only after the expiry check, so nothing is allocated
                    // when the login screen takes over.
                    Message msg = Message.obtain();
                    if ("0".equals(status.getString("err_code"))) {
                        JSONObject bizobj = bjo.getJSONObject("bizobj");
                        String webToken = bizobj.getString("webToken");
                        msg.what = 169;
                        msg.obj = webToken;
                        handler.sendMessage(msg);
                    } else {
                        msg.what = 170;
                        msg.obj = status.getString("err_msg");
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取系统版本信息
     *
     * @param context
     * @param handler
     */
    public static void fetchSystemVersion(final Context context, final Handler handler) {
        // Asks the server for system version information, sending a fixed `versionCode` string
        // rather than the app's build version. The handler gets 173 with the raw `bizobj` object,
        // or 172 with a text.
        JSONObject jo = buildUserParams(context,
                context.getString(R.string.Sys_Version_Get_Request));
        try {
            jo.put("versionCode", "20161124");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), jo.toString(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                msg.what = 172;
                msg.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(msg);

            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                String reply = response.body().string();
                try {
                    JSONObject bjo = new JSONObject(reply);
                    JSONObject status = bjo.getJSONObject("status");
                    if (checkLoginExpired(context, status)) {
                        return;
                    }
                    Message msg = Message.obtain();
                    if ("0".equals(status.getString("err_code"))) {
                        JSONObject bizobj = bjo.getJSONObject("bizobj");
                        msg.what = 173;
                        msg.obj = bizobj;
                    } else {
                        msg.what = 172;
                        msg.obj = status.getString("err_msg");
                    }
                    // Both branches only fill `msg`, and this single send delivers whichever was
                    // chosen.
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
