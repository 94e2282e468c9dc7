package rogo.iot.module.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class IoTRunnableHandlerTest {
    private final IoTRunnableHandler handler = new IoTRunnableHandler();

    @Test
    void postedWorkRunsInOrderOfDueTime() throws InterruptedException {
        List<Integer> order = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // Posted first but due last; the latch waits on it.
        handler.postDelayed(() -> {
            order.add(4);
            done.countDown();
        }, 100);
        handler.post(() -> order.add(1));
        handler.post(() -> order.add(2));
        handler.postDelayed(() -> order.add(3), 50);
        assertTrue(done.await(2, TimeUnit.SECONDS));
        // Due time decides: the two immediate posts run in post order, then the 50 ms post, then
        // the 100 ms post.
        assertEquals(List.of(1, 2, 3, 4), order);
    }

    @Test
    void removeCallbacksDropsEveryPendingPostOfTheRunnable() throws InterruptedException {
        List<String> runs = new CopyOnWriteArrayList<>();
        // Held in a variable because removeCallbacks matches this exact instance.
        Runnable removed = () -> runs.add("removed");
        CountDownLatch done = new CountDownLatch(1);
        handler.postDelayed(removed, 50);
        handler.postDelayed(removed, 60);
        handler.postDelayed(() -> {
            runs.add("kept");
            done.countDown();
        }, 100);
        // Both pending posts of removed are dropped, not just the first.
        handler.removeCallbacks(removed);
        assertTrue(done.await(2, TimeUnit.SECONDS));
        assertEquals(List.of("kept"), runs);
    }
}
