/*
 * Dismisses the support screen's loading dialog once the web view reports a finished page; the
 * null check covers an activity that has no loader dialog.
 */
package app.dialer.listeners;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvalio.itelmobiledialer.dialer.SupportActivity;

public final class LoadingWebViewClient extends WebViewClient {
    public final SupportActivity activity;

    public LoadingWebViewClient(SupportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        if (activity.loaderDialog != null) {
            activity.loaderDialog.dismiss();
        }
    }
}
