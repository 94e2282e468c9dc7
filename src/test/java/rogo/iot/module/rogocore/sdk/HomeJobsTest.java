/*
 * Drives the SDK's home, room, group controller, device, product model, label and preference calls
 * end to end. Each result is checked against the object a callback returns, the SDK's local store
 * read through its handlers, and the cloud's row read with row. SdkFixture's call, code and await,
 * wrapped here as done and status, turn each callback into a blocking call, so a test can assert
 * right after each step. The tests share one SDK, account, gateway and light and run in @Order
 * order from 1 to 10. They restore the selected home and delete the homes they create, so later
 * tests find the gateway's home selected.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rogo.iot.module.rogocore.sdk.SdkFixture.call;
import static rogo.iot.module.rogocore.sdk.SdkFixture.cloud;
import static rogo.iot.module.rogocore.sdk.SdkFixture.code;
import static rogo.iot.module.rogocore.sdk.SdkFixture.userId;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonObject;

import jalvelix.AppDao;
import jalvelix.DbKeyNames;
import jalvelix.DeviceRecord;
import jalvelix.SyncInfo;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocore.sdk.descibe.IoTDescValueInput;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTGroupMember;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import standin.DeviceHub;
import standin.HomeFrames;

/** Homes, rooms and groups, group controllers, devices, product models and labels, app preferences. */
// the tests share one SDK, its account and devices: they keep the order they have always run in
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HomeJobsTest {
    @BeforeAll
    static void signIn() throws Exception {
        // Signs in once for the class. Every test needs the account, and most need the gateway's
        // home.
        SdkFixture.signIn();
    }

    /** Runs a job answering true on success (a delete). */
    private static boolean done(Consumer<RequestCallback<Boolean>> job) throws Exception {
        // Narrows SdkFixture.call to jobs answering a Boolean, so a test can assert on a delete's
        // answer directly.
        return call(job);
    }

    private static boolean status(Consumer<SuccessStatus> job) throws Exception {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // result::complete adapts the job's SuccessStatus into the future, and await blocks on it.
        // The method therefore returns the status that the job reported.
        job.accept(result::complete);
        return SdkFixture.await(result);
    }

    private static JsonObject row(String kind, String uuid) {
        // Returns the cloud's current JSON for the entity, or null once it is gone, which is how
        // the deletes below are checked.
        return cloud.getEntity(userId(), kind, uuid);
    }

    private static Set<String> groups(Collection<IoTGroup> groups) {
        // Compares uuid sets, so the order a handler lists its groups in does not matter.
        return groups.stream().map(IoTGroup::getUuid).collect(Collectors.toSet());
    }

    private static Set<String> devices(Collection<IoTDevice> devices) {
        return devices.stream().map(IoTDevice::getUuid).collect(Collectors.toSet());
    }

    /** A 2-gang Zigbee switch: elements 1 and 2, attribute 1 (on/off). */
    private static final String SWITCH_MODEL = "DQSWZB02000101", SWITCH_MODEL_JSON = "{\"modelId\":\"" + SWITCH_MODEL + "\","
            + "\"name\":\"Switch 2 gang Zigbee\",\"baseInfo\":[4,3,4417],\"categoryInfo\":[3,0,0],\"extraInfo\":{\"attrs\":[1],"
            + "\"eventAttrs\":[],\"elmInfos\":{\"1\":{\"devType\":3,\"attrs\":[1]},\"2\":{\"devType\":3,\"attrs\":[1]}}}}";

    /** A light of its own on the gateway, paired and synced as {@link Devices#zigbeeLight()} is. */
    private static IoTDevice newLight(String ieee, int nwkAddr, String label) throws Exception {
        // Uses the same path as newZigbee, with the light model that the shared light uses.
        return newZigbee(ieee, nwkAddr, label, Devices.LIGHT_MODEL, Devices.LIGHT_MODEL_JSON);
    }

    private static IoTDevice newZigbee(String ieee, int nwkAddr, String label, String model, String modelJson) throws Exception {
        DeviceHub hub = Devices.gateway();
        IoTPairedZigbeeDevice paired = Devices.pairZigbee(hub, ieee, nwkAddr, model, modelJson);
        // Stops pairing on the gateway after the device has paired and before it is synced to the
        // cloud under label.
        SmartSdk.configZigbeeDeviceHandler().stopPairZigbeeDevice(hub.getUuid());
        // Blocks until syncDeviceToCloud answers with the new device, so the caller gets its uuid
        // and eid.
        return call(cb -> SmartSdk.configZigbeeDeviceHandler().syncDeviceToCloud(hub.getUuid(), paired, label, null, 0, cb));
    }

    @Test
    @Order(2)
    void createsSelectsUpdatesAndDeletesHomes() throws Exception {
        // Saves the selected home so the finally block can restore it, and later tests keep the
        // gateway's home.
        String before = SmartSdk.getAppLocation();
        try {
            // Clears the selection, so the next createLocation makes the new home the selected
            // one, as the next assertion checks.
            SmartSdk.setAppLocation(null);
            IoTLocation beach = call(cb -> SmartSdk.locationHandler().createLocation("Beach house", "villa", cb));
            assertEquals(beach.getUuid(), SmartSdk.getAppLocation()); // the first home when none is selected
            assertEquals("villa", row("location", beach.getUuid()).get("desc").getAsString());
            IoTLocation flat = call(cb -> SmartSdk.locationHandler().createLocation("Flat", "", cb));
            // A second home does not change a selection that already exists.
            assertEquals(beach.getUuid(), SmartSdk.locationHandler().getCurrentLocation().getUuid());
            assertTrue(SmartSdk.locationHandler().getAll().stream().anyMatch(l -> l.getUuid().equals(flat.getUuid())
                    && l.getLabel().equals("Flat")));

            // The type witness is needed because the update's result is ignored, so nothing else
            // fixes the type call returns.
            SdkFixture.<IoTLocation>call(cb -> SmartSdk.locationHandler().updateLocation(flat.getUuid(), "City flat", "loft", cb));
            assertEquals("City flat", row("location", flat.getUuid()).get("label").getAsString());
            assertEquals("loft", row("location", flat.getUuid()).get("desc").getAsString());
            // The store takes the new description, not just the cloud row.
            assertEquals("loft", SmartSdk.locationHandler().get(flat.getUuid()).getDesc());

            SmartSdk.setAppLocation(flat.getUuid());
            assertEquals(flat.getUuid(), SmartSdk.locationHandler().getCurrentLocation().getUuid());
            assertTrue(done(cb -> SmartSdk.locationHandler().delete(flat.getUuid(), cb)));
            // Deleting the selected home leaves no home selected.
            assertNull(SmartSdk.getAppLocation()); // the selected home is gone
            assertNull(SmartSdk.locationHandler().get(flat.getUuid()));
            assertNull(row("location", flat.getUuid()));
            // The local SyncInfo entry keyed by the home's uuid is removed along with the home.
            assertNull(AppDao.getDao().getItem(SyncInfo.class, DbKeyNames.ENTITY_PK, flat.getUuid(), 3));
            done(cb -> SmartSdk.locationHandler().delete(beach.getUuid(), cb));
        } finally {
            SmartSdk.setAppLocation(before);
        }
    }

    @Test
    @Order(1)
    void createsRoomsAndGroupControllersInAHomeUpdatesAndDeletesThem() throws Exception {
        // Two homes are made. Groups created without a location id go into the selected home;
        // those given other.getUuid() go into other.
        String before = SmartSdk.getAppLocation();
        IoTLocation home = call(cb -> SmartSdk.locationHandler().createLocation("Group home", "", cb));
        IoTLocation other = call(cb -> SmartSdk.locationHandler().createLocation("Other home", "", cb));
        try {
            SmartSdk.setAppLocation(home.getUuid());
            IoTGroup kitchen = call(cb -> SmartSdk.groupHandler().createGroup("Kitchen", "pot", cb));
            // The int argument sets the group's type. It is 5 for garden and 2 for cellar, read
            // back from the returned group and from the cloud row.
            IoTGroup garden = call(cb -> SmartSdk.groupHandler().createGroup("Garden", "tree", 5, cb));
            IoTGroup attic = call(cb -> SmartSdk.groupHandler().createGroup("Attic", "box", other.getUuid(), cb));
            IoTGroup cellar = call(cb -> SmartSdk.groupHandler().createGroup("Cellar", "", 2, other.getUuid(), cb));
            // createGroupCtl makes a group controller, and its type comes back as 100.
            IoTGroup all = call(cb -> SmartSdk.groupHandler().createGroupCtl("All lights", cb));
            assertEquals(5, garden.getType());
            assertEquals(100, all.getType());
            assertEquals(home.getUuid(), kitchen.getLocationId());
            assertEquals(other.getUuid(), attic.getLocationId());
            assertEquals(2, row("group", cellar.getUuid()).get("type").getAsInt());
            // getAll and getGroupRooms list only the selected home's rooms. attic and cellar are
            // in other, and the controller all appears only in getGroupCtls.
            assertEquals(Set.of(kitchen.getUuid(), garden.getUuid()), groups(SmartSdk.groupHandler().getAll()));
            assertEquals(Set.of(kitchen.getUuid(), garden.getUuid()), groups(SmartSdk.groupHandler().getGroupRooms()));
            assertEquals(Set.of(all.getUuid()), groups(SmartSdk.groupHandler().getGroupCtls()));

            // updateGroup returns the group with the new label and also writes the new description
            // to the cloud.
            IoTGroup renamed = call(cb -> SmartSdk.groupHandler().updateGroup(kitchen.getUuid(), "Big kitchen", "pan", cb));
            assertEquals("Big kitchen", renamed.getLabel());
            assertEquals("pan", row("group", kitchen.getUuid()).get("desc").getAsString());
            assertTrue(done(cb -> SmartSdk.groupHandler().delete(kitchen.getUuid(), cb)));
            assertNull(SmartSdk.groupHandler().get(kitchen.getUuid()));
            assertNull(row("group", kitchen.getUuid()));
            assertEquals("Garden", SmartSdk.groupHandler().get(garden.getUuid()).getLabel());

            // another client deleted the garden first: the app's delete of what it still showed succeeds
            cloud.deleteEntity(userId(), "group", garden.getUuid());
            // Waits until the cloud's delete event has removed garden from the store. The app's
            // delete below then targets a group the cloud no longer has, and it is still expected
            // to answer true.
            SdkFixture.waitFor(() -> SmartSdk.groupHandler().get(garden.getUuid()) == null);
            assertTrue(done(cb -> SmartSdk.groupHandler().delete(garden.getUuid(), cb)));
        } finally {
            // Restores the selection before deleting the homes, so deleting home does not clear
            // it, as deleting the selected home does in the home test.
            SmartSdk.setAppLocation(before);
            done(cb -> SmartSdk.locationHandler().delete(home.getUuid(), cb));
            done(cb -> SmartSdk.locationHandler().delete(other.getUuid(), cb));
        }
    }

    @Test
    @Order(8)
    void bindsAnElementOfALightToAGroupControllerOnItsGatewayAndUnbindsIt() throws Exception {
        // Records what the gateway is told. controls maps a device eid to its bindings by
        // controller address, rooms maps an eid to a room address, and reboots maps a uuid to a
        // count.
        HomeFrames frames = HomeFrames.on(Devices.gateway());
        IoTDevice light = Devices.zigbeeLight();
        IoTGroup hall = call(cb -> SmartSdk.groupHandler().createGroupCtl("Hall switch", cb));
        // The controller's elementId in the cloud row is the address under which the gateway
        // records the binding.
        int address = row("group", hall.getUuid()).get("elementId").getAsInt();

        // Binds element 1 of the light. The gateway's record for the light under the controller's
        // address must then hold [1].
        IoTGroupMember member = call(cb -> SmartSdk.groupHandler().bindGroupCtlMember(hall.getUuid(), light.getUuid(), new int[]{1}, cb));
        assertArrayEquals(new int[]{1}, frames.controls.get(light.getEid()).get(address));
        assertArrayEquals(new int[]{1}, member.getElms());
        assertEquals(hall.getUuid(), row("groupmember", member.getUuid()).get("groupId").getAsString());
        // The member can then be found by its uuid, by device and controller, by controller, and
        // by device. The controller can also be found by device.
        assertEquals(light.getUuid(), SmartSdk.groupHandler().getGroupCtlMember(member.getUuid()).getDeviceId());
        assertEquals(member.getUuid(), SmartSdk.groupHandler().getGroupCtlMember(light.getUuid(), hall.getUuid()).getUuid());
        assertEquals(1, SmartSdk.groupHandler().getGroupCtlMembers(hall.getUuid()).size());
        assertTrue(SmartSdk.groupHandler().getGroupCtlMembersByDevice(light.getUuid()).stream().anyMatch(m -> m.getUuid().equals(member.getUuid())));
        assertTrue(groups(SmartSdk.groupHandler().getCtlGroupByDevice(light.getUuid())).contains(hall.getUuid()));

        // The unbind answers through SuccessStatus. It clears the gateway's binding, the store's
        // member and the cloud row.
        assertTrue(status(cb -> SmartSdk.groupHandler().unboundGroupCtlMember(hall.getUuid(), light.getUuid(), cb)));
        assertNull(frames.controls.get(light.getEid()).get(address));
        assertTrue(SmartSdk.groupHandler().getGroupCtlMembers(hall.getUuid()).isEmpty());
        assertNull(row("groupmember", member.getUuid()));
        done(cb -> SmartSdk.groupHandler().delete(hall.getUuid(), cb));
    }

    @Test
    @Order(5)
    void groupWithMembersIsNotDeletedButOneWhoseMembersDevicesAreGoneIsAfterThem() throws Exception {
        HomeFrames.on(Devices.gateway());
        IoTDevice light = Devices.zigbeeLight();
        IoTGroup stairs = call(cb -> SmartSdk.groupHandler().createGroupCtl("Stairs", cb));
        SdkFixture.<IoTGroupMember>call(cb -> SmartSdk.groupHandler().bindGroupCtlMember(stairs.getUuid(), light.getUuid(), new int[]{1}, cb));
        // Deleting a controller with a bound member answers code -99. The group is left in both
        // store and cloud.
        assertEquals(-99, SdkFixture.<Boolean>code(cb -> SmartSdk.groupHandler().delete(stairs.getUuid(), cb)));
        assertNotNull(SmartSdk.groupHandler().get(stairs.getUuid()));
        assertNotNull(row("group", stairs.getUuid()));
        assertTrue(status(cb -> SmartSdk.groupHandler().unboundGroupCtlMember(stairs.getUuid(), light.getUuid(), cb)));
        assertTrue(done(cb -> SmartSdk.groupHandler().delete(stairs.getUuid(), cb)));

        // another app's member of a device no longer there: removed, then the group; the callback answers once
        IoTGroup porch = call(cb -> SmartSdk.groupHandler().createGroupCtl("Porch", cb));
        // Adds the member straight to the cloud, with a deviceId the SDK holds no device for. Only
        // the cloud's event brings it into the store, and the waitFor holds until it has.
        JsonObject stale = cloud.addEntity(userId(), "groupmember", "{\"groupId\":\"" + porch.getUuid()
                + "\",\"deviceId\":\"0badc0de0badc0de0badc0de0badc0de\",\"elms\":[1]}");
        SdkFixture.waitFor(() -> !SmartSdk.groupHandler().getGroupCtlMembers(porch.getUuid()).isEmpty());
        assertTrue(done(cb -> SmartSdk.groupHandler().delete(porch.getUuid(), cb)));
        // Both rows are gone, so the delete removed the member and then the group.
        assertNull(row("groupmember", stale.get("uuid").getAsString()));
        assertNull(row("group", porch.getUuid()));
        assertNull(SmartSdk.groupHandler().get(porch.getUuid()));

        // a member of a device still there and one of a device gone: the group and both members stay
        IoTGroup landing = call(cb -> SmartSdk.groupHandler().createGroupCtl("Landing", cb));
        IoTGroupMember live = call(cb -> SmartSdk.groupHandler().bindGroupCtlMember(landing.getUuid(), light.getUuid(), new int[]{1}, cb));
        // Adds a second member beside the live one. Its deviceId is again one the SDK holds no
        // device for.
        cloud.addEntity(userId(), "groupmember", "{\"groupId\":\"" + landing.getUuid()
                + "\",\"deviceId\":\"0badc0de0badc0de0badc0de0badc0de\",\"elms\":[1]}");
        SdkFixture.waitFor(() -> SmartSdk.groupHandler().getGroupCtlMembers(landing.getUuid()).size() == 2);
        // The live member still blocks the delete with -99. The assertions below show the stale
        // member is kept too.
        assertEquals(-99, SdkFixture.<Boolean>code(cb -> SmartSdk.groupHandler().delete(landing.getUuid(), cb)));
        assertNotNull(row("group", landing.getUuid()));
        assertNotNull(row("groupmember", live.getUuid()));
        assertEquals(2, SmartSdk.groupHandler().getGroupCtlMembers(landing.getUuid()).size());
        // Only the live member is unbound here. The delete below then succeeds with the stale
        // member still present.
        assertTrue(status(cb -> SmartSdk.groupHandler().unboundGroupCtlMember(landing.getUuid(), light.getUuid(), cb)));
        assertTrue(done(cb -> SmartSdk.groupHandler().delete(landing.getUuid(), cb)));
    }

    @Test
    @Order(7)
    void listsTheSelectedHomesDevicesTheGatewaysSubDevicesAndLinkedDevices() throws Exception {
        DeviceHub hub = Devices.gateway();
        IoTDevice light = Devices.zigbeeLight();
        assertTrue(devices(SmartSdk.deviceHandler().getAll()).containsAll(Set.of(hub.getUuid(), light.getUuid())));
        assertEquals(light.getLabel(), SmartSdk.deviceHandler().get(light.getUuid()).getLabel());
        // getSubDevices lists devices behind the gateway, not the gateway itself.
        assertTrue(devices(SmartSdk.deviceHandler().getSubDevices(hub.getUuid())).contains(light.getUuid()));
        assertFalse(devices(SmartSdk.deviceHandler().getSubDevices(hub.getUuid())).contains(hub.getUuid()));

        IoTLocation empty = call(cb -> SmartSdk.locationHandler().createLocation("Empty home", "", cb));
        // Selecting an empty home empties getAll, while getUserDevices still lists the account's
        // devices whatever home is selected.
        SmartSdk.setAppLocation(empty.getUuid());
        assertTrue(SmartSdk.deviceHandler().getAll().isEmpty());
        assertTrue(devices(SmartSdk.deviceHandler().getUserDevices()).containsAll(Set.of(hub.getUuid(), light.getUuid())));
        // Called again to select the gateway's home, before empty is deleted.
        Devices.gateway(); // its home again
        done(cb -> SmartSdk.locationHandler().delete(empty.getUuid(), cb));

        assertTrue(SmartSdk.deviceHandler().getLinkedDevice(light.getUuid()).isEmpty());
        // setLinkedDevices answers through SuccessStatus. The linked ids then show in
        // getLinkedDevice and in the cloud row's extraInfo.linkedDeviceIds.
        assertTrue(status(cb -> SmartSdk.deviceHandler().setLinkedDevices(light.getUuid(), new String[]{hub.getUuid()}, cb)));
        assertEquals(Set.of(hub.getUuid()), devices(SmartSdk.deviceHandler().getLinkedDevice(light.getUuid())));
        assertEquals(hub.getUuid(), row("device", light.getUuid()).getAsJsonObject("extraInfo")
                .getAsJsonArray("linkedDeviceIds").get(0).getAsString());
    }

    @Test
    @Order(6)
    void devicesMadeWithoutAMacGoIntoASetAndCompare() {
        IoTDevice lamp = new IoTDevice("u-lamp", "Lamp"), fan = new IoTDevice("u-fan", "Fan", "");
        // Two devices made without a mac, with different uuids, are unequal, and a HashSet keeps
        // both.
        assertEquals(2, new HashSet<>(List.of(lamp, fan)).size());
        assertFalse(lamp.equals(fan) || fan.equals(new IoTDevice("aa:bb")));
        // Two devices built from the same one-argument value "aa:bb" are equal.
        assertEquals(new IoTDevice("aa:bb"), new IoTDevice("aa:bb"));
    }

    @Test
    @Order(4)
    void renamesMovesRebootsAndDeletesALightAndDeletesASwitchElement() throws Exception {
        DeviceHub hub = Devices.gateway();
        HomeFrames frames = HomeFrames.on(hub);
        // Uses a fresh light with its own IEEE and network address, so deleting it leaves the
        // shared light alone.
        IoTDevice lamp = newLight("00124b0001a2b3f1", 0x3a3b, "Desk lamp");
        // Element 1's label is set in the same call as the device label.
        HashMap<Integer, String> elementLabels = new HashMap<>(Map.of(1, "Bulb"));
        IoTDevice renamed = call(cb -> SmartSdk.deviceHandler().updateDeviceLabel(lamp.getUuid(), "Reading lamp", elementLabels, cb));
        assertEquals("Reading lamp", renamed.getLabel());
        assertEquals("Bulb", renamed.getElementLabel(1));
        assertEquals("Reading lamp", row("device", lamp.getUuid()).get("label").getAsString());
        // A null device label keeps the current one and changes only element 1's label.
        IoTDevice bulb = call(cb -> SmartSdk.deviceHandler().updateDeviceLabel(lamp.getUuid(), null, new HashMap<>(Map.of(1, "Lamp")), cb));
        assertEquals("Reading lamp", bulb.getLabel());
        assertEquals("Lamp", bulb.getElementLabel(1));
        // An id of no known device fails with code -1.
        assertEquals(-1, SdkFixture.<IoTDevice>code(cb -> SmartSdk.deviceHandler().updateDeviceLabel("0badc0de0badc0de0badc0de0badc0de", "Gone", null, cb)));

        IoTGroup study = call(cb -> SmartSdk.groupHandler().createGroup("Study", "", cb));
        // Registered before the move, so the cloud's event for the move can be awaited.
        EventsSyncJobsTest.Events events = EventsSyncJobsTest.Events.register(null);
        IoTDevice moved = call(cb -> SmartSdk.deviceHandler().setDeviceGroup(lamp.getUuid(), study.getUuid(), cb));
        assertEquals(study.getUuid(), moved.getGroupId());
        // The gateway is told the lamp's new room by the study's elementId from the cloud row.
        assertEquals(row("group", study.getUuid()).get("elementId").getAsInt(), frames.rooms.get(lamp.getEid()));
        assertEquals(study.getUuid(), row("device", lamp.getUuid()).get("groupId").getAsString());
        assertEquals(Set.of(lamp.getUuid()), devices(SmartSdk.deviceHandler().getByGroup(study.getUuid())));
        // the cloud's event for the move syncs the lamp back into the store: let that land before the lamp is deleted
        events.await(IoTEventNotify.EDU + " " + lamp.getUuid());
        SmartSdk.unregisterEventCallback(events);

        // reboot and element removal go to the sub-device's own id; the gateway acts for it
        assertEquals(0, code(cb -> SmartSdk.deviceHandler().rebootDevice(lamp.getUuid(), cb)));
        assertEquals(1, frames.reboots.get(lamp.getUuid()));

        assertTrue(done(cb -> SmartSdk.deviceHandler().delete(lamp.getUuid(), cb)));
        assertNull(SmartSdk.deviceHandler().get(lamp.getUuid()));
        assertNull(row("device", lamp.getUuid()));
        // Waits until the gateway no longer holds the lamp as a sub-device.
        SdkFixture.waitFor(() -> hub.getSubDevice(lamp.getEid()) == null);
        CompletableFuture<DeviceRecord> again = new CompletableFuture<>(); // no longer in the cloud nor in the store
        // Deleting again through the fixture's cloud session answers a null record.
        SdkFixture.cloudSession().deleteDevice(lamp.getUuid(), SdkFixture.result(again));
        assertNull(SdkFixture.await(again));
        done(cb -> SmartSdk.groupHandler().delete(study.getUuid(), cb));

        IoTDevice sw = newZigbee("00124b0001a2b3f2", 0x3a3c, "Hall switch", SWITCH_MODEL, SWITCH_MODEL_JSON);
        // Removes element 2 from a 2-gang switch. The returned device, the gateway's elementAttrs
        // and the cloud row's elementInfos are each left with element 1 only.
        IoTDevice oneGang = call(cb -> SmartSdk.deviceHandler().deleteElementDevice(sw.getUuid(), 2, cb));
        assertNull(oneGang.getElementInfos().get(2));
        assertEquals(Set.of(1), hub.getSubDevice(sw.getEid()).elementAttrs.keySet());
        assertFalse(row("device", sw.getUuid()).getAsJsonObject("elementInfos").has("2"));
    }

    @Test
    @Order(10)
    void deviceCommandNotAckedInItsTimeFails() throws Exception {
        DeviceHub hub = Devices.gateway();
        HomeFrames.on(hub);
        // With the gateway disconnected, the reboot gets no acknowledgement and fails with code
        // 20. The finally block reconnects the shared gateway for later tests.
        hub.disconnect();
        try {
            assertEquals(20, code(cb -> SmartSdk.deviceHandler().rebootDevice(hub.getUuid(), cb)));
        } finally {
            hub.connect();
        }
    }

    @Test
    @Order(3)
    void readsProductModelsResyncedFromTheCloudAndTheAppsDescriptionsAndLabels() throws Exception {
        // Uses a model template with a %s name, so the same model id can be seeded twice under
        // different names.
        String model = "{\"modelId\":\"RGSWZB02000101\",\"name\":\"%s\",\"baseInfo\":[4,3,4417],\"categoryInfo\":[3,0,0],"
                + "\"extraInfo\":{\"attrs\":[1],\"eventAttrs\":[],\"elmInfos\":{\"1\":{\"label\":\"Left\",\"devType\":3,\"attrs\":[1]},"
                + "\"2\":{\"label\":\"Right\",\"devType\":3,\"attrs\":[1]}}}}";
        cloud.seedProductModel(String.format(model, "Switch 2 gang"));
        // resyncListModel answers code 0 and pulls the seeded model into getProductModel.
        assertEquals(0, code(SmartSdk::resyncListModel));
        IoTProductModel synced = SmartSdk.getProductModel("RGSWZB02000101");
        assertEquals("Switch 2 gang", synced.getName());
        assertEquals(3, synced.getDevType());
        cloud.seedProductModel(String.format(model, "Switch 2 gang v2"));
        // A second resync replaces the stored model with the renamed one.
        assertEquals(0, code(SmartSdk::resyncListModel));
        assertEquals("Switch 2 gang v2", SmartSdk.getProductModel("RGSWZB02000101").getName());

        // the app hands in its files before the SDK starts; the fixture's SDK has started, so its loading step runs here
        SmartSdk.streamFileAttributeDesc = new ByteArrayInputStream(("[{\"attribute\":1,\"labelId\":\"onoff\",\"valueInputs\":"
                + "[{\"index\":0,\"labelId\":\"power\",\"type\":\"mode\",\"desc\":{\"1\":{\"labelId\":\"on\"}}}]},"
                + "{\"attribute\":2,\"labelId\":\"bright\",\"valueInputs\":[{\"index\":0,\"labelId\":\"level\",\"type\":\"range\","
                + "\"value\":[0,1000]}]}]").getBytes(StandardCharsets.UTF_8));
        SmartSdk.streamFileTextResource = new InputStream[]{new ByteArrayInputStream(
                "[{\"labelId\":\"switch\",\"locate\":\"vn\",\"text\":\"Công tắc\"},{\"labelId\":\"switch\",\"locate\":\"en\",\"text\":\"Switch\"}]"
                        .getBytes(StandardCharsets.UTF_8))};
        // Reads both streams into the SDK's attribute descriptions and text labels.
        AppDao.loadCaches();
        // The text resource stream is set back to null once it is loaded, and that is what this
        // waits for.
        SdkFixture.waitFor(() -> SmartSdk.streamFileTextResource == null);
        // getValueLabelId(1) gives the labelId listed under key "1" in the desc map.
        assertEquals("on", SmartSdk.getAttributeDesc(1).getValueInputs().get(0).getValueLabelId(1));
        IoTDescValueInput level = SmartSdk.getAttributeDesc(2).getValueInputs().get(0);
        assertEquals("bright", SmartSdk.getAttributeDesc(2).getLabelId());
        assertEquals(IoTDescValueInput.ValueType.range, level.getType());
        // A range input carries its value array, here [0, 1000].
        assertArrayEquals(new int[]{0, 1000}, level.getValue());
        // Attribute 3 has no description, so the lookup gives null.
        assertNull(SmartSdk.getAttributeDesc(3));
        assertEquals("Công tắc", SmartSdk.getLabel("switch"));
        // An unknown label id gives an empty string, not null.
        assertEquals("", SmartSdk.getLabel("dimmer"));
        // Labels follow SmartSdk.language. "vn" is restored in the finally block.
        SmartSdk.language = "en";
        try {
            assertEquals("Switch", SmartSdk.getLabel("switch"));
        } finally {
            SmartSdk.language = "vn";
        }
    }

    @Test
    @Order(9)
    void keepsTheAppsPreferencesAndConvertsJson() {
        // Preferences start unset, setting a key again overwrites it, and other keys keep their
        // values.
        assertNull(SmartSdk.getAppPrefData("theme"));
        SmartSdk.setAppPrefData("theme", "dark");
        SmartSdk.setAppPrefData("font", "large");
        assertEquals("dark", SmartSdk.getAppPrefData("theme"));
        SmartSdk.setAppPrefData("theme", "light");
        assertEquals("light", SmartSdk.getAppPrefData("theme"));
        assertEquals("large", SmartSdk.getAppPrefData("font"));

        IoTGroup group = SmartSdk.getJsonUtil().fromJson("{\"uuid\":\"g1\",\"label\":\"Hall\",\"type\":100}", IoTGroup.class);
        assertEquals("Hall", group.getLabel());
        assertEquals(100, group.getType());
        // A round trip through toJson and fromJson keeps the group's uuid.
        assertEquals(group.getUuid(), SmartSdk.getJsonUtil().fromJson(SmartSdk.getJsonUtil().toJson(group), IoTGroup.class).getUuid());
    }
}
