/*
 * Runs posted runnables one at a time, in schedule order, on a single daemon thread, after an
 * optional delay. Each runnable maps to the futures of its pending posts, so removeCallbacks can
 * cancel every post of it at once. When a task starts, it first checks under the handler's lock
 * that its own future is still listed, and returns without running if it is not. Runtime
 * exceptions are logged so the thread keeps serving later posts.
 */
package rogo.iot.module.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs posted work one task at a time, in order, on one background thread (like a handler on a looper).
 */
public class IoTRunnableHandler {
    private final ScheduledThreadPoolExecutor looper;
    /**
     * Keyed by the runnable's equals and hashCode, so removeCallbacks must get an equal runnable,
     * usually the same instance.
     */
    private final Map<Runnable, List<ScheduledFuture<?>>> pending = new HashMap<>();

    IoTRunnableHandler() {
        looper = new ScheduledThreadPoolExecutor(1, r -> {
            Thread thread = new Thread(r, "IoTRunnableHandler");
            thread.setDaemon(true);
            return thread;
        });
        // Cancelled tasks leave the queue at once instead of waiting out their delay.
        looper.setRemoveOnCancelPolicy(true);
    }

    public void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    public synchronized void postDelayed(Runnable runnable, long delayMillis) {
        // A one-element array lets the task see its own future, which exists only after schedule
        // returns; postDelayed holds the lock until the future is listed, so the task's check
        // cannot run first.
        ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        self[0] = looper.schedule(() -> {
            synchronized (this) {
                List<ScheduledFuture<?>> futures = pending.get(runnable);
                // A missing future means removeCallbacks took it out; cancel(false) does not stop
                // a task that had already started, so this check keeps it from running.
                if (futures == null || !futures.remove(self[0])) return;
                if (futures.isEmpty()) pending.remove(runnable);
            }
            try {
                runnable.run();
            } catch (RuntimeException e) {
                ILogR.E("IoTRunnableHandler", e);
            }
        }, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
        pending.computeIfAbsent(runnable, r -> new ArrayList<>()).add(self[0]);
    }

    /**
     * Drops every pending post of this runnable.
     */
    public synchronized void removeCallbacks(Runnable runnable) {
        List<ScheduledFuture<?>> futures = pending.remove(runnable);
        if (futures != null) {
            for (ScheduledFuture<?> future : futures) future.cancel(false);
        }
    }
}
