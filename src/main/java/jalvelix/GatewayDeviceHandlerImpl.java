/*
 * Sets up a gateway device by asking the cloud for a share-login code for the given description
 * and giving that code to the caller. It then reports a countdown and waits for whichever comes
 * first: an ack registered under the code, or the countdown running out. On an ack it returns the
 * local device whose uuid is the ack payload. On timeout it syncs devices from the cloud and
 * searches for a type-10 device whose description equals the code. The timer handler, countdown
 * task, ack callback and result callback live in fields that a later setup overwrites and that
 * cancel() acts on.
 */
package jalvelix;

import rogo.iot.module.cloudapi.IoTCloud;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTRunnableHandler;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.RequestAddGatewayCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.handler.ConfigGatewayDeviceHandler;

/**
 * This class  implement APIs to:
 * + setup a gateway/host device
 */
public class GatewayDeviceHandlerImpl implements ConfigGatewayDeviceHandler {
    private final String TAG = "ConfigGatewayHandler";
    
    RogoSmartService service;

    /**
     * Created lazily on the first setup and reused afterwards, so the countdown task can be
     * removed from the same handler it was posted on.
     */
    IoTRunnableHandler runnableHandler;
    String shareCode;
    /**
     * Cleared to null once a device has been delivered, so cancel() after success does not also
     * report onCancelled.
     */
    RequestAddGatewayCallback gatewayCallback;
    AckStatusCallback ackCallback;
    int countdownSeconds;
    Runnable countdownTask;

    public  GatewayDeviceHandlerImpl(RogoSmartService service) {
        this.service = service;
    }

    //-----------------------------------------------------
    @Override
    public void setupGatewayDevice(String desc, RequestAddGatewayCallback callback) {
        this.gatewayCallback = callback;

        requestShareLogin(desc, new RequestCallback<String>() {

           public void startCountdown(String verifyCode) {
                shareCode = verifyCode.toLowerCase();
                // Removing the previous countdown task first stops an earlier setup's timer from
                // ticking alongside the new one.
                if(runnableHandler != null)
                    runnableHandler.removeCallbacks(countdownTask);
                else
                    runnableHandler = IoTPlatform.facRunnableHandler();
                // Each tick decrements before checking, so the caller sees 100, then 99 down to 0,
                // and the 101st tick, at -1, ends the wait.
                countdownSeconds = 100;
                countdownTask = () -> {
                    countdownSeconds = countdownSeconds - 1;

                    if(countdownSeconds < 0) {
                        // countdown over: refresh from the cloud and look for the gateway by its description
                        service.getCloudSession().syncDevices(new SuccessStatusCallback() {
                            @Override
                            public void onSuccess() {
                                // verifyCode arrives already lowercased by requestShareLogin, so
                                // it is compared directly with each synced device's description.
                                if(verifyCode != null) {
                                    for(IoTDevice device: AppDao.getDao().getAll(DeviceRecord.class, IoTDevice.class))
                                        if (device.getDevType() == 10 && device.getDesc() != null && device.getDesc().equals(verifyCode)) {
                                            gatewayCallback.onSuccess(device);
                                            gatewayCallback = null;
                                            return;
                                        }
                                }
                                callback.onFailure(-1, "waiting event from cloud timeout");
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                callback.onFailure(-1, "waiting event from cloud timeout");
                            }});
                    } else {
                        // The task reposts itself before reporting, which keeps the chain going
                        // until the count drops below zero.
                        runnableHandler.postDelayed(countdownTask, 1000);
                        callback.onTimeCountDown(countdownSeconds);
                    }
                };
                runnableHandler.postDelayed(countdownTask, 1000);
                callback.onVerifyCodeGenerated(verifyCode);
                callback.onTimeCountDown(countdownSeconds);
                // The ack is keyed by the lowercased code, the same value the cloud was asked to
                // create.
                service.registerAckByUuid(shareCode, ackCallback = new AckStatusCallback(100000L) {
                    @Override
                    public void onStatus(int transId, IoTAckStatus status, int errorCode) {
                        if (status == IoTAckStatus.RepliedStatusSuccess) {
                           if(runnableHandler != null)
                               runnableHandler.removeCallbacks(countdownTask);
                           // The ack payload bytes are read as the new gateway's uuid and used to
                           // fetch its local record.
                           String key = new String(ackCallback.getPayload());
                           IoTDevice device = AppDao.getDao().getItem(DeviceRecord.class, IoTDevice.class, "uuid", key);
                           gatewayCallback.onSuccess(device);
                           gatewayCallback = null;
                        }
                    }
                }
            );
          }

          @Override
          public void onFailure(int errorCode, String errorMsg) {
            callback.onFailure(errorCode, errorMsg);
          }

            @Override
            public void onSuccess(String s) {
                startCountdown(s);
            }
        });
    }

    /**
     * Requests a share-login code for the given description from the cloud.
     */
    private void requestShareLogin(String desc, RequestCallback<String> callback) {
        String locationId = service.getLocationId();
        IoTCloud.getApiHandler().callApiCreateShareLogin(desc, locationId, 100, ControlSource.App.ordinal(), service.getAccountId(), null, new RequestCallback<String>() {

            public void onShareLoginCreated(String shareLogin) {
                // The lowercased code is stored in the shared field and passed on, so every later
                // step uses the same spelling.
                shareCode = shareLogin.toLowerCase();

                callback.onSuccess(shareCode);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                callback.onFailure(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(String shareLogin) {
                onShareLoginCreated(shareLogin);
            }
        });
    }

   @Override
   public void cancel() {
        ILogR.D(TAG, "cancel");
        if(runnableHandler != null)
            runnableHandler.removeCallbacks(countdownTask);
        if(ackCallback != null)
            service.unregisterAck(ackCallback);
        // Only fires while no device has been delivered yet, because both success paths null this
        // field.
        if(gatewayCallback != null)
            gatewayCallback.onCancelled();
    }
}
