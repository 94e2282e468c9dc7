/*
 * Checks that the SDK tells its event, device-state and feature callbacks about changes, and that
 * it brings its local store back in step with the cloud. Each test drives the cloud directly
 * through SdkFixture.cloud, or drives the gateway, and then watches what the nested callbacks
 * record. Each callback adds one string per call to a thread-safe list, and the tests wait on
 * exact strings because the SDK delivers on its own threads. All tests here use the SDK signed in
 * once by signIn, so tests unregister the callbacks they add and clear the service callbacks
 * before returning. This keeps later tests from seeing stray deliveries.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rogo.iot.module.rogocore.sdk.SdkFixture.cloud;
import static rogo.iot.module.rogocore.sdk.SdkFixture.userId;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.callback.SmartSdkConnectCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkDeviceStateCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkEventCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkFeatureCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import standin.ControlFrames;
import standin.DeviceHub;
import standin.StandInCloud;

/** SDK events and keeping the local data in step with the cloud. */
class EventsSyncJobsTest {
    @BeforeAll
    static void signIn() throws Exception {
        // Signs in once for the whole class. The tests then create groups, reach the gateway and
        // drop the connection on that one account.
        SdkFixture.signIn();
    }

    /** An app's event callback: what it was told, one line each. */
    static final class Events extends SmartSdkEventCallback {
        /**
         * Uses CopyOnWriteArrayList because the SDK appends from its delivery threads while the
         * test thread reads the list with contains and indexOf.
         */
        final List<String> got = new CopyOnWriteArrayList<>();
        /** Unregisters itself when told of an app action, as a one-shot listener does. */
        boolean once;

        /** A new callback (ids are creation times in ms: one distinct from other's) registered with the SDK. */
        static Events register(Events other) {
            Events e;
            // Builds new callbacks until one has an id different from other's. Two callbacks made
            // in the same millisecond would otherwise share an id, and registering both would not
            // give two separate listeners to compare.
            do e = new Events(); while (other != null && e.getId().equals(other.getId()));
            SmartSdk.registerEventCallback(e);
            return e;
        }

        void await(String line) throws Exception {
            // Checks the condition against every line recorded so far, so a line that arrived
            // before await was called still counts.
            SdkFixture.waitFor(() -> got.contains(line));
        }

        @Override
        public void onCloudConnectionReady(boolean ready) {
            got.add("ready " + ready);
        }

        @Override
        public void onEntityDataSynced(int entityType) {
            got.add("synced " + entityType);
        }

        @Override
        public void onAllDataResyned() {
            got.add("resynced");
        }

        @Override
        public void onEvent(IoTEventNotify event, String message) {
            // Prints the IoTEventNotify constant, then the message. Tests build the matching line
            // from the constant's name and the entity uuid, for example "EGU " plus a group id.
            got.add(event + " " + message);
        }

        @Override
        public void onEventAppAction(IoTEventNotify event, String message) {
            // Own actions are kept apart by the "app " prefix, so a test can tell the SDK's report
            // of its own change from an echo arriving through onEvent.
            got.add("app " + event + " " + message);
            // Removes this callback while the SDK is still delivering the event. The
            // self-unregistering test relies on the other callbacks still being told.
            if (once)
                SmartSdk.unregisterEventCallback(this);
        }
    }

    /** An app's device-state callback: "device element [state]" of each state change it was told. */
    static final class States extends SmartSdkDeviceStateCallback {
        final List<String> got = new CopyOnWriteArrayList<>();

        static States register(States other) {
            States s;
            // Uses the same distinct-id retry as Events.register.
            do s = new States(); while (other != null && s.getId().equals(other.getId()));
            SmartSdk.registerDeviceStateCallback(s);
            return s;
        }

        @Override
        public void onDeviceStateUpdated(String deviceId) {
        }

        @Override
        public void onEventAttrStateChange(String deviceId, int firstAttr, int[] moreAttr) {
            // Arrays.toString renders moreAttr as "[1, 1]", which is the form the state test
            // builds its expected line in.
            got.add(deviceId + " " + firstAttr + " " + Arrays.toString(moreAttr));
        }

        @Override
        public void onEventAttrStateControl(String deviceId, int firstAttr, int[] moreAttr) {
        }

