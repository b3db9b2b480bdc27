/*
 * Database-backed wrapper for a Miaodou SDK key, stored in the keylist table with lock_id as the
 * primary key and keyId declared unique. The static helpers turn stored keys into SDK MDVirtualKey
 * objects by passing userId, keyName, community and keyId to MiaodouKeyAgent.makeVirtualKey. They
 * also go the other way, looking up the first stored row whose pid matches a virtual key's pid.
 */
package com.tortano.handheldneighbor.model;

import android.content.Context;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.tortano.handheldneighbor.db.DatabaseManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

/**
 * 类描述：秒豆钥匙的包装类
 */
@Table(name = "keylist")
public class LockKey implements Serializable {
    /**
     * Sets every column except bak1, which stays null.
     */
    public LockKey(String userId, String lock_id, String keyName, String community, String keyId, String userPhone,
                   String expire, long deadline, String pid, String communityName, String communityid) {
        this.userId = userId;
        this.lock_id = lock_id;
        this.keyName = keyName;
        this.community = community;
        this.keyId = keyId;
        this.userPhone = userPhone;
        this.expire = expire;
        this.deadline = deadline;
        this.pid = pid;
        this.communityName = communityName;
        this.communityid = communityid;
    }

    /**
     * No-argument constructor, needed so rows can be instantiated reflectively when they are read
     * back.
     */
    public LockKey() {

    }

    @Column(name = "userId")
    public String userId;

    /**
     * Primary key supplied by the caller, since autoGen is not set.
     */
    @Column(name = "lock_id", isId = true)
    public String lock_id;

    @Column(name = "keyName")
    public String keyName;

    @Column(name = "community")
    public String community;

    /**
     * Declared UNIQUE, so two rows cannot share a keyId.
     */
    @Column(name = "keyId", property = "UNIQUE")
    public String keyId;

    @Column(name = "userphone")
    public String userPhone;

    @Column(name = "expire")
    public String expire;

    @Column(name = "deadline")
    public long deadline;

    @Column(name = "pid")
    public String pid;

    @Column(name = "bak1")
    public String bak1;

    @Column(name = "community_name")
    public String communityName;

    @Column(name = "communityid")
    public String communityid;

    /**
     * Returns null for a null key. Otherwise only userId, keyName, community and keyId reach the
     * SDK; the other fields are not used.
     */
    public static MDVirtualKey getMDVirtualKey(Context context, LockKey miaoDouLockKey) {
        if (miaoDouLockKey != null)
            return MiaodouKeyAgent.makeVirtualKey(context, miaoDouLockKey.userId, miaoDouLockKey.keyName, miaoDouLockKey.community, miaoDouLockKey.keyId);
        return null;
    }

    /**
     * Always returns a list: empty for null or empty input, otherwise one virtual key per stored
     * key in the same order.
     */
    public static ArrayList<MDVirtualKey> getMDVirtualKeys(Context context, List<LockKey> miaoDouLockKeys) {
        ArrayList<MDVirtualKey> mdVirtualKeys = new ArrayList<>();
        if (miaoDouLockKeys != null && miaoDouLockKeys.size() > 0) {
            for (LockKey miaoDouLockKey : miaoDouLockKeys) {
                mdVirtualKeys.add(MiaodouKeyAgent.makeVirtualKey(context, miaoDouLockKey.userId, miaoDouLockKey.keyName, miaoDouLockKey.community, miaoDouLockKey.keyId));
            }
        }
        return mdVirtualKeys;
    }

    /**
     * Matches on pid alone and takes the first hit. No match or a printed DbException both yield
     * null.
     */
    public static LockKey getMiaoDouLockKey(MDVirtualKey mdVirtualKey) {
        try {
            return DatabaseManager.db.selector(LockKey.class).where("pid", "=", mdVirtualKey.pid).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public String toString() {
        // The label reads MiaoDouLockKey, and communityid is left out.
        return "MiaoDouLockKey{" +
                "userId='" + userId + '\'' +
                ", lock_id='" + lock_id + '\'' +
                ", keyName='" + keyName + '\'' +
                ", community='" + community + '\'' +
                ", keyId='" + keyId + '\'' +
                ", userPhone='" + userPhone + '\'' +
                ", expire='" + expire + '\'' +
                ", deadline=" + deadline +
                ", pid='" + pid + '\'' +
                ", bak1='" + bak1 + '\'' +
                ", communityName='" + communityName + '\'' +
                '}';
    }

}
