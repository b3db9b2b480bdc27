/*
 * Plain serializable holder for a user's badges, nickname, head, score, rank, highest score and
 * shared text, plus a list of pictures each holding pic and pic_zip strings.
 */
package com.tortano.handheldneighbor.model;

import java.io.Serializable;
import java.util.List;

public class PagedData implements Serializable {

	public int badges;
	public String nickname;
	public String is_send_badge;
	public int score_rank;
	public int score;
	public String enjoy_content;
	public String head;
	public int highest_score;
	public List<Item> enjoy_pic_list;

	public static class Item implements Serializable {
		public String pic;
		public String pic_zip;
	}
}
