/*
 * Serves location queries from the local AppDao store and sends create, update and delete through
 * the hub's cloud session, reporting to the caller's RequestCallback. Reads key on the "uuid"
 * column, and the current location is the one whose uuid matches the hub's location id. Update and
 * delete first load the stored record, so an id absent from the local store fails at once with
 * code -1 and makes no cloud call.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.module.rogocore.sdk.handler.LocationHandler;

public class LocationHandlerImpl implements LocationHandler {
    private final String tag = "LocationHandlerImpl";
    private final SmartHubService hub;

    public LocationHandlerImpl(SmartHubService hub) {
        this.hub = hub;
    }

    @Override
    public IoTLocation getCurrentLocation() {
        // Any exception from the lookup is printed and turns into a null result, the same as when
        // no record matches.
        try {
            return AppDao.getDao().getItem(LocationRecord.class, IoTLocation.class, "uuid", hub.getLocationId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void createLocation(String name, String description, RequestCallback<IoTLocation> locationCallback) {
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setLabel(name);
        locationRecord.setDesc(description);
        // The caller gets the record the cloud session returns, passed through clearExtraInfo, not
        // the record built here.
        hub.getCloudSession().addLocation(locationRecord, new ResultCallback<LocationRecord>() {
            @Override
            public void onResult(LocationRecord result) {
                locationCallback.onSuccess(result.clearExtraInfo());
            }

            @Override
            public void onError(int errCode, String errMsg) {
                locationCallback.onFailure(errCode, errMsg);
            }
        });
    }

    @Override
    public void updateLocation(String locationId, String newName, String newDesc, RequestCallback<IoTLocation> locationCallback) {
        // The stored record is edited and sent as a whole, so its fields other than label and
        // description keep their stored values.
        LocationRecord locationRecord = AppDao.getDao().getItem(LocationRecord.class, "uuid", locationId);
        if (locationRecord != null) {
            locationRecord.setLabel(newName);
            locationRecord.setDesc(newDesc);
            hub.getCloudSession().updateLocation(locationRecord, new ResultCallback<LocationRecord>() {
                @Override
                public void onResult(LocationRecord result) {
                    locationCallback.onSuccess(result.clearExtraInfo());
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    locationCallback.onFailure(errCode, errMsg);
                }
            });
        } else {
            locationCallback.onFailure(-1, "not found location in database");
        }
    }

    public IoTLocation getLocation(String locationId) {
        ILogR.D(tag, "get", locationId);
        // Unlike getCurrentLocation, an exception from this lookup is not caught and reaches the
        // caller.
        return AppDao.getDao().getItem(LocationRecord.class, IoTLocation.class, "uuid", locationId);
    }

    @Override
    public Collection<IoTLocation> getAll() {
        // On any exception the caller gets a new empty list instead of the stored locations.
        try {
            return AppDao.getDao().getAll(LocationRecord.class, IoTLocation.class);
        } catch (Exception e) {
            e.getMessage();
        }
        return new ArrayList<>();
    }

    @Override
    public void delete(String locationId, RequestCallback<Boolean> locationCallback) {
        LocationRecord locationRecord = AppDao.getDao().getItem(LocationRecord.class, "uuid", locationId);
        if (locationRecord != null) {
            hub.getCloudSession().deleteLocation(locationRecord, new ResultCallback<LocationRecord>() {
                @Override
                public void onResult(LocationRecord result) {
                    // Success reports true whatever record the cloud returns, and no local removal
                    // happens in this class.
                    locationCallback.onSuccess(true);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    locationCallback.onFailure(errCode, errMsg);
                }
            });
        } else {
            locationCallback.onFailure(-1, "location item is not exist in database");
        }
    }

    @Override
    public IoTLocation get(String uuid) {
        // Same lookup as getLocation, including its debug log.
        return getLocation(uuid);
    }
}
