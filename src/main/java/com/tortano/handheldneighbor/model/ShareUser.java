/*
 * Cached user entry for the le_share_user_list table, keyed by userid, with parsers for server
 * JSON. getLeUserList walks an array and hands each object to getLeUser. getLeUser copies the
 * fields and sets community from MyApplication.currentCommunityId instead of reading it from the
 * JSON.
 */
package com.tortano.handheldneighbor.model;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 类描述：乐享用户信息
 */
@Table(name = "le_share_user_list")
public class ShareUser implements Serializable {

	@Column(name = "badges")
	public String badges;

	@Column(name = "head")
	public String head;

	@Column(name = "nickname")
	public String nickname;

	@Column(name = "score")
	public String score;

	@Column(name = "community")
	public String community;

	@Column(name = "is_top")
	public String is_top;

	@Column(isId = true, name = "userid")
	public String userid;

	@Column(name = "rank")
	public int rank;

	/**
	 * 将json对象转为ShareUser对象
	 * 
	 * @param json
	 * @return
	 */
	public static ShareUser getLeUser(JSONObject json) {
		// Fields are filled in order, and the first JSONException stops the rest. head, is_top,
		// userid and rank use strict getters that throw on a missing key. If head is missing, for
		// example, nothing after badges is set, but the object is still returned.
		ShareUser user = new ShareUser();
		try {
			LogUtils.logObject(user, "json---------------" + json);
			user.badges = ServerApi.getStringOrEmpty(json, "badges");
			user.head = json.getString("head");
			user.nickname = ServerApi.getStringOrEmpty(json, "nickname");
			user.score = ServerApi.getStringOrEmpty(json, "score");
			user.community = MyApplication.currentCommunityId;
			user.is_top = json.getString("is_top");
			user.userid = json.getString("userid");
			LogUtils.logObject(user, "userid-----------------" + user.userid);
			user.rank = json.getInt("rank");
		} catch (JSONException e) {
			LogUtils.logObject(user, json.toString());
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * 将jsonArray转为List<ShareUser>
	 * 
	 * @param myList
	 * @return
	 */
	public static ArrayList<ShareUser> getLeUserList(JSONArray myList) {
		// Stays null for a null or empty array. An element that is not an object is skipped, so
		// the list can be shorter than the array. getLeUser catches its own JSONException, so
		// partly filled users are still added.
		ArrayList<ShareUser> user_lists = null;
		if (null != myList && myList.length() > 0) {
			LogUtils.logObject("Zhang", myList.toString());
			user_lists = new ArrayList<ShareUser>();

			for (int i = 0; i < myList.length(); i++) {
				try {
					user_lists.add(getLeUser(myList.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return user_lists;
	}

}
