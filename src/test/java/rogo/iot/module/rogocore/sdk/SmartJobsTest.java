/*
 * Tests the smart feature handler end to end: each test creates smarts, binds commands, schedules,
 * triggers or feature templates, and then checks that the handler's local lists, the cloud's
 * stored entities and the frames held by the gateway agree. The gateway, light, frame view and
 * handler are static and set up once in devices(), so every test works on fresh smarts of its own
 * and shares handler state with the others. Calls block through call, ok and failure; failure
 * returns the "code message" text that a refused call reports.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rogo.iot.module.rogocore.sdk.SdkFixture.call;
import static rogo.iot.module.rogocore.sdk.SdkFixture.cloud;
import static rogo.iot.module.rogocore.sdk.SdkFixture.waitFor;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTReverseOnOff;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmart;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartCmd;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartNotification;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartSchedule;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartStairSwitch;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartTrigger;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTTargetCmd;
import rogo.iot.module.rogocore.sdk.handler.SmartFeatureHandler;
import standin.DeviceHub;
import standin.SmartFrames;

/** Smarts, their device commands, schedules, triggers and templates, through SmartSdk against the stand-in
 *  cloud and the gateway holding the Zigbee light (smart frames: {@link SmartFrames}). */
class SmartJobsTest {
    /**
     * Owner id given to every smart created here; getSmartByOwner filters on it.
     */
    private static final String OWNER = "owner-smarts";
    private static DeviceHub hub;
    private static IoTDevice light;
    private static SmartFrames frames;
    private static SmartFeatureHandler smarts;

    @BeforeAll
    static void devices() throws Exception {
        hub = Devices.gateway();
        light = Devices.zigbeeLight();
        // Gateway frames are keyed by the numeric smid that the cloud assigns (see smid()), not by
        // the smart's uuid.
        frames = SmartFrames.on(hub);
        smarts = SmartSdk.smartFeatureHandler();
    }

    // ---- smarts ----

    @Test
    void sceneIsCreatedRenamedListedAndDeleted() throws Exception {
        // Scenes are created with type 0, so getSmartByType(0) must list this one.
        IoTSmart scene = call(cb -> smarts.createSmartScene("Evening", 0, OWNER, cb));
        assertEquals(0, scene.getType());
        assertTrue(smarts.getSmartByType(0).stream().anyMatch(s -> s.getUuid().equals(scene.getUuid())));
        assertTrue(smarts.getSmartByOwner(OWNER).stream().anyMatch(s -> s.getUuid().equals(scene.getUuid())));

        ok(cb -> smarts.setSmartLabel(scene.getUuid(), "Night", cb));
        // The rename is read back from the cloud's "smart" entity under the gateway's user id, not
        // from the local copy.
        assertEquals("Night", cloud.getEntity(hub.getUserId(), "smart", scene.getUuid()).get("label").getAsString());

        // The explicit type witness lets the Boolean answer unbox for assertTrue.
        assertTrue(SdkFixture.<Boolean>call(cb -> smarts.delete(scene.getUuid(), cb)));
        assertNull(smarts.get(scene.getUuid()));
        assertNull(cloud.getEntity(hub.getUserId(), "smart", scene.getUuid()));
    }

    @Test
    void activatingASceneSetsItsBoundCommandOnTheDevice() throws Exception {
        IoTSmart scene = call(cb -> smarts.createSmartScene("Reading", 0, OWNER, cb));
        // cmds(1, 28, 417) maps element 1 to a target command with state {28, 417}; the gateway
        // stores it under (smid, light eid, element 1) as that same array.
        IoTSmartCmd cmd = call(cb -> smarts.bindDeviceSmartCmd(scene.getUuid(), light.getUuid(), cmds(1, 28, 417), cb));
        assertEquals(cmd.getUuid(), smarts.getDeviceSmartCmd(scene.getUuid(), light.getUuid()).getUuid());
        assertArrayEquals(new int[]{28, 417}, frames.getCmd(smid(scene), light.getEid(), 1));

        // activeSmart takes no callback, so the test polls the state handler until dim reaches 417
        // and then checks element 1, attribute 28 on the gateway's sub-device.
        smarts.activeSmart(scene.getUuid());
        waitFor(() -> SmartSdk.stateHandler().getObjState(light.getUuid()).getDim() == 417);
        assertArrayEquals(new int[]{28, 417}, hub.getSubDevice(light.getEid()).getState(1, 28));
    }

