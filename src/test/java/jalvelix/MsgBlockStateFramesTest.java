/*
 * Checks that state reports, ping replies, state events and self-test results read from device
 * frames update the object state AppDao caches. It also checks that they reach the app callback
 * with the expected calls. One device with element ids 1 and 2 is cached once for the class. Each
 * test then builds a frame, reads it with MsgBlockNotifyReader, and checks the stored state arrays
 * and the recorded callback calls.
 */
package jalvelix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;

/**
 * State and self-test frames as a device sends them, read against the object states AppDao keeps by element id.
 */
class MsgBlockStateFramesTest {
    /**
     * Frames refer to the cached device by this element id, while callbacks report it by this
     * undashed UUID.
     */
    static final int EID = 300;
    static final String UUID = "0f8fad5bd9cb469fa16570867728950e";

    /**
     * JUnit creates a new instance for each test method by default, so each test starts with an
     * empty list.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * A dynamic proxy records every AppCallback call as its method name followed by its arguments,
     * for example onStateArray[uuid, 1, [46081, 30]], and returns null.
     */
    final AppCallback callback = (AppCallback) Proxy.newProxyInstance(AppCallback.class.getClassLoader(),
            new Class[]{AppCallback.class}, (proxy, method, args) -> {
                calls.add(method.getName() + Arrays.deepToString(args));
                return null;
            });

    @BeforeAll
    static void cacheOneDevice() throws Exception {
        // AppDao is shared across the process, so it is initialised with a temporary data
        // directory only if no earlier test class has done so.
        if (AppDao.getDao() == null) {
            IoTPlatform.setDataDir(Files.createTempDirectory("appdao").toFile());
            CountDownLatch ready = new CountDownLatch(1);
            AppDao.init(new SuccessStatusCallback() {
                @Override
                public void onSuccess() {
                    ready.countDown();
                }

                @Override
                public void onFailure(int code, String message) {
                }
            });
            // onFailure does nothing, so a failed init shows up as this 5 s wait expiring.
            assertTrue(ready.await(5, TimeUnit.SECONDS));
        }
        DeviceRecord device = new DeviceRecord();
        device.setUuid(UUID);
        device.setEid(EID);
        device.setElementIds(new int[]{1, 2});
        device.setNwkAddr("0001");
        device.setProductInfos(new int[]{0, 1, 0});
        // The device stays cached for every test in the class. Each test uses its own attribute
        // ids so that states stored by other tests cannot satisfy its assertions.
        AppDao.cacheObjState(device);
    }

    private static MsgBlockNotifyReader read(MsgBlockBuilder builder) {
        byte[] frame = builder.build();
        MsgBlockNotifyReader reader = new MsgBlockNotifyReader();
        // Message id 1 is passed directly, and the body starts 11 bytes plus the key length in
        // byte 10.
        reader.setFrame("d1d2", 1, 11 + frame[10], frame);
        return reader;
    }

    private static MsgBlockBuilder frame(int sourceType, int cmd) {
        MsgBlockBuilder builder = new MsgBlockBuilder();
        builder.setKey("d1d2");
        builder.withHeaderIndex((byte) 13, (byte) sourceType, (byte) cmd, 1);
        return builder;
    }

    private static int[] stored(int elm, int attr) {
        // Each stored array begins with the attribute id itself, as the expected arrays below
        // show.
        return AppDao.getObjState(EID).getElementState(elm).getStatesNotNull().get(attr);
    }

    @Test
    void stateReportStoresElementStatesAndReportsTheRequestedOnes() {
        MsgBlockBuilder builder = frame(1, 8);
        builder.addHexString("aa01").addUuidBytes(UUID).addHexString("bb02");
        builder.addIntPair(EID, 1).addSignedIntList(46080, 1).addSignedIntList(46081, 30);
        builder.addTag135Bytes((byte) 0, (byte) 0, (byte) 0);
        // Both states of element 1 are stored, but the trailing tag-132 list names 46081, so only
        // that state reaches onStateArray.
        builder.addCodedShort(EID).addTag132Ints(new int[]{1, 0, 46081});
        read(builder).readStateReport(callback);

        assertArrayEquals(new int[]{46080, 1}, stored(1, 46080));
        assertArrayEquals(new int[]{46081, 30}, stored(1, 46081));
        assertEquals(List.of("onStateArray[" + UUID + ", 1, [46081, 30]]"), calls);
    }

    @Test
    void pingStateReplyStoresStatesAndAnswersTheAck() {
        List<IoTAckStatus> acks = new CopyOnWriteArrayList<>();
        AckStatusCallback ack = new AckStatusCallback(5000) {
            @Override
            public void onStatus(int ackId, IoTAckStatus status, int result) {
                acks.add(status);
            }
        };
        MsgBlockBuilder builder = frame(1, 4);
        builder.addHexString("aa01").addHexString(UUID);
        builder.addIntPair(EID, 2).addSignedIntList(46082, 7);
        // The ack is only given to the reader, not registered with a handler, so the only status
        // expected is RepliedStatusSuccess.
        read(builder).setStateReport(callback, ack);

        assertArrayEquals(new int[]{46082, 7}, stored(2, 46082));
        assertEquals(List.of(IoTAckStatus.RepliedStatusSuccess), acks);
    }

    @Test
    void stateEventPassesEachStateToTheCallback() {
        MsgBlockBuilder builder = frame(1, 6);
        builder.addIntPair(EID, 2).addSignedIntList(46083, 1).addSignedIntList(46084, 0, 5);
        read(builder).readNotifyStateEvent(callback);

        // States are passed on in frame order, followed by onDeviceRemoved for the same UUID.
        assertEquals(List.of("onStateArray[" + UUID + ", 2, [46083, 1]]",
                "onStateArray[" + UUID + ", 2, [46084, 0, 5]]",
                "onDeviceRemoved[" + UUID + "]"), calls);
        assertArrayEquals(new int[]{46084, 0, 5}, stored(2, 46084));
    }

    @Test
    void stateEventSkipsAnUnknownDeviceAndAppliesTheStatesOfTheNextOne() {
        MsgBlockBuilder builder = frame(1, 6);
        // No device is cached under element id 999, so its state 46085 = 9 is skipped, and the
        // later 46085 = 1 for the cached device is what gets stored.
        builder.addIntPair(999, 1).addSignedIntList(46085, 9);
        builder.addIntPair(EID, 1).addSignedIntList(46085, 1);
        read(builder).readNotifyStateEvent(callback);

        assertEquals(List.of("onStateArray[" + UUID + ", 1, [46085, 1]]", "onDeviceRemoved[" + UUID + "]"), calls);
        assertArrayEquals(new int[]{46085, 1}, stored(1, 46085));
    }

    @Test
    void selfTestResultsAreGroupedByDeviceUuidAndElement() {
        MsgBlockBuilder builder = frame(4, 113);
        builder.addIntPair(EID, 1).addSignedIntList(3, 1).addSignedIntList(4, 0);
        builder.addIntPair(EID, 2).addSignedIntList(3, 0);
        SelfTestResultMap results = read(builder).readSelfTestResults();

        assertTrue(results.getFlag());
        // Results are keyed by device UUID, then element id, then the first value of each list.
        var byElement = results.getResults().get(UUID).getResult();
        // [4, 0] is the list written for element 1 whose first value is 4.
        assertArrayEquals(new int[]{4, 0}, byElement.get(1).get(4));
        assertArrayEquals(new int[]{3, 0}, byElement.get(2).get(3));
    }
}
