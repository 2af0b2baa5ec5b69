/*
 * Discovers Cast receivers over mDNS, lets the user pick one in a native dialog, and runs a Cast
 * sender session over a TLS socket that carries length-prefixed, hand-encoded CastMessage frames.
 * Page calls arrive on the JavaScript-interface methods and are posted to the single `net`
 * handler, which reads and writes the session fields. A reader thread decodes inbound frames and
 * posts them back to `net`, and it drops any frame whose socket is no longer current. The session
 * sends CONNECT and LAUNCH to receiver-0, then waits for a RECEIVER_STATUS that lists the app,
 * connects to its transport and sends the queued LOADs.
 */
package com.renmetor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native Google Cast sender, for a full-screen WebView that owns <video> playback in-page.
 *
 * <p>This bridge implements the Cast <em>sender</em> directly, in pure Java over the platform APIs:
 *
 * <ol>
 *   <li><b>Discover</b> Cast receivers on the LAN via mDNS ({@link NsdManager}, service
 *       {@code _googlecast._tcp}).</li>
 *   <li><b>Session</b> — TLS-connect to the chosen receiver, exchange CastMessage protos (manually
 *       encoded; no protobuf library), CONNECT to {@code receiver-0}, LAUNCH the Default Media
 *       Receiver, then CONNECT to the app's transport.</li>
 *   <li><b>Control</b> — LOAD the stream media and drive SEEK/PLAY/PAUSE/STOP, feeding media
 *       status back to the page.</li>
 * </ol>
 *
 * <p>The device picker is a native AlertDialog. All Cast I/O happens on a dedicated looper thread; the
 * UI (picker, status events to the page) is marshalled onto the main thread. Events are delivered to
 * the page via {@code window.__omxCast}.
 */
public class CastBridge {

    /**
     * mDNS service type passed to discoverServices; each instance found is queued for resolution
     * before it appears in the picker.
     */
    private static final String SERVICE = "_googlecast._tcp";
    private static final String APP_ID = "CC1AD845"; // Default Media Receiver
    /**
     * onMessage routes inbound frames by these namespaces: heartbeat pings, connection CLOSE,
     * receiver status and launch errors, and media replies.
     */
    private static final String NS_CONN = "urn:x-cast:com.google.cast.tp.connection";
    private static final String NS_HEART = "urn:x-cast:com.google.cast.tp.heartbeat";
    private static final String NS_RECV = "urn:x-cast:com.google.cast.receiver";
    private static final String NS_MEDIA = "urn:x-cast:com.google.cast.media";

    private final Activity activity;
    private final WebView web;
    /**
     * Main-thread handler for the picker, discovery start and every evaluateJavascript call into
     * the page.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Handler net; // single worker thread for all Cast socket I/O

    // ---- discovery ----
    private NsdManager nsd;
    private NsdManager.DiscoveryListener discovery;
    /**
     * Keyed by mDNS service name, so a service resolved again replaces its entry and onServiceLost
     * removes it by the same key; insertion order is the order the picker lists devices. Access is
     * synchronized on the map itself.
     */
    private final Map<String, Device> devices = new LinkedHashMap<>();
    /**
     * Services are resolved one at a time: found services wait here and `resolving` marks the one
     * in flight; both are guarded by this deque's lock.
     */
    private final ArrayDeque<NsdServiceInfo> toResolve = new ArrayDeque<>();
    private boolean resolving;

    // ---- sender session ----
    volatile boolean wanted; // set once the page has called ready()
    private Device device;
    private SSLSocket socket;
    private OutputStream out;
    private String transportId; // app-instance connection
    private String sessionId;
    /**
     * -1 means no media session is known yet; seek, playPause and status polling do nothing until
     * a MEDIA_STATUS supplies an id.
     */
    private int mediaSessionId = -1;
    /**
     * One counter for every outgoing requestId, pre-incremented, so the first request carries
     * 1001.
     */
    private int requestSeq = 1000;
    private final List<JSONObject> queued = new ArrayList<>(); // LOAD sent before the app launched
    /**
     * An entry is removed by the first media reply with the same requestId, and endSession fails
     * every remaining one.
     */
    private final Map<Integer, Integer> loadIds = new LinkedHashMap<>(); // cast requestId -> page load id
    private Runnable tick;
    /**
     * True from the first RECEIVER_STATUS that lists the app until endSession; casting() and the
     * picker read it.
     */
    private volatile boolean started;

