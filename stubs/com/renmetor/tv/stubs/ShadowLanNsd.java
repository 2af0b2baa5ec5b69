/*
 * Stand-in for the LAN's mDNS: a Robolectric shadow of NsdManager (Robolectric's own never finds a service) that
 * reports the running CastReceiver stand-ins as _googlecast._tcp services, found, lost and resolved to 127.0.0.1,
 * their port and TXT fn, through the listeners it is handed, on the main looper as the platform does.
 */
package com.renmetor.tv.stubs;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

@Implements(NsdManager.class)
public class ShadowLanNsd extends ShadowNsdManager {

    private static final String TYPE = "_googlecast._tcp";
    private static final Map<String, CastReceiver> lan = new LinkedHashMap<>();
    private static final List<NsdManager.DiscoveryListener> listeners = new ArrayList<>();

    public static void add(CastReceiver r) {
        lan.put(r.key, r);
        for (NsdManager.DiscoveryListener l : new ArrayList<>(listeners)) post(() -> l.onServiceFound(info(r.key)));
    }

    public static void lose(String key) {
        if (lan.remove(key) == null) return;
        for (NsdManager.DiscoveryListener l : new ArrayList<>(listeners)) post(() -> l.onServiceLost(info(key)));
    }

    /** How many discoveries are running. */
    public static int discovering() { return listeners.size(); }

    public static void clear() { lan.clear(); listeners.clear(); }

    @Implementation
    protected void discoverServices(String type, int protocol, NsdManager.DiscoveryListener l) {
        listeners.add(l);
        post(() -> {
            l.onDiscoveryStarted(type);
            for (String key : new ArrayList<>(lan.keySet())) l.onServiceFound(info(key));
        });
    }

    @Implementation
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener l) {
        if (listeners.remove(l)) post(() -> l.onDiscoveryStopped(TYPE));
    }

    @Implementation
    protected void resolveService(NsdServiceInfo s, NsdManager.ResolveListener l) {
        CastReceiver r = lan.get(s.getServiceName());
        post(() -> {
            if (r == null) { l.onResolveFailed(s, NsdManager.FAILURE_INTERNAL_ERROR); return; }
            NsdServiceInfo i = info(r.key);
            i.setHost(InetAddress.getLoopbackAddress());
            i.setPort(r.port());
            if (r.fn != null) i.setAttribute("fn", r.fn);
            l.onServiceResolved(i);
        });
    }

    private static NsdServiceInfo info(String key) {
        NsdServiceInfo i = new NsdServiceInfo();
        i.setServiceName(key);
        i.setServiceType(TYPE);
        return i;
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
