/*
 * Abstract base for the app service. run() builds the TCP client and server, the cloud session and
 * the local CLI session. If an IoTServiceDevice module exists, it also installs a DevIoTCallback
 * that forwards device events to appCallback. mDNS service names, split on '_' and keyed by a
 * prefix, fill ipByKey, ipByEid and portByIp. The sendMsgTo* methods read these maps under
 * lockToSyncSocket to route frames to a LAN peer over TCP, and incoming TCP frames also teach the
 * maps new peers. Cloud events in onEventWithData are applied to deviceApp before reaching
 * appCallback. run() must come first, because it creates cloudSession and tcpServer.
 */
package jalvelix;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import rogo.iot.module.cloudapi.IoTCloud;
import rogo.iot.module.cloudapi.http.IoTHttpRequest;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTTimerMgmt;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.entity.IoTMDnsServiceInfo;
import rogo.iot.module.platform.entity.IoTRadioNwkProxyUsb;
import rogo.iot.module.platform.localnwk.IoTMDnsDiscoveryHandler;
import rogo.iot.module.platform.localnwk.IoTTcpClientHandler;
import rogo.iot.module.platform.localnwk.IoTTcpServerHandler;
import rogo.iot.module.platform.localnwk.callback.IoTMDnsDiscoveryCallback;
import rogo.iot.module.platform.localnwk.callback.IoTTcpServerCallback;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.platform.service.IoTServiceApp;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.WileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocore.sdk.define.IoTWileDirectDeviceStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.sigmesh.MeshKeyInfo;
import rogo.iot.module.utils.ByteUtil;

/**
 * The type App service base.
 */
public abstract class AppServiceBase implements CloudCoreApi.SyncListener, RogoCliManager.CliCommandListener, IoTServiceApp {
    // TAG
    private final String LOG_TAG = "RogoAppServiceBase";
    // Session counter, wraps at 65000
    private int socketSequence = 0;
    //------- device management -------------
    // lan support storages
    private IoTMDnsDiscoveryHandler mDnsDiscovery;
    /**
     * Receives incoming frames through tcpServerCallback; the port it starts on is written into
     * every outgoing frame by sendMsgToLocalNwkInternal.
     */
    private IoTTcpServerHandler tcpServer;
    /**
     * Used only by sendMsgToLocalNwkInternal to push a frame to a resolved ip and port.
     */
    private IoTTcpClientHandler tcpClient;
    private final GsonJsonUtil jsonHelper = new GsonJsonUtil();

    protected GsonJsonUtil getJsonHelper() {
        return jsonHelper;
    }

    // ip address support
    private HashMap<String, String> ipByKey = new HashMap<>();
    /**
     * Alongside ipByKey (group names, uuids and sender ids mapped to an ip), this maps an eid
     * decoded from the first two bytes of each hex part of an mDNS '02' name to its host;
     * sendMsgToDevice uses it as a fallback and sendMsgToLocalNwkByEid uses it alone.
     */
    private HashMap<Integer, String> ipByEid = new HashMap<>();
    /**
     * Port per ip, filled from mDNS results and from bytes 5 and 6 of incoming TCP frames; a
     * missing or zero entry makes any send to that ip fail.
     */
    private HashMap<String, Integer> portByIp = new HashMap<>();
    /**
     * Devices waiting for configuration, keyed by mac for '04' names and by uuid for '72' names;
     * getSmartConfigDevices returns this same map, so callers share it.
     */
    private HashMap<String, IoTDirectDeviceInfo> smartConfigDevices = new HashMap<>();
    /**
     * object to sync lan is thread safe
     */
    private final Object lockToSyncSocket = new Object();

    // LocalNetwork session
    private RogoCliManager localNwkSession;
    /**
     * Set only by startWileDirectSession and cleared by stopWileDirectSession;
     * sendMsgToWileDirectBle requires it to be set.
     */
    private DirectDeviceHandler wileDirectSession;

    /**
     * Wall-clock milliseconds taken at the start of run(), returned by getStartTime.
     */
    private long startTime;

    // iot device
    private DevIoTCallback deviceApp;

    /**
     * Handlers call this directly, so setAppCallback must be called before events or device
     * callbacks arrive.
     */
    protected AppCallback appCallback;
    /**
     * Optional listener; every use checks for null before reporting a found or removed device.
     */
    private DiscoverySmartDeviceCallback smartDeviceCallback;

    // cloud session
    private CloudCoreApi cloudSession;
    /**
     * Taken from IoTServiceDevice.getDevIoT() in run(). When it is null, run() creates its own
     * mDNS handler, startLocalNetwork drives discovery itself, and startHostDevice only syncs
     * cloud data.
     */
    private IoTServiceDevice devIoT;

