package jalvelix;

/**
 * Passes service events to the SDK listeners (the AppCallback the SDK handler set with {@link AppDao#setControlListener}).
 */
public class Helper {

    /**
     * Every notify method does nothing while no listener is set; such events are dropped, not kept
     * for later.
     */
    public static void notifyConnection(boolean connected) {
        if (AppDao.controlListener != null)
            AppDao.controlListener.onStatusChanged(connected);
    }

    /**
     * @param entity the SyncInfo entity code of the data synced from the cloud (255: product models)
     */
    public static void notifyEntitySynced(int entity) {
        if (AppDao.controlListener != null)
            AppDao.controlListener.onEntitySynced(entity);
    }

    /**
     * @param status 0: success, 1: progress, 2: failure, 3: already updated
     * @param code   the progress, or the error code
     */
    public static void updateOtaProgress(String deviceId, byte status, int code) {
        if (AppDao.controlListener != null)
            AppDao.controlListener.onOtaState(deviceId, status, code);
    }
}
