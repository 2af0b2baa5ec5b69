/*
 * Launches the app as the launcher does, then checks what MainActivity builds: the WebView, its
 * JavaScript setting, the CastBridge interface and the page URL it loads.
 */
package com.renmetor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

/** Job 1: the launcher starts MainActivity with its full-screen WebView. */
public class StartTest extends Casting {

    @Test
    public void launcherStartsFullScreenWebViewWithBridge() {
        WebView web = page.web;
        assertTrue(page.app.get() instanceof MainActivity);
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the WebView fills its parent both ways.
        assertEquals(-1, web.getLayoutParams().width);
        assertEquals(-1, web.getLayoutParams().height);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(web).getJavascriptInterface("CastBridge") instanceof CastBridge);
        assertEquals(web.getContext().getString(R.string.page_url), shadowOf(web).getLastLoadedUrl());
    }
}
