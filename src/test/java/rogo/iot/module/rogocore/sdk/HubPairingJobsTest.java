/*
 * Drives gateway setup, Zigbee and RF pairing and IR remote jobs through SmartSdk, after one
 * sign-in shared by all tests. It checks both the callbacks' results and what DeviceHub, IrHub and
 * SdkFixture.cloud hold afterwards. Each callback is bridged to a CompletableFuture that
 * SdkFixture.await blocks on. SdkFixture.waitFor retries a condition, mostly a join that only
 * works once a hub is listening. Devices supplies the shared gateway, IR hub and product models.
 * The RF hub is made once and kept in a static field. Tests that take a hub offline reconnect it
 * in a finally block, so later tests find it online.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rogo.iot.module.rogocore.sdk.SdkFixture.request;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.rogocore.basesdk.define.IoTIrCode;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.LearnIrCallback;
import rogo.iot.module.rogocore.sdk.callback.PairRfDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.PairZigbeeDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.RequestAddGatewayCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTIrProtocolInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedRfDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;
import standin.DeviceHub;
import standin.IrHub;

/** Gateway setup, Zigbee and RF pairing, IR remotes, through SmartSdk against hub stand-ins over MQTT. */
class HubPairingJobsTest {
    @BeforeAll
    static void signIn() throws Exception {
        // One sign-in serves the whole class. The tests share its account, the gateway from
        // Devices and the cached RF hub, so they must not leave pairing open or a hub offline.
        SdkFixture.signIn();
    }

    // ---- gateway setup ----

    @Test
    void gatewaySetupAddsTheHubThatWasGivenTheShareLoginCode() throws Exception {
        // The gateway from Devices is fetched first and its result is not used. The hub set up
        // here is a second one, of type 10.
        Devices.gateway();
        DeviceHub hub = new DeviceHub(SdkFixture.cloud, Devices.GATEWAY_MODEL, 10);
        // setupGateway must return the device the SDK added for this hub, with its uuid, MAC and
        // type 10, and the device handler must list it.
        IoTDevice device = Devices.setupGateway(hub);
        assertEquals(hub.getUuid(), device.getUuid());
        assertEquals(hub.getMac(), device.getMac());
        assertEquals(10, device.getDevType());
        assertNotNull(SmartSdk.deviceHandler().get(hub.getUuid()));
    }

    @Test
    void cancelledGatewaySetupReportsCancelledAndNotTheHubThatAnnouncesLater() throws Exception {
        Devices.gateway();
        CompletableFuture<String> code = new CompletableFuture<>();
        CompletableFuture<Void> ticked = new CompletableFuture<>();
        CompletableFuture<IoTDevice> added = new CompletableFuture<>();
        CompletableFuture<String> ended = new CompletableFuture<>();
        // The callback records the verify code for the hub to adopt later. Success, failure and
        // cancel each settle their own future, and failure and cancel share ended.
        SmartSdk.configGatewayDeviceHandler().setupGatewayDevice("gateway?hostname=late", new RequestAddGatewayCallback() {
            @Override
            public void onVerifyCodeGenerated(String verifyCode) {
                code.complete(verifyCode);
            }

            @Override
            public void onTimeCountDown(int timeLeft) {
                // Completes on the first countdown value below 100. Later ticks call complete
                // again, which then does nothing.
                if (timeLeft < 100)
                    ticked.complete(null);
            }

            @Override
            public void onSuccess(IoTDevice device) {
                added.complete(device);
            }

            @Override
            public void onFailure(int c, String message) {
                ended.complete(message);
            }

            @Override
            public void onCancelled() {
                ended.complete("cancelled");
            }
        });
        SdkFixture.await(ticked); // the setup listens for the hub from its first second on
        // Cancelled once the countdown has begun, so the cancel hits a setup that is already
        // listening.
        SmartSdk.configGatewayDeviceHandler().cancel();
        assertEquals("cancelled", SdkFixture.await(ended));

        DeviceHub hub = new DeviceHub(SdkFixture.cloud, Devices.GATEWAY_MODEL, 10);
        // The hub still adopts the code after the cancel. The SDK lists the hub once it announces,
        // but the cancelled request must not report it through onSuccess.
        hub.adopt(SdkFixture.await(code));
        SdkFixture.waitFor(() -> SmartSdk.deviceHandler().get(hub.getUuid()) != null);
        // Checked only after the device appears, so a late onSuccess for it would have had its
        // chance to run.
        assertFalse(added.isDone());
    }

