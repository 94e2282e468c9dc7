/*
 * Starts the SDK with the given app key and secret, using a new temporary data directory, then
 * waits for the service connection and signs the user in. If sign-in fails, it requests a
 * verification code, reads it from standard input, signs up and signs in again. It then prints the
 * locations and devices, creates a location, and prints them again. Each asynchronous SDK call is
 * turned into a blocking step by completing a CompletableFuture from its callback and waiting up
 * to 30 seconds on it.
 */
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkConnectCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;

/**
 * An app's part: start the SDK, connect, sign in (signing up first if needed), list locations and devices, add a
 * location, list again. Arguments: appKey appSecret countryCode phone password. Run against the stand-in cloud with
 * -Drogo.cloud=http://127.0.0.1:8080 (see README).
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String appKey = args[0], appSecret = args[1], countryCode = args[2], phone = args[3], password = args[4];
        // A freshly created empty directory, so every run starts without data stored by an earlier
        // run.
        IoTPlatform.setDataDir(Files.createTempDirectory("smartsdk-example").toFile());

        new SmartSdk().initV2(appKey, appSecret);
        CompletableFuture<Boolean> connected = new CompletableFuture<>();
        SmartSdk.connectService(new SmartSdkConnectCallback() {
            @Override
            public void onConnected(boolean signedIn) {
                connected.complete(signedIn);
            }

            @Override
            public void onDisconnected() {
            }
        });
        // Times out after 30 seconds if onConnected never fires; onDisconnected completes nothing,
        // so a drop before connecting also ends in that timeout.
        System.out.println("connected, signed in: " + connected.get(30, TimeUnit.SECONDS));

        CompletableFuture<Void> signIn = new CompletableFuture<>();
        SmartSdk.signIn(countryCode, phone, password, "", callback(signIn));
        try {
            // A callback failure arrives as an ExecutionException and a missing answer as a
            // TimeoutException; the catch below takes both and switches to sign-up.
            signIn.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            // For a callback failure the cause carries the "code message" text built in
            // callback(); a timeout has no cause, so its own message is printed.
            System.out.println("sign-in failed (" + (e.getCause() != null ? e.getCause() : e).getMessage() + "); signing up " + phone);
            CompletableFuture<Void> forgot = new CompletableFuture<>();
            SmartSdk.forgot(phone, callback(forgot));
            forgot.get(30, TimeUnit.SECONDS);
            System.out.print("verify code sent to " + phone + ": ");
            String code = new BufferedReader(new InputStreamReader(System.in)).readLine().trim();
            CompletableFuture<Void> signUp = new CompletableFuture<>();
            SmartSdk.signUp(countryCode, phone, password, code, callback(signUp));
            // Failures from here on are not caught, so they end main with the exception.
            signUp.get(30, TimeUnit.SECONDS);
            CompletableFuture<Void> again = new CompletableFuture<>();
            SmartSdk.signIn(countryCode, phone, password, "", callback(again));
            again.get(30, TimeUnit.SECONDS);
        }
        System.out.println("signed in: " + SmartSdk.getUserInformation());

        printHome();
        CompletableFuture<IoTLocation> created = new CompletableFuture<>();
        // Names the location after the last three digits of the current time in milliseconds, e.g.
        // ...123 ms gives "Home 123".
        SmartSdk.locationHandler().createLocation("Home " + System.currentTimeMillis() % 1000, "house", new RequestCallback<IoTLocation>() {
            @Override
            public void onSuccess(IoTLocation location) {
                created.complete(location);
            }

            @Override
            public void onFailure(int code, String message) {
                created.completeExceptionally(new Exception(code + " " + message));
            }
        });
        System.out.println("created: " + SmartSdk.getJsonUtil().toJson(created.get(30, TimeUnit.SECONDS)));
        printHome();
        System.exit(0);
    }

    private static void printHome() {
        System.out.println("locations: " + SmartSdk.getJsonUtil().toJson(SmartSdk.locationHandler().getAll()));
        System.out.println("devices: " + SmartSdk.getJsonUtil().toJson(SmartSdk.deviceHandler().getAll()));
    }

    /**
     * Completes the future with null on success, and exceptionally with "code message" on failure,
     * so get() rethrows the failure wrapped.
     */
    private static AuthRequestCallback callback(CompletableFuture<Void> result) {
        return new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                result.complete(null);
            }

            @Override
            public void onFailure(int code, String message) {
                result.completeExceptionally(new Exception(code + " " + message));
            }
        };
    }
}
