/*
 * A folder browser. showDirectory fills paths and the adapter in step, so a tapped row's index is
 * also its index in paths, and FileItemClickListener reads paths by that index. currentPath,
 * selectedFile and the views are the state that the listener and the select button share. The
 * start folder comes from START_PATH, else the external storage root.
 */
package com.elvalio.itelmobiledialer.ims.fileImport;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import fileimport.FileItemClickListener;

/**
 * A file browser over the device storage: folders first, then files. A tap on a file returns its path
 * as RESULT_PATH (FileItemClickListener); with CAN_SELECT_DIR an opened folder can be chosen with the button.
 */
public class LocalFileImportActivity extends BaseActivity {
    /**
     * Parallel to the adapter's rows: row i shows the entry at paths.get(i), with the parent first
     * when one exists.
     */
    public final ArrayList<String> paths = new ArrayList<>();
    /**
     * Maps a folder path to the row to show when that folder is listed again. Here it is only
     * read.
     */
    public final HashMap<String, Integer> positionMap = new HashMap<>();
    public String currentPath;
    public boolean canSelectDir;
    /**
     * Read by the select button, which starts disabled.
     */
    public File selectedFile;
    public Button selectButton;
    public ListView list;
    public ArrayAdapter<String> adapter;
    public View selectedView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        canSelectDir = getIntent().getBooleanExtra("CAN_SELECT_DIR", false);
        list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new FileItemClickListener(this));
        selectButton = new Button(this);
        selectButton.setText(android.R.string.ok);
        selectButton.setEnabled(false);
        selectButton.setOnClickListener(v -> {
            // The result is the caller's own intent with RESULT_PATH added.
            setResult(RESULT_OK, getIntent().putExtra("RESULT_PATH", selectedFile.getPath()));
            finish();
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the list take all the space above the button.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(selectButton);
        setContentView(root);
        String start = getIntent().getStringExtra("START_PATH");
        // Without START_PATH the browser opens at the external storage root.
        showDirectory(start != null ? start : Environment.getExternalStorageDirectory().getPath());
    }

    /** Lists a folder; "../" leads to its parent, and a folder left before scrolls back to the entry that was opened. */
    public void showDirectory(String path) {
        currentPath = path;
        // Both lists are cleared together, so they stay the same length.
        paths.clear();
        adapter.clear();
        File dir = new File(path);
        // The root has no parent and so no "../" row. Its first row is then a real entry.
        if (dir.getParent() != null) {
            paths.add(dir.getParent());
            adapter.add("../");
        }
        // listFiles gives null for a folder that cannot be read or a path that is not a folder.
        // The list then holds only "../".
        File[] files = dir.listFiles();
        if (files != null) {
            // false sorts before true, so folders come first and each group is ordered by name,
            // for example "b/", "c/", "a.txt".
            Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName));
            for (File f : files) {
                paths.add(f.getPath());
                adapter.add(f.getName() + (f.isDirectory() ? "/" : ""));
            }
        }
        Integer position = positionMap.get(path);
        // A folder with no saved row opens at the top.
        list.setSelection(position == null ? 0 : position);
    }

    /**
     * Clears the selected state of the previous view and stores the new one. The new view's own
     * selected state is left unchanged.
     */
    public static void selectView(LocalFileImportActivity activity, View view) {
        if (activity.selectedView != null) activity.selectedView.setSelected(false);
        activity.selectedView = view;
    }
}