    /**
     * On create.
     */
    public void run() {
        startTime = (new Date()).getTime();

        // Init NetworkDiscoveryListener
        IoTMDnsDiscoveryCallback discoveryCallback = new IoTMDnsDiscoveryCallback() {
            @Override
            public void onServiceFound(IoTMDnsServiceInfo info) {
                ILogR.D(LOG_TAG, "onServiceDnsFound", getJsonHelper().toJson(info));
                String serviceName = info.getServiceName();
                int servicePort = info.getPort();
                String serviceHost = info.getInet4Address();
                try {
                    // Services without a positive port are ignored entirely, including their name.
                    if (servicePort > 0) {
                        // The first '_'-separated part selects the record kind ('01', '02', '04'
                        // or '72') and the remaining parts carry the data for that kind.
                        String[] pair = serviceName.split("_");
                        // Slashes are stripped from the address text so the host can be used as a
                        // plain ip key.
                        String host = serviceHost.replace("/", "");
                        if (pair[0].equals("01")) {
                            // link group names with ip
                            for (String s : pair) {
                                // Only parts longer than two characters become keys, which skips
                                // the two-character prefix; each key maps to the host.
                                if (s.length() > 2) {
                                    ipByKey.put(s, host);
                                }
                            }
                            // link port with ip
                            portByIp.put(host, servicePort);
                        } else if (pair[0].equals("02")) {
                            // eid devices
                            for (int i = 1; i < pair.length; i++) {
                                // Each remaining part is hex and only its first two bytes form the
                                // eid. A part that decodes to null is skipped. A part of a single
                                // byte throws, and the outer catch drops the rest of the name.
                                byte[] bytes = ByteUtil.hexToBytes(pair[i]);
                                if (bytes != null) {
                                    int eid = ByteUtil.getUShort(bytes[0], bytes[1]);
                                    ipByEid.put(eid, host);
                                    ILogR.D(LOG_TAG, Arrays.toString(bytes), eid);
                                }
                            }
                            // link port with ip
                            portByIp.put(host, servicePort);
                        } else if (pair[0].equals("04")) {

                            // For '04' names, part 1 is the eid, part 2 the model and part 3 the
                            // mac. The host is recorded only when AppDao knows a uuid for that
                            // eid.
                            int eid = ByteUtil.getUShort(ByteUtil.hexToBytes(pair[1]));
                            String uuid = AppDao.getObjStateUuid(eid);
                            if (uuid != null) {
                                ipByKey.put(uuid, host);
                                // link port with ip
                                portByIp.put(host, servicePort);

                                String model = pair[2];
                                String macAddr = pair[3];
                                IoTProductModel productModel = AppDao.getProductModel(model);
                                // Only models known to AppDao are published as smart-config
                                // devices; they are keyed by mac and labelled with the product
                                // name.
                                if (productModel != null) {
                                    IoTDirectDeviceInfo iotDirectDeviceInfo = new IoTDirectDeviceInfo(macAddr, model, IoTDirectDeviceInfo.TypeConnect.WILEDIRECTLAN);
                                    iotDirectDeviceInfo.setIp(host);
                                    iotDirectDeviceInfo.setPort(servicePort);
                                    iotDirectDeviceInfo.setLabel(productModel.getName());
                                    smartConfigDevices.put(macAddr, iotDirectDeviceInfo);
                                    if (smartDeviceCallback != null)
                                        smartDeviceCallback.onSmartDeviceFound(smartConfigDevices.get(macAddr));
                                }

                            }

                        } else if (pair[0].equals("72") && pair.length > 2) {
                            String model = pair[1];
                            String uuid = pair[2];
                            boolean isSetup = pair.length > 3 && pair[3].equals("1");
                            // When the SDK supports BLE GATT, such devices are left to BLE setup
                            // and any LAN entry for the uuid is dropped from smartConfigDevices.
                            if (SmartSdk.supportBleGatt && isSetup) {
                                ILogR.D(LOG_TAG, "found new device waiting config over local network but system has bleGatt and device has ble config -> skip");
                                smartConfigDevices.remove(uuid);
                            } else {
                                ILogR.D(LOG_TAG, "found new device waiting config over local network", model, uuid);
                                IoTDirectDeviceInfo iotDirectDeviceInfo = smartConfigDevices.get(uuid);
                                // A known entry with the same model only has its ip and port
                                // refreshed, and the callback is not notified again. Otherwise a
                                // new entry is created, but only for a model AppDao knows.
                                if (iotDirectDeviceInfo != null && iotDirectDeviceInfo.getProductId().equals(model)) {
                                    if (iotDirectDeviceInfo != null) {
                                        iotDirectDeviceInfo.setIp(host);
                                        iotDirectDeviceInfo.setPort(servicePort);
                                    }
                                } else {
                                    IoTProductModel productModel = AppDao.getProductModel(model);
                                    if (productModel != null) {
                                        IoTDirectDeviceInfo deviceInfo = new IoTDirectDeviceInfo(uuid, model, IoTDirectDeviceInfo.TypeConnect.WILEDIRECTLAN);
                                        deviceInfo.setIp(host);
                                        deviceInfo.setPort(servicePort);
                                        smartConfigDevices.put(uuid, deviceInfo);
                                        if (smartDeviceCallback != null)
                                            smartDeviceCallback.onSmartDeviceFound(smartConfigDevices.get(uuid));
                                    } else {
                                        ILogR.D(LOG_TAG, "not found this model on smartconfig");
                                    }
                                }
                            }
                        }
                        ILogR.D(LOG_TAG, ipByKey.toString(), portByIp.toString(), ipByEid.toString());
                    }
                } catch (Exception ex) {
                    // Any parsing error, such as a name with too few parts, is logged and the rest
                    // of the record is skipped; puts made before the failure stay in the maps.
                    ILogR.E(LOG_TAG, "error:discovery device", ex.toString());
                }
            }

            @Override
            public void onServiceLost(IoTMDnsServiceInfo info) {
                ILogR.D(LOG_TAG, "onServiceLost", getJsonHelper().toJson(info));
                String[] pair = info.getServiceName().split("_");
                ILogR.D(LOG_TAG, "onNsdServiceLost", Arrays.toString(pair));
                // Loss undoes only the '01' key and '02' eid mappings; portByIp entries and '04'
                // or '72' records are kept.
                if (pair[0].equals("01")) {
                    // free group name with ip : remove link uuid with ip
                    for (String s : pair) {
                        if (s.length() > 2) {
                            ipByKey.remove(s);
                        }
                    }
                } else if (pair[0].equals("02")) {
                    // free eid network
                    for (int i = 1; i < pair.length; i++) {
                        byte[] bytes = ByteUtil.hexToBytes(pair[i]);
                        if (bytes != null) {
                            int eid = ByteUtil.getUShort(bytes[0], bytes[1]);
                            ILogR.D(LOG_TAG, Arrays.toString(bytes), eid);
                            ipByEid.remove(eid);
                        }
                    }
                } else if (pair[0].equals("04")) {

                } else if (pair[0].equals("72")) {

                }
            }
        };

        // init socket
        tcpClient = new IoTTcpClientHandler();
        // The server reports its port through tcpServerCallback, which stores it in tcpPort for
        // outgoing frames.
        tcpServer = new IoTTcpServerHandler(tcpServerCallback);

        // Init session
        cloudSession = new CloudCoreApi(this);
        // Whether this is null decides, below, whether discovery runs through the module or
        // through a platform mDNS handler.
        devIoT = IoTServiceDevice.getDevIoT();
        // Init session part 2
        localNwkSession = new RogoCliManager(this);
        // init device callback
        if (devIoT != null) {

            // The device callback is built with getCloudKey(), which reads cloudSession, so
            // cloudSession must be created before this line.
            deviceApp = new DevIoTCallback(getCloudKey(), cloudSession) {

                @Override
                public void requestAuthenBySharingCode(String key, String value, SuccessStatus successStatus) {
                    ILogR.D(LOG_TAG, "onDeviceCloudConfig", key, value);
                    // The request goes to the app and is acknowledged as successful at once; the
                    // app's own answer is not awaited.
                    getAppCallback().onAuthenRequest(key, value);
                    successStatus.onStatus(true);
                }

                @Override
                public void onRadioNwkStatus(boolean isUsb, int accNwkType, int success) {
                    ILogR.D(LOG_TAG, "onNwkStatus ", isUsb, accNwkType, success);
                    // A status code of 1 is reported as success and any other value as failure;
                    // isUsb is only logged.
                    appCallback.onNetworkStatus(accNwkType, success == 1);
                }

                @Override
                public void onNewAccessoryUsbDevice(IoTAccessoryUsbDevice accessoryUsbDevice) {
                    if (accessoryUsbDevice.getRadioNwkProxyUsbs() != null && accessoryUsbDevice.getMac() != null) {
                        IoTRadioNwkProxyUsb[] proxyUsbs = accessoryUsbDevice.getRadioNwkProxyUsbs();
                        for (IoTRadioNwkProxyUsb proxyUsb : proxyUsbs) {
                            // Only the first proxy with radio network type 3 triggers a report,
                            // and only one onNewDevice call is made, keyed by the accessory mac.
                            if (proxyUsb.getRadioNwkType() == 3) {
                                ILogR.D(LOG_TAG, "onNewAccessoryUsbDevice ", accessoryUsbDevice.getUsbInfo().getProductName());
                                appCallback.onNewDevice(3, accessoryUsbDevice.getMac());
                                break;
                            }
                        }
                    }

                }

                @Override
                public synchronized void onStateChange(int eidElement, int[] attrValues, boolean fromAPI, boolean notify) {
                    ILogR.D(LOG_TAG, "onStateChange", eidElement, "attrValue", Arrays.toString(attrValues), "notify",
                            fromAPI, "event", notify);
                    // The first two bytes of ByteUtil.intToBytes(eidElement) give the eid, and the
                    // last two give the element index.
                    byte[] eidelm = ByteUtil.intToBytes(eidElement);
                    int eid = ByteUtil.getUShort(eidelm[0], eidelm[1]);
                    int elm = ByteUtil.getUShort(eidelm[2], eidelm[3]);
                    ILogR.D(LOG_TAG, "onStateChange", "eid", eid, "elm", elm);
                    IoTObjState objState = AppDao.getObjState(eid);
                    if (objState != null) {
                        // StateCodec.putStates merges attrValues into the element's stored state.
                        // The app is told only when that returns a non-null array and fromAPI is
                        // true; the notify flag is only logged.
                        int[] stateChanged = StateCodec.putStates(objState.getElementState(elm), attrValues);
                        if (stateChanged != null && fromAPI) {
                            // set state from cloud and notify to app
                            appCallback.onStateArray(objState.getId(), elm, stateChanged);
                            ILogR.D(LOG_TAG, "onStateChange and notify to app");
                        }
                    } else
                        ILogR.D(LOG_TAG, "not found IoTObjState");
                }

            };
            devIoT.setDeviceApp(deviceApp);

            // network
            devIoT.registerMdnsDiscoveryCallback(discoveryCallback);
        } else {
            // Without the module a platform mDNS handler is used; startLocalNetwork and
            // stopLocalNetwork drive its discovery only in this case.
            mDnsDiscovery = IoTPlatform.facMDnsDiscoveryHandler();
            mDnsDiscovery.addCallback(discoveryCallback);
        }

        // END device
        ILogR.D(LOG_TAG, "onCreate : moduleDevIoT is null", devIoT == null);


        // Start Timer Service
        IoTTimerMgmt.init();

        // start services
        onStartServices();
    }

