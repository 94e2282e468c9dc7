/*
 * SyncDoneCallback bound to a SmartMqttService. On completion, whatever the success flag, it tells
 * the service's cloud session to pull data changes from the cloud; a failure is only logged with
 * its code and message.
 */
package jalvelix;

import rogo.iot.module.platform.ILogR;

class MqttSyncCallback implements CloudCoreApi.SyncDoneCallback {

    final SmartMqttService service;

    MqttSyncCallback(SmartMqttService service) {
        this.service = service;
    }

    @Override
    public void onComplete(boolean success) {
        ILogR.D("RogoSmartMqttService", "onCheckSyncCompleted from MQTT status change", success);
        this.service.getCloudSession().syncDataChangeFromCloud();
    }

    @Override
    public void onFailure(int code, String message) {
        ILogR.D("RogoSmartMqttService", "checkSync", code, message);
    }
}