    // ---- Zigbee ----

    @Test
    void zigbeeLightPairedAndSyncedIsListedAndHeldByTheGateway() throws Exception {
        IoTDevice light = Devices.zigbeeLight();
        DeviceHub hub = Devices.gateway();
        // The light is paired under the gateway: its root is the gateway's uuid.
        assertEquals(hub.getUuid(), light.getRootUuid());
        assertEquals(Devices.LIGHT_MODEL, light.getProductId());
        assertTrue(SmartSdk.deviceHandler().getAll().stream().anyMatch(d -> d.getUuid().equals(light.getUuid())));
        // The gateway itself must hold the light under its eid, with the same MAC, short address
        // 0x1a2b and attrs [1, 2] for element 1.
        DeviceHub.SubDevice held = hub.getSubDevice(light.getEid());
        assertEquals(light.getMac(), held.mac);
        assertEquals(0x1a2b, held.address);
        assertArrayEquals(new int[]{1, 2}, held.elementAttrs.get(1));
    }

    @Test
    void gatewayChecksFindTheGatewaysWithTheirRadio() throws Exception {
        DeviceHub gateway = Devices.gateway();
        String irHub = Devices.irHub().getUuid();
        CompletableFuture<String> one = new CompletableFuture<>();
        // Expects the gateway's uuid as the single answer to the Zigbee check.
        SmartSdk.configZigbeeDeviceHandler().checkZigbeeGatewayAvailable(one::complete);
        assertEquals(gateway.getUuid(), SdkFixture.await(one));

        CompletableFuture<Collection<IoTDevice>> all = new CompletableFuture<>();
        // With argument 1 the found devices must include the gateway and exclude the IR hub.
        SmartSdk.configZigbeeDeviceHandler().checkGatewayAvailable(1, all::complete);
        Collection<IoTDevice> found = SdkFixture.await(all);
        assertTrue(found.stream().anyMatch(d -> d.getUuid().equals(gateway.getUuid())));
        assertTrue(found.stream().noneMatch(d -> d.getUuid().equals(irHub)));
    }

    @Test
    void quickPairSyncsTheJoinedDeviceAndClosesPairing() throws Exception {
        DeviceHub hub = Devices.gateway();
        Devices.zigbeeLight();
        CompletableFuture<Integer> open = new CompletableFuture<>();
        CompletableFuture<IoTDevice> added = new CompletableFuture<>();
        // Quick pair on the gateway labels the device "Lamp". The other arguments are passed as
        // shown; progress, success and failure each settle a future.
        SmartSdk.configZigbeeDeviceHandler().quickPairZigbeeAndSyncDeviceToCloud(hub.getUuid(), 3, 10, "Lamp", null, 0,
                new QuickSetupDeviceCallback() {
                    @Override
                    public void onSetupProgress(int progress, String step) {
                        // Only the first progress value counts, since later complete calls do
                        // nothing. The test expects 1 before it lets any device join.
                        open.complete(progress);
                    }

                    @Override
                    public void onSuccess(IoTDevice device) {
                        added.complete(device);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        added.completeExceptionally(new AssertionError(code + " " + message));
                    }
                });
        assertEquals(1, SdkFixture.await(open));
        // joinZigbee returns whether the hub accepted the join, which needs pairing to be open.
        assertTrue(hub.joinZigbee("00124b0001a2b3d5", Devices.LIGHT_MODEL, 0x2c2d));
        IoTDevice lamp = SdkFixture.await(added);
        assertEquals("Lamp", lamp.getLabel());
        assertEquals("00124b0001a2b3d5", lamp.getMac());
        // The new device keeps the MAC and short address it joined with, and the gateway holds it
        // under the device's eid.
        assertEquals(0x2c2d, hub.getSubDevice(lamp.getEid()).address);
        // Retries until the hub refuses a join, which shows pairing was closed after the success.
        // Each accepted attempt before that adds another device to the hub.
        SdkFixture.waitFor(() -> !hub.joinZigbee("00124b0001a2b3d6", Devices.LIGHT_MODEL, 0x2c2e));
    }

    @Test
    void quickPairOfADeviceWhoseModelTheAppDoesNotKnowFails() throws Exception {
        DeviceHub hub = Devices.gateway();
        CompletableFuture<IoTDevice> added = new CompletableFuture<>();
        SmartSdk.configZigbeeDeviceHandler().quickPairZigbeeAndSyncDeviceToCloud(hub.getUuid(), 3, 10, "Plug", null, 0,
                SdkFixture.quick(added));
        // No progress is awaited here, so the join is retried until the hub accepts it. The model
        // id of the device is not one the app knows, so the quick pair must fail.
        SdkFixture.waitFor(() -> hub.joinZigbee("00124b0001a2b3e1", "XXUNKNZB99000101", 0x2c3e));
        SdkFixture.assertFails(added);
    }

