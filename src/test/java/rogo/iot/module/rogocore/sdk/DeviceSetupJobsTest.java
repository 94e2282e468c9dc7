/*
 * Runs the SDK's device setup paths end to end against simulated devices on a shared BLE radio and
 * a simulated cloud: BLE and LAN discovery, mesh provisioning through a gateway, Wi-Fi-direct
 * setup and a direct control session. The one-time setup starts the fixture, seeds the two product
 * models, signs in, creates one home and announces a device on the LAN. Before each test that home
 * is selected again as the app location. Tests share static state: gateways made on first use, an
 * address counter and the radio, from which several tests remove their devices. Each asynchronous
 * SDK callback completes a CompletableFuture that is awaited, so every step ends before the next
 * call starts.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rogo.iot.module.rogocore.sdk.SdkFixture.assertFails;
import static rogo.iot.module.rogocore.sdk.SdkFixture.await;
import static rogo.iot.module.rogocore.sdk.SdkFixture.cloud;
import static rogo.iot.module.rogocore.sdk.SdkFixture.collect;
import static rogo.iot.module.rogocore.sdk.SdkFixture.quick;
import static rogo.iot.module.rogocore.sdk.SdkFixture.radio;
import static rogo.iot.module.rogocore.sdk.SdkFixture.request;
import static rogo.iot.module.rogocore.sdk.SdkFixture.userId;
import static rogo.iot.module.rogocore.sdk.SdkFixture.waitFor;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import jalvelix.ConnectionCallback;
import jalvelix.LanDirectConnection;

import jalvelix.BleProductFilter;
import jalvelix.SecureKeyUtils;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.rogocore.sdk.callback.ConnectMeshDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.DiscoveryIoTBleCallback;
import rogo.iot.module.rogocore.sdk.callback.SetupDeviceMeshCallback;
import rogo.iot.module.rogocore.sdk.callback.SetupWileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTWileDirectDeviceStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTBleScanned;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.module.utils.ByteUtil;
import standin.BleRadio;
import standin.DeviceHub;
import standin.MeshNode;
import standin.WileDevice;

/** Device setup through SmartSdk with the stand-in radio and devices: discovery, mesh provisioning, Wi-Fi-direct setup, direct session. */
class DeviceSetupJobsTest {
    /**
     * The network the Wi-Fi-direct devices are built with; tests that pass the same pair expect
     * the device to join, and one test passes another password to see it refused.
     */
    private static final String SSID = "Home-2G", WIFI_PASSWORD = "wifi-pass-1";
    /**
     * UUID of the home created once in setUp; selectHome reselects it before each test, and
     * meshGateway copies its bleMesh entry from the cloud.
     */
    private static String home;
    /**
     * Both are made on first use by the synchronized getters and reused by later tests; the first
     * keeps the sub-devices added to it, the second refuses them.
     */
    private static DeviceHub meshGateway, refusingGateway;
    /**
     * Announced on the LAN for the whole class and withdrawn only in tearDown.
     */
    private static WileDevice lanDevice;
    /**
     * Only ever incremented by nextAddress, so each device a test builds gets a fresh final
     * address byte in this JVM.
     */
    private static int addresses;

    /**
     * Order matters: models are seeded before sign-in, and the home must exist before lanDevice is
     * built and before any test or gateway reads it.
     */
    @BeforeAll
    static void setUp() throws Exception {
        SdkFixture.start();
        cloud.seedProductModel(WileDevice.MODEL);
        cloud.seedProductModel(MeshNode.MODEL);
        SdkFixture.signIn();
        // Seeding only changes the cloud; if the SDK's list still lacks either model, a resync is
        // requested and awaited so later lookups by model id succeed.
        if (SmartSdk.getProductModel(WileDevice.MODEL_ID) == null || SmartSdk.getProductModel(MeshNode.MODEL_ID) == null) {
            CompletableFuture<Void> models = new CompletableFuture<>();
            SmartSdk.resyncListModel(request(models));
            await(models);
        }
        CompletableFuture<IoTLocation> location = new CompletableFuture<>();
        SmartSdk.locationHandler().createLocation("Setup home", "", request(location));
        home = await(location).getUuid();
        // Three random bytes as six hex digits are split into pairs by the regex, so digits such
        // as ABCDEF become AB:CD:EF, giving a MAC under C0:FF:EE that differs from other JVMs'
        // devices.
        String unique = ByteUtil.bytesToHex(ByteUtil.randomBytes(3)).replaceAll("(..)(..)(..)", "$1:$2:$3"); // the LAN is shared with other JVMs
        lanDevice = new WileDevice(cloud, "C0:FF:EE:" + unique, 16, SSID, WIFI_PASSWORD);
        lanDevice.announceOnLan(); // early: the SDK browses for it in turns with its home's service
    }