    /**
     * Does nothing; teardown of the local network and of the wile-direct link is done in
     * stopLocalNetwork and stopWileDirectSession.
     */
    @Override
    public void stop() {
    }

    /**
     * Sets smart device callback.
     *
     * @param smartDeviceCallback the smart device callback
     */
    public void setSmartDeviceCallback(DiscoverySmartDeviceCallback smartDeviceCallback) {
        this.smartDeviceCallback = smartDeviceCallback;
    }

    /**
     * Remove smart config device.
     *
     * @param macAddr the mac addr
     */
    public void removeSmartConfigDevice(String macAddr) {
        // The callback hears about a removal only when an entry actually existed.
        if (smartConfigDevices.remove(macAddr) != null) {
            ILogR.D(LOG_TAG, "removeSmartConfigDevice", macAddr, "success");
            if (smartDeviceCallback != null)
                smartDeviceCallback.onSmartDeviceRemove(macAddr);
        } else ILogR.D(LOG_TAG, "removeSmartConfigDevice", macAddr, "but not found");
    }

    /**
     * Get smart config devices.
     *
     * @return the hash map
     */
    public HashMap<String, IoTDirectDeviceInfo> getSmartConfigDevices() {
        // Returns the live map rather than a copy, so changes made by callers alter the discovery
        // state.
        return smartConfigDevices;
    }

