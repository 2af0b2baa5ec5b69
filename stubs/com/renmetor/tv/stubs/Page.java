/*
 * Stand-in for the web page, and the README's start command (mvn -q test -Dtest=Page -Dsteps=FILE): under Robolectric
 * it starts the app the way the launcher does, finds the bridge as the page does (the WebView's CastBridge
 * interface), and plays the page's part from a steps file (default stubs/cast.steps), one step a line:
 *   receiver KEY FN|- [APPID]   hold KEY   off KEY   lose KEY   ready   pick   choose N   button positive|negative
 *   load JSON   seek T   play   pause   stop   back   wait S   quit
 * It prints, in order, every dialog it sees and every window.__omxCast(...) call the bridge makes.
 */
package com.renmetor.tv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;

import com.renmetor.tv.CastBridge;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Page {

    /** Records every evaluateJavascript call, which Robolectric's WebView shadow keeps only the last of. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            calls.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** What the page saw, in order: "cast {event}" and "dialog ..." lines. */
    public final List<String> out = new ArrayList<>();
    public final Map<String, CastReceiver> receivers = new LinkedHashMap<>();
    public ActivityController<? extends Activity> app;
    public WebView web;
    private CastBridge bridge;
    private Looper cast;
    private AlertDialog seen;
    private int heard;
    private boolean echo;

    @Test
    public void start() throws Exception {
        echo = true;
        try {
            launch();
            for (String s : Files.readAllLines(Paths.get(System.getProperty("steps", "stubs/cast.steps")))) {
                if (s.isBlank() || s.startsWith("#")) continue;
                say("> " + s);
                play(s);
            }
        } finally {
            close();
        }
    }

    public Page launch() throws Exception {
        RecordingWebView.calls.clear();
        ShadowLanNsd.clear();
        android.app.Application a = RuntimeEnvironment.getApplication();
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        app = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof HandlerThread && "cast".equals(t.getName()) && !before.contains(t)) cast = ((HandlerThread) t).getLooper();
        web = (WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
        bridge = (CastBridge) shadowOf(web).getJavascriptInterface("CastBridge");
        return this;
    }

    /** Plays each step, then waits until the bridge has settled. */
    public Page play(String... steps) throws Exception {
        for (String s : steps) { step(s); settle(); }
        return this;
    }

    public void step(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "receiver": {
                String[] a = arg.split("\\s+");
                CastReceiver r = new CastReceiver(a[0], "-".equals(a[1]) ? null : a[1], a.length > 2 ? a[2] : "CC1AD845");
                receivers.put(r.key, r);
                ShadowLanNsd.add(r);
                break;
            }
            case "hold": receivers.get(arg).hold = true; break;
            case "off": receivers.get(arg).off(); break;
            case "lose": ShadowLanNsd.lose(arg); break;
            case "ready": bridge.ready(); break;
            case "pick": bridge.pick(); break;
            case "choose": shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(arg)); break;
            case "button":
                ShadowAlertDialog.getLatestAlertDialog().getButton("positive".equals(arg)
                        ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            case "load": bridge.load(arg); break;
            case "seek": bridge.seek(Double.parseDouble(arg)); break;
            case "play": bridge.playPause(true); break;
            case "pause": bridge.playPause(false); break;
            case "stop": bridge.stop(); break;
            case "back":
                app.get().onBackPressed();
                say(shadowOf(app.get()).isTaskMovedToBack() ? "activity moved to the back"
                        : app.get().isFinishing() ? "activity finishing" : "activity kept");
                break;
            case "wait":
                for (int n = Integer.parseInt(arg); n > 0; n--) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    settle();
                }
                break;
            case "quit": app.get().finish(); app.pause().stop().destroy(); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** Runs the main and cast loopers until nothing new has shown for a while. */
    public void settle() throws InterruptedException {
        for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 200; Thread.sleep(10)) {
            if (cast != null && cast.getThread().isAlive()) {
                try { shadowOf(cast).idle(); } catch (RuntimeException ignored) { } // it quit meanwhile
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (report()) quiet = System.currentTimeMillis();
        }
    }

    private boolean report() {
        boolean any = false;
        for (; heard < RecordingWebView.calls.size(); heard++, any = true) {
            String js = RecordingWebView.calls.get(heard);
            say("cast " + js.substring(js.indexOf('(') + 1, js.length() - 1));
        }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d != seen && d.isShowing()) {
            seen = d;
            List<String> buttons = new ArrayList<>();
            for (int b : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button v = d.getButton(b);
                if (v != null && v.getVisibility() == View.VISIBLE) buttons.add(v.getText().toString());
            }
            CharSequence[] items = d.getListView() != null ? shadowOf(d).getItems() : null;
            say("dialog \"" + shadowOf(d).getTitle() + "\"" + (TextUtils.isEmpty(shadowOf(d).getMessage()) ? "" : " message \"" + shadowOf(d).getMessage() + "\"")
                    + (items != null ? " items " + Arrays.toString(items) : "") + " buttons " + buttons);
            any = true;
        }
        return any;
    }

    private void say(String line) {
        out.add(line);
        if (echo) System.out.println(line);
    }

    /** Ends the app if it still runs, then the receivers and the LAN. */
    public void close() {
        if (app != null && !app.get().isDestroyed()) app.pause().stop().destroy();
        for (CastReceiver r : receivers.values()) r.close();
        ShadowLanNsd.clear();
    }
}
