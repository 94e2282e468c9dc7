package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;
import java.util.Map;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.CheckIrHubAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.LearnIrCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTIrProtocolInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;

/**
 * IR remote setup. getSupportManufacturers gives the manufacturer ids for a remote type, and
 * getIrRemotes lists remotes for one of those ids. The test methods send a code without saving
 * anything, and the add methods store the device. testAcIrPrtc takes no callback, so its outcome
 * is not reported.
 */
public interface ConfigIrRemoteDeviceHandler {


    /**
     * get manufacturers ir
     *
     * @param type remote type
     */
    public int[] getSupportManufacturers(int type);

    /**
     * check ir hub available - the method use for config ir hub(remote);
     *
     * @param callback will get result if a device was found
     */
    void checkIrHubAvailable(CheckIrHubAvailableCallback callback);

    /***
     *void  stop checking available for ir hub
     */
    void stopCheckIrHubAvailable();

    /**
     * @param manufacturerId manufacturerId
     * @param type           remote type
     * @param callback       callback ket qua tra ve
     */
    void getIrRemotes(int manufacturerId, int type, RequestCallback<Collection<IoTIrRemote>> callback);



    /**
     * test preload ir remote
     *
     * @param manufacturerId manufacturerId
     * @param type           remote type
     * @param category       type device
     * @param callback       callback ket qua tra ve
     */
    void preloadTestIrRemote(int manufacturerId, int type,int category, SuccessStatus callback);


    /**
     * test ir remote
     *
     * @param elements
     * @param category            type device
     * @param positive
     * @param callback           callback ket qua tra ve
     */
    void testIrRemote(String elements, int category, int positive, SuccessStatus callback);


    /**
     * test ac ir remote
     */
    void testAcIrRemote(String elements, int type, boolean power, int mode, int temp, int fan, SuccessStatus callback);


    /**
     * test ac ir protocol
     */
    void testAcIrPrtc(String elements, int manufacturerId, boolean positive, int temp, int fan, int mode, boolean running);

    /**
     * add ir remote device into system
     */
    void addIrRemote(String elements, IoTIrRemote remote, String name, String room, RequestCallback<IoTDevice> callback);


    /**
     * add learned ir remote device into system
     */
    void addIrRemoteLearned(String idRemote, String name, int manufacturerId, int type, String room, IoTIrProtocolInfo code, RequestCallback<IoTDevice> callback);


    /**
     * add ac ir remote device into system
     *
     * @param prtc   ir protocol info
     * @param remote remote define device
     */
    void addAcIrRemote(String elements, String name, String room, IoTIrProtocolInfo prtc, IoTIrRemote remote, RequestCallback<IoTDevice> callback);


    /**
     * @param deviceId               device Id
     * @param manufacturerId         manufacturerId
     * @param callback               callback
     */
    void learnIr(String deviceId, int manufacturerId, LearnIrCallback callback);


    /**
     * This takes no device id, so it ends whatever learnIr session is running and cannot single
     * one out.
     */
    void stopLearnIr();


    /**
     * This is deprecated, so callers get compiler warnings. It returns an int besides reporting
     * through the callback.
     */
    @Deprecated
    int learnIrAcCode(String deviceId, boolean power, int mode, int temp, int fan, SuccessStatus callback);


    /**
     * This is deprecated. It maps an Integer key to a raw int array.
     */
    @Deprecated
    Map<Integer, int[]> getIrData();

    /**
     * The argument is named room, yet the result is Integer codes rather than devices.
     */
    Collection<Integer> getIrCodeLearned(String room);


}