    /**
     * Start local network itself or prepare local network to discovery
     */
    protected void startLocalNetwork() {
        // When the device module exists, discovery runs through its registered callback and only
        // the TCP server is started here.
        if (devIoT == null) {
            if (mDnsDiscovery != null) {
                // discover wiledirect config first, then alternate with location discovery
                discovering = true;
                mDnsDiscovery.discoverService("wiledirectcfg");
                IoTTimerMgmt.scheduleRunnable(10 * 1000, LOG_TAG, discoveryTask);

            }
        }
        // tcpServer is created in run(), so this method must only be called after run().
        tcpServer.startSocket();
    }


    private boolean discovering = false;
    private Runnable discoveryTask = new Runnable() {
        @Override
        public void run() {
            // Alternates the two searches. After the initial ten seconds it runs location
            // discovery for 15 seconds, then config discovery for 90 seconds, and repeats. Each
            // pass reschedules this same task under LOG_TAG.
            discovering = !discovering;
            if (discovering) {
                //discovery module
                ILogR.D(LOG_TAG, "discovery wiledirectconfig in localnwk");
                mDnsDiscovery.discoverService("wiledirectcfg");
                IoTTimerMgmt.scheduleRunnable(90 * 1000, LOG_TAG, this);
            } else {
                //discovery location
                ILogR.D(LOG_TAG, "discovery location in localnwk");
                // The app location id held by the cloud session is used as the service type to
                // search for.
                mDnsDiscovery.discoverService(getCloudSession().getAppLocationId());
                IoTTimerMgmt.scheduleRunnable(15 * 1000, LOG_TAG, this);
            }
        }
    };


