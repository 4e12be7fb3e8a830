/*
 * Shows a help web page in a full-screen activity while a non-cancelable dialog plays a two-square
 * loading animation. onCreate builds the layout, starts the dialog and then points the WebView at
 * an address taken from the "help_url" preference or, failing that, a string resource. The dialog
 * is stored in a field so other code can reach it: LoadingWebViewClient receives the activity, and
 * onDestroy dismisses the dialog if it is still showing.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import app.dialer.listeners.LoadingWebViewClient;

import app.ui.RepeatAnimationListener;
import app.ui.RestartAnimationListener;

public class SupportActivity extends BaseActivity {

    public ImageView backButton;
    public WebView webView;
    public Dialog loaderDialog = null;

    /**
     * The on-screen back arrow calls this too, so both routes close the activity the same way.
     */
    @Override
    public final void onBackPressed() {

        super.onBackPressed();
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_terms_and_conditions_eula_and_privacy_policy);

        RelativeLayout top = findViewById(R.id.topBar);
        top.setBackgroundColor(getResources().getColor(R.color.color_primary_light));
        TextView title = findViewById(R.id.tvNext);
        title.setVisibility(View.GONE);


        backButton = findViewById(R.id.ivBack);

        backButton.setImageResource(R.drawable.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        webView = findViewById(R.id.webView);

        int d1 = getResources().getDimensionPixelSize(R.dimen.loaderSize);
        int d2 = getResources().getDimensionPixelSize(R.dimen.standard_16);

        // Both differences have the same size and opposite signs; say loaderSize is 60px and
        // standard_16 is 20px, then positiveDifference is 40 and negativeDifference is -40.
        int negativeDifference = d2 - d1;
        int positiveDifference = d1 - d2;

        // This local hides the field of the same name until it is copied into the field below.
        final Dialog loaderDialog = new Dialog(this, android.R.style.Theme_Translucent);// creating custom dialog
        loaderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loaderDialog.setContentView(R.layout.app_common_loader_layout_for_dialog);

        // two squares that scale and move around each other as a loading indicator
        View sqOne = loaderDialog.findViewById(R.id.sqOne);
        View sqTwo = loaderDialog.findViewById(R.id.sqTwo);

        // Each square's cycle is four 500 ms phases starting at 0, 500, 1000 and 1500 ms, so one
        // pass lasts 2000 ms. Each shrink to 0.5 is followed by a scale of 2.0, so the scale
        // factors cancel in pairs.
        Animation sqOneShrink1 = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f);
        sqOneShrink1.setDuration(500);
        Animation sqOneScaleup = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f);
        sqOneScaleup.setDuration(500);
        sqOneScaleup.setStartOffset(500);
        Animation sqOneShrink2 = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f);
        sqOneShrink2.setDuration(500);
        sqOneShrink2.setStartOffset(1000);
        Animation sqOneScaleDown = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f);
        sqOneScaleDown.setDuration(500);
        sqOneScaleDown.setStartOffset(1500);

        AnimationSet animationSetOne = new AnimationSet(true);
        animationSetOne.addAnimation(sqOneShrink1);
        animationSetOne.addAnimation(sqOneScaleup);
        animationSetOne.addAnimation(sqOneShrink2);
        animationSetOne.addAnimation(sqOneScaleDown);

        // Along each axis the square moves by positiveDifference and later by negativeDifference,
        // so the offsets cancel over the cycle.
        Animation sqOneLeftRight1 = new TranslateAnimation(0.0f, (float) positiveDifference, 0.0f, 0.0f);
        sqOneLeftRight1.setDuration(500);
        Animation sqOneUpDown1 = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) positiveDifference);
        sqOneUpDown1.setDuration(500);
        sqOneUpDown1.setStartOffset(500);
        Animation sqOneLeftRight2 = new TranslateAnimation(0.0f, (float) negativeDifference, 0.0f, 0.0f);
        sqOneLeftRight2.setDuration(500);
        sqOneLeftRight2.setStartOffset(1000);
        Animation sqOneUpDown2 = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) negativeDifference);
        sqOneUpDown2.setDuration(500);
        sqOneUpDown2.setStartOffset(1500);
        // The listener sits on the last phase, which ends at 2000 ms, when the whole set is done.
        sqOneUpDown2.setAnimationListener(new RepeatAnimationListener(animationSetOne));

        animationSetOne.addAnimation(sqOneLeftRight1);
        animationSetOne.addAnimation(sqOneUpDown1);
        animationSetOne.addAnimation(sqOneLeftRight2);
        animationSetOne.addAnimation(sqOneUpDown2);

        // The second set reuses the first set's four scale animations.
        AnimationSet animationSetTwo = new AnimationSet(true);
        animationSetTwo.addAnimation(sqOneShrink1);
        animationSetTwo.addAnimation(sqOneScaleup);
        animationSetTwo.addAnimation(sqOneShrink2);
        animationSetTwo.addAnimation(sqOneScaleDown);

        // These moves use the opposite signs to the first square, so the two squares move in
        // mirror image.
        Animation sqOneLeftRight1_2 = new TranslateAnimation(0.0f, (float) negativeDifference, 0.0f, 0.0f);
        sqOneLeftRight1_2.setDuration(500);
        Animation sqOneUpDown1_2 = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) negativeDifference);
        sqOneUpDown1_2.setDuration(500);
        sqOneUpDown1_2.setStartOffset(500);
        Animation sqOneLeftRight2_2 = new TranslateAnimation(0.0f, (float) positiveDifference, 0.0f, 0.0f);
        sqOneLeftRight2_2.setDuration(500);
        sqOneLeftRight2_2.setStartOffset(1000);
        Animation sqOneUpDown2_2 = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) positiveDifference);
        sqOneUpDown2_2.setDuration(500);
        sqOneUpDown2_2.setStartOffset(1500);
        sqOneUpDown2_2.setAnimationListener(new RestartAnimationListener(animationSetTwo));

        animationSetTwo.addAnimation(sqOneLeftRight1_2);
        animationSetTwo.addAnimation(sqOneUpDown1_2);
        animationSetTwo.addAnimation(sqOneLeftRight2_2);
        animationSetTwo.addAnimation(sqOneUpDown2_2);

        sqOne.startAnimation(animationSetOne);
        sqTwo.startAnimation(animationSetTwo);

        // The user cannot close the loader with the back key or by tapping outside. It goes away
        // only when some code dismisses it.
        loaderDialog.setCancelable(false);
        loaderDialog.setCanceledOnTouchOutside(false);
        loaderDialog.show();

        // Kept so onDestroy can still find the dialog after onCreate returns.
        this.loaderDialog = loaderDialog;


        // Together these settings make the page use a wide viewport and start zoomed out to fit
        // the screen width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.setWebViewClient(new LoadingWebViewClient(this));
        // The help page address: "help_url" in the MobileDialer preferences, else the resource.
        webView.loadUrl(getSharedPreferences("MobileDialer", MODE_PRIVATE).getString("help_url", getString(R.string.help_url)));

    }

    @Override
    public void onDestroy() {
        // Dismissing a dialog that is still showing before the activity is destroyed avoids
        // Android's leaked-window error. The checks skip the call when there is no dialog or it is
        // already hidden.
        if (loaderDialog != null && loaderDialog.isShowing()) {
            loaderDialog.dismiss();
        }
        super.onDestroy();
    }
}
