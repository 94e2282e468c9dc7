package rogo.iot.module.platform.service;

/**
 * The app-side service the platform runs.
 */
public interface IoTServiceApp {
    /**
     * run and stop bracket the service's life. SmartHubService sets its frame key only after run.
     */
    void run();

    void stop();

    /**
     * A binary frame for the app (opcode, source, command, protocol byte, sender key, frame, sequence id, body offset).
     */
    void onByteMessage(byte firstByte, byte sourceType, byte cmd, byte protocolVer, String payloadAuth,
                       byte[] payload, int sync, int pos);
}
