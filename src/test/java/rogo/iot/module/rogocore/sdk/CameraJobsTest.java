package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rogo.iot.module.rogocore.sdk.SdkFixture.call;
import static rogo.iot.module.rogocore.sdk.SdkFixture.cloud;
import static rogo.iot.module.rogocore.sdk.SdkFixture.userId;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jalvelix.AppDao;
import jalvelix.LinkingRecord;
import rogo.iot.module.rogocore.sdk.callback.DiscoveryIpCameraCallback;
import rogo.iot.module.rogocore.sdk.entity.IoT3rdCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTIpCameraFound;
import standin.IpCamera;

/** IP cameras on the LAN and cameras from a third-party cloud. */
class CameraJobsTest {
    private static final int HIKVISION = 214;
    private static IpCamera camera;

    @BeforeAll
    static void setUp() throws Exception {
        SdkFixture.signIn();
        camera = new IpCamera("admin", "cam-pass", "DS-2CD2143G2-I", "DS-2CD2143G2-I20240101AAWRK12345678",
                "a4:14:37:5e:01:02", "V5.7.12").start();
        cloud.seedProductModel("{\"modelId\":\"RGCMIP000D0001\",\"name\":\"IP camera\",\"categoryInfo\":[13,0,0],"
                + "\"extraInfo\":{\"elmInfos\":{\"2\":{\"label\":\"Camera\",\"devType\":13}}}}");
        cloud.seedProductModel("{\"modelId\":\"FPTCM3RD0D0101\",\"name\":\"FPT camera\",\"categoryInfo\":[13,0,0],"
                + "\"extraInfo\":{\"elmInfos\":{\"0\":{\"label\":\"Camera\",\"devType\":13}}}}");
        call(SmartSdk::resyncListModel);
    }

    @AfterAll
    static void tearDown() {
        camera.stop();
    }

    @Test
    void discoversAddsAndUpdatesIpCamera() throws Exception {
        IoTIpCameraFound found = SdkFixture.await(discover(camera.getPort(), "cam-pass"));
        assertEquals("a4:14:37:5e:01:02", found.getMac());
        assertEquals("V5.7.12", found.getFwVersion());
        assertEquals("DS-2CD2143G2-I20240101AAWRK12345678", found.getSerialNumber());
        assertEquals("DS-2CD2143G2-I", found.getModel());
        assertEquals(HIKVISION, found.getManufacturer());

        IoTDevice device = call(cb -> SmartSdk.ipCameraHandler().addIpCamera(found, "Front door", null, cb));
        JsonObject held = cloud.getEntity(userId(), "device", device.getUuid());
        assertEquals("a4:14:37:5e:01:02", held.get("mac").getAsString());
        assertEquals("DS-2CD2143G2-I20240101AAWRK12345678", held.getAsJsonObject("extraInfo").get("seriesNo").getAsString());
        assertEquals(String.format("rtsp://admin:cam-pass@127.0.0.1:%d/Streaming/Channels/101", camera.getPort()),
                SmartSdk.ipCameraHandler().getUrlRtspStreaming(device.getUuid()));
        assertEquals("127.0.0.1", SmartSdk.ipCameraHandler().getIoTCameraInfo(device.getUuid()).getUrl());

        SdkFixture.<IoTDevice>call(cb -> SmartSdk.ipCameraHandler().updatePassword(device.getUuid(), "viewer", "new-pass", cb));
        SdkFixture.<IoTDevice>call(cb -> SmartSdk.ipCameraHandler().updateUrlRtsp(device.getUuid(), "192.168.1.64", 554, cb));
        assertEquals("rtsp://viewer:new-pass@192.168.1.64:554/Streaming/Channels/101",
                SmartSdk.ipCameraHandler().getUrlRtspStreaming(device.getUuid()));
        JsonObject info = cloud.getEntity(userId(), "device", device.getUuid()).getAsJsonObject("extraInfo").getAsJsonObject("ipCamInf");
        assertEquals("viewer", info.get("usrId").getAsString());
        assertEquals("new-pass", info.get("pwd").getAsString());
        assertEquals("192.168.1.64", info.get("url").getAsString());
        assertEquals(554, info.get("port").getAsInt());
    }

    @Test
    void discoveryWithWrongCameraPasswordFails() throws Exception {
        CompletableFuture<IoTIpCameraFound> found = discover(camera.getPort(), "wrong-pass");
        String failure = SdkFixture.await(found.handle((c, e) -> e != null ? e.getMessage() : "found " + c));
        assertTrue(failure.contains("401"), failure);
    }