    @AfterAll
    static void tearDown() throws Exception {
        lanDevice.leaveLan();
    }

    /**
     * Needed because one test switches to a location that is not stored locally; without this
     * reset the tests after it would run there.
     */
    @BeforeEach
    void selectHome() {
        SmartSdk.setAppLocation(home);
    }

    /**
     * Both a mesh node and a Wi-Fi-direct device must be reported with their own connect type, and
     * nothing may be reported once discovery is stopped.
     */
    @Test
    void discoveryReportsUnprovisionedMeshNodesAndWileDevicesUntilStopped() throws Exception {
        MeshNode node = inRange(new MeshNode(nextAddress()));
        WileDevice wile = inRange(new WileDevice(cloud, nextAddress(), 0, SSID, WIFI_PASSWORD));
        Map<String, IoTDirectDeviceInfo> found = new ConcurrentHashMap<>();
        try {
            // collect fills the map keyed by device address, which is what waitFor checks below.
            SmartSdk.discoverySmartDeviceHandler().discovery(collect(found));
            waitFor(() -> found.containsKey(node.getAddress()) && found.containsKey(wile.getAddress()));
            assertEquals(IoTDirectDeviceInfo.TypeConnect.MESH, found.get(node.getAddress()).getTypeConnect());
            assertEquals(MeshNode.MODEL_ID, found.get(node.getAddress()).getProductId());
            assertEquals(IoTDirectDeviceInfo.TypeConnect.WILEDIRECTBLE_ACTIVE, found.get(wile.getAddress()).getTypeConnect());
            assertEquals("Hybrid switch 1 gang", found.get(wile.getAddress()).getLabel());
        } finally {
            // Stopped in finally so a timed-out wait does not leave discovery running into later
            // tests.
            SmartSdk.discoverySmartDeviceHandler().stopDiscovery();
        }
        // The map is emptied and left alone for 300 ms; any report arriving after stopDiscovery
        // would refill it and fail the check.
        found.clear();
        Thread.sleep(300);
        assertTrue(found.isEmpty(), "reported after stopDiscovery");
        radio.remove(node);
        radio.remove(wile);
    }

    /**
     * A name the filter does not know, with a null scan response, resolves to no model at all.
     */
    @Test
    void aDeviceOfUnknownNameWithoutScanResponseIsNoUnprovisionedMeshNode() {
        assertNull(BleProductFilter.resolveUnprovisionedModel("Kettle 7", null, true));
    }

    /**
     * For each sample device number, the key made for it verifies for that number and fails for
     * the next one.
     */
    @Test
    void aMainServiceKeyVerifiesForTheDeviceNumberItWasMadeFor() {
        byte[] secureKey = {0x12, 0x34, (byte) 0x9a, (byte) 0xbc, 0x56, 0x78, (byte) 0xde, (byte) 0xf0};
        for (int devNum : new int[]{1, 0x7f, 0x1234, 0xfedc}) {
            byte[] key = SecureKeyUtils.generateMainServiceKey(secureKey, devNum);
            assertTrue(SecureKeyUtils.verifyMainServiceKey(devNum, secureKey, key), "device " + devNum);
            assertFalse(SecureKeyUtils.verifyMainServiceKey(devNum + 1, secureKey, key), "device " + devNum + " + 1");
        }
    }

