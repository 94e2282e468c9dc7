/*
 * Keeps location records in the local AppDao store matched with the cloud and tracks which
 * location the app treats as its own through getAppLocationId and setAppLocationId. Add, update
 * and delete each send one request, then update the stored record, a SyncInfo row with type code 3
 * and the app location id, call back, and finally raise an IoTEventNotify event with the
 * location's uuid. syncLocations replaces the whole table, and fetchLocation refreshes one record.
 */
package jalvelix;

import java.util.ArrayList;

import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;

public abstract class CloudDbLocations extends CloudDbGroupMember
{
    private final String tag = "CloudDbLocation";

    public CloudDbLocations ()
    {
    }

    /**
     * Looks up the locally stored record for the current app location id; addLocation takes a null
     * result to mean no default is stored.
     */
    public LocationRecord getLocation ()
    {
        return AppDao.getDao().getItem(
            LocationRecord.class, "uuid", getAppLocationId());
    }

    public void addLocation (LocationRecord location,
                             final ResultCallback<LocationRecord> callback)
    {
        callApiWithParams(new LocationAddRequest(getJsonHelper().toJson(location))
        {
            @Override
            protected void handleResult (LocationRecord value)
            {
                //If the current location is not in the local db, save this as
                //the default location.
                if (getLocation() == null)
                {
                    setAppLocationId(value.getUuid());
                }

                //add the new location to the local database.
                AppDao.getDao().insertOrReplace(
                    new SyncInfo(value.getUuid(), 3, value.getUpdatedAt()));

                // The location is stored and passed to AppDao.noOpCache before the caller hears of
                // it, and the ELC event follows the callback.
                AppDao.getDao().insertOrReplace(value);
                AppDao.noOpCache(value);
                callback.onResult(value);
                onEvent(IoTEventNotify.ELC,value.getUuid());
            }

            @Override
            public void onError (int errorCode, String message)
            {
                callback.onError(errorCode, message);
            }
        }, true);
    }

    /**
     * Sends the whole location as JSON; the record the server returns, not the argument, is what
     * gets stored.
     */
    public void updateLocation(LocationRecord location,
                               ResultCallback<LocationRecord> callback)
    {
        callApiWithParams(new LocationUpdateRequest(getJsonHelper().toJson(location))
        {
            @Override
            protected void handleResult (LocationRecord value)
            {
                // The SyncInfo row keeps the server's updatedAt for this location under the same
                // type code 3 that addLocation and deleteLocation use.
                AppDao.getDao().insertOrReplace(
                    new SyncInfo(value.getUuid(), 3, value.getUpdatedAt()));

                AppDao.getDao().insertOrReplace(value);
                //callback contains object, means success update.
                callback.onResult(value);
                onEvent(IoTEventNotify.ELU,value.getUuid());
            }

            @Override
            public void onError (int errorCode, String message)
            {
                callback.onError(errorCode, message);
            }
        }, true);
    }

    public void deleteLocation (final LocationRecord location,
                                final ResultCallback<LocationRecord> callback)
    {
        callApiWithParams(new LocationDeleteRequest(location.getUuid())
        {
            @Override
            public void onResult (String result)
            {
                // The SyncInfo row is found by its composite key of uuid and type code 3, matching
                // the rows written on add and update.
                AppDao.getDao().removeItem(SyncInfo.class, DbKeyNames.ENTITY_PK,
                    new Object[]{location.getUuid(), 3});
                AppDao.getDao().removeItem(location);
                //If deleting the default location, reset the default.
                if (getAppLocationId() != null &&
                    getAppLocationId().equals(location.getUuid()))
                {
                    setAppLocationId(null);
                }
                callback.onResult(location);
                onEvent(IoTEventNotify.ELD, location.getUuid());

            }

            @Override
            public void onError (int errorCode, String message)
            {
                if (callback != null)
                {
                    callback.onError(errorCode, message);
                }
            }
        }, true);
    }

    public void syncLocations (final SuccessStatusCallback callback)
    {
        callApi(new LocationListRequest()
        {
            @Override
            protected void handleResult (ArrayList<LocationRecord> result)
            {
                // Clearing first means locations removed elsewhere vanish locally; an empty list
                // leaves the table empty, though the app location id is not reset here.
                AppDao.getDao().clearDb(LocationRecord.class);

                for (LocationRecord item : result)
                {
                    AppDao.getDao().insertOrReplace(item);
                    AppDao.noOpCache(item);
                }

                // The callback is optional in syncLocations and fetchLocation; a null one simply
                // skips the report.
                if (callback != null)
                {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError (int errorCode, String message)
            {
                if (callback != null)
                {
                    callback.onFailure(errorCode, message);
                }
            }
        });
    }

    public void fetchLocation (String uuid,
                               final ResultCallback<LocationRecord> callback)
    {
        callApi(new LocationGetRequest(uuid)
        {
            @Override
            protected void handleResult (LocationRecord value)
            {
                // Unlike add and update, fetching writes no SyncInfo row and raises no event.
                AppDao.getDao().insertOrReplace(value);
                AppDao.noOpCache(value);
                if (callback != null)
                {
                    callback.onResult(value);
                }
            }

            @Override
            public void onError (int errorCode, String message)
            {
                if (callback != null)
                {
                    callback.onError(errorCode, message);
                }
            }
        });
    }




}
