/*
 * Shows the card information form under a back-arrow toolbar, with a confirm row whose clicks are
 * handled by CardConfirmClickListener, which is built with this activity.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.babilonm.app.R;

import rechargeui.CardConfirmClickListener;

public class CardInformationActivity extends AppCompatActivity {
    public RelativeLayout confirmLayout;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_card_information);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.back);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.card_information));
        }
        // findViewById works only after setContentView has inflated the layout, so this lookup
        // must stay below it. A missing confirmRL view would throw on the next line.
        confirmLayout = (RelativeLayout)findViewById(R.id.confirmRL);
        confirmLayout.setOnClickListener(new CardConfirmClickListener(this));
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow arrives as android.R.id.home and just closes this screen.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
