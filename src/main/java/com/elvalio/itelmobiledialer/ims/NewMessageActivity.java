/*
 * Hosts a NewMessageFragment in R.id.container, with the status bar painted color_primary_dark;
 * that color only takes effect because system bar backgrounds are enabled first.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

public class NewMessageActivity extends BaseActivity {
    public NewMessageFragment messageFragment;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getResources().getColor(R.color.color_primary_dark));
        setContentView(R.layout.activity_new_message);
        messageFragment = new NewMessageFragment();

        // Add messaging screen fragment; after recreation the fragment manager restores it
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is added only on first creation to avoid a duplicate. On recreation the
        // field points at the restored instance, and the one built above is dropped.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.container, messageFragment).commit();
        } else {
            messageFragment = (NewMessageFragment) fragmentManager.findFragmentById(R.id.container);
        }
    }
}
