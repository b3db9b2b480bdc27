package com.tortano.handheldneighbor.model;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "opendoor_record")
public class OpenDoorRecord implements Serializable {
    @Column(name = "record_id", isId = true, property = "UNIQUE", autoGen = true)
    public int record_id;//开门记录的主键id
    @Column(name = "lockname")
    public String lockName;//锁的名字
    @Column(name = "lockpid")
    public String pid;//锁的pid
    @Column(name = "start_time")
    public String startTime;//开锁的开始时间
    @Column(name = "end_time")
    public String endTime;//开锁的结束时间
    @Column(name = "open_result")
    public int openResult;//开门结果
    @Column(name = "error_code")
    public int errorCode;//错误码
    @Column(name = "isupdate")
    public int isUpdate;//是否上传
    @Column(name = "user_phone")
    public String userPhone;//用户的手机号
    @Column(name = "key_id")
    public String keyId;//钥匙的id
    @Column(name = "uuid")
    public String uuid;//识别码
    @Column(name = "bak1")
    public String bak1;//保留字段
    @Column(name = "bak2")
    public String bak2;//保留字段

    /**
     * Lists every column, including record_id and both reserved fields.
     */
    @Override
    public String toString() {
        return "OpenDoorRecord{" +
                "record_id=" + record_id +
                ", lockName='" + lockName + '\'' +
                ", pid='" + pid + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", openResult=" + openResult +
                ", errorCode=" + errorCode +
                ", isUpdate=" + isUpdate +
                ", userPhone='" + userPhone + '\'' +
                ", keyId='" + keyId + '\'' +
                ", uuid='" + uuid + '\'' +
                ", bak1='" + bak1 + '\'' +
                ", bak2='" + bak2 + '\'' +
                '}';
    }
}