    /**
     * Full mesh path: the gateway must pass the availability check, then the node is identified,
     * configured and synced, each awaited in turn.
     */
    @Test
    void meshNodeIsProvisionedThroughTheGatewayAndAddedToTheCloud() throws Exception {
        DeviceHub gateway = meshGateway();
        CompletableFuture<Collection<IoTDevice>> available = new CompletableFuture<>();
        SmartSdk.configMeshDeviceHandler().checkMeshGatewayAvailable(1, available::complete);
        assertTrue(await(available).stream().anyMatch(d -> d.getUuid().equals(gateway.getUuid())));
        CompletableFuture<IoTGroup> room = new CompletableFuture<>();
        SmartSdk.groupHandler().createGroup("Kitchen", "", request(room));
        IoTGroup kitchen = await(room);

        MeshNode node = inRange(new MeshNode(nextAddress()));
        CompletableFuture<Void> identified = new CompletableFuture<>();
        // The later setup call takes no device argument, so it works on the node identified here;
        // the await ensures identification ends first.
        SmartSdk.configMeshDeviceHandler().connectAndIdentifyDevice(gateway.getUuid(), scan(node), connect(identified));
        await(identified);
        CompletableFuture<Void> configured = new CompletableFuture<>();
        SmartSdk.configMeshDeviceHandler().setupDeviceIntoMeshNetwork(meshSetup(configured));
        await(configured);
        CompletableFuture<IoTDevice> synced = new CompletableFuture<>();
        // Sync takes the label, the room's UUID and 0; the device comes back rooted at the
        // gateway.
        SmartSdk.configMeshDeviceHandler().syncDeviceInfoToCloud("Kitchen switch", kitchen.getUuid(), 0, request(synced));
        IoTDevice dev = await(synced);

        assertEquals("Kitchen switch", dev.getLabel());
        assertEquals(node.getUuid(), dev.getUuid());
        assertEquals(gateway.getUuid(), dev.getRootUuid());
        assertNotNull(SmartSdk.deviceHandler().get(dev.getUuid()));
        JsonObject inCloud = cloud.getEntity(userId(), "device", dev.getUuid());
        // The cloud record keeps the node's unicast address as srcAddr and its device key under
        // extraInfo.mdkey.
        assertEquals(node.getUnicast(), inCloud.get("srcAddr").getAsInt());
        assertEquals(node.getDeviceKey(), inCloud.getAsJsonObject("extraInfo").get("mdkey").getAsString());
        // The node's two element ids run from its unicast address, so a unicast of 5 would give
        // {5, 6}.
        assertArrayEquals(new int[]{node.getUnicast(), node.getUnicast() + 1}, dev.getElementIds());
        int groupAddress = cloud.getEntity(userId(), "group", kitchen.getUuid()).get("elementId").getAsInt();
        // Provisioning subscribed the node's first element to the group address the cloud holds
        // for the kitchen room.
        assertTrue(node.getSubscriptions(node.getUnicast()).contains(groupAddress));
        // 1 is the srcAddr the gateway announces in meshGateway.
        assertEquals(1, node.getHubAddr());
        assertNotNull(gateway.getSubDevice(dev.getEid()));
        radio.remove(node);
    }

    /**
     * The device count is read before setup and compared after, proving the failed setup left no
     * device in the cloud.
     */
    @Test
    void meshNodeThatStopsAnsweringMidSetupFailsTheSetupAndNothingIsAdded() throws Exception {
        DeviceHub gateway = meshGateway();
        MeshNode node = inRange(new MeshNode(nextAddress()));
        node.stopAnsweringAt(0xE3);
        int devices = cloud.getEntities(userId(), "device").size();
        CompletableFuture<IoTDevice> added = new CompletableFuture<>();
        SmartSdk.configMeshDeviceHandler().quickSetupAndSyncDeviceToCloud(gateway.getUuid(), scan(node), "Lost node", null, 0, quick(added));
        assertFails(added);
        assertEquals(devices, cloud.getEntities(userId(), "device").size());
    }

    /**
     * The refusal must undo both sides: no new cloud device, and the node itself returns to
     * unprovisioned.
     */
    @Test
    void meshDeviceTheGatewayRefusesIsRemovedFromTheCloudAndTheNode() throws Exception {
        DeviceHub gateway = refusingGateway();
        MeshNode node = inRange(new MeshNode(nextAddress()));
        int devices = cloud.getEntities(userId(), "device").size();
        CompletableFuture<IoTDevice> added = new CompletableFuture<>();
        SmartSdk.configMeshDeviceHandler().quickSetupAndSyncDeviceToCloud(gateway.getUuid(), scan(node), "Refused node", null, 0, quick(added));
        assertFails(added);
        assertEquals(devices, cloud.getEntities(userId(), "device").size());
        waitFor(() -> !node.isProvisioned());
        radio.remove(node);
    }

