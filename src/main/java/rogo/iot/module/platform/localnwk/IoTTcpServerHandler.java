/*
 * startSocket binds an ephemeral port and starts a daemon acceptor thread. That thread passes each
 * accepted connection to a cached pool running SocketReceiverTask, which delivers frames to
 * callback.onData. stopSocket closes the server socket, which makes accept throw and ends the
 * acceptor.
 */
package rogo.iot.module.platform.localnwk;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.localnwk.callback.IoTTcpServerCallback;
import rogo.iot.module.platform.localnwk.tcp.SocketReceiverTask;

/**
 * The local TCP server devices answer to: one frame per connection, read by {@link SocketReceiverTask}.
 */
public class IoTTcpServerHandler {
    private static final String TAG = "IoTTcpServerHandler";
    private final IoTTcpServerCallback callback;
    private final ExecutorService receivers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "tcp-receiver");
        t.setDaemon(true);
        return t;
    });
    private ServerSocket serverSocket;

    public IoTTcpServerHandler(IoTTcpServerCallback callback) {
        this.callback = callback;
    }

    /**
     * Opens the server on a free port (reported by onStartSuccess) and accepts in the background.
     */
    public synchronized void startSocket() {
        // Starting while already running is a no-op and calls neither callback.
        if (serverSocket != null) return;
        ServerSocket server;
        try {
            // Port 0 lets the OS choose a free port, read back below with getLocalPort.
            server = new ServerSocket(0);
        } catch (Exception e) {
            ILogR.E(TAG, "startSocket", e);
            // serverSocket stays null after a failure, so a later startSocket can try again.
            callback.onStartFailure();
            return;
        }
        serverSocket = server;
        Thread acceptor = new Thread(() -> {
            try {
                // The loop ends only when accept throws, normally because stopSocket closed the
                // socket.
                while (true) {
                    Socket socket = server.accept();
                    // The method reference adapts the receiver callback to onData with the same
                    // sender IP and bytes.
                    receivers.submit(SocketReceiverTask.getSocketReceiverTask(socket, callback::onData));
                }
            } catch (Exception e) {
                ILogR.D(TAG, "accept stopped", e.getMessage());
            }
        }, "tcp-server");
        acceptor.setDaemon(true);
        acceptor.start();
        // Reported on the caller's thread, while the lock is held, after the acceptor is already
        // running.
        callback.onStartSuccess(server.getLocalPort());
    }

    public synchronized void stopSocket() {
        if (serverSocket == null) return;
        try {
            serverSocket.close();
        } catch (Exception e) {
            ILogR.D(TAG, "stopSocket", e.getMessage());
        }
        // Nulling the field lets startSocket open a new server afterwards.
        serverSocket = null;
    }
}
