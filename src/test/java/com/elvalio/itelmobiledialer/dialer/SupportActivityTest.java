/*
 * Checks that SupportActivity loads its page from the help_url preference and shows its loader
 * dialog until the web view reports the page finished. The URL points at a local HttpApiServer,
 * and the test fetches it itself to confirm the page's content. Calling onPageFinished by hand on
 * the web view client stands in for the page load, which must then dismiss the loader.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.InputStream;
import java.net.URL;

import stubs.HttpApiServer;

/** The help screen loads the help page from its help_url setting (the HTTP stand-in). */
@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {
    @Test
    public void helpPageLoadsFromTheStandIn() throws Exception {
        try (HttpApiServer server = new HttpApiServer(0)) {
            // commit() stores the URL before the activity is built and reads it.
            RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                    .edit().putString("help_url", server.baseUrl() + "/help.html").commit();
            // Pausing the choreographer stops the loader's endless animation from ticking forever
            // while the test runs.
            ShadowChoreographer.setPaused(true); // the loader's endless animation would tick forever
            SupportActivity activity = Robolectric.buildActivity(SupportActivity.class).setup().get();
            // Robolectric's web view does not fetch pages; it only records the last URL passed to
            // it.
            String url = shadowOf(activity.webView).getLastLoadedUrl();
            try (InputStream in = new URL(url).openStream()) {
                assertTrue(new String(in.readAllBytes()).contains("<h1>Help</h1>"));
            }
            // The loader stays open until the web view client is told the page finished.
            assertTrue(activity.loaderDialog.isShowing());
            shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, url);
            assertFalse(activity.loaderDialog.isShowing());
        }
    }
}
