/*
 * Finds devices that are not yet provisioned and merges three sources into one map keyed by
 * address or MAC. The sources are BLE advertisements from direct-connect devices, BLE
 * advertisements resolved to mesh models, and LAN smart-config devices held by the service.
 * discovery stores the caller's callback, builds the BLE scan handler on first use, reports known
 * LAN devices, hooks the service for later LAN finds and removals, and then starts the scan.
 * stopDiscovery detaches the callbacks but keeps the handler and the map; invalidateBleHandler
 * drops the handler, so the next discovery starts with an empty map.
 */
package jalvelix;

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
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.handler.DiscoverySmartDeviceHandler;

public class DiscoverySmartDeviceHandlerImpl implements DiscoverySmartDeviceHandler {

    /**
     * Keyed by BLE address or LAN MAC; a repeat sighting updates or re-reports the stored entry
     * rather than adding another.
     */
    private final HashMap<String, IoTDirectDeviceInfo> discoveredDevices;


    private RogoSmartService manager;

    private IoTDirectDeviceInfo lastDevice;

    public DiscoverySmartDeviceHandlerImpl(RogoSmartService service) {
        super();
        this.manager = service;
        discoveredDevices = new HashMap<>();
    }

    @Override
    public void discoveryBleWileDirectPassive(DiscoverySmartDeviceCallback callback) {

    }

    @Override
    public void stopDiscoveryBleWileDirectPassive() {
    }

    private IoTBleScanHandler scanHandler;
    private final String logTag = "DiscoverySmartDeviceHandler";
    /**
     * Read by the scan callback on each result; it is null after stopDiscovery, so late scan
     * results are ignored.
     */
    DiscoverySmartDeviceCallback callback;

