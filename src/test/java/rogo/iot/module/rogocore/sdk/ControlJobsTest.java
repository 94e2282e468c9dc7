package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rogo.iot.module.rogocore.sdk.SdkFixture.assertFails;
import static rogo.iot.module.rogocore.sdk.SdkFixture.await;
import static rogo.iot.module.rogocore.sdk.SdkFixture.call;
import static rogo.iot.module.rogocore.sdk.SdkFixture.cloud;
import static rogo.iot.module.rogocore.sdk.SdkFixture.request;
import static rogo.iot.module.rogocore.sdk.SdkFixture.waitFor;
import static rogo.iot.module.rogocore.sdk.define.IoTAckStatus.FailureByInput;
import static rogo.iot.module.rogocore.sdk.define.IoTAckStatus.RepliedStatusSuccess;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import org.json.JSONObject;

import com.google.gson.Gson;

import jalvelix.ValueConverter;

import rogo.iot.module.platform.callback.ProgressRequestCallback;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTUsbInfo;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.platform.feature.IoTFeature;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.FeatureValueRequestCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkDeviceStateCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkOTADeviceStateCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.define.IoTWileDirectDeviceStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTFeatureEntity;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTLogSensor;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmart;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartCmd;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTTargetCmd;
import standin.ControlFrames;
import standin.DeviceHub;
import standin.SmartFrames;
import standin.WileDevice;

/**
 * Control, settings, state and sensor logs, features, firmware update and tracking log through SmartSdk against the
 * gateway stand-in and the Zigbee light it holds (their frames: ControlFrames), and a Wi-Fi device over its direct
 * session (Wi-Fi settings).
 */
