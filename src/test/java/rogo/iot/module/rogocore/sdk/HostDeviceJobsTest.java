/*
 * Runs the SDK as a hub in a second JVM and checks what that JVM reported. runHub runs once before
 * any test: it starts this class's main in a new java process with the test classpath, waits up to
 * 60 s, and collects the process's HUB key=value lines into the shared hub map. The tests only
 * read that map. main runs hubApp, which makes a HostDevice the platform device before
 * SdkFixture.start, seeds an account and signs in. It then drives host events, Zigbee stick
 * adding, sharing-code sign-in, the check after the first connect and a host app's timer sync,
 * reporting each result as it goes. A thrown error exits with code 1, which makes runHub fail with
 * the tail of the log.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static rogo.iot.module.rogocore.sdk.SdkFixture.request;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jalvelix.CloudCoreApi;
import jalvelix.DevIoTCallback;
import jalvelix.DeviceRecord;
import jalvelix.SmartEntity;
import jalvelix.SmartScheduleEntity;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.deprecated.IDevIoTSyncDataHandler;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.rogocore.sdk.callback.LocalDeviceEventCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import standin.HostDevice;
import standin.StandInCloud;

/**
 * The SDK running in host mode inside a hub. Host mode is fixed when the service starts (it reads
 * {@code IoTServiceDevice.getDevIoT()} once, and a hub removed from its account exits the process), so the hub runs as a
 * process of its own, with a stand-in cloud of its own: {@link #main} is that hub app; it reports what it saw as
 * {@code HUB key=value} lines, which the tests check. Being a fresh start, it also shows the sync check that follows the
 * first connect (later ones wait 5 minutes).
 */
