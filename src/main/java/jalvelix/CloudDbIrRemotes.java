/*
 * Keeps IR remote data in the local AppDao store in step with the cloud. Each method sends one
 * request through callApi or callApiWithParams, and the request's anonymous subclass writes the
 * returned records with insertOrReplace before reporting to the caller's callback. Errors are
 * passed on with the server's code and message. syncIrRemoteLib also turns the hex key string of
 * each library remote into an int array of keys and drops the string, and createIrRemote builds a
 * new remote record from the key records it fetches.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.HashMap;

import rogo.iot.module.cloudapi.IoTCloud;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.utils.ByteUtil;

public abstract class CloudDbIrRemotes extends CloudDbBase
{

    private final String tag = "CloudDbIrData";

    public void deleteIrRemote (String uuid, final ResultCallback<IrRemoteRecord> callback)
    {
        IrRemoteRecord record = AppDao.getDao().getItem(
            IrRemoteRecord.class, "uuid", uuid);

        callApiWithParams(new ApiDeleteIrRemote(uuid)
        {
            @Override
            public void onResult(String result)
            {
                // nothing is changed locally on success
            }

            @Override
            public void onError(int errorCode, String message)
            {
                callback.onError(errorCode,message);
                return;
            }
        }, true);
    }


    /**
     * Fetches the default key records for a manufacturer, type and remote id and stores each one;
     * success is reported only after every record is written.
     */
    public void syncIrRemoteItems (int mfr, int type, int rid, SuccessStatusCallback callback)
    {
        ILogR.D(tag, "syncUserIrRemotes");

        callApi(new ApiGetIrRemoteDefaults(mfr, type, rid)
        {
            @Override
            protected void handleResult(HashMap<Integer, IrDataRecord> defaultKeys)
            {
                for (IrDataRecord irDataRecord : defaultKeys.values())
                {
                    AppDao.getDao().insertOrReplace(irDataRecord);
                }
                callback.onSuccess();
            }

            @Override
            public void onError(int errorCode, String message)
            {
                callback.onFailure(errorCode,message);
            }
        });
    }


    public void syncIrRemotes (int mfr, int type,
                                              final SuccessStatusCallback callback)
    {
        // Delegates with rid 0, the library-wide case of syncIrRemoteLib.
        syncIrRemoteLib(mfr,type,0,callback);
    }

    /** Loads the IR remotes of the library (all of a manufacturer and type, or the one rid) from the cloud and stores them locally,
     *  decoding the hex key data of each remote into its list of keys.
     */
    public void syncIrRemoteLib (int mfr, final int type, int rid,
                                  final SuccessStatusCallback callback)
    {

        callApi(new ApiGetIrRemoteInfo(mfr, type, rid)
        {
            @Override
            protected void handleResult(HashMap<Integer, IrRemoteRecord> remoteRecord)
            {
                for (IrRemoteRecord irRemoteRecord : remoteRecord.values())
                {
                    byte[] decodedIrcsBytes = ByteUtil.hexToBytes(irRemoteRecord.getIrcs());
                    // each key is an unsigned 16-bit value
                    int[] irRemoteKeys = new int[decodedIrcsBytes.length / 2];
                    // Integer division drops a trailing odd byte: 5 decoded bytes give 2 keys,
                    // read from bytes 0-1 and 2-3, and byte 4 is not read.
                    for (int ki = 0; ki < irRemoteKeys.length; ki++)
                    {
                        irRemoteKeys[ki] = ByteUtil.getUShort(decodedIrcsBytes[ki * 2],
                            decodedIrcsBytes[ki * 2 + 1]);
                    }

                    // Each stored record gets the requested mfr, whatever the response carried.
                    irRemoteRecord.setMfr(mfr);
                    irRemoteRecord.setKeys(irRemoteKeys);
                    //clear the raw irData string once it has been decoded.
                    irRemoteRecord.setIrcs(null);
                    ILogR.D("syncIrRemoteLib ","onItemResponse ", mfr, type, rid,
                        new GsonJsonUtil().toJson(remoteRecord));

                    // Written after the keys are set and ircs is cleared, so the stored row holds
                    // the decoded keys and no raw hex.
                    AppDao.getDao().insertOrReplace(irRemoteRecord);
                }
                callback.onSuccess();
            }
            @Override
            public void onError(int errorCode, String message)
            {
                callback.onFailure(errorCode,message);
            }
        });
    }

    /**
     * Fetches the key records of remote uuid and stores each of them, then builds and stores an
     * IrRemoteRecord from the given fields plus the signed-in user's id, and hands it to the
     * callback.
     */
    public void createIrRemote (final String uuid, final int rid, final int mfr, final int type,
        final String createdAt, final String updatedAt, final ResultCallback<IrRemoteRecord> callback)
    {
        callApi(new IrRemoteGetRequest(uuid)
        {
            @Override
            protected void handleResult(HashMap<Integer, IrDataRecord> hashMapRemoteKeys)
            {
                ILogR.D(tag, "onItemResponse", getJsonHelper().toJson(hashMapRemoteKeys));
                IrRemoteRecord remoteRecord = new IrRemoteRecord();
                remoteRecord.setUuid(uuid);
                remoteRecord.setUserId(IoTCloud.getAuthHandler().getUserId());
                remoteRecord.setRid(rid);
                remoteRecord.setMfr(mfr);
                remoteRecord.setType(type);
                remoteRecord.setCreatedAt(createdAt);
                remoteRecord.setUpdatedAt(updatedAt);

                // One slot per key record, filled in the map's iteration order; with three records
                // the keys land in irKeys[0] to irKeys[2].
                int[] irKeys = new int[hashMapRemoteKeys.size()];
                int ki = 0;
                for (IrDataRecord keyRecord : hashMapRemoteKeys.values())
                {

                    AppDao.getDao().insertOrReplace(keyRecord);
                    irKeys[ki++] = keyRecord.getKey();
                }


                remoteRecord.setKeys(irKeys);
                // The remote is stored after all its key records, so every key in its list already
                // has its IrDataRecord in the local store.
                AppDao.getDao().insertOrReplace(remoteRecord);

                callback.onResult(remoteRecord);
            }

            @Override
            public void onError(int errorCode, String message)
            {
                callback.onError(errorCode,message);
            }
        });
    }


    /**
     * Load the user's IR remotes from cloud into the local DB
     */
    public void syncUserIrRemotes (final SuccessStatusCallback callback)
    {
        ILogR.D(tag, "syncUserIrRemotes");

        callApi(new IrRemoteListRequest()
        {

            @Override
            protected void handleResult(ArrayList<IrRemoteRecord> result)
            {

                // Records are inserted or replaced one by one without clearing the table first, so
                // local remotes missing from this list stay in the store.
                for (int i = 0; i < result.size(); i++)
                {
                    AppDao.getDao().insertOrReplace(result.get(i));
                }
                callback.onSuccess();
            }

            @Override
            public void onError(int errorCode, String message)
            {
                callback.onFailure(errorCode,message);
            }
        });
    }

}
