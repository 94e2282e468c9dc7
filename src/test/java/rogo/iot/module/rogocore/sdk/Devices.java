package rogo.iot.module.rogocore.sdk;

import static rogo.iot.module.rogocore.sdk.SdkFixture.request;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.rogocore.sdk.callback.PairZigbeeDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.RequestAddGatewayCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;
import standin.BleRadio;
import standin.DeviceHub;
import standin.IrHub;
import standin.WileDevice;

/**
 * Devices put into the fixture's account the way a user does it: a gateway set up through the SDK in a home of
 * its own, a Zigbee light paired on it and synced to the cloud. Each is made once per JVM; every call selects the
 * gateway's home again as the app location (commands go to the selected location's topics). The IR hub is in that home too.
 */
public final class Devices {
    /** The gateway's model (a Zigbee and BLE mesh hub) and the light's. */
    public static final String GATEWAY_MODEL = "DQASUB01000101", LIGHT_MODEL = "YLDLZB01000101";
    /** The light's product model as the cloud lists it: one element (1) with attributes 1 (on/off) and 2 (level). */
    public static final String LIGHT_MODEL_JSON = "{\"modelId\":\"" + LIGHT_MODEL + "\",\"name\":\"Dimmable Light Zigbee\","
            + "\"baseInfo\":[4,3,4417],\"categoryInfo\":[1,0,0],\"releaseStatus\":\"release\",\"extraInfo\":{\"attrs\":[1,2],"
            + "\"eventAttrs\":[],\"elmInfos\":{\"1\":{\"label\":\"Light\",\"devType\":1,\"attrs\":[1,2]}}}}";
    /**
     * The three are made once per JVM and reused by every test; only the synchronized getters
     * below read or set them.
     */
    private static DeviceHub gateway;
    private static IoTDevice zigbeeLight;
    private static IrHub irHub;

    private Devices() {
    }

    /** The shared gateway (answers the Zigbee check and pairing), set up once through {@link #setupGateway}. */
    public static synchronized DeviceHub gateway() throws Exception {
        // Sign-in comes before the null check, so every call, even one that reuses the gateway,
        // runs with a signed-in SDK.
        SdkFixture.signIn();
        if (gateway == null) {
            CompletableFuture<IoTLocation> home = new CompletableFuture<>();
            SmartSdk.locationHandler().createLocation("Devices home", "", request(home));
            // The new home is selected before setup, so the gateway joins this home rather than
            // whatever location was selected before.
            SmartSdk.setAppLocation(SdkFixture.await(home).getUuid());
            DeviceHub hub = new DeviceHub(SdkFixture.cloud, GATEWAY_MODEL, 10, 0xC3);
            setupGateway(hub);
            // This is set only after setup returns, so a setup that throws leaves the field null
            // and the next call tries again.
            gateway = hub;
        }
        // The home is selected again on every call because other tests may select another location
        // in between.
        SmartSdk.setAppLocation(gateway.getLocationId());
        return gateway;
    }

    /** The shared Zigbee light on {@link #gateway()}: paired, synced to the cloud, in the SDK's device list. */
    public static synchronized IoTDevice zigbeeLight() throws Exception {
        DeviceHub hub = gateway();
        if (zigbeeLight == null) {
            IoTPairedZigbeeDevice paired = pairZigbee(hub, "00124b0001a2b3c4", 0x1a2b);
            // pairZigbee leaves pairing open, so it is closed here before the sync.
            SmartSdk.configZigbeeDeviceHandler().stopPairZigbeeDevice(hub.getUuid());
            CompletableFuture<IoTDevice> synced = new CompletableFuture<>();
            SmartSdk.configZigbeeDeviceHandler().syncDeviceToCloud(hub.getUuid(), paired, "Light", null, 0, request(synced));
            zigbeeLight = SdkFixture.await(synced);
        }
        return zigbeeLight;
    }

    /** The shared IR hub (model RGWFIR63010001, device type 0x63) in the gateway's home, set up once through {@link #setupGateway}. */
    public static synchronized IrHub irHub() throws Exception {
        // This call is made for its effect: it selects the gateway's home, so the IR hub is set up
        // there.
        gateway();
        if (irHub == null) {
            IrHub hub = new IrHub(SdkFixture.cloud, "RGWFIR63010001", 0x63);
            setupGateway(hub);
            // As with the gateway, this is set only once setup has returned.
            irHub = hub;
        }
        return irHub;
    }

