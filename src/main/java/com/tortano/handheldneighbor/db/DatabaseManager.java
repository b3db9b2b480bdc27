package com.tortano.handheldneighbor.db;

import org.xutils.DbManager;

public class DatabaseManager {
    /**
     * 由MyApplication打开的数据库
     */
    public static DbManager db;
}
