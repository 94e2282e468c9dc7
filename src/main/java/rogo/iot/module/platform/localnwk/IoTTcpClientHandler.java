/*
 * Queues each send on one daemon thread. Each send connects, writes the frame, half-closes and
 * waits for a single ack byte, then reports success or failure once.
 */
package rogo.iot.module.platform.localnwk;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.SuccessStatus;

/**
 * Sends one frame per connection to a local device and reports whether its 1-byte ack (1) came back.
 */
public class IoTTcpClientHandler {
    private static final String TAG = "IoTTcpClientHandler";
    /**
     * Applies separately to the connect and to the wait for the ack byte.
     */
    private static final int TIMEOUT_MS = 1000;
    /**
     * A single thread sends frames one at a time in call order, so a slow peer delays the sends
     * queued after it.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tcp-client");
        t.setDaemon(true);
        return t;
    });

    public void sendToLocal(String ip, int port, byte[] msg, SuccessStatus status) {
        sender.execute(() -> {
            boolean ok = false;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
                socket.setSoTimeout(TIMEOUT_MS);
                socket.getOutputStream().write(msg);
                // Half-closing tells the receiver the frame is complete while keeping the input
                // open for the ack.
                socket.shutdownOutput();
                // Success only if the first byte back is 1. A closed stream gives -1 and a timeout
                // throws, and both count as failure.
                ok = socket.getInputStream().read() == 1;
            } catch (Exception e) {
                ILogR.E(TAG, "sendToLocal", ip, port, e.toString());
            }
            // Called on the sender thread, also after an exception, with ok still false in that
            // case.
            if (status != null) status.onStatus(ok);
        });
    }
}
