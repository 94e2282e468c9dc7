/*
 * Manages account linkings with partner services, keeping LinkingRecord rows in AppDao aligned
 * with the cloud. Each public method issues one API request and, in the request's callbacks,
 * updates local records before answering the caller. syncLinkings replaces the whole local table
 * with the server list, while adding, setting credentials, refreshing and deleting work on single
 * linkings. Deleting a linking also deletes the devices stored under that linking id, one after
 * another through removeLinkedDevices and the inherited deleteDevice.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLinking;
import rogo.iot.module.rogocore.sdk.entity.IoTLinkingInfo;

public abstract class CloudDbLinking extends CloudScheduleRepository
{

    private String tag = "CloudSyncLinking";

    public CloudDbLinking ()
    {
    }

    public void syncLinkings (final SuccessStatusCallback callback)
    {
        callApi(new LinkingListRequest()
        {
            @Override
            protected void handleResult (ArrayList<LinkingRecord> result)
            {
                // Clearing before writing means that after success the local linkings match the
                // server list exactly, and an empty list leaves none.
                AppDao.getDao().clearDb(LinkingRecord.class);
                for (LinkingRecord item : result)
                {
                    AppDao.getDao().insertOrReplace(item);
                }
                callback.onSuccess();
            }

            @Override
            public void onError (int errorCode, String message)
            {
                callback.onFailure(errorCode, message);
            }
        });
    }


    public void addLinkingByAuthCode (String linkId, final int partnerService, final String authorizationCode,
                                 final ResultCallback<LinkingRecord> callback)
    {

        // A null code fails at once with error code 1 and no request is sent.
        if (authorizationCode == null)
        {
            callback.onError(1, "Cannot find authentication code");
            return;
        }

        ILogR.D(tag, "addLinkingByAuthorizationCode ", linkId, partnerService);
        // The body carries the partner service number and the authorization code; if a put throws,
        // the error is logged and the request is still sent with whatever was added.
        JSONObject params = new JSONObject();

        try
        {
            params.put("service", partnerService);
            params.put("authCode", authorizationCode);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ILogR.D(tag, "json put failure!!", ex.getMessage());
        }

        callApiWithParams(new LinkingAddRequest(linkId, params.toString())
        {
            @Override
            protected void handleResult (final LinkingRecord value)
            {
                // record the sync time of this linking
                AppDao.getDao().insertOrReplace(
                    new SyncInfo(value.getUuid(), 20, value.getUpdatedAt()));
                // The linking is stored after its SyncInfo and before the callback, so the caller
                // finds it already in the local store.
                AppDao.getDao().insertOrReplace(value);
                callback.onResult(value);
            }

            @Override
            public void onError (int errorCode, String message)
            {
                callback.onError(errorCode, message);
                ILogR.D(tag, "apiAddLinking onFailure ", errorCode, message);
            }
        }, true);
    }

    /**
     * Sends credentials for a linking, optionally tied to a device, and stores them locally only
     * when the server confirms; the callback gets true or false from the server's success flag.
     */
    public void setLinkingCredentials (final LinkingRecord linkingRecord, final String credentials,
                                      final DeviceRecord deviceRecord,
                                 final ResultCallback<Boolean> callback)
    {

        JSONObject params = new JSONObject();


        try
        {
            params.put("linkingId", linkingRecord.getUuid());
            params.put("credentials", credentials);
            if (deviceRecord!=null)
            {
                params.put("deviceId", deviceRecord.getUuid());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ILogR.D(tag, "json put failure!!", ex.getMessage());
        }

        callApiWithParams(new SpotifySyncRequest(params.toString()){
            @Override
            public void onResult(String result)
            {
                    try
                    {
                        // The reply must be a JSON object with a boolean success field; a parse
                        // failure or a missing field lands in the catch and is reported as error
                        // -1.
                        JSONObject object = new JSONObject(result);
                        if ( (object.getBoolean("success"))){

                            // Extra info is created on demand so the credentials can be set even
                            // on a linking that had none.
                            if (linkingRecord.getExtraInfo()==null){
                                linkingRecord.setExtraInfo(new CredentialsEntity());
                            }
                            linkingRecord.getExtraInfo().setCredentials(credentials);
                            AppDao.getDao().insertOrReplace(linkingRecord);

                            if (deviceRecord!=null)
                            {
                                // The device remembers this linking's uuid in its extra info,
                                // created if absent, and is saved again.
                                if (deviceRecord.getExtraInfo()==null){
                                    deviceRecord.setExtraInfo(new DeviceDetail());
                                }
                                deviceRecord.getExtraInfo().setLinkingSpotifyId(linkingRecord.getUuid());
                                AppDao.getDao().insertOrReplace(deviceRecord);
                            }
                            callback.onResult(true);
                        }
                        else {
                            callback.onResult(false);
                        }
                    }
                    catch (Exception e)
                    {
                        callback.onError(-1, e.getMessage());
                    }
            }

            @Override
            public void onError (int errorCode, String message)
            {
                callback.onError(errorCode, message);
                ILogR.D(tag, "apiAddLinking onFailure ", errorCode, message);
            }
        }, true);
    }


    public void deleteLinking (final String uuid, final SuccessStatusCallback callback)
    {
        callApiWithParams(new LinkingDeleteRequest(uuid)
        {
            @Override
            public void onResult (String result)
            {
                ILogR.D(tag, result);
                // The linking row is removed before its devices are looked up by linkId.
                AppDao.getDao().removeItem(
                    LinkingRecord.class, "uuid", uuid);

                Collection<DeviceRecord> linkedDevices = AppDao.getDao().getItems(
                    DeviceRecord.class, "linkId", uuid);
                if (linkedDevices !=null)
                {
                    // The collection is copied into a list so removeLinkedDevices can walk it by
                    // index; the caller hears back once the walk ends or fails.
                    removeLinkedDevices(0, new ArrayList<>(linkedDevices), new ResultCallback<DeviceRecord>()
                    {
                        @Override
                        public void onResult (DeviceRecord value)
                        {
                            callback.onSuccess();
                        }

                        @Override
                        public void onError (int errorCode, String message)
                        {
                            callback.onFailure(errorCode, message);
                        }
                    });
                }
            }

            @Override
            public void onError (int errorCode, String message)
            {
                callback.onFailure(errorCode, message);
            }
        }, true);

    }

    /**
     * Deletes devices from the list in order from index onward, each deletion starting only after
     * the previous one succeeded. For two devices the calls run with index 0, 1 and then 2, where
     * index reaches the size and onResult(null) ends the walk; an empty list ends at once. The
     * first error stops the walk and leaves the later devices in place.
     */
    public void removeLinkedDevices (final int index, final ArrayList<DeviceRecord> devices,
                                     final ResultCallback<DeviceRecord> callback)
    {

        if (index >= devices.size())
        {
            ILogR.D(tag, "removeLinkedDevice: success ");
            callback.onResult(null);
        }
        else
        {
            ILogR.D(tag, "removeLinkedDevice: ", index, devices.get(index).getLabel());
            deleteDevice(devices.get(index).getUuid(), new ResultCallback<DeviceRecord>()
            {

                @Override
                public void onResult (final DeviceRecord value)
                {
                    removeLinkedDevices(index + 1, devices, callback);
                }

                @Override
                public void onError (int errorCode, String message)
                {
                    callback.onError(errorCode, message);
                }
            });
        }
    }

    public void refreshLinkingToken (String linkingId, final ResultCallback<IoTLinking> callback)
    {
        final LinkingRecord linking = AppDao.getDao().
            getItem(LinkingRecord.class, "uuid", linkingId);

        // With no local record there is nothing to update, so no request is sent and error 1 is
        // returned.
        if (linking == null)
        {
            callback.onError(1, "Linking does not exist!");
            return;
        }

        callApi(new LinkingRefreshTokenRequest(linkingId)
        {
            @Override
            protected void handleResult (IoTLinkingInfo result)
            {
                if(result != null)
                {
                    ILogR.D(tag, "ApiLinkingRefreshToken: ",
                        result.getAccessToken().equals(linking.getLinkingInfo().getAccessToken()));

                    // The new linking info replaces the old and is persisted; a null result leaves
                    // the stored record as it was, yet the callback still receives the linking.
                    linking.setLinkingInfo(result);

                    AppDao.getDao().insertOrReplace(linking);
                }

                callback.onResult(linking);
            }

            @Override
            public void onError (int code, String message)
            {
                callback.onError(code, message);
            }
        });
    }

}
