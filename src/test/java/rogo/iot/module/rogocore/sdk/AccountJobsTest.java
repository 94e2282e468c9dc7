package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import standin.StandInCloud;

/** J3-J7: sign in, account lifecycle, partner OTP, sharing-code sign-in. */
class AccountJobsTest {
    private StandInCloud cloud;

    @BeforeEach
    void signedIn() throws Exception {
        cloud = SdkFixture.signIn();
    }

    /** Leaves the SDK signed in as the fixture's user. */
    @AfterEach
    void backToFixtureUser() throws Exception {
        cloud.setTokenLifetime(3600);
        if (SmartSdk.isAuthenticated() && !cloud.getUserId(SdkFixture.PHONE).equals(SmartSdk.getUserInformation().get("userId")))
            assertEquals(0, auth(SmartSdk::signOut));
        SdkFixture.signIn();
    }

    @Test
    void j3SignsInWithPasswordAndGivesUserInfoAWrongPasswordIsRefused() throws Exception {
        assertEquals(0, auth(SmartSdk::signOut));
        assertFalse(SmartSdk.isAuthenticated());
        assertTrue(SmartSdk.getUserInformation().isEmpty());
        assertEquals(401, auth(cb -> SmartSdk.signIn(SdkFixture.COUNTRY, SdkFixture.PHONE, "wrong", "", cb)));
        assertFalse(SmartSdk.isAuthenticated());
        assertEquals(0, auth(cb -> SmartSdk.signIn(SdkFixture.COUNTRY, SdkFixture.PHONE, SdkFixture.PASSWORD, "", cb)));
        assertTrue(SmartSdk.isAuthenticated());
        assertEquals(cloud.getUserId(SdkFixture.PHONE), SmartSdk.getUserInformation().get("userId"));
        assertEquals(SdkFixture.PHONE, SmartSdk.getUserInformation().get("phone"));
        assertEquals(SdkFixture.COUNTRY, SmartSdk.getUserInformation().get("countryCode"));
        SdkFixture.waitFor(SmartSdk::isMqttAvailable);
    }

    @Test
    void j4SignsInWithALoginTokenWhichIsUsedOnce() throws Exception {
        CompletableFuture<String> token = new CompletableFuture<>();
        SmartSdk.getAccessTokenByCustomToken(cloud.issueLoginToken(SdkFixture.PHONE), tokenCallback(token));
        assertFalse(SdkFixture.await(token).isEmpty());
        String loginToken = cloud.issueLoginToken(SdkFixture.PHONE);
        assertEquals(0, auth(SmartSdk::signOut));
        assertEquals(0, auth(cb -> SmartSdk.signIn(loginToken, cb)));
        assertEquals(cloud.getUserId(SdkFixture.PHONE), SmartSdk.getUserInformation().get("userId"));
        assertEquals(0, auth(SmartSdk::signOut));
        assertEquals(401, auth(cb -> SmartSdk.signIn(loginToken, cb)));
        assertFalse(SmartSdk.isAuthenticated());
    }

    @Test
    void j5SignsUpUpdatesThePasswordSignsOutAndDisablesTheAccount() throws Exception {
        String phone = "0900000005";
        assertEquals(0, auth(cb -> SmartSdk.forgot(phone, cb)));
        assertEquals(0, auth(cb -> SmartSdk.signUp(SdkFixture.COUNTRY, phone, "first", cloud.getVerifyCode(phone), cb)));
        assertEquals(0, auth(cb -> SmartSdk.forgot(phone, cb)));
        assertEquals(0, auth(cb -> SmartSdk.updatePasswordOrVerifyAccount(cloud.getVerifyCode(phone), "second", cb)));
        assertEquals(0, auth(SmartSdk::signOut));
        assertEquals(401, auth(cb -> SmartSdk.signIn(SdkFixture.COUNTRY, phone, "first", "", cb)));
        assertEquals(0, auth(cb -> SmartSdk.signIn(SdkFixture.COUNTRY, phone, "second", "", cb)));
        assertEquals(cloud.getUserId(phone), SmartSdk.getUserInformation().get("userId"));
        assertEquals(0, status(SmartSdk::disableAccount));
        assertFalse(SmartSdk.isAuthenticated());
        assertEquals(403, auth(cb -> SmartSdk.signIn(SdkFixture.COUNTRY, phone, "second", "", cb)));
        assertFalse(SmartSdk.isAuthenticated());
    }