    @Test
    void discoveryReadsNoLocalFileThatTheCameraAnswerNamesInItsDoctype() throws Exception {
        Path file = Files.createTempFile("camera", ".txt");
        Files.writeString(file, "local-file-content");
        HttpServer lan = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        lan.createContext("/ISAPI/System/deviceInfo", x -> {
            byte[] b = ("<?xml version=\"1.0\"?>\n<!DOCTYPE DeviceInfo [<!ENTITY mac SYSTEM \"" + file.toUri() + "\">]>\n"
                    + "<DeviceInfo><model>DS-2CD1023G0-I</model><macAddress>&mac;</macAddress></DeviceInfo>\n").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        lan.start();
        try {
            CompletableFuture<IoTIpCameraFound> found = discover(lan.getAddress().getPort(), "cam-pass");
            String outcome = SdkFixture.await(found.handle((c, e) -> e != null ? e.getMessage() : "found " + c.getMac()));
            assertFalse(outcome.contains("local-file-content"), outcome);
        } finally {
            lan.stop(0);
            Files.delete(file);
        }
    }

    @Test
    void addsEzvizCameraToTheLinkedAccountAndReadsItsStreamingInfo() throws Exception {
        cloud.linkUserService(userId(), "ezviz", "ezviz-account-7", "ezviz-app-key");
        IoTDevice device = call(cb -> SmartSdk.config3rdCameraDeviceHandler()
                .startConfig("ezviz", "BD5550001", "ABCDEF", "VFY123", "Porch", null, cb));
        assertEquals("EZVIZ-BD5550001", device.getMac());
        assertEquals("BD5550001", cloud.getEntity(userId(), "device", device.getUuid()).getAsJsonObject("extraInfo").get("seriesNo").getAsString());

        IoT3rdCameraInfo info = call(cb -> SmartSdk.config3rdCameraDeviceHandler().getStreamingInfo("ezviz", device.getUuid(), cb));
        assertEquals("ezviz-account-7", info.getAccountId());
        assertEquals("ezviz-app-key", info.getAppKey());
        assertNotNull(info.getAccessToken());
        assertEquals("VFY123", info.getVerifyCode());
    }

    @Test
    void addsFptCameraThroughTheLinkingAndReadsItsInfo() throws Exception {
        JsonObject linking = cloud.addEntity(userId(), "linking",
                "{\"service\":64,\"providerId\":\"fptcamera\",\"linkingInfo\":{\"accessToken\":\"fpt-token-1\"}}");
        IoTDevice device = call(cb -> SmartSdk.config3rdCameraDeviceHandler().startConfig("fpt", "C0FFEE01", null, null, "Gate", null, cb));
        JsonObject held = cloud.getEntity(userId(), "device", device.getUuid());
        assertEquals("40C0FFEE01", held.get("mac").getAsString().toUpperCase());
        assertEquals(linking.get("uuid").getAsString(), held.get("linkId").getAsString());
        assertEquals(1, held.getAsJsonArray("elementIds").get(0).getAsInt());

        IoT3rdCameraInfo info = call(cb -> SmartSdk.config3rdCameraDeviceHandler().getStreamingInfo("fpt", device.getUuid(), cb));
        assertEquals("fpt-token-1", info.getAccessToken());
        assertEquals("C0FFEE01", info.getSeriesNo());

        // the linking no longer in the local store (as after a restart): get3rdCameraInfo syncs the linkings, then answers
        AppDao.getDao().clearDb(LinkingRecord.class);
        info = call(cb -> SmartSdk.controlHandler().get3rdCameraInfo(device.getUuid(), cb));
        assertEquals("fpt-token-1", info.getAccessToken());
        assertEquals(31, SdkFixture.<IoT3rdCameraInfo>code(cb -> SmartSdk.controlHandler().get3rdCameraInfo("no-such-camera", cb)));
    }

    private static CompletableFuture<IoTIpCameraFound> discover(int port, String password) {
        CompletableFuture<IoTIpCameraFound> found = new CompletableFuture<>();
        SmartSdk.ipCameraHandler().discoveryIpCamera("127.0.0.1", port, "admin", password, HIKVISION,
                new DiscoveryIpCameraCallback() {
                    @Override
                    public void onDiscoveredIpCamera(IoTIpCameraFound camera) {
                        found.complete(camera);
                    }

                    @Override
                    public void onDiscoveryFailure(String message) {
                        found.completeExceptionally(new Exception(message));
                    }
                });
        return found;
    }
}