    /**
     * A device built with state 0 reports status 0 on its first interface before it joins the
     * network.
     */
    @Test
    void wileDeviceInStateZeroTakesTheCloudSettingsAndIsAddedToTheCloud() throws Exception {
        WileDevice device = inRange(new WileDevice(cloud, nextAddress(), 0, SSID, WIFI_PASSWORD));
        assertEquals(0, identify(device).iterator().next().getStatus(), "not on Wi-Fi yet");
        CompletableFuture<Collection<IoTWifiInfo>> networks = new CompletableFuture<>();
        SmartSdk.configWileDirectDeviceHandler().scanWifi(5, request(networks));
        assertEquals(SSID, await(networks).iterator().next().getSsid());
        CompletableFuture<Void> joined = new CompletableFuture<>();
        // The network join is awaited before cloud setup, which relies on the connected device.
        SmartSdk.configWileDirectDeviceHandler().requestConnectWifiNetwork(0, SSID, WIFI_PASSWORD, true, request(joined));
        await(joined);

        CompletableFuture<IoTDevice> added = new CompletableFuture<>();
        SmartSdk.configWileDirectDeviceHandler().setupAndSyncDeviceToCloud("Hall switch", null, 0, request(added));
        IoTDevice dev = await(added);

        assertEquals("Hall switch", dev.getLabel());
        assertEquals(device.getUuid(), dev.getUuid());
        assertEquals(device.getEid(), dev.getEid());
        assertNotNull(SmartSdk.deviceHandler().get(dev.getUuid()));
        JsonObject inCloud = cloud.getEntity(userId(), "device", dev.getUuid());
        // The device is filed under the selected home.
        assertEquals(home, inCloud.get("locationId").getAsString());
        JsonObject mesh = cloud.getEntity(userId(), "location", home)
                .getAsJsonObject("extraInfo").getAsJsonObject("bleMesh");
        // The device received the home's mesh UUID, and the MQTT certificate with its PEM header
        // and footer lines stripped and trimmed.
        assertEquals(mesh.get("uuid").getAsString(), device.setting("meshUuid"));
        assertEquals(cloud.getMqttCert().replaceAll("-----[A-Z ]+-----", "").trim(), device.setting("httpCert"));
        radio.remove(device);
    }

    @Test
    void wileDeviceWaitingOnTheLanIsDiscoveredByMdnsAndSetUpOverTcp() throws Exception {
        WileDevice device = lanDevice;
        // LAN reports are keyed by the MAC without colons in lower case, e.g. C0:FF:EE:AB:CD:EF
        // becomes c0ffeeabcdef, unlike BLE reports keyed by the colon address.
        String id = device.getAddress().replace(":", "").toLowerCase();
        Map<String, IoTDirectDeviceInfo> found = new ConcurrentHashMap<>();
        SmartSdk.discoverySmartDeviceHandler().discovery(collect(found));
        try { // the SDK browses for devices waiting on the LAN in turns with its home's service (10 s, then 15 s home, then 90 s)
            // 25 s covers one 10 s LAN turn plus the 15 s home turn in the cycle described above.
            waitFor(() -> found.containsKey(id), 25000);
        } finally {
            SmartSdk.discoverySmartDeviceHandler().stopDiscovery();
        }
        assertEquals(IoTDirectDeviceInfo.TypeConnect.WILEDIRECTLAN, found.get(id).getTypeConnect());
        assertEquals(WileDevice.MODEL_ID, found.get(id).getProductId());
        CompletableFuture<IoTDevice> added = new CompletableFuture<>();
        // The discovered info carries the LAN type, so the quick setup runs over TCP with the
        // class's network settings.
        SmartSdk.configWileDirectDeviceHandler().quickConnectAndSetupAndSyncDeviceToCloud(found.get(id), SSID,
                WIFI_PASSWORD, "Lan switch", null, 0, quick(added));
        IoTDevice dev = await(added);

        assertEquals(device.getUuid(), dev.getUuid());
        assertEquals(device.getEid(), dev.getEid());
        assertNotNull(SmartSdk.deviceHandler().get(dev.getUuid()));
    }

