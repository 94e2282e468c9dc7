/*
 * Adds Bluetooth mesh devices to a gateway's mesh network and then registers them with the current
 * location. The steps run in a fixed order. A gateway check fills gatewayAddresses. A BLE scan
 * caches matching unprovisioned devices. connectAndIdentifyDevice loads the gateway's mesh network
 * and connects to and provisions the device. setupDeviceIntoMeshNetwork configures it.
 * syncDeviceInfoToCloud sets the label and group and adds the record. All steps share one
 * MeshSession, the DeviceRecord being built and the caller callbacks held in fields, so only one
 * device can be set up at a time; cancelSetupDevice resets that shared state.
 */
package jalvelix;

import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.ble.scan.ScanRecordFilter;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTBleDevice;
import rogo.iot.module.rogocore.basesdk.define.IoTProductId;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.ConnectMeshDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.DiscoveryIoTBleCallback;
import rogo.iot.module.rogocore.sdk.callback.LoadMeshNwkCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.SetupDeviceMeshCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTBleScanned;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.handler.ConfigMeshDeviceHandler;
import rogo.iot.module.sigmesh.MeshKeyInfo;
import rogo.iot.module.sigmesh.MeshNwkStatusCallback;
import rogo.iot.module.sigmesh.SigMeshFactory;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.module.utils.StringUtil;

public class MeshConfigHandler implements ConfigMeshDeviceHandler {
    private final String tag = "ConfigMeshV2Handler";
    /**
     * Source of the location id, tracker registration, HTTP requests and the final add-to-location
     * call.
     */
    private final RogoSmartService requestManager;
    /**
     * Scan cache keyed by MAC address, so repeated advertisements from one device update one entry
     * instead of adding another.
     */
    private final HashMap<String, IoTBleScanned> scannedDevices;

    public MeshConfigHandler(RogoSmartService requestManager) {
        this.requestManager = requestManager;
        scannedDevices = new HashMap<>();
    }

    /**
     * Gateway uuid mapped to the address value reported for it. getNextNwkAddress uses that value
     * as the lowest address it may return, and a completed provisioning overwrites it with the
     * device's last element address.
     */
    HashMap<String, Integer> gatewayAddresses = new HashMap<>();
    /**
     * Tracker of the check in progress; null once it has reported or before any check.
     */
    DeviceTracker availabilityTask;

    @Override
    public void checkMeshGatewayAvailable(int timeOutSecond, CheckListDeviceAvailableCallback rc) {
        // Old entries are dropped so a gateway that no longer answers does not pass the
        // availability test in prepareMeshNetwork.
        gatewayAddresses.clear();
        availableCallback = rc;
        // An earlier tracker is unregistered first so two trackers never write into
        // gatewayAddresses or fire the callback at once.
        if (availabilityTask != null)
            requestManager.unregisterAck(availabilityTask);

        // The timeout is given in seconds and passed on multiplied by 1000.
        availabilityTask = new DeviceTracker(timeOutSecond * 1000, 0) {
            @Override
            public void onResult(FlaggedValue e) {
                super.onResult(e);
                // Each result is read as a NamedCount: its name is the gateway uuid key and its
                // count is that gateway's address value.
                NamedCount namedCount = (NamedCount) e;
                gatewayAddresses.put(namedCount.getName(), namedCount.getCount());
            }

            @Override
            protected void notifyDevices(Collection<IoTDevice> mdevices) {
                // The callback and tracker are cleared before calling out, so a new check started
                // from inside the callback is not wiped afterwards.
                CheckListDeviceAvailableCallback mAvailableCallback = availableCallback;
                availableCallback = null;
                availabilityTask = null;
                // the check may have been cancelled before the timeout fired
                if (mAvailableCallback != null) {
                    mAvailableCallback.onDeviceAvailable(mdevices);
                }
            }
        };
        requestManager.registerTracker(availabilityTask);
    }