    @Test
    void pairingThatNoDeviceJoinsTimesOut() throws Exception {
        DeviceHub hub = Devices.gateway();
        CompletableFuture<String> outcome = new CompletableFuture<>();
        // No device joins, so onNotDevicePaired is the only outcome the test accepts. The other
        // callbacks record what came instead, so a mismatch shows up in the assertion.
        SmartSdk.configZigbeeDeviceHandler().startPairZigbeeDevice(hub.getUuid(), 1, 0, new PairZigbeeDeviceCallback() {
            @Override
            public void onPairingStatus(int status) {
            }

            @Override
            public void onPairedDevice(IoTPairedZigbeeDevice device) {
                outcome.complete("paired");
            }

            @Override
            public void onPairedUnknownDevice(String longId, String shortId, String name) {
                outcome.complete("unknown");
            }

            @Override
            public void onNotDevicePaired() {
                outcome.complete("none");
            }
        });
        assertEquals("none", SdkFixture.await(outcome));
    }

    @Test
    void deviceOfNoKnownProductIsReportedWithWhatTheGatewayReadFromIt() throws Exception {
        DeviceHub hub = Devices.gateway();
        CompletableFuture<Integer> open = new CompletableFuture<>();
        CompletableFuture<String> unknown = new CompletableFuture<>();
        SmartSdk.configZigbeeDeviceHandler().startPairZigbeeDevice(hub.getUuid(), 10, 0, new PairZigbeeDeviceCallback() {
            @Override
            public void onPairingStatus(int status) {
                open.complete(status);
            }

            @Override
            public void onPairedDevice(IoTPairedZigbeeDevice device) {
                unknown.complete("known " + device.getMac());
            }

            @Override
            public void onPairedUnknownDevice(String longId, String shortId, String name) {
                unknown.complete(longId + " " + shortId + " " + name);
            }

            @Override
            public void onNotDevicePaired() {
                unknown.complete("none");
            }
        });
        // Joins only after the first pairing status arrives.
        SdkFixture.await(open);
        assertTrue(hub.joinUnknownZigbee("00124b0001a2b3f8", "lumi.sensor", "LUMI", 0x3a3b, 0x0000, 0x0006));
        // The expected text shows how the fields arrive: longId is the EUI-64, shortId is
        // "lumi.sensor" and name is "LUMI".
        assertEquals("00124b0001a2b3f8 lumi.sensor LUMI", SdkFixture.await(unknown));
        // Pairing is stopped so it does not stay open on the shared gateway for later tests.
        SmartSdk.configZigbeeDeviceHandler().stopPairZigbeeDevice(hub.getUuid());
    }

    @Test
    void usbDongleIsAddedBesideItsHostWhoseModelListsItsProducts() throws Exception {
        DeviceHub host = Devices.gateway();
        // The products the host's model lists, in this order.
        assertEquals(List.of(0x15, 0x1f, 0x21, 0x03, 0x04, 0x13, 0x06),
                List.copyOf(SmartSdk.configZigbeeDeviceHandler().getListIotProductSupport(host.getUuid())));
        // Registers the model of the dongle so the add can find its product.
        Devices.productModel("RGRAGW000A0001", "{\"modelId\":\"RGRAGW000A0001\",\"name\":\"Zigbee stick\",\"baseInfo\":[4,3,0],"
                + "\"categoryInfo\":[10,0,0],\"extraInfo\":{\"attrs\":[],\"eventAttrs\":[],\"elmInfos\":{\"1\":{\"label\":\"Stick\",\"devType\":10}}}}");
        IoTAccessoryUsbDevice usb = new IoTAccessoryUsbDevice();
        usb.setMac("a4c1380000ff");
        usb.setProductId("RGRAGW000A0001");
        usb.setType(2);
        CompletableFuture<IoTDevice> added = new CompletableFuture<>();
        SmartSdk.configZigbeeDeviceHandler().addUsbDongleZigbeeDevice(host.getUuid(), usb, request(added));
        IoTDevice dongle = SdkFixture.await(added);
        assertEquals("a4c1380000ff", dongle.getMac());
        // The dongle has no root uuid, unlike the Zigbee and IR devices added under a hub. The
        // host still holds it as a sub device under the dongle's eid.
        assertNull(dongle.getRootUuid());
        assertEquals("a4c1380000ff", host.getSubDevice(dongle.getEid()).mac);
    }

