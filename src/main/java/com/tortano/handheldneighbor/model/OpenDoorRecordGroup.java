/*
 * Groups door-opening records under one date string, with a checked flag for selection; toString
 * prints the date and records but not the flag.
 */
package com.tortano.handheldneighbor.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 类描述：开门记录的分组类
 */
public class OpenDoorRecordGroup implements Serializable {

    public boolean checked=false;//标记是否选中
    public String date;
    public ArrayList<OpenDoorRecord> records;



    @Override
    public String toString() {
        return "OpenDoorRecordsDate{" +
                "date='" + date + '\'' +
                ", records=" + records +
                '}';
    }
}
