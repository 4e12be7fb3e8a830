/*
 * Shows the voucher entry form: a back-arrow toolbar, serial and hidden number inputs, and a
 * confirm row whose clicks go to VoucherConfirmClickListener, built with this activity. This class
 * assigns only the view fields. serialNumberValue, hiddenNumberValue and progressDialog are never
 * set here and start as null.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Dialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.babilonm.app.R;

import rechargeui.VoucherConfirmClickListener;

public class VoucherActivity extends AppCompatActivity {

   public EditText serialNumberInput, hiddenNumberInput;
    public Dialog progressDialog;
    public String serialNumberValue, hiddenNumberValue;
   public RelativeLayout confirmLayout;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_voucher);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.back);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setTitle(getString(R.string.vouchers));
        }

        serialNumberInput=(EditText)findViewById(R.id.serial_number);
        // Both inputs are looked up after setContentView. The confirm listener is attached last,
        // so these fields are already set when it is created.
        hiddenNumberInput=(EditText)findViewById(R.id.hidden_number);
        confirmLayout = (RelativeLayout)findViewById(R.id.confirmRL);
        confirmLayout.setOnClickListener(new VoucherConfirmClickListener(this));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow arrives as android.R.id.home and closes the form.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