    // ---- RF ----

    private static DeviceHub rfHub;

    /** An RF hub (answers the RF check and pairing) in the gateway's home, set up once through {@link Devices#setupGateway}. */
    private static synchronized DeviceHub rfHub() throws Exception {
        // The gateway and its home exist before the RF hub is set up in that home.
        Devices.gateway();
        // Made once and reused. The method is synchronized, so two callers cannot both see null
        // and set up two hubs.
        if (rfHub == null) {
            rfHub = new DeviceHub(SdkFixture.cloud, "RGRDWL0401010001", 0x40, 0xC4);
            Devices.setupGateway(rfHub);
        }
        return rfHub;
    }

    @Test
    void rfDevicePairedOnTheRfHubBecomesAnElementOfTheHubUntilUnpaired() throws Exception {
        DeviceHub rf = rfHub();
        CompletableFuture<String> check = new CompletableFuture<>();
        // The RF check must name the RF hub.
        SmartSdk.configRfDeviceHandler().checkRfGatewayAvailable(check::complete);
        assertEquals(rf.getUuid(), SdkFixture.await(check));

        CompletableFuture<IoTPairedRfDevice> paired = new CompletableFuture<>();
        CompletableFuture<Void> finished = new CompletableFuture<>();
        // Ordinary pairing (last flag false). The device and the end of pairing each settle a
        // future, and both are awaited.
        SmartSdk.configRfDeviceHandler().startPairingRf(rf.getUuid(), 10, 0, false, new PairRfDeviceCallback() {
            @Override
            public void onPairedDevice(IoTPairedRfDevice device) {
                paired.complete(device);
            }

            @Override
            public void onPairingFinished() {
                finished.complete(null);
            }
        });
        // Retried until the hub is listening. The RF device joins at address 0x21 with devType 5
        // and attrs 7 and 9.
        SdkFixture.waitFor(() -> rf.joinRf("d0a1", "RF-DOOR", 0x21, 5, 7, 9));
        IoTPairedRfDevice door = SdkFixture.await(paired);
        SdkFixture.await(finished);
        assertEquals(0x21, door.getAddress());
        assertArrayEquals(new int[]{7, 9}, door.getAttrs());

        CompletableFuture<IoTDevice> synced = new CompletableFuture<>();
        SmartSdk.configRfDeviceHandler().syncDeviceToCloud(rf.getUuid(), "Door", null, door, request(synced));
        // After the sync, the RF device is an element of the hub's own device, keyed by its
        // address 0x21, that is 33.
        IoTElementInfo element = SdkFixture.await(synced).getElementInfos().get(0x21);
        assertEquals("Door", element.getLabel());
        assertEquals(5, element.getDevType());
        // The hub's sub device at its own eid holds the element's attrs, since RF devices live
        // inside the hub's device.
        assertArrayEquals(new int[]{7, 9}, rf.getSubDevice(rf.getEid()).elementAttrs.get(0x21));

        CompletableFuture<IoTDevice> unpaired = new CompletableFuture<>();
        SmartSdk.configRfDeviceHandler().unpairRfDevice(rf.getUuid(), 0x21, request(unpaired));
        // Unpairing must remove the element from the returned device, from the hub and from the
        // cloud row, whose elementInfos keys are decimal strings.
        assertNull(SdkFixture.await(unpaired).getElementInfos().get(0x21));
        assertNull(rf.getSubDevice(rf.getEid()).elementAttrs.get(0x21));
        JsonObject row = SdkFixture.cloud.getEntity(rf.getUserId(), "device", rf.getUuid());
        assertFalse(row.getAsJsonObject("elementInfos").has(String.valueOf(0x21)));
    }

    @Test
    void rfDeviceSyncedToAGatewayNotStoredLocallyFails() throws Exception {
        IoTPairedRfDevice door = new IoTPairedRfDevice(0x25, 0, 5, null, "RF-DOOR", 1, new int[]{7}, "1.0");
        CompletableFuture<IoTDevice> synced = new CompletableFuture<>();
        // No gateway with this uuid is stored in the SDK, so the sync must fail rather than reach
        // the cloud.
        SmartSdk.configRfDeviceHandler().syncDeviceToCloud("0123456789abcdef01234567", "Door", null, door, request(synced));
        SdkFixture.assertFails(synced);
    }