    @Test
    void checkSyncMakesTheDeviceDropACommandTheCloudNoLongerHas() throws Exception {
        IoTSmart scene = call(cb -> smarts.createSmartScene("Stale", 0, OWNER, cb));
        IoTSmartCmd cmd = call(cb -> smarts.bindDeviceSmartCmd(scene.getUuid(), light.getUuid(), cmds(1, 1, 1), cb));
        // Removing the command straight from the cloud empties the handler's list on its own
        // (hence waitFor), but the gateway keeps the frame until a sync check.
        cloud.deleteEntity(hub.getUserId(), "smartcmd", cmd.getUuid()); // another client removed it
        waitFor(() -> smarts.getSmartCmds(scene.getUuid()).isEmpty());

        // requestCheckSync has no callback, so the test polls until the gateway drops the frame
        // the cloud no longer has.
        smarts.requestCheckSync(scene.getUuid());
        waitFor(() -> frames.getCmd(smid(scene), light.getEid(), 1) == null);
    }

    // ---- device commands ----

    @Test
    void unboundCommandLeavesTheDeviceAndTheCloud() throws Exception {
        IoTSmart scene = call(cb -> smarts.createSmartScene("Off", 0, OWNER, cb));
        IoTSmartCmd cmd = call(cb -> smarts.bindDeviceSmartCmd(scene.getUuid(), light.getUuid(), cmds(1, 1, 0), cb));

        // The assertions run right after ok, so unbinding has already cleared the gateway, the
        // local list and the cloud when the callback fires.
        ok(cb -> smarts.unboundSmartCmd(cmd.getUuid(), cb));
        assertNull(frames.getCmd(smid(scene), light.getEid(), 1));
        assertTrue(smarts.getSmartCmds(scene.getUuid()).isEmpty());
        assertNull(cloud.getEntity(hub.getUserId(), "smartcmd", cmd.getUuid()));
    }

    @Test
    void commandTheDeviceRefusesIsNotKept() throws Exception {
        IoTSmart scene = call(cb -> smarts.createSmartScene("Nowhere", 0, OWNER, cb));
        // The light has no element 5, so the device refuses, and the command must then exist
        // neither locally nor in the cloud.
        failure(cb -> smarts.bindDeviceSmartCmd(scene.getUuid(), light.getUuid(), cmds(5, 1, 1), cb)); // no element 5
        assertTrue(smarts.getSmartCmds(scene.getUuid()).isEmpty());
        // Indirect check: no stored smartcmd mentions the scene's uuid.
        assertFalse(cloud.getEntities(hub.getUserId(), "smartcmd").toString().contains(scene.getUuid()));
    }

    // ---- schedules ----

    @Test
    void scheduleIsBoundReboundAndUnboundOnTheHub() throws Exception {
        IoTSmart smart = call(cb -> smarts.createSmartSchedule("Morning", OWNER, cb));
        // appTime is minutes since local midnight (480 = 08:00), with weekdays 1 and 3.
        IoTSmartSchedule schedule = call(cb -> smarts.bindSmartSchedule(smart.getUuid(), 480, new int[]{1, 3}, cb));
        waitFor(() -> frames.getSchedule(schedule.getUuid()) != null);
        // The frame is [smid, then time + weekday × 1440 for each weekday]: 480 + 1440 = 1920 and
        // 480 + 3 × 1440 = 4800.
        assertArrayEquals(new int[]{smid(smart), 480 + 1440, 480 + 3 * 1440}, frames.getSchedule(schedule.getUuid()));
        // Lookups take hour and minute, so (8, 0) means 480.
        assertEquals(smart.getUuid(), smarts.findSmartByTime(8, 0, new int[]{1, 3}).getUuid());
        assertEquals(schedule.getUuid(), smarts.findSmartScheduleByTime(8, 0, new int[]{1, 3}).getUuid());

        // Rebinding to 500 (08:20) on weekday 5 gives the entry 500 + 7200 = 7700, after which the
        // old 08:00 lookups find nothing.
        ok(cb -> smarts.reboundSmartSchedule(smart.getUuid(), schedule.getUuid(), 500, new int[]{5}, cb));
        waitFor(() -> frames.getSchedule(schedule.getUuid())[1] == 500 + 5 * 1440);
        assertEquals(500, smarts.getSmartScheduleItem(schedule.getUuid()).getAppTime());
        assertNull(smarts.findSmartByTime(8, 0, new int[]{1, 3}));
        assertNull(smarts.findSmartScheduleByTime(8, 0, new int[]{1, 3}));

        // The gateway drops the schedule frame asynchronously, hence the waitFor, while the local
        // list is empty by the time the callback fires.
        ok(cb -> smarts.unboundSmartSchedule(schedule.getUuid(), cb));
        waitFor(() -> frames.getSchedule(schedule.getUuid()) == null);
        assertTrue(smarts.getSmartSchedule(smart.getUuid()).isEmpty());
    }

