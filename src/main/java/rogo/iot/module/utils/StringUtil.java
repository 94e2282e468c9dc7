package rogo.iot.module.utils;

public final class StringUtil {
    private StringUtil() {
    }

    /** 32 hex digits as 8-4-4-4-12; other text unchanged. */
    public static String getUuidFromStringWithoutDash(String hex) {
        if (hex == null || hex.length() != 32) return hex;
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    /** The four bytes of the firmware code, dotted (as IoTObjState.getFwVersionString); the last is the revision. */
    public static String getStringFirmVer(int fwCode) {
        return (fwCode >>> 24) + "." + (fwCode >> 16 & 0xff) + "." + (fwCode >> 8 & 0xff) + "." + (fwCode & 0xff);
    }
}