    @Test
    void rfElementTheOfflineHubDoesNotConfirmFailsAndTheCloudKeepsWhatTheHubHas() throws Exception {
        DeviceHub rf = rfHub();
        IoTPairedRfDevice window = new IoTPairedRfDevice(0x25, 0, 5, null, "RF-WINDOW", 1, new int[]{7}, "1.0");
        // While the hub is offline it cannot confirm the element. The finally block reconnects it
        // even when an assertion fails.
        rf.disconnect();
        try {
            CompletableFuture<IoTDevice> synced = new CompletableFuture<>();
            SmartSdk.configRfDeviceHandler().syncDeviceToCloud(rf.getUuid(), "Window", null, window, request(synced));
            SdkFixture.assertFails(synced);
            // 0x25 is 37, the element's key in the cloud row. The failed sync must leave the row
            // without it.
            assertFalse(SdkFixture.cloud.getEntity(rf.getUserId(), "device", rf.getUuid()).getAsJsonObject("elementInfos").has("37"));
        } finally {
            rf.connect();
        }
        // Online again, the same sync succeeds, so the unpair below has an element to remove.
        CompletableFuture<IoTDevice> synced = new CompletableFuture<>();
        SmartSdk.configRfDeviceHandler().syncDeviceToCloud(rf.getUuid(), "Window", null, window, request(synced));
        SdkFixture.await(synced);

        rf.disconnect();
        try {
            CompletableFuture<IoTDevice> unpaired = new CompletableFuture<>();
            SmartSdk.configRfDeviceHandler().unpairRfDevice(rf.getUuid(), 0x25, request(unpaired));
            SdkFixture.assertFails(unpaired);
            // The failed unpair must leave element 37 in the cloud, matching what the hub still
            // holds.
            assertTrue(SdkFixture.cloud.getEntity(rf.getUserId(), "device", rf.getUuid()).getAsJsonObject("elementInfos").has("37"));
        } finally {
            rf.connect();
        }
        CompletableFuture<IoTDevice> unpaired = new CompletableFuture<>();
        SmartSdk.configRfDeviceHandler().unpairRfDevice(rf.getUuid(), 0x25, request(unpaired));
        // Once the hub is back, the unpair succeeds and the element is gone.
        assertNull(SdkFixture.await(unpaired).getElementInfos().get(0x25));
    }

    @Test
    void rfQuickPairAddsTheOneDeviceThatPairsAndStopClosesPairing() throws Exception {
        DeviceHub rf = rfHub();
        CompletableFuture<IoTElementInfo> added = new CompletableFuture<>();
        // Quick pair settles with the element info of the one device that pairs. Its label is the
        // pairing name given to joinRf, and it sits at address 0x22.
        SmartSdk.configRfDeviceHandler().quickPairRfDevice(rf.getUuid(), 0, 10, request(added));
        SdkFixture.waitFor(() -> rf.joinRf("d0a2", "RF-PIR", 0x22, 6, 3));
        IoTElementInfo pir = SdkFixture.await(added);
        assertEquals("RF-PIR", pir.getLabel());
        assertArrayEquals(new int[]{3}, rf.getSubDevice(rf.getEid()).elementAttrs.get(0x22));

        // A second pairing, this time with the last flag true and callbacks that ignore all
        // results. It only serves to open pairing again for the stop below.
        SmartSdk.configRfDeviceHandler().startPairingRf(rf.getUuid(), 10, 0, true, new PairRfDeviceCallback() {
            @Override
            public void onPairedDevice(IoTPairedRfDevice device) {
            }

            @Override
            public void onPairingFinished() {
            }
        });
        // Waits until the hub accepts a join, so pairing is surely open when it is stopped.
        SdkFixture.waitFor(() -> rf.joinRf("d0a3", "RF-PIR", 0x23, 6, 3));
        SmartSdk.configRfDeviceHandler().stopPairingRf(rf.getUuid());
        // Retries until a join is refused. An attempt accepted before that adds one more element.
        SdkFixture.waitFor(() -> !rf.joinRf("d0a4", "RF-PIR", 0x24, 6, 3));
    }

    // ---- IR ----

