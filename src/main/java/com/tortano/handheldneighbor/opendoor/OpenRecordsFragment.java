/*
 * Lists stored successful door openings grouped by day and lets the user delete whole days.
 * loadRecords reads records with open_result "1", newest start time first, and groups them by the
 * first 11 characters of the formatted time, which is the year-month-day part. The title bar's
 * right text toggles the mode: the first tap puts the adapter into edit mode, and the second
 * deletes every record in checked groups and reloads. onViewCreated must run before onPageShown,
 * because both use the activity field.
 */
package com.tortano.handheldneighbor.opendoor;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ExpandableListView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.activity.MainActivity;
import com.tortano.handheldneighbor.adapter.RecordsExpandableAdapter;
import com.tortano.handheldneighbor.db.DatabaseManager;
import com.tortano.handheldneighbor.model.OpenDoorRecord;
import com.tortano.handheldneighbor.model.OpenDoorRecordGroup;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_opendoor_records)
public class OpenRecordsFragment extends BaseFragment {
    @ViewInject(R.id.lv_opendate)
    ExpandableListView recordList;
    MainActivity activity;
    private List<OpenDoorRecord> records;
    private List<OpenDoorRecordGroup> groups;
    private RecordsExpandableAdapter adapter;
    /**
     * True between the first tap (edit mode) and the second tap (delete and confirm) of the right
     * text.
     */
    boolean editing;

    private void setupActionButton() {
        activity.rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editing) {

                    // Deletes by record_id, one row at a time. A failed delete is logged and the
                    // loop goes on.
                    for (OpenDoorRecordGroup group : groups) {
                        if (group.checked) {
                            LogUtils.logObject(this, "onclick record check ==" + group.checked);
                            if (group.records != null && group.records.size() > 0) {
                                for (OpenDoorRecord record : group.records) {
                                    WhereBuilder delete = WhereBuilder.b("record_id", "=", record.record_id);
                                    try {
                                        DatabaseManager.db.delete(OpenDoorRecord.class, delete);
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    activity.rightText.setText("删除");
                    adapter.editMode = false;
                    adapter.notifyDataSetChanged();
                    // Reloading builds new groups and a new adapter, so all checked flags are
                    // cleared.
                    loadRecords();
                } else {
                    //由于当没有数据时为空，所以需要格外注意
                    if (adapter == null) {
                        return;
                    }
                    adapter.editMode = true;
                    v.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    activity.rightText.setVisibility(View.VISIBLE);
                    activity.rightText.setText("确定");

                }
                editing = !editing;
            }
        });
    }

    private void loadRecords() {
        try {
            // If the query throws, records keeps its previous contents.
            records = DatabaseManager.db.selector(OpenDoorRecord.class).where("open_result", "=", "1").orderBy("start_time", true).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }

        if (records != null && records.size() > 0) {
            groups = new ArrayList<>();
            for (OpenDoorRecord record : records) {
                // startTime holds epoch milliseconds as text; a non-numeric value throws
                // NumberFormatException.
                String date = DateFormat.format("yyyy年MM月dd日HH:mm", Long.parseLong(record.startTime)).toString();
                boolean existed = false;
                for (int index = 0; index < groups.size(); index++) {
                    OpenDoorRecordGroup group = groups.get(index);
                    // For example, records at 08:15 and 21:40 on the same day share the
                    // 11-character date prefix and land in one group. Since records are sorted,
                    // each new date adds one group.
                    if (group.date.substring(0, 11).equals(date.substring(0, 11))) {
                        group.records.add(record);
                        existed = true;
                        break;
                    }
                }
                if (!existed) {
                    OpenDoorRecordGroup newGroup = new OpenDoorRecordGroup();
                    newGroup.date = date;
                    newGroup.records = new ArrayList<>();
                    newGroup.records.add(record);
                    groups.add(newGroup);
                }
            }
            adapter = new RecordsExpandableAdapter(activity, groups);
            recordList.setAdapter(adapter);
        } else {
            ToastUtils.getInstance(activity).showToast(getString(R.string.no_records));
            // The list is replaced with an empty adapter only if one was shown before.
            if (adapter != null) {
                recordList.setAdapter(new RecordsExpandableAdapter(activity, new ArrayList<OpenDoorRecordGroup>()));
            }
        }
    }


    @Override
    public void onPageShown() {
        // Resets the title bar to the delete action and reloads from the database each time the
        // page is shown.
        activity.rightText.setVisibility(View.VISIBLE);
        activity.rightIcon.setVisibility(View.GONE);
        activity.rightText.setText("删除");
        activity.centerText.setText("开门记录");
        loadRecords();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity is stored before setupActionButton, whose listener uses it.
        activity = (MainActivity) getActivity();
        setupActionButton();
    }
}