    /**
     * Stop local network.
     */
    protected void stopLocalNetwork() {
        if (mDnsDiscovery != null) {
            mDnsDiscovery.stopDiscovery();
        }
        tcpServer.stopSocket();
        // Cancels the pending discoveryTask, which is scheduled under LOG_TAG, so the alternation
        // stops.
        IoTTimerMgmt.removeRunnable(LOG_TAG);
    }

    protected boolean isWileDirectMatch(String uuid, int eid) {
        // False when no session exists; otherwise the session decides whether the uuid or eid
        // matches.
        return wileDirectSession != null && wileDirectSession.matches(uuid, eid);
    }



    /**
     * Send to ble gatt.
     *
     * @param msg                the msg
     */
    protected void sendMsgToWileDirectBle(byte[] msg) {
        ILogR.D(LOG_TAG, "sendMsgToWileDirectBle");
        wileDirectSession.send(msg);
    }

    /**
     * Gets the wile direct session.
     *
     * @return the wile direct session
     */
    public DirectDeviceHandler getWileDirectSession() {
        return wileDirectSession;
    }

    /*
     * Handles a command received on the local network socket
     */
    public abstract void onLocalDataReceived(byte version, byte destUserType, byte srcUserType, byte destCmd,
                                             String srcKey, byte[] msg, int session, int offset);

    /**
     * Send message to local nwk: by key port/ip.
     *
     * @param key the key
     * @param msg the msg
     */
    protected void sendMsgToLocalNwk(String key, byte[] msg) {
        // Lookups hold lockToSyncSocket, the same lock the TCP server callback takes when it
        // records peer ports and sender ids.
        synchronized (lockToSyncSocket) {

            String deviceIp;
            // A null key or a key with no known ip drops the message without any status.
            if (key == null) return;
            deviceIp = ipByKey.get(key);
            if (deviceIp != null) sendMsgToLocalNwkInternal(deviceIp, msg, null);
        }
    }

    /**
     * Hook for wile direct data, empty by default.
     */
    protected void onWileDirectData(byte[] msg) {

    }

    /**
     * Send message to local nwk.
     *
     * @param key           the key
     * @param msg           the msg
     * @param successStatus the success status
     */
    protected void sendMsgToLocalNwkWithStatus(String key, byte[] msg, SuccessStatus successStatus) {
        synchronized (lockToSyncSocket) {
            String deviceIp;
            // Unlike sendMsgToLocalNwk, an unknown ip reports failure; a null key still returns
            // without ever calling successStatus.
            if (key == null) return;
            deviceIp = ipByKey.get(key);
            if (deviceIp != null) sendMsgToLocalNwkInternal(deviceIp, msg, successStatus);
            else successStatus.onStatus(false);
        }
    }

    protected void sendMsgToDevice(String key, int eid, byte[] msg, SuccessStatus successStatus) {
        synchronized (lockToSyncSocket) {
            String deviceIp;
            deviceIp = ipByKey.get(key);
            // The key map is tried first and the eid map second, so a key mapping wins when both
            // exist for the device.
            if (deviceIp == null) {
                deviceIp = ipByEid.get(eid);
            }
            if (deviceIp != null) sendMsgToLocalNwkInternal(deviceIp, msg, successStatus);
            else {
                ILogR.D(LOG_TAG, "not found ip for wiledirect", key, eid);
                successStatus.onStatus(false);
            }
        }
    }

    /**
     * Send message to local nwk.
     *
     * @param eid           the eid
     * @param msg           the msg
     * @param successStatus the success status
     */
    protected void sendMsgToLocalNwkByEid(int eid, byte[] msg, SuccessStatus successStatus) {
        synchronized (lockToSyncSocket) {
            String deviceIp;
            // Only the eid map is consulted here; a miss reports failure.
            deviceIp = ipByEid.get(eid);
            if (deviceIp != null) sendMsgToLocalNwkInternal(deviceIp, msg, successStatus);
            else successStatus.onStatus(false);
        }
    }

    /**
     * Every caller shown holds lockToSyncSocket. It resolves the port, stamps the local server
     * port into the frame and hands the frame to tcpClient.
     */
    private void sendMsgToLocalNwkInternal(String deviceIp, byte[] msg, SuccessStatus successStatus) {
        Integer port;
        port = portByIp.get(deviceIp);
        // A missing or zero port counts as unreachable; it reports failure if a status was given.
        if (port != null && port != 0) {
            ILogR.D(LOG_TAG, "sendMsgToLocalNwkInternal", deviceIp, port);
            // Only frame types 9, 10 and 12 to 15 are sent. Type 11 is handled on receive but
            // refused here, and every other type fails.
            switch (msg[0]) {
                case 9:
                case 10:
                case 12:
                case 13:
                case 14:
                case 15:
                    // Bytes 5 and 6 carry this side's server port, which the receiving peer stores
                    // in portByIp to reply. This writes into the caller's array, and the value is
                    // 0 if the server failed to start.
                    msg[5] = ByteUtil.getUShortB0(tcpPort);
                    msg[6] = ByteUtil.getUShortB1(tcpPort);
                    tcpClient.sendToLocal(deviceIp, port, msg, successStatus);
                    break;
                default:
                    if (successStatus != null) successStatus.onStatus(false);
            }
        } else if (successStatus != null) successStatus.onStatus(false);

    }

