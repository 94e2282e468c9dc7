/*
 * Serves device queries and changes for the SDK device handler. Reads come from the local DAO,
 * where stored DeviceRecord rows are returned as IoTDevice. Writes go to the injected service or
 * its cloud session, and results reach the caller through its callback. Several cloud callbacks
 * answer with the locally stored copy, looked up by uuid, rather than the record the cloud
 * returned. The direct-connect pair shares mutable state: startWileDirectDevice fills the target
 * uuid, eid, checksum and callback, a BLE scan callback matches advertisements against them, and
 * stopWileDirectDevice clears the target and ends both the scan and the session.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.WileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTWileDirectDeviceStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.handler.DeviceHandler;
import rogo.iot.module.utils.ByteUtil;

public class DeviceHandlerImpl implements DeviceHandler {

    /**
     * Service that every write, firmware request and direct session goes through; it also supplies
     * the current location id and the account key.
     */
    private RogoSmartService manager;

    public DeviceHandlerImpl(RogoSmartService service) {
        super();
        this.manager = service;
    }

    @Override
    public void updateDeviceLabel(String devUuid, String label, HashMap<Integer, String> extraInfo, RequestCallback<IoTDevice> callback) {
        // The cloud reply only supplies the uuid; the device handed to the caller is re-read from
        // the local store by that uuid.
        manager.getCloudSession().updateDeviceInfo(devUuid, label, extraInfo, new ResultCallback<DeviceRecord>() {
            @Override
            public void onResult(DeviceRecord m) {
                callback.onSuccess(findDevice(m.getUuid()));
            }

            @Override
            public void onError(int code, String des) {
                ILogR.D("DeviceHandler", "updateDeviceLabel failure", des);
                callback.onFailure(code, des);
            }
        });
    }

    /**
     * Looks up one stored DeviceRecord by its uuid column and returns it as an IoTDevice; the read
     * methods use it, and so do the callbacks that answer after cloud writes.
     */
    public IoTDevice findDevice(String uuid) {
        return AppDao.getDao().getItem(DeviceRecord.class,IoTDevice.class, "uuid", uuid);
    }

    private final String logTag = "DeviceHandler";

    @Override
    public Collection<IoTDevice> getAll() {
        ILogR.D(logTag, "getAll", manager.getLocationId());
        // Scoped to the service's current location id, so the result changes when the location
        // does; getUserDevices has no such filter.
        return AppDao.getDao().getItems(DeviceRecord.class,IoTDevice.class, "locationId", manager.getLocationId());
    }

    @Override
    public Collection<IoTDevice> getUserDevices() {
        return AppDao.getDao().getAll(DeviceRecord.class,IoTDevice.class);
    }

    @Override
    public Collection<IoTDevice> getByGroup(String uuid) {
        ILogR.D(logTag, "getByGroup", uuid);
        return AppDao.getDao().getItems(DeviceRecord.class,IoTDevice.class, "groupId", uuid);
    }

    @Override
    public Collection<IoTDevice> getByControlable() {
        // Filters the location-scoped list from getAll, so devices from other locations are never
        // returned; a new list is built and the queried collection is left as it is.
        Collection<IoTDevice> devices = getAll();
        Collection<IoTDevice> dataIn = new ArrayList<>();
        Iterator<IoTDevice> iter = devices.iterator();
        while (iter.hasNext()) {
            IoTDevice dev = iter.next();
            if (dev.isControlable()) {
                dataIn.add(dev);
            }
        }
        return dataIn;
    }

    @Override
    public Collection<IoTDevice> getBySupportAutomation() {
        Collection<IoTDevice> devices = getAll();
        Collection<IoTDevice> dataIn = new ArrayList<>();
        Iterator<IoTDevice> iter = devices.iterator();
        while (iter.hasNext()) {
            IoTDevice dev = iter.next();
            // device types usable in automations
            switch (dev.getDevType()) {
                // A device whose type is in this list is included without looking at its features;
                // any other device is included only if one of its features is accepted by
                // hasAutomationType.
                case 3:
                case 4:
                case 21:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                    dataIn.add(dev);
                    break;
                default:
                    if (hasAutomationType(dev.getFeatures())) {
                        dataIn.add(dev);
                    }
            }
        }
        return dataIn;
    }

    /**
     * Returns true at the first matching feature id, and false for a null or empty array. Its list
     * holds every type from the device switch plus 37, so a device of another type that has
     * feature 37 is still counted.
     */
    private boolean hasAutomationType(int[] types) {
        if (types == null) {
            return false;
        }
        for (int type : types) {
            switch (type) {
                case 3:
                case 4:
                case 21:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 37:
                    return true;
                default:
            }
        }
        return false;
    }

    @Override
    public void delete(String deviceUuid, final RequestCallback<Boolean> callback) {
        // Success is reported as true; the deleted record itself is not passed on.
        manager.deleteDevice(deviceUuid, false, new RequestCallback<DeviceRecord>() {
            @Override
            public void onSuccess(DeviceRecord m) {
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(int code, String des) {
                callback.onFailure(code, des);
            }
        });
    }

    @Override
    public void forceDelete(String devUuid, RequestCallback<IoTDevice> callback) {
        manager.deleteDevice(devUuid, false, new RequestCallback<DeviceRecord>() {
            @Override
            public void onSuccess(DeviceRecord m) {
                // Unlike delete, success reaches the caller as a null device.
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(int code, String des) {
                callback.onFailure(code, des);
            }
        });
    }

    @Override
    public void deleteElementDevice(String rootDevUuid, int elementUuid, RequestCallback<IoTDevice> callback) {
        // The root is read from the local store; when it is absent, the method returns without a
        // request or a callback.
        DeviceRecord root=AppDao.getDao().getItem(DeviceRecord.class, "uuid", rootDevUuid);
        if(root!=null) {
          manager.removeElementDevice(root, elementUuid, new RequestCallback<DeviceRecord>() {
              @Override
              public void onSuccess(DeviceRecord m) {
                  callback.onSuccess(m);
              }

              @Override
              public void onFailure(int code, String des) {
                  callback.onFailure(code, des);
              }
          });
        }
    }

    @Override
    public void setDeviceGroup(String deviceUuid, String groupUuid, RequestCallback<IoTDevice> callback) {
        // Both records must exist locally; otherwise the caller gets failure code -1 at once.
        DeviceRecord devRecord = AppDao.getDao().getItem(DeviceRecord.class, "uuid", deviceUuid);
        GroupRecord groupRecord = AppDao.getDao().getItem(GroupRecord.class, "uuid", groupUuid);
        if (devRecord != null && groupRecord != null) {
            // these protocols are bound to the group by the local device handler
            switch (devRecord.getProtocolCtl()) {
                // Devices with these control protocols are moved by a cloud update of their group.
                // All others go through the service's bindGroup, which only reports a boolean, so
                // a failure there becomes code -1.
                case 4:
                case 5:
                case 33:
                case 239:
                case 240:
                case 241:
                    manager.getCloudSession().updateDeviceGroup(devRecord.getUuid(), groupRecord.getUuid(), new ResultCallback<DeviceRecord>() {
                        @Override
                        public void onResult(DeviceRecord m) {
                            callback.onSuccess(findDevice(m.getUuid()));
                        }

                        @Override
                        public void onError(int error, String reason) {
                            callback.onFailure(error, reason);
                        }
                    });
                    break;
                default:
                    manager.bindGroup(devRecord, groupRecord, new SuccessStatus() {
                        @Override
                        public void onStatus(boolean success) {
                            if (success) {
                                // The device is re-read after binding, so the caller receives the
                                // stored state.
                                callback.onSuccess(findDevice(devRecord.getUuid()));
                            } else {
                                callback.onFailure(-1, "failure");
                            }
                        }
                    });
                    break;
            }

        } else {
            callback.onFailure(-1, "not found thid device");
        }
    }

    @Override
    public Collection<IoTDevice> getSubDevices(String deviceUuid) {
        // Element devices are found by the rootUuid column holding the parent's uuid.
        return AppDao.getDao().getItems(DeviceRecord.class,IoTDevice.class,"rootUuid",deviceUuid);

    }

    @Override
    public void checkNewFirmVersion(String uuid, RequestCallback<Boolean> callback) {
        // Both firmware calls hand the caller's callback straight to the service, which reports
        // the result.
        manager.getFirmwareVersion(uuid, 0, callback);
    }

    @Override
    public void requestOta(String targetUuid, RequestCallback<Boolean> callback) {
        manager.checkFirmwareUpdate(targetUuid, callback);
    }

    @Override
    public void requestUploadTrackingLog(String devUuid, SuccessStatus status) {
        DeviceRecord devRecord = AppDao.getDao().getItem(DeviceRecord.class, "uuid", devUuid);
        if (devRecord != null) {
            // A return of -1 is reported as failure here; any other return leaves reporting to the
            // service through the same status.
            int result = manager.requestTrackingLog(devRecord, status);
            if (result == -1) {
                status.onStatus(false);
            }
        }
    }

    @Override
    public Collection<IoTDevice> getLinkedDevice(String rootUUid) {
        Collection<IoTDevice> linked = new ArrayList<>();
        DeviceRecord root = AppDao.getDao().getItem(DeviceRecord.class, "uuid", rootUUid);
        // A null at any level (root, extra info, id list) gives an empty list; ids with no stored
        // device are skipped, so the result can be shorter than the stored id list.
        if (root != null && root.getExtraInfo() != null && root.getExtraInfo().getLinkedDeviceIds() != null)
            for (String id : root.getExtraInfo().getLinkedDeviceIds()) {
                IoTDevice device = findDevice(id);
                if (device != null)
                    linked.add(device);
            }
        return linked;
    }

    @Override
    public void setLinkedDevices(String rootUuid, String[] devices, SuccessStatus callback) {
        DeviceRecord root = AppDao.getDao().getItem(DeviceRecord.class, "uuid", rootUuid);
        // When the root or its extra info is missing, a new DeviceDetail holding only the linked
        // ids is sent, so no other extra fields go with it.
        DeviceDetail extra = root != null && root.getExtraInfo() != null ? root.getExtraInfo() : new DeviceDetail();
        extra.setLinkedDeviceIds(devices);
        manager.getCloudSession().updateDeviceExtra(rootUuid, extra, new ResultCallback<DeviceRecord>() {
            @Override
            public void onResult(DeviceRecord m) {
                // The status only tells whether the cloud update answered with a result or an
                // error; error codes and messages are dropped.
                callback.onStatus(true);
            }

            @Override
            public void onError(int code, String des) {
                callback.onStatus(false);
            }
        });
    }

    /**
     * Replaced on each start; status updates from the direct session are forwarded to it while it
     * is non-null.
     */
    private WileDirectDeviceCallback wileDirectCallback;

    @Override
    public void startWileDirectDevice(final String uuid, final WileDirectDeviceCallback callback) {
        // An unknown uuid ends the call with no scan and no callback.
        IoTDevice device=findDevice(uuid);
        if (device!=null){
            // For an element, the scan targets its root's uuid and the root's eid, or eid 0 when
            // the root is not stored.
            if (device.getRootUuid()!=null){
                //this is device element
                targetUuid=device.getRootUuid();
                IoTDevice root=  findDevice(device.getRootUuid());
                if (root!=null){
                    eid=root.getEid();
                }else{
                    eid=0;
                }
            }else{
                targetUuid=device.getUuid();
                eid=device.getEid();
            }
            // The one-byte checksum of the account key is kept for scanCallback to decode
            // advertised uuids, so it must be set before scanning starts.
            checksum = ByteUtil.getCheckSum(ByteUtil.hexToBytes(manager.getAccountKey()));
            ILogR.D(logTag, "startWileDirectConnect", uuid, targetUuid, String.format("%02x", checksum),manager.getAccountKey());
            this.wileDirectCallback = callback;
            // The scan handler is created once and reused across starts until stopWileDirectDevice
            // drops it.
            if (scanHandler==null){
                scanHandler= IoTPlatform.facBleScanHandler();
            }
            scanHandler.addCallback(scanCallback);
            scanHandler.scan();
        }

    }

    /**
     * Null until the first start, and null again after stop.
     */
    private IoTBleScanHandler scanHandler;

    /**
     * Uuid the scan is looking for; after stop it is null, so every later advertisement fails the
     * equality check.
     */
    private String targetUuid;
    private int eid;
    /**
     * Only the raw-advertisement overload acts; the other callbacks are empty.
     */
    private IoTBleScanCallback scanCallback=new IoTBleScanCallback() {
        @Override
        public void onBleDeviceFound(String address, byte state, String name, int rssi, byte[] advertisementData) {
            List<UUID> serviceUUIDs = BleProductFilter.parseServiceUuids(advertisementData);
            // Only advertisements that list the data-notify characteristic uuid among their
            // service uuids are decoded.
            boolean isProv = serviceUUIDs
                    .contains(BleUuids.dataNotifyCharUuid);
            //filter services
            if (isProv) {
                byte[] data = BleProductFilter.extractPayload(advertisementData);
                ILogR.D(logTag, "onBleDeviceFound:UUID_WILEDIRECT_SERVICE_PROV", ByteUtil.bytesToHex(data));
                // The payload needs at least 13 bytes: one key byte and 12 encoded uuid bytes.
                if (data != null && data.length > 12) {
                    ILogR.D(logTag, "advertisementData :", ByteUtil.bytesToHex(advertisementData));
                    // The key is the first payload byte plus the account checksum, and each of
                    // bytes 1 to 12 minus the key gives one uuid byte as two hex digits. Example:
                    // a first byte of 0x05 with checksum 0x10 gives key 0x15, so payload byte 0x20
                    // decodes to 0x0b and appends 0b, for 24 hex digits in all.
                    byte uuidCheckSum = (byte) (data[0] + checksum);
                    String uuidStr = "";
                    for (int i = 1; i < 13; i++) {
                        int uuidData = (data[i] - uuidCheckSum);
                        uuidStr = uuidStr + String.format("%02x", (byte) uuidData);
                    }
                    int productId = 0;
                    // A product id is read only when exactly two bytes follow the uuid, 15 bytes
                    // in all.
                    if (data.length == 13 + 2) {
                        productId = ByteUtil.getUShort(data[13], data[14]);
                    }
                    // The decoded uuid must equal the target and have stored state info. The scan
                    // stops before the session starts, so one match opens one session.
                    if (uuidStr.equals(targetUuid) && AppDao.getStateInfo(uuidStr)!=null) {
                        scanHandler.stop();
                        ILogR.D(logTag, "found UUID_WILEDIRECT_SERVICE_PROV FOUND DEVICE", uuidStr);
                        // Session status is forwarded only while a direct-device callback is set.
                        manager.startWileDirectSession(targetUuid,eid, address, (IoTWileDirectDeviceStatus status) -> {
                            if (wileDirectCallback != null) {
                                wileDirectCallback.onStatus(status);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onBleDeviceFound(String address, byte state, String name, int rssi, List<UUID> uuids, Map<String, byte[]> serviceData, Map<Integer, byte[]> manufacturerData) {

        }

        @Override
        public void onError(int i, String s) {

        }

        @Override
        public void onScanStop() {

        }
    };

    /**
     * Set by startWileDirectDevice and read by scanCallback; byte arithmetic with it wraps modulo
     * 256.
     */
    private byte checksum;

    @Override
    public void stopWileDirectDevice() {
        ILogR.D(logTag, "stopWileDirectConnect", targetUuid);
        // The target is cleared first, so late scan results cannot match before the handler stops.
        targetUuid=null;
        if (scanHandler!=null){
            scanHandler.stop();
        }
        // Dropping the handler makes the next start create a new one.
        scanHandler=null;
        manager.stopWileDirectSession();
    }
    @Override
    public void rebootDevice(String devUuid, SuccessStatusCallback callback) {
        manager.rebootDevice(devUuid,callback);
    }

    @Override
    public IoTDevice get(String uuid) {
        return findDevice(uuid);
    }
}
