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

public interface ControlHandler {
    void activeScenario(String scenarioId, AckStatusCallback callback);

    //keyCode is an Android KeyEvent key code
    void sendAndroidKeyCode(IoTDevice device, int keyCode, AckStatusCallback callback);

    void controlGroupPower(String groupId, boolean power, int disconnectMode, AckStatusCallback callback);

    void controlDevicePower(String macAddress, int positive, boolean disconnectMode, AckStatusCallback callback);

    void controlDevicePower(String macAddress, int[] positive, boolean disconnectMode, AckStatusCallback callback);

    void controlDevicePower(IoTDevice device, boolean onoff, AckStatusCallback callback);

    void controlIr(String macAddress, int keyCode, AckStatusCallback callback);

    void controlMode(String macAddress, int mode, AckStatusCallback callback);

    void controlTempSet(String macAddress, int tempset, AckStatusCallback callback);

    void controlFanSpeed(String macAddress, int fanSpeed, AckStatusCallback callback);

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
     * @param power
     * @param lightValues the hsv light values
     * @param callback
     */
    void controlLightHsv(String macAddress, boolean power, float[] lightValues, AckStatusCallback callback);

    void controlDimKelvin(String macAddress, boolean power, int dimValue, int kelvin, AckStatusCallback callback);

    void controlDimKelvin(String macAddress, boolean power, final float dimValue, final float kel, AckStatusCallback callback);

    void controlDim(String macAddress, boolean power, int dimValue, AckStatusCallback callback);

    void controlDim(String macAddress, boolean power, final float dimValue, AckStatusCallback callback);

    void controlBrightness(String macAddress, boolean power, boolean action, AckStatusCallback callback);

    void controlKelvin(String macAddress, boolean power, int kelvinValue, AckStatusCallback callback);

    void controlKelvin(String macAddress, boolean power, float kelvinValue, AckStatusCallback callback);

    void controlMotorCurtain(String macAddress, boolean power, int motorState, AckStatusCallback callback);

    void controlMovingMotor(String macAddress, boolean power, int motorState, AckStatusCallback callback);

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

    void getDeviceRemote(String deviceId, RequestCallback<IoTIrRemote> callback);

    /**
     * Get camera info
     *
     * @param deviceId         the device id
     * @param callback         callback
     */
    void get3rdCameraInfo(String deviceId, RequestCallback<IoT3rdCameraInfo> callback);

    void setDeviceSetting(String deviceId, int type, int[] setting, AckStatusCallback callback);

    /**
     * Set equalizer setting for a device
     *
     * @param meshAdd
     * @param setUnact
     * @param alarm
     */
    void setEqualizerSetting(String meshAdd, int[] setUnact, AckStatusCallback alarm);

    /**
     * Set attributes for meter device types
     *
     * @param meshAdd
     * @param setUnact
     * @param alarm
     */
    void controlDeviceAttribute(String meshAdd, int[] setUnact, int[] alarm, AckStatusCallback callback);



    void locatePositionDevice(String meshAdd, int pos, SuccessStatus success);

    void locatePositionDevice(String meshAdd, int pos, int dur, SuccessStatus success);

    void requestSelfTestDevice(String meshAdd, int model, SelfTestDeviceAckCallback ack);

    void requestSelfTestDevice(String meshAdd, int poww, int hdm, SelfTestDeviceAckCallback ack);

    void requestSelfTestDeviceNwk(String meshAdd, int model, RequestCallback<HashMap<String, IoTSelfTestResult>> back);

    void requestSelfTestDeviceNwk(String meshAdd, int poww, int hdm, RequestCallback<HashMap<String, IoTSelfTestResult>> back);


    void stopLocatePositionDevice();

    void stopSelfTestDevice();

    void stopSelfTestDeviceNwk();

    void silenceAlarm(String type, SuccessStatus success);
}
