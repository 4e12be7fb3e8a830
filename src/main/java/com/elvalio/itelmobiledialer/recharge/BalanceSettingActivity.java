/*
 * Shows the balance menu: a toolbar with a back arrow and four tappable rows, each opening its own
 * recharge or report activity. onCreate binds the rows and registers the activity itself as their
 * shared click listener. onClick picks the target activity by view id. The home arrow finishes the
 * activity, returning to the previous screen.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.babilonm.app.R;

public class BalanceSettingActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * These rows are bound in onCreate and stay null until it has run.
     */
    public RelativeLayout paypalLayout, cardLayout, voucherLayout,reportLayout;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_balance_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar may return null, so the title and up arrow are configured only when
        // a bar exists.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.back);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.balance));
        }

        paypalLayout = findViewById(R.id.paypalLayout);
        cardLayout = (RelativeLayout) findViewById(R.id.cardLayout);
        voucherLayout = (RelativeLayout) findViewById(R.id.voucherLayout);
        reportLayout = (RelativeLayout) findViewById(R.id.reportLayout);

        paypalLayout.setOnClickListener(this);
        cardLayout.setOnClickListener(this);
        voucherLayout.setOnClickListener(this);
        reportLayout.setOnClickListener(this);
    }
    @Override
    public void onClick(View view) {
        Intent intent;
        // Ids not listed here fall through without starting anything. A new row needs both a case
        // here and a setOnClickListener call in onCreate.
        switch (view.getId()) {
            case R.id.paypalLayout:
                intent = new Intent(this, PaypalActivity.class);
                startActivity(intent);
                break;
            case R.id.cardLayout:
                intent = new Intent(this, RechargeCardActivity.class);
                startActivity(intent);
                break;
            case R.id.voucherLayout:
                intent = new Intent(this, VoucherActivity.class);
                startActivity(intent);
                break;
            case R.id.reportLayout:
                intent = new Intent(this, ReportActivity.class);
                startActivity(intent);
                break;
        }
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        // Home is not consumed here: after finish() the item is still passed to the superclass,
        // and its result is returned.
        return super.onOptionsItemSelected(item);
    }
}
