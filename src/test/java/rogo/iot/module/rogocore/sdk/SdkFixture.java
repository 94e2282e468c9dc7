package rogo.iot.module.rogocore.sdk;

import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkConnectCallback;
import standin.BleRadio;
import standin.StandInCloud;

/**
 * The one SDK of the test JVM (SmartSdk is a static singleton): the stand-in cloud and broker on free ports, the
 * rogo.cloud setting pointing at it, a fresh data folder, SmartSdk initialised and connected once, and a signed-in user.
 */
public final class SdkFixture {
    public static final String APP_KEY = "a1b2c3d4app", APP_SECRET = "s3cr3t-app";
    public static final String COUNTRY = "84", PHONE = "0900000001", PASSWORD = "pass-0001";

    public static StandInCloud cloud;
    /** The stand-in Bluetooth radio installed in the platform; tests put their simulated devices in its range. */
    public static final BleRadio radio = new BleRadio();
    public static boolean connectedSignedIn;
    private static boolean signedIn;

    private SdkFixture() {
    }

    /** Starts the stand-ins and the SDK once; returns the cloud. */
    public static synchronized StandInCloud start() throws Exception {
        if (cloud != null) return cloud;
        cloud = new StandInCloud(0, 0, APP_KEY, APP_SECRET).start();
        System.setProperty("rogo.cloud", cloud.getUrl());
        IoTPlatform.setDataDir(Files.createTempDirectory("smartsdk").toFile());
        IoTPlatform.setBleRadio(radio::scanHandler, radio::connectionHandler, radio.serverHandler());
        new SmartSdk().initV2(APP_KEY, APP_SECRET);
        CompletableFuture<Boolean> connected = new CompletableFuture<>();
        SmartSdk.connectService(new SmartSdkConnectCallback() {
            @Override
            public void onConnected(boolean keepAlive) {
                connected.complete(keepAlive);
            }

            @Override
            public void onDisconnected() {
            }
        });
        connectedSignedIn = await(connected);
        return cloud;
    }

    /** Starts, then signs the fixture's user in once (the account is made through the SDK's own sign-up). */
    public static synchronized StandInCloud signIn() throws Exception {
        start();
        if (signedIn && SmartSdk.isAuthenticated()) return cloud; // a test that signed out gets signed back in
        if (cloud.getUserId(PHONE) == null) {
            CompletableFuture<Void> forgot = new CompletableFuture<>();
            SmartSdk.forgot(PHONE, auth(forgot));
            await(forgot);
            CompletableFuture<Void> signUp = new CompletableFuture<>();
            SmartSdk.signUp(COUNTRY, PHONE, PASSWORD, cloud.getVerifyCode(PHONE), auth(signUp));
            await(signUp);
        }
        CompletableFuture<Void> signIn = new CompletableFuture<>();
        SmartSdk.signIn(COUNTRY, PHONE, PASSWORD, "", auth(signIn));
        await(signIn);
        waitFor(SmartSdk::isMqttAvailable);
        signedIn = true;
        return cloud;
    }

    public static AuthRequestCallback auth(CompletableFuture<Void> result) {
        return new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                result.complete(null);
            }

            @Override
            public void onFailure(int code, String message) {
                result.completeExceptionally(new AssertionError(code + " " + message));
            }
        };
    }

    public static <T> T await(CompletableFuture<T> future) throws Exception {
        return future.get(15, TimeUnit.SECONDS);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }
}
