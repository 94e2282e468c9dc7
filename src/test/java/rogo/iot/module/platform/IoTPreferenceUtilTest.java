package rogo.iot.module.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoTPreferenceUtilTest {

    @Test
    void valuesSurviveARestart(@TempDir File dir) {
        // the store itself, not IoTPlatform.setDataDir: the SDK's tests share the JVM-wide data folder
        File file = new File(dir, "app.properties");
        new FilePreferenceUtil(file).setString("app_key", "k1");
        // This second instance must keep the app_key written by the first, as asserted below.
        new FilePreferenceUtil(file).setInt("count", 3);
        IoTPreferenceUtil restarted = new FilePreferenceUtil(file); // a later start reads the file again
        assertEquals("k1", restarted.getString("app_key"));
        assertEquals(3, restarted.getInt("count", 0));
    }
}
