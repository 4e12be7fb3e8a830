/*
 * Lists the recharge amounts from the amountList_array string resource in a ListView through
 * PayPalAdapter, under a back-arrow toolbar titled from the paypal string. No item click listener
 * is attached in this class.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.babilonm.app.R;

import app.ui.adapter.PayPalAdapter;

import java.util.Arrays;
import java.util.List;

public class PaypalActivity extends AppCompatActivity {

    public List<String> amountList;
    public PayPalAdapter amountAdapter;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_paypal);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.back);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.paypal));
        }

        // Arrays.asList returns a fixed-size list backed by the resource array, so adding or
        // removing amounts would throw UnsupportedOperationException. Rows appear in the
        // resource's order.
        amountList= Arrays.asList(getResources().getStringArray(R.array.amountList_array));
        amountAdapter= new PayPalAdapter(this, getLayoutInflater(), amountList);

        ListView listView = findViewById(R.id.listValue);
        listView.setAdapter(amountAdapter);

    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The up arrow arrives as android.R.id.home and closes the screen.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