    /**
     * Gateway setup as a user runs it: the SDK asks the cloud for a code, the user types it on the hub, the hub announces itself;
     * returns the device the setup callback reports.
     */
    public static IoTDevice setupGateway(DeviceHub hub) throws Exception {
        CompletableFuture<String> code = new CompletableFuture<>();
        CompletableFuture<IoTDevice> added = new CompletableFuture<>();
        SmartSdk.configGatewayDeviceHandler().setupGatewayDevice("gateway?hostname=" + hub.getMac(), new RequestAddGatewayCallback() {
            @Override
            public void onVerifyCodeGenerated(String verifyCode) {
                code.complete(verifyCode);
            }

            @Override
            public void onTimeCountDown(int timeLeft) {
            }

            @Override
            public void onSuccess(IoTDevice device) {
                added.complete(device);
            }

            @Override
            public void onFailure(int c, String message) {
                added.completeExceptionally(new AssertionError(c + " " + message));
            }

            @Override
            public void onCancelled() {
                added.completeExceptionally(new AssertionError("cancelled"));
            }
        });
        // The hub can only adopt once the SDK has reported the code, so the wait on it comes
        // first.
        hub.adopt(SdkFixture.await(code));
        return SdkFixture.await(added);
    }

    /**
     * Zigbee pairing: the light's model is synced from the cloud, the gateway opens pairing through the SDK and a light
     * (IEEE address, network address) joins; returns what the SDK reports. Pairing is left open.
     */
    public static IoTPairedZigbeeDevice pairZigbee(DeviceHub hub, String ieee, int nwkAddr) throws Exception {
        return pairZigbee(hub, ieee, nwkAddr, LIGHT_MODEL, LIGHT_MODEL_JSON);
    }

    /** The same with a device of another product model (id, ProductModelEntity JSON). */
    public static IoTPairedZigbeeDevice pairZigbee(DeviceHub hub, String ieee, int nwkAddr, String model, String modelJson) throws Exception {
        productModel(model, modelJson);
        // This future holds the first pairing status. Its value is never checked; it only marks
        // that pairing has started.
        CompletableFuture<Integer> started = new CompletableFuture<>();
        CompletableFuture<IoTPairedZigbeeDevice> paired = new CompletableFuture<>();
        SmartSdk.configZigbeeDeviceHandler().startPairZigbeeDevice(hub.getUuid(), 30, 0, new PairZigbeeDeviceCallback() {
            @Override
            public void onPairingStatus(int status) {
                started.complete(status);
            }

            @Override
            public void onPairedDevice(IoTPairedZigbeeDevice device) {
                paired.complete(device);
            }

            @Override
            public void onPairedUnknownDevice(String longId, String shortId, String name) {
                paired.completeExceptionally(new AssertionError("unknown device " + longId));
            }

            @Override
            public void onNotDevicePaired() {
                paired.completeExceptionally(new AssertionError("no device paired"));
            }
        });
        // The light joins only after pairing has started, so the join is not sent before the
        // gateway listens.
        SdkFixture.await(started);
        hub.joinZigbee(ieee, model, nwkAddr);
        return SdkFixture.await(paired);
    }

    /** Makes a product model known to the SDK as an app gets it: the cloud lists it, the app resyncs its models. */
    public static void productModel(String modelId, String modelJson) throws Exception {
        // A model the SDK already has is left as it is, even if different JSON is passed for the
        // same id.
        if (SmartSdk.getProductModel(modelId) != null)
            return;
        SdkFixture.cloud.seedProductModel(modelJson);
        SdkFixture.call(SmartSdk::resyncListModel);
    }

    /** Discovery as an app runs it: what the SDK reports of a device in the radio's range. */
    public static IoTDirectDeviceInfo discover(BleRadio.Device device) throws Exception {
        // This is a concurrent map because the discovery callback fills it while the test thread
        // polls it.
        Map<String, IoTDirectDeviceInfo> found = new ConcurrentHashMap<>();
        SmartSdk.discoverySmartDeviceHandler().discovery(SdkFixture.collect(found));
        try {
            SdkFixture.waitFor(() -> found.containsKey(device.getAddress()));
        } finally {
            // Discovery is stopped even when the wait times out, so a scan never outlives the
            // call.
            SmartSdk.discoverySmartDeviceHandler().stopDiscovery();
        }
        return found.get(device.getAddress());
    }

    /** Quick setup of a Wi-Fi-direct device found by {@link #discover}: onto the network, then into the cloud (room may be null). */
    public static IoTDevice quickSetup(WileDevice device, String ssid, String password, String label, String room) throws Exception {
        CompletableFuture<IoTDevice> added = new CompletableFuture<>();
        SmartSdk.configWileDirectDeviceHandler().quickConnectAndSetupAndSyncDeviceToCloud(discover(device), ssid, password,
                label, room, 0, SdkFixture.quick(added));
        return SdkFixture.await(added);
    }
}
