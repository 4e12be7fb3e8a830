package rechargeui;

import android.webkit.WebViewClient;

/** Keeps the payment pages' links inside the WebView. */
public final class PaymentWebViewClient extends WebViewClient {
}
