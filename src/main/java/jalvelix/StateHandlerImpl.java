/*
 * Answers state and sensor-log queries from the local AppDao store and forwards ping requests to
 * the hub. Pings wrap the caller's SuccessRequestCallback in an AckStatusCallback: a successful
 * reply maps to onSuccess, and a timeout or failed reply maps to onFailure with code -1 and the
 * status name. Sensor logs are stored per device, type id, element id and cp. The newest one is
 * found through a separate record keyed by the device and the combined type and element ids.
 */
package jalvelix;

import java.util.Calendar;
import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTLogSensor;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;
import rogo.iot.module.rogocore.sdk.entity.IoTThingStatus;
import rogo.iot.module.rogocore.sdk.handler.StateHandler;
import rogo.iot.module.utils.ByteUtil;

public class StateHandlerImpl implements StateHandler {
    private final String tag = "StateHandler";
    private final SmartHubService hub;

    public StateHandlerImpl(SmartHubService hub) {
        this.hub = hub;
    }

    @Override
    public IoTObjState getObjState(String uuid) {
        return AppDao.getObjStateByUuid(uuid);
    }

    @Override
    public Collection<IoTObjState> getSubObjStates(String s) {
        return AppDao.getSubObjStates(s);
    }

    @Override
    public void pingLogSensorDevice(String uuid, int tid, int eid) {
        // Without explicit values, cp is the current year and day is the current day of the year,
        // both taken from the local calendar.
        Calendar calendar = Calendar.getInstance();
        int cp = TimeUtil.getYear(calendar);
        int day = TimeUtil.getDayOfYear(calendar);
        hub.pingLogSensorDevice(uuid, tid ,eid, cp, day);
    }

    @Override
    public void pingLogSensorDevice(String uuid, int tid, int eid, int cp, int day) {
        hub.pingLogSensorDevice(uuid, tid, eid, cp, day);
    }

    @Override
    public void pingDeviceState(String uuid) {
        // With a null callback the ping is still sent, and its status is only logged.
        pingDeviceState(uuid, null);
    }

    @Override
    public void pingDeviceState(String uuid, SuccessRequestCallback callback) {
        hub.pingDeviceState(uuid, new AckStatusCallback(5000L, 0, true) {
            @Override
            public void onStatus(int seq, IoTAckStatus status, int valOld) {
                ILogR.D(tag, "pingDeviceState:onStatus", status);
                // Without a callback the status is only logged. Statuses other than the three in
                // the switch are ignored either way.
                if (callback == null) return;
                switch (status) {
                    case RepliedStatusSuccess:
                        callback.onSuccess();
                        break;
                    case Timeout:
                    case RepliedStatusFailure:
                        callback.onFailure(-1, status.name());
                        break;
                }
            }
        });
    }

    @Override
    public void pingDeviceStateWithSubDevice(String uuid) {
        pingDeviceStateWithSubDevice(uuid, null);
    }

    @Override
    public void pingDeviceStateWithSubDevice(String uuid, SuccessRequestCallback callback) {
        hub.pingDeviceStateWithSubDevice(uuid, new AckStatusCallback(5000L, 0, true) {
            @Override
            public void onStatus(int seq, IoTAckStatus status, int valOld) {
                ILogR.D(tag, "pingDeviceStateWithSubDeviceOption:onStatus", status);
                // Same null and status handling as pingDeviceState, sent through the hub's
                // sub-device variant.
                if (callback == null) return;
                switch (status) {
                    case RepliedStatusSuccess:
                        callback.onSuccess();
                        break;
                    case Timeout:
                    case RepliedStatusFailure:
                        callback.onFailure(-1, status.name());
                        break;
                }
            }
        });
    }

    @Override
    public IoTLogSensor getSensorLogNewest(String uuid, int tid, int eid) {
        // tid and eid are packed into one value, which together with uuid keys the record that
        // holds the newest cp.
        long tTid = ByteUtil.combineShortToInt(tid, eid);
        ILogR.D(tag, "getSensorLog", tTid);
        LogSensorRecord sensorLogItem = AppDao.getDao().getItem(LogSensorRecord.class, DbKeyNames.DEV_SORT_PK, uuid, tTid);
        if (sensorLogItem != null) {
            // The index record supplies only cp, and the log itself is read through getSensorLog,
            // so a missing log for that cp also gives null.
            return getSensorLog(uuid, tid, eid, sensorLogItem.getCp());
        } else {
            ILogR.D(tag, "getSensorLog not found tidInfo", tTid);
            return null;
        }
    }

    @Override
    public IoTLogSensor getSensorLog(String uuid, int tid, int eid, int cp) {
        return AppDao.getDao().getItem(LogSensorRecord.class, IoTLogSensor.class, DbKeyNames.DEV_ELM_ATTR_CP_PK
                , uuid, tid, eid, cp);
    }

    @Override
    public Collection<IoTLogSensor> getSensorLogs(String uuid, int tid, int eid, int cp, int day) {
        // Unlike getSensorLog, this also filters by day and can return several logs.
        return AppDao.getDao().getItems(LogSensorRecord.class, IoTLogSensor.class, DbKeyNames.DEV_ELM_ATTR_DAY_PK
                , uuid, tid, eid, cp, day);
    }

    @Override
    public void checkDeviceStatus(String deviceId, RequestCallback<IoTThingStatus> callback) {

    }

    @Override
    public void checkMobileStatus(RequestCallback<IoTThingStatus> callback) {

    }
}
