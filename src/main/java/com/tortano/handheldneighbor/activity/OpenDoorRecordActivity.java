/*
 * Lists door-open records with open_result "1" from the local database, grouped by calendar day in
 * an expandable list, and lets the user delete whole days. loadRecords formats each startTime and
 * builds a fresh group list and adapter. onClick uses the right title button to turn on the
 * adapter's edit mode. On the next tap it deletes the records of every checked group, then calls
 * loadRecords again. The activity's editMode and adapter.editMode are flipped together.
 */
package com.tortano.handheldneighbor.activity;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ExpandableListView;

import com.blzx.luoanda.R;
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
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_opendoor_records)
public class OpenDoorRecordActivity extends BaseActivity {
	@ViewInject(R.id.lv_opendate)
	private ExpandableListView dateList;

	private List<OpenDoorRecord> records;
	private List<OpenDoorRecordGroup> dateGroups;
	private RecordsExpandableAdapter adapter;

	@Event({ R.id.title_lefttv, R.id.title_righttv })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_lefttv:
			finish();
			break;
		case R.id.title_righttv:
			// On confirm, every record in each checked group is deleted by record_id. A failed
			// delete is only logged, and the rest still run before the list reloads.
			if (editMode) {
				for (OpenDoorRecordGroup group : dateGroups) {
					if (group.checked) {
						LogUtils.logObject(this, "onclick record check ==" + group.checked);
						if (group.records != null && group.records.size() > 0) {
							for (OpenDoorRecord record : group.records) {
								WhereBuilder cond = WhereBuilder.b("record_id",
										"=", record.record_id);
								try {
									DatabaseManager.db.delete(
											OpenDoorRecord.class, cond);
								} catch (DbException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				rightText.setText("删除");
				adapter.editMode = false;
				adapter.notifyDataSetChanged();
				loadRecords();
			} else {
				// Without an adapter there is nothing to edit, and this break also skips the
				// editMode flip below, so the flag stays false.
				if (adapter == null) {
					break;
				}
				adapter.editMode = true;
				v.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				rightText.setVisibility(View.VISIBLE);
			}
			// Runs after both branches unless the break above was taken, keeping the activity flag
			// in step with adapter.editMode.
			editMode = !editMode;
			break;
		}
	}

	boolean editMode;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (adapter != null && adapter.editMode) {
			adapter.editMode = false;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setVisibility(View.VISIBLE);
		centerText.setText("开门记录");
		leftText.setText("返回");
		rightText.setText("删除");
		leftIcon.setVisibility(View.GONE);
		editMode = false;
		rightIcon.setVisibility(View.GONE);
		loadRecords();
	}

	private void loadRecords() {
		try {
			// If the query throws, records keeps whatever the previous load left in it.
			records = DatabaseManager.db.selector(OpenDoorRecord.class)
					.where("open_result", "=", "1").findAll();
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (records != null && records.size() > 0) {
			dateGroups = new ArrayList<OpenDoorRecordGroup>();
			for (OpenDoorRecord record : records) {
				// startTime is parsed as epoch milliseconds, and a non-numeric value throws
				// NumberFormatException.
				String time = DateFormat.format("yyyy年MM月dd日HH:mm",
						Long.parseLong(record.startTime)).toString();
				boolean inserted = false;
				for (int i = 0; i < dateGroups.size(); i++) {
					OpenDoorRecordGroup group = dateGroups.get(i);
					// The first 11 characters of this pattern are the year, month and day with
					// their suffix characters. So records from the same day but different minutes
					// share one group, whose date string keeps the time of the first record met in
					// query order.
					if (group.date.substring(0, 11).equals(
							time.substring(0, 11))) {
						group.records.add(record);
						inserted = true;
						break;
					}
				}
				if (!inserted) {
					OpenDoorRecordGroup group = new OpenDoorRecordGroup();
					group.date = time;
					group.records = new ArrayList<OpenDoorRecord>();
					group.records.add(record);
					dateGroups.add(group);
				}
			}
			adapter = new RecordsExpandableAdapter(this, dateGroups);
			dateList.setAdapter(adapter);
		} else {
			ToastUtils.getInstance(this).showToast(getString(R.string.no_records));
			// The empty adapter clears rows shown by an earlier load, while the adapter field
			// still holds the previous instance.
			if(adapter != null){
				dateList.setAdapter(new RecordsExpandableAdapter(this, new ArrayList<OpenDoorRecordGroup>()));
			}
		}
	}
}
