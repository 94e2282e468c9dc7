package rogo.iot.module.platform.mqtt;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;

/**
 * IoTMqttHandler against a Moquette broker on 127.0.0.1 over TLS. The broker's key store is stubs/broker.p12
 * (PKCS12, password "rogobroker"); its certificate, stubs/broker-cert.pem, is what the app info hands the SDK.
 */
class IoTMqttHandlerTest {
    private static final String CLIENT_ID = "app_key";
    private final BlockingQueue<IoTMqttStatus> statuses = new LinkedBlockingQueue<>();
    private final IoTMqttHandler handler = new IoTMqttHandler();
    private static Server broker;
    private static String endpoint;

    @BeforeAll
    static void startBroker() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty(IConfig.HOST_PROPERTY_NAME, "127.0.0.1");
        p.setProperty(IConfig.PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        p.setProperty(IConfig.SSL_PORT_PROPERTY_NAME, String.valueOf(port));
        p.setProperty(IConfig.JKS_PATH_PROPERTY_NAME, "stubs/broker.p12");
        p.setProperty(IConfig.KEY_STORE_TYPE, "pkcs12");
        p.setProperty(IConfig.KEY_STORE_PASSWORD_PROPERTY_NAME, "rogobroker");
        p.setProperty(IConfig.KEY_MANAGER_PASSWORD_PROPERTY_NAME, "rogobroker");
        p.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        p.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        p.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(p));
        endpoint = "ssl://127.0.0.1:" + port;
    }

    @AfterAll
    static void stopBroker() {
        broker.stopServer();
    }

    @BeforeEach
    void connect() throws Exception {
        handler.registerConnectionCallback(statuses::add);
        handler.connect("_01_user_000100", endpoint, CLIENT_ID, "token", Files.readString(Path.of("stubs/broker-cert.pem")));
        assertEquals(IoTMqttStatus.Connected, statuses.poll(10, SECONDS));
    }

    @AfterEach
    void disconnect() {
        handler.disconnect();
    }

    @Test
    void publishedMessageReachesSubscriber() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        handler.subcribeTopic("rogo/app/+", new IoTMqttSubcribeCallback() {
            @Override
            public void onMqttMsg(String topic, byte[] payload) {
                received.add(topic + " " + new String(payload));
            }

            @Override
            public void onSubcribeError(String topic, String msg) {
                received.add("error " + msg);
            }
        });
        assertTrue(handler.publishMsg("rogo/app/nfy", "hello".getBytes(), true));
        assertEquals("rogo/app/nfy hello", received.poll(10, SECONDS));
    }

    @Test
    void droppedConnectionIsReportedAndKeptAlive() throws Exception {
        broker.disconnectClient(CLIENT_ID);
        assertEquals(IoTMqttStatus.ConnectionLost, statuses.poll(10, SECONDS));
        handler.checkKeepConnection();
        assertEquals(IoTMqttStatus.Reconnecting, statuses.poll(10, SECONDS));
        assertEquals(IoTMqttStatus.Connected, statuses.poll(10, SECONDS));
        assertTrue(handler.isReady());
    }
}
