/*
 * Base listener for cloud connection readiness, sync of one entity type or all data, and notified
 * events and app actions with a message. Each instance carries an id set at construction.
 */
package rogo.iot.module.rogocore.sdk.callback;

import java.util.Date;

import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;

public abstract class SmartSdkEventCallback {
    private final String id;

    public SmartSdkEventCallback(){
        // Hex of the creation time in milliseconds; instances made in the same millisecond get
        // equal ids.
        id = Long.toHexString(new Date().getTime());
    }

    public String getId() {
        return id;
    }

    public abstract void onCloudConnectionReady(boolean ready);
    public abstract void onEntityDataSynced(int entityType);
    public abstract void onAllDataResyned();
    public abstract void onEvent(final IoTEventNotify event, final String message);
    public abstract void onEventAppAction(final IoTEventNotify event, final String message);

}