    @Test
    void libraryRemoteIsFetchedAndTestedThroughTheIrHub() throws Exception {
        IrHub hub = Devices.irHub();
        // Key 65534 holds the code that every press is prefixed with, and key 0 is the AC off key.
        SdkFixture.cloud.seedIrRemote(1007, 17, 501, Map.of(65534, "a0b1", 0, "0f0e", IoTIrCode.POWER, "0a0b0c"));
        CompletableFuture<Collection<IoTIrRemote>> remotes = new CompletableFuture<>();
        SmartSdk.configIrRemoteDeviceHandler().getIrRemotes(1007, 17, request(remotes));
        // Only one remote exists for manufacturer 1007 and type 17, so the first is the seeded
        // one, rid 501.
        IoTIrRemote remote = SdkFixture.await(remotes).iterator().next();
        assertEquals(501, remote.getRid());

        CompletableFuture<Boolean> preloaded = new CompletableFuture<>();
        // Preload comes before the tests, which use rid 501 without a fetch of their own.
        SmartSdk.configIrRemoteDeviceHandler().preloadTestIrRemote(1007, 17, 501, preloaded::complete);
        assertTrue(SdkFixture.await(preloaded));
        CompletableFuture<Boolean> tested = new CompletableFuture<>();
        SmartSdk.configIrRemoteDeviceHandler().testIrRemote(hub.getUuid(), 501, IoTIrCode.POWER, tested::complete);
        assertTrue(SdkFixture.await(tested));
        // The hub emits the header code followed by the key's code: "a0b1" then "0a0b0c" gives
        // "a0b10a0b0c".
        SdkFixture.waitFor(() -> hub.getEmitted().contains("a0b10a0b0c"));
        CompletableFuture<Boolean> off = new CompletableFuture<>();
        SmartSdk.configIrRemoteDeviceHandler().testAcIrRemote(hub.getUuid(), 501, false, 0, 0, 0, off::complete);
        assertTrue(SdkFixture.await(off)); // an AC remote's "off" is its key 0
        // Off sends the header then key 0: "a0b1" and "0f0e" give "a0b10f0e".
        SdkFixture.waitFor(() -> hub.getEmitted().contains("a0b10f0e"));
    }

    @Test
    void libraryRemoteWithoutItsHeaderCodeIsNotSentAndAnAcKeyItLacksIsRefused() throws Exception {
        IrHub hub = Devices.irHub();
        // This remote has no key 65534, so the tests below must not send anything.
        SdkFixture.cloud.seedIrRemote(1005, 16, 503, Map.of(0, "0f0e", IoTIrCode.POWER, "0a0b"));
        CompletableFuture<Collection<IoTIrRemote>> remotes = new CompletableFuture<>();
        SmartSdk.configIrRemoteDeviceHandler().getIrRemotes(1005, 16, request(remotes));
        IoTIrRemote remote = SdkFixture.await(remotes).iterator().next();
        CompletableFuture<Boolean> preloaded = new CompletableFuture<>();
        SmartSdk.configIrRemoteDeviceHandler().preloadTestIrRemote(1005, 16, 503, preloaded::complete);
        assertTrue(SdkFixture.await(preloaded));
        CompletableFuture<Boolean> tested = new CompletableFuture<>();
        SmartSdk.configIrRemoteDeviceHandler().testIrRemote(hub.getUuid(), 503, IoTIrCode.POWER, tested::complete);
        // Power exists, yet the test still fails for lack of the header code.
        assertFalse(SdkFixture.await(tested));
        CompletableFuture<Boolean> off = new CompletableFuture<>();
        SmartSdk.configIrRemoteDeviceHandler().testAcIrRemote(hub.getUuid(), 503, false, 0, 0, 0, off::complete);
        assertFalse(SdkFixture.await(off));

        CompletableFuture<IoTDevice> added = new CompletableFuture<>();
        // Adding the remote to the hub still succeeds without the header code.
        SmartSdk.configIrRemoteDeviceHandler().addIrRemote(hub.getUuid(), remote, "Bedroom AC", null, request(added));
        IoTDevice ac = SdkFixture.await(added);
        CompletableFuture<IoTAckStatus> status = new CompletableFuture<>();
        // Power on, mode 1, 25 degrees, fan 2 is a key this remote lacks, so the control settles
        // with FailureByInput instead of being sent.
        SmartSdk.controlHandler().controlAc(ac.getUuid(), true, 1, 25, 2, new AckStatusCallback(5000, 0, true) {
            @Override
            public void onStatus(int ackId, IoTAckStatus s, int code) {
                status.complete(s);
            }
        });
        assertEquals(IoTAckStatus.FailureByInput, SdkFixture.await(status));
    }

