package com.tortano.handheldneighbor.model;

/**
 * 应用的全部数据表名
 */
public class TableNames {
    public static String adItem = "ad_list";
    public static String album = "album_list";
    public static String comment = "comment_list";
    public static String lockKey = "keylist";
    public static String neighborMessage = "neighbor_message";
    public static String openDoorRecord = "opendoor_record";
    public static String shareUser = "le_share_user_list";
    public static String surprise = "surprise_list";
    public static String topPost = "top_post_list";
    public static String unreadMessage = "le_share_unread_message";
}