    /**
     * A local server socket plays the device; each frame type's reply must name the same listening
     * port of the link.
     */
    @Test
    void lanLinkPutsItsListeningPortIntoEachFrameTypeTheDeviceAnswers() throws Exception {
        // Port 0 takes a free ephemeral port, and the 5 s accept timeout ends the test instead of
        // hanging if a frame never arrives.
        try (ServerSocket device = new ServerSocket(0)) {
            device.setSoTimeout(5000);
            IoTDirectDeviceInfo info = new IoTDirectDeviceInfo("c0ffee001234", IoTDirectDeviceInfo.TypeConnect.WILEDIRECTLAN);
            info.setIp("127.0.0.1");
            info.setPort(device.getLocalPort());
            LanDirectConnection link = new LanDirectConnection();
            CompletableFuture<Void> ready = new CompletableFuture<>();
            // Only readiness matters here; the await below blocks the writes until the link is up.
            link.connect(info, new ConnectionCallback() {
                public void onDataReceived(byte type, byte sub, byte tag, byte status, String from, byte[] data, int offset, int length) {
                }

                public void onReady() {
                    ready.complete(null);
                }

                public void onConnectFailed() {
                }

                public void onDisconnected() {
                }
            });
            await(ready);
            Map<Integer, Integer> replyPorts = new ConcurrentHashMap<>();
            // Two frames that differ only in their first byte, which becomes the key of
            // replyPorts.
            link.write(new byte[]{10, 4, 1, 0, 0, 0, 0, 0, 0, 13, 0});
            link.write(new byte[]{11, 4, 1, 0, 0, 0, 0, 0, 0, 13, 0});
            try {
                // Each frame comes in on its own accepted connection: the first header byte is the
                // frame type and bytes 5 and 6 read as an unsigned short give the port, then one
                // byte is written back.
                while (replyPorts.size() < 2)
                    try (Socket frame = device.accept()) {
                        byte[] header = frame.getInputStream().readNBytes(7);
                        replyPorts.put((int) header[0], ByteUtil.getUShort(header[5], header[6]));
                        frame.getOutputStream().write(1);
                    }
            } finally {
                // Closed in finally so a timeout on accept still releases the link.
                link.close();
            }
            assertTrue(replyPorts.get(10) > 0);
            assertEquals(replyPorts.get(10), replyPorts.get(11));
        }
    }

    /**
     * A device in state 26 is set up with a room; the result must carry the label and that room's
     * UUID.
     */
    @Test
    void wileDeviceInState26AddsItselfWithTheShareLoginCodeUnderItsNameAndRoom() throws Exception {
        WileDevice device = inRange(new WileDevice(cloud, nextAddress(), 26, SSID, WIFI_PASSWORD));
        CompletableFuture<IoTGroup> room = new CompletableFuture<>();
        SmartSdk.groupHandler().createGroup("Office", "", request(room));
        String office = await(room).getUuid();
        IoTDevice dev = Devices.quickSetup(device, SSID, WIFI_PASSWORD, "Desk switch", office);

        assertEquals(device.getUuid(), dev.getUuid());
        assertEquals("Desk switch", dev.getLabel());
        assertEquals(office, dev.getGroupId());
        assertNotNull(SmartSdk.deviceHandler().get(dev.getUuid()));
        assertNotNull(cloud.getEntity(userId(), "device", dev.getUuid()));
        radio.remove(device);
    }

    /**
     * The device is installed first, then a direct session must reach it over BLE and end on stop.
     */
    @Test
    void directSessionCarriesControlToTheInstalledDeviceUntilStopped() throws Exception {
        WileDevice device = inRange(new WileDevice(cloud, nextAddress(), 27, SSID, WIFI_PASSWORD));
        IoTDevice dev = Devices.quickSetup(device, SSID, WIFI_PASSWORD, "Bed switch", null);
        List<IoTWileDirectDeviceStatus> statuses = new CopyOnWriteArrayList<>();
        SmartSdk.deviceHandler().startWileDirectDevice(dev.getUuid(), statuses::add);
        waitFor(() -> statuses.contains(IoTWileDirectDeviceStatus.BLE));

        // Power on for element 1; the device then stores [1, 1] as that element's state.
        SmartSdk.controlHandler().controlDevicePower(dev.getUuid(), 1, true, null);
        waitFor(() -> device.getState(1) != null);
        assertArrayEquals(new int[]{1, 1}, device.getState(1));

        SmartSdk.deviceHandler().stopWileDirectDevice();
        // The device drops its link after stopWileDirectDevice.
        waitFor(() -> !device.isLinked());
        radio.remove(device);
    }