    @Test
    void libraryRemoteAddedOnTheIrHubIsWhatGetDeviceRemoteReturns() throws Exception {
        IrHub hub = Devices.irHub();
        SdkFixture.cloud.seedIrRemote(1010, 18, 502, Map.of(65534, "a0b2", IoTIrCode.POWER, "0c0d"));
        // Only rid, manufacturer and type are set, and only they are read back from the cloud
        // below.
        IoTIrRemote remote = new IoTIrRemote();
        remote.setRid(502);
        remote.setMfr(1010);
        remote.setType(18);
        CompletableFuture<IoTDevice> added = new CompletableFuture<>();
        SmartSdk.configIrRemoteDeviceHandler().addIrRemote(hub.getUuid(), remote, "Fan", null, request(added));
        IoTDevice fan = SdkFixture.await(added);
        // The fan is added under the IR hub and held by it under its eid.
        assertEquals(hub.getUuid(), fan.getRootUuid());
        assertNotNull(hub.getSubDevice(fan.getEid()));

        CompletableFuture<IoTIrRemote> got = new CompletableFuture<>();
        SmartSdk.controlHandler().getDeviceRemote(fan.getUuid(), request(got));
        IoTIrRemote fromCloud = SdkFixture.await(got);
        // getDeviceRemote must return the rid and type the remote was added with.
        assertEquals(502, fromCloud.getRid());
        assertEquals(18, fromCloud.getType());
    }

    @Test
    void learnedCodeIsTheSignalTheHubReceivedAndIsStoredWithTheLearnedRemote() throws Exception {
        IrHub hub = Devices.irHub();
        CompletableFuture<Integer> info = new CompletableFuture<>();
        SmartSdk.configIrRemoteDeviceHandler().checkIrHubAvailable((name, count, max) -> info.complete(max));
        // The third value given to the availability callback, the hub's maximum, must be 64.
        assertEquals(64, SdkFixture.await(info));

        SmartSdk.configIrRemoteDeviceHandler().stopLearnIr();
        CompletableFuture<Boolean> listening = new CompletableFuture<>();
        CompletableFuture<IoTIrProtocolInfo> learned = new CompletableFuture<>();
        SmartSdk.configIrRemoteDeviceHandler().learnIr(hub.getUuid(), IoTIrCode.POWER, learn(listening, learned));
        assertTrue(SdkFixture.await(listening));
        // The hub receives protocol 0x0123 with data words 0x0102 and 0xff04. The learned info
        // keeps irp 0x0123, and the stored code is "0102ff04", the two words as four hex digits
        // each.
        assertTrue(hub.receiveIr(0x0123, 0x0102, 0xff04));
        IoTIrProtocolInfo protocol = SdkFixture.await(learned);
        assertEquals(0x0123, protocol.getIrp());
        // Only POWER has been learned so far.
        assertEquals(List.of(IoTIrCode.POWER), List.copyOf(SmartSdk.configIrRemoteDeviceHandler().getIrCodeLearned(null)));

        CompletableFuture<IoTDevice> added = new CompletableFuture<>();
        // The learned remote is added with manufacturer 1000 and type 17, which the resync below
        // must keep.
        SmartSdk.configIrRemoteDeviceHandler().addIrRemoteLearned(hub.getUuid(), "Heater", 1000, 17, null, protocol, request(added));
        IoTDevice heater = SdkFixture.await(added);
        assertNotNull(hub.getSubDevice(heater.getEid()));
        JsonObject codes = SdkFixture.cloud.getEntity(hub.getUserId(), "irdata", heater.getUuid()).getAsJsonObject("codes");
        assertEquals("0102ff04", codes.getAsJsonObject(String.valueOf(IoTIrCode.POWER)).get("ird").getAsString());

        // another client renames the heater: the SDK syncs the device and its remote again
        EventsSyncJobsTest.Events events = EventsSyncJobsTest.Events.register(null);
        SdkFixture.cloud.updateEntity(hub.getUserId(), "device", heater.getUuid(), "{\"label\":\"Old heater\"}");
        events.await("EDU " + heater.getUuid());
        // Unregistered so later tests do not feed events into this recorder.
        SmartSdk.unregisterEventCallback(events);
        CompletableFuture<IoTIrRemote> remote = new CompletableFuture<>();
        SmartSdk.controlHandler().getDeviceRemote(heater.getUuid(), request(remote));
        IoTIrRemote resynced = SdkFixture.await(remote);
        // After the rename made the SDK sync the device and remote again, the remote still carries
        // manufacturer 1000 and type 17.
        assertEquals(1000, resynced.getMfr());
        assertEquals(17, resynced.getType());
    }

