/*
 * Keeps the local db's smart schedules in step with the cloud. Add, update and delete go through
 * callApiWithParams, and on each reply the schedule row and its sync record for entity type 5 are
 * changed before the caller's callback runs. After the callback, an event is raised. syncScene and
 * syncScenes only read through callApi and overwrite local rows, without touching sync records or
 * raising events.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import rogo.iot.module.cloudapi.http.IoTApiRequest;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;

/**
 * Cloud db of the smart schedules (scenes, sync entity 5).
 */
public abstract class CloudScheduleRepository extends CloudSmartTriggerRepository {

    public void addSchedule(SmartScheduleEntity schedule, final ResultCallback<SmartScheduleEntity> callback) {
        saveSchedule("schedule/add?key=default", schedule, IoTEventNotify.ESCC, callback);
    }

    public void updateSchedule(SmartScheduleEntity schedule, final ResultCallback<SmartScheduleEntity> callback) {
        saveSchedule("schedule/update?key=default", schedule, IoTEventNotify.ESCU, callback);
    }

    /**
     * Add and update differ only in path and event (ESCC or ESCU). The reply, not the schedule
     * that was sent, is stored and returned, so the cloud's uuid and updatedAt are the ones kept.
     */
    private void saveSchedule(String path, SmartScheduleEntity schedule, final IoTEventNotify ev, final ResultCallback<SmartScheduleEntity> callback) {
        callApiWithParams(new IoTApiRequest() {
            @Override
            public void onResult(String result) {
                SmartScheduleEntity value = getJsonHelper().fromJson(result, SmartScheduleEntity.class);
                // The sync record is keyed by the uuid plus entity type 5 and carries the cloud's
                // update time; it is written before the schedule row.
                AppDao.getDao().insertOrReplace(new SyncInfo(value.getUuid(), 5, value.getUpdatedAt()));
                AppDao.getDao().insertOrReplace(value);
                callback.onResult(value);
                // The event fires only after the caller's callback has returned.
                onEvent(ev, value.getUuid());
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        }.addPath(path).addPostBody(getJsonHelper().toJson(schedule)), true);
    }

    public void removeSchedule(final String uuid, final ResultCallback<SmartScheduleEntity> callback) {
        callApiWithParams(new IoTApiRequest() {
            @Override
            public void onResult(String result) {
                // The sync record goes first, by its composite key (uuid, 5), then the schedule
                // row is taken out.
                AppDao.getDao().removeItem(SyncInfo.class, DbKeyNames.ENTITY_PK, new Object[]{uuid, 5});
                SmartScheduleEntity schedule = AppDao.getDao().getRemoveItem(SmartScheduleEntity.class, "uuid", uuid);
                // When no local row matched, nothing is reported: neither the callback nor the
                // event runs, even though the cloud delete succeeded.
                if (schedule != null) {
                    callback.onResult(schedule);
                    onEvent(IoTEventNotify.ESCD, uuid);
                }
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        }.addPath("schedule/delete?key=default").addPostBody(String.format("{\"uuid\":\"%s\"}", uuid)), true);
    }

    public void syncScene(String uuid, final ResultCallback<SmartScheduleEntity> callback) {
        callApi(new IoTApiRequest() {
            @Override
            public void onResult(String result) {
                SmartScheduleEntity schedule = getJsonHelper().fromJson(result, SmartScheduleEntity.class);
                // Only the schedule row is refreshed; the sync record for this uuid is left as it
                // was.
                AppDao.getDao().insertOrReplace(schedule);
                callback.onResult(schedule);
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        }.addPath(String.format("schedule/get/%s?key=default", uuid)));
    }

    public void syncScenes(final SuccessStatusCallback callback) {
        callApi(new IoTApiRequest() {
            @Override
            public void onResult(String result) {
                ArrayList<SmartScheduleEntity> schedules = getJsonHelper().fromJson(result, new TypeToken<ArrayList<SmartScheduleEntity>>() {}.getType());
                // The table is cleared before the fresh list goes in, so schedules gone from the
                // cloud also vanish locally; an empty reply leaves the table empty.
                AppDao.getDao().clearDb(SmartScheduleEntity.class);
                for (SmartScheduleEntity schedule : schedules) {
                    AppDao.getDao().insertOrReplace(schedule);
                }
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }
        }.addPath("schedule/get?key=default"));
    }
}
