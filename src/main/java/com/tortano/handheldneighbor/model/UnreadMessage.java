/*
 * Row type for the le_share_unread_message table, holding one message between two users. It stores
 * sender and receiver ids, nicknames and heads, the content and its type, an image in columns p
 * and p_zip, the publish time as a long, a state int, and type and ver_desc strings. The id
 * primary key is supplied by the caller and declared unique.
 */
package com.tortano.handheldneighbor.model;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "le_share_unread_message")
public class UnreadMessage implements Serializable {
	@Column(name = "id", isId = true, property = "UNIQUE")
	public String id;
	@Column(name = "state")
	public int state;
	@Column(name = "sender_userid")
	public String sender_userid;
	@Column(name = "sender_nickname")
	public String sender_nickname;
	@Column(name = "sender_head")
	public String sender_head;
	@Column(name = "receiver_userid")
	public String receiver_userid;
	@Column(name = "receiver_nickname")
	public String receiver_nickname;
	@Column(name = "receiver_head")
	public String receiver_head;
	@Column(name = "content")
	public String content;
	@Column(name = "content_type")
	public String content_type;
	@Column(name = "p")
	public String image;
	@Column(name = "p_zip")
	public String p_zip;

	@Column(name = "publish_time")
	public long publish_time;

	@Column(name = "type")
	public String type;
	@Column(name = "ver_desc")
	public String ver_desc;
}
