package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.IoTCliHandler;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.utils.ByteBuilderUtil;
import rogo.iot.module.utils.ByteUtil;
import standin.ControlFrames;
import standin.DeviceHub;
import standin.StandInCloud;

/** Byte commands the CLI module hands to the service through the platform's CLI handler. */
class CliJobsTest {
    /** A command as RogoCliManager reads it: the command byte, an id (hex, u16 length), shorts (u16 byte length), then
     *  for 1 more shorts, for 2 and 3 a short. */
    static byte[] command(int cmd, String id, int[] shorts, int[] more, int code) {
        ByteBuilderUtil b = new ByteBuilderUtil(64);
        b.addByte((byte) cmd);
        b.addHexWithShortSize(id, true);
        for (int[] list : cmd == 1 ? new int[][]{shorts, more} : cmd == 6 ? new int[0][] : new int[][]{shorts}) {
            b.addShort(list.length * 2);
            for (int s : list)
                b.addShort(s);
        }
        if (cmd == 2 || cmd == 3)
            b.addShort(code);
        return b.build();
    }

    /** A device on the broker that only listens: "topic header" (the first five bytes, hex) of each frame on a filter. */
    static BlockingQueue<String> listen(StandInCloud cloud, String filter) throws Exception {
        MqttClient c = DeviceHub.brokerClient(cloud, "cli-listener", "cli-listener");
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        c.subscribe(filter, (topic, m) -> seen.add(topic.substring(topic.indexOf("/loc/")) + " "
                + ByteUtil.bytesToHex(Arrays.copyOf(m.getPayload(), 5))));
        return seen;
    }

    @Test
    void commandsSetDeviceStatesControlAGroupOrTheLocationAndRunScenes() throws Exception {
        DeviceHub hub = Devices.gateway();
        IoTDevice light = Devices.zigbeeLight();
        ControlFrames.on(hub);
        StandInCloud cloud = SdkFixture.cloud;
        String loc = hub.getLocationId();
        BlockingQueue<String> seen = listen(cloud, hub.getUserId() + "/RG/loc/" + loc + "/+/cmd");

        // 1: element 1 of the light to [attr 1: 1]; 3: [attr 1: 0] to every device of the location
        assertTrue(IoTCliHandler.dispatchAppCommand(command(1, light.getUuid(), new int[]{1}, new int[]{1, 1}, 0)));
        SdkFixture.waitFor(() -> Arrays.equals(new int[]{1, 1}, hub.getSubDevice(light.getEid()).getState(1, 1)));
        assertTrue(SmartSdk.stateHandler().getObjState(light.getUuid()).isOn(1));
        assertTrue(IoTCliHandler.dispatchAppCommand(command(3, light.getUuid(), new int[]{1, 0}, null, 4)));
        SdkFixture.waitFor(() -> Arrays.equals(new int[]{1, 0}, hub.getSubDevice(light.getEid()).getState(1, 1)));
        SdkFixture.waitFor(() -> !SmartSdk.stateHandler().getObjState(light.getUuid()).isOn(1)); // from the light's report
        assertEquals("/loc/" + loc + "/49152/cmd 0901000400", seen.poll(5, TimeUnit.SECONDS));

        // 2: the code to a group's address
        String room = EventsSyncJobsTest.createGroup("Den").getUuid();
        int address = cloud.getEntity(hub.getUserId(), "group", room).get("elementId").getAsInt();
        assertTrue(IoTCliHandler.dispatchAppCommand(command(2, room, new int[0], null, 5)));
        assertEquals("/loc/" + loc + "/" + address + "/cmd 0901000500", seen.poll(5, TimeUnit.SECONDS));

        // 6: runs a scene (10/11/1 to the whole location); one not in the local store is refused
        String scene = cloud.addEntity(hub.getUserId(), "smart", "{\"label\":\"Night\",\"type\":0,\"locId\":\"" + loc + "\"}")
                .get("uuid").getAsString();
        assertFalse(IoTCliHandler.dispatchAppCommand(command(6, "00ff", null, null, 0)));
        SdkFixture.waitFor(() -> IoTCliHandler.dispatchAppCommand(command(6, scene, null, null, 0)));
        assertTrue(seen.poll(5, TimeUnit.SECONDS).startsWith("/loc/" + loc + "/49152/cmd 0a0b01"));
    }
}