// the tests share one SDK, its account and devices: they keep the order they have always run in
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HostDeviceJobsTest {
    /**
     * HOST_UUID and HOST_MAC build the HostDevice in the hub process, and the deviceId result is
     * compared with HOST_UUID. STICK is the Zigbee stick plugged into the host, which the events,
     * add and hostTold results must name.
     */
    static final String HOST_UUID = "0f1e2d3c4b5a69788796a5b4c3d2e1f0", HOST_MAC = "a4c138000001", STICK = "00124b0024c8e1a7";
    /**
     * Filled only by runHub and read by every test. A key the hub never reported reads as null, so
     * the test comparing it fails on that null.
     */
    private static final Map<String, String> hub = new HashMap<>();

    @BeforeAll
    static void runHub() throws Exception {
        // The child must load this class, the SDK and the fixtures, so its classpath is the
        // java.class.path property plus every URL of each URLClassLoader from this class's loader
        // up to the root.
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        for (ClassLoader l = HostDeviceJobsTest.class.getClassLoader(); l != null; l = l.getParent())
            if (l instanceof URLClassLoader u)
                for (URL url : u.getURLs())
                    cp.append(File.pathSeparator).append(new File(url.toURI()));
        // stdout and stderr go to one temp file instead of a pipe, so the child never waits on an
        // unread pipe while the parent sits in waitFor.
        File log = File.createTempFile("hub", ".log");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.net.preferIPv4Stack=true", "-cp", cp.toString(), HostDeviceJobsTest.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        // Sixty seconds covers the whole hub run, including its 2.1 s pause and the up to 5 s wait
        // on the unknown stick. On timeout the process is killed, but its log is still read below.
        boolean done = p.waitFor(60, TimeUnit.SECONDS);
        if (!done)
            p.destroyForcibly();
        List<String> out = Files.readAllLines(log.toPath());
        // The key is the text between "HUB " and the first '=', and the value is everything after
        // it. A value may therefore hold '=' but a key may not. A later line with the same key
        // overwrites an earlier one.
        for (String line : out)
            if (line.startsWith("HUB "))
                hub.put(line.substring(4, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
        // !done is tested first, so exitValue is never called on a process that may still be
        // running, where it would throw. The error carries at most the last 40 log lines.
        if (!done || p.exitValue() != 0)
            throw new AssertionError("the hub process failed:\n" + String.join("\n", out.subList(Math.max(0, out.size() - 40), out.size())));
    }

    @Test
    @Order(3)
    void theCheckAfterTheFirstConnectFetchesChangesMissedOfflineAndReportsNoEarlierDeletions() {
        // Garage was renamed and Hall deleted by another client while the connection was down. Old
        // was deleted before sign-in, so its EGD event must not arrive: the expected value is
        // Workshop, a null Hall and false.
        assertEquals("Workshop|null|false", hub.get("firstCheck"));
    }

    @Test
    @Order(2)
    void hostStatusAndNewSticksReachEveryHostEventCallbackUntilItIsUnregistered() {
        assertEquals(HOST_UUID, hub.get("deviceId"));
        // Three status checks: before the stick (Zigbee not ready), after plugging it (a new-stick
        // event, then Zigbee ready), and after cb is unregistered, which only a still records.
        assertEquals("mesh true|zigbee false|new " + STICK + "|mesh true|zigbee true|mesh true|zigbee true", hub.get("eventsA"));
        assertEquals("mesh true|zigbee false|new " + STICK + "|mesh true|zigbee true", hub.get("eventsB"));
    }

    @Test
    @Order(5)
    void aZigbeeStickOfTheHostIsAddedToTheCloudInTheAppLocationAndHandedBackToTheHost() {
        assertEquals(STICK + "|Zigbee stick|" + hub.get("home"), hub.get("added"));
        // The device row in the cloud must carry the same MAC, label and location as the SDK's
        // device, plus the uuid and eid the SDK reported.
        assertEquals(hub.get("added") + "|" + hub.get("addedUuid") + "|" + hub.get("addedEid"), hub.get("cloudRow"));
        // host.told must hold exactly one entry: the add handed back with the new uuid and eid.
        assertEquals("added " + STICK + " " + hub.get("addedUuid") + " " + hub.get("addedEid") + " true", hub.get("hostTold"));
        // An EUI-64 that is no stick of the host must fail with code -1, not time out and not
        // succeed.
        assertEquals("-1", hub.get("unknownStick"));
    }

    @Test
    @Order(1)
    void aPlugUnderTheStickLoadsBeforeAHostSyncHandlerIsSetAndItsTimerReachesOneOnceSet() {
        assertEquals("done", hub.get("plugLoad"));
        // The timer's command must reach the sync handler once, with the stick's eid and the
        // plug's eid as its second and third arguments.
        assertEquals(hub.get("addedEid") + " " + hub.get("plugEid"), hub.get("timerCmds"));
    }

    @Test
    @Order(4)
    void aSharingCodeSignInAskedOnTheHostReachesTheAuthenRequestListener() {
        // The keyword and sender given to host.requestAuthen must reach the listener unchanged,
        // and the host gets true back.
        assertEquals("5A1B2C3D phone-1", hub.get("authen"));
        assertEquals("true", hub.get("authenAnswer"));
    }

    public static void main(String[] args) {
        try {
            hubApp();
            // The exit code is what runHub checks, and System.exit ends the JVM even while SDK
            // threads are still running.
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    /** The hub app: its first start, then the host-device jobs and events. */
    private static void hubApp() throws Exception {
        HostDevice host = new HostDevice(HOST_UUID, HOST_MAC);
        // Set before SdkFixture.start because host mode is read once, when the service starts.
        IoTServiceDevice.setDevIoT(host);
        StandInCloud cloud = SdkFixture.start();
        String user = cloud.addUser(SdkFixture.COUNTRY, SdkFixture.PHONE, SdkFixture.PASSWORD);
        // Old is created and deleted before sign-in, so its deletion predates the first full sync.
        // firstCheck later reports whether an EGD event for it came anyway.
        String old = cloud.addEntity(user, "group", "{\"label\":\"Old\"}").get("uuid").getAsString();
        cloud.deleteEntity(user, "group", old);
        String garage = cloud.addEntity(user, "group", "{\"label\":\"Garage\"}").get("uuid").getAsString();
        String hall = cloud.addEntity(user, "group", "{\"label\":\"Hall\"}").get("uuid").getAsString();
        long created = System.currentTimeMillis();
        SdkFixture.signIn(false); // the check after the first connect comes after the drop below
        // Registered before the drop, so it records the events of the check that follows the
        // reconnect.
        EventsSyncJobsTest.Events events = EventsSyncJobsTest.Events.register(null);
        // the connection drops right after it came up; meanwhile another client renames one group (more than 2 s after
        // the row the full sync stored) and deletes another
        cloud.dropMqttClient(StandInCloud.PARTNER_ID + "_" + SdkFixture.APP_KEY);
        // Sleeps until 2.1 s after created, putting the rename more than 2 s past the rows the
        // full sync stored. If sign-in already took longer, Math.max turns the wait into 0, since
        // Thread.sleep rejects negative values.
        Thread.sleep(Math.max(0, created + 2100 - System.currentTimeMillis()));
        cloud.updateEntity(user, "group", garage, "{\"label\":\"Workshop\"}");
        cloud.deleteEntity(user, "group", hall);

        CompletableFuture<IoTLocation> home = new CompletableFuture<>();
        SmartSdk.locationHandler().createLocation("Hub home", "", request(home));
        // The app location must be set before the stick is added, since the added device is
        // expected in this location.
        SmartSdk.setAppLocation(SdkFixture.await(home).getUuid());
        report("home", SmartSdk.getAppLocation());
        report("deviceId", SmartSdk.hostDeviceHandler().getDeviceId());

        List<String> a = new CopyOnWriteArrayList<>(), b = new CopyOnWriteArrayList<>();
        LocalDeviceEventCallback ca = recorder(a), cb;
        // Draws new recorders for b until its id differs from a's, so the two registrations are
        // distinct by id.
        do cb = recorder(b); while (cb.getId().equals(ca.getId()));
        SmartSdk.registerHostDeviceEventCallback(ca);
        SmartSdk.registerHostDeviceEventCallback(cb);
        SmartSdk.hostDeviceHandler().checkHostStatus();
        host.plugZigbeeStick(STICK, "ZBSTICK01", "Zigbee stick");
        SmartSdk.hostDeviceHandler().checkHostStatus();
        SmartSdk.unregisterHostDeviceEventCallback(cb);
        SmartSdk.hostDeviceHandler().checkHostStatus();
        report("eventsA", String.join("|", a));
        report("eventsB", String.join("|", b));

        CompletableFuture<IoTDevice> added = new CompletableFuture<>();
        SmartSdk.hostDeviceHandler().requestAddZbExternalDevice(STICK, request(added));
        IoTDevice d = SdkFixture.await(added);
        report("added", d.getMac() + "|" + d.getLabel() + "|" + d.getLocationId());
        report("addedUuid", d.getUuid());
        report("addedEid", String.valueOf(d.getEid()));
        JsonObject row = cloud.getEntity(user, "device", d.getUuid());
        report("cloudRow", String.join("|", row.get("mac").getAsString(), row.get("label").getAsString(),
                row.get("locationId").getAsString(), row.get("uuid").getAsString(), row.get("eid").getAsString()));
        report("hostTold", String.join("|", host.told));
        CompletableFuture<IoTDevice> unknown = new CompletableFuture<>();
        SmartSdk.hostDeviceHandler().requestAddZbExternalDevice("00124b00ffffffff", request(unknown)); // no stick of the host
        // If no answer comes within 5 s, completeOnTimeout fills in null and the report reads "no
        // failure". A SdkFixture.Failure reports its code. Any other exception also reads "no
        // failure".
        report("unknownStick", unknown.completeOnTimeout(null, 5, TimeUnit.SECONDS)
                .handle((dev, e) -> e instanceof SdkFixture.Failure f ? String.valueOf(f.code) : "no failure").get());

        List<String> authen = new CopyOnWriteArrayList<>();
        SmartSdk.registerAuthenRequestListener((keyword, sender) -> authen.add(keyword + " " + sender));
        report("authenAnswer", String.valueOf(host.requestAuthen("5A1B2C3D", "phone-1")));
        report("authen", String.join("|", authen));

        // Both awaits must pass before the group cache is read, so firstCheck sees the result of
        // the check after the reconnect.
        events.await("EGD " + hall);
        events.await("synced 2");
        report("firstCheck", SmartSdk.groupHandler().get(garage).getLabel() + "|" + SmartSdk.groupHandler().get(hall)
                + "|" + events.got.contains("EGD " + old));

        // another client puts a plug under the stick and a timer of it; a host app keeps a sync handler of its own
        JsonObject plug = cloud.addEntity(user, "device", "{\"label\":\"Stick plug\",\"mac\":\"00124b0024c8e1b8\",\"rootUuid\":\""
                + d.getUuid() + "\",\"productInfos\":[1,3,0],\"elementIds\":[1]}");
        report("plugEid", plug.get("eid").getAsString());
        // The timer is a smart of type 1 owned by the plug. Its schedule, with ownerType 11,
        // carries the timer's smid and a command for element 1.
        JsonObject timer = cloud.addEntity(user, "smart", "{\"label\":\"Plug timer\",\"type\":1,\"ownerId\":\""
                + plug.get("uuid").getAsString() + "\"}");
        String schedule = cloud.addEntity(user, "schedule", "{\"ownerId\":\"" + timer.get("uuid").getAsString() + "\",\"ownerType\":11,"
                + "\"time\":480,\"weekdays\":[1],\"cmd\":{\"smid\":" + timer.get("smid") + ",\"cmds\":{\"1\":[1,1]}}}").get("uuid").getAsString();
        // A separate cloud session fetches the plug, timer and schedule records that the host app
        // is then given.
        CloudCoreApi session = SdkFixture.cloudSession();
        CompletableFuture<DeviceRecord> plugRecord = new CompletableFuture<>();
        CompletableFuture<SmartEntity> timerRecord = new CompletableFuture<>();
        CompletableFuture<SmartScheduleEntity> scheduleRecord = new CompletableFuture<>();
        session.syncDevice(plug.get("uuid").getAsString(), 0, SdkFixture.result(plugRecord));
        session.fetchSmart(timer.get("uuid").getAsString(), SdkFixture.result(timerRecord));
        session.syncScene(schedule, SdkFixture.result(scheduleRecord));
        // The timer record is awaited but not used, so its fetch has finished before the host app
        // is built and the schedule loaded.
        SdkFixture.await(timerRecord);
        DevIoTCallback hostApp = hostApp();
        try {
            // The plug is loaded while no sync handler is set. A RuntimeException is reported as
            // its text instead of ending the run.
            hostApp.loadRogoDevice(SdkFixture.await(plugRecord));
            report("plugLoad", "done");
        } catch (RuntimeException e) {
            report("plugLoad", e.toString());
        }
        List<String> cmds = new CopyOnWriteArrayList<>();
        // A dynamic proxy serves as the handler. It records the second and third arguments of each
        // syncSmartCmdData call and returns null from every method.
        hostApp.setDevIoTSyncDataHandler((IDevIoTSyncDataHandler) Proxy.newProxyInstance(HostDeviceJobsTest.class.getClassLoader(),
                new Class<?>[]{IDevIoTSyncDataHandler.class}, (proxy, method, args) -> {
                    if (method.getName().equals("syncSmartCmdData"))
                        cmds.add(args[1] + " " + args[2]);
                    return null;
                }));
        // Loading the schedule with the handler now set gives the call that timerCmds records.
        hostApp.loadSmartSchedule(SdkFixture.await(scheduleRecord));
        report("timerCmds", String.join("|", cmds));
    }

    /** The SDK's side of a host app that keeps a sync handler of its own. */
    private static DevIoTCallback hostApp() {
        // Every overridden callback is empty. The hub app only uses loadRogoDevice,
        // setDevIoTSyncDataHandler and loadSmartSchedule on this object.
        return new DevIoTCallback(new byte[16], null) {
            @Override
            public void requestAuthenBySharingCode(String key, String value, SuccessStatus status) {
            }

            @Override
            public void onRadioNwkStatus(boolean isUsb, int nwkType, int success) {
            }

            @Override
            public void onNewAccessoryUsbDevice(IoTAccessoryUsbDevice device) {
            }

            @Override
            public void onStateChange(int eidElement, int[] attrValues, boolean fromApi, boolean notify) {
            }
        };
    }

    private static void report(String key, String value) {
        // runHub keys only on the "HUB " prefix, so other output of the child, such as stack
        // traces, is ignored.
        System.out.println("HUB " + key + "=" + value);
    }

    private static LocalDeviceEventCallback recorder(List<String> got) {
        // Appends each event as a short text to the given list, in the order the calls arrive. The
        // caller joins the list with '|'.
        return new LocalDeviceEventCallback() {
            @Override
            public void onMeshReady(boolean success) {
                got.add("mesh " + success);
            }

            @Override
            public void onZigbeeReady(boolean success) {
                got.add("zigbee " + success);
            }

            @Override
            public void onMatterReady(boolean success) {
                got.add("matter " + success);
            }

            @Override
            public void onNewZbExternalDevice(String deviceEui64) {
                got.add("new " + deviceEui64);
            }

            @Override
            public void onLocalDeviceAuthenticated() {
                got.add("authenticated");
            }
        };
    }
}