    @Test
    void wrongWifiPasswordIsRefusedByTheDevice() throws Exception {
        WileDevice device = inRange(new WileDevice(cloud, nextAddress(), 0, SSID, WIFI_PASSWORD));
        identify(device);
        CompletableFuture<Void> joined = new CompletableFuture<>();
        SmartSdk.configWileDirectDeviceHandler().requestConnectWifiNetwork(0, SSID, "wrong", true, request(joined));
        assertFails(joined);
        // Ends the setup session opened by identify before the device leaves the radio.
        SmartSdk.configWileDirectDeviceHandler().cancel();
        radio.remove(device);
    }

    /**
     * Both the quick setup and a plain setup with no device connected must fail while the app
     * location is one the SDK has not stored.
     */
    @Test
    void wileSetupFailsInAHomeNotStoredLocallyAndWithNoDeviceConnected() throws Exception {
        WileDevice device = inRange(new WileDevice(cloud, nextAddress(), 0, SSID, WIFI_PASSWORD));
        SmartSdk.setAppLocation("0123456789abcdef01234567");
        CompletableFuture<IoTDevice> added = new CompletableFuture<>();
        SmartSdk.configWileDirectDeviceHandler().quickConnectAndSetupAndSyncDeviceToCloud(Devices.discover(device), SSID,
                WIFI_PASSWORD, "Homeless switch", null, 0, quick(added));
        assertFails(added);
        CompletableFuture<IoTDevice> again = new CompletableFuture<>();
        SmartSdk.configWileDirectDeviceHandler().setupAndSyncDeviceToCloud("Homeless switch", null, 0, request(again));
        assertFails(again);
        radio.remove(device);
    }

    @Test
    void wileDeviceThatStopsAnsweringMidSetupFailsTheSetup() throws Exception {
        WileDevice device = inRange(new WileDevice(cloud, nextAddress(), 0, SSID, WIFI_PASSWORD));
        // The device stops answering from the given point, so the quick setup fails and the device
        // count stays as before.
        device.stopAnsweringAt(0x22);
        int devices = cloud.getEntities(userId(), "device").size();
        CompletableFuture<IoTDevice> added = new CompletableFuture<>();
        SmartSdk.configWileDirectDeviceHandler().quickConnectAndSetupAndSyncDeviceToCloud(Devices.discover(device), SSID,
                WIFI_PASSWORD, "Lost switch", null, 0, quick(added));
        assertFails(added);
        assertEquals(devices, cloud.getEntities(userId(), "device").size());
    }

    // ---- helpers ----

    private static synchronized DeviceHub meshGateway() throws Exception {
        // Synchronized lazy creation: the first caller builds the gateway and later tests reuse
        // it.
        if (meshGateway == null) meshGateway = meshGateway(true);
        return meshGateway;
    }

    /**
     * Same lazy pattern for the gateway that refuses sub-devices.
     */
    private static synchronized DeviceHub refusingGateway() throws Exception {
        if (refusingGateway == null) refusingGateway = meshGateway(false);
        return refusingGateway;
    }

    /**
     * A mesh gateway set up in the home: it carries the home's mesh keys and mesh address 1, answers the mesh
     * gateway check, and keeps (or refuses) the sub-devices added to it.
     */
    private static DeviceHub meshGateway(boolean keepsDevices) throws Exception {
        // Only the home's bleMesh entry is copied, so the gateway holds the same mesh keys the SDK
        // uses for that home.
        JsonObject extra = new JsonObject();
        extra.add("bleMesh", cloud.getEntity(userId(), "location", home).getAsJsonObject("extraInfo").get("bleMesh"));
        DeviceHub hub = new DeviceHub(cloud, Devices.GATEWAY_MODEL, 10, 0xC2).announce("srcAddr", new JsonPrimitive(1)).announce("extraInfo", extra);
        // For the refusing gateway, frames of type 4, sub 5 get a negative ack carrying 2 instead
        // of being kept.
        if (!keepsDevices) hub.on(4, 5, (h, f) -> h.ack(f, false, 2));
        Devices.setupGateway(hub);
        CompletableFuture<Collection<IoTDevice>> available = new CompletableFuture<>();
        // The check is awaited so the SDK knows the new gateway before a test uses it.
        SmartSdk.configMeshDeviceHandler().checkMeshGatewayAvailable(1, available::complete);
        await(available);
        return hub;
    }

