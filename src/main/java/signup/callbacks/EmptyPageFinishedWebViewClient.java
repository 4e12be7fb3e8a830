/*
 * WebView client whose page-finished hook does nothing, leaving the base behaviour as it is.
 */
package signup.callbacks;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class EmptyPageFinishedWebViewClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
    }
}
