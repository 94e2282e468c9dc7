package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rogo.iot.module.rogocore.sdk.SdkFixture.code;
import static rogo.iot.module.rogocore.sdk.SdkFixture.request;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jalvelix.AppDao;
import jalvelix.DeviceRecord;
import jalvelix.LinkingRecord;
import jalvelix.NoOpService3rdHandler;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTPreferenceUtil;
import rogo.iot.module.platform.entity.IoTSpotifyServiceInfo;
import rogo.iot.module.rogocore.sdk.callback.RequestLinkSpotifyAccountCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLinking;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.module.rogocore.sdk.entity.IoTShareEntity;
import rogo.iot.module.rogocore.sdk.handler.SmartShareHandler;
import rogo.iot.module.rogocore.sdk.handler.ThirdPartyHandler;
import standin.DeviceHub;
import standin.StandInCloud;
import standin.Speaker;

/** Sharing a device with another user, third-party and Google linkings, Spotify on a speaker. */
// the tests share one SDK, its account and devices: they keep the order they have always run in
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SharingLinkingJobsTest {
    /**
     * Phone of the user that devices are shared with; it differs from SdkFixture.PHONE, so the two
     * accounts never collide.
     */
    private static final String OTHER_PHONE = "0900002001";

    /** The user to share with: signed up through the SDK (no sign-in, so the SDK stays the fixture's user). */
    private static synchronized String otherUser(StandInCloud cloud) throws Exception {
        // The account is only created when the cloud has no id for the phone, so repeated calls
        // return the same id without a second sign-up; synchronized keeps two callers from both
        // seeing null.
        if (cloud.getUserId(OTHER_PHONE) == null)
            SdkFixture.signUp(OTHER_PHONE, "pass-2001");
        return cloud.getUserId(OTHER_PHONE);
    }

    @Test
    @Order(5)
    void sharesADeviceWithAUserFoundByAccountThenRemovesTheShareAndTheAccess() throws Exception {
        StandInCloud cloud = SdkFixture.signIn();
        String me = cloud.getUserId(SdkFixture.PHONE), device = Devices.gateway().getUuid();
        SmartShareHandler share = SmartSdk.smartShareHandler();
        String other = otherUser(cloud);
        CompletableFuture<String> found = new CompletableFuture<>();
        // checkUserInfo resolves a phone number to a user id, which must equal the id the cloud
        // holds for that phone.
        share.checkUserInfo(OTHER_PHONE, request(found));
        assertEquals(other, SdkFixture.await(found));

        // Sharing twice with the same user makes two share entities, both locally and in the
        // cloud, while the share access for that user stays a single entry whose uuid is the
        // user's id.
        IoTShareEntity first = shareDevice(device, other, 1, 2);
        assertEquals(other, first.getShareId());
        assertEquals(device, first.getDeviceId());
        assertArrayEquals(new int[]{1, 2}, first.getRights());
        assertEquals(other, share.getShareAccess(other).getUuid());
        IoTShareEntity second = shareDevice(device, other, 3);
        assertEquals(2, share.getShareEntities(other).size());
        assertEquals(2, cloud.getEntities(me, "share").size());

        // code returns 0 when the callback reports success; removing one entity by its uuid must
        // leave exactly the other one.
        assertEquals(0, code(cb -> share.removeShareEntity(first.getUuid(), cb)));
        assertEquals(1, cloud.getEntities(me, "share").size());
        assertEquals(second.getUuid(), share.getShareEntities(other).iterator().next().getUuid());
        // Re-reading the shares from the cloud must still give the surviving entity and the
        // access, so the removal was stored in the cloud and not only in the local cache.
        CompletableFuture<Boolean> synced = new CompletableFuture<>();
        share.syncShareEntities(synced::complete);
        assertTrue(SdkFixture.await(synced));
        assertEquals(second.getUuid(), share.getAllShareEntities().iterator().next().getUuid());
        assertEquals(other, share.getShareAccess(other).getUuid());

        // Removing the access drops the user's remaining entities too: none are left in the cloud
        // or locally.
        assertEquals(0, code(cb -> share.removeShareAccess(other, cb)));
        assertEquals(0, cloud.getEntities(me, "share").size());
        assertNull(share.getShareAccess(other));
        assertTrue(share.getAllShareEntities().isEmpty());
        // Sharing must not alter the fixture's own identity, in the cloud or in the SDK's user
        // information.
        assertEquals(me, cloud.getUserId(SdkFixture.PHONE));
        assertEquals(me, SmartSdk.getUserInformation().get("userId"));
    }

    @Test
    @Order(2)
    void sharingWithAnUnknownUserFailsThroughTheCallback() throws Exception {
        StandInCloud cloud = SdkFixture.signIn();
        String device = Devices.gateway().getUuid();
        // Both the lookup and the share report 404 through onFailure; the explicit type argument
        // is needed because the lambda alone does not fix T.
        assertEquals(404, SdkFixture.<String>code(cb -> SmartSdk.smartShareHandler().checkUserInfo("0900009999", cb)));
        assertEquals(404, SdkFixture.<IoTShareEntity>code(cb -> SmartSdk.smartShareHandler().shareDevice(device, new int[]{1}, "no-such-user", cb)));
        // A failed share must leave no local access and no share entity in the cloud.
        assertNull(SmartSdk.smartShareHandler().getShareAccess("no-such-user"));
        assertEquals(0, cloud.getEntities(cloud.getUserId(SdkFixture.PHONE), "share").size());
    }

    @Test
    @Order(8)
    void linksServicesRefreshesTheirTokenAndDisconnectsThemAndGoogleAssistant() throws Exception {
        StandInCloud cloud = SdkFixture.signIn();
        ThirdPartyHandler third = SmartSdk.thirdPartyHandler();
        CompletableFuture<IoTLinking> added = new CompletableFuture<>();
        // Links native service 64 with an auth code; the linking can then be found both by service
        // number and by uuid in the list.
        third.startLinkingNativeService(64, "fpt-auth-code", request(added));
        IoTLinking fpt = SdkFixture.await(added);
        assertEquals(64, fpt.getService());
        assertEquals(64, third.get(64).getService());
        assertTrue(third.get3rdLinkings().stream().anyMatch(l -> l.getUuid().equals(fpt.getUuid())));
        // Removes the cached user info from the iot_cloud preferences, so the list is read as it
        // is before that info was ever loaded. The linking must still be listed, and the finally
        // block puts the value back for the steps and tests after this one.
        IoTPreferenceUtil cache = IoTPlatform.facPreferenceUtil("iot_cloud");
        String userInfo = cache.getString("user_info", null);
        cache.removePropertie("user_info"); // as before the user info is first read: no extra info
        try {
            assertTrue(third.get3rdLinkings().stream().anyMatch(l -> l.getUuid().equals(fpt.getUuid())));
        } finally {
            cache.setString("user_info", userInfo);
        }
        // Refreshing by uuid must give a new access token, and the handler's cached linking must
        // hold that new token.
        CompletableFuture<IoTLinking> refreshed = new CompletableFuture<>();
        third.refresh(fpt.getUuid(), request(refreshed));
        String token = SdkFixture.await(refreshed).getLinkingInfo().getAccessToken();
        assertFalse(token.equals(fpt.getLinkingInfo().getAccessToken()));
        assertEquals(token, third.get(fpt.getUuid()).getLinkingInfo().getAccessToken());

        // Links through a handler object; the stored linking's service must equal the type the
        // handler reports, 0x80.
        CompletableFuture<IoTLinking> viaHandler = new CompletableFuture<>();
        third.startLinking(new NoOpService3rdHandler() {
            @Override
            public String getService3rdId() {
                return "smartthings";
            }

            @Override
            public int getService3rdType() {
                return 0x80;
            }
        }, "st-auth-code", request(viaHandler));
        assertEquals(0x80, third.get(SdkFixture.await(viaHandler).getUuid()).getService());

        CompletableFuture<IoTLocation> home = new CompletableFuture<>();
        SmartSdk.locationHandler().createLocation("Linked home", "", request(home));
        String locationId = SdkFixture.await(home).getUuid();
        // Extra info of type 1 with linking set, put on a location in the cloud, must make a
        // service-1 linking appear whose uuid is that location's id; it appears only once the SDK
        // picks the change up, hence the polling.
        cloud.putUserExtraInfo(cloud.getUserId(SdkFixture.PHONE), locationId, "{\"type\":1,\"linking\":1}");
        SdkFixture.waitFor(() -> third.get3rdLinkings().stream().anyMatch(l -> l.getService() == 1 && l.getUuid().equals(locationId)));
        IoTLinking google = third.get3rdLinkings().stream().filter(l -> l.getService() == 1).findFirst().get();
        // Disconnecting the Google linking must remove the cloud's agent user, keyed as the app
        // key, a dash and the location id, and must drop the linking from the list.
        assertTrue(disconnect(google));
        assertFalse(cloud.hasAgentUser(SdkFixture.APP_KEY + "-" + locationId));
        assertTrue(third.get3rdLinkings().stream().noneMatch(l -> l.getService() == 1));

        // Disconnecting the native linking removes it from the handler and removes its linking
        // entity from the cloud.
        assertTrue(disconnect(fpt));
        assertNull(third.get(fpt.getUuid()));
        assertNull(cloud.getEntity(cloud.getUserId(SdkFixture.PHONE), "linking", fpt.getUuid()));
    }

    @Test
    @Order(3)
    void googleAssistantDisconnectFailsWhenItsHomeGraphTokenCannotBeHad() throws Exception {
        SdkFixture.signIn();
        try {
            // Signing out leaves a fresh cloud session with nothing to get its token with, so the
            // disconnect must report false. In finally, signIn sees the SDK is no longer
            // authenticated and signs in again, without the settle wait, since the fixture has
            // signed in before.
            assertEquals(0, code(SmartSdk::signOut));
            CompletableFuture<Boolean> done = new CompletableFuture<>();
            SdkFixture.cloudSession().disconnectGoogleAssistant("any-home", done::complete);
            assertFalse(SdkFixture.await(done));
        } finally {
            SdkFixture.signIn();
        }
    }

    @Test
    @Order(1)
    void spotifyCredentialsSetForADeviceWithNoExtraInfoAreAnswered() throws Exception {
        StandInCloud cloud = SdkFixture.signIn();
        String user = cloud.getUserId(SdkFixture.PHONE);
        // The device is created straight in the cloud with a null extraInfo; the test waits until
        // the SDK's local store holds it, because the record is read from there.
        String plug = cloud.addEntity(user, "device", "{\"label\":\"Plug\",\"mac\":\"a4c1380000ee\",\"productInfos\":[1,3,0],"
                + "\"elementIds\":[1],\"extraInfo\":null}").get("uuid").getAsString();
        SdkFixture.waitFor(() -> AppDao.getDao().getItem(DeviceRecord.class, "uuid", plug) != null);
        LinkingRecord linking = new LinkingRecord();
        // Service 48 is 0x30, the same service number that a speaker's Spotify linking gets in the
        // next Spotify test.
        linking.setUuid(cloud.addEntity(user, "linking", "{\"service\":48}").get("uuid").getAsString());
        CompletableFuture<Boolean> set = new CompletableFuture<>();
        DeviceRecord device = AppDao.getDao().getItem(DeviceRecord.class, "uuid", plug);
        SdkFixture.cloudSession().setLinkingCredentials(linking, "spotify-cred", device, SdkFixture.result(set));
        // Setting credentials for a device that has no extra info must still answer true.
        assertTrue(SdkFixture.await(set));
    }

    @Test
    @Order(4)
    void linksASpotifyAccountToASpeakerWhichEndsTheCountdownThenUnlinksIt() throws Exception {
        Speaker speaker = speaker();
        String device = speaker.getUuid();
        ThirdPartyHandler third = SmartSdk.thirdPartyHandler();
        SpotifyLink link = new SpotifyLink();
        long started = System.currentTimeMillis();
        // Opens a link window of 2. The check at the end waits until 2500 ms after the start, so a
        // countdown or time-out still running after the success would be recorded in afterEnd.
        third.linkingDeviceSpotifyAccountByConnect(device, 2, link);
        // The pairing code reported to the app must be the one the speaker was given.
        String code = SdkFixture.await(link.code);
        SdkFixture.waitFor(speaker::isLinkingOpen);
        assertEquals(code, speaker.getPairingCode());
        // Simulates the Spotify account connecting on the speaker; it is accepted while the
        // speaker's linking window is open.
        assertTrue(speaker.connectSpotify("spotify-anna", "Anna"));
        IoTSpotifyServiceInfo info = SdkFixture.await(link.result);
        assertEquals("spotify-anna", info.getSpotifyId());
        assertEquals("Anna", info.getSpotifyName());
        // The handler learns of the link asynchronously; the stored linking has the Spotify
        // service number 0x30.
        SdkFixture.waitFor(() -> third.getSpotifyServiceInfoOnDevice(device) != null && third.getLinkingSpotifyByDevice(device) != null);
        assertEquals("Anna", third.getSpotifyServiceInfoOnDevice(device).getSpotifyName());
        assertEquals(0x30, third.getLinkingSpotifyByDevice(device).getService());

        CompletableFuture<Boolean> unlinked = new CompletableFuture<>();
        third.unlinkSpotifyAccount(device, unlinked::complete);
        assertTrue(SdkFixture.await(unlinked));
        SdkFixture.waitFor(() -> third.getSpotifyServiceInfoOnDevice(device) == null && third.getLinkingSpotifyByDevice(device) == null);
        // With nothing linked any more, a second unlink reports false.
        CompletableFuture<Boolean> again = new CompletableFuture<>();
        third.unlinkSpotifyAccount(device, again::complete);
        assertFalse(SdkFixture.await(again));
        // Math.max keeps the wait at least 1 ms once the deadline has passed; the expected timeout
        // means no event arrived after the link ended.
        long left = started + 2500 - System.currentTimeMillis();
        assertThrows(TimeoutException.class, () -> link.afterEnd.get(Math.max(left, 1), TimeUnit.MILLISECONDS));
    }

    @Test
    @Order(7)
    void cancellingASpotifyLinkClosesTheSpeakersWindowAndTellsTheApp() throws Exception {
        Speaker speaker = speaker();
        SpotifyLink link = new SpotifyLink();
        SmartSdk.thirdPartyHandler().linkingDeviceSpotifyAccountByConnect(speaker.getUuid(), 30, link);
        SdkFixture.waitFor(speaker::isLinkingOpen);
        // Cancelling must call onCancelled, close the speaker's window and make a later connect
        // fail.
        SmartSdk.thirdPartyHandler().cancelLinkingDeviceSpotifyAccountByConnect();
        assertEquals("cancelled", SdkFixture.await(link.afterEnd));
        SdkFixture.waitFor(() -> !speaker.isLinkingOpen());
        assertFalse(speaker.connectSpotify("spotify-bob", "Bob"));
    }

    @Test
    @Order(6)
    void anEarlierSpotifyLinkThatFailsLateLeavesTheLaterOneRunning() throws Exception {
        Speaker speaker = speaker();
        DeviceHub gateway = Devices.gateway();
        CompletableFuture<Void> release = new CompletableFuture<>(), refused = new CompletableFuture<>();
        // The gateway's handler for this frame blocks until release completes, so its refusal
        // arrives only after the speaker's link has opened.
        gateway.on(0xF0, 0xC3, (h, f) -> { // no Spotify on the gateway: it refuses the link, here once the later one began
            release.get(15, TimeUnit.SECONDS);
            h.ack(f, false, 1);
            refused.complete(null);
        });
        SpotifyLink first = new SpotifyLink(), second = new SpotifyLink();
        SmartSdk.thirdPartyHandler().linkingDeviceSpotifyAccountByConnect(gateway.getUuid(), 30, first);
        SmartSdk.thirdPartyHandler().linkingDeviceSpotifyAccountByConnect(speaker.getUuid(), 30, second);
        // The later link is open before the earlier one is refused; the refusal must not cancel
        // it.
        SdkFixture.waitFor(speaker::isLinkingOpen);
        release.complete(null);
        SdkFixture.await(refused);
        assertTrue(speaker.connectSpotify("spotify-cleo", "Cleo"));
        assertEquals("spotify-cleo", SdkFixture.await(second.result).getSpotifyId());
        CompletableFuture<Boolean> unlinked = new CompletableFuture<>();
        // Unlinks so the shared speaker is left unlinked for the later tests.
        SmartSdk.thirdPartyHandler().unlinkSpotifyAccount(speaker.getUuid(), unlinked::complete);
        assertTrue(SdkFixture.await(unlinked));
    }

    private static Speaker speaker;

    /** A speaker set up into the gateway's home the way a user sets up a hub, once. */
    private static synchronized Speaker speaker() throws Exception {
        // Makes sure the gateway and its home exist before the speaker is set up into them.
        Devices.gateway();
        if (speaker == null) {
            Speaker s = new Speaker(SdkFixture.cloud, "SPKRWF01000101", 40);
            Devices.setupGateway(s);
            // The field is set only after setup returns, so a failed setup is tried again on the
            // next call.
            speaker = s;
        }
        return speaker;
    }

    /** What the SDK reports of a Spotify link: the code, the result, and anything after the link ended. */
    private static final class SpotifyLink implements RequestLinkSpotifyAccountCallback {
        /**
         * Holds the pairing code, the link's outcome, and the first event seen after the link
         * ended; later events are ignored once afterEnd is complete.
         */
        final CompletableFuture<String> code = new CompletableFuture<>();
        final CompletableFuture<IoTSpotifyServiceInfo> result = new CompletableFuture<>();
        final CompletableFuture<String> afterEnd = new CompletableFuture<>();

        @Override
        public void onPairingCode(String pairingCode) {
            code.complete(pairingCode);
        }

        @Override
        public void onTimeCountDown(int timeLeft) {
            // A countdown tick counts only once a result is in, since ticks before that are
            // normal.
            if (result.isDone())
                afterEnd.complete("countdown " + timeLeft);
        }

        @Override
        public void onTimeOut() {
            afterEnd.complete("timeout");
        }

        @Override
        public void onSuccess(IoTSpotifyServiceInfo serviceInfo) {
            result.complete(serviceInfo);
        }

        @Override
        public void onFailure(int code, String message) {
            // A failure completes the result as an AssertionError, so awaiting it throws an
            // ExecutionException carrying the code and message.
            result.completeExceptionally(new AssertionError(code + " " + message));
        }

        @Override
        public void onCancelled() {
            afterEnd.complete("cancelled");
        }
    }

    /**
     * Shares a device with the given rights and waits for the entity the callback reports.
     */
    private static IoTShareEntity shareDevice(String device, String user, int... rights) throws Exception {
        CompletableFuture<IoTShareEntity> shared = new CompletableFuture<>();
        SmartSdk.smartShareHandler().shareDevice(device, rights, user, request(shared));
        return SdkFixture.await(shared);
    }

    /**
     * Disconnects a linking and waits for the boolean the handler reports.
     */
    private static boolean disconnect(IoTLinking linking) throws Exception {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        SmartSdk.thirdPartyHandler().disconnect(linking, done::complete);
        return SdkFixture.await(done);
    }
}
