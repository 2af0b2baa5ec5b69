/*
 * Shows the page in a full-screen WebView with JavaScript on and gives it a CastBridge under the
 * name CastBridge. The lifecycle then steers that one bridge: discovery stops on pause, restarts
 * on resume only if wanted, and the bridge is destroyed last.
 */
package com.renmetor.tv;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** The launcher activity: a full-screen WebView whose page drives {@link CastBridge}. */
public class MainActivity extends Activity {

    private CastBridge bridge;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        bridge = new CastBridge(this, web);
        web.addJavascriptInterface(bridge, "CastBridge");
        setContentView(web);
        web.loadUrl(getString(R.string.page_url));
    }

    @Override
    protected void onPause() {
        super.onPause();
        bridge.stopDiscovery();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Discovery restarts only if bridge.wanted is set; otherwise resuming leaves it stopped.
        if (bridge.wanted) bridge.startDiscovery();
    }

    @Override
    public void onBackPressed() {
        if (bridge.casting()) moveTaskToBack(true); // finishing would end the cast
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        bridge.destroy();
        super.onDestroy();
    }
}
