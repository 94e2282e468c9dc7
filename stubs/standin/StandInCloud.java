// Stands in for the IoT cloud (REST API, partner OTP API, firmware lookup, Google HomeGraph) and its MQTT broker.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import rogo.iot.module.utils.ByteUtil;

/**
 * The stand-in cloud: one in-memory HTTP server on 127.0.0.1 and a Moquette broker over TLS only, also on 127.0.0.1.
 * The SDK reaches it with {@code -Drogo.cloud=http://127.0.0.1:<port>}; requests keep their paths. Errors are an HTTP
 * status with a plain-text message; answers are JSON unless said otherwise.
 * <p>
 * Paths under {@code /api/v1/} (each with {@code ?key=default}) need the headers {@code X-App-Key} and {@code X-App-Secret}
 * of the app this cloud was started with (else 403), and all but app/info and the auth paths marked "no token" need
 * {@code Authorization: Bearer <access token>} (else 401). A mutation may carry {@code &fromid=..&endpoint=..&partner=..};
 * fromid is copied into the MQTT event it causes ({@code "cloud"} when absent), published on
 * {@code <userId>/RG/usr/<appKey>/evt} as {@code {"event","id","fromid"}}. Every change and deletion of an entity is
 * recorded as SyncInfo {@code {entityId, entity, updatedAt, timeSync}}; a deleted entity keeps a row without updatedAt.
 * Updates merge field by field: null, 0 and false in an update body are ignored (Gson writes them for unset fields),
 * objects are merged recursively; uuid, createdAt, updatedAt, userId, eid, elementId, smid stay as the cloud set them.
 * <pre>
 * GET  app/info                         → CloudConfig {userId: app key, authApiKey, partnerId "RG", httpsCert, productVersion, mqttHosts:[{endpoint, url, port, mqttCert}]}; httpsCert and mqttCert: its certificate (PEM)
 * GET  user/info                        → UserInfo {userId, uuid, countryCode, phone, userMode, endpoint, utc, extraInfo, createdAt, updatedAt}
 * POST user/extrainfo/remove {key}      → UserInfo without extraInfo[key]; event EUXU
 * POST auth/signin {countryCode, phone, password, verifyCode} (no token) → {userId, access_token, refresh_token, expires_in, token_type}; 401 wrong phone/password, 403 disabled
 * POST auth/token {loginToken} (no token) → token JSON for the login token's phone (account created if new); 401 unknown/expired
 * POST auth/sharing {code, username} (no token) → token JSON of the user who created the sharing code; 401 unknown code
 * POST auth/signup {countryCode, phone, password, verifyCode} (no token) → {userId}; verifyCode must be the one auth/forgot issued for that phone (400), 409 if the phone has an account
 * POST auth/forgot {account} (no token)  → {}; issues a 6-digit verify code for that phone (getVerifyCode, also printed), for sign-up or auth/password
 * POST auth/password {code, password} (no token) → {}; sets the password of the account the code was issued for; 400 unknown code, 404 no account
 * POST auth/disable {}                   → {}; the account is disabled and its tokens revoked
 * POST auth/refresh {refresh_token} (no token) → new token JSON; the old pair is revoked; 401 unknown
 * POST auth/signout {}                   → {}; the access token and its refresh token are revoked
 * GET  auth/sharing/create              → {code}: a sharing code (8 upper-case hex) for the signed-in user (requestSharingCode)
 * GET  sync/get                         → [SyncInfo] of every entity of the user, deleted ones without updatedAt
 * POST sync/check [SyncInfo]            → [SyncInfo]: the cloud rows of those entities whose updatedAt differs or that were deleted
 * GET  homegraph/token                  → AccessToken {access_token, expires_in, token_type, getTime} for HomeGraph
 * POST device/add&option= [DeviceRecord] → [DeviceRecord] with uuid (kept if sent), eid (unique per user), userId, createdAt, updatedAt, extraInfo ({} if none); EDC
 * POST device/addir {device, elements:[IrDataRecord]} → DeviceRecord; also the user's IR remote (uuid = device uuid, rid = nwkAddr, ircs) and its codes; EDC, EIRC
 * POST device/delete {uuid}             → {}; 400 unknown; cascades to its group members, smart cmds (targetId), triggers (devId), schedules (ownerId), IR remote; EDD
 * POST device/removeelement {uuid, element} → DeviceRecord without that element id / element info; EDU
 * POST device/updateelement {uuid, element, elementInfo} → DeviceRecord with the element added / its info set; EDU
 * POST device/update {uuid, ...}        → merged DeviceRecord; EDU
 * GET  device/get/{uuid}&type=0         → DeviceRecord; 404 unknown
 * GET  device/get                       → [DeviceRecord]
 * POST device/add3rd&vendor= {deviceSerial, validateCode, isCamera, accountId, device} → DeviceRecord (extraInfo.seriesNo set); 400 unless accountId is the user's linked account of that vendor (linkUserService); EDC
 * POST group/add {label, desc, type, locationId} → GroupRecord with uuid, elementId (group address from 0xC001, unique per user); EGC
 * POST group/delete {uuid}              → {}; 404 unknown; cascades to its group members; EGD
 * POST group/update {uuid, ...}         → GroupRecord; EGU      GET group/get/{uuid} → GroupRecord      GET group/get → [GroupRecord]
 * POST groupmember/update GroupMemberRecord → GroupMemberRecord, created when no member with that uuid (or groupId+deviceId) exists; EMGU
 * POST groupmember/delete {uuid}        → {}; EMGD             GET groupmember/get/{uuid}             GET groupmember/get
 * POST location/add {label, desc}       → LocationRecord with uuid and extraInfo.bleMesh {uuid, networkKeys:[32hex], appKeys:[32hex]}; ELC
 * POST location/update {uuid, ...}      → LocationRecord; ELU
 * POST location/delete {uuid}           → {}; cascades to its devices, groups, smarts (locId); ELD
 * GET  location/get/{uuid}              → LocationRecord        GET location/get → [LocationRecord]
 * GET  location/meshaddr/{locationId}   → {meshAddr}: next mesh address of the location, above every address its devices use (elementIds, srcAddr)
 * POST smart/add {label, type, subType, ownerId, locId} → SmartEntity with uuid, smid (from 1, unique per user); ESMC
 * POST smart/update {uuid, label}       → SmartEntity; ESMU
 * POST smart/delete {uuid}              → {}; cascades to smart cmds and triggers (smartId) and schedules (ownerId); ESMD
 * GET  smart/get/{uuid}   GET smart/get   GET smart/group/{groupId} → [SmartEntity] with ownerId = groupId
 * POST smartcmd/add   POST smartcmd/update   POST smartcmd/delete {uuid}   GET smartcmd/get/{uuid}   GET smartcmd/get; ESMCC/ESMCU/ESMCD
 * POST smarttrigger/add   POST smarttrigger/update   POST smarttrigger/delete {uuid}   GET smarttrigger/get/{uuid}   GET smarttrigger/get; ESTEC/ESTEU/ESTED
 * GET  smarttrigger/device/{deviceId}   → [SmartTriggerEntity] with devId = deviceId
 * POST schedule/add, POST schedule/update, POST schedule/delete {uuid}, GET schedule/get/{uuid}, GET schedule/get; ESCC/ESCU/ESCD
 *   schedule/add sets locationId: its owner's home (the smart's locId, the device's locationId)
 * GET  linking/get                      → [LinkingRecord]
 * POST linking/add[&linkId=] {service, authCode} → LinkingRecord {uuid, service, linkingInfo:{accessToken}, extraInfo}; the linking linkId is renewed when given; ELIEC/ELIEU
 * POST linking/spotify/sync {linkingId, credentials[, deviceId]} → {success}; stores extraInfo.credentials (and the device's extraInfo.linkingSpotifyId)
 * POST linking/delete {uuid}            → {}; ELIED
 * GET  linking/refreshtoken/{linkingId} → IoTLinkingInfo with a new accessToken; ELIEU
 * GET  irremote/get/{uuid}              → {"<key>": IrDataRecord {uuid, key, ird, userId}} of the user's IR remote
 * GET  irremote/get                     → [IrRemoteRecord] of the user
 * POST irremote/delete {uuid}           → {}; EIRD
 * GET  irremote/getdefault/{mfr}/{type}/{rid} → {"<key>": IrDataRecord} of that library remote; 404 unknown
 * GET  irremote/getinfo/{mfr}/{type}[/{rid}]  → {"<rid>": IrRemoteRecord {uuid, rid, mfr, type, ircs}} of the library (seedIrRemote)
 * GET  productmodel/get&beta=true|false → [ProductModelEntity] (seedProductModel); beta=false leaves out releaseStatus "beta"
 * GET  user/extrainfo/{service}         → {info:{accessToken, accountId, appKey, expireTime}} of the account the user linked (linkUserService), token renewed when expired; 404 none
 * POST share/add {shareId, deviceId, rights} → IoTShareEntity with uuid: the user's device shared with user shareId; 404 no such user or device
 * POST share/delete {uuid} | {shareId}  → {}; that share, or every share with user shareId; 404 none
 * GET  share/get                        → [IoTShareEntity] of the user
 * POST user/check {account}             → {userId} of the account (phone); 404 none
 * POST sharelogin/create {desc, locationId, expireIn, source, userId, extra} → {code} (6 lower-case hex, valid expireIn s;
 *   addDeviceWithShareLogin: with an extra (JSON text {address, groupId}), the device gets label = desc, groupId)
 * POST storage/create/url&option=upload|download {root, pathFile, expireIn (minutes)} → {url, token}: PUT/POST the file to url, GET it back
 * POST /api/v1/client/get-otp {phone}   → {}; issues a 6-digit OTP for the phone (getOtp, also printed). No app headers.
 * POST /api/v1/client/verify-otp {phone, otp_code} → {loginToken} (for auth/token, valid 5 min); 401 wrong OTP. No app headers.
 * POST /api/cloudconfig/getVerLatestName?from=device {path, from} → text http://127.0.0.1:port/<version>/<path>.bin (seedFirmware); 404 unknown path
 * GET  /v1/agentUsers/{appKey}-{locationId} with a homegraph/token bearer → {} and the agent user is gone; 404 if none (agent users come from putUserExtraInfo items of type 1)
 * PUT|POST|GET /storage/{root}/{pathFile}?token= → stores / returns the file of a url from storage/create/url
 * </pre>
 * Broker: MQTT over TLS (key store stubs/broker.p12) on 127.0.0.1; a client's password must be a valid access token or a
 * credential from {@link #issueDeviceCredential()}.
 */
