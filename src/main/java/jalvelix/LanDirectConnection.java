/*
 * TCP implementation of DirectConnection. connect stores the device info and callback and starts a
 * listener thread, which binds a ServerSocket on an ephemeral port, calls onReady and hands each
 * accepted socket to a pooled SocketReceiverTask that calls back into onSocketDataReceived.
 * Received frames whose first byte is 9 to 15 are parsed and passed to the ConnectionCallback.
 * write opens a fresh socket to the device's IP and port on a new thread, stamps the local
 * listener port into bytes 5 and 6 for those frame types, and reads a one-byte status reply.
 */
package jalvelix;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.localnwk.tcp.SocketReceiverCallback;
import rogo.iot.module.platform.localnwk.tcp.SocketReceiverTask;
import rogo.iot.module.utils.ByteUtil;

public class LanDirectConnection implements DirectConnection, SocketReceiverCallback {
    private final String TAG = "WileDirectLanConnection";
    /**
     * Static, so one listener socket is shared by all instances. startSocket binds a new one only
     * when this is null or closed and the instance has no listener task.
     */
    private static ServerSocket serverSocket;
    private Runnable listenerTask;
    private ConnectionCallback callback;
    IoTDirectDeviceInfo deviceInfo;

    @Override
    public void onSocketDataReceived(String arg0, byte[] bytes) {
        // Any exception, such as an index past the end of a short frame, is caught and ignored, so
        // the frame is dropped.
        try {
            ILogR.D(TAG, "onSocketDataReceived: ", ByteUtil.bytesToHex(bytes));
            int offset = 0;
            // Layout as read here: bytes 0 to 2 are header fields, bytes 7 and 8 form an unsigned
            // short passed as the port, byte 9 is the type, byte 10 is the payload length, and
            // payload bytes start at index 11.
            switch (bytes[offset]) {
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    // len is also the read cursor and ends just past the payload. For example, a
                    // length byte of 3 reads indexes 11 to 13 and leaves len at 14.
                    int len = 11;
                    // The length byte is read unsigned, so it ranges from 0 to 255 and is never
                    // negative.
                    int temp = ByteUtil.getUByte2Int(bytes[10]);
                    String payload = "";
                    for (int i = 0; i < temp; i++) {
                        payload = payload + ByteUtil.byteToHex(bytes[len]);
                        len++;
                    }
                    this.callback.onDataReceived(bytes[0], bytes[1], bytes[2],
                            bytes[9], payload, bytes,
                            ByteUtil.getUShort(bytes[7], bytes[8]), len);
                    return;
                // Frames with any other first byte are ignored.
                default:
                    return;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void connect(IoTDirectDeviceInfo info, ConnectionCallback callback) {
        this.deviceInfo = info;
        this.callback = callback;
        // startSocket returns at once, and onReady arrives later from the listener thread.
        this.startSocket();
    }

    /**
     * Cleared by close to end the accept loop and to stop restarts after a failure.
     */
    private boolean running = false;

    private void startSocket() {
        this.running = true;
        synchronized (socketLock) {
            if ((serverSocket == null || serverSocket.isClosed()) && this.listenerTask == null) {
                ILogR.D(TAG, "startSocket");
                // Each listener start gets its own pool of 10 threads, which is shut down when the
                // listener task ends.
                ExecutorService threadPool = Executors.newFixedThreadPool(10);
                this.listenerTask = () -> {
                    try {
                        // Port 0 lets the OS choose a free port. It is read back into localPort so
                        // that write can put it into outgoing frames.
                        serverSocket = new ServerSocket(0);
                        localPort = serverSocket.getLocalPort();
                        ILogR.D(TAG, "startSocket:", localPort);
                        ready = true;
                        // Runs on the listener thread, after ready is set.
                        callback.onReady();
                        while (running) {
                            // accept blocks. When close closes the socket, accept throws and the
                            // loop exits through the catch block.
                            Socket socket = serverSocket.accept();
                            ILogR.D(TAG, "socket:accept");
                            threadPool.submit(SocketReceiverTask.getSocketReceiverTask(socket, this));
                        }
                    } catch (Exception ex) {
                        ILogR.E(TAG, "startSocket", ex);
                        // A restart is scheduled only while running is true and close has not
                        // cleared the task. Clearing listenerTask after 5 seconds lets the
                        // listenerTask == null part of startSocket's guard pass.
                        if (running && listenerTask != null) {
                            IoTPlatform.facRunnableHandler().postDelayed(() -> {
                                listenerTask = null;
                                startSocket();
                            }, 5000L);
                        }
                    } finally {
                        // shutdown stops new submissions but lets receivers already submitted
                        // finish.
                        threadPool.shutdown();
                    }
                };
                // The listener runs on its own thread; the lock is held only while the thread is
                // created and started.
                new Thread(this.listenerTask).start();
            } else {
                ILogR.D(TAG, "already initSocket:1");
            }
        }
    }

    /**
     * Guards the listener start and serializes sends, so one instance never has two outbound
     * sockets open at once.
     */
    private final Object socketLock = new Object();
    private int localPort;
    /**
     * Set once the server socket is bound; nothing in this class clears it.
     */
    private boolean ready = false;
    /**
     * Allows one resend after a failed send and is reset to 0 after a successful send. If the
     * resend also fails it stays at 1, so later failures are not resent until some send succeeds.
     */
    private int retryCount = 0;

    @Override
    public void write(byte[] msg) {
        ILogR.D(TAG, "sendMsg", ByteUtil.bytesToHex(msg));
        // Each write runs on a new thread, and socketLock makes concurrent writes run one after
        // another.
        new Thread(() -> {
            synchronized (socketLock) {
                switch (msg[0]) {
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        // Modifies the caller's array in place, splitting localPort into two bytes
                        // with the ByteUtil helpers. Before the listener has bound, localPort is
                        // still 0.
                        msg[5] = ByteUtil.getUShortB0(localPort);
                        msg[6] = ByteUtil.getUShortB1(localPort);
                        break;
                    default:
                        break;
                }
                OutputStream os = null;
                InputStream is = null;
                Socket socket = null;
                try {
                    socket = new Socket(deviceInfo.getIp(), deviceInfo.getPort());
                    // A 200 ms read timeout bounds the wait for the status byte. A timeout throws
                    // and leads to the retry path.
                    socket.setSoTimeout(200);
                    os = socket.getOutputStream();
                    os.write(msg);
                    os.flush();
                    is = socket.getInputStream();
                    // read returns the first reply byte as 0 to 255, or -1 at end of stream. Only
                    // 1 counts as success, and the result is only logged.
                    int temp = is.read();
                    boolean result = false;
                    if (temp == 1) result = true;
                    ILogR.D(TAG, "send status: result = ", result);
                    os.close();
                    is.close();
                    socket.close();
                    retryCount = 0;
                } catch (Exception ex) {
                    ILogR.E(TAG, "send status", ex);
                    try {
                        if (os != null) os.close();
                        if (is != null) is.close();
                        if (socket != null) socket.close();
                    } catch (Exception e) {
                    }
                    if (ex instanceof SocketTimeoutException) {
                    }
                    // The resend calls write again, which starts another thread that blocks until
                    // this thread leaves socketLock. The port bytes are stamped again on the same
                    // array.
                    if (retryCount == 0) {
                        retryCount++;
                        ILogR.D(TAG, "send retry");
                        this.write(msg);
                    }
                }
            }
        }).start();
    }

    @Override
    public boolean isReady() {
        return this.ready;
    }

    @Override
    public int getPayloadSize() {
        // Returns 0 for this transport.
        return 0;
    }

    @Override
    public void close() {
        // Clearing both flags before closing stops the accept loop and keeps the listener's catch
        // block from scheduling a restart.
        running = false;
        listenerTask = null;
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
            // Nulling the static field lets the next startSocket, on any instance, bind a new
            // socket.
            serverSocket = null;
        } catch (Exception ex) {
        }
    }
}