    /**
     * Port of the local TCP server, 0 when it is not started
     */
    private int tcpPort;

    //------ socket manager-----------------------

    private IoTTcpServerCallback tcpServerCallback = new IoTTcpServerCallback() {
        @Override
        public void onStartSuccess(int port) {
            ILogR.D(LOG_TAG, "onStartSuccess tcpSocket", port);
            tcpPort = port;
        }

        @Override
        public void onStartFailure() {
            ILogR.D(LOG_TAG, "onStartFailure tcpSocket");
            // Resetting to 0 makes outgoing frames advertise no server port.
            tcpPort = 0;
        }

        // receive msg
        @Override
        public void onData(String fromIp, byte[] msg) {
            try {
                ILogR.D(LOG_TAG, "onSocketDataReceived: ", ByteUtil.bytesToHex(msg));
                // Only frame types 9 to 15 are processed; any other first byte is ignored.
                switch (msg[0]) {
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        // Bytes 5 and 6 hold the sender's server port. A zero port leaves any
                        // earlier entry for that ip in place.
                        int port = ByteUtil.getUShort(msg[5], msg[6]);
                        synchronized (lockToSyncSocket) {
                            if (port > 0) portByIp.put(fromIp, port);
                        }
                        // link socket with key
                        int userType = ByteUtil.getUByte2Int(msg[10]);
                        String srcUserId = "";
                        int offset = 11;
                        for (int i = 0; i < userType; i++) {
                            srcUserId = srcUserId + ByteUtil.byteToHex(msg[offset++]);
                        }
                        synchronized (lockToSyncSocket) {
                            // Maps the sender id to its ip, so a later sendMsgToLocalNwk with that
                            // key reaches this peer.
                            ipByKey.put(srcUserId, fromIp);
                        }

                        // Bytes 7 and 8 hold the session and byte 9 the command. Bytes 1 and 2 are
                        // passed on as the destination and source user types.
                        int session = ByteUtil.getUShort(msg[7], msg[8]);
                        onLocalDataReceived(msg[0], msg[1], msg[2], msg[9], srcUserId, msg, session, offset);
                        break;
                }

            } catch (Exception e) {
                // A frame too short for the indexes read above throws and is only logged; map
                // updates made before the failure keep their values.
                ILogR.D(LOG_TAG, "onSocketDataReceived failure", fromIp, e);
            }
        }
    };

    /**
     * Gets next session.
     *
     * @return the next session
     */
    public synchronized int nextSequence() {
        // Increments and then wraps modulo 65000, so values run 1 to 64999 and then 0. For
        // example, after 64999 the next call returns 0 and the one after returns 1.
        socketSequence++;
        socketSequence = socketSequence % 65000;
        return socketSequence;
    }

    /**
     * Send http request through cloud session.
     *
     * @param httpRequest the http request
     */
    public void sendHttpRequest(IoTHttpRequest httpRequest) {
        cloudSession.callApi(httpRequest);
    }

    public CloudCoreApi getCloudSession() {
        return cloudSession;
    }

    // define protocol and startup app
    protected abstract void onStartServices();

    protected abstract void signOutInternal();

    /**
     * Publishes a message on the MQTT connection.
     *
     * @param topic     the topic
     * @param onMessage the message
     */
    protected abstract boolean publishMqtt(String topic, byte[] onMessage);

    /**
     * Publishes a message on the MQTT connection, assured.
     *
     * @param topic     the topic
     * @param onMessage the on message
     */
    protected abstract boolean publishMqttAssured(String topic, byte[] onMessage);

    /**
     * Is connected boolean.
     *
     * @return the boolean
     */
    public abstract boolean isConnected();


    protected abstract void onConnectionChanged(boolean success);

    /**
     * The handler of the MQTT connection
     */
    protected abstract IoTMqttHandler getMqttHandler();

    /**
     * Connects to the MQTT broker
     */
    protected abstract void connectMqtt();

    /**
     * Gets cloud key.
     *
     * @return the cloud key
     */
    public byte[] getCloudKey() {
        // Reads cloudSession, which exists only after run(); the other cloud getters below depend
        // on it the same way.
        return cloudSession.getAppIdBytes();
    }

    /**
     * Gets cloud uuid.
     *
     * @return the cloud uuid
     */
    public String getCloudUuid() {
        // use cloud uuid as this devices uuid
        return cloudSession.getAppIdHex();
    }

    /**
     * Gets device uuid.
     *
     * @return the device uuid
     */
    public String getDeviceUuid() {
        // use module as this devices uuid
        if (devIoT != null)
            return devIoT.getLocalDevUuid();

        // use cloud uuid as this devices uuid
        return cloudSession.getAppIdHex();
    }

