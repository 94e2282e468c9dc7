package rogo.iot.module.rogocore.sdk;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import jalvelix.CloudCoreApi;
import jalvelix.DeviceRecord;
import jalvelix.ResultCallback;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkConnectCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkFeatureCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTFeatureEntity;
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
        // Only the first call starts anything; every later call, from any test class, gets the
        // same cloud and SDK.
        if (cloud != null) return cloud;
        // Port 0 for both lets the system pick free ports, so no fixed port has to be available.
        cloud = new StandInCloud(0, 0, APP_KEY, APP_SECRET).start();
        // Set before the SDK is created below, so the SDK it builds talks to this cloud.
        System.setProperty("rogo.cloud", cloud.getUrl());
        // A new temporary folder per JVM, so nothing the SDK stored in an earlier run is read
        // back.
        IoTPlatform.setDataDir(Files.createTempDirectory("smartsdk").toFile());
        IoTPlatform.setBleRadio(radio::scanHandler, radio::connectionHandler, radio.serverHandler());
        // Initialised only after the data folder and radio are in place.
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
        // Holds the keepAlive flag the SDK reported. A connect that never reports fails start()
        // with a TimeoutException after 15 s.
        connectedSignedIn = await(connected);
        return cloud;
    }

    /** Starts, then signs the fixture's user in once (the account is made through the SDK's own sign-up). */
    public static StandInCloud signIn() throws Exception {
        return signIn(true);
    }

    /** As {@link #signIn()}; settle: the first time, wait for the SDK's check sync 2 s after the broker is up as well. */
    static synchronized StandInCloud signIn(boolean settle) throws Exception {
        start();
        // signedIn alone is not enough: a test that signed out leaves it true while the SDK is no
        // longer authenticated.
        if (signedIn && SmartSdk.isAuthenticated()) return cloud; // a test that signed out gets signed back in
        // The account is made once per cloud; later sign-ins reuse it.
        if (cloud.getUserId(PHONE) == null)
            signUp(PHONE, PASSWORD);
        // Counted before signing in, so the +2 below covers this sign-in's sync and the check
        // after it.
        int syncReads = cloud.getSyncReads();
        call(cb -> SmartSdk.signIn(COUNTRY, PHONE, PASSWORD, "", cb));
        // Signed in is not enough: tests expect the broker connection to be up before they run.
        waitFor(SmartSdk::isMqttAvailable);
        // the sign-in's sync, then that check, which would race with a test's deletes
        if (settle && !signedIn)
            waitFor(() -> cloud.getSyncReads() >= syncReads + 2);
        signedIn = true;
        return cloud;
    }

    /** The fixture's user's id in the cloud. */
    public static String userId() {
        return cloud.getUserId(PHONE);
    }

    /** Makes an account through the SDK's own sign-up (a verify code sent, then the sign-up with it); no sign-in. */
    public static void signUp(String phone, String password) throws Exception {
        // Order matters: the verify code read for the sign-up exists only once forgot has asked
        // for it.
        call(cb -> SmartSdk.forgot(phone, cb));
        call(cb -> SmartSdk.signUp(COUNTRY, phone, password, cloud.getVerifyCode(phone), cb));
    }

    /** A failure a callback reported: its code, and "code message" as the message. */
    public static final class Failure extends AssertionError {
        final int code;

        Failure(int code, String message) {
            super(code + " " + message);
            this.code = code;
        }
    }

    /** Completes a future with what a call reports, or exceptionally with a {@link Failure}; serves the SDK's request,
     *  auth and success-status callbacks alike. */
    public static final class Callback<T> implements RequestCallback<T>, AuthRequestCallback, SuccessStatusCallback, SuccessRequestCallback {
        private final CompletableFuture<? super T> result;

        Callback(CompletableFuture<? super T> result) {
            this.result = result;
        }

        @Override
        public void onSuccess(T value) {
            result.complete(value);
        }

        @Override
        public void onSuccess() {
            // A success with no value completes with null.
            result.complete(null);
        }

        @Override
        public void onFailure(int code, String message) {
            result.completeExceptionally(new Failure(code, message));
        }
    }

    public static <T> Callback<T> request(CompletableFuture<? super T> result) {
        return new Callback<>(result);
    }

    /** Runs a call with a {@link Callback} and waits for what it reports (null for a success callback). */
    public static <T> T call(Consumer<? super Callback<T>> job) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        job.accept(request(result));
        return await(result);
    }

    /** The code a call fails with through its callback (0 on success). */
    public static <T> int code(Consumer<? super Callback<T>> job) throws Exception {
        try {
            call(job);
            return 0;
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Failure f)
                return f.code;
            // Any other cause is passed on; a timeout is never caught here.
            throw e;
        }
    }

    /**
     * Passes on any exceptional completion, Failure or not; a future that never completes ends in
     * a TimeoutException, not "did not fail".
     */
    public static void assertFails(CompletableFuture<?> future) throws Exception {
        try {
            await(future);
        } catch (ExecutionException e) {
            return;
        }
        throw new AssertionError("did not fail");
    }

    /** A discovery callback putting each device found under its MAC. */
    public static DiscoverySmartDeviceCallback collect(Map<String, IoTDirectDeviceInfo> found) {
        return new DiscoverySmartDeviceCallback() {
            @Override
            public void onSmartDeviceFound(IoTDirectDeviceInfo device) {
                // A device found again replaces the entry under its MAC; removals are not applied
                // to the map.
                found.put(device.getMac(), device);
            }

            @Override
            public void onSmartDeviceRemove(String deviceId) {
            }
        };
    }

    public static QuickSetupDeviceCallback quick(CompletableFuture<IoTDevice> result) {
        return new QuickSetupDeviceCallback() {
            @Override
            public void onSetupProgress(int progress, String step) {
            }

            @Override
            public void onSuccess(IoTDevice device) {
                result.complete(device);
            }

            @Override
            public void onFailure(int code, String message) {
                result.completeExceptionally(new Failure(code, message));
            }
        };
    }

    /** A feature callback that ignores what it is told; tests override the calls they record. */
    public static class FeatureCallback extends SmartSdkFeatureCallback {
        @Override
        public void onDeviceFeatureEntityUpdate(String deviceId, IoTFeatureEntity feature) {
        }

        @Override
        public void onDeviceFeatureEntityList(String deviceId, ArrayList<IoTFeatureEntity> features) {
        }

        @Override
        public void onDeviceFeatureAddonInstallingUpdate(String deviceId, int id, boolean isSuccess, int progress, String status) {
        }

        @Override
        public void onDeviceFeatureAddonActiveStatus(String deviceId, int id, boolean active) {
        }
    }

    /** A cloud session like the SDK's own, for cloud calls that no handler reaches on plain input. */
    public static CloudCoreApi cloudSession() {
        return new CloudCoreApi(new CloudCoreApi.SyncListener() {
            @Override
            public void onDeviceRemoved(DeviceRecord item, boolean deleted) {
            }

            @Override
            public void onKeyChanged(String itemId, String key) {
            }

            @Override
            public void onEventWithData(String itemId, IoTEventNotify action, Object data) {
            }

            @Override
            public void onEvent(String itemId, IoTEventNotify action) {
            }
        });
    }

    /** A cloud session's result callback completing a future. */
    public static <T> ResultCallback<T> result(CompletableFuture<T> result) {
        return new ResultCallback<>() {
            @Override
            public void onResult(T value) {
                result.complete(value);
            }

            @Override
            public void onError(int code, String message) {
                result.completeExceptionally(new Failure(code, message));
            }
        };
    }

    public static <T> T await(CompletableFuture<T> future) throws Exception {
        // Every wait in the tests is bounded by these 15 s.
        return future.get(15, TimeUnit.SECONDS);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 15000);
    }

    /**
     * Polls every 20 ms by wall clock. The condition is always evaluated at least once, and an
     * exception it throws ends the wait.
     */
    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            // Checked after the condition, so a condition that turns true at the last poll still
            // passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }
}