public class StandInCloud {
    public static final String PARTNER_ID = "RG";
    static final String HOST = "127.0.0.1";
    private static final String KEY_STORE = "broker.p12";
    private static final char[] KEY_STORE_PASSWORD = "rogobroker".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    final String appKey;
    final String appSecret;
    final CloudStore store = new CloudStore(this);
    private int httpPort;
    private int mqttPort;
    private HttpServer http;
    private ExecutorService executor;
    private Server broker;
    private String mqttCert;
    private int tokenLifetime = 3600;

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Grant> tokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Map<String, Grant> loginTokens = new HashMap<>();
    private final Map<String, String> sharingCodes = new HashMap<>();
    private final Map<String, Grant> shareLogins = new HashMap<>();
    private final Map<String, JsonObject> shareLoginBodies = new HashMap<>();
    private final Map<String, Grant> homeGraphTokens = new HashMap<>();
    private final Map<String, Grant> storageTokens = new HashMap<>();
    private final Set<String> agentUsers = new HashSet<>();
    private final Set<String> deviceCredentials = ConcurrentHashMap.newKeySet();
    private final Map<String, String> firmware = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    /** An account; users are found by phone. */
    private static final class User {
        final String id = newId();
        final String createdAt = now();
        String countryCode, phone, password, updatedAt = createdAt;
        boolean disabled;
        final JsonObject extraInfo = new JsonObject();
        final Map<String, JsonObject> services = new HashMap<>();
    }

