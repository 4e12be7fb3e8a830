/*
 * Opens a WebView on the payment URL with JavaScript and built-in zoom enabled, and with
 * navigation handled by PaymentWebViewClient. The toolbar's up arrow acts like the back button.
 */
package com.elvalio.itelmobiledialer.recharge;

import rechargeui.PaymentWebViewClient;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.service.DialerService;

public class WebViewActivity extends AppCompatActivity {
    public WebView webView;
   /**
    * Copied once from DialerService.baseUrl in the static initializer when the class loads. A
    * later change to baseUrl is not seen unless paymentUrl is reassigned.
    */
   public static String paymentUrl;

    static {
        String baseUrl = DialerService.baseUrl;
        paymentUrl = baseUrl;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_s);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        webView=findViewById(R.id.webView);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting the client before loadUrl makes the first page load go through
        // PaymentWebViewClient as well.
        webView.setWebViewClient(new PaymentWebViewClient());
        webView.loadUrl(paymentUrl);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Calls the activity's own back handling rather than WebView.goBack, and returns true
            // so the item counts as handled.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
