/*
 * Runs JmDNS browsing on one daemon worker thread. discoverService and stopDiscovery queue their
 * work there, so they take effect in call order, and jmdns and type are touched only on that
 * thread. A listener only asks for resolution when an instance appears. It reports found once the
 * instance is resolved and lost when it is removed, calling each callback on the thread JmDNS
 * delivers events on.
 */
package rogo.iot.module.platform.localnwk;

import java.net.Inet4Address;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.entity.IoTMDnsServiceInfo;
import rogo.iot.module.platform.localnwk.callback.IoTMDnsDiscoveryCallback;

/**
 * Browses one mDNS service type at a time with JmDNS; found (resolved) and lost instances reach the callbacks.
 */
public class IoTMDnsDiscoveryHandler {
    private static final String TAG = "IoTMDnsDiscovery";
    /**
     * Copy-on-write lets listener events iterate the list while callers register; addIfAbsent
     * ignores a second registration of the same callback.
     */
    private final CopyOnWriteArrayList<IoTMDnsDiscoveryCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * With one thread, a stop queued after a discover runs after it. Daemon status keeps the idle
     * thread from holding the JVM open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mdns-discovery");
        t.setDaemon(true);
        return t;
    });
    private JmDNS jmdns;
    private String type;

    private final ServiceListener listener = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent event) {
            // An added event does not carry the address and port. Requesting the service info
            // leads to serviceResolved, which is where found is reported.
            event.getDNS().requestServiceInfo(event.getType(), event.getName());
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            // A removed event may carry no resolved info. toInfo then yields a null address and
            // port 0, while the name is still set.
            IoTMDnsServiceInfo info = toInfo(event.getName(), event.getInfo());
            for (IoTMDnsDiscoveryCallback cb : callbacks) cb.onServiceLost(info);
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            IoTMDnsServiceInfo info = toInfo(event.getName(), event.getInfo());
            for (IoTMDnsDiscoveryCallback cb : callbacks) cb.onServiceFound(info);
        }
    };

    private static IoTMDnsServiceInfo toInfo(String name, ServiceInfo info) {
        // Only the first IPv4 address is used. Null info gives no address and port 0.
        Inet4Address[] addresses = info != null ? info.getInet4Addresses() : new Inet4Address[0];
        return new IoTMDnsServiceInfo(name, addresses.length > 0 ? addresses[0].getHostAddress() : null,
                info != null ? info.getPort() : 0);
    }

    public void addCallback(IoTMDnsDiscoveryCallback callback) {
        callbacks.addIfAbsent(callback);
    }

    /**
     * Browses {@code _<serviceName>._tcp.local.} in place of the type browsed before.
     */
    public void discoverService(String serviceName) {
        worker.execute(() -> {
            try {
                // Created once and reused across service types until stopDiscovery closes it.
                if (jmdns == null) jmdns = JmDNS.create();
                // Detaching the old type first means only one type is browsed at a time.
                if (type != null) jmdns.removeServiceListener(type, listener);
                // For example, serviceName "hue" gives "_hue._tcp.local.".
                type = "_" + serviceName + "._tcp.local.";
                jmdns.addServiceListener(type, listener);
            } catch (Exception e) {
                // Failures are only logged; no callback is told.
                ILogR.E(TAG, "discoverService", serviceName, e);
            }
        });
    }

    public void stopDiscovery() {
        worker.execute(() -> {
            if (jmdns == null) return;
            try {
                jmdns.close();
            } catch (Exception e) {
                ILogR.D(TAG, "stopDiscovery", e.getMessage());
            }
            // Clearing both fields lets a later discoverService create a fresh JmDNS and skip the
            // listener removal.
            jmdns = null;
            type = null;
        });
    }
}
