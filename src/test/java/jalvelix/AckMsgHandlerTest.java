/*
 * Checks how AckMsgHandler handles acknowledgement callbacks. They are registered under a message
 * id or a string key, looked up with or without removal, and driven by a timer that retries and
 * then times out a callback nobody answers. A Recorder subclass captures each status the handler
 * reports, so tests can assert the exact sequence. The timing tests wait on its latch, or wait out
 * a fixed delay.
 */
package jalvelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;

class AckMsgHandlerTest {

    /** Records every status it is given; counts down on Timeout. */
    static class Recorder extends AckStatusCallback {
        /**
         * The list is thread-safe because Retry and Timeout can be reported from the handler's
         * timer while the test thread reads the list.
         */
        final List<IoTAckStatus> statuses = new CopyOnWriteArrayList<>();
        final CountDownLatch timedOut = new CountDownLatch(1);

        /**
         * Takes the timeout in milliseconds, the retry count, and whether a two-argument
         * getCallback removes the entry on lookup, as the tests below rely on.
         */
        Recorder(long timeMillis, int retries, boolean clear) {
            super(timeMillis, retries, clear);
        }

        @Override
        public void onStatus(int ackId, IoTAckStatus status, int result) {
            statuses.add(status);
            if (status == IoTAckStatus.Timeout)
                timedOut.countDown();
        }
    }

    @Test
    void registeredCallbackIsFoundByMessageIdAndKeptUnlessCleared() {
        AckMsgHandler acks = new AckMsgHandler();
        Recorder kept = new Recorder(5000, 0, false);
        Recorder once = new Recorder(5000, 0, true);
        acks.putCallback(12, kept);
        acks.putCallback(13, once);

        // Registering reports AckIdAssigned at once, before any lookup.
        assertEquals(List.of(IoTAckStatus.AckIdAssigned), kept.statuses);
        assertSame(kept, acks.getCallback(12, AckStatusCallback.class));
        assertSame(kept, acks.getCallback(12, AckStatusCallback.class));
        // The clear flag given at construction makes the first lookup remove the entry, so the
        // second lookup returns null. An id that was never registered also gives null.
        assertSame(once, acks.getCallback(13, AckStatusCallback.class));
        assertNull(acks.getCallback(13, AckStatusCallback.class));
        assertNull(acks.getCallback(14, AckStatusCallback.class));
    }

    @Test
    void takingWithClearRemovesTheCallback() {
        AckMsgHandler acks = new AckMsgHandler();
        Recorder cb = new Recorder(5000, 0, false);
        acks.putCallback(20, cb);
        acks.putCallbackByKey("dev1pingFeatureList", new Recorder(5000, 0, false));

        // The three-argument form overrides the callback's own clear flag: false keeps the entry
        // and true removes it.
        assertSame(cb, acks.getCallback(20, AckStatusCallback.class, false));
        assertSame(cb, acks.getCallback(20, AckStatusCallback.class, true));
        assertNull(acks.getCallback(20, AckStatusCallback.class, true));
        acks.takeCallbackByKey("dev1pingFeatureList", AckStatusCallback.class, true);
        assertNull(acks.getCallbackByKey("dev1pingFeatureList", AckStatusCallback.class));
    }

    @Test
    void unansweredCallbackTimesOutAfterItsRetriesAndIsDropped() throws InterruptedException {
        AckMsgHandler acks = new AckMsgHandler();
        Recorder cb = new Recorder(50, 1, false);
        acks.putCallback(30, cb);

        // With 50 ms and one retry, the expected sequence is AckIdAssigned, one Retry, then
        // Timeout. The 2 s bound only limits how long a broken timer can stall the test.
        assertTrue(cb.timedOut.await(2, TimeUnit.SECONDS));
        assertEquals(List.of(IoTAckStatus.AckIdAssigned, IoTAckStatus.Retry, IoTAckStatus.Timeout), cb.statuses);
        // Once it has timed out, the entry is no longer found.
        assertNull(acks.getCallback(30, AckStatusCallback.class));
    }

    @Test
    void aCallbackPutUnderAKeyStillWaitingIsNotTimedOutByTheEarlierOnesTimer() throws InterruptedException {
        AckMsgHandler acks = new AckMsgHandler();
        acks.putCallbackByKey("dev1pingFeatureList", new Recorder(50, 0, false));
        Recorder again = new Recorder(5000, 0, false);
        // The second put under the same key replaces the first. The first callback's 50 ms timer
        // must not time out the replacement, which the 300 ms wait (six times that timeout)
        // checks.
        acks.putCallbackByKey("dev1pingFeatureList", again);

        assertFalse(again.timedOut.await(300, TimeUnit.MILLISECONDS));
        assertSame(again, acks.getCallbackByKey("dev1pingFeatureList", AckStatusCallback.class));
        // Removing by ack id keeps the replacement's 5 s timer from reporting after the test, as
        // the last test shows for removal in general.
        acks.removeCallback(again.getAckId());
    }

    @Test
    void removedCallbackNeverTimesOut() throws InterruptedException {
        AckMsgHandler acks = new AckMsgHandler();
        Recorder cb = new Recorder(50, 0, false);
        acks.putCallback(40, cb);
        acks.removeCallback(cb.getAckId());

        // 200 ms is four times the callback's timeout, long enough for a timer that was still
        // active to have fired.
        assertFalse(cb.timedOut.await(200, TimeUnit.MILLISECONDS));
        assertNull(acks.getCallback(40, AckStatusCallback.class));
    }
}