    @Test
    void detectedAcProtocolGivesTheAcRemoteItsTypeAndManufacturer() throws Exception {
        IrHub hub = Devices.irHub();
        CompletableFuture<Boolean> listening = new CompletableFuture<>();
        CompletableFuture<IoTIrProtocolInfo> detected = new CompletableFuture<>();
        // Learns with code 0. The test expects the hub to report a detected protocol, not a raw
        // code.
        SmartSdk.configIrRemoteDeviceHandler().learnIr(hub.getUuid(), 0, learn(listening, detected));
        assertTrue(SdkFixture.await(listening));
        // The detected protocol carries irp 46, device type 16 and manufacturer 1000.
        assertTrue(hub.receiveIrProtocol(46, 16, 1000, 1, 17, 20));
        IoTIrProtocolInfo ac = SdkFixture.await(detected);
        assertEquals(46, ac.getIrp());
        assertEquals(16, ac.getDeviceType());

        IoTIrRemote remote = new IoTIrRemote();
        remote.setTempRange(new int[]{16, 30});
        remote.setModes(new int[]{0, 1, 2});
        remote.setFans(new int[]{0, 1, 2, 3});
        CompletableFuture<IoTDevice> added = new CompletableFuture<>();
        SmartSdk.configIrRemoteDeviceHandler().addAcIrRemote(hub.getUuid(), "AC", null, ac, remote, request(added));
        IoTDevice device = SdkFixture.await(added);
        // The AC device takes its manufacturer from the detected protocol, and the hub holds it at
        // address 46, the irp.
        assertEquals(1000, device.getManufacturer());
        assertEquals(46, hub.getSubDevice(device.getEid()).address);
        assertArrayEquals(new int[]{0, 1, 2}, device.getElementInfos().get(1).getModes());
        // After these checks the learn key is asserted for power on, mode 1, 25 degrees, fan 2:
        // bits 1, 001, 25 - 15 = 10 as 1010, 010, then 11111.
        assertArrayEquals(new int[]{0, 1, 2, 3}, device.getElementInfos().get(1).getFans());
        // the key an AC code is learned under: power, mode (3 bits), temperature - 15 (4), fan (3), then 11111
        assertEquals(0b1_001_1010_010_11111, SmartSdk.configIrRemoteDeviceHandler().learnIrAcCode(hub.getUuid(), true, 1, 25, 2, null));
    }

    @Test
    void learningOnAnOfflineIrHubFailsWithATimeout() throws Exception {
        IrHub hub = Devices.irHub();
        // The hub is offline, so the learn request gets no answer. The finally block reconnects it
        // for the tests that follow.
        hub.disconnect();
        try {
            CompletableFuture<Boolean> listening = new CompletableFuture<>();
            CompletableFuture<IoTIrProtocolInfo> learned = new CompletableFuture<>();
            SmartSdk.configIrRemoteDeviceHandler().learnIr(hub.getUuid(), IoTIrCode.POWER, learn(listening, learned));
            // handle turns the exceptional completion into a value, so await returns the error
            // itself.
            Throwable failure = SdkFixture.await(learned.handle((v, e) -> e));
            // The message is onFailure's status and reason joined by a space: status 20 with
            // reason "Timeout".
            assertEquals("20 Timeout", failure.getMessage());
            // The listening status never arrives from an offline hub.
            assertFalse(listening.isDone());
        } finally {
            hub.connect();
        }
    }

    /** Completes listening with the hub's answer to the learn request, result with what was learned or detected. */
    private static LearnIrCallback learn(CompletableFuture<Boolean> listening, CompletableFuture<IoTIrProtocolInfo> result) {
        // Whichever of onIrRawLearned, onIrProtocolDetected or onFailure comes first settles
        // result; later calls do nothing. The index and irCode arguments are not kept.
        return new LearnIrCallback() {
            @Override
            public void onRequestLearnIrStatus(boolean success) {
                listening.complete(success);
            }

            @Override
            public void onIrRawLearned(int index, IoTIrProtocolInfo info) {
                result.complete(info);
            }

            @Override
            public void onIrProtocolDetected(IoTIrProtocolInfo info) {
                result.complete(info);
            }

            @Override
            public void onFailure(int irCode, int status, String reason) {
                result.completeExceptionally(new AssertionError(status + " " + reason));
            }
        };
    }
}
