package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rogo.iot.module.rogocore.sdk.SdkFixture.call;
import static rogo.iot.module.rogocore.sdk.SdkFixture.code;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import standin.StandInCloud;

/** Sign in, account lifecycle, partner OTP, sharing-code sign-in. */
// the tests share one SDK, its account and devices: they keep the order they have always run in
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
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
            assertEquals(0, code(SmartSdk::signOut));
        SdkFixture.signIn();
    }

    @Test
    @Order(1)
    void signsInWithPasswordAndGivesUserInfoAWrongPasswordIsRefused() throws Exception {
        assertEquals(0, code(SmartSdk::signOut));
        assertFalse(SmartSdk.isAuthenticated());
        assertTrue(SmartSdk.getUserInformation().isEmpty());
        assertEquals(401, code(cb -> SmartSdk.signIn(SdkFixture.COUNTRY, SdkFixture.PHONE, "wrong", "", cb)));
        assertFalse(SmartSdk.isAuthenticated());
        assertEquals(0, code(cb -> SmartSdk.signIn(SdkFixture.COUNTRY, SdkFixture.PHONE, SdkFixture.PASSWORD, "", cb)));
        assertTrue(SmartSdk.isAuthenticated());
        assertEquals(cloud.getUserId(SdkFixture.PHONE), SmartSdk.getUserInformation().get("userId"));
        assertEquals(SdkFixture.PHONE, SmartSdk.getUserInformation().get("phone"));
        assertEquals(SdkFixture.COUNTRY, SmartSdk.getUserInformation().get("countryCode"));
        SdkFixture.waitFor(SmartSdk::isMqttAvailable);
    }

    @Test
    @Order(6)
    void signsInWithALoginTokenWhichIsUsedOnce() throws Exception {
        CompletableFuture<String> token = new CompletableFuture<>();
        SmartSdk.getAccessTokenByCustomToken(cloud.issueLoginToken(SdkFixture.PHONE), tokenCallback(token));
        assertFalse(SdkFixture.await(token).isEmpty());
        String loginToken = cloud.issueLoginToken(SdkFixture.PHONE);
        assertEquals(0, code(SmartSdk::signOut));
        assertEquals(0, code(cb -> SmartSdk.signIn(loginToken, cb)));
        assertEquals(cloud.getUserId(SdkFixture.PHONE), SmartSdk.getUserInformation().get("userId"));
        assertEquals(0, code(SmartSdk::signOut));
        assertEquals(401, code(cb -> SmartSdk.signIn(loginToken, cb)));
        assertFalse(SmartSdk.isAuthenticated());
    }

    @Test
    @Order(5)
    void signsUpUpdatesThePasswordSignsOutAndDisablesTheAccount() throws Exception {
        String phone = "0900000005";
        assertEquals(0, code(cb -> SmartSdk.forgot(phone, cb)));
        assertEquals(0, code(cb -> SmartSdk.signUp(SdkFixture.COUNTRY, phone, "first", cloud.getVerifyCode(phone), cb)));
        assertEquals(0, code(cb -> SmartSdk.forgot(phone, cb)));
        assertEquals(0, code(cb -> SmartSdk.updatePasswordOrVerifyAccount(cloud.getVerifyCode(phone), "second", cb)));
        assertEquals(0, code(SmartSdk::signOut));
        assertEquals(401, code(cb -> SmartSdk.signIn(SdkFixture.COUNTRY, phone, "first", "", cb)));
        assertEquals(0, code(cb -> SmartSdk.signIn(SdkFixture.COUNTRY, phone, "second", "", cb)));
        assertEquals(cloud.getUserId(phone), SmartSdk.getUserInformation().get("userId"));
        assertEquals(0, code(SmartSdk::disableAccount));
        assertFalse(SmartSdk.isAuthenticated());
        assertEquals(403, code(cb -> SmartSdk.signIn(SdkFixture.COUNTRY, phone, "second", "", cb)));
        assertFalse(SmartSdk.isAuthenticated());
    }

    @Test
    @Order(4)
    void partnerOtpGivesALoginTokenAWrongOtpIsRefused() throws Exception {
        String phone = "0900000006";
        assertEquals(0, code(cb -> SmartSdk.requestOtpPartner(phone, "FPT", cb)));
        String otp = cloud.getOtp(phone);
        assertEquals(401, SdkFixture.<String>code(cb -> SmartSdk.getLoginTokenForPartner(phone, otp.equals("000000") ? "111111" : "000000", "FPT", cb)));
        String login = call(cb -> SmartSdk.getLoginTokenForPartner(phone, otp, "FPT", cb));
        assertEquals(0, code(SmartSdk::signOut));
        assertEquals(0, code(cb -> SmartSdk.signIn(login, cb)));
        assertEquals(cloud.getUserId(phone), SmartSdk.getUserInformation().get("userId"));
    }

    @Test
    @Order(3)
    void signsInWithASharingCodeInBothFormsAnUnknownCodeIsRefused() throws Exception {
        String code = call(SmartSdk::requestSharingCode);
        assertEquals(0, code(SmartSdk::signOut));
        assertEquals(401, code(cb -> SmartSdk.signInWithSharingCodeUser("00000000".equals(code) ? "11111111" : "00000000", cb)));
        assertFalse(SmartSdk.isAuthenticated());
        assertEquals(0, code(cb -> SmartSdk.signInWithSharingCodeUser(code, cb)));
        assertEquals(cloud.getUserId(SdkFixture.PHONE), SmartSdk.getUserInformation().get("userId"));
        assertEquals(0, code(SmartSdk::signOut));
        assertEquals(0, code(cb -> SmartSdk.signInWithSharingCodeUser(code, "1234", cb)));
        assertEquals(cloud.getUserId(SdkFixture.PHONE), SmartSdk.getUserInformation().get("userId"));
    }

    @Test
    @Order(2)
    void anExpiredAccessTokenIsRenewedARefusedOneSignsOut() throws Exception {
        cloud.setTokenLifetime(1);
        CompletableFuture<String> token = new CompletableFuture<>();
        SmartSdk.getAccessTokenByCustomToken(cloud.issueLoginToken(SdkFixture.PHONE), tokenCallback(token));
        SdkFixture.await(token);
        Thread.sleep(1100);
        assertEquals(0, SdkFixture.<String>code(SmartSdk::requestSharingCode));
        assertTrue(SmartSdk.isAuthenticated());
        cloud.revokeTokens(cloud.getUserId(SdkFixture.PHONE));
        assertEquals(401, SdkFixture.<String>code(SmartSdk::requestSharingCode));
        assertFalse(SmartSdk.isAuthenticated());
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
