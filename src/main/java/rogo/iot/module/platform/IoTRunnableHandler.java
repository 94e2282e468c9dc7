package rogo.iot.module.platform;

// Skeleton: replaced by the platform-core work.
public interface IoTRunnableHandler {
    void post(Runnable runnable);

    void postDelayed(Runnable runnable, long delayMillis);

    void removeCallbacks(Runnable runnable);
}