    private static class Device {
        String key;   // mDNS instance name — stable identity across refreshes
        String name;  // friendly name shown in the picker
        String host;
        int port;
    }

    public CastBridge(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        HandlerThread t = new HandlerThread("cast");
        t.start();
        // Each bridge owns its own looper thread; destroy() quits it after the session is torn
        // down.
        this.net = new Handler(t.getLooper());
    }

    boolean casting() { return started; }

    // ---- page → here (called from the @JavascriptInterface thread) ----

    @JavascriptInterface
    public void ready() {
        // Discovery starts on the main thread, the current device list is sent at once, and the
        // state check runs on `net`, so a page calling ready() during an active session is told it
        // has already started.
        wanted = true;
        ui.post(this::startDiscovery);
        emitDevices();
        net.post(() -> { if (started) emitState("started", null); });
    }

    @JavascriptInterface
    public void pick() { ui.post(this::showPicker); }

    @JavascriptInterface
    public void load(String json) {
        // Parsing runs on `net`; any exception, including malformed JSON or a missing media object
        // in sendLoad, is reported as "bad request" with id -1.
        net.post(() -> {
            try {
                JSONObject r = new JSONObject(json);
                if (transportId == null) { queued.add(r); return; } // app still launching — send when ready
                sendLoad(r);
            } catch (Exception e) { loadResult(-1, false, "bad request"); }
        });
    }

    @JavascriptInterface
    public void seek(double t) {
        net.post(() -> {
            // Commands sent before a media session exists are dropped without any result to the
            // page.
            if (transportId == null || mediaSessionId < 0) return;
            try {
                send(transportId, NS_MEDIA, new JSONObject().put("type", "SEEK")
                        .put("requestId", ++requestSeq).put("mediaSessionId", mediaSessionId).put("currentTime", t));
            } catch (Exception ignored) { }
        });
    }

    @JavascriptInterface
    public void playPause(boolean play) {
        net.post(() -> {
            if (transportId == null || mediaSessionId < 0) return;
            try {
                send(transportId, NS_MEDIA, new JSONObject().put("type", play ? "PLAY" : "PAUSE")
                        .put("requestId", ++requestSeq).put("mediaSessionId", mediaSessionId));
            } catch (Exception ignored) { }
        });
    }

    @JavascriptInterface
    public void stop() { net.post(() -> endSession(true, null)); }

    // ---- here → page (marshalled to the UI thread) ----

    private void emit(final JSONObject msg) {
        // The guard makes the call do nothing when the page has no handler installed; the JSON
        // text is valid as a JS object literal, e.g. {"type":"devices","count":1,"names":["Living
        // Room"]}.
        final String js = "window.__omxCast&&window.__omxCast(" + msg.toString() + ")";
        ui.post(() -> web.evaluateJavascript(js, null));
    }

    private void emitDevices() {
        try {
            JSONArray names = new JSONArray();
            // Names are copied under the lock; building and posting the event happen outside it.
            synchronized (devices) { for (Device d : devices.values()) names.put(d.name); }
            emit(new JSONObject().put("type", "devices").put("count", names.length()).put("names", names));
        } catch (Exception ignored) { }
    }

    private void emitState(String state, String error) {
        try {
            JSONObject o = new JSONObject().put("type", "session").put("state", state)
                    .put("device", device != null ? device.name : "TV");
            if (error != null) o.put("error", error);
            emit(o);
        } catch (Exception ignored) { }
    }

    // ---- discovery ----