    /** Finds the node through the mesh discovery. */
    private static IoTBleScanned scan(MeshNode node) throws Exception {
        CompletableFuture<IoTBleScanned> found = new CompletableFuture<>();
        SmartSdk.configMeshDeviceHandler().discoveryMeshDevice(new DiscoveryIoTBleCallback() {
            @Override
            public void onMeshDeviceFound(IoTBleScanned device) {
                // Other mesh devices found during discovery are ignored; only the node's MAC
                // completes the future.
                if (device.getMac().equals(node.getAddress())) found.complete(device);
            }

            @Override
            public void onRequirePermision() {
            }

            @Override
            public void onRequireEnableBluetooth() {
            }

            @Override
            public void onBluetoothError() {
            }
        });
        try {
            return await(found);
        } finally {
            // Mesh discovery is stopped even when the wait fails, so it does not stay running into
            // the next test.
            SmartSdk.configMeshDeviceHandler().stopDiscovery();
        }
    }

    private static ConnectMeshDeviceCallback connect(CompletableFuture<Void> result) {
        return new ConnectMeshDeviceCallback() {
            @Override
            public void onConnecting() {
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void onDeviceIdentifiedAndReadyForSetup() {
                // Completes only once the device is identified, not merely connected, which is
                // what setupDeviceIntoMeshNetwork needs.
                result.complete(null);
            }

            @Override
            public void onConnectionFailure(int code, String message) {
                // The code and message become an AssertionError, so await fails the test with
                // them.
                result.completeExceptionally(new AssertionError(code + " " + message));
            }
        };
    }

    private static SetupDeviceMeshCallback meshSetup(CompletableFuture<Void> result) {
        return new SetupDeviceMeshCallback() {
            @Override
            public void onSetupMeshProgressStatus(String step, int progress, String message) {
            }

            @Override
            public void onSetupMeshConfigurationCompleted() {
                result.complete(null);
            }

            @Override
            public void onSetupFailure(int step, String message) {
                // The failing step and message become the AssertionError seen by await.
                result.completeExceptionally(new AssertionError(step + " " + message));
            }
        };
    }

    /**
     * Adding to the radio makes the device visible to the SDK's scans; callers remove it when
     * done.
     */
    private static <D extends BleRadio.Device> D inRange(D device) {
        radio.add(device);
        return device;
    }

    private static String nextAddress() {
        // Formats the incremented counter as the final byte, so the first call gives
        // C0:FF:EE:00:00:01.
        return String.format("C0:FF:EE:00:00:%02X", ++addresses);
    }

    /** Connects to a Wi-Fi-direct device found by discovery and identifies it; what it reports of its interfaces. */
    private static Collection<IoTNetworkConnectivity> identify(WileDevice device) throws Exception {
        CompletableFuture<Collection<IoTNetworkConnectivity>> identified = new CompletableFuture<>();
        // The device is found by a full discovery run before connecting, and the interfaces from
        // the identify callback are returned.
        SmartSdk.configWileDirectDeviceHandler().connectAndIdentifyDevice(Devices.discover(device), setup(identified));
        return await(identified);
    }

    private static SetupWileDirectDeviceCallback setup(CompletableFuture<Collection<IoTNetworkConnectivity>> result) {
        return new SetupWileDirectDeviceCallback() {
            @Override
            public void onDeviceIdentifiedAndReadySetup(String id, String mac, Collection<IoTNetworkConnectivity> interfaces) {
                // The interfaces reported at identification, whose first entry's status tells
                // whether the device is on Wi-Fi yet.
                result.complete(interfaces);
            }

            @Override
            public void onProgress(int progress, String message) {
            }

            @Override
            public void onSetupFailure(int step, String message) {
                result.completeExceptionally(new AssertionError(step + " " + message));
            }
        };
    }
}