    /**
     * Has device boolean.
     *
     * @return the boolean
     */
    public abstract boolean hasDevice();

    /**
     * Gets product id.
     *
     * @return the product id
     */
    public abstract String getProductId();

    /**
     * Start wile direct session.
     *
     * @param mac      the mac
     * @param eid      the eid
     * @param address  the address
     * @param callback the callback
     */
    public void startWileDirectSession(String mac, int eid, String address, WileDirectDeviceCallback callback) {
        // Any previous session is closed first, so at most one wile-direct session exists at a
        // time.
        stopWileDirectSession();
        // The first status reflects only LAN reachability: LAN if the mac or eid has a known ip,
        // otherwise NONE.
        if (ipByKey.containsKey(mac) || ipByEid.containsKey(eid)) {
            callback.onStatus(IoTWileDirectDeviceStatus.LAN);
        } else {
            callback.onStatus(IoTWileDirectDeviceStatus.NONE);
        }

        wileDirectSession = new DirectDeviceHandler(mac, eid) {
            @Override
            protected void onConnectionState(boolean success) {
                ILogR.D(LOG_TAG, "onDeviceWileDirectReady");
                // On a successful connection it reports MIX when an ip is also known and BLE
                // otherwise; on failure it falls back to LAN or NONE by the same ip check.
                if (success) {
                    if (ipByKey.containsKey(mac) || ipByEid.containsKey(eid)) {
                        callback.onStatus(IoTWileDirectDeviceStatus.MIX);
                    } else {
                        callback.onStatus(IoTWileDirectDeviceStatus.BLE);
                    }
                } else {
                    if (ipByKey.containsKey(mac) || ipByEid.containsKey(eid)) {
                        callback.onStatus(IoTWileDirectDeviceStatus.LAN);
                    } else {
                        callback.onStatus(IoTWileDirectDeviceStatus.NONE);
                    }
                }
            }
        };
        // The BLE address, not the mac, is used for the connection; the resulting status arrives
        // later through onConnectionState.
        wileDirectSession.connect(new IoTDirectDeviceInfo(address, IoTDirectDeviceInfo.TypeConnect.WILEDIRECTBLE_ACTIVE));
    }


    public void stopWileDirectSession() {
        if (wileDirectSession != null) {
            wileDirectSession.close();
            wileDirectSession = null;
        }
    }

    /**
     * Forwards an app action event to the app callback.
     *
     * @param eventTopic the event topic
     * @param value      the value
     */
    @Override
    public void onEvent(String eventTopic, IoTEventNotify value) {
        ILogR.D(LOG_TAG, "onAppActionEvent", eventTopic, value);
        appCallback.onAppEvent(eventTopic, value, true);
    }

    @Override
    public void onEventWithData(String eventTopic, IoTEventNotify value, Object data) {
        ILogR.D(LOG_TAG, "onEventNotify", eventTopic, value, deviceApp);
        // Without the device module deviceApp is null, so records are not loaded, but the event
        // still reaches the app below.
        if (deviceApp != null) {
            // Create and update events load the payload into deviceApp, and delete events unload
            // or remove it. A null payload or one of the wrong type is skipped.
            switch (value) {
                case EDC:
                case EDU:
                    if (data != null && data instanceof DeviceRecord) {
                        DeviceRecord record = (DeviceRecord) data;
                        deviceApp.loadRogoDevice(record);
                    }
                    break;
                case EDD:
                    if (data != null && data instanceof DeviceRecord) {
                        DeviceRecord record = (DeviceRecord) data;
                        deviceApp.unloadRogoDevice(record);
                    }
                    break;
                case ESCC:
                case ESCU:
                    if (data != null && data instanceof SmartScheduleEntity) {
                        deviceApp.loadSmartSchedule((SmartScheduleEntity) data);
                    }
                    break;
                case ESCD:
                    if (data != null && data instanceof SmartScheduleEntity) {
                        deviceApp.unloadSmartSchedule((SmartScheduleEntity) data);
                    }
                    break;
                case EMGU:
                    if (data != null && data instanceof GroupMemberRecord) {
                        deviceApp.loadRogoGroupMember((GroupMemberRecord) data);
                    }
                    break;
                case ESMD:
                    if (data != null && data instanceof SmartEntity) {
                        deviceApp.removeSmart((SmartEntity) data);
                    }
                    break;
                case ESMCC:
                case ESMCU:
                    if (data != null && data instanceof SmartCmdEntity) {
                        deviceApp.loadSmartCmd((SmartCmdEntity) data);
                    }
                    break;
                case ESMCD:
                    if (data != null && data instanceof SmartCmdEntity) {
                        deviceApp.unloadSmartCmd((SmartCmdEntity) data);
                    }
                    break;
                case ESTEC:
                case ESTEU:
                    if (data != null && data instanceof SmartTriggerEntity) {
                        deviceApp.loadSmartTrigger((SmartTriggerEntity) data);
                    }
                    break;
                case ESTED:
                    if (data != null && data instanceof SmartTriggerEntity) {
                        deviceApp.unloadSmartTrigger((SmartTriggerEntity) data);
                    }
                    break;
            }
        }
        appCallback.onAppEvent(eventTopic, value, false);
    }