    @Test
    void j6PartnerOtpGivesALoginTokenAWrongOtpIsRefused() throws Exception {
        String phone = "0900000006";
        assertEquals(0, status(cb -> SmartSdk.requestOtpPartner(phone, "FPT", cb)));
        String otp = cloud.getOtp(phone);
        assertEquals(401, request(cb -> SmartSdk.getLoginTokenForPartner(phone, otp.equals("000000") ? "111111" : "000000", "FPT", cb)).code);
        Result login = request(cb -> SmartSdk.getLoginTokenForPartner(phone, otp, "FPT", cb));
        assertEquals(0, login.code);
        assertEquals(0, auth(SmartSdk::signOut));
        assertEquals(0, auth(cb -> SmartSdk.signIn(login.value, cb)));
        assertEquals(cloud.getUserId(phone), SmartSdk.getUserInformation().get("userId"));
    }

    @Test
    void j7SignsInWithASharingCodeInBothFormsAnUnknownCodeIsRefused() throws Exception {
        Result code = request(SmartSdk::requestSharingCode);
        assertEquals(0, code.code);
        assertEquals(0, auth(SmartSdk::signOut));
        assertEquals(401, auth(cb -> SmartSdk.signInWithSharingCodeUser("00000000".equals(code.value) ? "11111111" : "00000000", cb)));
        assertFalse(SmartSdk.isAuthenticated());
        assertEquals(0, auth(cb -> SmartSdk.signInWithSharingCodeUser(code.value, cb)));
        assertEquals(cloud.getUserId(SdkFixture.PHONE), SmartSdk.getUserInformation().get("userId"));
        assertEquals(0, auth(SmartSdk::signOut));
        assertEquals(0, auth(cb -> SmartSdk.signInWithSharingCodeUser(code.value, "1234", cb)));
        assertEquals(cloud.getUserId(SdkFixture.PHONE), SmartSdk.getUserInformation().get("userId"));
    }

    @Test
    void anExpiredAccessTokenIsRenewedARefusedOneSignsOut() throws Exception {
        cloud.setTokenLifetime(1);
        CompletableFuture<String> token = new CompletableFuture<>();
        SmartSdk.getAccessTokenByCustomToken(cloud.issueLoginToken(SdkFixture.PHONE), tokenCallback(token));
        SdkFixture.await(token);
        Thread.sleep(1100);
        assertEquals(0, request(SmartSdk::requestSharingCode).code);
        assertTrue(SmartSdk.isAuthenticated());
        cloud.revokeTokens(cloud.getUserId(SdkFixture.PHONE));
        assertEquals(401, request(SmartSdk::requestSharingCode).code);
        assertFalse(SmartSdk.isAuthenticated());
    }

    /** @return 0 on success, else the failure code */
    private static int auth(Consumer<AuthRequestCallback> call) throws Exception {
        CompletableFuture<Integer> r = new CompletableFuture<>();
        call.accept(new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                r.complete(0);
            }

            @Override
            public void onFailure(int code, String message) {
                r.complete(code);
            }
        });
        return SdkFixture.await(r);
    }

    private static int status(Consumer<SuccessStatusCallback> call) throws Exception {
        return auth(cb -> call.accept(new SuccessStatusCallback() {
            @Override
            public void onSuccess() {
                cb.onSuccess();
            }

            @Override
            public void onFailure(int code, String message) {
                cb.onFailure(code, message);
            }
        }));
    }

    private record Result(int code, String value) {
    }

    private static Result request(Consumer<RequestCallback<String>> call) throws Exception {
        CompletableFuture<Result> r = new CompletableFuture<>();
        call.accept(new RequestCallback<String>() {
            @Override
            public void onSuccess(String result) {
                r.complete(new Result(0, result));
            }

            @Override
            public void onFailure(int code, String message) {
                r.complete(new Result(code, message));
            }
        });
        return SdkFixture.await(r);
    }

    private static GetTokenFromLoginTokenCallback tokenCallback(CompletableFuture<String> token) {
        return new GetTokenFromLoginTokenCallback() {
            @Override
            public void onSuccess(String accessToken) {
                token.complete(accessToken);
            }

            @Override
            public void onFailure(int code, String message) {
                token.completeExceptionally(new AssertionError(code + " " + message));
            }
        };
    }
}