    public void startDiscovery() {
        // A running listener is kept, so repeated calls from ready() and the empty picker register
        // once; a failed start clears `discovery` so the next call retries.
        if (discovery != null) return;
        nsd = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        if (nsd == null) return;
        discovery = new NsdManager.DiscoveryListener() {
            public void onStartDiscoveryFailed(String st, int error) { discovery = null; }
            public void onStopDiscoveryFailed(String st, int error) { }
            public void onDiscoveryStarted(String st) { }
            public void onDiscoveryStopped(String st) { }
            public void onServiceFound(NsdServiceInfo s) {
                synchronized (toResolve) { toResolve.add(s); }
                resolveNext();
            }
            public void onServiceLost(NsdServiceInfo s) {
                synchronized (devices) { devices.remove(s.getServiceName()); }
                emitDevices();
            }
        };
        // discoverServices throwing also clears the listener, so a later call can try again.
        try { nsd.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, discovery); } catch (Exception e) { discovery = null; }
    }

    public void stopDiscovery() {
        if (nsd != null && discovery != null) {
            try { nsd.stopServiceDiscovery(discovery); } catch (Exception ignored) { }
        }
        discovery = null;
    }

    private void resolveNext() {
        final NsdServiceInfo s;
        synchronized (toResolve) {
            // Only one resolution runs at a time; later services stay queued until done() calls
            // back in.
            if (resolving || toResolve.isEmpty()) return;
            resolving = true;
            s = toResolve.poll();
        }
        try {
            // Each callback ends with done(), which clears the flag and recurses, draining the
            // queue one service at a time.
            nsd.resolveService(s, new NsdManager.ResolveListener() {
                public void onResolveFailed(NsdServiceInfo info, int error) { done(); }
                public void onServiceResolved(NsdServiceInfo info) {
                    // A resolved service without a host address is skipped but still releases the
                    // flag.
                    if (info.getHost() != null) {
                        Device d = new Device();
                        d.key = info.getServiceName();
                        d.host = info.getHost().getHostAddress();
                        d.port = info.getPort();
                        String fn = txt(info, "fn");
                        // The TXT "fn" value is used as the label when present and non-empty,
                        // otherwise the mDNS instance name.
                        d.name = (fn != null && fn.length() > 0) ? fn : info.getServiceName();
                        synchronized (devices) { devices.put(d.key, d); }
                        emitDevices();
                    }
                    done();
                }
                private void done() {
                    synchronized (toResolve) { resolving = false; }
                    resolveNext();
                }
            });
        } catch (Exception e) {
            // The queue is not retried here; pending services wait until the next onServiceFound
            // calls resolveNext.
            synchronized (toResolve) { resolving = false; }
        }
    }

    /**
     * Returns the UTF-8 text of a TXT attribute, or null when the key is missing or reading
     * attributes throws.
     */
    private static String txt(NsdServiceInfo info, String key) {
        try {
            Map<String, byte[]> attrs = info.getAttributes();
            byte[] v = attrs.get(key);
            return v == null ? null : new String(v, StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }

    // ---- picker ----

    private void showPicker() {
        AlertDialog.Builder b = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        // While a session exists or a socket is open, the dialog only offers to stop casting.
        if (started || socket != null) {
            b.setTitle("Casting to " + (device != null ? device.name : "TV"))
             .setPositiveButton("Stop casting", (di, w) -> stop())
             .setNegativeButton("Cancel", null);
            b.show(); return;
        }
        final List<Device> list;
        // Snapshot taken so the click index maps to the names shown even if discovery changes the
        // map while the dialog is open.
        synchronized (devices) { list = new ArrayList<>(devices.values()); }
        if (list.isEmpty()) {
            b.setTitle("Cast to a TV")
             .setMessage("No Cast devices found. The phone and the Chromecast / Google TV need to be on the same Wi-Fi.")
             .setPositiveButton("OK", null);
            startDiscovery(); // refresh while they read
            b.show(); return;
        }
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) names[i] = list.get(i).name;
        b.setTitle("Cast to")
         .setItems(names, (di, which) -> connect(list.get(which)))
         .setNegativeButton("Cancel", null);
        b.show();
    }

    // ---- session ----

    private void connect(final Device d) {
        net.post(() -> {
            // Any previous session ends without STOP; it emits "ended" or "failed" only if one
            // existed.
            endSession(false, null); // pick a fresh target
            device = d;
            emitState("connecting", null);
            SSLSocket opening = null;
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[]{ new X509TrustManager() { // accepts the receiver's certificate without verification
                    public void checkClientTrusted(X509Certificate[] c, String a) { }
                    public void checkServerTrusted(X509Certificate[] c, String a) { }
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                }}, null);
                // `opening` holds the socket before it is stored in `socket`, so a failure during
                // connect or handshake can still close it.
                SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(); opening = s;
                // Connect times out after 8000 ms; a read timeout of 0 then lets the reader thread
                // block until the next frame.
                s.connect(new InetSocketAddress(d.host, d.port), 8000);
                s.setSoTimeout(0);
                s.startHandshake();
                socket = s; out = s.getOutputStream();
                // The reader starts before the first send so replies are handled as soon as they
                // arrive.
                reader(s);
                send("receiver-0", NS_CONN, new JSONObject().put("type", "CONNECT"));
                send("receiver-0", NS_RECV, new JSONObject().put("type", "LAUNCH").put("appId", APP_ID).put("requestId", ++requestSeq));
                startTicking();
                // If 25 s later this same socket is still open and no status has listed the app,
                // the session fails; comparing with `s` keeps an old timer from ending a newer
                // connection.
                net.postDelayed(() -> { if (socket == s && !started) endSession(false, "the TV's player didn't open"); }, 25000);
            } catch (Exception e) {
                // Closes the socket if it was never published; closeSocket then clears one that
                // was, e.g. when a send threw after `socket` was set.
                if (opening != null) { try { opening.close(); } catch (IOException ignored) { } }
                closeSocket();
                emitState("failed", "Couldn't connect to " + d.name);
                device = null;
            }
        });
    }

    /**
     * Runs on `net` every second while a socket exists: PING goes out on ticks 0, 5, 10 and so on
     * (every five seconds), and GET_STATUS goes out on each tick once a media session is known.
     */
    private void startTicking() {
        stopTicking();
        tick = new Runnable() {
            int n;
            public void run() {
                // A null socket ends the loop without rescheduling; stopTicking also removes a
                // pending run.
                if (socket == null) return;
                try {
                    if (n++ % 5 == 0) send("receiver-0", NS_HEART, new JSONObject().put("type", "PING"));
                    if (transportId != null && mediaSessionId >= 0)
                        send(transportId, NS_MEDIA, new JSONObject().put("type", "GET_STATUS")
                                .put("requestId", ++requestSeq).put("mediaSessionId", mediaSessionId));
                } catch (Exception ignored) { }
                net.postDelayed(this, 1000);
            }
        };
        net.post(tick);
    }

    private void stopTicking() { if (tick != null) net.removeCallbacks(tick); tick = null; }

    private void sendLoad(JSONObject r) throws Exception {
        // Maps a fresh Cast requestId to the page's own id, which defaults to -1. E.g. page id 7
        // with requestSeq at 1004 stores 1005→7, so a MEDIA_STATUS carrying 1005 reports load 7 as
        // ok.
        int cid = ++requestSeq;
        loadIds.put(cid, r.optInt("requestId", -1));
        // Needs transportId and sessionId already set; autoplay defaults to true and the start
        // position to 0.
        JSONObject msg = new JSONObject().put("type", "LOAD").put("requestId", cid).put("sessionId", sessionId)
                .put("media", r.getJSONObject("media")).put("autoplay", r.optBoolean("autoplay", true))
                .put("currentTime", r.optDouble("currentTime", 0));
        send(transportId, NS_MEDIA, msg);
    }

    private void loadResult(int id, boolean ok, String err) {
        try {
            JSONObject o = new JSONObject().put("type", "load").put("id", id).put("ok", ok);
            if (err != null) o.put("error", err);
            emit(o);
        } catch (Exception ignored) { }
    }

    // ---- inbound Cast messages (on the `net` thread) ----

    private void onMessage(String source, String ns, String payload) {
        final JSONObject m;
        // Payloads that are not JSON are dropped; any exception raised while handling a message is
        // ignored.
        try { m = new JSONObject(payload); } catch (Exception e) { return; }
        final String type = m.optString("type");
        try {
            if (NS_HEART.equals(ns)) {
                // A ping is answered with PONG to whichever endpoint sent it.
                if ("PING".equals(type)) send(source, NS_HEART, new JSONObject().put("type", "PONG"));
            } else if (NS_CONN.equals(ns)) {
                // Only a CLOSE from the app's transport ends the session; CLOSE from any other
                // source is ignored.
                if ("CLOSE".equals(type) && source.equals(transportId)) endSession(false, null);
            } else if (NS_RECV.equals(ns)) {
                if ("RECEIVER_STATUS".equals(type)) onReceiverStatus(m);
                else if ("LAUNCH_ERROR".equals(type)) endSession(false, "the TV's player didn't open");
            } else if (NS_MEDIA.equals(ns)) {
                onMediaMessage(type, m);
            }
        } catch (Exception ignored) { }
    }

    private void onReceiverStatus(JSONObject m) throws Exception {
        JSONObject app = null;
        // Searches status.applications for the entry whose appId matches APP_ID; a missing status
        // or array counts as absent.
        JSONArray apps = m.optJSONObject("status") != null ? m.getJSONObject("status").optJSONArray("applications") : null;
        if (apps != null) {
            for (int i = 0; i < apps.length(); i++) {
                JSONObject a = apps.getJSONObject(i);
                if (APP_ID.equals(a.optString("appId"))) { app = a; break; }
            }
        }
        if (app == null) { // our app isn't (or is no longer) running
            // Before `started`, a status without the app is ignored, as happens while LAUNCH is
            // pending; the 25-second watchdog covers an app that never opens.
            if (started) endSession(false, null);
            return;
        }
        // Only the first status that lists the app sets up the transport; later ones change
        // nothing.
        if (transportId == null) {
            transportId = app.getString("transportId");
            sessionId = app.getString("sessionId");
            send(transportId, NS_CONN, new JSONObject().put("type", "CONNECT"));
            started = true;
            emitState("started", null);
            // Queued loads go out in order now that transportId and sessionId exist.
            for (JSONObject r : queued) sendLoad(r);
            queued.clear();
        }
    }

    private void onMediaMessage(String type, JSONObject m) throws Exception {
        int rid = m.optInt("requestId", 0);
        // A missing requestId reads as 0 and matches no load; any reply with a known requestId
        // consumes its entry, whatever its type.
        Integer loadId = rid != 0 ? loadIds.remove(rid) : null;
        if ("MEDIA_STATUS".equals(type)) {
            JSONArray statuses = m.optJSONArray("status");
            if (statuses != null && statuses.length() > 0) {
                JSONObject s = statuses.getJSONObject(0);
                // The previous id is kept when the status lacks one.
                mediaSessionId = s.optInt("mediaSessionId", mediaSessionId);
                JSONObject ev = new JSONObject().put("type", "media")
                        .put("currentTime", s.optDouble("currentTime", 0))
                        .put("playerState", s.optString("playerState", ""))
                        .put("idleReason", s.optString("idleReason", ""))
                        .put("canSeek", (s.optInt("supportedMediaCommands", 2) & 2) != 0); // bit 1 == seek
                JSONObject mi = s.optJSONObject("media");
                if (mi != null && mi.has("duration")) ev.put("duration", mi.optDouble("duration", 0));
                emit(ev);
            }
            if (loadId != null) loadResult(loadId, true, null);
        } else if ("LOAD_FAILED".equals(type) || "LOAD_CANCELLED".equals(type) || "INVALID_REQUEST".equals(type)) {
            // The error text is the reply type, plus the reason when present, e.g. "LOAD_FAILED
            // (reason)".
            if (loadId != null) loadResult(loadId, false, type + (m.has("reason") ? " (" + m.optString("reason") + ")" : ""));
        }
    }

    // ---- teardown ----

    private void endSession(boolean sendStop, String error) {
        // Captured before teardown so that only a live session or open socket produces an event; a
        // second call emits nothing.
        boolean had = started || socket != null;
        // STOP can only go out while the socket is still open, so it precedes closeSocket.
        if (socket != null && sendStop && sessionId != null) {
            try { send("receiver-0", NS_RECV, new JSONObject().put("type", "STOP").put("sessionId", sessionId).put("requestId", ++requestSeq)); }
            catch (Exception ignored) { }
        }
        // Distinguishes "ended" (the app had started) from "failed" (still connecting).
        boolean wasUp = started;
        stopTicking();
        closeSocket();
        started = false; transportId = null; sessionId = null; mediaSessionId = -1;
        queued.clear();
        // Every pending load is failed so the page is not left waiting.
        for (int id : loadIds.values()) loadResult(id, false, "the cast ended");
        loadIds.clear();
        if (had) emitState(wasUp ? "ended" : "failed", error);
        // Cleared last so the emitted state still names the device.
        device = null;
    }

    private void closeSocket() {
        if (socket != null) { try { socket.close(); } catch (IOException ignored) { } }
        socket = null; out = null;
    }

    // ---- framing + protobuf CastMessage ----

    private void reader(final SSLSocket s) {
        // Each frame is a 4-byte big-endian length, read by readInt, followed by an encoded
        // CastMessage.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    while (true) {
                        int len = in.readInt();
                        // 4 << 20 is 4,194,304 bytes; a non-positive or larger length stops
                        // reading.
                        if (len <= 0 || len > (4 << 20)) break; // bad frame length → session over
                        byte[] body = new byte[len];
                        in.readFully(body);
                        final String[] f = decode(body);     // [source, dest, namespace, payload]
                        if (f == null) continue;             // skip frames without a string payload, keep reading
                        net.post(new Runnable() {
                            // Frames from a socket that has since been replaced are discarded on
                            // `net`.
                            public void run() { if (socket == s) onMessage(f[0], f[2], f[3]); }
                        });
                    }
                } catch (Exception ignored) { }
                // After EOF, an error or a bad length, the session ends only if this socket is
                // still current; closing it in closeSocket makes readInt throw, and the check then
                // fails.
                net.post(new Runnable() {
                    public void run() { if (socket == s) endSession(false, null); }
                });
            }
        }, "cast-reader");
        // Daemon, so a blocked read does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    private void send(String dest, String ns, JSONObject payload) throws IOException {
        // The stream is read once, so a concurrent closeSocket cannot null it mid-send.
        OutputStream o = out;
        if (o == null) throw new IOException("not connected");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        varintField(b, 1, 0);                 // protocol_version = CASTV2_1_0
        stringField(b, 2, "sender-omx");      // source_id
        stringField(b, 3, dest);              // destination_id
        stringField(b, 4, ns);                // namespace
        varintField(b, 5, 0);                 // payload_type = STRING
        stringField(b, 6, payload.toString()); // payload_utf8
        byte[] bytes = b.toByteArray();
        // Big-endian length prefix, e.g. a 300-byte body gives 00 00 01 2C.
        byte[] hdr = new byte[]{ (byte) (bytes.length >>> 24), (byte) (bytes.length >>> 16), (byte) (bytes.length >>> 8), (byte) bytes.length };
        // Header and body are written under the bridge's lock, so two writers cannot interleave a
        // frame.
        synchronized (this) { o.write(hdr); o.write(bytes); o.flush(); }
    }

    private static void varint(ByteArrayOutputStream b, long v) {
        // Seven bits per byte, low bits first, with the high bit set on every byte but the last;
        // e.g. 300 → 0xAC 0x02.
        while ((v & ~0x7FL) != 0) { b.write((int) ((v & 0x7F) | 0x80)); v >>>= 7; }
        b.write((int) v);
    }

    private static void varintField(ByteArrayOutputStream b, int field, long value) {
        // Tag is the field number shifted left by 3 with wire type 0; e.g. field 5 → 0x28.
        varint(b, field << 3);
        varint(b, value);
    }

    private static void stringField(ByteArrayOutputStream b, int field, String value) {
        byte[] bs = value.getBytes(StandardCharsets.UTF_8);
        // Wire type 2 is length-delimited; e.g. field 6 → tag 0x32, then the byte length, then the
        // UTF-8 bytes.
        varint(b, (field << 3) | 2);
        varint(b, bs.length);
        b.write(bs, 0, bs.length);
    }

    // Decode just the fields we need: 2 source_id, 3 destination_id, 4 namespace, 6 payload_utf8.
    private static String[] decode(byte[] data) {
        // Slots hold [source, destination, namespace, payload]; pos is a one-element array so
        // readVarint can advance it.
        String[] f = new String[4];
        int[] pos = new int[]{ 0 };
        try {
            while (pos[0] < data.length) {
                long tag = readVarint(data, pos);
                int field = (int) (tag >>> 3), wire = (int) (tag & 7);
                // Varint fields such as version and payload_type are read and discarded.
                if (wire == 0) { readVarint(data, pos); continue; }
                if (wire != 2) return null; // we never produce/need other wire types
                int len = (int) readVarint(data, pos);
                // A length running past the array end throws, and the frame is dropped.
                String v = new String(data, pos[0], len, StandardCharsets.UTF_8);
                pos[0] += len;
                if (field == 2) f[0] = v;
                else if (field == 3) f[1] = v;
                else if (field == 4) f[2] = v;
                else if (field == 6) f[3] = v;
            }
        } catch (Exception e) { return null; } // malformed frame → drop it
        // The destination is optional; source, namespace and payload are required.
        return (f[0] != null && f[2] != null && f[3] != null) ? f : null;
    }

    private static long readVarint(byte[] d, int[] pos) {
        long r = 0; int shift = 0, b;
        // Advances pos in place; running off the end throws an index exception, which decode
        // catches.
        do { b = d[pos[0]++] & 0xFF; r |= (long) (b & 0x7F) << shift; shift += 7; } while ((b & 0x80) != 0);
        return r;
    }

    public void destroy() {
        // Discovery stops on the caller's thread; teardown is queued behind pending `net` work,
        // and quitSafely then drops delayed runnables such as the tick and the watchdog.
        stopDiscovery();
        net.post(new Runnable() {
            public void run() { endSession(false, null); net.getLooper().quitSafely(); }
        });
    }
}
