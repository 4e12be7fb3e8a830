/*
 * Shows a legal page in a WebView, chosen by the Serializable "type" extra and falling back to
 * TERMS_AND_SERVICE when the extra is absent. onCreate fills the map from type to URL, then loads
 * the chosen entry into a WebView. The close icon finishes the activity, and the next text is
 * hidden.
 */
package com.elvalio.itelmobiledialer.signup;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.babilonm.app.R;

import signup.callbacks.EmptyPageFinishedWebViewClient;

import java.util.HashMap;

/**
 * TermsAndConditionsEulaPrivacyPolicyActivity is for the WebView. It opens before sign-up, so it
 * is no BaseActivity (that one finishes when no credentials are stored).
 */
public class TermsAndConditionsEulaPrivacyPolicyActivity extends AppCompatActivity {

    public TextView nextTextView;
    public ImageView closeButton;
    public WebView webView;
    /**
     * Only TERMS_AND_SERVICE is put into the map, so a lookup for any other key would return null.
     */
    public HashMap<Type, String> urlsByType = new HashMap<Type, String>(3);
    public Type selectedType = Type.TERMS_AND_SERVICE;

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_terms_and_conditions_eula_and_privacy_policy);

        // getSerializableExtra returns null when the extra is missing, which the check below
        // covers.
        selectedType = (Type) getIntent().getSerializableExtra("type");

        if(selectedType == null) {
            selectedType = Type.TERMS_AND_SERVICE;
        }

        nextTextView = findViewById(R.id.tvNext);
        closeButton = findViewById(R.id.ivBack);
        webView = findViewById(R.id.webView);

        urlsByType.put(Type.TERMS_AND_SERVICE, "https://operator.example/terms/");

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nextTextView.setVisibility(View.GONE);

        String url = urlsByType.get(selectedType);

        // Wide viewport together with overview mode zooms the page out so it first fits the screen
        // width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // With a WebViewClient set, links inside the page load in this WebView rather than in an
        // external browser.
        webView.setWebViewClient(new EmptyPageFinishedWebViewClient());
        webView.loadUrl(url);
    }

    public enum Type {
        TERMS_AND_SERVICE
    }
}
