/*
 * Stand-in for the app's backend: the state (in memory, seeded from seed.json) and the operations
 * that StandInServer dispatches on the requestjson apiId. Users, SMS codes (printed, no gateway),
 * tokens, communities, keys, posts, comments, likes, neighbour messages, share board, badges,
 * chat, banners, ads, version info. Ids are digits from one counter; times epoch ms.
 */
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;

class Backend {
    /** A refusal: answered as err_code "1" with the message as err_msg. */
    static class Fail extends RuntimeException {
        Fail(String msg) {
            super(msg);
        }
    }

    final JSONObject seed;
    final Map<String, JSONObject> places = new HashMap<>(); // community, building or unit by id
    final Map<String, String> parent = new HashMap<>();     // building -> community, unit -> building
    final Map<String, JSONObject> users = new HashMap<>();  // by userid
    final Map<String, String> tokens = new HashMap<>();     // token -> userid
    final Map<String, String> sms = new HashMap<>();        // tel/type -> code/issued ms
    final List<JSONObject> keys = new ArrayList<>(), albums = new ArrayList<>(),
            comments = new ArrayList<>(), notes = new ArrayList<>(), chats = new ArrayList<>();
    final Set<String> likes = new HashSet<>(), gifts = new HashSet<>();
    final Map<String, JSONObject> records = new HashMap<>(), passes = new HashMap<>(),
            shares = new HashMap<>(); // shares: userid/communityid -> {enjoy_content, enjoy_pic_list}
    final Map<String, String> webTokens = new HashMap<>();
    final Map<String, Integer> clicks = new HashMap<>();
    final List<String> errorLogs = new ArrayList<>();
    final Random random = new Random();
    long seq = 10000;