    @Test
    void deviceScheduleGivesTheDeviceItsCommandsAndGoesWithItsSmart() throws Exception {
        HashMap<Integer, int[]> on = new HashMap<>(Map.of(1, new int[]{1, 1}));
        // One call creates a smart of its own (the schedule's ownerId), binds element 1 → {1, 1}
        // on the light and schedules it for 06:30.
        IoTSmartSchedule schedule = call(cb -> smarts.createSmartDeviceSchedule("Wake", light.getUuid(), 6, 30, new int[]{0, 6}, on, cb));
        int smid = smid(smarts.get(schedule.getOwnerId()));
        assertArrayEquals(new int[]{1, 1}, frames.getCmd(smid, light.getEid(), 1));
        waitFor(() -> frames.getSchedule(schedule.getUuid()) != null);
        // 06:30 is 390; weekday 0 gives 390 and weekday 6 gives 390 + 8640 = 9030.
        assertArrayEquals(new int[]{smid, 390, 390 + 6 * 1440}, frames.getSchedule(schedule.getUuid()));

        // Unbinding a device schedule deletes its smart as well; the gateway clears the schedule
        // and the command frames later.
        ok(cb -> smarts.unboundSmartDeviceSchedule(schedule.getUuid(), cb));
        assertNull(smarts.get(schedule.getOwnerId()));
        waitFor(() -> frames.getSchedule(schedule.getUuid()) == null && frames.getCmd(smid, light.getEid(), 1) == null);
    }

    @Test
    void scheduleTimeIsTakenByTheSameAppTimeOfTheSmartInAZoneWestOfUtc() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // The default zone drives the UTC conversion in IoTSmartSchedule; it is restored in
        // finally so that other tests in the JVM see the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        try {
            IoTSmart smart = call(cb -> smarts.createSmartSchedule("Late", OWNER, cb));
            ok(cb -> smarts.bindSmartSchedule(smart.getUuid(), 22 * 60 + 30, new int[]{1}, cb));
            // Same smart, same 22:30 (1350) on another weekday: the clash is judged by app time
            // within one smart, whatever the day.
            assertEquals("-1 time already on another schedule",
                    failure(cb -> smarts.bindSmartSchedule(smart.getUuid(), 22 * 60 + 30, new int[]{2}, cb)));
            // One minute later (1351) is accepted.
            ok(cb -> smarts.bindSmartSchedule(smart.getUuid(), 22 * 60 + 31, new int[]{2}, cb));
            IoTSmart other = call(cb -> smarts.createSmartSchedule("Late too", OWNER, cb));
            // A different smart may reuse 22:30, so the rule holds per smart.
            ok(cb -> smarts.bindSmartSchedule(other.getUuid(), 22 * 60 + 30, new int[]{1}, cb));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    // ---- triggers and templates ----

    @Test
    void triggerIsBoundToItsDeviceAndUnbound() throws Exception {
        IoTSmart auto = call(cb -> smarts.createSmartAutomation("Follow", 0, null, OWNER, cb));
        IoTSmartTrigger bound = call(cb -> smarts.bindSmartTrigger(trigger(auto, 0, light.getUuid(), 1, new int[]{1, 1}), cb));
        // The trigger frame is read by (smid, trigger index 0) and embeds the light's eid at index
        // 4, element 1, condition 1 and the cfm returned by the bind.
        assertArrayEquals(new int[]{0, smid(auto), 2, 0, light.getEid(), 1, 1, bound.getCfm()}, frames.getTrigger(smid(auto), 0));

        ok(cb -> smarts.unboundSmartTrigger(bound.getUuid(), cb));
        assertNull(frames.getTrigger(smid(auto), 0));
        assertTrue(smarts.getSmartTriggers(auto.getUuid()).isEmpty());
        assertNull(cloud.getEntity(hub.getUserId(), "smarttrigger", bound.getUuid()));
        // A second unbind fails because the cloud record is already gone.
        assertEquals("-1 not found smart trigger in database", failure(cb -> smarts.unboundSmartTrigger(bound.getUuid(), cb)));
    }

