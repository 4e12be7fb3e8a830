/*
 * Shows each drawable in BACKGROUNDS as a grid tile; a tap stores that drawable's id under the key
 * built from the caller's extra, broadcasts the change on the local bus and closes the screen.
 */
package com.elvalio.itelmobiledialer.account;

import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.prefs.Prefs;
import broadcast.LocalBroadcaster;

/**
 * The chat backgrounds the app holds. The pick is stored under "<KEY_CHAT_BACKGROUND_PICK_FOR>_chat_background",
 * where MessageFragment.updateBackground reads it, and an open chat is told to redraw.
 */
public class ChatBackgroundSelectionActivity extends BaseActivity {

    /**
     * A tile's grid position is its index here, so the order of this array is the order on screen.
     */
    public static final int[] BACKGROUNDS = {R.drawable.bg_one, R.drawable.bg_two};

    public GridView backgroundList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_background_selection);
        setTitle(R.string.chat_background);
        String pickFor = getIntent().getStringExtra("KEY_CHAT_BACKGROUND_PICK_FOR");

        List<Map<String, Integer>> rows = new ArrayList<>();
        for (int background : BACKGROUNDS) {
            // Each row maps the single key "background" to a drawable id, which SimpleAdapter
            // shows in ivChatBackground.
            rows.add(Collections.singletonMap("background", background));
        }
        backgroundList = findViewById(R.id.backgroundList);
        backgroundList.setAdapter(new SimpleAdapter(this, rows, R.layout.chat_background_item,
                new String[]{"background"}, new int[]{R.id.ivChatBackground}));
        backgroundList.setOnItemClickListener((parent, view, position, id) -> {
            Prefs.putInt(pickFor + "_chat_background", BACKGROUNDS[position]);
            // The broadcast goes out before finish, so an open chat hears of the pick as this
            // screen closes.
            LocalBroadcaster.getInstance(this).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.messageintent")
                    .putExtra("TYPE_CHAT_BACKGROUND_CHANGED", true));
            finish();
        });
    }
}
