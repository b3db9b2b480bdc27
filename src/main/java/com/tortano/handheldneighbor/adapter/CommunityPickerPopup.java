/*
 * Runs a drop-down form where the user picks a community, then a building in it, then a unit in
 * that building, adds a name and a remark, and submits them. Each pick starts the next server
 * request: loadCommunities when the form opens, loadBuildings after a community click and
 * loadUnits after a building click. Every reply goes through handleResponse, which stores parallel
 * id and name lists in the shared fields and posts a code to handler. handler then wires the
 * matching list with its SuggestionAdapter, filter watcher and select listener. submit maps the
 * typed names back to ids through those same lists.
 */
package com.tortano.handheldneighbor.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blzx.luoanda.R;
import com.tortano.handheldneighbor.activity.MainActivity;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.util.HttpUtils;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for whatever view opens the form, and each click builds a fresh
 * popup.
 */
public class CommunityPickerPopup implements View.OnClickListener {
    private EditText communityEdit;
    private ListView communityList;
    private EditText buildEdit;
    private ListView buildList;
    private EditText unitEdit;
    private ListView unitList;
    private EditText nameEdit;
    private EditText remarkEdit;
    private TextView submitView;
    public MainActivity activity;


    /**
     * Each names list pairs index by index with its ids list. handleResponse replaces both lists
     * as a whole, the item listeners read them by position, and findIdByName reads them by name.
     */
    ArrayList<String> communityNames;
    ArrayList<String> communityIds;
    ArrayList<String> buildIds;
    ArrayList<String> buildNames;
    ArrayList<String> unitIds;
    ArrayList<String> unitNames;

    /**
     * One instance is made per level. requestKey is compared with the method string resources to
     * decide which level was picked. The position it receives is an index into the full names
     * list, because SuggestionAdapter keeps filtered-out rows in place instead of dropping them.
     */
    public class ItemSelectListener implements AdapterView.OnItemClickListener {

        ArrayList<String> ids;
        ArrayList<String> names;
        String requestKey;

        public ItemSelectListener(ArrayList<String> ids, ArrayList<String> names,String requestKey) {
            this.ids = ids;
            this.names = names;
            this.requestKey = requestKey;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The picked list is hidden, and ListFocusListener shows it again when its field
            // regains focus.
            parent.setVisibility(View.GONE);
            if(this.requestKey.equals(activity.getString(R.string.get_community_list))){
                communityEdit.setText(communityNames.get(position));
                // The building and unit picked under another community no longer hold.
                buildEdit.setText("");
                unitEdit.setText("");
                unitList.setAdapter(null);
                unitIds = null;
                unitNames = null;
                // position is also the index into communityIds, so the building request asks for
                // the community that was picked.
                loadBuildings(activity, position);
            }else if(this.requestKey.equals(activity.getString(R.string.get_builds_list))){
                buildEdit.setText(buildNames.get(position));
                // The same index rule applies here: position selects the building id used by the
                // unit request.
                loadUnits(activity,position);
            }else if(this.requestKey.equals(activity.getString(R.string.get_units_list))){
                unitEdit.setText(unitNames.get(position));
            }
        }
    }

    /**
     * Ties a suggestion list's visibility to its field's focus, so only the list of the field
     * being edited is shown.
     */
    public class ListFocusListener implements View.OnFocusChangeListener {
        ListView listView;