        @Override
        public void onDeviceLogSensorUpdated(String zigbeeDeviceId, int sensorId, int sensorValue) {
        }
    }

    /** A registered feature callback adding "name device addOn active" for each add-on active status it is told. */
    static SmartSdkFeatureCallback features(String name, List<String> got, SmartSdkFeatureCallback other) {
        SmartSdkFeatureCallback f;
        // Extends SdkFixture.FeatureCallback so that only the add-on status method is overridden
        // here. The loop rebuilds the anonymous callback until its id differs from other's.
        do f = new SdkFixture.FeatureCallback() {
            @Override
            public void onDeviceFeatureAddonActiveStatus(String deviceId, int id, boolean active) {
                got.add(name + " " + deviceId + " " + id + " " + active);
            }
        }; while (other != null && f.getId().equals(other.getId()));
        SmartSdk.registerFeatureCallback(f);
        return f;
    }

    static IoTGroup createGroup(String label) throws Exception {
        // Blocks on SdkFixture.call until the handler's callback hands back the created group.
        // Callers can therefore read its uuid at once.
        return SdkFixture.call(cb -> SmartSdk.groupHandler().createGroup(label, "", cb));
    }

    @Test
    void ownChangesAndThoseOfAnotherClientReachTheStoreAndEveryEventCallback() throws Exception {
        // service is set as the service callback rather than registered, so the test shows that it
        // is told events alongside a and b.
        Events a = Events.register(null), b = Events.register(a), service = new Events();
        SmartSdk.setServiceEventCallback(service);
        // The group is created by this app, so every callback gets it through onEventAppAction, as
        // "app EGC" with the new id.
        String id = createGroup("Hall").getUuid();
        for (Events e : List.of(a, b, service))
            e.await("app EGC " + id);

        // Changes the row on the cloud side, as another client would. The resulting "EGU" event
        // must reach all three callbacks, and the store must take the new label.
        cloud.updateEntity(userId(), "group", id, "{\"label\":\"Terrace\"}");
        for (Events e : List.of(a, b, service))
            e.await("EGU " + id);
        assertEquals("Terrace", SmartSdk.groupHandler().get(id).getLabel());

        // b is removed before the delete, so only a and the service callback should hear EGD. The
        // assertFalse on b's list below confirms the removal took effect.
        SmartSdk.unregisterEventCallback(b);
        cloud.deleteEntity(userId(), "group", id);
        a.await("EGD " + id);
        assertNull(SmartSdk.groupHandler().get(id));
        assertFalse(b.got.contains("EGD " + id));
        assertFalse(a.got.contains("EGC " + id)); // the cloud's echo of an own change is dropped
        SmartSdk.unregisterEventCallback(a);
        SmartSdk.setServiceEventCallback(null);
    }

    @Test
    void callbacksThatUnregisterThemselvesWhenToldAreEachToldTheEvent() throws Exception {
        Events a = Events.register(null), b = Events.register(a);
        // Both callbacks unregister while the create event is being delivered. The two awaits
        // require each of them to have been told all the same.
        a.once = b.once = true;
        String id = createGroup("Porch").getUuid();
        a.await("app EGC " + id);
        b.await("app EGC " + id);
    }

    @Test
    void aStateReportOfADeviceReachesTheRegisteredAndTheServiceStateCallbacks() throws Exception {
        DeviceHub hub = Devices.gateway();
        IoTDevice light = Devices.zigbeeLight();
        // gone is registered and then unregistered before the report. Its list staying empty shows
        // that a removed state callback is not told.
        States a = States.register(null), service = new States(), gone = States.register(a);
        SmartSdk.setServiceDeviceStateCallback(service);
        SmartSdk.unregisterDeviceStateCallback(gone);
        // the light was switched on at the wall: it reports element 1 as [attr 1: 1]
        hub.report(hub.frame(13, 1, 6, 0).addIntPair(light.getEid(), 1).addSignedIntList(1, 1));
        // The expected line is the light's uuid, then 1, then Arrays.toString of the array, as the
        // report above encodes them.
        String change = light.getUuid() + " 1 [1, 1]";
        // Both lists are checked in one condition because the test does not depend on which
        // callback is told first.
        SdkFixture.waitFor(() -> a.got.contains(change) && service.got.contains(change));
        assertTrue(gone.got.isEmpty());
        SmartSdk.unregisterDeviceStateCallback(a);
        SmartSdk.setServiceDeviceStateCallback(null);
    }