    private CheckListDeviceAvailableCallback availableCallback;

    @Override
    public void cancelCheckMeshGatewayAvailable() {
        // Only the callback is dropped, so the running tracker still fires but its notifyDevices
        // finds null and reports nothing.
        availableCallback = null;
        gatewayAddresses.clear();
    }

    @Override
    public void discoveryMeshDevice(DiscoveryIoTBleCallback rc) {
        // Any earlier scan is stopped and its cache emptied before a new scan handler is created
        // for this call.
        stopDiscovery();
        scannedDevices.clear();

        this.scanHandler = IoTPlatform.facBleScanHandler();
        scanHandler.addCallback(new IoTBleScanCallback() {
            @Override
            public void onScanStop() {
            }

            @Override
            public void onBleDeviceFound(String macAddr, byte addressType, String deviceName, int rssi, List<UUID> serviceUuids, Map<String, byte[]> serviceData,
                                         Map<Integer, byte[]> manufacturerData) {
                // do_nothing
            }

            // Only this raw-advertisement overload adds devices; the parsed-fields overload above
            // ignores them.
            @Override
            public void onBleDeviceFound(String macAddr, byte addressType, String deviceName, int rssi, byte[] advData) {
                // A non-null model name means the advertisement was matched to an unprovisioned
                // product; models missing from the local product table are skipped.
                String modelName = BleProductFilter.resolveUnprovisionedModel(deviceName, advData, true);
                if (modelName != null) {
                    IoTProductModel iotProductModel = AppDao.getProductModel(modelName);
                    if (iotProductModel == null) return;

                    switch (iotProductModel.getProtocol()) {
                        // Only protocols 30 to 33 are kept. A device seen again keeps its cached
                        // object with the new RSSI, and the caller is told again on each sighting.
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                            if (!scannedDevices.containsKey(macAddr)) {
                                scannedDevices.put(macAddr, new IoTBleScanned(macAddr, advData, rssi, iotProductModel));
                            } else {
                                scannedDevices.get(macAddr).setRssi(rssi);
                            }
                            rc.onMeshDeviceFound(scannedDevices.get(macAddr));
                            break;
                    }
                }
            }

            @Override
            public void onError(int error, String msg) {
                // do_nothing
            }
        });
        scanHandler.scan();
    }

    /**
     * Set anew by each discoveryMeshDevice call; stopDiscovery only acts on the latest one.
     */
    private IoTBleScanHandler scanHandler;

    @Override
    public void stopDiscovery() {
        if (scanHandler != null) scanHandler.stop();
    }

    /**
     * Session for the current gateway network, built by prepareMeshNetwork and used by every later
     * step.
     */
    private MeshSession meshSession;

    @Override
    public void syncDeviceInfoToCloud(String label, String groupId, int deviceTypeYear, RequestCallback<IoTDevice> cb) {
        // Works on currentDevice, so it must follow identification and provisioning of the same
        // device.
        currentDevice.setLabel(label);
        if (deviceTypeYear > 0) {
            // Slot 2 of productInfos holds the sub-type set in identifyAndProvision; a positive
            // deviceTypeYear replaces it, and zero or less keeps the model's value.
            currentDevice.getProductInfos()[2] = deviceTypeYear;
        }
        if (groupId != null) {
            GroupRecord sceneRecord = AppDao.getDao().getItem(GroupRecord.class, "uuid", groupId);
            currentDevice.setGroupId(sceneRecord.getUuid());

            // Slot 1 is the device type. For types 2, 3 and 4, the device's address is first bound
            // to the group's element id over mesh, and the device is added only if that succeeds.
            switch (currentDevice.getProductInfos()[1]) {
                case 2:
                case 3:
                case 4:
                    meshSession.setGroupElement(currentDevice.getSrcAddr(), sceneRecord.getElementId(), success -> {
                        if (success) {
                            addSubDevice(cb);
                        } else {
                            // On a failed binding the session is reset, and the failure is
                            // reported with code -999 after a 2000 ms delay on the platform
                            // handler.
                            meshSession.resetSession();
                            IoTPlatform.facRunnableHandler().postDelayed(() -> cb.onFailure(-999, "T.T"), 2000);
                        }
                    });
                    break;
                default:
                    addSubDevice(cb);
            }
        } else {
            addSubDevice(cb);
        }
    }

