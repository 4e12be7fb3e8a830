/*
 * Shows a notification message in a dialog with a title and content, whose two buttons both just
 * close it. onCreate binds the views, parses the optional "additionalData" extra as JSON, and
 * passes the "message" extra to showMessage. showMessage can take a title and a launch URL from
 * that JSON. When a URL is present, the message gets a closing sentence and its last "link" word
 * becomes a clickable link built by LaunchUrlTransformFilter.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.babilonm.app.R;

import dialoghelpers.LaunchUrlTransformFilter;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomDialogActivity extends Activity {

    /**
     * This default title stays when the JSON has no "title" key or when parsing fails.
     */
    public String title = "Notification";
    public String message;
    public TextView titleView;
    public TextView contentView;

    public JSONObject additionalData = null;

    public Button cancelButton, okButton;

    /**
     * Must run after onCreate has bound titleView and contentView, because it writes to both.
     */
    public final void showMessage(String message, JSONObject meta)
    {
        this.message = message;
        String launchURL = null;

        if(meta != null)
            try {
                //check title
                if(meta.has("title"))
                    title   = meta.getString("title");
                if(meta.has("launchURL"))
                {
                    launchURL    = meta.getString("launchURL");
                    // The added sentence makes the text end in the word that gets linked. For
                    // example, "Update ready." becomes "Update ready. Please visit this link.",
                    // and "Update ready" gets a period first.
                    if(message.endsWith("."))
                        this.message = message + " Please visit this link.";
                    else
                        this.message = message + ". Please visit this link.";
                }
            }
            catch (JSONException e) {
                // A JSON error replaces the whole message, but any title read before the failure
                // stays.
                this.message = "JSON Error";
            }

        contentView.setText(this.message);
        titleView.setText(title);

        // Turn the last "link" in the text into a link to launchURL
        if(launchURL != null)
            Linkify.addLinks(contentView, Pattern.compile("link(?!.*link)"), null, null, new LaunchUrlTransformFilter(launchURL));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_dialog);

        // Both buttons only close the dialog.
        cancelButton = findViewById(R.id.cancel_button);
        okButton = findViewById(R.id.ok_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        titleView   = findViewById(R.id.dialog_title);
        contentView = findViewById(R.id.dialog_content);

        try {
            if(getIntent().hasExtra("additionalData"))
                additionalData = new JSONObject(getIntent().getStringExtra("additionalData"));

            String message      = getIntent().getStringExtra("message").toString();

            boolean isActive    = getIntent().getBooleanExtra("isActive", false);

            showMessage(message, additionalData);

        } catch (JSONException e) {
            // Invalid additionalData JSON skips showMessage, so the default title and "JSON Error"
            // are shown instead.
            titleView.setText(title);
            contentView.setText("JSON Error");
        }
    }
}