    @Test
    void triggerInputIsValidatedBeforeItIsBound() throws Exception {
        IoTSmart auto = call(cb -> smarts.createSmartAutomation("Rules", 0, null, OWNER, cb));
        // Each case is rejected: an empty value, condition 0, and condition -1, whose message
        // quotes the condition.
        assertEquals("-1 trigger input is not correct", failure(cb -> smarts.bindSmartTrigger(trigger(auto, 0, light.getUuid(), 1, new int[0]), cb)));
        assertEquals("-1 trigger input is not correct", failure(cb -> smarts.bindSmartTrigger(trigger(auto, 0, light.getUuid(), 0, new int[]{1, 1}), cb)));
        assertEquals("-1 condition -1 is not valid", failure(cb -> smarts.bindSmartTrigger(trigger(auto, 0, light.getUuid(), -1, new int[]{1, 1}), cb)));
        // An ext condition on the same element with an opposite value is also refused as incorrect
        // input.
        IoTSmartTrigger sameAttr = trigger(auto, 0, light.getUuid(), 1, new int[]{1, 1});
        sameAttr.setElmExt(1);
        sameAttr.setConditionExt(1);
        sameAttr.setValueExt(new int[]{1, 0});
        assertEquals("-1 trigger input is not correct", failure(cb -> smarts.bindSmartTrigger(sameAttr, cb)));

        // Once one trigger of this automation is on the light, a second one (type 1) on the same
        // device is refused.
        ok(cb -> smarts.bindSmartTrigger(trigger(auto, 0, light.getUuid(), 1, new int[]{1, 1}), cb));
        assertEquals("-1 does not allow bind 2 triggers on same device",
                failure(cb -> smarts.bindSmartTrigger(trigger(auto, 1, light.getUuid(), 1, new int[]{1, 0}), cb)));
        // A type 2 smart from createSmart refuses plain triggers.
        IoTSmart template = call(cb -> smarts.createSmart("Template", 2, 65, OWNER, cb));
        assertEquals("-1 This smart does not allow bind trigger",
                failure(cb -> smarts.bindSmartTrigger(trigger(template, 0, light.getUuid(), 1, new int[]{1, 1}), cb)));
    }

    @Test
    void notificationTemplateBindsOnePerDeviceElement() throws Exception {
        IoTSmart smart = call(cb -> smarts.createSmart("Notify", 2, 65, OWNER, cb));
        // The notification keeps its minTime of 30, and the gateway trigger 0 carries the light's
        // eid at index 4.
        IoTSmartNotification bound = call(cb -> smarts.bindSmartFeatureNotification(notification(smart, 30), cb));
        assertEquals(30, bound.getMinTime());
        assertEquals(light.getEid(), frames.getTrigger(smid(smart), 0)[4]);
        assertTrue(smarts.getSmartFeaturesNotifications(light.getUuid()).stream().anyMatch(n -> n.getSmartId().equals(smart.getUuid())));

        IoTSmart second = call(cb -> smarts.createSmart("Notify twice", 2, 65, OWNER, cb));
        // A second notification smart on the same device element is rejected.
        assertEquals("-1 input for smart notification not valid", failure(cb -> smarts.bindSmartFeatureNotification(notification(second, 10), cb)));
        // Deleted so that the shared handler carries no notification on the light's element 1 into
        // other tests.
        ok(cb -> smarts.delete(smart.getUuid(), cb));
    }

    @Test
    void stairSwitchBindsAnOwnerAndAnExtTrigger() throws Exception {
        IoTSmart smart = call(cb -> smarts.createSmart("Stairs", 2, 64, OWNER, cb));
        // The owner side (light, element 1) becomes trigger 0 and the ext side (gateway, element
        // 1) becomes trigger 1.
        IoTSmartStairSwitch bound = call(cb -> smarts.bindSmartFeatureStairSwitch(stairSwitch(smart, 1), cb));
        assertEquals(light.getUuid(), bound.getDevIdOwner());
        assertEquals(hub.getUuid(), bound.getDevIdExt());
        assertEquals(light.getEid(), frames.getTrigger(smid(smart), 0)[4]);
        assertEquals(hub.getEid(), frames.getTrigger(smid(smart), 1)[4]);
    }

    @Test
    void stairSwitchIsBoundToAStairSwitchSmartOnly() throws Exception {
        IoTSmart notify = call(cb -> smarts.createSmart("Not stairs", 2, 65, OWNER, cb));
        IoTSmartStairSwitch s = stairSwitch(notify, 6);
        s.setElmOwner(6);
        // A type 2 smart made with 65 refuses a stair switch; this refusal carries code 0, not -1.
        assertEquals("0 This smart does not allow bind stair switch", failure(cb -> smarts.bindSmartFeatureStairSwitch(s, cb)));
    }

