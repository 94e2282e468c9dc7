package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.callback.SmartSdkConnectCallback;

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

        CompletableFuture<Boolean> again = new CompletableFuture<>();
        SmartSdk.connectService(new SmartSdkConnectCallback() {
            @Override
            public void onConnected(boolean signedIn) {
                again.complete(signedIn);
            }

            @Override
            public void onDisconnected() {
                again.complete(false);
            }
        });
        assertTrue(SdkFixture.await(again));
        SmartSdk.closeConnectionService();
        assertTrue(SmartSdk.isMqttAvailable());
    }
}
