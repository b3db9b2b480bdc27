/*
 * Feeds a two-level list of door-opening records: each group is an OpenDoorRecordGroup whose
 * records list supplies that group's children. Group rows show a date title and an expand icon. In
 * edit mode the icon is swapped for a checkbox, whose state is written back to the group's checked
 * field. Child rows show the lock name and the time of day, and the last child of a group gets a
 * separate background. Nearly every callback also logs through LogUtils.
 */
package com.tortano.handheldneighbor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.model.OpenDoorRecord;
import com.tortano.handheldneighbor.model.OpenDoorRecordGroup;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ViewUtils;

import java.util.List;

public class RecordsExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * Group positions index this list, and child positions index each group's own records list.
	 */
	public List<OpenDoorRecordGroup> records;
	
	/**
	 * Read only in getGroupView, so a change shows on each group row as it is next bound.
	 */
	public boolean editMode = false;
	private LayoutInflater inflater;
	public RecordsExpandableAdapter(Context context, List<OpenDoorRecordGroup> recordDates) {
		this.records = recordDates;
		// A null list throws NullPointerException here, before anything else is set.
		LogUtils.logObject(this, "recordDates.size():" + recordDates.size ());

		inflater = LayoutInflater.from(context);
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		LogUtils.logObject(this, "getChild is invoke");
		return records.get(groupPosition).records.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		LogUtils.logObject(this, "getChildId is invoke");
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		LogUtils.logObject(this, "getChildView is invoke");
		// No holder is used, so the three child views are looked up again on every bind.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_records_child, null);
		}

		TextView tvChildItemName = (TextView) convertView.findViewById(R.id.open_records_child_item_name);
		TextView tvChildItemTime = (TextView) convertView.findViewById(R.id.open_records_child_item_time);
		RelativeLayout rlGroup = (RelativeLayout) convertView.findViewById (R.id.rl_group);

		OpenDoorRecord record = records.get (groupPosition).records.get (childPosition);
		if(record != null){
			tvChildItemName.setText(record.lockName);
			// startTime is read as epoch milliseconds and shown in 24-hour form; a non-numeric
			// value throws NumberFormatException.
			tvChildItemTime.setText (DateFormat.format ("HH:mm:ss", Long.parseLong (record.startTime)));
		}

		// With three children, only childPosition 2 gets the last-row drawable. Both branches set
		// a background so that a recycled view does not keep the other look.
		if(childPosition == getChildrenCount (groupPosition) -  1){
			rlGroup.setBackgroundResource (R.drawable.shape_white_record_child_bg_last);
		}else{
			rlGroup.setBackgroundColor (Color.WHITE);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		LogUtils.logObject(this, "getChildrenCount is invoke");
		return records.get(groupPosition).records.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		LogUtils.logObject(this, "getGroup is invoke" + records.size ());
		return records.get(groupPosition);

	}

	@Override
	public int getGroupCount() {
		LogUtils.logObject(this, "getGroupCount is invoke");
		return records.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		LogUtils.logObject(this, "getGroupId is invoke");
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
							 View convertView, ViewGroup parent) {
		LogUtils.logObject(this, "getGroupView is invoke");
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_records_parent, null);
		}

		ImageView ivItemIcon = (ImageView) ViewUtils.findViewCached (convertView, R.id.open_records_parent_item_icon);
		TextView tvItemTitle = (TextView) ViewUtils.findViewCached (convertView, R.id.open_records_parent_item_title);
		final CheckBox checkBox = (CheckBox) ViewUtils.findViewCached (convertView, R.id.cb_ischecked);
		LinearLayout llGroup = (LinearLayout) ViewUtils.findViewCached (convertView, R.id.ll_group);
        if(isExpanded){
			ivItemIcon.setImageResource (R.drawable.record_ic_less);
			llGroup.setBackgroundResource(R.drawable.shape_hui_record_bg_open);
		}else{
			ivItemIcon.setImageResource (R.drawable.record_ic_plus);
			llGroup.setBackgroundResource(R.drawable.shape_hui_record_bg);
		}

		final OpenDoorRecordGroup group = records.get(groupPosition);

		if(group != null){
			String date = group.date;
			// A date shorter than 8 characters leaves the title untouched. Otherwise at most the
			// first 11 characters are shown: a 19-character value shows 11, and a 9-character
			// value shows all 9.
			if(date.length() >= 8){
				tvItemTitle.setText (date.substring (0, Math.min (11, date.length ())));
			}
		}

		// The checkbox replaces the icon, and a tap anywhere on the group row toggles the
		// checkbox.
		if(editMode){
			checkBox.setVisibility(View.VISIBLE);
			ivItemIcon.setVisibility(View.GONE);

			llGroup.setOnClickListener (new View.OnClickListener () {
				@Override
				public void onClick(View v) {
					checkBox.setChecked (!checkBox.isChecked ());
				}
			});
		}else{
			ivItemIcon.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE, so the checkbox still keeps its space in the layout.
			checkBox.setVisibility(View.INVISIBLE);
			// A tap then reaches the list, which expands or collapses the group.
			llGroup.setOnClickListener(null);
			// Setting a listener makes a view clickable, and clearing it does not undo that, so
			// clickability is turned off explicitly.
			llGroup.setClickable(false);
		}


		// The check state is stored on the group's checked field, so it survives row recycling
		// and is restored here on each bind. The listener of the group this view showed before
		// is dropped first, so that group's field is left alone.
		checkBox.setOnCheckedChangeListener (null);
		checkBox.setChecked (group.checked);
		// A fresh listener is made on each bind and captures the group currently shown by this
		// view.
		checkBox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				group.checked = isChecked;
			}
		});

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		LogUtils.logObject(this, "hasStableIds is invoke");
		// Ids are positional (see getGroupId and getChildId), so they are not declared stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		LogUtils.logObject(this, "isChildSelectable is invoke");
		// Every child is selectable, so child clicks are passed on to the list's listeners.
		return true;
	}

}
