package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkConnectCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkEventCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import standin.StandInCloud;

/** J2 SDK events and J37 keeping the local data in step with the cloud. */
class EventsSyncJobsTest {
    private static StandInCloud cloud;
    private static String userId;

    @BeforeAll
    static void signIn() throws Exception {
        cloud = SdkFixture.signIn();
        userId = cloud.getUserId(SdkFixture.PHONE);
    }

    /** An app's event callback: what it was told, one line each. */
    static final class Events extends SmartSdkEventCallback {
        final List<String> got = new CopyOnWriteArrayList<>();

        /** A new callback (ids are creation times in ms: one distinct from other's) registered with the SDK. */
        static Events register(Events other) {
            Events e;
            do e = new Events(); while (other != null && e.getId().equals(other.getId()));
            SmartSdk.registerEventCallback(e);
            return e;
        }

        void await(String line) throws InterruptedException {
            System.out.println("TDBG " + System.currentTimeMillis() + " await " + line);
            SdkFixture.waitFor(() -> got.contains(line));
        }

        @Override
        public void onCloudConnectionReady(boolean ready) {
            got.add("ready " + ready); System.out.println("TDBG " + System.currentTimeMillis() + " ready " + ready);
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
            got.add(event + " " + message);
        }

        @Override
        public void onEventAppAction(IoTEventNotify event, String message) {
            got.add("app " + event + " " + message);
        }
    }

    static IoTGroup createGroup(String label) throws Exception {
        CompletableFuture<IoTGroup> group = new CompletableFuture<>();
        SmartSdk.groupHandler().createGroup(label, "", new RequestCallback<>() {
            @Override
            public void onSuccess(IoTGroup g) {
                group.complete(g);
            }

            @Override
            public void onFailure(int code, String message) {
                group.completeExceptionally(new AssertionError(code + " " + message));
            }
        });
        return SdkFixture.await(group);
    }

    @Test
    void ownChangesAndThoseOfAnotherClientReachTheStoreAndEveryEventCallback() throws Exception {
        Events a = Events.register(null), b = Events.register(a);
        String id = createGroup("Hall").getUuid();
        a.await("app EGC " + id);
        b.await("app EGC " + id);

        cloud.updateEntity(userId, "group", id, "{\"label\":\"Terrace\"}");
        a.await("EGU " + id);
        b.await("EGU " + id);
        assertEquals("Terrace", SmartSdk.groupHandler().get(id).getLabel());

        SmartSdk.unregisterEventCallback(b);
        cloud.deleteEntity(userId, "group", id);
        a.await("EGD " + id);
        assertNull(SmartSdk.groupHandler().get(id));
        assertFalse(b.got.contains("EGD " + id));
        assertFalse(a.got.contains("app EGU " + id) || a.got.contains("EGC " + id)); // the cloud's echo of an own change is dropped
        SmartSdk.unregisterEventCallback(a);
    }

    @Test
    void aSignInResyncsWhatChangedWhileTheConnectionWasDown() throws Exception {
        String kept = createGroup("Study").getUuid(), gone = createGroup("Attic").getUuid();
        Events e = Events.register(null);
        assertTrue(cloud.dropMqttClient(StandInCloud.PARTNER_ID + "_" + SdkFixture.APP_KEY));
        e.await("ready false");
        cloud.updateEntity(userId, "group", kept, "{\"label\":\"Library\"}");
        cloud.deleteEntity(userId, "group", gone);

        // the app reconnects: connectService forgets the event callbacks, so it registers again once connected
        CompletableFuture<Events> again = new CompletableFuture<>();
        SmartSdk.connectService(new SmartSdkConnectCallback() {
            @Override
            public void onConnected(boolean signedIn) {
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
        SmartSdk.signIn(SdkFixture.COUNTRY, SdkFixture.PHONE, SdkFixture.PASSWORD, "", SdkFixture.auth(signIn));
        SdkFixture.await(signIn);
        r.await("resynced");
        assertTrue(r.got.contains("synced 2") && r.got.indexOf("synced 2") < r.got.indexOf("resynced"));
        assertEquals("Library", SmartSdk.groupHandler().get(kept).getLabel());
        assertNull(SmartSdk.groupHandler().get(gone));
        SdkFixture.waitFor(SmartSdk::isMqttAvailable);
        SmartSdk.unregisterEventCallback(r);
    }
}
