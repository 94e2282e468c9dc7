package rogo.iot.module.platform.localnwk.tcp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import rogo.iot.module.platform.ILogR;

/**
 * Reads the one frame a connection carries, answers the 1-byte ack (1 = received) and hands the frame on.
 * The frame ends where the sender half-closes, or where no byte has come for {@link #IDLE_END_MS}
 * (a sender that keeps its side open while it waits for the ack).
 */
public class SocketReceiverTask implements Runnable {
    private static final int IDLE_END_MS = 100;
    private final Socket socket;
    private final SocketReceiverCallback callback;

    private SocketReceiverTask(Socket socket, SocketReceiverCallback callback) {
        this.socket = socket;
        this.callback = callback;
    }

    public static SocketReceiverTask getSocketReceiverTask(Socket socket, SocketReceiverCallback callback) {
        return new SocketReceiverTask(socket, callback);
    }

    @Override
    public void run() {
        String fromIp = socket.getInetAddress().getHostAddress();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try (Socket s = socket) {
            s.setSoTimeout(IDLE_END_MS);
            InputStream in = s.getInputStream();
            byte[] buf = new byte[4096];
            try {
                for (int n; (n = in.read(buf)) > 0; ) frame.write(buf, 0, n);
            } catch (SocketTimeoutException e) {
                // idle: the frame is complete
            }
            if (frame.size() > 0) s.getOutputStream().write(1);
        } catch (Exception e) {
            ILogR.D("SocketReceiverTask", "run", e.toString());
        }
        if (frame.size() > 0) callback.onSocketDataReceived(fromIp, frame.toByteArray());
    }
}
