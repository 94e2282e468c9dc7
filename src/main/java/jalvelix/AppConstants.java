package jalvelix;

public class AppConstants {
    /**
     * Smarthome local feature on; {@code SdkBase.disableLocalControl()} turns it off.
     */
    public static boolean featureOn = true;
}
