package rogo.iot.module.platform;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import rogo.iot.module.platform.ble.handler.IoTBleConnectionHandler;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;
import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.platform.dao.IDao;
import rogo.iot.module.platform.dao.MemoryDao;
import rogo.iot.module.platform.localnwk.IoTMDnsDiscoveryHandler;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;

/**
 * The host platform the SDK runs on: its service lifecycle, its storage and the factories of its facilities.
 * On the JVM the data lives in {@link #setDataDir(File)} and there is no Bluetooth radio until a host installs one
 * with {@link #setBleRadio(Supplier, Supplier, IoTBleServerHandler)}.
 */
public final class IoTPlatform {
    public interface IoTPlatformServiceCallback {
        void onPlatformServiceStarted();

        void onPlatformServiceDisconnected();

        void onPlatformServiceDestroyed();
    }

    /**
     * Gives the instance of a {@link rogo.iot.module.platform.dao.DaoFieldConverter} class (null: made by reflection).
     */
    public interface DaoConverterFactory {
        DaoColumnConverter getConverter(Class<?> converterClass);
    }

    private static File dataDir = new File(System.getProperty("user.home"), ".smartsdk");
    private static final Map<String, FilePreferenceUtil> preferences = new HashMap<>();
    private static final Map<String, MemoryDao> daos = new HashMap<>();
    private static IoTRunnableHandler runnableHandler;
    private static IoTMqttHandler mqttHandler;
    private static IoTMDnsDiscoveryHandler mDnsDiscoveryHandler;
    private static Supplier<IoTBleScanHandler> bleScan;
    private static Supplier<IoTBleConnectionHandler> bleConnection;
    private static IoTBleServerHandler bleServer;

    private IoTPlatform() {
    }

    /**
     * Sets the folder the preferences are kept in; preferences opened later are read from it.
     */
    public static synchronized void setDataDir(File dir) {
        dataDir = dir;
        preferences.clear();
    }

    public static synchronized void setBleRadio(Supplier<IoTBleScanHandler> scan,
                                                Supplier<IoTBleConnectionHandler> connection,
                                                IoTBleServerHandler server) {
        bleScan = scan;
        bleConnection = connection;
        bleServer = server;
    }

    public static void startPlatformService(IoTPlatformServiceCallback callback) {
        facRunnableHandler().post(callback::onPlatformServiceStarted);
    }

    /**
     * Wipes the local store and every preference.
     */
    public static synchronized void resetAppData() {
        for (MemoryDao dao : daos.values()) dao.clearDb();
        for (FilePreferenceUtil pref : preferences.values()) pref.clearPref();
        File[] files = dataDir.listFiles((dir, name) -> name.endsWith(".properties"));
        if (files != null) {
            for (File file : files) file.delete();
        }
    }

    public static synchronized IoTRunnableHandler facRunnableHandler() {
        if (runnableHandler == null) runnableHandler = new IoTRunnableHandler();
        return runnableHandler;
    }

    public static synchronized IoTPreferenceUtil facPreferenceUtil(String name) {
        return preferences.computeIfAbsent(name, n -> new FilePreferenceUtil(new File(dataDir, n + ".properties")));
    }

    /**
     * Opens the store of that name (kept in memory); the versions need no migration there.
     */
    @SuppressWarnings("rawtypes")
    public static synchronized IDao facDao(String name, int version, Class[] entities, DaoConverterFactory converterFactory,
                                           HashMap<String, Integer> tableVersions) {
        return daos.computeIfAbsent(name, n -> new MemoryDao(entities, converterFactory));
    }

    public static synchronized IoTBleScanHandler facBleScanHandler() {
        return bleScan != null ? bleScan.get() : null;
    }

    public static synchronized IoTBleConnectionHandler facBleConnectionHandler() {
        return bleConnection != null ? bleConnection.get() : null;
    }

    public static synchronized IoTBleServerHandler getBleServerHandler() {
        return bleServer;
    }

    public static synchronized IoTMDnsDiscoveryHandler facMDnsDiscoveryHandler() {
        if (mDnsDiscoveryHandler == null) mDnsDiscoveryHandler = new IoTMDnsDiscoveryHandler();
        return mDnsDiscoveryHandler;
    }

    public static synchronized IoTMqttHandler getServiceMqttHandler() {
        if (mqttHandler == null) mqttHandler = new IoTMqttHandler();
        return mqttHandler;
    }
}
