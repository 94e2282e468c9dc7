package rogo.iot.module.rogocore.sdk.handler;

import java.util.HashMap;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.SelfTestDeviceAckCallback;
import rogo.iot.module.rogocore.sdk.entity.IoT3rdCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;

/**
 * Device and group commands. Most report through AckStatusCallback. Some address a target by
 * macAddress and others by deviceId, and the two are not interchangeable strings.
 */
public interface ControlHandler {
    /**
     * Runs a stored scenario by id. The result is reported only as an acknowledgement.
     */
    void activeScenario(String scenarioId, AckStatusCallback callback);

    //keyCode is an Android KeyEvent key code
    void sendAndroidKeyCode(IoTDevice device, int keyCode, AckStatusCallback callback);

    /**
     * Switches a whole group, and transitionTime applies to the change.
     */
    void controlGroupPower(String groupId, boolean power, int transitionTime, AckStatusCallback callback);

    /**
     * Switches one element. The int[] overload below switches several elements of the same device
     * in one call.
     */
    void controlDevicePower(String macAddress, int elementId, boolean power, AckStatusCallback callback);

    /**
     * Takes several element ids of one device, all set to the same power state.
     */
    void controlDevicePower(String macAddress, int[] elementIds, boolean power, AckStatusCallback callback);

    /**
     * Takes the device object instead of an address and element id.
     */
    void controlDevicePower(IoTDevice device, boolean onoff, AckStatusCallback callback);

    /**
     * keyCode is an int in this call. sendAndroidKeyCode, by contrast, is documented as taking an
     * Android KeyEvent code.
     */
    void controlIr(String macAddress, int keyCode, AckStatusCallback callback);

    /**
     * Like the temperature, fan and swing calls below, this sets one value by macAddress.
     * controlAc sets them together by deviceId.
     */
    void controlMode(String macAddress, int mode, AckStatusCallback callback);

    /**
     * Sets only the temperature setpoint.
     */
    void controlTempSet(String macAddress, int tempset, AckStatusCallback callback);

    /**
     * Sets only the fan speed.
     */
    void controlFanSpeed(String macAddress, int fanSpeed, AckStatusCallback callback);

    /**
     * Sets only the fan swing.
     */
    void controlFanSwing(String macAddress, int fanSwing, AckStatusCallback callback);

    /**
     * Air conditioner controller
     *
     * @param deviceId the device id
     * @param power    power on or off
     * @param mode     mode run
     * @param temp     temperature value
     * @param fanSpeed the fan speed
     * @param callback callback returned
     */
    void controlAc(String deviceId, boolean power, int mode, int temp, int fanSpeed, AckStatusCallback
            callback);

    /**
     * @param macAddress
     * @param isGroup
     * @param lightValues the hsv light values
     * @param callback
     */
    void controlLightHsv(String macAddress, boolean isGroup, float[] lightValues, AckStatusCallback callback);

    /**
     * int overload. Java picks it only when both values are ints. controlDimKelvin(mac, false, 50,
     * 4000f, cb) resolves to the float overload, because 50 widens to float.
     */
    void controlDimKelvin(String macAddress, boolean isGroup, int dimValue, int kelvin, AckStatusCallback callback);

    /**
     * float overload, chosen as soon as either value is a float.
     */
    void controlDimKelvin(String macAddress, boolean isGroup, final float dimValue, final float kel, AckStatusCallback callback);

    /**
     * controlDim(mac, false, 50, cb) resolves here, while 50f resolves to the float overload.
     */
    void controlDim(String macAddress, boolean isGroup, int dimValue, AckStatusCallback callback);

    /**
     * float overload of controlDim.
     */
    void controlDim(String macAddress, boolean isGroup, final float dimValue, AckStatusCallback callback);

    /**
     * action is a boolean, so it can express only two choices.
     */
    void controlBrightness(String macAddress, boolean isGroup, boolean action, AckStatusCallback callback);