    /** Something a token, code or credential grants to its subject, until it expires. */
    private record Grant(String subject, long expires, String pair) {
        boolean valid() {
            return System.currentTimeMillis() < expires;
        }
    }

    /** An error answer: HTTP status and plain-text message. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: its query and body. */
    static final class Req {
        final Map<String, String> query = new HashMap<>();
        final byte[] body;

        Req(String rawQuery, byte[] body) {
            this.body = body;
            if (rawQuery != null)
                for (String kv : rawQuery.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0)
                        query.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
        }

        JsonElement json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s);
        }

        JsonObject obj() {
            JsonElement e = json();
            if (!e.isJsonObject())
                throw new Fail(400, "JSON object expected");
            return e.getAsJsonObject();
        }

        String fromId() {
            return query.getOrDefault("fromid", "cloud");
        }
    }

    public StandInCloud(int httpPort, int mqttPort, String appKey, String appSecret) {
        this.httpPort = httpPort;
        this.mqttPort = mqttPort;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public StandInCloud start() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = openKeyStore()) {
            ks.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEY_STORE_PASSWORD);
        SslContext ssl = SslContextBuilder.forServer(kmf).build();
        mqttCert = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'})
                .encodeToString(ks.getCertificate(ks.aliases().nextElement()).getEncoded()) + "\n-----END CERTIFICATE-----\n";
        MemoryConfig config = new MemoryConfig(new Properties());
        config.setProperty("host", HOST);
        config.setProperty("port", "disabled");
        config.setProperty("websocket_port", "disabled");
        if (mqttPort == 0)
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
                mqttPort = free.getLocalPort();
            }
        config.setProperty("ssl_port", String.valueOf(mqttPort));
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        config.setProperty("allow_anonymous", "false");
        broker = new Server();
        broker.startServer(config, List.of(), () -> ssl, (clientId, username, password) -> password != null
                && validMqttPassword(new String(password, StandardCharsets.UTF_8)), new PermitAllAuthorizatorPolicy());
        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-cloud");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        httpPort = http.getAddress().getPort();
        return this;
    }

    private static InputStream openKeyStore() throws IOException {
        InputStream in = StandInCloud.class.getResourceAsStream("/" + KEY_STORE);
        return in != null ? in : new FileInputStream(new File("stubs", KEY_STORE));
    }

    public void stop() {
        if (http != null)
            http.stop(0);
        if (executor != null)
            executor.shutdownNow();
        if (broker != null)
            broker.stopServer();
    }

    public int getMqttPort() {
        return mqttPort;
    }

    /** The value for {@code -Drogo.cloud}. */
    public String getUrl() {
        return "http://" + HOST + ":" + httpPort;
    }

    /** The stand-in's certificate (PEM; the broker's TLS one), as the app info carries it; device stand-ins trust it. */
    public String getMqttCert() {
        return mqttCert;
    }

    /** Usage: {@code --port 8080 --mqtt-port 8883 --app-key K --app-secret S [--user countryCode:phone:password]}. */
    public static void main(String[] args) throws Exception {
        Map<String, String> a = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2)
            a.put(args[i], args[i + 1]);
        if (!a.containsKey("--app-key") || !a.containsKey("--app-secret")) {
            System.err.println("usage: --port 8080 --mqtt-port 8883 --app-key K --app-secret S [--user countryCode:phone:password]");
            System.exit(2);
        }
        StandInCloud cloud = new StandInCloud(Integer.parseInt(a.getOrDefault("--port", "8080")),
                Integer.parseInt(a.getOrDefault("--mqtt-port", "8883")), a.get("--app-key"), a.get("--app-secret")).start();
        if (a.containsKey("--user")) {
            String[] u = a.get("--user").split(":", 3);
            cloud.addUser(u[0], u[1], u[2]);
        }
        System.out.println("stand-in cloud: -Drogo.cloud=" + cloud.getUrl() + "  broker: ssl://" + HOST + ":" + cloud.getMqttPort());
        Thread.currentThread().join();
    }

    // ---- Java API for tests and the other stand-ins ----

    /** The verify code auth/forgot last issued for a phone, as the phone would receive it. */
    public synchronized String getVerifyCode(String phone) {
        return verifyCodes.get(phone);
    }

    /** The OTP the partner API last issued for a phone. */
    public synchronized String getOtp(String phone) {
        return otps.get(phone);
    }

    /** Creates an account directly (as if signed up before); returns its user id. */
    public synchronized String addUser(String countryCode, String phone, String password) {
        if (users.containsKey(phone))
            throw new Fail(409, "account exists");
        User u = new User();
        u.countryCode = countryCode;
        u.phone = phone;
        u.password = password;
        users.put(phone, u);
        return u.id;
    }

    /** The user id of the account of a phone, null if none. */
    public synchronized String getUserId(String phone) {
        User u = users.get(phone);
        return u != null ? u.id : null;
    }

    /** A login token for a phone (what verify-otp answers), for auth/token. */
    public synchronized String issueLoginToken(String phone) {
        String t = hex(16);
        loginTokens.put(t, new Grant(phone, System.currentTimeMillis() + 300_000, null));
        return t;
    }

    /** Lifetime in seconds of the access tokens issued from now on (default 3600). */
    public synchronized void setTokenLifetime(int seconds) {
        tokenLifetime = seconds;
    }

    /** Acting as the user signing out on all clients: every access and refresh token of the user is revoked. */
    public synchronized void revokeTokens(String userId) {
        tokens.values().removeIf(t -> t.subject().equals(userId));
        refreshTokens.values().removeIf(t -> t.subject().equals(userId));
    }

    /** A password a device stand-in connects to the broker with (any user name). */
    public synchronized String issueDeviceCredential() {
        String c = hex(16);
        deviceCredentials.add(c);
        return c;
    }

    /** Acting as another client: creates an entity of a kind (device, group, groupmember, location, smart, smartcmd,
     *  smarttrigger, schedule, linking, irremote, share) for a user; events carry fromid "cloud". */
    public synchronized JsonObject addEntity(String userId, String kind, String json) {
        return store.add(userId, kind, JsonParser.parseString(json).getAsJsonObject(), "cloud");
    }

    /** Acting as another client: merges a JSON patch into an entity. */
    public synchronized JsonObject updateEntity(String userId, String kind, String uuid, String jsonPatch) {
        return store.update(userId, kind, uuid, JsonParser.parseString(jsonPatch).getAsJsonObject(), "cloud");
    }

    /** Acting as another client: deletes an entity (with its cascade). */
    public synchronized void deleteEntity(String userId, String kind, String uuid) {
        store.delete(userId, kind, uuid, "cloud");
    }

    /** A copy of an entity as the cloud holds it, null if none. */
    public synchronized JsonObject getEntity(String userId, String kind, String uuid) {
        JsonObject e = store.table(userId, kind).get(uuid);
        return e != null ? e.deepCopy() : null;
    }

    /** How many times a client has read its sync info (sync/get). */
    public synchronized int getSyncReads() {
        return store.syncReads;
    }

    /** Copies of all entities of a kind of a user. */
    public synchronized JsonArray getEntities(String userId, String kind) {
        return store.list(userId, kind).deepCopy();
    }

    /** Acting as another client: sets {@code extraInfo[key]} of a user's info (an ExtraInfoItem); event EUXU. An item of
     *  type 1 (Google Assistant linking of location {@code key}) also makes the HomeGraph agent user {@code <appKey>-<key>}. */
    public synchronized void putUserExtraInfo(String userId, String key, String itemJson) {
        User u = userById(userId);
        JsonObject item = JsonParser.parseString(itemJson).getAsJsonObject();
        u.extraInfo.add(key, item);
        u.updatedAt = now();
        if (item.has("type") && item.get("type").getAsInt() == 1)
            agentUsers.add(appKey + "-" + key);
        publishEvent(u.id, "EUXU", u.id, "cloud");
    }

    /** The user linked an account of a third-party camera cloud (service e.g. "ezviz"): user/extrainfo/{service} answers its accountId and
     *  appKey with the access token the cloud got for it (renewed when expired); device/add3rd adds devices only to that account. */
    public synchronized void linkUserService(String userId, String service, String accountId, String appKey) {
        JsonObject info = new JsonObject();
        info.addProperty("accountId", accountId);
        info.addProperty("appKey", appKey);
        renewServiceToken(info);
        userById(userId).services.put(service, info);
    }

    private static void renewServiceToken(JsonObject info) {
        info.addProperty("accessToken", hex(16));
        info.addProperty("expireTime", System.currentTimeMillis() + 7 * 86400_000L);
    }

    /** Whether HomeGraph still has the agent user {@code <appKey>-<locationId>}. */
    public synchronized boolean hasAgentUser(String agentUserId) {
        return agentUsers.contains(agentUserId);
    }

    /**
     * What a device does with the code of sharelogin/create: adds itself (desc = code) to that user's location; EDC. A
     * share-login with an extra (a Wi-Fi device's setup; a gateway's has none) gives it its desc as label and the
     * extra's groupId as room, when it carries them.
     */
    public synchronized JsonObject addDeviceWithShareLogin(String code, String deviceJson) {
        Grant g = shareLogins.get(code);
        if (g == null || !g.valid())
            throw new Fail(401, "unknown or expired share-login code");
        JsonObject d = JsonParser.parseString(deviceJson).getAsJsonObject();
        JsonObject shareLogin = shareLoginBodies.get(code);
        if (shareLogin.has("extra") && shareLogin.get("extra").isJsonPrimitive()) {
            JsonObject extra = JsonParser.parseString(shareLogin.get("extra").getAsString()).getAsJsonObject();
            if (shareLogin.has("desc"))
                d.add("label", shareLogin.get("desc"));
            if (extra.has("groupId"))
                d.add("groupId", extra.get("groupId"));
        }
        d.addProperty("desc", code);
        d.addProperty("locationId", g.pair());
        return store.add(g.subject(), "device", d, "cloud");
    }

    /** Puts a remote into the IR library (irremote/getdefault, irremote/getinfo): its key codes, key → hex IR data. Returns the remote's uuid. */
    public synchronized String seedIrRemote(int mfr, int type, int rid, Map<Integer, String> codes) {
        return store.seedIrRemote(mfr, type, rid, codes);
    }

    /** Adds or replaces a product model (ProductModelEntity JSON, keyed by modelId); app info's productVersion changes. */
    public synchronized void seedProductModel(String modelJson) {
        store.seedProductModel(JsonParser.parseString(modelJson).getAsJsonObject());
    }

    /** Sets the latest firmware version text for a path {@code <productId>/rev<N>} (getVerLatestName). */
    public synchronized void seedFirmware(String path, String version) {
        firmware.put(path, version);
    }

    /** A file stored through a url from storage/create/url, by {@code <root>/<pathFile>}; null if none. */
    public synchronized byte[] getStoredFile(String path) {
        return files.get(path);
    }

    /** Publishes on the broker (QoS 1, not retained). */
    public void publish(String topic, byte[] payload) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE).retained(false)
                .payload(Unpooled.copiedBuffer(payload)).build(), "standin-cloud");
    }

    /** Drops a client's connection at the broker, as a network outage would; false if it is not connected. */
    public boolean dropMqttClient(String clientId) {
        return broker.disconnectClient(clientId);
    }

    void publishEvent(String userId, String event, String id, String fromId) {
        JsonObject e = new JsonObject();
        e.addProperty("event", event);
        e.addProperty("id", id);
        e.addProperty("fromid", fromId);
        publish(userId + "/" + PARTNER_ID + "/usr/" + appKey + "/evt", e.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            Req r = new Req(ex.getRequestURI().getRawQuery(), ex.getRequestBody().readAllBytes());
            Object res;
            synchronized (this) {
                if (path.startsWith("/api/v1/"))
                    res = api(path.substring(8), r, ex.getRequestHeaders());
                else if (path.equals("/api/cloudconfig/getVerLatestName"))
                    res = firmware(r.obj());
                else if (path.startsWith("/v1/agentUsers/"))
                    res = homeGraph(path.substring(15), ex.getRequestHeaders());
                else if (path.startsWith("/storage/"))
                    res = storage(path.substring(9), ex.getRequestMethod(), r);
                else
                    throw new Fail(404, "no such path " + path);
            }
            if (res instanceof byte[] b) {
                type = "application/octet-stream";
                out = b;
            } else {
                if (res instanceof String)
                    type = "text/plain";
                out = String.valueOf(res).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            type = "text/plain";
            out = String.valueOf(f.getMessage()).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            type = "text/plain";
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object api(String p, Req r, Headers h) {
        switch (p) {
            case "client/get-otp": {
                String phone = str(r.obj(), "phone");
                otps.put(phone, digits());
                System.out.println("stand-in cloud: OTP for " + phone + ": " + otps.get(phone));
                return new JsonObject();
            }
            case "client/verify-otp": {
                JsonObject b = r.obj();
                String phone = str(b, "phone");
                String otp = otps.get(phone);
                if (otp == null || !otp.equals(str(b, "otp_code")))
                    throw new Fail(401, "wrong OTP");
                otps.remove(phone);
                JsonObject o = new JsonObject();
                o.addProperty("loginToken", issueLoginToken(phone));
                return o;
            }
        }
        if (!appKey.equals(h.getFirst("X-App-Key")) || !appSecret.equals(h.getFirst("X-App-Secret")))
            throw new Fail(403, "unknown app key or secret");
        switch (p) {
            case "app/info":
                return appInfo();
            case "auth/signin": {
                JsonObject b = r.obj();
                User u = users.get(str(b, "phone"));
                if (u == null || u.password == null || !u.password.equals(str(b, "password")))
                    throw new Fail(401, "wrong account or password");
                return issueTokens(u);
            }
            case "auth/signup": {
                JsonObject b = r.obj();
                String phone = str(b, "phone");
                if (phone == null || phone.isEmpty())
                    throw new Fail(400, "phone missing");
                if (users.containsKey(phone))
                    throw new Fail(409, "account exists");
                String code = verifyCodes.get(phone);
                if (code == null || !code.equals(str(b, "verifyCode")))
                    throw new Fail(400, "wrong verify code");
                verifyCodes.remove(phone);
                JsonObject o = new JsonObject();
                o.addProperty("userId", addUser(str(b, "countryCode"), phone, str(b, "password")));
                return o;
            }
            case "auth/forgot": {
                String account = str(r.obj(), "account");
                if (account == null || account.isEmpty())
                    throw new Fail(400, "account missing");
                verifyCodes.put(account, digits());
                System.out.println("stand-in cloud: verify code for " + account + ": " + verifyCodes.get(account));
                return new JsonObject();
            }
            case "auth/password": {
                JsonObject b = r.obj();
                String phone = verifyCodes.entrySet().stream().filter(e -> e.getValue().equals(str(b, "code")))
                        .map(Map.Entry::getKey).findFirst().orElseThrow(() -> new Fail(400, "wrong code"));
                User u = users.get(phone);
                if (u == null)
                    throw new Fail(404, "no account for " + phone);
                verifyCodes.remove(phone);
                u.password = str(b, "password");
                return new JsonObject();
            }
            case "auth/refresh": {
                Grant g = refreshTokens.remove(str(r.obj(), "refresh_token"));
                if (g == null)
                    throw new Fail(401, "unknown refresh token");
                tokens.remove(g.pair());
                return issueTokens(userById(g.subject()));
            }
            case "auth/token": {
                Grant g = loginTokens.remove(str(r.obj(), "loginToken"));
                if (g == null || !g.valid())
                    throw new Fail(401, "unknown or expired login token");
                if (!users.containsKey(g.subject()))
                    addUser(null, g.subject(), null);
                return issueTokens(users.get(g.subject()));
            }
            case "auth/sharing": {
                String userId = sharingCodes.get(str(r.obj(), "code"));
                if (userId == null)
                    throw new Fail(401, "unknown sharing code");
                return issueTokens(userById(userId));
            }
        }
        String token = bearer(h);
        Grant g = token != null ? tokens.get(token) : null;
        if (g == null || !g.valid())
            throw new Fail(401, "missing, unknown or expired access token");
        User u = userById(g.subject());
        switch (p) {
            case "auth/signout":
                refreshTokens.remove(tokens.remove(token).pair());
                return new JsonObject();
            case "auth/disable":
                u.disabled = true;
                revokeTokens(u.id);
                return new JsonObject();
            case "auth/sharing/create": {
                String code = hex(4).toUpperCase();
                sharingCodes.put(code, u.id);
                JsonObject o = new JsonObject();
                o.addProperty("code", code);
                return o;
            }
            case "user/info":
                return userInfo(u);
            case "user/check": {
                User c = users.get(str(r.obj(), "account"));
                if (c == null)
                    throw new Fail(404, "no account " + str(r.obj(), "account"));
                JsonObject o = new JsonObject();
                o.addProperty("userId", c.id);
                return o;
            }
            case "share/add":
                userById(str(r.obj(), "shareId"));
                break;
            case "user/extrainfo/remove":
                u.extraInfo.remove(str(r.obj(), "key"));
                u.updatedAt = now();
                publishEvent(u.id, "EUXU", u.id, r.fromId());
                return userInfo(u);
            case "homegraph/token": {
                String t = hex(16);
                homeGraphTokens.put(t, new Grant(u.id, System.currentTimeMillis() + 3600_000, null));
                JsonObject o = new JsonObject();
                o.addProperty("access_token", t);
                o.addProperty("expires_in", 3600);
                o.addProperty("token_type", "Bearer");
                o.addProperty("getTime", System.currentTimeMillis());
                return o;
            }
            case "sharelogin/create": {
                JsonObject b = r.obj();
                String loc = str(b, "locationId");
                if (loc == null || !store.table(u.id, "location").containsKey(loc))
                    throw new Fail(404, "unknown location " + loc);
                String code = hex(3);
                shareLogins.put(code, new Grant(u.id, System.currentTimeMillis() + 1000L * (b.has("expireIn") ? b.get("expireIn").getAsInt() : 100), loc));
                shareLoginBodies.put(code, b);
                JsonObject o = new JsonObject();
                o.addProperty("code", code);
                return o;
            }
            case "storage/create/url": {
                JsonObject b = r.obj();
                String file = str(b, "root") + "/" + str(b, "pathFile");
                String t = hex(16);
                int minutes = b.has("expireIn") ? b.get("expireIn").getAsInt() : 5;
                storageTokens.put(t, new Grant(file, System.currentTimeMillis() + 60_000L * minutes, r.query.getOrDefault("option", "upload")));
                JsonObject o = new JsonObject();
                o.addProperty("url", getUrl() + "/storage/" + file + "?token=" + t);
                o.addProperty("token", t);
                return o;
            }
        }
        if (p.startsWith("user/extrainfo/")) {
            String service = p.substring(15);
            JsonObject info = u.services.get(service);
            if (info == null)
                throw new Fail(404, "no " + service + " account linked");
            if (info.get("expireTime").getAsLong() < System.currentTimeMillis())
                renewServiceToken(info);
            JsonObject o = new JsonObject();
            o.add("info", info.deepCopy());
            return o;
        }
        if (p.equals("device/add3rd")) {
            JsonObject linked = u.services.get(r.query.get("vendor"));
            if (linked == null || !str(linked, "accountId").equals(str(r.obj(), "accountId")))
                throw new Fail(400, "account " + str(r.obj(), "accountId") + " is not the linked " + r.query.get("vendor") + " account");
        }
        return store.handle(u.id, p, r);
    }

    private JsonObject appInfo() {
        JsonObject host = new JsonObject();
        host.addProperty("endpoint", HOST.substring(0, HOST.indexOf('.')));
        host.addProperty("url", HOST.substring(HOST.indexOf('.') + 1));
        host.addProperty("port", mqttPort);
        host.addProperty("mqttCert", mqttCert);
        JsonArray hosts = new JsonArray();
        hosts.add(host);
        JsonObject o = new JsonObject();
        o.addProperty("userId", appKey);
        o.addProperty("authApiKey", "1.0");
        o.addProperty("partnerId", PARTNER_ID);
        o.addProperty("httpsCert", mqttCert);
        o.addProperty("productVersion", store.productVersion);
        o.add("mqttHosts", hosts);
        return o;
    }

    private JsonObject userInfo(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.id);
        o.addProperty("uuid", u.id);
        o.addProperty("countryCode", u.countryCode);
        o.addProperty("phone", u.phone);
        o.addProperty("userMode", 0);
        o.addProperty("endpoint", HOST.substring(0, HOST.indexOf('.')));
        o.addProperty("utc", 0);
        o.add("extraInfo", u.extraInfo.deepCopy());
        o.addProperty("createdAt", u.createdAt);
        o.addProperty("updatedAt", u.updatedAt);
        return o;
    }

    private JsonObject issueTokens(User u) {
        if (u.disabled)
            throw new Fail(403, "account disabled");
        String access = hex(16), refresh = hex(16);
        tokens.put(access, new Grant(u.id, System.currentTimeMillis() + 1000L * tokenLifetime, refresh));
        refreshTokens.put(refresh, new Grant(u.id, Long.MAX_VALUE, access));
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.id);
        o.addProperty("access_token", access);
        o.addProperty("refresh_token", refresh);
        o.addProperty("expires_in", tokenLifetime);
        o.addProperty("token_type", "Bearer");
        return o;
    }

    /** Called on the broker's threads, so it reads concurrent maps only. */
    private boolean validMqttPassword(String password) {
        Grant g = tokens.get(password);
        return g != null && g.valid() || deviceCredentials.contains(password);
    }

    private User userById(String id) {
        return users.values().stream().filter(u -> u.id.equals(id)).findFirst().orElseThrow(() -> new Fail(404, "no user " + id));
    }

    private static String bearer(Headers h) {
        String a = h.getFirst("Authorization");
        return a != null && a.startsWith("Bearer ") ? a.substring(7) : null;
    }

    private Object firmware(JsonObject b) {
        String path = str(b, "path");
        String version = firmware.get(path);
        if (version == null)
            throw new Fail(404, "no firmware for " + path);
        return getUrl() + "/" + version + "/" + path + ".bin";
    }

    /**
     * Any HTTP method that reaches this path deletes the agent user in this stub, unlike Google's
     * HomeGraph, which deletes an agent user only on DELETE /v1/agentUsers/{agentUserId}.
     */
    private Object homeGraph(String agentUserId, Headers h) {
        Grant g = homeGraphTokens.get(bearer(h));
        if (g == null || !g.valid())
            throw new Fail(401, "invalid HomeGraph token");
        if (!agentUsers.remove(agentUserId))
            throw new Fail(404, "no agent user " + agentUserId);
        return new JsonObject();
    }

    private Object storage(String file, String method, Req r) {
        Grant g = storageTokens.get(r.query.get("token"));
        if (g == null || !g.valid() || !g.subject().equals(file))
            throw new Fail(403, "invalid storage token");
        if (method.equals("GET")) {
            byte[] b = files.get(file);
            if (b == null)
                throw new Fail(404, "no file " + file);
            return b;
        }
        if (!method.equals("PUT") && !method.equals("POST") || !g.pair().equals("upload"))
            throw new Fail(403, "download-only token");
        files.put(file, r.body);
        return new JsonObject();
    }

    // ---- helpers ----

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String now() {
        return Instant.now().toString();
    }

    /** A new id: 24 lower-case hex digits (12 bytes: an installed device advertises its 12-byte uuid). */
    static String newId() {
        return hex(12);
    }

    static String hex(int bytes) {
        return ByteUtil.bytesToHex(ByteUtil.randomBytes(bytes));
    }

    private static String digits() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }
}
