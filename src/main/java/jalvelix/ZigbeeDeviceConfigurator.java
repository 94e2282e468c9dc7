/*
 * Pairs Zigbee devices through a hub and registers them as devices, with `RogoSmartService` doing
 * the radio and storage work. `startPairZigbeeDevice` registers an ack callback and asks the
 * manager to open pairing, and hub replies then arrive through that ack's `onResult` and
 * `onStatus`. `quickPairZigbeeAndSyncDeviceToCloud` chains start, stop and `syncDeviceToCloud`
 * into one flow. The pairing state and the device-list check state live in shared fields. A new
 * call replaces and unregisters the previous ack, so at most one of each is tracked.
 * `stopPairZigbeeDevice` relies on `pairingAckId`, which is set by the most recent `onStatus`.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.entity.IoTZigbeeDevice;
import rogo.iot.module.rogocore.basesdk.define.IoTProductId;
import rogo.iot.module.rogocore.sdk.callback.CheckDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.PairZigbeeDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;
import rogo.iot.module.rogocore.sdk.handler.ConfigZigbeeDeviceHandler;
import rogo.iot.module.utils.ByteUtil;

public class ZigbeeDeviceConfigurator implements ConfigZigbeeDeviceHandler {
    private final String logTag = "ConfigZigbeeHandlerImpl";
    /**
     * Service that registers and unregisters ack callbacks, starts and stops pairing, and stores
     * devices; every method here goes through it.
     */
    RogoSmartService manager;

    public ZigbeeDeviceConfigurator(RogoSmartService manager) {
        this.manager = manager;
    }

    @Override
    public void cancelCheckZigbeeGatewayAvailable() {
        // Clears the device-list check only; the ack built in `checkZigbeeGatewayAvailable` is
        // kept in no field, so it cannot be cancelled here.
        if (deviceListAck != null) {
            manager.unregisterAck(deviceListAck);
            deviceListAck = null;
        }
    }

    @Override
    public void cancelSetupDevice() {
        // Drops both acks but, unlike `stopPairZigbeeDevice`, sends no `stopPairing` to the hub.
        cancelCheckZigbeeGatewayAvailable();
        if (pairingAck != null) {
            manager.unregisterAck(pairingAck);
            pairingAck = null;
        }
    }

    /**
     * Kept in a field so that `notifyDevices` answers whichever callback the latest
     * `checkGatewayAvailable` call supplied.
     */
    private CheckListDeviceAvailableCallback availableCallback;

    private DeviceTracker deviceListAck;

    @Override
    public void checkGatewayAvailable(final int timeout, final CheckListDeviceAvailableCallback callback) {
        availableCallback = callback;
        // A repeated call replaces the callback and unregisters the old tracker, so only the
        // newest check can report.
        if (deviceListAck != null) {
            manager.unregisterAck(deviceListAck);
        }
        // The timeout arrives in seconds and the tracker takes milliseconds: 10 becomes 10000.
        deviceListAck = new DeviceTracker(timeout * 1000, 0) {
            @Override
            protected void notifyDevices(Collection<IoTDevice> devices) {
                // Both fields are cleared before the callback runs, so this tracker reports once,
                // and a new check started from inside the callback is not wiped out afterwards.
                CheckListDeviceAvailableCallback respond = availableCallback;
                availableCallback = null;
                deviceListAck = null;
                respond.onDeviceAvailable(devices);
            }
        };
        manager.addAckCallback(deviceListAck);
    }

    @Override
    public void checkZigbeeGatewayAvailable(final CheckDeviceAvailableCallback callback) {
        // Fixed 5000 ms wait; on timeout `onStatus` only logs, so the callback hears nothing
        // unless a result arrives.
        TypedAckStatusCallback ack = new TypedAckStatusCallback<NamedCodeValue>(5000L, 0) {
            @Override
            public void onResult(NamedCodeValue response) {
                ILogR.D(logTag, "checkNetworkAvailable", response.getName());
                callback.onDeviceAvailable(response.getName());
            }

            @Override
            public void onStatus(int requestId, IoTAckStatus status, int statusCode) {
                ILogR.D(logTag, "pingZigbeeNetworkStatus:onStatus", status, "statusCode", statusCode);
            }
        };
        manager.addAckCallback(ack);
    }

    @Override
    public Collection<Integer> getListIotProductSupport(String rootUuid) {
        // Empty when the root device is unknown or its product code has no case; the one listed
        // product yields seven protocol codes.
        final Collection<Integer> protos = new ArrayList<>();
        IoTDevice device = AppDao.getDao().getItem(DeviceRecord.class, "uuid", rootUuid);
        if (device != null) {
            switch (device.getProductCode()) {
                case DQASUB01000101:
                    protos.add(0x15);
                    protos.add(0x1f);
                    protos.add(0x21);
                    protos.add(0x03);
                    protos.add(0x04);
                    protos.add(0x13);
                    protos.add(0x06);
                    break;
            }
        }

        return protos;
    }

    @Override
    public void quickPairZigbeeAndSyncDeviceToCloud(String rootNodeId, int protocol, int timeoutSeconds, String deviceLabel, String group, int zigbeeProductSubType, QuickSetupDeviceCallback callback) {
        startPairZigbeeDevice(rootNodeId, timeoutSeconds, zigbeeProductSubType, new PairZigbeeDeviceCallback() {
            @Override
            public void onPairingStatus(int status) {
                callback.onSetupProgress(status, "pairing");
            }

            @Override
            public void onPairedDevice(IoTPairedZigbeeDevice pairedDevice) {
                // Pairing is stopped before syncing, so the ack is unregistered and no second
                // result can reach this callback; a scene id of 0 is passed on.
                stopPairZigbeeDevice(rootNodeId);
                syncDeviceToCloud(rootNodeId, pairedDevice, deviceLabel, group, 0, new RequestCallback<IoTDevice>() {
                    @Override
                    public void onSuccess(IoTDevice device) {
                        callback.onSuccess(device);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        callback.onFailure(code, message);
                    }
                });
            }

            @Override
            public void onPairedUnknownDevice(String longId, String shortId, String name) {
                // An unrecognised product also ends pairing and is reported as a failure carrying
                // its long id.
                stopPairZigbeeDevice(rootNodeId);
                callback.onFailure(-1, "unknown product " + longId);
            }

            @Override
            public void onNotDevicePaired() {
                // Reached on the pairing timeout, by which point the hub's pairing window has
                // already run its length.
                callback.onFailure(-1, "no device paired");
            }
        });
    }

    /**
     * Set per pairing session and nulled after the first result or a timeout, so one session
     * delivers at most one outcome.
     */
    PairZigbeeDeviceCallback pairCallback;
    TypedAckStatusCallback pairingAck;
    /**
     * Request id of the latest pairing status from the hub, needed later by `stopPairing`; it
     * holds 0 until a status has arrived.
     */
    int pairingAckId;
    @Override
    public void startPairZigbeeDevice(String rootNodeId, int timeoutSeconds, int productSubType, final PairZigbeeDeviceCallback callback) {
        pairCallback = callback;

        if (pairingAck != null) {
            manager.unregisterAck(pairingAck);
        }

        // The `1000L` multiplier keeps the millisecond value in long arithmetic, so large second
        // counts do not overflow an `int`.
        pairingAck = new TypedAckStatusCallback<FlaggedValue>(timeoutSeconds * 1000L, 0) {
            @Override
            public void onResult(FlaggedValue response) {
                if (pairCallback == null)
                    return;

                // A known product comes back with a model id, which is looked up locally; an
                // unknown device comes back with raw Zigbee identity only.
                if (response instanceof NamedIdentifiedEntry) {
                    NamedIdentifiedEntry productResponse = (NamedIdentifiedEntry) response;
                    ProductModelEntity productModel = AppDao.getDao().getItem(ProductModelEntity.class, "modelId", productResponse.getId());
                    ILogR.D(logTag, "ZIGBEE_NEW_DEVICE_PRODUCT_PAIRED: ", productResponse.getId(), productResponse.getType(), new GsonJsonUtil().toJson(productModel));
                    // `productModel` is null when the model id is not stored, and
                    // `syncDeviceToCloud` then fails with "not found model".
                    pairCallback.onPairedDevice(new IoTPairedZigbeeDevice(productResponse.getName(), productModel, productResponse.getType()));
                } else if (response instanceof ZigbeeDeviceHolder) {
                    IoTZigbeeDevice zbDevice = ((ZigbeeDeviceHolder) response).getDevice();
                    callback.onPairedUnknownDevice(ByteUtil.bytesToHex(zbDevice.getIeeeAddr()), zbDevice.getName(), zbDevice.getManufacturer());
                }
                // Cleared after any response, including one that matches neither branch.
                pairCallback = null;
            }

            @Override
            public void onStatus(int requestId, IoTAckStatus status, int statusCode) {
                ILogR.D(logTag, "startPairingMode:onStatus", status, "statusCode", statusCode);
                pairingAckId = requestId;
                // A timeout becomes `onNotDevicePaired`, at most once because the field is nulled.
                if (status == IoTAckStatus.Timeout) {
                    if (pairCallback != null)
                        pairCallback.onNotDevicePaired();
                    pairCallback = null;
                    return;
                }

                if (status == IoTAckStatus.RepliedStatusSuccess) {
                    // Only codes 1 to 3 under a successful reply are forwarded as progress; every
                    // other code is dropped.
                    switch (statusCode) {
                        case 1:
                        case 2:
                        case 3:
                            if (pairCallback != null)
                                pairCallback.onPairingStatus(statusCode);
                            break;
                    }
                }
            }
        };

        // The constant 3 is also passed to `stopPairing`, so the two calls must stay in step.
        if (manager.startPairing(rootNodeId, 3, timeoutSeconds, productSubType, pairingAck)) {

        }
    }

    @Override
    public void stopPairZigbeeDevice(String rootNodeId) {
        // Nulling the callback first makes any result still in flight be ignored; `stopPairing` is
        // sent even when no ack is registered.
        pairCallback = null;
        if (pairingAck != null) {
            manager.unregisterAck(pairingAck);
            pairingAck = null;
        }

        manager.stopPairing(pairingAckId, 3, rootNodeId);
    }

    @Override
    public void syncDeviceToCloud(String rootNodeId, IoTPairedZigbeeDevice pairedDevice, String label, String groupId, int scenesId, final RequestCallback<IoTDevice> callback) {
        ILogR.D(logTag, "addZigbeeDevice", rootNodeId);
        // The paired device must carry a product model, since every product field below comes from
        // it.
        if (pairedDevice.getIoTProductModel() == null) {
            callback.onFailure(-1, "not found model");
            return;
        }
        ProductModelEntity productModel = AppDao.getDao().getItem(ProductModelEntity.class, "modelId", pairedDevice.getIoTProductModel().getModelId());
        // The paired device's MAC becomes the identity of the new record.
        DeviceRecord rg_device = new DeviceRecord(pairedDevice.getMac());

        rg_device.setRootUuid(rootNodeId);
        rg_device.setProductId(productModel.getModelId());
        rg_device.setGroupId(groupId);
        rg_device.setLabel(label);
        rg_device.setFeatures(productModel.getAttrs());
        rg_device.setLocationId(manager.getLocationId());
        rg_device.setPartnerId(AppPref.getPrefUtil().getString("app_partner_id", "RG"));
        rg_device.setProtocolCtl(productModel.getProtocol());
        // `getProductCode()` depends on the product id set above, so that setter must run first.
        // For the two listed product codes the third entry is `scenesId`; for example, quick
        // pairing passes 0 in place of the model's sub type.
        rg_device.setProductInfos(new int[]{productModel.getManufacturer(), productModel.getDevType(), rg_device.getProductCode() == IoTProductId.DQMTZB01000101
                || rg_device.getProductCode() == IoTProductId.DQMTZB01000102 ? scenesId : productModel.getDevSubType()});

        DeviceDetail extra = new DeviceDetail();
        extra.setEventSupport(productModel.getEventAttrs());
        // The raw network address is kept as the source address, and its short-hex string is kept
        // as the network address.
        rg_device.setSrcAddr(pairedDevice.getNwkAddr());
        rg_device.setNwkAddr(ByteUtil.getShortHex(pairedDevice.getNwkAddr()));
        rg_device.setCdev(CdevType.ZIGBEE);
        // A template device built from the model supplies element ids and infos; its other fields
        // are discarded.
        DeviceRecord built = DeviceUtils.createDevice(null, productModel);
        rg_device.setElementIds(built.getElementIds());
        rg_device.setElementInfos(built.getElementInfos());

        rg_device.setExtraInfo(extra);
        manager.addDevice(rg_device, new RequestCallback<DeviceRecord>() {
            // `onSuccess` routes through this helper to return the stored record as an
            // `IoTDevice`.
            void handleDevice(DeviceRecord device) {
                callback.onSuccess(device);
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }

            @Override
            public void onSuccess(DeviceRecord result) {
                handleDevice(result);
            }
        });
    }

    @Override
    public void addUsbDongleZigbeeDevice(String siblingDeviceUuid, IoTAccessoryUsbDevice zbDevice, RequestCallback<IoTDevice> callback) {
        // Both the host device and the dongle's product model must exist before anything is
        // created.
        DeviceRecord device = AppDao.getDao().getItem(DeviceRecord.class, "uuid", siblingDeviceUuid);
        ProductModelEntity product = AppDao.getDao().getItem(ProductModelEntity.class, "modelId", zbDevice.getProductId());
        if (device == null || product == null) {
            callback.onFailure(-1, "not found model or host device");
            return;
        }
        // the dongle is a device of its own beside its host, reached through the host
        DeviceRecord dongle = DeviceUtils.createDevice(null, product);
        dongle.setMac(zbDevice.getMac());
        dongle.setLabel(product.getName());
        // The dongle takes the host's location and the product name as its label.
        dongle.setLocationId(device.getLocationId());
        dongle.setProtocolCtl(product.getProtocol());
        dongle.setProductInfos(new int[]{product.getManufacturer(), product.getDevType(), product.getDevSubType()});
        dongle.setExtraInfo(new DeviceDetail());
        // The manager stores the dongle as a sub-device under its host record.
        manager.addSubDevice(device, dongle, new RequestCallback<DeviceRecord>() {
            @Override
            public void onSuccess(DeviceRecord added) {
                callback.onSuccess(added);
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }
}