    /**
     * True after the session reports its network ready; together with meshSession it decides
     * whether an old session must be reset.
     */
    private boolean networkReady = false;

    /**
     * Checks three preconditions in order: the gateway exists in the database, an availability
     * check listed it, and it carries mesh key info. Any miss reports -1 and returns before a
     * session is touched.
     */
    private void prepareMeshNetwork(String gatewayId, LoadMeshNwkCallback callback) {
        ILogR.D(tag, "prepareMeshNetworkConfig:mMeshProvisionningStatus",
                provisionStatus);
        DeviceRecord gateway = AppDao.getDao().getItem(DeviceRecord.class, "uuid", gatewayId);
        if (gateway == null) {
            callback.onLoadMeshNwkFailure(-1, "Not found gateway in database");
            return;
        } else if (!gatewayAddresses.containsKey(gatewayId)) {
            callback.onLoadMeshNwkFailure(-1, "Gateway is not available");
            return;
        } else if (gateway.getExtraInfo() == null || gateway.getExtraInfo().getMeshKeyInfo() == null) {
            callback.onLoadMeshNwkFailure(-1, "gateway device not found extra or mesh key or not availabl");
            return;
        }

        // A session from an earlier run is reset before being replaced, so only one proxy
        // connection is driven at a time.
        if (networkReady || meshSession != null) {
            networkReady = false;
            meshSession.resetSession();
            ILogR.D(tag, "load gateway mesh network ");
        }

        // Status is cleared so the disconnect handling below treats a new run as not yet
        // provisioning.
        provisionStatus = MeshSession.ProvisionStatus.None;
        meshSession = new MeshSession(gatewayId, new MeshNwkStatusCallback() {
            @Override
            public void onNetworkReady(boolean isReady) {
                networkReady = isReady;
                ILogR.D(tag, "onNetworkReady: isReady ", isReady);
                if (isReady) {
                    callback.onLoadMeshNwkSuccess();
                } else {
                    callback.onLoadMeshNwkFailure(-1, "init gateway network failure");
                }
            }

            @Override
            public void onMeshConnectionStateChange(int state) {
                ILogR.D(tag, "onMeshConnectionStateChange", state, provisionStatus);
                // Connection state 31 marks a connected device: the caller is told, and
                // provisioning starts with currentDevice's uuid hex turned back into bytes. State
                // 30 starts node setting with the device type.
                switch (state) {
                    case 31:
                        connectCallback.onConnected();
                        meshSession.startProvisioning(ByteUtil.hexToBytes(currentDevice.getUuid()));
                        break;
                    case 30:
                        ILogR.D(tag, "startSetupSettingNode", provisionStatus);
                        meshSession.startSettingNode(currentDevice.getDevType());
                        break;
                    // States 4, 5, 20 and 21 are disconnects. During the listed mid-provisioning
                    // stages the session reconnects; with status None the connection fails with
                    // -1. Any other status ignores the disconnect.
                    case 4:
                    case 5:
                    case 20:
                    case 21:
                        ILogR.D(tag, "disconnect in provision status ", provisionStatus);
                        switch (provisionStatus) {
                            case ConfigBaseMeshSetting:
                            case ConfigHubAddress:
                            case ConfirmSercure:
                            case GettingDeviceInfo:
                            case ConfirmingProvisionning:
                                meshSession.reconnect();
                                break;
                            case None:
                                notifyConnectionFailure(-1, "connecting to device failure");
                                break;
                        }
                        break;
                }
            }
        }, SigMeshFactory.facMeshProxyConnectionHandler());
        ILogR.D(tag, "start load mesh network: ", new Gson().toJson(gateway.getExtraInfo().getMeshKeyInfo()));
        // The network load is posted to the platform runnable handler instead of running inside
        // this call; its result arrives in onNetworkReady.
        IoTPlatform.facRunnableHandler().post(() -> meshSession.loadNetwork(gateway.getExtraInfo().getMeshKeyInfo()));
    }

