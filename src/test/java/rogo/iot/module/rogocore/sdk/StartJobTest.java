package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J1: start the SDK and connect. */
class StartJobTest {
    @Test
    void startsConnectsAndComesUpOnTheBrokerOnceSignedIn() throws Exception {
        SdkFixture.start();
        assertTrue(SmartSdk.isAlreadyInit());
        SdkFixture.signIn();
        assertTrue(SmartSdk.isAuthenticated());
        assertTrue(SmartSdk.isMqttAvailable());
        assertTrue(SmartSdk.isControlAvailable());
    }
}
