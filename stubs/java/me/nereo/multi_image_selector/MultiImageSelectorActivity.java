// Stand-in for the MultiImageSelector library's picker screen (outside code not available): lists
// the jpg/jpeg/png files of the pictures folder and returns the chosen absolute paths.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** Single or multiple choice up to EXTRA_SELECT_COUNT; "完成" returns the checked files. */
public class MultiImageSelectorActivity extends Activity {

    private final ArrayList<String> paths = new ArrayList<String>();
    private ListView listView;
    private Button doneButton;
    private int count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        count = intent.getIntExtra(MultiImageSelector.EXTRA_SELECT_COUNT, 9);
        boolean single = intent.getIntExtra(MultiImageSelector.EXTRA_SELECT_MODE,
                MultiImageSelector.MODE_MULTI) == MultiImageSelector.MODE_SINGLE;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ArrayList<String> names = new ArrayList<String>();
        // Only image files lying directly in the public Pictures folder are listed, by file name
        // and without thumbnails. The library's picker instead queries the device's images through
        // MediaStore and shows them in a grid.
        File[] files = picturesDir().listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                String n = f.getName().toLowerCase(Locale.US);
                if (f.isFile() && (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png"))) {
                    paths.add(f.getAbsolutePath());
                    names.add(f.getName());
                }
            }
        }
        listView = new ListView(this);
        listView.setId(android.R.id.list);
        listView.setChoiceMode(single ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, single
                ? android.R.layout.simple_list_item_single_choice
                : android.R.layout.simple_list_item_multiple_choice, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listView.getCheckedItemCount() > count) {
                    listView.setItemChecked(position, false);
                    Toast.makeText(MultiImageSelectorActivity.this, "最多选择" + count + "张",
                            Toast.LENGTH_SHORT).show();
                }
                doneButton.setEnabled(listView.getCheckedItemCount() > 0);
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        doneButton = new Button(this);
        doneButton.setId(android.R.id.button1);
        doneButton.setText("完成");
        doneButton.setEnabled(false);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<String> chosen = new ArrayList<String>();
                for (int i = 0; i < paths.size(); i++) {
                    if (listView.isItemChecked(i)) {
                        chosen.add(paths.get(i));
                    }
                }
                finishWith(chosen);
            }
        });
        root.addView(doneButton);
        setContentView(root);
    }

    private static File picturesDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    private void finishWith(ArrayList<String> chosen) {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(MultiImageSelector.EXTRA_RESULT, chosen));
        finish();
    }
}
