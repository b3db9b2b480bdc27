package com.tortano.handheldneighbor;

import android.app.Application;
import android.provider.Settings;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tortano.handheldneighbor.db.DatabaseManager;
import com.tortano.handheldneighbor.model.AppConfig;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class MyApplication extends Application {

    public static AppConfig appConfig;
    /**
     * 当前小区id
     */
    public static String currentCommunityId;
    public static String deviceCode;
    public static IWXAPI wxApi;

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
        try {
            DatabaseManager.db = x.getDb(new DbManager.DaoConfig()
                    .setDbName("handheldneighbor.db")
                    .setDbVersion(1));
        } catch (DbException e) {
            e.printStackTrace();
        }
        wxApi = WXAPIFactory.createWXAPI(this, null);
        deviceCode = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
