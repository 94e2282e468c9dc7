package rogo.iot.module.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoTPreferenceUtilTest {

    @Test
    void valuesSurviveARestart(@TempDir File dir) {
        IoTPlatform.setDataDir(dir);
        IoTPlatform.facPreferenceUtil("app").setString("app_key", "k1");
        IoTPlatform.facPreferenceUtil("app").setInt("count", 3);
        IoTPlatform.setDataDir(dir); // a later start reads the files again
        assertEquals("k1", IoTPlatform.facPreferenceUtil("app").getString("app_key"));
        assertEquals(3, IoTPlatform.facPreferenceUtil("app").getInt("count", 0));
    }
}
