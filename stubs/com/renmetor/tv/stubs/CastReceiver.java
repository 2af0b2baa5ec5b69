/*
 * Stand-in for a Cast TV running the Default Media Receiver: a CastV2 server on 127.0.0.1 (TLS with the key pair
 * that the build makes in target/receiver.p12; each frame a 4-byte big-endian length and a CastMessage protobuf)
 * that keeps the receiver's state: the running app, its transport and session, and the media it plays.
 */
package com.renmetor.tv.stubs;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class CastReceiver implements Closeable {

    static final String CONN = "urn:x-cast:com.google.cast.tp.connection";
    static final String HEART = "urn:x-cast:com.google.cast.tp.heartbeat";
    static final String RECV = "urn:x-cast:com.google.cast.receiver";
    static final String MEDIA = "urn:x-cast:com.google.cast.media";

    public final String key, fn, appId;
    /** The type of every message received, in order. */
    public final List<String> got = Collections.synchronizedList(new ArrayList<>());
    /** While set, the TV is still opening the app: LAUNCH goes unanswered. */
    public volatile boolean hold;
    private final SSLServerSocket server;
    private final List<Socket> peers = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService pings = Executors.newSingleThreadScheduledExecutor(CastReceiver::daemon);
    private int launches, mediaSessionId;
    private String transportId, sessionId;
    private JSONObject media;
    private double time;
    private boolean playing;

    public CastReceiver(String key, String fn, String appId) throws Exception {
        this.key = key; this.fn = fn; this.appId = appId;
        char[] pass = "receiver".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/receiver.p12")) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::accept).start();
        pings.scheduleAtFixedRate(() -> {
            for (Socket s : peers) send(s, "receiver-0", "*", HEART, "PING", new JSONObject());
        }, 5, 5, TimeUnit.SECONDS);
    }

    public int port() { return server.getLocalPort(); }

    /** Stops answering: the server and every connection close. */
    public void off() {
        try { server.close(); } catch (Exception ignored) { }
        for (Socket s : peers) { try { s.close(); } catch (Exception ignored) { } }
    }

    @Override
    public void close() { off(); pings.shutdownNow(); }

    private static Thread daemon(Runnable r) { Thread t = new Thread(r, "receiver"); t.setDaemon(true); return t; }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                peers.add(s);
                daemon(() -> serve(s)).start();
            }
        } catch (Exception ignored) { }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                CodedInputStream m = CodedInputStream.newInstance(body);
                String src = null, dst = null, ns = null, payload = null;
                for (int tag = m.readTag(); tag != 0; tag = m.readTag()) {
                    switch (tag >>> 3) {
                        case 2: src = m.readString(); break;
                        case 3: dst = m.readString(); break;
                        case 4: ns = m.readString(); break;
                        case 6: payload = m.readString(); break;
                        default: m.skipField(tag);
                    }
                }
                answer(s, src, dst, ns, new JSONObject(payload));
            }
        } catch (Exception ignored) {
        } finally {
            peers.remove(s);
            try { s.close(); } catch (Exception ignored) { }
        }
    }

    private synchronized void answer(Socket s, String src, String dst, String ns, JSONObject p) throws Exception {
        String type = p.optString("type");
        got.add(type);
        JSONObject r = new JSONObject().put("requestId", p.optInt("requestId"));
        if (HEART.equals(ns)) {
            if ("PING".equals(type)) send(s, dst, src, ns, "PONG", new JSONObject());
        } else if (CONN.equals(ns)) {
            if ("CONNECT".equals(type) && "receiver-0".equals(dst)) send(s, dst, src, HEART, "PING", new JSONObject());
            if ("CLOSE".equals(type) && dst.equals(transportId)) stopApp();
        } else if (RECV.equals(ns)) {
            if ("LAUNCH".equals(type)) {
                if (hold) return;
                if (!appId.equals(p.optString("appId"))) { send(s, dst, src, ns, "LAUNCH_ERROR", r.put("reason", "NOT_FOUND")); return; }
                launches++;
                transportId = "web-" + launches;
                sessionId = key + "-session-" + launches;
                media = null;
            } else if ("STOP".equals(type)) {
                stopApp();
            } else if (!"GET_STATUS".equals(type)) return;
            JSONArray apps = new JSONArray();
            if (transportId != null)
                apps.put(new JSONObject().put("appId", appId).put("transportId", transportId).put("sessionId", sessionId));
            // The status carries only the applications list, while a real Cast receiver's
            // RECEIVER_STATUS also reports the volume level and mute state.
            send(s, dst, src, ns, "RECEIVER_STATUS", r.put("status", new JSONObject().put("applications", apps)));
        } else if (MEDIA.equals(ns) && dst.equals(transportId)) {
            if ("LOAD".equals(type)) {
                JSONObject m = p.optJSONObject("media");
                if (m == null || !m.has("contentId")) { send(s, dst, src, ns, "LOAD_FAILED", r); return; }
                media = m;
                mediaSessionId++;
                // Position is set only by LOAD and SEEK and never advances while playing, unlike a
                // real receiver, whose currentTime moves on during playback.
                time = p.optDouble("currentTime", 0);
                playing = p.optBoolean("autoplay", true);
            } else if ("SEEK".equals(type)) time = p.optDouble("currentTime", time);
            else if ("PLAY".equals(type)) playing = true;
            else if ("PAUSE".equals(type)) playing = false;
            else if (!"GET_STATUS".equals(type)) return;
            JSONArray status = new JSONArray();
            // playerState is only PLAYING or PAUSED here, and supportedMediaCommands is fixed. A
            // real receiver also reports states such as BUFFERING and IDLE.
            if (media != null)
                status.put(new JSONObject().put("mediaSessionId", mediaSessionId).put("playerState", playing ? "PLAYING" : "PAUSED")
                        .put("currentTime", time).put("supportedMediaCommands", 15).put("media", media));
            send(s, dst, src, ns, "MEDIA_STATUS", r.put("status", status));
        }
    }

    private void stopApp() { transportId = null; sessionId = null; media = null; }

    private static void send(Socket s, String src, String dst, String ns, String type, JSONObject p) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            CodedOutputStream o = CodedOutputStream.newInstance(b);
            o.writeEnum(1, 0);
            o.writeString(2, src);
            o.writeString(3, dst);
            o.writeString(4, ns);
            o.writeEnum(5, 0);
            o.writeString(6, p.put("type", type).toString());
            o.flush();
            synchronized (s) {
                DataOutputStream d = new DataOutputStream(s.getOutputStream());
                d.writeInt(b.size());
                b.writeTo(d);
                d.flush();
            }
        } catch (Exception ignored) { } // the sender has gone
    }
}
