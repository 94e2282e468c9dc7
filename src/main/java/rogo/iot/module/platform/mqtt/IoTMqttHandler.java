/*
 * Manages one Paho async client at a time. connect releases any previous client, builds options
 * (with an optional pinned-certificate TLS factory), installs a callback and starts an async
 * connect. Every status event passes through notifyStatus, which forwards it only if it came from
 * the current client, so a replaced client's late events are dropped. connect, checkKeepConnection
 * and disconnect hold the lock, while publish, subscribe and isReady read the volatile client
 * without it. disconnect clears the callbacks, so callbacks must be registered again before the
 * next connect to hear its status.
 */
package rogo.iot.module.platform.mqtt;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import rogo.iot.module.platform.ILogR;

/**
 * The cloud MQTT connection on an asynchronous Paho client. Status changes reach the registered callbacks;
 * the session is clean, so the caller subscribes again on each {@link IoTMqttStatus#Connected}.
 */
public class IoTMqttHandler {
    private static final String TAG = "IoTMqttHandler";
    private final CopyOnWriteArrayList<IoTMqttConnectionCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * The current client, or null once released; notifyStatus compares event sources against it.
     */
    private volatile MqttAsyncClient client;
    /**
     * Kept so checkKeepConnection reconnects with the same credentials and socket factory.
     */
    private MqttConnectOptions options;

    public void registerConnectionCallback(IoTMqttConnectionCallback callback) {
        callbacks.addIfAbsent(callback);
    }

    /**
     * Connects to serverUri ({@code ssl://host:port}); the TLS connection trusts brokerCert (PEM text),
     * or the system's trust store when it is null.
     */
    public synchronized void connect(String userName, String serverUri, String clientId, String password, String brokerCert) {
        // If the old client was connected, callbacks first get ConnectionLost from release, then
        // the new connection's events.
        release();
        try {
            options = new MqttConnectOptions();
            options.setUserName(userName);
            if (password != null) options.setPassword(password.toCharArray());
            // Without a certificate, no socket factory is set and Paho's default one is used.
            if (brokerCert != null && !brokerCert.isEmpty()) options.setSocketFactory(trusting(brokerCert));
            // In-memory persistence keeps in-flight QoS 1 state only for this client's lifetime.
            MqttAsyncClient c = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
            c.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String uri) {
                    // Fires for the first connect and for each reconnect made through
                    // startConnect, reporting Connected either way.
                    notifyStatus(c, IoTMqttStatus.Connected);
                }

                @Override
                public void connectionLost(Throwable cause) {
                    ILogR.D(TAG, "connectionLost", cause);
                    notifyStatus(c, IoTMqttStatus.ConnectionLost);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // delivered by the listener of each subscription
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            // Set before connecting so a quick failure from startConnect's listener matches client
            // in notifyStatus and is not dropped.
            client = c;
            startConnect(c);
        } catch (Exception e) {
            ILogR.E(TAG, "connect", e);
            // Setup errors, such as a bad certificate, are reported as ConnectionLost directly,
            // since no notifyStatus source exists for them.
            for (IoTMqttConnectionCallback cb : callbacks) cb.onMqttStatus(IoTMqttStatus.ConnectionLost);
        }
    }

    private void startConnect(MqttAsyncClient c) throws MqttException {
        c.connect(options, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
            }

            @Override
            public void onFailure(IMqttToken token, Throwable e) {
                ILogR.E(TAG, "connect failure", e.toString());
                // A failed attempt is not retried here; checkKeepConnection starts the next one.
                notifyStatus(c, IoTMqttStatus.ConnectionLost);
            }
        });
    }

    /**
     * Builds an empty in-memory keystore holding only the given certificate, so the TLS trust
     * decision rests on that single entry.
     */
    private static SSLSocketFactory trusting(String pem) throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("broker", CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx.getSocketFactory();
    }

    private void notifyStatus(MqttAsyncClient from, IoTMqttStatus status) {
        // Reference equality drops events from a client that connect or release has already
        // replaced or cleared.
        if (from == client) {
            for (IoTMqttConnectionCallback cb : callbacks) cb.onMqttStatus(status);
        }
    }

    public boolean isReady() {
        MqttAsyncClient c = client;
        return c != null && c.isConnected();
    }

    /**
     * Connects again if the connection dropped.
     */
    public synchronized void checkKeepConnection() {
        MqttAsyncClient c = client;
        // Nothing to do when there is no client or it is still connected.
        if (c == null || c.isConnected()) return;
        // Reconnecting is sent before the attempt; the outcome arrives later as Connected or
        // ConnectionLost.
        notifyStatus(c, IoTMqttStatus.Reconnecting);
        try {
            startConnect(c);
        } catch (MqttException e) {
            // A refused attempt is only logged; the next call tries again.
            ILogR.D(TAG, "checkKeepConnection", e.getMessage());
        }
    }

    /**
     * Publishes data at QoS 1 when assured, else at QoS 0; false when not connected.
     */
    public boolean publishMsg(String topic, byte[] data, boolean assured) {
        MqttAsyncClient c = client;
        if (c == null || !c.isConnected()) return false;
        try {
            // Non-retained. True only means the client accepted the message for sending, not that
            // the broker received it.
            c.publish(topic, data, assured ? 1 : 0, false);
            return true;
        } catch (MqttException e) {
            ILogR.E(TAG, "publishMsg", topic, e);
            return false;
        }
    }

    public void subcribeTopic(String topicFilter, IoTMqttSubcribeCallback callback) {
        MqttAsyncClient c = client;
        try {
            // A missing client goes the same path as other synchronous errors, so the callback
            // gets onSubcribeError.
            if (c == null) throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
            // Subscribes at QoS 1 and routes this filter's messages to its own listener instead of
            // the client callback.
            c.subscribe(topicFilter, 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    // Asynchronous refusal by the broker is passed on with the error text.
                    callback.onSubcribeError(topicFilter, String.valueOf(e));
                }
            }, (topic, message) -> {
                try {
                    callback.onMqttMsg(topic, message.getPayload());
                } catch (Exception e) {
                    // a throwing listener would make Paho drop the connection
                    ILogR.E(TAG, "onMqttMsg", topic, e);
                }
            });
        } catch (MqttException e) {
            callback.onSubcribeError(topicFilter, e.getMessage());
        }
    }

    /**
     * Disconnects and forgets the registered callbacks (the caller registers again before its next connect).
     */
    public synchronized void disconnect() {
        release();
        // Cleared after release so its ConnectionLost still reaches the current callbacks.
        callbacks.clear();
    }

    public void close() {
        disconnect();
    }

    private void release() {
        MqttAsyncClient c = client;
        // Nulling first makes notifyStatus ignore the connectionLost that the disconnect below may
        // trigger.
        client = null;
        if (c == null) return;
        boolean connected = c.isConnected();
        try {
            // Waits up to 2000 ms for a clean disconnect; close(true) then forces the client shut
            // either way.
            if (connected) c.disconnect().waitForCompletion(2000);
        } catch (MqttException e) {
            ILogR.D(TAG, "release", e.getMessage());
        }
        try {
            c.close(true);
        } catch (MqttException e) {
            ILogR.D(TAG, "release", e.getMessage());
        }
        // ConnectionLost is sent only if the client was connected, so releasing an unconnected
        // client stays silent.
        if (connected) {
            for (IoTMqttConnectionCallback cb : callbacks) cb.onMqttStatus(IoTMqttStatus.ConnectionLost);
        }
    }
}
