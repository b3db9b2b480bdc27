/*
 * Row type for the ad_list table, holding an ad's image URL, position, resource and strategy ids,
 * type and link URL, all as strings.
 */
package com.tortano.handheldneighbor.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "ad_list")
public class AdItem {

    @Column(name = "_id",isId = true,autoGen = true)
    public String id;

    @Column(name = "image_url")
    public String image_url;

    @Column(name = "position")
    public String position;

    @Column(name = "resoure_id")
    public String resoure_id;

    @Column(name = "strategy_id")
    public String strategy_id;

    @Column(name = "type")
    public String type;

    @Column(name = "url")
    public String url;
}
