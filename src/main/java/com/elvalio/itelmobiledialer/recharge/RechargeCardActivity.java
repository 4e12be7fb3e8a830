/*
 * Shows the same amount list as the PaypalActivity screen, read from amountList_array and drawn
 * through PayPalAdapter. It also attaches AmountItemClickListener, built with this activity, so
 * choosing an amount is handled by that listener. The list view is kept in a field.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.babilonm.app.R;

import rechargeui.AmountItemClickListener;

import app.ui.adapter.PayPalAdapter;

import java.util.Arrays;
import java.util.List;

public class RechargeCardActivity extends AppCompatActivity {
    public List<String> amountList;
    public PayPalAdapter amountAdapter;
    public ListView amountListView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_card);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.back);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.recharge_card));
        }

        // Arrays.asList gives a fixed-size list. The amounts follow the resource array's order.
        amountList= Arrays.asList(getResources().getStringArray(R.array.amountList_array));
        amountAdapter= new PayPalAdapter(this, getLayoutInflater(), amountList);

        amountListView= (ListView) findViewById(R.id.listValue);
        amountListView.setAdapter(amountAdapter);
        // The listener receives this activity and is attached only after the adapter, so the rows
        // exist before any selection can be handled.
        amountListView.setOnItemClickListener(new AmountItemClickListener(this));
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
