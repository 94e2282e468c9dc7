/*
 * Sets up a directly connected device over a Wile configuration link. It connects, checks the
 * state the device reports, lets the caller scan for and send Wi-Fi credentials, then registers
 * the device in the cloud and pushes the configuration to it. The link, the reported device state,
 * the setup callback and the pending cloud ack are fields shared across calls.
 * connectAndIdentifyDevice has to come first: with no link, the other setup and Wi-Fi methods fail
 * with code -1. The reported state picks the cloud path. For states 0 and 16, cloud, MQTT and mesh
 * settings are sent and the device record is created here. For 26 and 27, a key pair is exchanged
 * and the device's uuid arrives by ack.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.SetupWileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.handler.ConfigWileDirectDeviceHandler;
import rogo.iot.module.utils.ByteUtil;

public class WileDirectConfigurator implements ConfigWileDirectDeviceHandler {
    /**
     * Tag passed to every debug log call in this class.
     */
    private final String logTag = "ConfigWileDirectDeviceHandlerImpl";

    RogoSmartService manager;
    /**
     * Open configuration link; null before connecting and after success, failure or cancel, which
     * the status callbacks check to ignore late events.
     */
    WileConfigHandler connection;
    /**
     * Id reported by onWileConnectionReady; only 0, 16, 26 and 27 are accepted, and
     * setupAndSyncDeviceToCloud branches on it.
     */
    int deviceState;

    /**
     * Lowercased key returned by createShareLoginWithDevice, used as the uuid under which the
     * device's cloud ack is awaited.
     */
    String cloudKey;
    /**
     * Ack waiting for the device in the 26/27 path; releaseAckCallback unregisters it.
     */
    AckStatusCallback cloudConfigAck;

    private String wifiSsid;
    /**
     * Device info from the last connect; its product id selects the product model in the 0/16
     * path.
     */
    private IoTDirectDeviceInfo directInfo;

    /**
     * Receiver of progress and failure for the current session; failSetup clears it so a session
     * reports at most one failure through it.
     */
    SetupWileDirectDeviceCallback setupCallback;
    /**
     * Device uuid from the ack payload; a later Timeout still counts as success once it is set.
     */
    private String deviceUuid;

    public WileDirectConfigurator(RogoSmartService manager) {
        this.manager = manager;
    }

    @Override
    public void connectAndIdentifyDevice(final IoTDirectDeviceInfo deviceInfo, SetupWileDirectDeviceCallback callback) {
        // Drops any cloud ack and uuid left from an earlier session before the new one starts.
        releaseAckCallback();
        directInfo = deviceInfo;
        setupCallback = callback;
        // The previous link is closed before it is replaced; its delayed query checks 'connection
        // != this' and returns, but its other callbacks still act on the current fields.
        if (connection != null) {
            connection.close();
        }
        // Progress 10 is reported before the connection attempt begins.
        setupCallback.onProgress(10, "connecting device");
        connection = new WileConfigHandler() {
            @Override
            protected void onWileConnectionReady(String name, int id, int flag) {
                ILogR.D(logTag, "onWileConnectionReady::", (deviceState), (id), (flag));
                // The reported id is stored for setupAndSyncDeviceToCloud, which must only run
                // after this callback.
                deviceState = id;
                switch (deviceState) {
                    case 0:
                    case 16:
                    case 26:
                    case 27:
                        // The connectivity query runs 1000 ms after the link is ready, on the
                        // platform's runnable handler.
                        IoTPlatform.facRunnableHandler().postDelayed(() -> {
                            if (connection != this) return; // cancelled, failed or replaced meanwhile
                            connection.requestConnectivityInfo(new RequestCallback<Collection<IoTNetworkConnectivity>>() {
                                @Override
                                public void onSuccess(Collection<IoTNetworkConnectivity> ios) {
                                    ILogR.D(logTag, "getNetworkConnectivityInfos:success", (ios.size()));
                                    if (setupCallback != null) {
                                        // The caller gets the MAC as the link reports it plus the
                                        // hex of its raw bytes, along with the device's interface
                                        // list.
                                        setupCallback.onDeviceIdentifiedAndReadySetup(connection.getMac(), ByteUtil.bytesToHex(connection.getMacBytes()), ios);
                                    }
                                }

                                @Override
                                public void onFailure(int errCode, String errMessage) {
                                    ILogR.D(logTag, "getNetworkConnectivityInfos:failure", (errCode), (errMessage));
                                    if (setupCallback != null) {
                                        // On a failed query the caller still gets a single entry
                                        // for interface 0 with type 2 and status 4, so setup can
                                        // continue instead of stopping.
                                        ArrayList<IoTNetworkConnectivity> nws = new ArrayList<>();
                                        IoTNetworkConnectivity nw = new IoTNetworkConnectivity();
                                        nw.setInfNo(0);
                                        nw.setInfType(2);
                                        nw.setStatus(4);
                                        nws.add(nw);
                                        setupCallback.onDeviceIdentifiedAndReadySetup(connection.getMac(), ByteUtil.bytesToHex(connection.getMacBytes()), nws);
                                    }
                                }
                            });
                        }, 1000L);
                        break;
                    default:
                        // Any other id is treated as a device that has not been reset; the link is
                        // closed and the setup fails with -1.
                        failSetup(-1, "Device is not reseted");
                        break;
                }
            }

            @Override
            protected void onNetworkInterfaceStatus(int infno, int order, int identifier) {
                ILogR.D(logTag, "onNetworkInterfaceStatus", (infno), (order), (identifier));
            }

            @Override
            public void onConnectionFailure() {
                failSetup(-1, "Connection failure");
            }

            @Override
            public void onConnectionLost() {
                // Loss is ignored once the link field is null, as after failSetup, resetSetup or
                // the successful 26/27 path, so closing a link does not report a second failure.
                if (connection != null) {
                    failSetup(-1, "Connection failure");
                }
            }
        };
        connection.connect(deviceInfo);
    }

    @Override
    public void getNetworkConnectivityInfo(RequestCallback<Collection<IoTNetworkConnectivity>> callback) {
        ILogR.D(logTag, "checkNetworkConnectivityInfo");
        // Asks the open link for its interface list, or fails with -1 when no link is open.
        if (connection != null) {
            connection.requestConnectivityInfo(callback);
        } else {
            callback.onFailure(-1, "device is not connect yet");
        }
    }

    @Override
    public void setupAndSyncDeviceToCloud(final String deviceName, final String location, int devSubType, final RequestCallback<IoTDevice> callback) {
        ILogR.D(logTag, "completeSetupDevice", deviceName, location, (devSubType), (connection != null));
        if (connection != null) {
            // Read before the switch, so directInfo must come from an earlier
            // connectAndIdentifyDevice.
            final String productId = directInfo.getProductId();
            switch (deviceState) {
                case 0:
                case 16: {
                    // The location's mesh key info comes from its extra info, so a location record
                    // without it fails the setup before anything is sent.
                    LocationRecord locationRecord = AppDao.getDao().getItem(LocationRecord.class, "uuid", manager.getLocationId());
                    if (locationRecord != null && locationRecord.getExtraInfo() != null) {
                        // Sends the cloud host, app key, location, product, HTTPS certificate,
                        // MQTT endpoints, port and certificate, and mesh key in one call; the
                        // callbacks below report each accepted step as progress 30 to 70.
                        connection.configure("device.iot-cloud.example", AppDao.getAppKey(), manager.getLocationId(), manager.getProductId(),
                                AppDao.getHttpsCert(), 2, AppDao.getMqttUrl(), AppDao.getLowerMqttEndpoint(),
                                AppDao.getMqttPort(), AppDao.getMqttCert(), locationRecord.getExtraInfo().getMeshKeyInfo(), new WileConfigHandler.ConfigCallback() {
                                    @Override
                                    public void onCloudInfoOk() {
                                        setupCallback.onProgress(30, "sync cloud information success");
                                    }

                                    @Override
                                    public void onMqttInfoOk() {
                                        setupCallback.onProgress(40, "sync http cert success");
                                    }

                                    @Override
                                    public void onHttpCertOk() {
                                        setupCallback.onProgress(50, "sync mqtt information success");
                                    }

                                    @Override
                                    public void onMeshKeyOk() {
                                        setupCallback.onProgress(60, "sync mqtt cert success");
                                    }

                                    @Override
                                    public void onMqttCertOk() {
                                        setupCallback.onProgress(70, "sync mesh information success");
                                        // After the last step the cloud is asked for a network
                                        // address for this location; the device record is built
                                        // only once that address arrives.
                                        manager.sendHttpRequest(new LocationMeshAddrRequest(manager.getLocationId()) {
                                            @Override
                                            protected void onMeshAddrReceived(int mad) {
                                                setupCallback.onProgress(80, "sync iot network address success");
                                                // The product model is looked up by the product id
                                                // captured when setup began.
                                                ProductModelEntity md = AppDao.getDao().getItem(ProductModelEntity.class, "modelId", productId);
                                                DeviceRecord dr = new DeviceRecord(null, deviceName, null, new DeviceDetail());
                                                dr.getExtraInfo().setEventSupport(md.getExtraInfo().getEventAttrs());
                                                dr.getExtraInfo().setMeshKeyInfo(locationRecord.getExtraInfo().getMeshKeyInfo());
                                                dr.setGroupId(location);
                                                dr.setProductId(md.getModelId());
                                                dr.setMac(connection.getMac());
                                                dr.setSrcAddr(mad);
                                                dr.setFeatures(md.getAttrs());
                                                dr.setProtocolCtl(md.getProtocol());
                                                // A non-zero devSubType overrides the model's sub
                                                // type; for example 0 keeps the model value and 3
                                                // stores 3.
                                                dr.setProductInfos(new int[]{md.getManufacturer(), md.getDevType(), devSubType != 0 ? devSubType : md.getDevSubType()});
                                                dr.setCdev(CdevType.WILE_DIRECT);
                                                // Element ids and element infos come from a record
                                                // built from the model for the single address mad;
                                                // only those two parts are copied into dr.
                                                DeviceRecord ndr = DeviceUtils.createDevice(new int[]{mad}, md);
                                                dr.setElementIds(ndr.getElementIds());
                                                dr.setElementInfos(ndr.getElementInfos());
                                                // The record is added to the cloud first; the device
                                                // is configured only after the cloud accepts it, so
                                                // it uses the uuid and values the cloud returned.
                                                manager.addDevice(dr, 1, new RequestCallback<DeviceRecord>() {
                                                    @Override
                                                    public void onSuccess(final DeviceRecord r) {
                                                        setupCallback.onProgress(90, "sync device information to cloud success");
                                                        // The group named in the returned record supplies
                                                        // its element id; a missing group sends 0.
                                                        GroupRecord group = AppDao.getDao().getItem(GroupRecord.class, "uuid", r.getGroupId());
                                                        ArrayList<int[]> dattrs = new ArrayList<>();
                                                        // Each element becomes an array of its id, its type
                                                        // and then its attributes. Type 0 falls back to the
                                                        // device type, so element 1 with type 0, device type
                                                        // 5 and attributes {2, 3} becomes {1, 5, 2, 3}.
                                                        // Element ids with no info are skipped.
                                                        for (int eid : r.getElementIds()) {
                                                            IoTElementInfo ine = r.getElementInfos().get(eid);
                                                            if (ine != null) {
                                                                int t = ine.getDevType() != 0 ? ine.getDevType() : r.getDevType();
                                                                int[] dattr = new int[ine.getAttrs().length + 2];
                                                                dattr[0] = eid;
                                                                dattr[1] = t;
                                                                int cnt = 2;
                                                                for (int v : ine.getAttrs()) {
                                                                    dattr[cnt] = v;
                                                                    cnt++;
                                                                }
                                                                dattrs.add(dattr);
                                                            }
                                                        }
                                                        // Sends the device's identity, network address,
                                                        // product data, group element and element attributes
                                                        // over the link and waits for the device's
                                                        // confirmation (the true argument).
                                                        connection.sendDeviceConfig(r.getUuid(), r.getMac(), r.getEid(), r.getProtocolCtl(),
                                                                r.getNwkAddrValue(), r.getManufacturer(), r.getDevType(), group != null ? group.getElementId() : 0, dattrs, true, new SuccessRequestCallback() {
                                                                    @Override
                                                                    public void onSuccess() {
                                                                        // On confirmation the device's entry is removed from
                                                                        // the smart-config list by MAC and the link is
                                                                        // closed before the caller hears of success.
                                                                        manager.removeSmartConfigDevice(r.getMac());
                                                                        resetSetup();
                                                                        callback.onSuccess(r);
                                                                    }

                                                                    @Override
                                                                    public void onFailure(int errCode, String errMessage) {
                                                                        // A rejected configuration closes the link and fails
                                                                        // through the setup callback, not through this
                                                                        // method's callback.
                                                                        failSetup(errCode, errMessage);
                                                                    }
                                                                });
                                                    }

                                                    @Override
                                                    public void onFailure(int errCode, String errMessage) {
                                                        failSetup(errCode, errMessage);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(int errCode, String errMessage) {
                                                ILogR.D(logTag, "onError", (errCode), (errMessage));
                                                failSetup(errCode, errMessage);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(int errCode, String errMessage) {
                                        failSetup(errCode, errMessage);
                                    }
                                });
                    } else {
                        failSetup(-1, "not found location mesh info");
                    }
                }
                break;
                case 26:
                case 27: {
                    // Three random bytes, six hex characters, serve as the address sent both to
                    // the cloud and to the device.
                    final byte[] addressBytes = ByteUtil.randomBytes(3);
                    final String address = ByteUtil.bytesToHex(addressBytes);
                    manager.createShareLoginWithDevice(address, deviceName, location, new RequestCallback<String>() {
                        @Override
                        public void onSuccess(final String r) {
                            // The key is kept lowercased for the ack registration, while the
                            // device receives it decoded from the hex string as returned.
                            cloudKey = r.toLowerCase();
                            setupCallback.onProgress(50, "create cloud config success");
                            // The device gets the random address bytes and the cloud key; once it
                            // accepts them, the uuid it registers with arrives as an ack under
                            // cloudKey.
                            connection.sendKeyPair(addressBytes, ByteUtil.hexToBytes(r), new SuccessRequestCallback() {
                                @Override
                                public void onSuccess() {
                                    ILogR.D(logTag, "startSyncCloudConfigToDevice", r);
                                    setupCallback.onProgress(60, "device accept request cloud config");
                                    // The ack waits up to 60000 ms for the device's reply and is
                                    // kept in cloudConfigAck so cancel or a new session can
                                    // unregister it.
                                    manager.registerAckByUuid(cloudKey, cloudConfigAck = new AckStatusCallback(60000L) {
                                        @Override
                                        public void onStatus(int what, IoTAckStatus status, int arg1) {
                                            // A successful reply carries the device uuid as its
                                            // payload; the link is closed and the record is read
                                            // from the local store by that uuid before success is
                                            // reported.
                                            if (status == IoTAckStatus.RepliedStatusSuccess) {
                                                deviceUuid = new String(cloudConfigAck.getPayload());
                                                connection.close();
                                                connection = null;
                                                callback.onSuccess(AppDao.getDao().getItem(DeviceRecord.class, IoTDevice.class, "uuid", deviceUuid));
                                            } else if (status == IoTAckStatus.Timeout) {
                                                if (deviceUuid != null) {
                                                    callback.onSuccess(AppDao.getDao().getItem(DeviceRecord.class, IoTDevice.class, "uuid", deviceUuid));
                                                } else {
                                                    callback.onFailure(-1, "Sync CloudConfig To Device timeout");
                                                }
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(int errCode, String errMessage) {
                                    failSetup(errCode, errMessage);
                                }
                            });
                        }

                        @Override
                        public void onFailure(int errCode, String errMessage) {
                            // A failed share login is reported through the setup callback
                            // directly, not failSetup, so the link stays open and this method's
                            // callback is not called.
                            setupCallback.onSetupFailure(errCode, errMessage);
                        }
                    });
                }
                break;
            }
        } else {
            // Without a link neither path runs and the caller gets failure -1.
            callback.onFailure(-1, "not init connect yet");
        }
    }

    @Override
    public void quickSetupAndSyncDeviceToCloud(final String ssid, final String password, final String deviceName, final String location, int devSubType, final RequestCallback<IoTDevice> callback) {
        // Wi-Fi is set on interface 0, and the true flag makes the cloud step wait for the device
        // to confirm the credentials.
        requestConnectWifiNetwork(0, ssid, password, true, new SuccessRequestCallback() {
            @Override
            public void onSuccess() {
                setupAndSyncDeviceToCloud(deviceName, location, devSubType, new RequestCallback<IoTDevice>() {
                    @Override
                    public void onSuccess(IoTDevice r) {
                        // resetSetup may run again here after the 0/16 path already closed the
                        // link; it checks for null, so repeating it is harmless.
                        resetSetup();
                        callback.onSuccess(r);
                    }

                    @Override
                    public void onFailure(int errCode, String errMessage) {
                        callback.onFailure(errCode, errMessage);
                    }
                });
            }

            @Override
            public void onFailure(int errCode, String errMessage) {
                callback.onFailure(errCode, errMessage);
            }
        });
    }

    @Override
    public void quickConnectAndSetupAndSyncDeviceToCloud(IoTDirectDeviceInfo deviceInfo, final String ssid, final String password, final String deviceName, final String location, final int devSubType, final QuickSetupDeviceCallback callback) {
        // Chains all steps: connect and identify, then Wi-Fi, then cloud setup, with progress and
        // setup failures forwarded to the quick callback.
        connectAndIdentifyDevice(deviceInfo, new SetupWileDirectDeviceCallback() {
            @Override
            public void onDeviceIdentifiedAndReadySetup(String id, String name, Collection<IoTNetworkConnectivity> nwInfos) {
                quickSetupAndSyncDeviceToCloud(ssid, password, deviceName, location, devSubType, new RequestCallback<IoTDevice>() {
                    @Override
                    public void onSuccess(IoTDevice r) {
                        // resetSetup ends the session after success, closing the link and
                        // releasing any cloud ack.
                        resetSetup();
                        callback.onSuccess(r);
                    }

                    @Override
                    public void onFailure(int errCode, String errMessage) {
                        callback.onFailure(errCode, errMessage);
                    }
                });
            }

            @Override
            public void onProgress(int progress, String message) {
                callback.onSetupProgress(progress, message);
            }

            @Override
            public void onSetupFailure(int status, String message) {
                callback.onFailure(status, message);
            }
        });
    }

    @Override
    public void requestConnectWifiNetwork(int infNo, String ssid, String pass, boolean flag, SuccessRequestCallback callback) {
        ILogR.D(logTag, "setNetworkConnectWifi");
        if (connection != null) {
            wifiSsid = ssid;
            // With flag set the caller waits for the device's reply; otherwise the credentials are
            // sent with no callback and success is reported at once.
            if (flag) {
                connection.configWifi(infNo, ssid, pass, callback);
            } else {
                connection.configWifi(infNo, ssid, pass, null);
                callback.onSuccess();
            }
        } else {
            callback.onFailure(-1, "not init connect yet");
        }
    }

    @Override
    public void scanWifi(int timeout, final RequestCallback<Collection<IoTWifiInfo>> callback) {
        // Scans on interface 0.
        scanWifi(0, timeout, callback);
    }

    @Override
    public void scanWifi(int infNo, int timeout, final RequestCallback<Collection<IoTWifiInfo>> callback) {
        ILogR.D(logTag, "scanWifi");
        if (connection != null) {
            connection.scanWifi(infNo, timeout, callback);
        } else {
            callback.onFailure(-1, "not init connect yet");
        }
    }

    @Override
    public void cancel() {
        resetSetup();
    }

    /**
     * Ends a session: releases the cloud ack, closes the link if open and clears the field so
     * later link events are ignored.
     */
    private void resetSetup() {
        releaseAckCallback();
        if (connection != null) {
            connection.close();
        }
        connection = null;
    }

    /**
     * deviceUuid is cleared together with the ack, so a later session cannot treat an old uuid as
     * its own success.
     */
    private void releaseAckCallback() {
        if (cloudConfigAck != null) {
            manager.unregisterAck(cloudConfigAck);
            cloudConfigAck = null;
        }
        deviceUuid = null;
    }

    /**
     * The link is closed and cleared first, then setupCallback is taken out of its field before
     * being called, so further failures from the same session find it null and are not reported
     * twice.
     */
    final void failSetup(int errCode, String errMessage) {
        if (connection != null) {
            connection.close();
            connection = null;
        }
        if (setupCallback != null) {
            SetupWileDirectDeviceCallback cb = setupCallback;
            setupCallback = null;
            cb.onSetupFailure(errCode, errMessage);
        }
    }
}