    @Test
    void reverseOnOffRulesOfAnElementMayNotOverlapInTime() throws Exception {
        IoTSmart on = call(cb -> smarts.createSmart("Back on", 2, 70, OWNER, cb));
        // timeJob {480, 600} is 08:00–10:00 for element 1 turning back on.
        ok(cb -> smarts.bindSmartFeatureReverseOnOff(reverse(on, 1, new int[]{480, 600}), cb));
        IoTSmart off = call(cb -> smarts.createSmart("Back off", 2, 70, OWNER, cb));
        // 07:00–11:00 overlaps 08:00–10:00 on the same element, and a null timeJob is also
        // refused.
        assertTrue(failure(cb -> smarts.bindSmartFeatureReverseOnOff(reverse(off, 0, new int[]{420, 660}), cb)).startsWith("-1 input for smart self reverse not valid"));
        assertTrue(failure(cb -> smarts.bindSmartFeatureReverseOnOff(reverse(off, 0, null), cb)).startsWith("-1 input for smart self reverse not valid"));
        // 11:00–12:00 starts after 10:00, so it is accepted.
        ok(cb -> smarts.bindSmartFeatureReverseOnOff(reverse(off, 0, new int[]{660, 720}), cb));
        ok(cb -> smarts.delete(on.getUuid(), cb));
        ok(cb -> smarts.delete(off.getUuid(), cb));
    }

    @Test
    void stairSwitchTheDeviceRefusesReportsFailure() throws Exception {
        IoTSmart smart = call(cb -> smarts.createSmart("Stairs nowhere", 2, 64, OWNER, cb));
        // The gateway has no element 5, so the ext trigger (index 1) must not be stored.
        failure(cb -> smarts.bindSmartFeatureStairSwitch(stairSwitch(smart, 5), cb)); // the hub has no element 5
        assertNull(frames.getTrigger(smid(smart), 1));
    }

    /**
     * Builds a mutable HashMap from Map.of, mapping one element to IoTTargetCmd(0, state).
     */
    private static HashMap<Integer, IoTTargetCmd> cmds(int elm, int... state) {
        return new HashMap<>(Map.of(elm, new IoTTargetCmd(0, state)));
    }

    /**
     * Element is fixed at 1; callers choose the type, condition and value.
     */
    private static IoTSmartTrigger trigger(IoTSmart smart, int type, String devId, int condition, int[] value) {
        IoTSmartTrigger t = new IoTSmartTrigger();
        t.setSmartId(smart.getUuid());
        t.setType(type);
        t.setDevId(devId);
        t.setElm(1);
        t.setCondition(condition);
        t.setValue(value);
        return t;
    }

    private static IoTSmartNotification notification(IoTSmart smart, int minTime) {
        IoTSmartNotification n = new IoTSmartNotification();
        n.setSmartId(smart.getUuid());
        n.setDevId(light.getUuid());
        n.setElm(1);
        n.setCondition(1);
        n.setValue(new int[]{1, 1});
        n.setMinTime(minTime);
        return n;
    }

    private static IoTReverseOnOff reverse(IoTSmart smart, int onOff, int[] timeJob) {
        IoTReverseOnOff r = new IoTReverseOnOff();
        r.setSmartId(smart.getUuid());
        r.setDevId(light.getUuid());
        r.setElm(1);
        r.setCondition(1);
        // Value {1, onOff} sets the attribute to 1 (on) or 0 (off); waiting time is fixed at 60.
        r.setValue(new int[]{1, onOff});
        r.setTimeJob(timeJob);
        r.setWaitingTime(60);
        return r;
    }

    private static IoTSmartStairSwitch stairSwitch(IoTSmart smart, int elmExt) {
        IoTSmartStairSwitch s = new IoTSmartStairSwitch();
        s.setSmartId(smart.getUuid());
        s.setDevIdOwner(light.getUuid());
        s.setElmOwner(1);
        s.setDevIdExt(hub.getUuid());
        s.setElmExt(elmExt);
        return s;
    }

    /** The smart's id on the devices, as the cloud gave it. */
    private static int smid(IoTSmart smart) {
        // Read from the "smid" field of the smart's cloud entity.
        return cloud.getEntity(hub.getUserId(), "smart", smart.getUuid()).get("smid").getAsInt();
    }

    /** Waits for a call to succeed, whatever it answers. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void ok(Consumer<RequestCallback> call) throws Exception {
        call((Consumer) call);
    }

    /** The "code message" a call fails with. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String failure(Consumer<RequestCallback> call) throws Exception {
        try {
            call((Consumer) call);
        } catch (ExecutionException e) {
            // call wraps a failed answer in ExecutionException, and the cause's message is the
            // "code message", such as "-1 trigger input is not correct".
            return e.getCause().getMessage();
        }
        // A call that succeeds where failure was expected fails the test.
        throw new AssertionError("no failure");
    }
}
