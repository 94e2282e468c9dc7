/*
 * Keeps process-wide static state for a device and group store: configuration getters, a DAO
 * opened on a background thread by init, and in-memory caches. The caches map slots to object
 * states, root uuids to sub-states, uuids to info arrays, and uuids to root-or-self uuids. Call
 * order matters: init runs first and creates the maps once the database connects, and loadCaches
 * then fills them from stored device and group records on another thread. Control updates write
 * packed states into the cached element blocks, notify the control listener and persist every
 * element of the object. Product models are read through a memo map that also remembers ids with
 * no stored model.
 */
package jalvelix;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTPreferenceUtil;
import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.platform.dao.IDao;
import rogo.iot.module.platform.dao.converters.MapIoTElementInfoConverter;
import rogo.iot.module.platform.dao.converters.ProductModelExtraConverter;
import rogo.iot.module.platform.entity.IoTElmStateBlock;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.module.utils.sparse.SparseArray;

/**
 * Caches device and group states in memory.
 *
 * <p>
 * The limitation is that you need to <code>loadCaches</code> at Start-Up. If don't do that,
 * <ul>
 * <li><code>getObjState</code> is not working except the states be created after loading caches.</li>
 * </ul>
 * </p>
 **/
public class AppDao {
    /**
     * Fixed at 2, separate from the version 1 that init passes to the DAO factory.
     */
    public static int getDbVersion() {
        return 2;
    }

    /**
     * These serve as the per-table column versions in the map init hands to the DAO factory;
     * RogoProductModel uses the literal 6 instead.
     */
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;

    private static final String LOG_TAG = "AppDao";
    /**
     * True until init first runs; init sets it false and returns at once on any later call,
     * whatever the outcome of the first call.
     */
    private static boolean initStarted = true;
    /**
     * Memo from model id to entity. A null value records an id with no stored model, so repeated
     * lookups of that id skip the DAO.
     */
    private static HashMap<String, ProductModelEntity> productModelCache;

    /**
     * Devices are stored under their eid and groups under their element id in this one map, so a
     * group whose element id equals a device eid replaces that device's entry.
     */
    private static SparseArray<IoTObjState> objStateBySlot;
    /**
     * key is root device. Value is list of devices under root device.
     */
    private static HashMap<String, ArrayList<IoTObjState>> subStatesByRoot;
    /**
     * For root devices and groups, index 1 repeats index 0. For sub-devices loaded by
     * cacheObjState, index 1 is the root's eid, or 0 when the root record is missing.
     */
    private static HashMap<String, int[]> stateInfoByUuid; // [0] is eid, [1] is rootEid, [2] is devType, [3] is protocol, [4] is singleElementId, [5] is combined protocol and nwkAddr
    /**
     * Filled only by cacheObjState from device records; group uuids are never added.
     */
    private static HashMap<String, String> rootOrSelfUuidByUuid; // get Root or Self UUID
    private static IoTPreferenceUtil preferences;
    private static IDao dao;

    /**
     * Must be set before either update...FromControl method finds a matching element, because both
     * call it without a null check.
     */
    static AppCallback controlListener;

    public static ValueConverter valueConverter = new ValueConverter();

    public static CloudConfig config;

    public static void setConfig(CloudConfig config) {
        AppDao.config = config;
    }

    /**
     * This and getAppKey read config directly, so setConfig must come first; unlike the MQTT
     * getters, they have no null guard.
     */
    public static String getAppName() {
        return config.getPartnerId();
    }

    public static String getAppKey() {
        return config.getUserId();
    }

    /**
     * The MQTT getters read only the first host entry. They return null, or 0 for the port, when
     * config is unset or the host array is null or empty.
     */
    public static String getMqttEndpoint() {
        return (config != null && config.getMqttHosts() != null && config.getMqttHosts().length > 0) ?
                config.getMqttHosts()[0].getEndpoint() : null;
    }