        public ListFocusListener(ListView listView) {
            this.listView = listView;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus){
                listView.setVisibility(View.VISIBLE);
            }else {
                listView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws the list after every edit so that SuggestionAdapter.getView re-reads the field and
     * applies its prefix filter again. It takes the adapter from the list at construction, so it
     * must be created after setAdapter, which is the order handler uses.
     */
    public class ListFilterWatcher implements TextWatcher{
        BaseAdapter adapter;
        ListView listView;

        public ListFilterWatcher(ListView listView) {
            this.adapter = (BaseAdapter)listView.getAdapter();
            this.listView = listView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the names of one level and filters them by the text in filterInput. The count never
     * changes: rows that don't match are shrunk to 1 pixel high rather than removed, so row
     * positions stay equal to indexes into the names and ids lists.
     */
    public class SuggestionAdapter extends BaseAdapter {

        public EditText filterInput;

        public ArrayList<String> items;

        public SuggestionAdapter(ArrayList<String> items,EditText filterInput) {
            this.items = items;
            this.filterInput = filterInput;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.item_community, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The match is a case-sensitive prefix test on the trimmed input. Example: with items
            // ["Park A", "Hill B"] and input "Hill", row 0 gets a height of 1 and row 1 its normal
            // height. An empty or all-space input shows every row.
            String content = filterInput.getText().toString().trim();
            if(!"".equals(content) && content!=null){
                if(items.get(position).startsWith(content)){
                    holder.root.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
                }else {
                    holder.root.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,1));
                }
            }else {
                holder.root.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
            }
            holder.nameView.setText(items.get(position));

            return convertView;
        }

        /**
         * Caches the name view lookup for a recycled row.
         */
        public class ViewHolder {

            /** 根view */
            public View root;
            public TextView nameView;

            public ViewHolder(View root) {
                super();
                this.root = root;
                nameView = (TextView) root.findViewById(R.id.tv_com_name);


            }
        }
    }

    /**
     * Only stores the activity, and no views exist until the first click reaches showPopup. The
     * handler field is created along with this object, bound to the looper of the thread that runs
     * this constructor.
     */
    public CommunityPickerPopup(MainActivity mainActivity) {
        this.activity = mainActivity;
    }




    private View popupView;
    private PopupWindow popupWindow;

    /**
     * Returns the id at the index of the exact, case-sensitive match for name. It returns null
     * when nothing matches or when either list is null or empty. The loop does not stop at the
     * first hit, so with duplicate names the last match wins: names ["A","B","A"] with ids
     * ["1","2","3"] give "3" for "A".
     */
    private String findIdByName(String name,ArrayList<String> names , ArrayList<String> ids){
        if(names==null||ids==null || names.size()<=0||ids.size()<=0){
            return null;
        }
        int index = -1;
        for (int i=0;i<names.size();i++){
            if (name.equals(names.get(i))){
                index = i;
            }
        }
       String id = index==-1?null:ids.get(index);
        return id;

    }

    /**
     * Checks the form and sends it. Empty location fields are caught first, then an empty name,
     * and only then are the typed texts looked up. Text that matches no loaded name, for example
     * text typed rather than picked from the list, gives a null id and the cannot-find toast.
     */
    private void submit(){

        String community = communityEdit.getText().toString().trim();
        String build = buildEdit.getText().toString().trim();
        String unit = unitEdit.getText().toString().trim();
        String name = nameEdit.getText().toString().trim();
        String remark = remarkEdit.getText().toString().trim();

        // The remark may be empty, but the three location fields may not.
        if(TextUtils.isEmpty(community)||TextUtils.isEmpty(build)||TextUtils.isEmpty(unit)){
            ToastUtils.getInstance(activity).showToast(activity.getString(R.string.build_info_is_incomplete));
            return;
        }

        if("".equals(name)){
            ToastUtils.getInstance(activity).showToast(activity.getString(R.string.please_input_really));
            return;
        }

        String communityId = findIdByName(community,communityNames,communityIds);
        String buildId = findIdByName(build,buildNames,buildIds);
        String unitId = findIdByName(unit,unitNames,unitIds);

        if(communityId==null || buildId==null || unitId==null){
            ToastUtils.getInstance(activity).showToast(activity.getString(R.string.cannot_find_build_id));
            return;
        }


        // The request receives this handler. In handler, 165 shows the success toast and dismisses
        // the popup, and 166 shows msg.obj.
        ServerApi.submitCommunity(activity,name,remark,communityId,buildId,unitId,handler);

    }

    /**
     * Builds a new form on every call and reassigns every view field to it. The popup drops down
     * below activity.titleBar.
     */
    private void showPopup(View v) {
        popupView = View.inflate(activity, R.layout.pop_community_show, null);
        communityEdit = (EditText) popupView.findViewById(R.id.et_community);
        communityList = (ListView) popupView.findViewById(R.id.lv_all_community);
        // Each field shows its own list only while it has focus.
        communityEdit.setOnFocusChangeListener(new ListFocusListener(communityList));

        buildEdit = (EditText) popupView.findViewById(R.id.et_builds);
        buildList = (ListView) popupView.findViewById(R.id.lv_builds);
        buildEdit.setOnFocusChangeListener(new ListFocusListener(buildList));

        unitEdit = (EditText) popupView.findViewById(R.id.et_units);
        unitList = (ListView) popupView.findViewById(R.id.lv_units);
        unitEdit.setOnFocusChangeListener(new ListFocusListener(unitList));

        nameEdit = (EditText) popupView.findViewById(R.id.et_name);
        remarkEdit = (EditText) popupView.findViewById(R.id.et_remark);
        submitView = (TextView) popupView.findViewById(R.id.tv_submit);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        //最后一个参数为true表示可获取焦点，为false时inputMethod无法弹出
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        //点击屏幕其他区域时，PopupWindow消失
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.transparent)));//不设置背景时,点击外部无法消失
        popupWindow.showAsDropDown(activity.titleBar);