    @Test
    void enablingOrDisablingAFeatureAddOnIsReportedToEveryFeatureCallback() throws Exception {
        DeviceHub hub = Devices.gateway();
        ControlFrames.on(hub);
        List<String> got = new CopyOnWriteArrayList<>();
        SmartSdkFeatureCallback a = features("a", got, null), b = features("b", got, a);
        CompletableFuture<Void> installed = new CompletableFuture<>(), disabled = new CompletableFuture<>();
        // Add-on 9 is installed and then disabled on the gateway. Only the disable's status, "9
        // false", is asserted, and it must be seen by both a and b.
        SmartSdk.featureHandler().requestInstallFeatureAddon(hub.getUuid(), 9, true, SdkFixture.request(installed));
        SdkFixture.await(installed);
        SmartSdk.featureHandler().requestDisableFeatureAddon(hub.getUuid(), 9, SdkFixture.request(disabled));
        SdkFixture.await(disabled);
        // Checked right after the disable's request completes, with no wait. The status callbacks
        // must therefore have been told by the time that request's callback fires.
        assertTrue(got.contains("a " + hub.getUuid() + " 9 false") && got.contains("b " + hub.getUuid() + " 9 false"));
        SmartSdk.unregisterFeatureCallback(a);
        SmartSdk.unregisterFeatureCallback(b);
        // Its result is not awaited. The call only removes add-on 9 from the gateway after the
        // callbacks are gone.
        SmartSdk.featureHandler().requestUninstallFeatureAddon(hub.getUuid(), 9, SdkFixture.request(new CompletableFuture<>()));
    }

    @Test
    void aSignInResyncsWhatChangedWhileTheConnectionWasDown() throws Exception {
        // kept is renamed and gone is deleted while the connection is down. Only the resync after
        // sign-in can bring the store in step with those changes.
        String kept = createGroup("Study").getUuid(), gone = createGroup("Attic").getUuid();
        Events e = Events.register(null);
        // Drops the SDK's MQTT client on the cloud side by its client id, PARTNER_ID, "_" and
        // APP_KEY. The SDK should then report "ready false".
        assertTrue(cloud.dropMqttClient(StandInCloud.PARTNER_ID + "_" + SdkFixture.APP_KEY));
        e.await("ready false");
        // No event can reach the app for these two changes, because its MQTT client is gone.
        cloud.updateEntity(userId(), "group", kept, "{\"label\":\"Library\"}");
        cloud.deleteEntity(userId(), "group", gone);

        // the app reconnects: connectService forgets the event callbacks, so it registers again once connected
        CompletableFuture<Events> again = new CompletableFuture<>();
        SmartSdk.connectService(new SmartSdkConnectCallback() {
            @Override
            public void onConnected(boolean signedIn) {
                // Registers inside onConnected, after connectService has dropped the earlier
                // callbacks. The new callback r is therefore the one that hears the reconnect and
                // the resync.
                again.complete(Events.register(null));
            }

            @Override
            public void onDisconnected() {
            }
        });
        Events r = SdkFixture.await(again);
        r.await("ready true");
        assertTrue(SmartSdk.isMqttAvailable());

        CompletableFuture<Void> signIn = new CompletableFuture<>();
        // Signing in again is what starts the resync of the entities that changed while offline.
        SmartSdk.signIn(SdkFixture.COUNTRY, SdkFixture.PHONE, SdkFixture.PASSWORD, "", SdkFixture.request(signIn));
        SdkFixture.await(signIn);
        r.await("resynced");
        // The per-type report "synced 2" must be recorded before "resynced", so the whole-resync
        // event comes after the entity sync it covers.
        assertTrue(r.got.contains("synced 2") && r.got.indexOf("synced 2") < r.got.indexOf("resynced"));
        // The store now shows the offline rename of kept and no longer holds gone, both learned
        // only through the resync.
        assertEquals("Library", SmartSdk.groupHandler().get(kept).getLabel());
        assertNull(SmartSdk.groupHandler().get(gone));
        // Waits for MQTT to be available again, so the next test starts with a live connection.
        SdkFixture.waitFor(SmartSdk::isMqttAvailable);
        SmartSdk.unregisterEventCallback(r);
    }
}