    /**
     * kelvinValue as an int picks this overload, and a float literal picks the next one.
     */
    void controlKelvin(String macAddress, boolean isGroup, int kelvinValue, AckStatusCallback callback);

    /**
     * float overload of controlKelvin.
     */
    void controlKelvin(String macAddress, boolean isGroup, float kelvinValue, AckStatusCallback callback);

    /**
     * motorState is a plain int, and isGroup switches the address to a group.
     */
    void controlMotorCurtain(String macAddress, boolean isGroup, int motorState, AckStatusCallback callback);

    /**
     * Same arguments as controlMotorCurtain, but a separate command.
     */
    void controlMovingMotor(String macAddress, boolean isGroup, int motorState, AckStatusCallback callback);

    /**
     * operation is a plain int code.
     */
    void controlLock(String macAddress, int operation, AckStatusCallback callback);

    /**
     * This Method set motor type connected with door lock
     *
     * @param macAddress device address
     * @param type       0 for hinge motor, 1 for slide motor
     * @param callback
     */
    void setMotorType(String macAddress, int type, AckStatusCallback callback);

    /**
     * calibrate motor of door lock
     *
     * @param macAddress device address
     * @param action     2 for calibrate hinge motor, 3 for calibrate hook motor
     * @param callback
     */
    void calibMotor(String macAddress, int action, AckStatusCallback callback);

    /**
     * Returns the IR remote bound to a device through the callback, not directly.
     */
    void getDeviceRemote(String deviceId, RequestCallback<IoTIrRemote> callback);

    /**
     * Get camera info
     *
     * @param deviceId         the device id
     * @param callback         callback
     */
    void get3rdCameraInfo(String deviceId, RequestCallback<IoT3rdCameraInfo> callback);

    /**
     * type chooses the setting, and the int array carries its values.
     */
    void setDeviceSetting(String deviceId, int type, int[] setting, AckStatusCallback callback);

    /**
     * Set equalizer setting for a device
     *
     * @param deviceId
     * @param config
     * @param callback
     */
    void setEqualizerSetting(String deviceId, int[] config, AckStatusCallback callback);

    /**
     * Set attributes for meter device types
     *
     * @param deviceId
     * @param elements
     * @param values
     */
    void controlDeviceAttribute(String deviceId, int[] elements, int[] values, AckStatusCallback callback);



    /**
     * This overload has no element id. timeoutSeconds bounds the request.
     */
    void locatePositionDevice(String deviceId, int timeoutSeconds, SuccessStatus callback);

    /**
     * Targets one element of the device.
     */
    void locatePositionDevice(String deviceId, int elementId, int timeoutSeconds, SuccessStatus callback);

    /**
     * The result arrives through SelfTestDeviceAckCallback. stopSelfTestDevice ends it.
     */
    void requestSelfTestDevice(String deviceId, int timeoutSeconds, SelfTestDeviceAckCallback callback);

    /**
     * Targets one element of the device.
     */
    void requestSelfTestDevice(String deviceId, int elementId, int timeoutSeconds, SelfTestDeviceAckCallback callback);

    /**
     * Results are keyed by String in a HashMap. stopSelfTestDeviceNwk ends the request.
     */
    void requestSelfTestDeviceNwk(String deviceId, int timeoutSeconds, RequestCallback<HashMap<String, IoTSelfTestResult>> callback);

    /**
     * Targets one element of the device.
     */
    void requestSelfTestDeviceNwk(String deviceId, int elementId, int timeoutSeconds, RequestCallback<HashMap<String, IoTSelfTestResult>> callback);


    /**
     * Takes no device id, so it stops the locate request currently running.
     */
    void stopLocatePositionDevice();

    /**
     * Takes no device id, so it stops the self-test currently running.
     */
    void stopSelfTestDevice();

    /**
     * Takes no device id, so it stops the network self-test currently running.
     */
    void stopSelfTestDeviceNwk();

    /**
     * Reports only success or failure.
     */
    void silenceAlarm(String deviceId, SuccessStatus callback);
}
