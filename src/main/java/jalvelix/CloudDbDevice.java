/*
 * Device operations against the cloud API, each mirroring the server's answer into the local
 * AppDao store on success. Creates and element edits write the DeviceRecord row, a SyncInfo row
 * with type code 1 and the record's updatedAt, and the cached object state. The label, name, group
 * and extra-info updates save only the edited local record. Adding, deleting and those four
 * updates also run checkNeedRequestSyncAssistant and fire an EDC, EDD or EDU event.
 * removeDeviceLocal is the shared cascade that drops a device's dependent rows and hands it to the
 * subclass through onDeviceRemoved, while syncDevices and syncProductModels replace whole tables
 * from the server lists.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;

public abstract class CloudDbDevice extends CloudDbIrRemotes {

    private final String TAG = "CloudDbDevice";

    @Override
    public void logout() {
        super.logout();

    }

    /**
     * Plain add, sent with code 0.
     */
    public void addDevice(DeviceRecord device, final ResultCallback<DeviceRecord> callback) {
        addDeviceWithCode(device, 0, callback);
    }

    public void addDeviceWithCode(DeviceRecord device, int code, final ResultCallback<DeviceRecord> callback) {
        // The current endpoint from getEndpoint is stamped onto the caller's record before
        // serializing, so the caller's object changes too.
        device.setEndpoint(getEndpoint());

        String jsonPayload = getJsonHelper().toJson(device);

        // The request body is a JSON array, so the single record is wrapped as "[...]". Only the
        // first returned record is used.
        callApiWithParams(new ApiAddDevice("[" + jsonPayload + "]", code) {
            @Override
            protected void handleResult(ArrayList<DeviceRecord> deviceRecords) {
                DeviceRecord respRogoDevice = deviceRecords.get(0);

                // Any local device with the same MAC is fetched through getRemoveItem and its
                // dependents are cascaded away, without notice, before the new record is written.
                // Doing this afterwards would delete the new SyncInfo row when the uuid is reused,
                // because removeDeviceLocal deletes SyncInfo by (uuid, 1).
                DeviceRecord removedDevice = AppDao.getDao().getRemoveItem(DeviceRecord.class, "mac", respRogoDevice.getMac());

                removeDeviceLocal(removedDevice, false);

                AppDao.getDao().insertOrReplace(new SyncInfo(respRogoDevice.getUuid(), 1, respRogoDevice.getUpdatedAt()));

                AppDao.getDao().insertOrReplace(respRogoDevice);

                AppDao.cacheObjState(respRogoDevice);

                callback.onResult(respRogoDevice);

                checkNeedRequestSyncAssistant(respRogoDevice.getDevType(), respRogoDevice.getLocationId(), respRogoDevice.getGroupId());

                onEvent(IoTEventNotify.EDC, respRogoDevice.getUuid());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        }, true);
    }

    public void updateDeviceElement(String devId, final int element, IoTElementInfo info, final ResultCallback<DeviceRecord> callback) {

        String infoJson = getJsonHelper().toJson(info);

        // The server replies with the whole updated device, which replaces the local row, the
        // SyncInfo row and the cached state. No event is fired.
        callApiWithParams(new ApiUpdateElement(devId, element, infoJson) {
            @Override
            protected void handleResult(DeviceRecord deviceRecord) {
                AppDao.getDao().insertOrReplace(new SyncInfo(deviceRecord.getUuid(), 1, deviceRecord.getUpdatedAt()));

                AppDao.getDao().insertOrReplace(deviceRecord);

                AppDao.cacheObjState(deviceRecord);

                callback.onResult(deviceRecord);

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        }, true);

    }

    public void removeDeviceElement(String devId, int element, final ResultCallback<DeviceRecord> callback) {
        // Same local bookkeeping as updateDeviceElement, driven by the record the server returns
        // after the element is deleted.
        callApiWithParams(new ApiDeleteElement(devId, element) {
            @Override
            protected void handleResult(DeviceRecord deviceRecord) {
                AppDao.getDao().insertOrReplace(new SyncInfo(deviceRecord.getUuid(), 1, deviceRecord.getUpdatedAt()));

                AppDao.getDao().insertOrReplace(deviceRecord);

                AppDao.cacheObjState(deviceRecord);

                callback.onResult(deviceRecord);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        }, true);
    }

    /**
     * Holder whose two fields form the request body for addDeviceWithElements, carrying the device
     * and its IR data elements together.
     */
    private class DevicePayload {

        private DeviceRecord device;
        private Collection<IrDataRecord> elements;

        public DevicePayload(DeviceRecord device, Collection<IrDataRecord> elements) {
            this.device = device;
            this.elements = elements;
        }

        public DeviceRecord getDevice() {
            return device;
        }

        public void setDevice(DeviceRecord device) {
            this.device = device;
        }

        public Collection<IrDataRecord> getElements() {
            return elements;
        }

        public void setElements(Collection<IrDataRecord> elements) {
            this.elements = elements;
        }
    }

    public void addDeviceWithElements(DeviceRecord device, Collection<IrDataRecord> elements, final ResultCallback<DeviceRecord> callback) {
        device.setEndpoint(getEndpoint());


        String jsonPayload = getJsonHelper().toJson(new DevicePayload(device, elements));

        callApiWithParams(new ApiAddDeviceIr(jsonPayload) {
            @Override
            protected void handleResult(DeviceRecord deviceRecord) {
                AppDao.getDao().insertOrReplace(new SyncInfo(deviceRecord.getUuid(), 1, deviceRecord.getUpdatedAt()));

                // The IR remote row is built from the server's device record, with the app key as
                // user id and the network address value as rid.
                IrRemoteRecord irRemote = new IrRemoteRecord();
                irRemote.setUuid(deviceRecord.getUuid());
                irRemote.setUserId(AppDao.getAppKey());
                irRemote.setRid(deviceRecord.getNwkAddrValue());
                irRemote.setMfr(deviceRecord.getManufacturer());
                irRemote.setType(deviceRecord.getDevType());
                irRemote.setCreatedAt(deviceRecord.getCreatedAt());
                irRemote.setUpdatedAt(deviceRecord.getUpdatedAt());

                // Keys come from the caller's elements collection, not the response, in its
                // iteration order. Elements with keys 5, 7 and 9 give [5, 7, 9], and each element
                // row is stored along the way.
                int[] keys = new int[elements.size()];
                int keyIndex = 0;
                for (IrDataRecord irData : elements) {
                    AppDao.getDao().insertOrReplace(irData);
                    keys[keyIndex++] = irData.getKey();
                }
                irRemote.setKeys(keys);
                AppDao.getDao().insertOrReplace(irRemote);

                AppDao.getDao().insertOrReplace(deviceRecord);

                AppDao.cacheObjState(deviceRecord);

                callback.onResult(deviceRecord);

                checkNeedRequestSyncAssistant(deviceRecord.getDevType(), deviceRecord.getLocationId(), deviceRecord.getGroupId());
                onEvent(IoTEventNotify.EDC, deviceRecord.getUuid());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        }, true);
    }

    /**
     * A null device is ignored. Otherwise this removes the cached state, the rows tied to the uuid
     * in the sensor log, smart command, trigger, schedule and group member tables, and the
     * SyncInfo (uuid, 1) row. The DeviceRecord row itself is not deleted here.
     */
    public void removeDeviceLocal(DeviceRecord device, boolean notify) {
        if (device != null) {
            AppDao.removeObjState(device);

            AppDao.getDao().removeItem(LogSensorRecord.class, "devId", device.getUuid());

            AppDao.getDao().removeItem(SmartCmdEntity.class, "targetId", device.getUuid());

            AppDao.getDao().removeItem(SmartTriggerEntity.class, "devId", device.getUuid());

            AppDao.getDao().removeItem(SmartScheduleEntity.class, "ownerId", device.getUuid());

            AppDao.getDao().removeItem(GroupMemberRecord.class, "deviceId", device.getUuid());

            AppDao.getDao().removeItem(SyncInfo.class, DbKeyNames.ENTITY_PK, new Object[]{device.getUuid(), 1});

            // notify reaches the subclass as its deleted flag. deleteDevice passes true;
            // replacement of a same-MAC device passes false.
            onDeviceRemoved(device, notify);
        }
    }

    public void deleteDevice(final String uuid, final ResultCallback<DeviceRecord> callback) {

        callApiWithParams(new ApiDeleteDevice(uuid) {

            // The error branch below also runs this. If the local record is absent, the callback
            // gets null and no cascade or event follows.
            public void onResult(String result) {
                ILogR.D("CloudDbDevice", "deleteDevice 1");
                DeviceRecord removedDevice = AppDao.getDao().getRemoveItem(DeviceRecord.class, "uuid", uuid);
                if (removedDevice == null) {
                    ILogR.D("CloudDbDevice", "deleteDevice success but rogodevice not exist");
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    return;
                }
                ILogR.D("CloudDbDevice", "deleteDevice 2");
                removeDeviceLocal(removedDevice, true);
                ILogR.D("CloudDbDevice", "deleteDevice 3");

                // Here the assistant check runs before the callback, unlike in the add paths.
                checkNeedRequestSyncAssistant(removedDevice.getDevType(), removedDevice.getLocationId(), removedDevice.getGroupId());

                // The IR remote row is deleted only for cdev 11 or protocolCtl 10.
                if (removedDevice.getCdev() == 11 || removedDevice.getProtocolCtl() == 10) {
                    AppDao.getDao().removeItem(IrRemoteRecord.class, "uuid", removedDevice.getUuid());
                }
                ILogR.D("CloudDbDevice", "deleteDevice 4");

                if (callback != null) {
                    callback.onResult(removedDevice);
                }
                ILogR.D("CloudDbDevice", "deleteDevice 5");
                onEvent(IoTEventNotify.EDD, removedDevice.getUuid());
                ILogR.D("CloudDbDevice", "deleteDevice 6");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // A 400 reply is taken to mean the device is already gone, and the success path
                // runs with a null result string.
                if (errorCode == 400) {
                    onResult(null);
                }
                else {
                    callback.onError(errorCode, errorMessage);
                }
            }
        }, true);
    }

    /**
     * Hook called at the end of removeDeviceLocal. Its deleted argument is the notify flag passed
     * there.
     */
    protected abstract void onDeviceRemoved(DeviceRecord removedDevice, boolean deleted);

    public void updateDeviceInfo(String uuid, String newLabel, HashMap<Integer, String> newElementLabel, final ResultCallback<DeviceRecord> callback) {
        // At least one of the label and the element-label map must be given. If both are null, the
        // call fails with -1 before any lookup.
        if (newLabel == null && newElementLabel == null) {
            callback.onError(-1, "label & element label is null");
            return;
        }
        final DeviceRecord device = AppDao.getDao().getItem(DeviceRecord.class, "uuid", uuid);
        if (device != null) {
        // Partial record carrying only the uuid and the new label. Element infos are added below
        // when given.
        DeviceRecord dev = new DeviceRecord(uuid, newLabel);
            // The stored device's element map is edited in place, so the local object holds the
            // new labels before the server answers. It is saved only on success.
            HashMap<Integer, IoTElementInfo> elementInfos = device.getElementInfos();
            if (elementInfos == null) {
                elementInfos = new HashMap<>();
                device.setElementInfos(elementInfos);
            }
            if (newElementLabel != null && newElementLabel.size() > 0) {

                // Labels are merged by element number, with an empty info created for any new
                // number. Existing {1: "A"} merged with {1: "B", 2: "C"} becomes {1: "B", 2: "C"},
                // and the whole merged map is sent.
                for (Map.Entry<Integer, String> entry : newElementLabel.entrySet()) {
                    if (!elementInfos.containsKey(entry.getKey())) {
                        elementInfos.put(entry.getKey(), new IoTElementInfo());
                    }
                    elementInfos.get(entry.getKey()).setLabel(entry.getValue());
                }
                dev.setElementInfos(elementInfos);
            }
            ILogR.D("updateDeviceInfo: ", getJsonHelper().toJson(dev));
            callApiWithParams(new ApiUpdateDevice(getJsonHelper().toJson(dev)) {

                public void onResult(String result) {
                    // A null label keeps the stored one. Element labels were already applied
                    // above.
                    if (newLabel != null)
                        device.setLabel(newLabel);

                    device.setUpdatedAt(getCurrentUtcTime());

                    AppDao.getDao().insertOrReplace(device);

                    callback.onResult(device);

                    checkNeedRequestSyncAssistant(device.getDevType(), device.getLocationId(), device.getGroupId());

                    onEvent(IoTEventNotify.EDU, device.getUuid());
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onError(errorCode, errorMessage);
                }
            }, true);
        }
        else {
            callback.onError(-1, "updateDeviceInfo:error:device not exist in Db:" + uuid);
        }
    }

    public void updateDeviceLabel(String uuid, String label, String areaId, final ResultCallback<DeviceRecord> callback) {
        // Delegates with a null area name.
        updateDeviceNames(uuid, label, areaId, null, callback);
    }

    public void updateDeviceNames(String uuid, String label, String areaId, String areaName, final ResultCallback<DeviceRecord> callback) {
        final DeviceRecord device = AppDao.getDao().getItem(DeviceRecord.class, "uuid", uuid);
        if (device != null) {
            // The request carries uuid, label, area id and area name, but on success only the
            // label and updatedAt change locally.
            callApiWithParams(new ApiUpdateDevice(getJsonHelper().toJson(new DeviceRecord(uuid, label, areaId, areaName))) {

                public void onResult(String result) {
                    device.setLabel(label);

                    device.setUpdatedAt(getCurrentUtcTime());

                    AppDao.getDao().insertOrReplace(device);

                    callback.onResult(device);

                    checkNeedRequestSyncAssistant(device.getDevType(), device.getLocationId(), device.getGroupId());

                    onEvent(IoTEventNotify.EDU, device.getUuid());
                }
                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onError(errorCode, errorMessage);
                }
            }, true);
        }
    }

    public void updateDeviceGroup(String uuid, String groupId, final ResultCallback<DeviceRecord> callback) {
        final DeviceRecord device = AppDao.getDao().getItem(DeviceRecord.class, "uuid", uuid);
        if (device != null) {
            try {
                // The body holds just uuid and groupId, built by hand rather than from a
                // DeviceRecord. Any exception raised while building or sending it is logged.
                JSONObject joGroup = new JSONObject();
                joGroup.put("uuid", uuid);
                joGroup.put("groupId", groupId);
                callApi(new ApiUpdateDevice(joGroup.toString()) {

                    public void onResult(String result) {

                        device.setGroupId(groupId);

                        device.setUpdatedAt(getCurrentUtcTime());

                        AppDao.getDao().insertOrReplace(device);

                        callback.onResult(device);

                        // Runs after setGroupId, so the check receives the new group id.
                        checkNeedRequestSyncAssistant(device.getDevType(), device.getLocationId(), device.getGroupId());

                        onEvent(IoTEventNotify.EDU, device.getUuid());
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        callback.onError(errorCode, errorMessage);
                    }
                });
            } catch (Exception e) {
                ILogR.E("CloudDbDevice", e);
            }

        }
    }


    public void updateDeviceExtra(String uuid, DeviceDetail deviceDetail, final ResultCallback<DeviceRecord> callback) {
        final DeviceRecord device = AppDao.getDao().getItem(DeviceRecord.class, "uuid", uuid);
        if (device != null) {
            // The DeviceDetail is sent inside a partial DeviceRecord and, on success, stored as
            // the device's extra info.
            callApiWithParams(new ApiUpdateDevice(getJsonHelper().toJson(new DeviceRecord(uuid, deviceDetail))) {

                public void onResult(String result) {
                    device.setExtraInfo(deviceDetail);

                    device.setUpdatedAt(getCurrentUtcTime());

                    AppDao.getDao().insertOrReplace(device);

                    callback.onResult(device);

                    checkNeedRequestSyncAssistant(device.getDevType(), device.getLocationId(), device.getGroupId());

                    onEvent(IoTEventNotify.EDU, device.getUuid());
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onError(errorCode, errorMessage);
                }
            }, true);
        }
        else {
            ILogR.D("CloudDbDevice", "updateDeviceExtra:error:device not exist in Db:"+uuid);
            callback.onError(-1, "updateDeviceExtra:error:device not exist in Db:"+uuid);
        }
    }

    public void syncDevice(String uuid, int delay, final ResultCallback<DeviceRecord> callback) {

        ILogR.E("CloudDbDevice", "syncDevice", uuid);

        callApi(new ApiGetDevice(uuid) {

            @Override
            protected void handleResult(final DeviceRecord rogoDevice) {
                // Looks up by MAC. A local device with that MAC but a different uuid has its
                // dependents cascaded away, without notice, before the fetched record is written.
                DeviceRecord removedDevice = AppDao.getDao().getItem(DeviceRecord.class, "mac", rogoDevice.getMac());

                if (removedDevice != null && !removedDevice.getUuid().equals(rogoDevice.getUuid())) {
                    removeDeviceLocal(removedDevice, false);
                }

                AppDao.getDao().insertOrReplace(rogoDevice);

                AppDao.cacheObjState(rogoDevice);

                // For protocolCtl 8 or 10 the IR remote row is also created, and the callback
                // waits for that result, reporting its error on failure.
                switch (rogoDevice.getProtocolCtl()) {
                    case 8:
                    case 10:
                        createIrRemote(rogoDevice.getUuid(),
                                rogoDevice.getNwkAddrValue(),
                                rogoDevice.getManufacturer(),
                                rogoDevice.getDevType(),
                                rogoDevice.getCreatedAt(),
                                rogoDevice.getUpdatedAt(), new ResultCallback<IrRemoteRecord>() {
                            @Override
                            public void onResult(IrRemoteRecord result) {
                                if (callback != null) {
                                    callback.onResult(rogoDevice);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                if (callback != null) {
                                    callback.onError(errorCode, errorMessage);
                                }

                            }
                        });
                        break;
                    default:
                        if (callback != null) {
                            callback.onResult(rogoDevice);
                        }
                        break;
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Guards syncDevices against overlapping calls. A call made while a sync is in flight returns
     * at once without invoking its callback.
     */
    private boolean syncing = false;

    public void syncDevices(final SuccessStatusCallback callback) {
        ILogR.E("CloudDbDevice", "syncDevices");

        if (syncing)
            return;

        syncing = true;

        callApi(new ApiGetDevices() {
            @Override
            protected void handleResult(ArrayList<DeviceRecord> deviceRecords) {
                // The device table is emptied and refilled from the server list, so devices
                // missing from the list are dropped locally.
                AppDao.getDao().clearDb(DeviceRecord.class);
                for (DeviceRecord rogoDevice : deviceRecords) {
                    AppDao.getDao().insertOrReplace(rogoDevice);

                    AppDao.cacheObjState(rogoDevice);
                }
                // Cleared on both outcomes so that a later sync can start.
                syncing = false;

                callback.onSuccess();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                syncing = false;
                callback.onFailure(errorCode, errorMessage);
            }
        });
    }

    public void syncProductModels(boolean beta, final SuccessStatusCallback callback) {
        callApi(new ProductModelListRequest(beta) {
            @Override
            protected void handleResult(ArrayList<ProductModelEntity> productModelEntities) {
                // The table and AppDao's product model cache are both cleared before the new list
                // is inserted. The beta flag is only passed through to the request.
                AppDao.getDao().clearDb(ProductModelEntity.class);
                AppDao.clearProductModelCache();
                for (ProductModelEntity modelEntity : productModelEntities) {
                    AppDao.getDao().insertOrReplace(modelEntity);
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onFailure(errorCode, errorMessage);
                }
            }
        });
    }

}
