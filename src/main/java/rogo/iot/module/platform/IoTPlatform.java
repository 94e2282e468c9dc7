package rogo.iot.module.platform;

// Skeleton: replaced by the platform-core work.
public abstract class IoTPlatform {
    public static IoTPreferenceUtil facPreferenceUtil(String name) {
        throw new UnsupportedOperationException();
    }

    public static IoTRunnableHandler facRunnableHandler() {
        throw new UnsupportedOperationException();
    }
}