        // Loading starts only after the views exist, because handler writes into communityEdit and
        // communityList when the reply arrives.
        loadCommunities(activity);


    }

    /**
     * Posts the community-list request to the base URL, with parameters from
     * ServerApi.buildUserParams keyed by the get_community_list string. A connection failure
     * becomes code 160 carrying the connection-failure text. Any reply goes to handleResponse with
     * the same method string.
     */
    public void loadCommunities(final Context context){
        JSONObject params = ServerApi.buildUserParams(context, context.getString(R.string.get_community_list));

        HttpUtils.postJson(context.getString(R.string.baseurl), params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = Message.obtain();
                message.what = 160;
                message.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(response,activity.getString(R.string.get_community_list));
            }
        });
    }


    /**
     * Follows the same pattern as loadCommunities, adding communityid from communityIds at the
     * picked position; failures use code 162. communityIds must still hold the list the position
     * came from. A JSONException from put is only printed, and the request is sent anyway.
     */
    public void loadBuildings(final Context context, int postion) {
        JSONObject params = ServerApi.buildUserParams(context,context.getString(R.string.get_builds_list));

        try {
            params.put("communityid",communityIds.get(postion));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = Message.obtain();
                message.what = 162;
                message.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(message);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(response,activity.getString(R.string.get_builds_list));
            }
        });
    }

    /**
     * Turns a reply into stored lists plus a handler code, with method deciding which of the three
     * levels it belongs to. It touches no views and leaves all view work to handler. An expired
     * login ends silently, and a non-"0" err_code sends that level's failure code with err_msg.
     * Only a successful reply reaches bizobj.
     */
    public void handleResponse(Response response,String method){
                Message message = Message.obtain();

            try {
                JSONObject jsonObject = new JSONObject(response.body().string());
                LogUtils.logObject(this,jsonObject.toString());
                JSONObject status = jsonObject.getJSONObject("status");
                boolean expired =  ServerApi.checkLoginExpired(activity,status);
                if(expired){
                    return;
                }
                if(!"0".equals(status.getString("err_code"))){
                    // These are the same failure codes the onFailure callbacks send (160
                    // community, 162 building, 164 unit), so handler shows both kinds of error the
                    // same way.
                    if(method.equals(activity.getString(R.string.get_community_list))){
                        message.what = 160;
                    }else if(method.equals(activity.getString(R.string.get_builds_list))){
                        message.what = 162;
                    }else if(method.equals(activity.getString(R.string.get_units_list))){
                        message.what = 164;
                    }
                    message.obj = status.getString("err_msg");
                    handler.sendMessage(message);
                    return;
                }
                JSONArray array = jsonObject.getJSONArray("bizobj");
                if(array==null){
                    return;
                }

                // Each bizobj entry must have both id and name. The two lists are filled in step,
                // so index i refers to one entry: [{id:"7",name:"North"}] gives ids ["7"] and
                // names ["North"].
                ArrayList<String> infoIds = new ArrayList<String>();
                ArrayList<String> infoNames = new ArrayList<String>();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    infoIds.add(object.getString("id"));
                    infoNames.add(object.getString("name"));
                }
                // The fresh lists replace the fields before the success code (159, 161 or 163) is
                // posted, so handler reads the new data.
                if(method.equals(activity.getString(R.string.get_community_list))){
                    communityNames = infoNames;
                    communityIds = infoIds;
                    handler.sendEmptyMessage(159);
                }else if(method.equals(activity.getString(R.string.get_builds_list))){
                    buildIds = infoIds;
                    buildNames = infoNames;
                    handler.sendEmptyMessage(161);

                }else if(method.equals(activity.getString(R.string.get_units_list))){

                    unitIds = infoIds;
                    unitNames = infoNames;

                    handler.sendEmptyMessage(163);

                }

            } catch (JSONException e) {
                // A parse or read error is only printed and no code is posted, so the form shows
                // no message.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

    }

    /**
     * Follows the same pattern, adding cbuildingid from buildIds at the picked position; failures
     * use code 164.
     */
    public void loadUnits(final Context context, int position) {
        JSONObject params = ServerApi.buildUserParams(context, context.getString(R.string.get_units_list));

        try {
            params.put("cbuildingid", buildIds.get(position));
            LogUtils.logObject(this, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpUtils.postJson(context.getString(R.string.baseurl), params.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = Message.obtain();
                message.what = 164;
                message.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(response,activity.getString(R.string.get_units_list));
            }
        });
    }

    @Override
    public void onClick(View v) {
        showPopup(v);
    }

    /**
     * Does all view updates for the form. Codes 159, 161 and 163 each bind one level in order:
     * show the list, set a new SuggestionAdapter over the stored names, add the filter watcher
     * (which reads that adapter, so it must come after setAdapter), then add a select listener. An
     * empty list is still bound but also shows a toast. The even codes show msg.obj as a toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 159:
                    communityEdit.setFocusable(true);
                    communityList.setVisibility(View.VISIBLE);
                    communityList.setAdapter(new SuggestionAdapter(communityNames,communityEdit));
                    communityEdit.addTextChangedListener(new ListFilterWatcher(communityList));
                    communityList.setOnItemClickListener(new ItemSelectListener(communityIds,communityNames,activity.getString(R.string.get_community_list)));
                    if(communityNames.size()<=0){
                        ToastUtils.getInstance(activity).showToast(activity.getString(R.string.community_list_emtry));
                    }
                    break;
                case 160:
                    ToastUtils.getInstance(activity).showToast(msg.obj.toString());
                    break;
                case 161:
                    buildList.setVisibility(View.VISIBLE);
                    buildList.setAdapter(new SuggestionAdapter(buildNames,buildEdit));
                    buildEdit.addTextChangedListener(new ListFilterWatcher(buildList));
                    buildList.setOnItemClickListener(new ItemSelectListener(buildIds,buildNames,activity.getString(R.string.get_builds_list)));
                    if(buildNames.size()<=0){
                        ToastUtils.getInstance(activity).showToast(activity.getString(R.string.builds_list_emtry));
                    }
                    break;
                case 162:
                    ToastUtils.getInstance(activity).showToast(msg.obj.toString());
                    break;
                case 163:
                    unitList.setVisibility(View.VISIBLE);
                    unitList.setAdapter(new SuggestionAdapter(unitNames,unitEdit));
                    unitEdit.addTextChangedListener(new ListFilterWatcher(unitList));
                    unitList.setOnItemClickListener(new ItemSelectListener(unitIds,unitNames,activity.getString(R.string.get_units_list)));
                    if(unitNames.size()<=0){
                        ToastUtils.getInstance(activity).showToast(activity.getString(R.string.unit_list_emtry));
                    }
                    break;
                case 164:
                    ToastUtils.getInstance(activity).showToast(msg.obj.toString());
                    break;

                case 165:
                    ToastUtils.getInstance(activity).showToast(activity.getString(R.string.submit_community_request));
                    popupWindow.dismiss();
                    break;
                case 166:
                    ToastUtils.getInstance(activity).showToast(msg.obj.toString());
                    break;

            }
        }
    };

}
