/*
 * Tests SDK start-up: a full start and sign-in that raises the authentication, MQTT and control
 * flags, a repeated connectService, and an init that fails. The third test replaces the static
 * SdkBase.instance and puts it back in finally, so later tests still see the started SDK.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import jalvelix.SmartSdkImpl;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkConnectCallback;
import rogo.iot.module.rogocore.sdk.handler.SdkBaseHandler;

/** Start the SDK and connect. */
class StartJobTest {
    @Test
    void startsConnectsAndComesUpOnTheBrokerOnceSignedIn() throws Exception {
        SdkFixture.start();
        assertTrue(SmartSdk.isAlreadyInit());
        SdkFixture.signIn();
        assertTrue(SmartSdk.isAuthenticated());
        assertTrue(SmartSdk.isMqttAvailable());
        assertTrue(SmartSdk.isControlAvailable());

        // connectService reports through its callback; the future completes with signedIn, or
        // false on disconnect.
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
        // Closing the connection service leaves the MQTT flag true.
        assertTrue(SmartSdk.isMqttAvailable());
    }

    @Test
    void aHandlerWhoseServiceHasNotStartedIsNotAvailable() {
        // An impl that was constructed but never started reports both flags false.
        SmartSdkImpl starting = new SmartSdkImpl();
        assertFalse(starting.isMqttAvailable());
        assertFalse(starting.isControlAvailable());
    }

    @Test
    void anInitThatFailsLeavesTheSdkUninitialisedSoAnotherInitRunsAgain() throws Exception {
        SdkFixture.start();
        SdkBaseHandler started = SdkBase.instance;
        // A dynamic proxy whose every method throws, so any init step through it fails.
        SdkBaseHandler refusing = (SdkBaseHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SdkBaseHandler.class}, (proxy, method, args) -> {
                    throw new Exception("app key refused");
                });
        // The instance is cleared so that SdkBase builds its handler from initInstance().
        SdkBase.instance = null;
        try {
            SdkBase sdk = new SdkBase() {
                @Override
                protected SdkBaseHandler initInstance() {
                    return refusing;
                }
            };
            assertThrows(Exception.class, () -> sdk.initV2("bad-key", "bad-secret"));
            assertFalse(SmartSdk.isAlreadyInit());
            // The no-argument init also throws rather than short-circuiting, and the SDK stays
            // uninitialised after each attempt.
            assertThrows(Exception.class, () -> sdk.initV2());
            assertFalse(SmartSdk.isAlreadyInit());
        } finally {
            SdkBase.instance = started;
        }
    }
}
