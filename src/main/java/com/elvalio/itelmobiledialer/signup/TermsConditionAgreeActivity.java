/*
 * Shows the terms agreement screen, where the quoted part of a string resource becomes a link
 * handled by TermsLinkSpan. Accepting stores a preference flag and opens SignupActivity.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.prefs.UserPrefs;
import app.locale.LocaleHelper;

import com.babilonm.app.R;

import signup.callbacks.TermsLinkSpan;

public class TermsConditionAgreeActivity extends AppCompatActivity {

    public static final int DEFAULT_CODE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.applyLanguage(getApplicationContext());
        setContentView(R.layout.terms_condition_agree_layout);

        TextView tvReadTheTerm = findViewById(R.id.tvReadTheTerms);
        String readTheTerms = getString(R.string.readTheTerms);
        // the quoted part of the text becomes the clickable link
        int indexTermsTextStart = readTheTerms.indexOf('\"');
        // Adding 1 makes the span include the closing quote. For "Read the \"Terms\"", the quotes
        // are at 9 and 15, so the span covers 9 to 16. The text must contain a quote, because
        // indexOf's -1 as a span start makes setSpan throw.
        int indexTermsTextEnd = readTheTerms.lastIndexOf('\"') + 1;

        SpannableString spannableString = new SpannableString(readTheTerms);
        ClickableSpan termsCondition = new TermsLinkSpan(TermsConditionAgreeActivity.this);
        spannableString.setSpan(termsCondition, indexTermsTextStart, indexTermsTextEnd, 0);
        tvReadTheTerm.setLinksClickable(true);
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        tvReadTheTerm.setMovementMethod(LinkMovementMethod.getInstance());
        tvReadTheTerm.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    /**
     * Acceptance is saved only when UserPrefs.prefs is loaded. SignupActivity starts with
     * CLEAR_TOP, and this activity is not finished.
     */
    public void acceptTermsAndCondition(View view) {

        SharedPreferences preferences = UserPrefs.prefs;
        if (preferences != null) {
            // apply writes the flag in the background; reads of the same preferences object see it
            // at once.
            preferences.edit().putBoolean("KEY_ACCEPT_TERMS_AND_CONDITION", true).apply();
        }
        Intent intent = new Intent(TermsConditionAgreeActivity.this, SignupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