    public static int getMqttPort() {
        return (config != null && config.getMqttHosts() != null && config.getMqttHosts().length > 0) ?
                config.getMqttHosts()[0].getPort() : 0;
    }

    public static String getLowerMqttEndpoint() {
        return (config != null && config.getMqttHosts() != null && config.getMqttHosts().length > 0) ?
                config.getMqttHosts()[0].getEndpoint().toLowerCase() : null;
    }

    public static String getMqttUrl() {
        return (config != null && config.getMqttHosts() != null && config.getMqttHosts().length > 0) ?
                config.getMqttHosts()[0].getUrl() : null;
    }

    public static String getMqttCert() {
        return (config != null && config.getMqttHosts() != null && config.getMqttHosts().length > 0) ?
                config.getMqttHosts()[0].getMqttCert() : null;
    }

    public static String getHttpsCert() {
        return config != null ? config.getHttpsCert() : null;
    }

    public static String getAuthApiKey() {
        return config.getAuthApiKey();
    }

    public static void setControlListener(AppCallback listener) {
        controlListener = listener;
    }

    /**
     * Returns at once and does its work on a new thread, so the callback arrives on that thread or
     * from the connectDb callback. Only the first call does anything.
     */
    public static void init(final SuccessStatusCallback callback) {
        if (initStarted) {
            initStarted = false;
        } else return;

        // These two maps exist as soon as init returns. The slot, info and root maps and the
        // preferences appear only after a successful database connect, so loadCaches and the cache
        // methods need that connect first.
        productModelCache = new HashMap<>();
        subStatesByRoot = new HashMap<>();

        Thread thread = new Thread(() -> {
            try {
                ILogR.D(LOG_TAG, "init Rogo App but need wait timeBeforeLoadDataApp", SmartSdk.timeBeforeLoadDataApp);
                // Optional start-up delay in milliseconds; an interrupt during the sleep lands in
                // the catch below and is reported as a failure.
                if (SmartSdk.timeBeforeLoadDataApp > 0) {
                    Thread.sleep(SmartSdk.timeBeforeLoadDataApp);
                }

                ILogR.D(LOG_TAG, "init Rogo App is starting");

                // Maps each table name to its column version for the DAO factory.
                HashMap<String, Integer> daoColumnsVersions = new HashMap<>();
                daoColumnsVersions.put("SyncInfo", AppDao.TYPE_4);
                daoColumnsVersions.put("RogoLocation", AppDao.TYPE_1);
                daoColumnsVersions.put("RogoGroup", AppDao.TYPE_1);
                daoColumnsVersions.put("RogoGroupMember", AppDao.TYPE_2);
                daoColumnsVersions.put("RogoDevice", AppDao.TYPE_1);
                daoColumnsVersions.put("RogoIrRemote", AppDao.TYPE_1);
                daoColumnsVersions.put("RogoIrData", AppDao.TYPE_1);
                daoColumnsVersions.put("RogoSmart", AppDao.TYPE_1);
                daoColumnsVersions.put("RogoSmartCmd", AppDao.TYPE_2);
                daoColumnsVersions.put("RogoSmartTrigger", AppDao.TYPE_2);
                daoColumnsVersions.put("RogoSmartSchedule", AppDao.TYPE_1);
                daoColumnsVersions.put("RogoElementState", AppDao.TYPE_3);
                daoColumnsVersions.put("RogoLinking", AppDao.TYPE_2);
                daoColumnsVersions.put("RogoProductModel", 6);
                daoColumnsVersions.put("RogoFeatureInfo", AppDao.TYPE_1);

                @SuppressWarnings("rawtypes")
                Class[] entityArray = {
                        SyncInfo.class,
                        LocationRecord.class,
                        GroupRecord.class, GroupMemberRecord.class,
                        DeviceRecord.class,
                        IrRemoteRecord.class, IrDataRecord.class,
                        SmartEntity.class, SmartCmdEntity.class, SmartTriggerEntity.class,
                        SmartScheduleEntity.class,
                        ElementStateRecord.class, LogSensorRecord.class,
                        LinkingRecord.class,
                        ProductModelEntity.class,
                        DescAttributeEntity.class,
                        DescLabelEntity.class,
                        FeatureEntityRecord.class};

                // The factory returns a new converter for a requested class, or null when none
                // matches. isAssignableFrom matches when the requested class is the listed
                // converter or one of its supertypes, and the first match wins. For example, a
                // request for DaoColumnConverter itself matches the first branch and yields a
                // DeviceInfoConverter.
                dao = IoTPlatform.facDao("RogoDao", 1, entityArray, cls -> {
                    DaoColumnConverter converter = null;
                    if (cls.isAssignableFrom(DeviceInfoConverter.class)) {
                        converter = new DeviceInfoConverter();
                    } else if (cls.isAssignableFrom(AccountEntityConverter.class)) {
                        converter = new AccountEntityConverter();
                    } else if (cls.isAssignableFrom(BleMeshConverter.class)) {
                        converter = new BleMeshConverter();
                    } else if (cls.isAssignableFrom(MapIoTElementInfoConverter.class)) {
                        converter = new MapIoTElementInfoConverter();
                    } else if (cls.isAssignableFrom(SmartCmdDataConverter.class)) {
                        converter = new SmartCmdDataConverter();
                    } else if (cls.isAssignableFrom(LabelEntityConverter.class)) {
                        converter = new LabelEntityConverter();
                    } else if (cls.isAssignableFrom(TargetCmdIntMapConverter.class)) {
                        converter = new TargetCmdIntMapConverter();
                    } else if (cls.isAssignableFrom(ElementStatusConverter.class)) {
                        converter = new ElementStatusConverter();
                    } else if (cls.isAssignableFrom(LinkingInfoConverter.class)) {
                        converter = new LinkingInfoConverter();
                    } else if (cls.isAssignableFrom(ProductModelExtraConverter.class)) {
                        converter = new ProductModelExtraConverter();
                    } else if (cls.isAssignableFrom(LinkingCredentialsConverter.class)) {
                        converter = new LinkingCredentialsConverter();
                    } else if (cls.isAssignableFrom(DescValueListConverter.class)) {
                        converter = new DescValueListConverter();
                    }
                    return converter;
                }, daoColumnsVersions);

                // On success the remaining caches and the preference store are created before
                // onSuccess, so callers may use them from that point. On failure they stay null
                // and onFailure gets -1.
                dao.connectDb(status -> {
                    ILogR.D(LOG_TAG, "connectDb status", status);

                    if (status) {
                        stateInfoByUuid = new HashMap<>();
                        rootOrSelfUuidByUuid = new HashMap<>();
                        objStateBySlot = new SparseArray<>();

                        preferences = IoTPlatform.facPreferenceUtil("rogo.iot.module.rogocore.deprecated.dao.appdao");

                        callback.onSuccess();
                    } else {
                        callback.onFailure(-1, "connect Db failure");
                    }
                });

            } catch (Exception e) {
                // Any exception thrown while building or connecting the DAO is turned into
                // onFailure with code -1.
                ILogR.D(LOG_TAG, "init", e);
                callback.onFailure(-1, "init app not success");
            }
        });

        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * containsKey tells a cached miss apart from an id never looked up. Example: the first call
     * for an id with no stored model queries the DAO, caches null and returns false; a second call
     * returns false from the cache alone.
     */
    public static boolean hasProductModel(String modelId) {
        if (productModelCache.containsKey(modelId)) {
            return productModelCache.get(modelId) != null;
        }

        ProductModelEntity productModel = getDao().getItem(ProductModelEntity.class, "modelId", modelId);
        productModelCache.put(modelId, productModel);
        return productModel != null;
    }

    /**
     * Clearing forces the next lookup of every id, including remembered misses, to read the DAO
     * again.
     */
    public static void clearProductModelCache() {
        productModelCache.clear();
    }

    /**
     * Uses the same memo as hasProductModel. It can return null, both for a remembered miss and
     * for a fresh miss, and that null is then cached.
     */
    public static IoTProductModel getProductModel(String modelId) {
        IoTProductModel productModel;

        if (productModelCache.containsKey(modelId)) {
            ILogR.D(LOG_TAG, "getProductModel1", modelId);
            productModel = productModelCache.get(modelId);
        } else {
            ILogR.D(LOG_TAG, "getProductModel2", modelId);
            productModel = getDao().getItem(ProductModelEntity.class, "modelId", modelId);
            productModelCache.put(modelId, (ProductModelEntity) productModel);
        }

        return productModel;
    }

    /**
     * Resolves uuid to eid through the info map, then eid to state through the slot map; either
     * step missing gives null.
     */
    public static IoTObjState getObjStateByUuid(String uuid) {
        ILogR.D(LOG_TAG, "getObjStateByUuid", uuid);
        int[] info = getStateInfo(uuid);

        if (info != null) {
            return getObjState(info[0]);
        }

        ILogR.D(LOG_TAG, "getObjStateByUuid but not found", uuid);
        return null;
    }

    /**
     * Returns the list held by the cache itself, so changes a caller makes to it alter the cache;
     * an unknown root gives null.
     */
    public static Collection<IoTObjState> getSubObjStates(String rootUuid) {
        ILogR.D(LOG_TAG, "getSubObjStates", rootUuid);
        return subStatesByRoot.get(rootUuid);
    }

    public static IoTObjState getObjState(int objectId) {
        return objStateBySlot.get(objectId);
    }

    public static String getObjStateUuid(int objectId) {
        IoTObjState objState = objStateBySlot.get(objectId);

        if (objState == null) {
            return null;
        }

        return objState.getId();
    }

    /**
     * Clears the slot, sub-state and info maps and the preference store; used by clearAll.
     */
    private static void clearAllCaches() {
        objStateBySlot.clear();
        subStatesByRoot.clear();
        stateInfoByUuid.clear();

        preferences.clearPref();
    }

    /**
     * Looks up the stored record by device slot and element id. When none exists, it inserts a new
     * record carrying the device type, so loading the caches can write to the database.
     */
    private static IoTElmStateBlock getOrCreateElementState(int deviceSlot, int elementIdSlot, int devType) {
        IoTElmStateBlock elementState = dao.getItem(
                ElementStateRecord.class, IoTElmStateBlock.class, DbKeyNames.EID_ELM_PK, deviceSlot, elementIdSlot
        );

        if (elementState == null) {
            elementState = new ElementStateRecord(deviceSlot, elementIdSlot, devType);
            dao.insertOrReplace(elementState);
        }
        return elementState;
    }

    /**
     * The maps are cleared before the loader thread starts, so right after return they are empty
     * until that thread finishes. Devices load before groups, and description files load only when
     * that feature is on.
     */
    public static void loadCaches() {
        objStateBySlot.clear();
        subStatesByRoot.clear();
        stateInfoByUuid.clear();

        new Thread(() -> {
            Collection<DeviceRecord> deviceRecords = dao.getAll(DeviceRecord.class);
            for (DeviceRecord f : deviceRecords) {
                cacheObjState(f);
            }

            Collection<GroupRecord> groupRecords = dao.getAll(GroupRecord.class);
            for (GroupRecord f : groupRecords) {
                cacheGroupState(f);
            }

            if (SmartSdk.isSupportDescInfo) {
                loadAttributeDesc();
                loadTextResources();
            }
        }).start();
    }

    /**
     * Records without a uuid or element ids are skipped. The first element id is the object's main
     * element, and every element id gets a state block read or created under the device's eid.
     */
    public static void cacheObjState(DeviceRecord info) {
        if (info.getUuid() == null || info.getElementIds() == null) return;

        ILogR.D(LOG_TAG, "loadCaching", info.getUuid());
        IoTObjState objState = new IoTObjState(info.getUuid(),
                info.getElementIds()[0], info.getLabel());
        int deviceSlot = info.getEid();

        objStateBySlot.put(deviceSlot, objState);
        for (int elementIdSlot : info.getElementIds()) {
            objState.addIoTElementState(getOrCreateElementState(deviceSlot, elementIdSlot, info.getDevType()));
        }

        rootOrSelfUuidByUuid.put(info.getUuid(), info.getRootOrSelfUuid());

        // Sub device of a root device.
        String rootUuid = info.getRootUuid();
        // A sub-device is registered in the info map with its root's eid and appended to the
        // root's list, which is created the first time that root is seen.
        if (rootUuid != null) {
            DeviceRecord rootDevice = dao.getItem(DeviceRecord.class, "uuid", rootUuid);

            stateInfoByUuid.put(info.getUuid(), new int[]{deviceSlot,
                    rootDevice != null ? rootDevice.getEid() : 0,
                    info.getDevType(),
                    info.getProtocolCtl(),
                    info.getElementIds()[0],
                    ByteUtil.combineShortToInt(info.getProtocolCtl(), info.getNwkAddrValue())
            });

            if (!subStatesByRoot.containsKey(rootUuid)) {
                subStatesByRoot.put(rootUuid, new ArrayList<>());
            }
            subStatesByRoot.get(rootUuid).add(objState);
        } else {
            // A root device points index 1 at its own slot.
            stateInfoByUuid.put(info.getUuid(), new int[]{
                    deviceSlot,
                    deviceSlot,
                    info.getDevType(),
                    info.getProtocolCtl(),
                    info.getElementIds()[0],
                    ByteUtil.combineShortToInt(info.getProtocolCtl(), info.getNwkAddrValue())
            });
        }
    }

    public static String getRootOrSelfUuid(String uuid) {
        return rootOrSelfUuidByUuid.get(uuid);
    }

    /**
     * A group's element id serves as slot, element and info entry, with device type 0 and protocol
     * 1. Example: element id 40 gives slot 40 and info {40, 40, 0, 1, 40, combineShortToInt(1,
     * 40)}.
     */
    public static void cacheGroupState(GroupRecord info) {
        IoTObjState objState = new IoTObjState(info.getUuid(), info.getElementId(), info.getLabel());
        int deviceSlot = info.getElementId();

        objStateBySlot.put(deviceSlot, objState);
        objState.addIoTElementState(getOrCreateElementState(deviceSlot, info.getElementId(), 0));

        stateInfoByUuid.put(info.getUuid(), new int[]{
                info.getElementId(),
                info.getElementId(),
                0, // Group don't have Device Type
                1,
                info.getElementId(),
                ByteUtil.combineShortToInt(1, info.getElementId())});
    }

    /**
     * Removes the slot and info entries, then the first sub-state with the same uuid from the
     * root's list. The root's list stays in the map even when it becomes empty.
     */
    public static void removeObjState(DeviceRecord info) {
        String uuid = info.getUuid();

        objStateBySlot.remove(info.getEid());
        stateInfoByUuid.remove(uuid);

        String rootUuid = info.getRootUuid();
        if (rootUuid != null && subStatesByRoot.containsKey(rootUuid)) {
            int i = 0;
            boolean found = false;

            for (IoTObjState state : subStatesByRoot.get(rootUuid)) {
                if (uuid.equals(state.getId())) {
                    found = true;
                    break;
                }
                i++;
            }

            // The flag is needed because, when no match is found, i ends equal to the list size,
            // and remove(i) at that index would throw.
            if (found) {
                subStatesByRoot.get(rootUuid).remove(i);
            }
        }
    }

    public static void removeGroupState(GroupRecord info) {
        objStateBySlot.remove(info.getElementId());
        stateInfoByUuid.remove(info.getUuid());
    }

    /**
     * Update state from AppControl.
     */
    public static void updateStatesFromControl(String uuid, int[] elementIds, int[] packedStates) {
        // The same packed states are written into every listed element that exists on the object,
        // and the listener is told once per element. Unknown element ids are skipped silently. All
        // of the object's elements are then persisted once under its eid.
        ILogR.D(LOG_TAG, "updateStateFromControl1", controlListener != null);

        IoTObjState objState = getObjStateByUuid(uuid);

        if (objState != null) {
            for (int elementId : elementIds) {
                IoTElmStateBlock elementState = objState.getElementStates().get(elementId);

                if (elementState != null) {
                    StateCodec.putStatesWithFlag(elementState, packedStates, false);

                    controlListener.onStateArray(uuid, elementId, packedStates);
                }
            }

            int[] info = getStateInfo(uuid);
            if (info != null) {
                updateElementStates(info[0], objState);
            }
        }
    }

    /**
     * Update state from AppControl.
     */
    public static void updateElementStateFromControl(String uuid, int elementId, int[] packedStates) {
        // Nothing is written, announced or persisted unless both the object and the element exist.
        ILogR.D(LOG_TAG, "updateStateFromControl2", elementId, controlListener != null);

        IoTObjState objState = getObjStateByUuid(uuid);
        if (objState != null) {
            IoTElmStateBlock elementState = objState.getElementStates().get(elementId);

            if (elementState != null) {
                StateCodec.putStatesWithFlag(elementState, packedStates, false);

                controlListener.onStateArray(uuid, elementId, packedStates);

                int[] info = getStateInfo(uuid);
                if (info != null) {
                    updateElementStates(info[0], objState);
                }
            }
        }
    }

    /**
     * Returns information of given Device that identify by `deviceSlot`.
     *
     * @param deviceSlot - Device's Slot is deviceId.
     * @return Returns null if not found
     * [0] is eid
     * [1] is singleElement or rootEid
     * [2] is devType
     * [3] is protocol
     * [4] is singleElementId
     * [5] is combined protocol and nwkAddr
     */
    public static int[] getStateInfoBySlot(int deviceSlot) {
        // Goes from slot to state, then state uuid to info, so a group's slot returns the group's
        // info array.
        IoTObjState objState = objStateBySlot.get(deviceSlot);
        if (objState != null) {
            return stateInfoByUuid.get(objState.getId());
        }
        return null;
    }

    /**
     * Returns information of given Device that identify by `uuid`.
     *
     * @param uuid UUID of Device
     * @return Returns null if not found
     * [0] is eid
     * [1] is rootEid
     * [2] is devType
     * [3] is protocol
     * [4] is singleElementId
     * [5] is combined protocol and nwkAddr
     */
    public static int[] getStateInfo(String uuid) {
        return stateInfoByUuid.get(uuid);
    }

    /**
     * On a miss, builds the array and caches it. Unlike cacheObjState, a missing root falls back
     * to the device's own eid, not 0.
     */
    public static int[] getOrCreateStateInfo(DeviceRecord deviceRecord) {
        int[] info = getStateInfo(deviceRecord.getUuid());
        if (info == null) {
            DeviceRecord rootDevice = dao.getItem(DeviceRecord.class, "uuid", deviceRecord.getRootUuid());

            info = new int[]{
                    deviceRecord.getEid(),
                    rootDevice == null ? deviceRecord.getEid() : rootDevice.getEid(),
                    deviceRecord.getDevType(),
                    deviceRecord.getProtocolCtl(),
                    deviceRecord.getElementIds()[0],
                    ByteUtil.combineShortToInt(deviceRecord.getProtocolCtl(), deviceRecord.getNwkAddrValue())
            };

            stateInfoByUuid.put(deviceRecord.getUuid(), info);
        }
        return info;
    }

    /**
     * Intentionally empty; location records need no cache entry.
     */
    public static void noOpCache(LocationRecord locationRecord) {

    }

    /**
     * A null key, or a key with no stored value, gives null.
     */
    public static String getPreferenceString(String key) {
        if (key == null) return null;
        return preferences.getString(key, null);
    }

    /**
     * One record reused for every write in updateElementStates; the method is synchronized so
     * concurrent calls do not overwrite it mid-write.
     */
    static ElementStateRecord elementStateTemplate = new ElementStateRecord();

    /**
     * Copies each element block, tagged with eid, into the shared template and writes it, one
     * insertOrReplace per element.
     */
    public static synchronized void updateElementStates(int eid, IoTObjState objectState) {
        for (IoTElmStateBlock c : objectState.getElementStates().values()) {
            elementStateTemplate.restoreFromBlock(eid, c);
            dao.insertOrReplace(elementStateTemplate);
        }
    }

    public static synchronized IDao getDao() {
        return dao;
    }

    /**
     * Clears the in-memory caches and their preferences, then the database, then the separate app
     * preference store.
     */
    public static void clearAll() {
        clearAllCaches();
        clearDb();
        AppPref.getPrefUtil().clearPref();
    }

    public static void clearDb() {
        AppDao.getDao().clearDb();
    }

    // DESC
    private static void loadAttributeDesc() {
        ILogR.D(LOG_TAG, "loadAttributeDesc");
        // Reads the whole stream as UTF-8 into one string, parses it as a JSON array, and stores
        // each object as a DescAttributeEntity.
        InputStream inputStream = SmartSdk.streamFileAttributeDesc;

        if (inputStream != null) {
            GsonJsonUtil jsonUtil = new GsonJsonUtil();

            ILogR.D(LOG_TAG, "loadAttributeDesc start");
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];

            try {
                Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }

                String jsonString = writer.toString();
                ILogR.D(LOG_TAG, "jsonString:Done");

                JSONArray obj = new JSONArray(jsonString);

                for (int i = 0; i < obj.length(); i++) {
                    DescAttributeEntity e = jsonUtil.fromJson(obj.getJSONObject(i).toString(), DescAttributeEntity.class);
                    getDao().insertOrReplace(e);
                }

                inputStream.close();
                ILogR.D(LOG_TAG, "loadAttributeDesc:Done");
            } catch (Exception ex) {
                ILogR.E(LOG_TAG, "loadAttributeDesc", ex);
            }

            // The stream reference is dropped whether or not loading succeeded, so a later
            // loadCaches never reads it again.
            SmartSdk.streamFileAttributeDesc = null;
        }
    }

    private static void loadTextResources() {
        ILogR.D(LOG_TAG, "loadTextResource");

        if (SmartSdk.streamFileTextResource != null) {
            // Each stream is handled on its own, so a failure in one is logged and the remaining
            // streams still load.
            for (InputStream stream : SmartSdk.streamFileTextResource) {
                try {
                    GsonJsonUtil jsonUtil = new GsonJsonUtil();

                    Writer writer = new StringWriter();
                    char[] buffer = new char[1024];

                    Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }

                    String jsonString = writer.toString();

                    JSONArray obj = new JSONArray(jsonString);

                    for (int i = 0; i < obj.length(); i++) {
                        DescLabelEntity e = jsonUtil.fromJson(obj.getJSONObject(i).toString(), DescLabelEntity.class);
                        getDao().insertOrReplace(e);
                    }

                    stream.close();
                    ILogR.D(LOG_TAG, "loadTextResource Done");
                } catch (Exception ex) {
                    ILogR.E(LOG_TAG, "loadTextResource", ex);
                }
            }

            // The list is dropped after one pass, so text resources load at most once.
            SmartSdk.streamFileTextResource = null;
        }
    }
}
