package com.tortano.handheldneighbor.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 类描述：帖子的评论
 */
@Table(name = "comment_list")
public class Comment {

    @Column(name = "comment_id", isId = true)
    public String comment_id;

    @Column(name = "album_id")
    public String album_id;

    @Column(name = "is_visible")
    public String is_visible;

    @Column(name = "is_like")
    public String is_like;

    @Column(name = "like_time")
    public String like_time;

    @Column(name = "version_code")
    public long version_code;

    @Column(name = "content")
    public String content;

    @Column(name = "ctime")
    public String ctime;

    @Column(name = "userid")
    public String userid;

    @Column(name = "user_nickname")
    public String user_nickname;

    @Column(name = "comment_type")
    public String comment_type;

    @Column(name = "to_userid")
    public String to_userid;

    @Column(name = "to_comment_id")
    public String to_comment_id;

    @Column(name = "to_nickname")
    public String to_nickname;
}
