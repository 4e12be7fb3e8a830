/*
 * Shows the chat settings layout; the only listener set here is ChatSettingsFinishClickListener on
 * the close icon.
 */
package com.elvalio.itelmobiledialer.account;

import android.os.Bundle;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/** Chat settings. */
public class ChatSettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_settings_layout);
        findViewById(R.id.ivClose).setOnClickListener(new ChatSettingsFinishClickListener(this));
    }
}
