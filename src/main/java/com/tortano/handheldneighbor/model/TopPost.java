package com.tortano.handheldneighbor.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "top_post_list")
public class TopPost {

    @Column(name = "_id", isId = true, autoGen = true)
    public int id;

    @Column(name = "content")
    public String content;

    @Column(name = "type")
    public String type;

    @Column(name = "jump_id")
    public String jump_id;
}
