// Stands in for an IP camera on the LAN: ISAPI GET /ISAPI/System/deviceInfo behind HTTP Digest auth (MD5, qop=auth).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A camera with its identity (model, serial number, MAC, firmware) and one account, on 127.0.0.1 at a free port. A
 * request without a valid Digest answer gets 401 with a fresh nonce; the response hash is checked against the account
 * and a nonce this camera issued (RFC 7616: MD5(MD5(user:realm:pass):nonce:nc:cnonce:qop:MD5(method:uri))).
 */
public class IpCamera {
    private static final String REALM = "IP Camera";
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    private final String user, password, model, serialNumber, mac, firmwareVersion;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    public IpCamera(String user, String password, String model, String serialNumber, String mac, String firmwareVersion) {
        this.user = user;
        this.password = password;
        this.model = model;
        this.serialNumber = serialNumber;
        this.mac = mac;
        this.firmwareVersion = firmwareVersion;
    }

    public IpCamera start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(StandInCloud.HOST, 0), 0);
        server.createContext("/ISAPI/System/deviceInfo", this::deviceInfo);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void deviceInfo(HttpExchange x) throws IOException {
        if (!authorized(x)) {
            String nonce = StandInCloud.hex(16);
            nonces.add(nonce);
            x.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce
                    + "\", algorithm=MD5");
            send(x, 401, "text/plain", "Unauthorized");
            return;
        }
        send(x, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DeviceInfo>\n"
                + "<model>" + model + "</model>\n<serialNumber>" + serialNumber + "</serialNumber>\n"
                + "<macAddress>" + mac + "</macAddress>\n<firmwareVersion>" + firmwareVersion + "</firmwareVersion>\n"
                + "</DeviceInfo>\n");
    }

    private boolean authorized(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Digest "))
            return false;
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAM.matcher(h.substring(7));
        while (m.find())
            p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        // Nonces issued by this camera stay valid for its whole run, and nc is not compared with
        // earlier requests, so a repeated Authorization header passes again. The algorithm field
        // is never read.
        if (!user.equals(p.get("username")) || !REALM.equals(p.get("realm")) || !nonces.contains(p.get("nonce"))
                || !"auth".equals(p.get("qop")) || !x.getRequestURI().toString().equals(p.get("uri")))
            return false;
        String ha1 = md5(user + ":" + REALM + ":" + password), ha2 = md5(x.getRequestMethod() + ":" + p.get("uri"));
        return md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2).equals(p.get("response"));
    }

    private static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange x, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(status, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }
}