    /**
     * Returns true only when the location's stored key info has the same uuid and the same network
     * keys and app keys, in the same order and with the same counts. A null argument, a missing
     * location or missing stored keys gives false.
     */
    private boolean isSameMeshKey(MeshKeyInfo meshKeyInfo) {
        LocationRecord locationRecord = AppDao.getDao().getItem(LocationRecord.class, "uuid", requestManager.getLocationId());
        if (meshKeyInfo != null && locationRecord != null) {
            MeshKeyInfo oldMeshKeyInfo = locationRecord.getExtraInfo().getMeshKeyInfo();
            ILogR.D(tag, "locationMesh ", new Gson().toJson(oldMeshKeyInfo));
            if (oldMeshKeyInfo == null) {
                return false;
            } else if (!oldMeshKeyInfo.getUuid().equals(meshKeyInfo.getUuid())) {
                return false;
            }
            String[] oldNetworkKeys = oldMeshKeyInfo.getNetworkKeys();
            String[] meshNetworkKeys = meshKeyInfo.getNetworkKeys();
            if (oldNetworkKeys.length != meshNetworkKeys.length) {
                return false;
            }
            for (int i = 0; i < oldNetworkKeys.length; i++) {
                String s = oldNetworkKeys[i];
                if (!s.equals(meshNetworkKeys[i])) {
                    return false;
                }
            }
            String[] oldAppKeys = oldMeshKeyInfo.getAppKeys();
            String[] meshAppKeys = meshKeyInfo.getAppKeys();
            if (oldAppKeys.length != meshAppKeys.length) {
                return false;
            }
            for (int i = 0; i < oldAppKeys.length; i++) {
                String s = oldAppKeys[i];
                if (!s.equals(meshAppKeys[i])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 1 for protocol 33 and 2 for every other protocol; it is sent to the location only when the
     * address came from the cloud.
     */
    private int provisionType = 0;
    /**
     * Set by fetchNwkAddress; it chooses both the address source and whether provisionType is sent
     * in addSubDevice.
     */
    private boolean fromCloud = false;
    /**
     * The record built for the device being set up, shared by every later step; null after
     * cancelSetupDevice.
     */
    private DeviceRecord currentDevice;

    /**
     * With matching keys, the address comes from a location request. Otherwise it is computed
     * locally from the gateway's children and its value in gatewayAddresses.
     */
    private void fetchNwkAddress(RequestCallback<Integer> callback) {
        String gatewayId = meshSession.getGatewayId();
        DeviceRecord gateway = AppDao.getDao().getItem(DeviceRecord.class, "uuid", gatewayId);
        fromCloud = isSameMeshKey(gateway.getExtraInfo().getMeshKeyInfo());
        if (fromCloud) {
            ILogR.D(tag, "getNwkAddress from Cloud");
            requestManager.sendHttpRequest(new LocationMeshAddrRequest(requestManager.getLocationId()) {
                @Override
                protected void onMeshAddrReceived(int meshAddr) {
                    callback.onSuccess(meshAddr);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    callback.onFailure(errCode, errMsg);
                }
            });
        } else {
            ILogR.D(tag, "getNwkAddress from Gateway", SmartSdk.getJsonUtil().toJson(gateway));
            callback.onSuccess(getNextNwkAddress(gatewayId, gatewayAddresses.get(gatewayId)));
        }
    }

    /**
     * Stores the connect callback and clears any old setup callback, so provisioning completion is
     * ignored until setupDeviceIntoMeshNetwork supplies a new one.
     */
    private void identifyAndProvision(IoTBleScanned device, ConnectMeshDeviceCallback rc) {
        connectCallback = rc;
        setupCallback = null;
        switch (device.getIoTProductModel().getProtocol()) {
            case 33:
                provisionType = 1;
                break;
            default:
                provisionType = 2;
                break;
        }

        fetchNwkAddress(new RequestCallback<Integer>() {
            @Override
            public void onSuccess(Integer obj) {
                onNwkAddress(obj);
            }

            public void onNwkAddress(Integer nwkAddress) {
                // The id is the device's mesh UUID in dashed form; the stored uuid is the same 32
                // hex digits without dashes, which state 31 later converts back to bytes.
                UUID uuid = parseMeshUuid(device.getDatas());
                String id = uuid.toString();
                currentDevice = new DeviceRecord(id);
                currentDevice.setUuid(id.replace("-", ""));
                currentDevice.setRootUuid(meshSession.getGatewayId());
                connectCallback.onConnecting();
                currentDevice.setSrcAddr(nwkAddress);
                currentDevice.setNwkAddr(ByteUtil.getShortHex(nwkAddress));
                // Order is manufacturer, device type, sub-type; syncDeviceInfoToCloud reads slots
                // 1 and 2 by position.
                currentDevice.setProductInfos(new int[]{device.getIoTProductModel().getManufacturer(), device.getIoTProductModel().getDevType(), device.getIoTProductModel().getDevSubType()});
                currentDevice.setFeatures(device.getIoTProductModel().getAttrs());
                currentDevice.setProductId(device.getIoTProductModel().getModelId());
                currentDevice.setProtocolCtl(device.getIoTProductModel().getProtocol());
                currentDevice.setExtraInfo(new DeviceDetail());
                currentDevice.setElementInfos(new HashMap<>());
                currentDevice.getExtraInfo().setEventSupport(device.getIoTProductModel().getEventAttrs());
                currentDevice.setLocationId(requestManager.getLocationId());
                currentDevice.setPartnerId(AppDao.getAppName());

                ILogR.D(tag, "setMeshProvisioningCallback");
                meshSession.setCallback(new MeshSession.MeshSessionCallback() {
                    @Override
                    public void onStatusChanged(MeshSession.ProvisionStatus status) {
                        ILogR.D(tag, "MeshProvisioningCallback:status", status);
                        provisionStatus = status;
                        // Each progress stage maps to a fixed percentage, from 20 for Provisioning
                        // to 90 for ConfirmSercure. IdentifiedNode hands control back to the
                        // caller, and each error status closes the session and reports its own
                        // code.
                        switch (status) {
                            case None:
                                break;
                            case Provisioning:
                                setupCallback.onSetupMeshProgressStatus(currentDevice.getMac(), 20, status.name());
                                break;
                            case FirstProvisioningCompleted:
                                setupCallback.onSetupMeshProgressStatus(currentDevice.getMac(), 30, status.name());
                                break;
                            case ConfirmingProvisionning:
                                setupCallback.onSetupMeshProgressStatus(currentDevice.getMac(), 50, status.name());
                                break;
                            case GettingDeviceInfo:
                                setupCallback.onSetupMeshProgressStatus(currentDevice.getMac(), 60, status.name());
                                break;

                            case ConfigBaseMeshSetting:
                                setupCallback.onSetupMeshProgressStatus(currentDevice.getMac(), 70, status.name());
                                break;
                            case ConfigHubAddress:
                                setupCallback.onSetupMeshProgressStatus(currentDevice.getMac(), 80, status.name());
                                break;
                            case ConfirmSercure:
                                setupCallback.onSetupMeshProgressStatus(currentDevice.getMac(), 90, status.name());
                                break;
                            case IdentifiedNode:
                                connectCallback.onDeviceIdentifiedAndReadyForSetup();
                                break;
                            case Error_Provisionning:
                                notifySetupFailure(8, "Cho thiết bị vào mạng lỗi");
                                break;
                            case Error_ConfirmSecureFailure:
                                notifySetupFailure(10, "Xác nhận bảo mật sai");
                                break;
                            case Error_Identify:
                                notifyConnectionFailure(9, "Nhận diện thiết bị lỗi");
                                break;
                            case Error_Reconnect_Too_Long:
                                notifyConnectionFailure(7, "Đợi kết nối lại thiết bị quá lâu");
                                break;
                            case Error_Disconnected_Too_Much:
                                notifyConnectionFailure(6, "Thiết bị ngắt kết nối quá nhiều");
                                break;
                            case Error_NodeAlreadyProvisioned:
                                notifyConnectionFailure(5, "Thiết bị đã được vào mạng");
                                break;
                            case Error_Node_Config_Failure:
                                notifySetupFailure(4, "Cấu hình thiết bị thất bại");
                                break;
                            case Error_Try_BaseConfig_Failure:
                                notifySetupFailure(3, "Cấu hình cơ bản thất bại");
                                break;
                            case Error_Node_Not_Confirm:
                                notifySetupFailure(2, "Không xác nhận định vị thiết bị");
                                break;
                        }
                    }

                    @Override
                    public void onFirmwareInfo(int firmInfo) {
                        currentDevice.setFirmCode(firmInfo);
                        currentDevice.setFirmVer(StringUtil.getStringFirmVer(firmInfo));
                    }

                    @Override
                    public void onProvisionCompleted(String mac, int[] addresses, byte[] devKey, int cpsLength, int edLength) {
                        // Completion is used only after setup has started. The device key is
                        // stored, and the gateway's address value moves to the last element
                        // address so the next device is numbered above it.
                        if (setupCallback != null) {
                            ILogR.D(tag, "onProvisionDeviceCompleted: ", mac, Arrays.toString(addresses));
                            currentDevice.getExtraInfo().setMdKey(ByteUtil.bytesToHex(devKey));
                            gatewayAddresses.put(meshSession.getGatewayId(), addresses[addresses.length - 1]);
                            // add models
                            ProductModelEntity iotProductModel = AppDao.getDao().getItem(ProductModelEntity.class, "modelId", currentDevice.getProductId());
                            // Element ids and infos are rebuilt from the assigned addresses and
                            // the stored product model; they replace the empty map set at
                            // creation.
                            DeviceRecord devRebuild = DeviceUtils.createDevice(addresses, iotProductModel);
                            currentDevice.setElementIds(devRebuild.getElementIds());
                            currentDevice.setElementInfos(devRebuild.getElementInfos());
                            setupCallback.onSetupMeshConfigurationCompleted();
                        }
                    }
                });
                // Connection progress comes back through the MeshNwkStatusCallback given in
                // prepareMeshNetwork, not through this call.
                meshSession.connect(new IoTBleDevice(device.getMac(), device.getRssi()), 2);
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                rc.onConnectionFailure(errCode, errMsg);
            }
        });
    }

    private ConnectMeshDeviceCallback connectCallback;

    @Override
    public void connectAndIdentifyDevice(String gatewayId, IoTBleScanned device, ConnectMeshDeviceCallback callback) {
        prepareMeshNetwork(gatewayId, new LoadMeshNwkCallback() {
            @Override
            public void onLoadMeshNwkSuccess() {
                identifyAndProvision(device, callback);
            }

            @Override
            public void onLoadMeshNwkFailure(int errCode, String errMsg) {
                // The loader's own code and message are replaced by a fixed -1 and a fixed
                // message.
                callback.onConnectionFailure(-1, "prepare mesh network failure");
            }
        });


    }

    /**
     * Set only by setupDeviceIntoMeshNetwork; null until then and after a cancel.
     */
    private SetupDeviceMeshCallback setupCallback;

    @Override
    public void setupDeviceIntoMeshNetwork(SetupDeviceMeshCallback callback) {
        setupCallback = callback;
        DeviceRecord gateway = AppDao.getDao().getItem(DeviceRecord.class, "uuid", currentDevice.getRootUuid());
        int addr = 0;
        boolean isSetupAdd = false;
        // Chooses the hub address and the setup flag per protocol. For example, protocol 32 with a
        // product other than the one named gets the gateway address and true, and protocol 30 from
        // manufacturer 101 gets 0 and true. Protocols outside 30 to 33 get 0 and false.
        switch (currentDevice.getProtocolCtl()) {
            case 30:
                if (currentDevice.getManufacturer() == 101) {
                    isSetupAdd = true;
                }
                break;
            case 31:
                addr = gateway.getSrcAddr();
                break;
            case 32:
                if (!"RDSWBM0301030001".equals(currentDevice.getProductId())) {
                    addr = gateway.getSrcAddr();
                }
                isSetupAdd = true;
                break;
            case 33:
                addr = gateway.getSrcAddr();
                isSetupAdd = !"RDMLBM2102010001".equals(currentDevice.getProductId());
                break;
        }
        ILogR.D(tag, "setupDevice", currentDevice.getSrcAddr());
        meshSession.setupDevice(currentDevice.getSrcAddr(), 0, addr, isSetupAdd, isSpecialProduct(currentDevice.getProductId()), gateway.getExtraInfo().getMeshKeyInfo());
    }

    @Override
    public void quickSetupAndSyncDeviceToCloud(String gatewayId, IoTBleScanned device, String label, String groupId, int deviceTypeYear, QuickSetupDeviceCallback callback) {
        connectAndIdentifyDevice(gatewayId, device, new ConnectMeshDeviceCallback() {
            @Override
            public void onConnecting() {

            }

            @Override
            public void onConnected() {

            }

            @Override
            public void onDeviceIdentifiedAndReadyForSetup() {
                setupDeviceIntoMeshNetwork(new SetupDeviceMeshCallback() {
                    @Override
                    public void onSetupMeshProgressStatus(String mac, int percent, String statusName) {
                        callback.onSetupProgress(percent, statusName);
                    }

                    @Override
                    public void onSetupMeshConfigurationCompleted() {
                        syncDeviceInfoToCloud(label, groupId, deviceTypeYear, new RequestCallback<IoTDevice>() {
                            @Override
                            public void onSuccess(IoTDevice obj) {
                                onDeviceSynced(obj);
                            }

                            public void onDeviceSynced(IoTDevice device) {
                                callback.onSuccess(device);
                            }

                            @Override
                            public void onFailure(int errCode, String errMsg) {
                                callback.onFailure(errCode, errMsg);
                            }
                        });
                    }

                    @Override
                    public void onSetupFailure(int errCode, String errMsg) {
                        callback.onFailure(errCode, errMsg);
                    }
                });
            }

            @Override
            public void onConnectionFailure(int errCode, String errMsg) {
                callback.onFailure(errCode, errMsg);
            }
        });
    }

    /**
     * The session is closed before the caller hears of the failure; both calls are skipped when
     * their object is null.
     */
    private void notifySetupFailure(int errCode, String errMsg) {
        if (meshSession != null) meshSession.closeSession();
        if (setupCallback != null) setupCallback.onSetupFailure(errCode, errMsg);
    }

    /**
     * Same as notifySetupFailure but reports through the connect callback, for failures before
     * setup has begun.
     */
    private void notifyConnectionFailure(int errCode, String errMsg) {
        if (meshSession != null) meshSession.closeSession();
        if (connectCallback != null) connectCallback.onConnectionFailure(errCode, errMsg);
    }

    private void addSubDevice(RequestCallback<IoTDevice> cb) {
        // provisionType is sent only when the address came from the cloud; otherwise 0 is sent.
        requestManager.addSubDeviceToLocation(currentDevice, fromCloud ? provisionType : 0, new RequestCallback<DeviceRecord>() {
            public void onDeviceAdded(DeviceRecord device) {
                meshSession.closeSession();
                cb.onSuccess(device);
            }

            @Override
            public void onSuccess(DeviceRecord obj) {
                onDeviceAdded(obj);
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                ILogR.D(tag, "addSubDevice ", errCode, errMsg);
                // A failed add tears down the session and clears currentDevice before the caller
                // is told.
                cancelSetupDevice();
                cb.onFailure(errCode, errMsg);
            }
        });
    }

    /**
     * Latest status from the session; prepareMeshNetwork's disconnect handling reads it to choose
     * between reconnecting and failing.
     */
    private MeshSession.ProvisionStatus provisionStatus = MeshSession.ProvisionStatus.None;

    // region Utils
    private int getNextNwkAddress(String gatewayId, int minAddr) {
        int nextAddr = 0;
        ILogR.D(tag, "getNextAddress by gatewayId");
        Collection<DeviceRecord> deviceList = AppDao.getDao().getItems(DeviceRecord.class, "rootUuid", gatewayId);
        for (final DeviceRecord device : deviceList) {
            switch (device.getProtocolCtl()) {
                case 30:
                case 31:
                case 32:
                    // Protocols 30 to 32 use every element id, while protocol 33 uses only the
                    // source address; other protocols are not counted.
                    for (int nwkAddr : device.getElementIds()) if (nextAddr <= nwkAddr) nextAddr = nwkAddr + 1;
                    break;
                case 33:
                    if (nextAddr <= device.getSrcAddr()) nextAddr = device.getSrcAddr() + 1;
                    break;
                default:
                    break;
            }

        }
        return nextAddr > minAddr ? nextAddr : minAddr;
    }

    @Override
    public void cancelSetupDevice() {
        ILogR.D(tag, "cancelSetupMeshDevice::");
        // The session is reset only while a device is in progress, but it is closed whenever one
        // exists. Status and the scan cache are cleared either way.
        if (meshSession != null) {
            if (currentDevice != null) {
                meshSession.resetSession();
                currentDevice = null;
            }
            meshSession.closeSession();
            setupCallback = null;
        }
        provisionStatus = MeshSession.ProvisionStatus.None;
        scannedDevices.clear();
    }


    /**
     * The Bluetooth Mesh Provisioning Service, 16-bit id 0x1827, on the Bluetooth base UUID.
     */
    public static final UUID MESH_PROVISIONING_SERVICE = UUID.fromString("00001827-0000-1000-8000-00805F9B34FB");

    /**
     * Reads the first 16 bytes of the provisioning service data as two big-endian longs, forming
     * the device UUID; it needs at least 18 bytes, and the bytes after 16 are not read. Missing or
     * shorter data gives null.
     */
    private UUID parseMeshUuid(byte[] scanRecord) {
        byte[] data = getServiceData(scanRecord, MESH_PROVISIONING_SERVICE);
        if (data == null || data.length < 18)
            return null;
        ByteBuffer bb = ByteBuffer.wrap(data);
        long high = bb.getLong();
        long low = bb.getLong();
        return new UUID(high, low);
    }

    /**
     * True only for the one product id in the list; a null name gives false.
     */
    private boolean isSpecialProduct(String productName) {
        if (productName == null) return false;
        List<String> specialList = Collections.singletonList(IoTProductId.RGBMSD25010001.name());

        for (String special : specialList) {
            if (productName.equals(special)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the service data for the given UUID, or null when the scan record cannot be parsed.
     */
    public static byte[] getServiceData(byte[] scanRecord, UUID serviceUuid) {
        ScanRecordFilter record = ScanRecordFilter.parseFromBytes(scanRecord);
        if (record != null) {
            return record.getServiceData(serviceUuid);
        }
        return null;
    }

}
