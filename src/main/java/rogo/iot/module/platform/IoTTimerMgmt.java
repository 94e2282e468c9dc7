/*
 * Runs one-shot timers keyed by a string id on a single daemon thread, which init creates on first
 * use. Scheduling an id cancels its pending task and records the delay, so the two-argument
 * overload can re-arm the id with that delay, or 0 if none was recorded. Before running, a task
 * checks under the class lock that the id still maps to its own future. A replaced or removed
 * timer therefore never runs, even if it has already started. removeRunnable cancels the id's task
 * and forgets its delay.
 */
package rogo.iot.module.platform;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One-shot timers keyed by id: scheduling an id replaces its pending task, removing it cancels it.
 */
public final class IoTTimerMgmt {
    /**
     * Null until init; scheduleRunnable calls init itself, so callers need not.
     */
    private static ScheduledExecutorService timer;
    private static final Map<String, ScheduledFuture<?>> tasks = new HashMap<>();
    /**
     * The last delay per id. It is kept after the task fires and cleared only by removeRunnable.
     */
    private static final Map<String, Long> delays = new HashMap<>();

    private IoTTimerMgmt() {
    }

    public static synchronized void init() {
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "IoTTimerMgmt");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    public static synchronized void scheduleRunnable(long delayMillis, String id, Runnable runnable) {
        init();
        cancel(id);
        delays.put(id, delayMillis);
        ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        self[0] = timer.schedule(() -> {
            synchronized (IoTTimerMgmt.class) {
                // Example: "a" is scheduled for 100 ms and then again for 50 ms. If the first task
                // still starts, it finds the second future here and returns.
                if (tasks.get(id) != self[0]) return;
                tasks.remove(id);
            }
            try {
                runnable.run();
            } catch (RuntimeException e) {
                ILogR.E("IoTTimerMgmt", id, e);
            }
        }, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
        tasks.put(id, self[0]);
    }

    /**
     * Arms the id again with the delay it was last scheduled with.
     */
    public static synchronized void scheduleRunnable(String id, Runnable runnable) {
        scheduleRunnable(delays.getOrDefault(id, 0L), id, runnable);
    }

    public static synchronized void removeRunnable(String id) {
        cancel(id);
        delays.remove(id);
    }

    private static void cancel(String id) {
        ScheduledFuture<?> future = tasks.remove(id);
        // cancel(false) leaves a run already in progress to finish.
        if (future != null) future.cancel(false);
    }
}
