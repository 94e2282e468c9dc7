package rogo.iot.module.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class IoTTimerMgmtTest {

    @Test
    void schedulingAnIdReplacesItsPendingTask() throws InterruptedException {
        AtomicInteger first = new AtomicInteger();
        CountDownLatch second = new CountDownLatch(1);
        // IoTTimerMgmt is static, so each test uses its own id.
        IoTTimerMgmt.scheduleRunnable(100, "replace", first::incrementAndGet);
        IoTTimerMgmt.scheduleRunnable(150, "replace", second::countDown);
        assertTrue(second.await(2, TimeUnit.SECONDS));
        // The first task was due at 100 ms, before the replacement ran. The extra 50 ms gives it
        // time to show up if it was not replaced.
        Thread.sleep(50);
        assertEquals(0, first.get());
    }

    @Test
    void removeCancelsTheTask() throws InterruptedException {
        AtomicInteger runs = new AtomicInteger();
        IoTTimerMgmt.scheduleRunnable(50, "cancel", runs::incrementAndGet);
        IoTTimerMgmt.removeRunnable("cancel");
        // Waits three times the 50 ms delay.
        Thread.sleep(150);
        assertEquals(0, runs.get());
    }

    @Test
    void reArmingAnIdReusesItsEarlierDelay() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(2);
        long[] times = new long[2];
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                // The count is 2 on the first run and 1 on the second, giving slots 0 and 1.
                times[2 - (int) done.getCount()] = System.nanoTime();
                done.countDown();
                // No delay is given, so the run reuses the 200 ms set for "retry".
                if (done.getCount() > 0) IoTTimerMgmt.scheduleRunnable("retry", this);
            }
        };
        IoTTimerMgmt.scheduleRunnable(200, "retry", retry);
        assertTrue(done.await(2, TimeUnit.SECONDS));
        // 190 rather than 200 allows for timer slack.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(times[1] - times[0]) >= 190);
    }
}