    @Override
    public void discovery(DiscoverySmartDeviceCallback discoveryCallback) {
        this.callback = discoveryCallback;
        // The map is cleared only when a new handler is built, so calling discovery again after
        // stopDiscovery keeps the earlier entries.
        if (scanHandler == null) {
            discoveredDevices.clear();
            scanHandler = IoTPlatform.facBleScanHandler();
            scanHandler.addCallback(new IoTBleScanCallback() {
                @Override
                public void onBleDeviceFound(String address, byte state, String name, int rssi, byte[] advertisementData) {
                    if (callback != null && advertisementData != null) {
                        List<UUID> serviceUUIDs = BleProductFilter.parseServiceUuids(advertisementData);
                        // Advertisements that carry the data service uuid are treated as
                        // direct-connect BLE devices; all others are tried as mesh devices.
                        boolean isWileDirect = serviceUUIDs
                                .contains(BleUuids.dataServiceUuid);
                        if (isWileDirect) {
                            ILogR.D(logTag, "found UUID_WILEDIRECT_SERVICE_UNPROV_ACTIVE", address, name);
                            String modelName = null;
                            // The model name comes from the advertised name when a product model
                            // exists for it, otherwise from the name mapping, and last from the
                            // advertisement bytes.
                            if (AppDao.hasProductModel(name)) {
                                modelName = name;
                            } else {
                                modelName = BleProductFilter.mapDeviceNameToModel(name);
                            }
                            if (modelName == null) {
                                modelName = BleProductFilter.extractModelName(advertisementData, false);
                            }
                            if (modelName != null) {
                                IoTProductModel model = AppDao.getProductModel(modelName);
                                // Two specific model names that have no stored model are mapped to
                                // other stored models; any other name without a model is dropped.
                                if (model == null) {
                                    if (modelName.equals("00000000000000f0")) {
                                        model = AppDao.getProductModel("PLHUANTV01201901");
                                    } else if (modelName.equals("00000000000000f1")) {
                                        model = AppDao.getProductModel("PLHUANTVS01202201");
                                    }
                                    if (model == null) {
                                        return;
                                    }

                                }
                                // Every protocol takes the default branch, so each resolved model
                                // is reported as an active BLE direct device.
                                switch (model.getProtocol()) {
                                    default:
                                        // A known address only gets its rssi refreshed and is then
                                        // reported again with the stored entry; the label comes
                                        // from the model name at first sighting.
                                        if (discoveredDevices.containsKey(address)) {
                                            discoveredDevices.get(address).setRssi(rssi);
                                        } else {
                                            discoveredDevices.put(address, new IoTDirectDeviceInfo(address, modelName, rssi, advertisementData, IoTDirectDeviceInfo.TypeConnect.WILEDIRECTBLE_ACTIVE).updateLabel(model.getName()));
                                        }
                                        ILogR.D(logTag, "onSmartConfigDeviceFound", name);

                                        callback.onSmartDeviceFound(discoveredDevices.get(address));
                                        break;
                                }
                            } else {
                                ILogR.D(logTag, "not found smart config for name ", name);
                            }
                        } else {
                            //this will be a mesh
                            String modelName = BleProductFilter.resolveUnprovisionedModel(name, advertisementData,true);
                            if (modelName != null) {
                                IoTProductModel model = AppDao.getProductModel(modelName);
                                if (model != null) {
                                    ILogR.D(logTag, "Found Mesh device protocol", model.getProtocol());
                                    // Only these four protocols are reported as mesh devices;
                                    // other mesh models are ignored.
                                    switch (model.getProtocol()) {
                                        case 30:
                                        case 31:
                                        case 32:
                                        case 33:
                                            if (discoveredDevices.containsKey(address)) {
                                                discoveredDevices.get(address).setRssi(rssi);
                                            } else {
                                                discoveredDevices.put(address, new IoTDirectDeviceInfo(address, modelName, rssi, advertisementData, IoTDirectDeviceInfo.TypeConnect.MESH).updateLabel(model.getName()));
                                            }
                                            callback.onSmartDeviceFound(discoveredDevices.get(address));
                                            break;
                                        default:
                                            break;
                                    }
                                }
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
            });
        }
        // Devices the service has already found over LAN are reported before the scan starts.
        Collection<IoTDirectDeviceInfo> devInfoList = manager.getSmartConfigDevices().values();
        Iterator<IoTDirectDeviceInfo> iter = devInfoList.iterator();
        while (iter.hasNext()) {
            IoTDirectDeviceInfo info = iter.next();
            reportLanDevice(info, callback);
        }
        // Replaces any earlier service callback. Later LAN finds go through reportLanDevice, and a
        // removal drops the map entry before it is forwarded.
        manager.setSmartDeviceCallback(new DiscoverySmartDeviceCallback() {
            @Override
            public void onSmartDeviceFound(IoTDirectDeviceInfo devInfo) {
                reportLanDevice(devInfo, callback);
            }

            @Override
            public void onSmartDeviceRemove(String id) {
                discoveredDevices.remove(id);
                if (callback!=null)
                callback.onSmartDeviceRemove(id);
            }
        });
        scanHandler.scan();
    }

    /**
     * Keyed by MAC. A new device is stored and reported. A known one is reported again only when
     * the stored entry is a LAN device, and the stored entry is never replaced, so a BLE entry
     * under the same key suppresses LAN reports.
     */
    private void reportLanDevice(IoTDirectDeviceInfo devInfo, DiscoverySmartDeviceCallback callback) {
        ILogR.D(logTag, "smartConfigDevice over lan found", devInfo.getProductId());
        IoTDirectDeviceInfo devInMap = discoveredDevices.get(devInfo.getMac());
        if (devInMap == null) {
            discoveredDevices.put(devInfo.getMac(), devInfo);
            callback.onSmartDeviceFound(devInfo);
        } else {
            if (devInMap.getTypeConnect() == IoTDirectDeviceInfo.TypeConnect.WILEDIRECTLAN) {
                callback.onSmartDeviceFound(devInfo);
            }
        }
    }

    @Override
    public void stopDiscovery() {
        ILogR.D(logTag, "stopDiscovery");
        // The callback is cleared before the scan stops, so results still arriving are dropped.
        callback = null;
        manager.setSmartDeviceCallback(null);
        if (scanHandler != null) {
            // The handler stays set, so the next discovery reuses it together with its existing
            // scan callback.
            scanHandler.stop();
        }
    }

    @Override
    public void invalidateBleHandler() {
        // After this, the next discovery builds a new handler and clears the map.
        if (scanHandler != null) {
            scanHandler.stop();
            scanHandler = null;
        }
    }
}