    Backend(JSONObject seed) throws Exception {
        this.seed = seed;
        JSONArray cs = seed.getJSONArray("communities");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            places.put(c.getString("id"), c);
            JSONArray bs = c.getJSONArray("buildings");
            for (int j = 0; j < bs.length(); j++) {
                JSONObject b = bs.getJSONObject(j);
                places.put(b.getString("id"), b);
                parent.put(b.getString("id"), c.getString("id"));
                JSONArray us = b.getJSONArray("units");
                for (int k = 0; k < us.length(); k++) {
                    places.put(us.getJSONObject(k).getString("id"), us.getJSONObject(k));
                    parent.put(us.getJSONObject(k).getString("id"), b.getString("id"));
                }
            }
        }
        JSONArray us = seed.optJSONArray("users");
        for (int i = 0; us != null && i < us.length(); i++) {
            JSONObject s = us.getJSONObject(i);
            JSONObject u = addUser(s.getString("tel"), s.getString("passwd"));
            u.put("nickname", s.optString("nickname", u.getString("nickname")));
            String unit = s.optString("unit"), building = parent.get(unit);
            if (building != null) settle(u, parent.get(building), building, unit);
        }
    }

    static JSONObject fail(String code, String msg) {
        try {
            return new JSONObject().put("status", new JSONObject().put("err_code", code).put("err_msg", msg))
                    .put("bizobj", new JSONObject()).put("err_msg", msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject ok(Object bizobj) throws Exception {
        return new JSONObject().put("status", new JSONObject().put("err_code", "0").put("err_msg", "ok"))
                .put("bizobj", bizobj);
    }

    static void need(boolean condition, String msg) {
        if (!condition) throw new Fail(msg);
    }

    String next() {
        return String.valueOf(++seq);
    }

    static String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** The surprise-ads endpoint (its own envelope): the ads of the key's community. */
    synchronized JSONObject surprise(String community) throws Exception {
        JSONObject c = places.get(String.valueOf(community));
        JSONArray ads = c == null ? null : c.optJSONArray("surprise");
        return new JSONObject().put("status", "success").put("code", "0")
                .put("data", new JSONObject().put("ads", ads == null ? new JSONArray() : ads));
    }

    /** The text of a shared visitor pass, or null if there is none. */
    synchronized String pass(String id) {
        JSONObject p = passes.get(id);
        if (p == null) return null;
        boolean valid = p.optLong("until") > System.currentTimeMillis();
        return "Visitor pass: " + p.optString("key_name") + "\nvalid until "
                + new Date(p.optLong("until")) + (valid ? "\nkey: " + p.optString("key_content") : "\nexpired") + "\n";
    }

    synchronized JSONObject api(JSONObject q, Map<String, List<String>> up) {
        try {
            return dispatch(q, up);
        } catch (Fail f) {
            return fail("1", f.getMessage());
        } catch (Exception e) {
            return fail("1", "bad request: " + e);
        }
    }

    JSONObject dispatch(JSONObject q, Map<String, List<String>> up) throws Exception {
        String api = q.optString("apiId"), tel = q.optString("tel");
        switch (api) {
            case "User_Login_Request": {
                JSONObject u = byTel(tel);
                need(u != null && u.getString("passwd").equals(q.optString("passwd")), "手机号或密码错误");
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, u.getString("userid"));
                u.put("push_token", q.opt("push_token"));
                JSONObject b = new JSONObject().put("token", token);
                for (String k : new String[] {"badge", "intro", "nickname", "photo", "score", "sex", "tel", "userid"}) {
                    b.put(k, u.getString(k));
                }
                return ok(b).put("apiId", api);
            }
            case "User_SendSms_Request": {
                String type = q.optString("type");
                need(tel.matches("1[0-9]{10}"), "手机号格式不正确");
                need(type.equals("1") || type.equals("2"), "type?");
                need(type.equals("1") == (byTel(tel) == null), type.equals("1") ? "该手机号已注册" : "该手机号未注册");
                String code = String.format("%06d", random.nextInt(1000000));
                sms.put(tel + "/" + type, code + "/" + now());
                System.out.println("stand-in server: SMS code for " + tel + " (type " + type + "): " + code);
                return ok(new JSONObject());
            }
            case "User_Register_Request":
            case "User_ResetPwd_Request": {
                boolean register = api.equals("User_Register_Request");
                String passwd = q.optString("passwd"), issued = sms.get(tel + "/" + (register ? "1" : "2"));
                need(register == (byTel(tel) == null), register ? "该手机号已注册" : "该手机号未注册");
                need(issued != null && issued.startsWith(q.optString("auth_code") + "/")
                        && Long.parseLong(issued.substring(7)) > System.currentTimeMillis() - 600000, "验证码错误或已过期");
                need(passwd.matches("[a-zA-Z0-9]{6,12}"), "密码为6-12位字母或数字");
                sms.remove(tel + "/" + (register ? "1" : "2"));
                if (register) addUser(tel, passwd);
                else byTel(tel).put("passwd", passwd);
                return ok(new JSONObject());
            }
        }
        JSONObject u = users.get(q.optString("userid"));
        if (u == null || !u.getString("userid").equals(tokens.get(q.optString("token")))) {
            return fail("9999999", "登录已失效，请重新登录");
        }
        String uid = u.getString("userid"), cid = q.optString("communityid");
        switch (api) {
            case "Key_Get_List_Request": {
                JSONArray a = new JSONArray();
                for (JSONObject k : keys) {
                    if (!k.getString("sdk_userid").equals(uid)) continue;
                    a.put(k.put("expire", k.getLong("deadline") < System.currentTimeMillis() ? "2" : "1"));
                }
                return ok(a);
            }
            case "Key_Name_Update_Request": {
                String name = q.optString("new_name").trim();
                need(!name.isEmpty(), "钥匙名称不能为空");
                key(uid, q.optString("key_id")).put("key_name", name);
                return ok(new JSONObject());
            }
            case "Key_Share_Request": {
                JSONObject k = key(uid, q.optString("key_id"));
                String end = q.optString("expire_time");
                need(end.matches("[0-9]{14}"), "时间格式错误");
                long until = new SimpleDateFormat("yyyyMMddHHmmss").parse(end).getTime();
                need(until > System.currentTimeMillis() && until <= k.getLong("deadline"), "有效期无效");
                String content = k.getString("key_content");
                String id = UUID.randomUUID().toString().replace("-", "");
                passes.put(id, new JSONObject().put("key_name", k.get("key_name")).put("until", until)
                        .put("key_content", content.substring(0, content.lastIndexOf(';') + 1) + end));
                return ok(new JSONObject().put("key_url", StandInServer.BASE + "/pass/" + id));
            }
            case "Key_OpenRecord_Upload_Request": {
                JSONArray a = new JSONArray(q.getString("record_arr"));
                need(a.length() <= 100, "每次最多上传100条记录");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject r = a.getJSONObject(i);
                    if (!records.containsKey(r.getString("record_uuid"))) {
                        records.put(r.getString("record_uuid"), r.put("userid", uid));
                    }
                }
                return ok(new JSONObject());
            }
            case "Community_Get_List_Request":
                return ok(idNames(seed.getJSONArray("communities")));
            case "Building_Get_List_Request":
                return ok(idNames(place(cid, "buildings")));
            case "Unit_Get_List_Request":
                return ok(idNames(place(q.optString("cbuildingid"), "units")));
            case "Community_Apply_Request": {
                String building = q.optString("cbuildingid"), unit = q.optString("installunitid");
                need(!q.optString("uname").trim().isEmpty(), "请填写真实姓名");
                need(cid.equals(parent.get(building)) && building.equals(parent.get(unit)), "小区、楼栋或单元不存在");
                u.put("uname", q.optString("uname").trim()).put("comm", q.optString("comm"));
                settle(u, cid, building, unit);
                return ok(new JSONObject());
            }
            case "Community_Get_My_Request": {
                JSONArray a = new JSONArray();
                for (Iterator<String> it = u.getJSONObject("homes").keys(); it.hasNext(); ) {
                    String c = it.next();
                    a.put(new JSONObject().put("communityid", c).put("cname", places.get(c).getString("name")));
                }
                return ok(a);
            }
            case "Album_Get_List_Request":
            case "Album_Get_ListByUserId_Request": {
                String field = api.equals("Album_Get_List_Request") ? "communityid" : "userid";
                String value = field.equals("userid") ? q.optString("by_userid") : cid;
                JSONArray a = new JSONArray();
                for (JSONObject o : page(albums, "album_id", q.optString("next_album_id"), 10,
                        o -> o.optString(field).equals(value))) {
                    a.put(albumOut(o, uid));
                }
                return ok(a);
            }
            case "Album_GetById_Request": {
                JSONObject a = album(q.optString("album_id"));
                need(a != null, "该内容已删除");
                return ok(albumOut(a, uid));
            }
            case "Album_Release_Request": {
                List<String> imgs = up.get("album_img");
                need(!q.optString("content").trim().isEmpty() || !imgs.isEmpty(), "内容不能为空");
                JSONArray photos = new JSONArray();
                for (String url : imgs) photos.put(new JSONObject().put("photo", url).put("photo_zip", url));
                albums.add(new JSONObject().put("album_id", next()).put("communityid", cid).put("userid", uid)
                        .put("content", q.optString("content")).put("ctime", now()).put("like_time", "0")
                        .put("version_code", "1").put("photo_list", photos));
                score(u, 2);
                return ok(new JSONObject());
            }
            case "Album_Comment_List_Request": {
                JSONArray a = new JSONArray();
                for (String id : q.optString("album_id").split(",")) {
                    if (id.isEmpty()) continue;
                    JSONObject album = album(id);
                    JSONArray list = new JSONArray();
                    for (JSONObject c : comments) {
                        if (c.getString("album_id").equals(id)) {
                            list.put(new JSONObject(c.toString()).put("user_nickname", nick(c.getString("userid")))
                                    .put("to_nickname", nick(c.getString("to_userid"))));
                        }
                    }
                    a.put(new JSONObject().put("album_id", id).put("is_like", likes.contains(uid + "/" + id) ? "1" : "0")
                            .put("is_visible", album == null ? "0" : "1")
                            .put("like_time", album == null ? "0" : album.get("like_time"))
                            .put("version_code", album == null ? "0" : album.get("version_code"))
                            .put("comment_list", list));
                }
                return ok(a);
            }
            case "Album_Comment_Send_Request": {
                JSONObject a = album(q.optString("album_id"));
                need(a != null, "该内容已删除");
                need(!q.optString("content").trim().isEmpty(), "评论不能为空");
                String to = q.optString("to_comment_id"), toUser = "";
                if (!to.isEmpty()) {
                    JSONObject c = find(comments, "comment_id", to);
                    need(c != null && c.getString("album_id").equals(a.getString("album_id")), "回复的评论不存在");
                    toUser = c.getString("userid");
                }
                String id = next();
                comments.add(new JSONObject().put("comment_id", id).put("album_id", a.get("album_id"))
                        .put("content", q.optString("content")).put("ctime", now()).put("userid", uid)
                        .put("comment_type", to.isEmpty() ? "1" : "2").put("to_userid", toUser).put("to_comment_id", to));
                bump(a);
                score(u, 1);
                if (!toUser.isEmpty()) note(toUser, "3", uid, a);
                if (!toUser.equals(a.getString("userid"))) note(a.getString("userid"), "1", uid, a);
                return ok(new JSONObject().put("comment_id", id));
            }
            case "Album_Like_Request": {
                JSONObject a = album(q.optString("album_id"));
                need(a != null, "该内容已删除");
                if (likes.add(uid + "/" + a.getString("album_id"))) {
                    a.put("like_time", String.valueOf(a.getInt("like_time") + 1));
                    bump(a);
                    note(a.getString("userid"), "2", uid, a);
                }
                return ok(new JSONObject());
            }
            case "Album_Delete_Request": {
                JSONObject a = album(q.optString("album_id"));
                need(a != null, "该内容已删除");
                need(a.getString("userid").equals(uid), "只能删除自己发布的内容");
                albums.remove(a);
                comments.removeIf(c -> c.optString("album_id").equals(a.optString("album_id")));
                return ok(new JSONObject());
            }
            case "Album_Msg_List_Request": {
                JSONArray a = new JSONArray();
                for (JSONObject n : page(notes, "msg_id", q.optString("next_msg_id"), 20, n -> n.optString("to").equals(uid))) {
                    JSONObject actor = users.get(n.getString("userid"));
                    a.put(new JSONObject(n.toString()).put("user_nickname", actor.get("nickname")).put("user_head", actor.get("photo")));
                    n.put("status", "1");
                }
                return ok(a);
            }
            case "Enjoy_Get_My_Request": {
                List<JSONObject> board = board(cid);
                return ok(new JSONObject().put("badges", u.get("badge")).put("head", u.get("photo"))
                        .put("nickname", u.get("nickname")).put("score", u.get("score")).put("rank", board.indexOf(u) + 1));
            }
            case "Enjoy_Get_List_Request": {
                List<JSONObject> board = board(cid);
                int from = q.optString("next_rank").isEmpty() ? 0 : Integer.parseInt(q.optString("next_rank"));
                JSONArray a = new JSONArray();
                for (int i = from; i < board.size() && i < from + 20; i++) {
                    JSONObject o = board.get(i);
                    a.put(new JSONObject().put("badges", o.get("badge")).put("head", o.get("photo"))
                            .put("nickname", o.get("nickname")).put("score", o.get("score")).put("is_top", "0")
                            .put("userid", o.get("userid")).put("rank", i + 1));
                }
                return ok(a);
            }
            case "Enjoy_User_Detail_Request": {
                JSONObject t = target(q);
                List<JSONObject> board = board(cid);
                int highest = t.getInt("score");
                for (JSONObject o : board) highest = Math.max(highest, o.getInt("score"));
                JSONObject share = share(t.getString("userid"), cid);
                return ok(new JSONObject().put("badges", t.getInt("badge")).put("enjoy_content", share.get("enjoy_content"))
                        .put("score_rank", board.indexOf(t) + 1).put("nickname", t.get("nickname")).put("head", t.get("photo"))
                        .put("score", t.getInt("score")).put("is_send_badge", gifts.contains(uid + ">" + t.get("userid")) ? "1" : "0")
                        .put("highest_score", highest).put("enjoy_pic_list", share.get("enjoy_pic_list")));
            }
            case "Enjoy_Badge_Gift_Request": {
                JSONObject t = target(q);
                need(gifts.add(uid + ">" + t.get("userid")), "已经赠送过徽章了");
                t.put("badge", String.valueOf(t.getInt("badge") + 1));
                score(t, 5);
                return ok(new JSONObject());
            }
            case "Enjoy_User_Simple_Request": {
                JSONObject t = target(q);
                String unit = t.getJSONObject("homes").optString(cid), building = parent.get(unit);
                return ok(new JSONObject().put("birthday", t.get("birthday")).put("sex", t.get("sex"))
                        .put("nickname", t.get("nickname")).put("head", t.get("photo")).put("build_id", building == null ? "" : building).put("build_name", building == null ? ""
                                : places.get(building).getString("name") + places.get(unit).getString("name")));
            }
            case "Enjoy_User_Info_Update_Request": {
                if (!q.optString("nickname").trim().isEmpty()) u.put("nickname", q.optString("nickname").trim());
                if (!q.optString("sex").isEmpty()) u.put("sex", q.optString("sex"));
                if (!q.optString("birthday").isEmpty()) {
                    need(q.optString("birthday").matches("[0-9]{8}"), "生日格式错误");
                    u.put("birthday", String.valueOf(new SimpleDateFormat("yyyyMMdd").parse(q.optString("birthday")).getTime()));
                }
                if (!up.get("head_img").isEmpty()) u.put("photo", up.get("head_img").get(0));
                return ok(new JSONObject());
            }
            case "Enjoy_Get_Released_Request":
                return ok(share(uid, cid));
            case "Enjoy_Release_Request": {
                JSONObject old = share(uid, cid);
                JSONArray pics = new JSONArray();
                Set<String> kept = new HashSet<>();
                Collections.addAll(kept, q.optString("pic_id").split(","));
                for (int i = 0; i < old.getJSONArray("enjoy_pic_list").length(); i++) {
                    JSONObject p = old.getJSONArray("enjoy_pic_list").getJSONObject(i);
                    if (kept.contains(p.getString("id"))) pics.put(p);
                }
                for (String url : up.get("enjoy_img")) {
                    pics.put(new JSONObject().put("id", next()).put("pic", url).put("pic_zip", url));
                }
                shares.put(uid + "/" + cid, new JSONObject().put("enjoy_content", q.optString("content"))
                        .put("enjoy_pic_list", pics));
                return ok(new JSONObject());
            }
            case "Enjoy_Msg_Unread_Request": {
                JSONArray a = new JSONArray();
                for (JSONObject m : chats) {
                    if (!m.getString("receiver_userid").equals(uid) || m.has("delivered")) continue;
                    JSONObject s = users.get(m.getString("sender_userid"));
                    a.put(new JSONObject().put("id", m.get("msg_id")).put("content", m.get("content")).put("type", "1")
                            .put("sender_userid", s.get("userid")).put("sender_nickname", s.get("nickname"))
                            .put("sender_head", s.get("photo")).put("publish_time", m.getLong("publish_time")));
                    m.put("delivered", "1");
                }
                return ok(a);
            }
            case "Enjoy_Msg_List_Request": {
                String t = target(q).getString("userid");
                JSONArray a = new JSONArray();
                for (JSONObject m : page(chats, "msg_id", q.optString("next_msg_id"), 20, m ->
                        m.optString("sender_userid").equals(uid) && m.optString("receiver_userid").equals(t)
                                || m.optString("sender_userid").equals(t) && m.optString("receiver_userid").equals(uid))) {
                    JSONObject s = users.get(m.getString("sender_userid")), r = users.get(m.getString("receiver_userid"));
                    a.put(new JSONObject(m.toString()).put("sender_nickname", s.get("nickname")).put("sender_head_zip", s.get("photo"))
                            .put("receiver_nickname", r.get("nickname")).put("receiver_head_zip", r.get("photo")));
                    if (r == u) m.put("status", "1").put("delivered", "1");
                }
                return ok(a);
            }
            case "Enjoy_Msg_Send_Request": {
                need(users.containsKey(q.optString("receiver_userid")), "用户不存在");
                boolean image = "2".equals(q.optString("content_type"));
                String pic = image && !up.get("pic").isEmpty() ? up.get("pic").get(0) : "";
                need(image ? !pic.isEmpty() : !q.optString("content").trim().isEmpty(), "消息不能为空");
                String id = next();
                chats.add(new JSONObject().put("msg_id", id).put("sender_userid", uid)
                        .put("receiver_userid", q.optString("receiver_userid"))
                        .put("content_type", image ? "2" : "1").put("content", image ? "" : q.optString("content"))
                        .put("p", pic).put("p_zip", pic).put("publish_time", System.currentTimeMillis()).put("status", "0"));
                return ok(new JSONObject().put("msg_id", id));
            }
            case "Ad_Get_List_Request": {
                JSONObject c = places.get(cid), b = c == null ? null : c.optJSONObject("banners");
                JSONArray a = b == null ? null : b.optJSONArray(q.optString("position"));
                return ok(a == null ? new JSONArray() : a);
            }
            case "Ad_Click_Update_Request":
                clicks.merge(cid + "/" + q.optString("resource_id") + "/" + q.optString("strategy_id"), 1, Integer::sum);
                return ok(new JSONObject());
            case "Album_Get_Top_Request": {
                JSONObject c = places.get(cid);
                return ok(c == null || !c.has("top_posts") ? new JSONArray() : c.getJSONArray("top_posts"));
            }
            case "Wallet_WebToken_Get_Request": {
                String token = UUID.randomUUID().toString().replace("-", "");
                webTokens.put(token, uid);
                return ok(new JSONObject().put("webToken", token));
            }
            case "Sys_Version_Get_Request":
                return ok(seed.getJSONObject("version"));
            case "Sys_ErrorLog_Upload_Request":
                errorLogs.add(uid + ": " + q.optString("error_msg"));
                System.out.println("stand-in server: error log from user " + uid + ":\n" + q.optString("error_msg"));
                return ok(new JSONObject());
        }
        return fail("1", "unknown apiId " + api);
    }

    JSONObject addUser(String tel, String passwd) throws Exception {
        JSONObject u = new JSONObject().put("userid", next()).put("tel", tel).put("passwd", passwd)
                .put("nickname", "邻居" + tel.substring(7)).put("photo", StandInServer.BASE + "/img/9B9B9B.png")
                .put("sex", "").put("birthday", "").put("intro", "").put("score", "0").put("badge", "0")
                .put("homes", new JSONObject());
        users.put(u.getString("userid"), u);
        return u;
    }

    JSONObject byTel(String tel) {
        for (JSONObject u : users.values()) if (u.optString("tel").equals(tel)) return u;
        return null;
    }

    /** Makes the user a resident of the unit and gives a key to its building's lock at once. */
    void settle(JSONObject u, String cid, String building, String unit) throws Exception {
        u.getJSONObject("homes").put(cid, unit);
        String uid = u.getString("userid");
        for (JSONObject k : keys) if (k.getString("sdk_userid").equals(uid) && k.getString("building").equals(building)) return;
        JSONObject c = places.get(cid), b = places.get(building), lock = b.getJSONObject("lock");
        long deadline = System.currentTimeMillis() + seed.optInt("key_days", 365) * 86400000L;
        keys.add(new JSONObject().put("id", next()).put("sdk_userid", uid).put("building", building)
                .put("key_name", c.getString("name") + b.getString("name")).put("plat_community", cid)
                .put("communityid", cid).put("community_name", c.getString("name")).put("pid", lock.getString("pid"))
                .put("key_content", lock.getString("pid") + ";" + lock.getString("address") + ";" + lock.getString("name")
                        + ";" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(deadline)))
                .put("deadline", deadline));
    }

    JSONObject key(String uid, String id) {
        JSONObject k = find(keys, "id", id);
        need(k != null && k.optString("sdk_userid").equals(uid), "钥匙不存在");
        return k;
    }

    JSONArray place(String id, String children) throws Exception {
        need(places.containsKey(id) && places.get(id).has(children), "不存在: " + id);
        return places.get(id).getJSONArray(children);
    }

    static JSONArray idNames(JSONArray a) throws Exception {
        JSONArray r = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            r.put(new JSONObject().put("id", a.getJSONObject(i).get("id")).put("name", a.getJSONObject(i).get("name")));
        }
        return r;
    }

    static JSONObject find(List<JSONObject> list, String field, String value) {
        for (JSONObject o : list) if (o.optString(field).equals(value)) return o;
        return null;
    }

    JSONObject album(String id) {
        return find(albums, "album_id", id);
    }

    JSONObject albumOut(JSONObject a, String uid) throws Exception {
        JSONObject owner = users.get(a.getString("userid"));
        return new JSONObject(a.toString()).put("user_head", owner.get("photo")).put("user_nickname", owner.get("nickname"))
                .put("is_like", likes.contains(uid + "/" + a.get("album_id")) ? "1" : "0");
    }

    static void bump(JSONObject album) throws Exception {
        album.put("version_code", String.valueOf(album.getLong("version_code") + 1));
    }

    static void score(JSONObject u, int add) throws Exception {
        u.put("score", String.valueOf(u.getInt("score") + add));
    }

    String nick(String userid) {
        JSONObject u = users.get(userid);
        return u == null ? "" : u.optString("nickname");
    }

    /** A neighbour message for the owner of a post (none for one's own doing). */
    void note(String to, String type, String actor, JSONObject album) throws Exception {
        if (to.equals(actor)) return;
        notes.add(new JSONObject().put("msg_id", next()).put("to", to).put("status", "0").put("msg_type", type)
                .put("ctime", now()).put("userid", actor).put("album_id", album.get("album_id")));
    }

    /** Newest first: the entries passing the filter whose id is below the cursor (none: from the newest). */
    static List<JSONObject> page(List<JSONObject> list, String id, String before, int size, Predicate<JSONObject> filter) {
        List<JSONObject> r = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0 && r.size() < size; i--) {
            JSONObject o = list.get(i);
            if (filter.test(o) && (before.isEmpty() || Long.parseLong(o.optString(id)) < Long.parseLong(before))) r.add(o);
        }
        return r;
    }

    /** The community's residents by score, highest first. */
    List<JSONObject> board(String cid) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject u : users.values()) if (u.optJSONObject("homes").has(cid)) r.add(u);
        r.sort((a, b) -> a.optInt("score") != b.optInt("score") ? b.optInt("score") - a.optInt("score")
                : Long.compare(a.optLong("userid"), b.optLong("userid")));
        return r;
    }

    JSONObject target(JSONObject q) {
        JSONObject t = users.get(q.optString("target_userid"));
        need(t != null, "用户不存在");
        return t;
    }

    JSONObject share(String uid, String cid) throws Exception {
        JSONObject s = shares.get(uid + "/" + cid);
        return s != null ? s : new JSONObject().put("enjoy_content", "").put("enjoy_pic_list", new JSONArray());
    }
}
