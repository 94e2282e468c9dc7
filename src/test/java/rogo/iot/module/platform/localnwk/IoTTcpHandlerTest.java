package rogo.iot.module.platform.localnwk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.localnwk.callback.IoTTcpServerCallback;

class IoTTcpHandlerTest {

    @Test
    void frameSentByClientArrivesWholeAtServer() throws Exception {
        CompletableFuture<Integer> started = new CompletableFuture<>();
        CompletableFuture<byte[]> received = new CompletableFuture<>();
        IoTTcpServerHandler server = new IoTTcpServerHandler(new IoTTcpServerCallback() {
            @Override
            public void onStartSuccess(int port) {
                started.complete(port);
            }

            @Override
            public void onStartFailure() {
                started.completeExceptionally(new IllegalStateException("not started"));
            }

            @Override
            public void onData(String fromIp, byte[] msg) {
                received.complete(msg);
            }
        });
        server.startSocket();
        byte[] frame = new byte[50000]; // more than one read of the receiver
        new Random(7).nextBytes(frame);
        CompletableFuture<Boolean> acked = new CompletableFuture<>();
        new IoTTcpClientHandler().sendToLocal("127.0.0.1", started.get(5, SECONDS), frame, acked::complete);
        assertArrayEquals(frame, received.get(5, SECONDS));
        assertTrue(acked.get(5, SECONDS));
        server.stopSocket();
    }
}
