package rogo.iot.module.platform;

/**
 * Holds the app's handler of CLI commands; {@link #dispatchAppCommand(byte[])} hands it a command.
 */
public final class IoTCliHandler {
    public interface AppCliHandler {
        boolean onCliCommand(byte[] command);
    }

    private static volatile AppCliHandler appCliHandler;

    private IoTCliHandler() {
    }

    public static void setAppCliHandler(AppCliHandler handler) {
        appCliHandler = handler;
    }

    /**
     * @return the handler's answer, false when no handler is installed.
     */
    public static boolean dispatchAppCommand(byte[] command) {
        AppCliHandler handler = appCliHandler;
        return handler != null && handler.onCliCommand(command);
    }
}
