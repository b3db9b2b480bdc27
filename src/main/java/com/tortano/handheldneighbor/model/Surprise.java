package com.tortano.handheldneighbor.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "surprise_list")
public class Surprise {

    @Column(name = "_id", isId = true, autoGen = true)
    public int id;

    @Column(name = "surprise_index")
    public int index;

    @Column(name = "visiable")
    public String visiable;

    @Column(name = "curl")
    public String curl;

    @Column(name = "rcontent")
    public String rcontent;

    @Column(name = "rname")
    public String rname;

    @Column(name = "rtype")
    public String rtype;

    @Column(name = "img_url_v2")
    public String img_url_v2;

    @Column(name = "community")
    public String community;
}
