package rogo.iot.module.platform;

/**
 * The host context a connection runs in (opaque on the JVM).
 */
public class IoTContext {
}