    /**
     * Call for register the device to Cloud
     */
    protected void startHostDevice(boolean useCurrentMac) {
        ILogR.D(LOG_TAG, "startHostDevice::", useCurrentMac);
        if (devIoT != null) {
            // With useCurrentMac, the module's mac must match a DeviceRecord stored by AppDao; the
            // lookup tries lowercase first and then uppercase.
            if (useCurrentMac) {
                String mac = devIoT.getLocalDevMac();
                ILogR.D(LOG_TAG, "startHostDevice:with mac local dev:", mac);
                if (mac != null) {
                    DeviceRecord device = AppDao.getDao().getItem(DeviceRecord.class, "mac", mac.toLowerCase());
                    if (device == null) {
                        ILogR.D(LOG_TAG, "not found device with mac lowercase");
                        device = AppDao.getDao().getItem(DeviceRecord.class, "mac", mac.toUpperCase());
                    }
                    if (device != null) {
                        // only start with mac case when is sure device exist on cloud
                        MeshKeyInfo meshKeyInfo = device.getExtraInfo().getMeshKeyInfo();
                        // The record's uuid, location, group, eid and mesh keys configure the
                        // module; cloud changes are synced only after the module reports success.
                        devIoT.startService(device.getUuid(), device.getLocationId(), device.getGroupId(), device.getEid(), null,
                                AppDao.getAppName(), AppDao.getLowerMqttEndpoint(),
                                meshKeyInfo.getUuid(),
                                meshKeyInfo.getNetworkKeys(), meshKeyInfo.getAppKeys(),
                                (status -> {
                                    ILogR.D(LOG_TAG, "startHostDevice:with mac local dev:", mac, " with success status is", status);
                                    if (status) {
                                        // continue after success, sync the data changed in the cloud
                                        cloudSession.syncDataChangeFromCloud();
                                    }
                                }));
                    } else {
                        ILogR.E(LOG_TAG, "this device not found Device for start device mode");
                    }

                } else {
                    ILogR.E(LOG_TAG, "this device not found Mac for start device mode");
                }
            } else {
                // with no mac just connect to this module
                devIoT.startService();
            }

        } else {
            ILogR.D(LOG_TAG, "moduleDevIoT: null");
            // Without the module there is nothing to start, so cloud changes are synced at once.
            cloudSession.syncDataChangeFromCloud();
        }
    }

    @Deprecated
    protected void sendNotifyToApp(String key, byte[] msg, boolean isCloud) {
        ILogR.D(LOG_TAG, "sendNotifyToApp", key, msg.length, isCloud);
        if (isCloud) {
            // The topic joins the endpoint, product id, "app", user id and key with slashes and
            // ends in "nfy".
            publishMqtt(cloudSession.getEndpoint() + "/" + getProductId() + "/app/" + IoTCloud.getAuthHandler().getUserId() + "/" + key + "/nfy", msg);
        } else
            sendMsgToLocalNwkWithStatus(key, msg, status -> {
                // Local delivery is tried first and a failure republishes the same bytes over
                // MQTT. A null key returns before the status is called, so that case gets no
                // fallback.
                if (!status) {
                    ILogR.D(LOG_TAG, "sendNotifyToApp::" + key + ":via local network not success");
                    publishMqtt(cloudSession.getEndpoint() + "/" + getProductId() + "/app/" + IoTCloud.getAuthHandler().getUserId() + "/" + key + "/nfy", msg);
                }
            });
    }


    // ------ user data ------------------------------

    /**
     * Set app location id.
     *
     * @param value the value
     */
    public void setAppLocationId(String value) {
        cloudSession.setAppLocationId(value);
    }

    /**
     * Gets cloud user name.
     *
     * @return the cloud user name
     */
    public String getCloudUserName() {
        // Returns the cloud session's app location id.
        return cloudSession.getAppLocationId();
    }

    public abstract boolean isLocalMode();

    protected boolean hasDevIoT() {
        return devIoT != null;
    }

    protected boolean hasEidDevice(int eid) {
        // False when the device module is absent; otherwise the module answers for the eid.
        boolean has = false;
        if (devIoT != null) {
            has = devIoT.hasEidDevice(eid);
        }
        return has;
    }

    public void clearAppData() {
    }

    public long getStartTime() {
        return startTime;
    }

    public IoTServiceDevice getDevIoT() {
        return devIoT;
    }

    public void setAppCallback(AppCallback callback) {
        this.appCallback = callback;
    }

    public AppCallback getAppCallback() {
        return this.appCallback;
    }

}