// the tests share one SDK, its account and devices: they keep the order they have always run in
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ControlJobsTest {
    /**
     * Set once in setUp and shared by every test; device-side state is read through
     * hub.getSubDevice(light.getEid()), while the SDK's view comes from stateHandler().
     */
    private static DeviceHub hub;
    private static IoTDevice light;
    /**
     * Holds the settings and firmware version the gateway keeps for each element id; tests seed
     * and read them here.
     */
    private static ControlFrames frames;
    /** What the state, OTA and feature callbacks reported, as "event uuid values". */
    private static final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Runs once, before any test, so the three callbacks stay registered for the whole class and
     * keep writing into events.
     */
    @BeforeAll
    static void setUp() throws Exception {
        hub = Devices.gateway();
        light = Devices.zigbeeLight();
        frames = ControlFrames.on(hub);
        // Only whole-state updates and sensor-log updates are recorded, so counting "updated
        // <uuid>" entries counts the reports the SDK read.
        SmartSdk.registerDeviceStateCallback(new SmartSdkDeviceStateCallback() {
            @Override
            public void onDeviceStateUpdated(String deviceId) {
                events.add("updated " + deviceId);
            }

            // Attribute change and control events are dropped; the tests wait on whole-state
            // updates instead.
            @Override
            public void onEventAttrStateChange(String deviceId, int elm, int[] state) {
            }

            @Override
            public void onEventAttrStateControl(String deviceId, int elm, int[] state) {
            }

            @Override
            public void onDeviceLogSensorUpdated(String deviceId, int sensorId, int sensorSubId) {
                events.add("log " + deviceId + " " + sensorId + " " + sensorSubId);
            }
        });
        // The strings match the firmware tests' checks, e.g. "ota <uuid> 25" for progress, "ota
        // <uuid> done" on success, and the failure message itself, such as "Device has been ota".
        SmartSdk.registerOTADeviceStateCallback(new SmartSdkOTADeviceStateCallback() {
            @Override
            public void onOTAProgress(String deviceId, int progress) {
                events.add("ota " + deviceId + " " + progress);
            }

            @Override
            public void onSuccess(String deviceId) {
                events.add("ota " + deviceId + " done");
            }

            @Override
            public void onFailure(String deviceId, int code, String message) {
                events.add("ota " + deviceId + " " + message);
            }
        });
        Thread.sleep(2); // the SDK keys its callbacks by the millisecond they were made
        // The whole entity goes to JSON through Gson, so a test can find a feature by matching
        // text such as "\"id\":7" in the event.
        SmartSdk.registerFeatureCallback(new SdkFixture.FeatureCallback() {
            @Override
            public void onDeviceFeatureEntityUpdate(String deviceId, IoTFeatureEntity feature) {
                events.add("feature " + deviceId + " " + new Gson().toJson(feature));
            }
        });
    }

    /**
     * Calls Devices.gateway() again and clears events before each test; without the clear, the
     * exact event list checked in the firmware test would also hold earlier tests' entries.
     */
    @BeforeEach
    void selectHome() throws Exception {
        Devices.gateway();
        events.clear();
    }

    // ---- control ----

    @Test
    @Order(15)
    void powersTheLightOnAndTheLightReportsItsNewState() throws Exception {
        // ack skips the interim statuses and returns the first final one; the cache only changes
        // once the light's report arrives, so the test waits for the update event before reading
        // it.
        assertEquals(RepliedStatusSuccess, ack(cb -> SmartSdk.controlHandler().controlDevicePower(light.getUuid(), 1, true, cb)));
        waitFor(() -> events.contains("updated " + light.getUuid()));
        // Element 1, attribute 1 on the gateway side reads {1, 1}, that is, attribute 1 set to on.
        assertArrayEquals(new int[]{1, 1}, hub.getSubDevice(light.getEid()).getState(1, 1));
        assertTrue(SmartSdk.stateHandler().getObjState(light.getUuid()).isOn(1));
    }

    @Test
    @Order(3)
    void groupPowerReachesTheDevicesInTheRoomAndLocationPowerEveryDevice() throws Exception {
        // A second Zigbee device is paired, synced as Porch light and put in a new group, so the
        // group command has a member other than the light.
        IoTPairedZigbeeDevice paired = Devices.pairZigbee(hub, "00124b0001a2b3d5", 0x2b3c);
        SmartSdk.configZigbeeDeviceHandler().stopPairZigbeeDevice(hub.getUuid());
        IoTDevice porch = call(cb -> SmartSdk.configZigbeeDeviceHandler().syncDeviceToCloud(hub.getUuid(), paired, "Porch light", null, 0, cb));
        IoTGroup room = call(cb -> SmartSdk.groupHandler().createGroup("Porch", "", cb));
        SdkFixture.<IoTDevice>call(cb -> SmartSdk.deviceHandler().setDeviceGroup(porch.getUuid(), room.getUuid(), cb));
        // The light is switched off first; after the group power-on it must still read {1, 0},
        // which shows the command reached only the group's members.
        SmartSdk.controlHandler().controlDevicePower(light.getUuid(), 1, false, null);
        waitFor(() -> events.contains("updated " + light.getUuid()));

        assertEquals(RepliedStatusSuccess, ack(cb -> SmartSdk.controlHandler().controlGroupPower(room.getUuid(), true, 0, cb)));
        waitFor(() -> SmartSdk.stateHandler().getObjState(porch.getUuid()).isOn(1));
        assertArrayEquals(new int[]{1, 0}, hub.getSubDevice(light.getEid()).getState(1, 1));
        // Dimming by the group's uuid sets the member's level; Porch light's cached dim becomes
        // 300.
        assertEquals(RepliedStatusSuccess, ack(cb -> SmartSdk.controlHandler().controlDim(room.getUuid(), true, 300, cb)));
        waitFor(() -> SmartSdk.stateHandler().getObjState(porch.getUuid()).getDim() == 300);

        // A null group id addresses the whole location, so Porch light is switched off as well and
        // reads {1, 0} on the gateway.
        assertEquals(RepliedStatusSuccess, ack(cb -> SmartSdk.controlHandler().controlGroupPower(null, false, 0, cb)));
        waitFor(() -> !SmartSdk.stateHandler().getObjState(porch.getUuid()).isOn(1));
        assertArrayEquals(new int[]{1, 0}, hub.getSubDevice(porch.getEid()).getState(1, 1));
        // The extra device and group are deleted so the later tests again see only the light.
        SdkFixture.<Boolean>call(cb -> SmartSdk.deviceHandler().delete(porch.getUuid(), cb));
        SdkFixture.<Boolean>call(cb -> SmartSdk.groupHandler().delete(room.getUuid(), cb));
    }

    @Test
    @Order(4)
    void dimThenDimKelvinThenDimLeaveTheLastLevelAndTemperatureInTheState() throws Exception {
        var control = SmartSdk.controlHandler();
        // The status of the first dim is not checked; it only sets a level of 800 for the next
        // call to replace.
        ack(cb -> control.controlDim(light.getUuid(), false, 800, cb));
        assertEquals(RepliedStatusSuccess, ack(cb -> control.controlDimKelvin(light.getUuid(), false, 600, 5000, cb)));
        waitFor(() -> events.stream().filter(("updated " + light.getUuid())::equals).count() >= 2); // both reports read
        // After controlDimKelvin(600, 5000) the cache holds level 600 and temperature 5000.
        assertArrayEquals(new int[]{600, 5000}, dimKelvin());
        // A plain dim of 300 changes the level only: the cache then reads {300, 5000}, keeping the
        // temperature from the step before.
        assertEquals(RepliedStatusSuccess, ack(cb -> control.controlDim(light.getUuid(), false, 300, cb)));
        assertArrayEquals(new int[]{300, 5000}, dimKelvin());
    }

    @Test
    @Order(11)
    void activeScenarioRunsTheSceneOnTheGatewayAndAnUnknownOneIsRefused() throws Exception {
        // Applies SmartFrames to the hub before the scene is created and run.
        SmartFrames.on(hub);
        IoTSmart scene = call(cb -> SmartSdk.smartFeatureHandler().createSmartScene("Movie", 0, "owner", cb));
        // Element 1 gets the target {28, 250}; once the scene runs, attribute 28 of that element
        // holds {28, 250} and the SDK's dim reads 250.
        HashMap<Integer, IoTTargetCmd> cmds = new HashMap<>(Map.of(1, new IoTTargetCmd(0, new int[]{28, 250})));
        IoTSmartCmd cmd = call(cb -> SmartSdk.smartFeatureHandler().bindDeviceSmartCmd(scene.getUuid(), light.getUuid(), cmds, cb));

        assertEquals(RepliedStatusSuccess, ack(cb -> SmartSdk.controlHandler().activeScenario(scene.getUuid(), cb)));
        waitFor(() -> SmartSdk.stateHandler().getObjState(light.getUuid()).getDim() == 250);
        assertArrayEquals(new int[]{28, 250}, hub.getSubDevice(light.getEid()).getState(1, 28));
        // An unknown scene id is refused with a single FailureByInput, reported before
        // activeScenario returns.
        assertEquals(List.of(FailureByInput), statuses(cb -> SmartSdk.controlHandler().activeScenario("no-such-scene", cb)));
        // The command is unbound before its scene is deleted, leaving no scene behind for later
        // tests.
        SdkFixture.<IoTSmartCmd>call(cb -> SmartSdk.smartFeatureHandler().unboundSmartCmd(cmd.getUuid(), cb));
        SdkFixture.<Boolean>call(cb -> SmartSdk.smartFeatureHandler().delete(scene.getUuid(), cb));
    }

    @Test
    @Order(6)
    void controlValuesOutOfTheirRangesAreRefusedBeforeAnythingIsSent() {
        String id = light.getUuid();
        var control = SmartSdk.controlHandler();
        // Each call breaks one input rule: hue 360.5, saturation 1.1, an HSV array of two values,
        // dim 1001 or 1.01f, kelvin 799 or -0.1f, kelvin 20001 with dim, a null element array, and
        // so on.
        List<Consumer<AckStatusCallback>> refused = List.of(
                cb -> control.controlLightHsv(id, false, new float[]{360.5f, 0.5f, 0.5f}, cb),
                cb -> control.controlLightHsv(id, false, new float[]{120f, 1.1f, 0.5f}, cb),
                cb -> control.controlLightHsv(id, false, new float[]{120f, 0.5f}, cb),
                cb -> control.controlDim(id, false, 1001, cb),
                cb -> control.controlDim(id, false, 1.01f, cb),
                cb -> control.controlKelvin(id, false, 799, cb),
                cb -> control.controlKelvin(id, false, -0.1f, cb),
                cb -> control.controlDimKelvin(id, false, 500, 20001, cb),
                cb -> control.controlTempSet(id, 17, cb),
                cb -> control.controlFanSpeed(id, 5, cb),
                cb -> control.controlFanSwing(id, 4, cb),
                cb -> control.controlMotorCurtain(id, false, 3, cb),
                cb -> control.controlAc(id, true, 1, 31, 1, cb),
                cb -> control.controlDevicePower(id, -1, true, cb),
                cb -> control.controlDevicePower(id, (int[]) null, true, cb));
        // Every refused call must report exactly one status, FailureByInput, and nothing else
        // before it returns.
        for (Consumer<AckStatusCallback> call : refused)
            assertEquals(List.of(FailureByInput), statuses(call));
        // the bounds themselves are sent (the ack id is assigned as the frame goes out)
        assertEquals(IoTAckStatus.AckIdAssigned, statuses(cb -> control.controlLightHsv(id, false, new float[]{360f, 1f, 0f}, cb)).get(0));
        // Hue 360, saturation 1 and value 0, then dim 1000 with kelvin 800, are accepted as the
        // edges of their ranges; only the first status is checked because later ones arrive after
        // the call returns.
        assertEquals(IoTAckStatus.AckIdAssigned, statuses(cb -> control.controlDimKelvin(id, false, 1000, 800, cb)).get(0));
    }

    @Test
    @Order(16)
    void acControlOfADeviceThatIsNoIrAcRemoteIsRefused() {
        // The light takes other controls, yet controlAc with values different from those refused
        // in the range test is still refused with FailureByInput.
        assertEquals(List.of(FailureByInput), statuses(cb -> SmartSdk.controlHandler().controlAc(light.getUuid(), true, 1, 25, 2, cb)));
    }

    // ---- state and sensor logs ----

    @Test
    @Order(9)
    void pingReadsTheLightsStateAndItsSensorLogHoldsTheDaysOnOffChanges() throws Exception {
        hub.getSubDevice(light.getEid()).setState(1, 1, 0); // switched off at the light
        CompletableFuture<Void> pinged = new CompletableFuture<>();
        // request adapts the future to the SDK's callback, and await blocks until the ping's reply
        // has been handled.
        SmartSdk.stateHandler().pingDeviceState(light.getUuid(), request(pinged));
        await(pinged);
        // The ping raises an update event and the cache now shows element 1 off, matching what was
        // set on the gateway side.
        assertTrue(events.contains("updated " + light.getUuid()));
        assertFalse(SmartSdk.stateHandler().getObjState(light.getUuid()).isOn(1));

        // On then off adds two changes to today's log for sensor 1, sub 1; the newest entry's data
        // is {0} because the last change was off.
        ack(cb -> SmartSdk.controlHandler().controlDevicePower(light.getUuid(), 1, true, cb));
        ack(cb -> SmartSdk.controlHandler().controlDevicePower(light.getUuid(), 1, false, cb));
        // This call takes no callback, so the test waits for the "log <uuid> 1 1" event from
        // onDeviceLogSensorUpdated.
        SmartSdk.stateHandler().pingLogSensorDevice(light.getUuid(), 1, 1);
        waitFor(() -> events.contains("log " + light.getUuid() + " 1 1"));
        Calendar today = Calendar.getInstance();
        Collection<IoTLogSensor> logs = SmartSdk.stateHandler().getSensorLogs(light.getUuid(), 1, 1,
                today.get(Calendar.YEAR), today.get(Calendar.DAY_OF_YEAR));
        // The day is picked by year and day of year from the current calendar, so the log is read
        // for today.
        assertTrue(logs.size() >= 2);
        assertArrayEquals(new int[]{0}, SmartSdk.stateHandler().getSensorLogNewest(light.getUuid(), 1, 1).getData());
    }

    @Test
    @Order(12)
    void pingReadsTheTtysOfAnAccessoryUsbDevice() throws Exception {
        // The USB device is encoded by ValueConverter into element 1's state on the gateway side;
        // the ping then reads it back and the SDK decodes it into getAccessoryUsbs().
        IoTAccessoryUsbDevice usb = new IoTAccessoryUsbDevice();
        usb.setUsbInfo(new IoTUsbInfo(7, 0x6001, 0x0403, "FT232R"));
        usb.getUsbInfo().setTtys(new ArrayList<>(List.of("ttyUSB0", "ttyUSB1")));
        usb.setProductId("serial-dongle");
        usb.setMac("a1b2c3d4e5f6");
        usb.setType(1);
        hub.getSubDevice(light.getEid()).setState(1, new ValueConverter().encodeUsbDevice(46080, usb));
        CompletableFuture<Void> pinged = new CompletableFuture<>();
        SmartSdk.stateHandler().pingDeviceState(light.getUuid(), request(pinged));
        await(pinged);
        IoTAccessoryUsbDevice read = SmartSdk.stateHandler().getObjState(light.getUuid()).getAccessoryUsbs().iterator().next();
        // The ttys list and product id come back unchanged after the encode, ping and decode.
        assertEquals(List.of("ttyUSB0", "ttyUSB1"), read.getUsbInfo().getTtys());
        assertEquals("serial-dongle", read.getProductId());
    }

    @Test
    @Order(10)
    void gatewayPingWithSubDevicesReportsTheStatesOfTheDevicesItHolds() throws Exception {
        // Attribute 29 is set to 3000 and only the gateway is pinged; the light's cached kelvin
        // still becomes 3000, read from the sub-device states the gateway reply carries.
        hub.getSubDevice(light.getEid()).setState(1, 29, 3000);
        CompletableFuture<Void> pinged = new CompletableFuture<>();
        SmartSdk.stateHandler().pingDeviceStateWithSubDevice(hub.getUuid(), request(pinged));
        await(pinged);
        assertEquals(3000, SmartSdk.stateHandler().getObjState(light.getUuid()).getKelvin());
    }

    // ---- features ----

    @Test
    @Order(5)
    void installsAFeatureAddonListsItAndReadsItsStateAfterDisablingIt() throws Exception {
        String id = hub.getUuid();
        // Installs feature 7 with the flag true, then waits for the feature callback whose JSON
        // carries id 7 before listing.
        call(cb -> SmartSdk.featureHandler().requestInstallFeatureAddon(id, 7, true, cb));
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("feature " + id) && e.contains("\"id\":7")));
        call(cb -> SmartSdk.featureHandler().pingCheckDeviceFeatureList(id, cb));
        // The entity has no getters, so the id is read from its Gson tree; the state JSON of
        // feature 7 is {"active":true}.
        assertEquals("{\"active\":true}", state(SmartSdk.featureHandler().getDeviceFeatureEntities(id).stream()
                .filter(f -> new Gson().toJsonTree(f).getAsJsonObject().get("id").getAsInt() == 7).findFirst().orElseThrow()));

        // After disabling, getFeatureState refreshes the cached entity, whose state then reads
        // {"active":false}.
        call(cb -> SmartSdk.featureHandler().requestDisableFeatureAddon(id, 7, cb));
        call(cb -> SmartSdk.featureHandler().getFeatureState(id, 7, cb));
        assertEquals("{\"active\":false}", state(SmartSdk.featureHandler().getDeviceFeatureEntity(id, 7)));
    }

    @Test
    @Order(8)
    void featureMethodSetsItsParamsOnTheDeviceAndAnUninstalledFeatureIsNotFound() throws Exception {
        String id = hub.getUuid();
        // Feature 8 is installed with the flag false before its method is run.
        call(cb -> SmartSdk.featureHandler().requestInstallFeatureAddon(id, 8, false, cb));
        Volume sent = new Volume(40);
        Volume answer = new Volume(0);
        // sent's volume 40 goes out with a timeout of 5000; on success the answer's result
        // completes with feature id 8 and its volume field, 0 before, now holds 40.
        SmartSdk.featureHandler().runFeatureMethod(true, id, 8, "set", sent, 5000, answer);
        assertEquals(8, await(answer.result));
        assertEquals(40, answer.volume);

        // After uninstalling, asking the state of feature 8 fails the future.
        call(cb -> SmartSdk.featureHandler().requestUninstallFeatureAddon(id, 8, cb));
        CompletableFuture<Void> state = new CompletableFuture<>();
        SmartSdk.featureHandler().getFeatureState(id, 8, request(state));
        assertFails(state);
    }

    @Test
    @Order(14)
    void featureMethodSendsShortAndListParamsAndTheParamsAfterThem() throws Exception {
        String id = hub.getUuid();
        // Feature 9 takes the Lists params: a short, a short list, a text list holding an empty
        // entry, then an int.
        call(cb -> SmartSdk.featureHandler().requestInstallFeatureAddon(id, 9, false, cb));
        Volume answer = new Volume(0);
        SmartSdk.featureHandler().runFeatureMethod(true, id, 9, "set", new Lists(), 5000, answer);
        assertEquals(9, await(answer.result));

        // The state reports step 5 and volume 40, so the int after the two lists was read in full.
        call(cb -> SmartSdk.featureHandler().getFeatureState(id, 9, cb));
        JSONObject state = new JSONObject(state(SmartSdk.featureHandler().getDeviceFeatureEntity(id, 9)));
        assertEquals(5, state.getInt("step"));
        assertEquals(40, state.getInt("volume"));
    }

    /** Feature params of the kinds the device reads by their block tags: short, short list, text list; then an int. */
    private static final class Lists implements IoTFeature.FeatureValues {
        /**
         * The field type decides the block: the int with SHORT is one short, the int array with
         * SHORT is a short list, the String array is a text list, and volume carries no type.
         */
        @IoTFeature.FeatureParam(value = "step", type = IoTFeature.ParamType.SHORT)
        int step = 5;
        @IoTFeature.FeatureParam(value = "levels", type = IoTFeature.ParamType.SHORT)
        int[] levels = {1, 2};
        @IoTFeature.FeatureParam("names")
        String[] names = {"a", "", "b"};
        @IoTFeature.FeatureParam("volume")
        int volume = 40;
    }

    /** A feature method's one param, sent and read back. */
    private static final class Volume implements FeatureValueRequestCallback {
        /**
         * The annotated field is both what runFeatureMethod sends and where the reply's value is
         * written back.
         */
        @IoTFeature.FeatureParam("volume")
        int volume;
        final CompletableFuture<Integer> result = new CompletableFuture<>();

        Volume(int volume) {
            this.volume = volume;
        }

        @Override
        public void onSuccess(int featureId, String value) {
            // The future completes with the feature id, so tests can check which feature answered.
            result.complete(featureId);
        }

        @Override
        public void onFailure(int featureId, String reason) {
            // A failure completes the future exceptionally, so awaiting it fails with the device's
            // reason.
            result.completeExceptionally(new AssertionError(reason));
        }
    }

    // ---- settings ----

    @Test
    @Order(17)
    void settingsReachTheLightByIndex() throws Exception {
        var control = SmartSdk.controlHandler();
        // setDeviceSetting stores {5, 6} at index 3 for the light's element.
        assertEquals(RepliedStatusSuccess, ack(cb -> control.setDeviceSetting(light.getUuid(), 3, new int[]{5, 6}, cb)));
        assertArrayEquals(new int[]{5, 6}, frames.getSetting(light.getEid(), 3));
        // The equalizer values land at index 2, and calibMotor(3) lands at index 1 as {3}.
        assertEquals(RepliedStatusSuccess, ack(cb -> control.setEqualizerSetting(light.getUuid(), new int[]{2, 4, 6}, cb)));
        assertArrayEquals(new int[]{2, 4, 6}, frames.getSetting(light.getEid(), 2));
        assertEquals(RepliedStatusSuccess, ack(cb -> control.calibMotor(light.getUuid(), 3, cb)));
        assertArrayEquals(new int[]{3}, frames.getSetting(light.getEid(), 1));
    }

    @Test
    @Order(13)
    void wifiScanConnectAndConnectivityGoOverTheDirectSessionOnly() throws Exception {
        // The product model is registered and the device added to SdkFixture.radio before
        // quickSetup.
        Devices.productModel(WileDevice.MODEL_ID, WileDevice.MODEL);
        WileDevice device = new WileDevice(cloud, "C0:FF:EE:00:15:01", 27, "Home-2G", "wifi-pass-1");
        SdkFixture.radio.add(device);
        try {
            IoTDevice dev = Devices.quickSetup(device, "Home-2G", "wifi-pass-1", "Desk switch", null);
            CompletableFuture<Collection<IoTWifiInfo>> noSession = new CompletableFuture<>();
            // Before any direct session is started, the scan request fails.
            SmartSdk.settingDeviceHandler().requestScanWifi(dev.getUuid(), 5, 1, request(noSession));
            assertFails(noSession);

            List<IoTWileDirectDeviceStatus> statuses = new CopyOnWriteArrayList<>();
            // Waits for the BLE status before scanning; the scan, the join and the connectivity
            // check all go through this session.
            SmartSdk.deviceHandler().startWileDirectDevice(dev.getUuid(), statuses::add);
            waitFor(() -> statuses.contains(IoTWileDirectDeviceStatus.BLE));
            CompletableFuture<Collection<IoTWifiInfo>> scan = new CompletableFuture<>();
            SmartSdk.settingDeviceHandler().requestScanWifi(dev.getUuid(), 5, 1, request(scan));
            assertEquals("Home-2G", await(scan).iterator().next().getSsid());
            CompletableFuture<Void> joined = new CompletableFuture<>();
            SmartSdk.settingDeviceHandler().requestConnectWifi(dev.getUuid(), 0, "Home-2G", "wifi-pass-1", request(joined));
            await(joined);
            CompletableFuture<Collection<IoTNetworkConnectivity>> connectivity = new CompletableFuture<>();
            SmartSdk.settingDeviceHandler().checkDeviceNetworkConnectivity(dev.getUuid(), request(connectivity));
            // The connectivity entry's data bytes decode to the joined SSID, Home-2G.
            assertEquals("Home-2G", new String(await(connectivity).iterator().next().getData()));
        } finally {
            // The session is stopped and the device taken off the radio even when an assertion
            // fails, so later tests don't see it.
            SmartSdk.deviceHandler().stopWileDirectDevice();
            SdkFixture.radio.remove(device);
        }
    }

    // ---- firmware update ----

    @Test
    @Order(2)
    void findsNewFirmwareUpdatesTheLightWithProgressAndThenFindsItUpToDate() throws Exception {
        String id = light.getUuid();
        frames.setFirmware(light.getEid(), "1.0.0.1");
        cloud.seedFirmware(light.getProductId() + "/rev1", "1.0.0.2");
        cloud.seedFirmware(light.getProductId() + "/rev2", "1.0.0.2");
        CompletableFuture<Boolean> newer = new CompletableFuture<>();
        SmartSdk.deviceHandler().checkNewFirmVersion(id, request(newer));
        assertTrue(await(newer));

        List<Integer> progress = new CopyOnWriteArrayList<>();
        CompletableFuture<Void> updated = new CompletableFuture<>();
        SmartSdk.settingDeviceHandler().requestOtaDevice(id, new ProgressRequestCallback() {
            @Override
            public void onProgress(int value) {
                progress.add(value);
            }

            @Override
            public void onSuccess() {
                updated.complete(null);
            }

            @Override
            public void onFailure(int code, String message) {
                updated.completeExceptionally(new AssertionError(code + " " + message));
            }
        });
        await(updated);
        // Progress arrives as 25, 50, 75 and 100, in that order.
        assertEquals(List.of(25, 50, 75, 100), progress);
        waitFor(() -> events.contains("ota " + id + " done"));
        // The whole event list is compared, so it must hold only the OTA callbacks and no state
        // update in between.
        assertEquals(List.of("ota " + id + " 25", "ota " + id + " 50", "ota " + id + " 75", "ota " + id + " 100", "ota " + id + " done"), events);
        assertEquals("1.0.0.2", frames.getFirmware(light.getEid()));

        CompletableFuture<String> status = new CompletableFuture<>();
        SmartSdk.settingDeviceHandler().checkOtaFirmwareStatus(id, (device, s) -> status.complete(s));
        assertEquals("false", await(status));
    }

    @Test
    @Order(1)
    void otaOfTheVersionTheDeviceHasIsReportedAsAlreadyDone() throws Exception {
        String id = light.getUuid();
        frames.setFirmware(light.getEid(), "1.0.0.5");
        cloud.seedFirmware(light.getProductId() + "/rev5", "1.0.0.5");
        CompletableFuture<Boolean> newer = new CompletableFuture<>();
        SmartSdk.deviceHandler().checkNewFirmVersion(id, request(newer));
        assertFalse(await(newer));
        CompletableFuture<Boolean> requested = new CompletableFuture<>();
        // The request itself is accepted (true), but the OTA callback then reports the failure
        // "Device has been ota".
        SmartSdk.deviceHandler().requestOta(id, request(requested));
        assertTrue(await(requested));
        waitFor(() -> events.contains("ota " + id + " Device has been ota"));
    }

    // ---- tracking log ----

    @Test
    @Order(7)
    void uploadsTheGatewaysTrackingLogToTheStorageUrl() throws Exception {
        CompletableFuture<Boolean> uploaded = new CompletableFuture<>();
        // The upload callback gets a single Boolean, which completes the future directly.
        SmartSdk.deviceHandler().requestUploadTrackingLog(hub.getUuid(), uploaded::complete);
        assertTrue(await(uploaded));
        // The cloud stores the log as a zip under tracking/device/<gateway uuid>.zip with one
        // entry named tracking.log.
        byte[] file = cloud.getStoredFile("tracking/device/" + hub.getUuid() + ".zip");
        assertNotNull(file);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
            assertEquals("tracking.log", zip.getNextEntry().getName());
            assertTrue(new String(zip.readAllBytes()).contains(" 12/192/192 ")); // the capacity request itself
        }
    }

    // ---- helpers ----

    /** The state JSON of a feature entity (the entity has no getters). */
    private static String state(IoTFeatureEntity feature) {
        // The state field is a JSON string inside the entity, read through Gson's tree.
        return new Gson().toJsonTree(feature).getAsJsonObject().get("state").getAsString();
    }

    /** The light's level and colour temperature as the SDK's state gives them. */
    private static int[] dimKelvin() {
        // Reads the cached state, so after a control it shows a new value only once the light's
        // report has been applied.
        IoTObjState state = SmartSdk.stateHandler().getObjState(light.getUuid());
        return new int[]{state.getDim(), state.getKelvin()};
    }

    /** The first final status a call reports to its ack callback. */
    private static IoTAckStatus ack(Consumer<AckStatusCallback> call) throws Exception {
        CompletableFuture<IoTAckStatus> result = new CompletableFuture<>();
        call.accept(new AckStatusCallback(5000, 0, true) {
            @Override
            public void onStatus(int ackId, IoTAckStatus status, int code) {
                // AckIdAssigned and Delivered are interim steps; the first other status completes
                // the future, and any later ones are ignored.
                if (status != IoTAckStatus.AckIdAssigned && status != IoTAckStatus.Delivered)
                    result.complete(status);
            }
        });
        // Blocks until that final status arrives.
        return await(result);
    }

    /** The statuses a call reports before it returns. */
    private static List<IoTAckStatus> statuses(Consumer<AckStatusCallback> call) {
        // Only statuses reported while the call runs count; refused calls report theirs before
        // returning.
        List<IoTAckStatus> statuses = new ArrayList<>();
        call.accept(new AckStatusCallback(5000, 0, true) {
            @Override
            public void onStatus(int ackId, IoTAckStatus status, int code) {
                statuses.add(status);
            }
        });
        // The callback can still add statuses after the call returns, so a copy is returned.
        return new ArrayList<>(statuses);
    }
}
