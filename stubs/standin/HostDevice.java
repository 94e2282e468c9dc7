// Stands in for the host device the SDK runs inside (device mode): a hub with a BLE mesh radio and a USB port for Zigbee sticks.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.entity.IoTDeviceSpecs;
import rogo.iot.module.platform.entity.IoTRadioNwkProxyUsb;
import rogo.iot.module.platform.entity.IoTUsbInfo;
import rogo.iot.module.platform.localnwk.callback.IoTMDnsDiscoveryCallback;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.platform.service.IoTServiceDeviceApp;
import rogo.iot.module.rogocore.basesdk.define.IoTUsbId;

/**
 * Installed with {@code IoTServiceDevice.setDevIoT(...)} before the SDK starts (the service reads it once, at its start).
 * Its built-in BLE mesh radio is always up; its Zigbee network is up while a Zigbee stick is plugged ({@link #plugZigbeeStick}).
 * To the SDK (the {@link IoTServiceDeviceApp} it was given) it reports: on {@link #checkDeviceStatus()} the status of each
 * radio network (mesh: type 1, built in; Zigbee: type 3, over USB); a plugged stick as a USB accessory proxying radio
 * network 3; a sharing-code sign-in asked on the hub ({@link #requestAuthen}). The stick's specification (what
 * {@link #getExtDeviceSpecInfo} gives for its mac) is its USB descriptor; a stick the SDK added to the cloud
 * ({@link #onExtDeviceAdded}) becomes a device of the hub's own radio ({@link #hasEidDevice}).
 */
public class HostDevice extends IoTServiceDevice {
    public static final int MESH = 1, ZIGBEE = 3;

    private final String uuid, mac;
    private IoTServiceDeviceApp app;
    private final Map<String, JsonObject> sticks = new ConcurrentHashMap<>();
    private final Set<Integer> eids = ConcurrentHashMap.newKeySet();
    /** What the SDK told the hub: "added mac uuid eid success", "control eid [states]", "smart id". */
    public final List<String> told = new CopyOnWriteArrayList<>();

    public HostDevice(String uuid, String mac) {
        this.uuid = uuid;
        this.mac = mac;
    }

    /** Plugs a Zigbee USB stick and announces it to the SDK. */
    public void plugZigbeeStick(String stickMac, String productId, String label) {
        JsonObject specs = new JsonObject();
        specs.addProperty("mac", stickMac);
        specs.addProperty("productId", productId);
        specs.addProperty("defaultLabel", label);
        specs.addProperty("protocol", ZIGBEE);
        specs.addProperty("fwCode", 0x0102);
        specs.add("features", new Gson().toJsonTree(new int[]{1}));
        sticks.put(stickMac, specs);
        IoTRadioNwkProxyUsb proxy = new IoTRadioNwkProxyUsb();
        proxy.setRadioNwkType(ZIGBEE);
        IoTAccessoryUsbDevice usb = new IoTAccessoryUsbDevice();
        usb.setMac(stickMac);
        usb.setProductId(productId);
        usb.setType(2);
        usb.setUsbInfo(new IoTUsbInfo(sticks.size(), IoTUsbId.SILABS_CP2102, IoTUsbId.VENDOR_SILABS, label));
        usb.setRadioNwkProxyUsbs(new IoTRadioNwkProxyUsb[]{proxy});
        app.onNewAccessoryUsbDevice(usb);
    }

    /** A user asks on the hub to sign in with a sharing code; returns what the SDK answered. */
    public boolean requestAuthen(String code, String senderDeviceId) {
        boolean[] ok = new boolean[1];
        app.requestAuthenBySharingCode(code, senderDeviceId, status -> ok[0] = status);
        return ok[0];
    }

    @Override
    public void setDeviceApp(IoTServiceDeviceApp deviceApp) {
        app = deviceApp;
    }

    @Override
    public void registerMdnsDiscoveryCallback(IoTMDnsDiscoveryCallback callback) {
        // the hub announces no LAN services of others
    }

    @Override
    public void startService() {
    }

    @Override
    public void startService(String uuid, String locationId, String groupId, int eid, String label, String partnerId,
                             String endpoint, String meshUuid, String[] netKeys, String[] appKeys, SuccessStatus status) {
        status.onStatus(true);
    }

    @Override
    public void signOut() {
        eids.clear();
    }

    @Override
    public String getLocalDevMac() {
        return mac;
    }

    @Override
    public String getLocalDevUuid() {
        return uuid;
    }

    @Override
    public String getDeviceMacExt(int num) {
        return mac + String.format("%02x", num);
    }

    @Override
    public boolean hasEidDevice(int eid) {
        return eids.contains(eid);
    }

    @Override
    public DeviceConfiguration getDeviceConfiguration() {
        return () -> 0x80;
    }

    @Override
    public void controlDevice(int eid, int nwkAddr, int[] elements, int[] states) {
        told.add("control " + eid + " " + Arrays.toString(states));
    }

    @Override
    public void controlGroup(int groupAddr, int[] states, int controlCode) {
    }

    @Override
    public void controlLocation(int[] states, int controlCode) {
    }

    @Override
    public void unloadSmartSchedule(String uuid, int smartId) {
    }

    @Override
    public void activeSmart(int smartId, String accountId, SuccessStatus status) {
        told.add("smart " + smartId);
    }

    @Override
    public void checkDeviceStatus() {
        app.onRadioNwkStatus(false, MESH, 1);
        app.onRadioNwkStatus(true, ZIGBEE, sticks.isEmpty() ? 0 : 1);
    }

    @Override
    public IoTDeviceSpecs getExtDeviceSpecInfo(String extDeviceId) {
        JsonObject specs = sticks.get(extDeviceId);
        return specs != null ? new Gson().fromJson(specs, IoTDeviceSpecs.class) : null;
    }

    @Override
    public void onExtDeviceAdded(String mac, String uuid, int eid, boolean success) {
        if (success && sticks.containsKey(mac))
            eids.add(eid);
        told.add("added " + mac + " " + uuid + " " + eid + " " + success);
    }
}
