package rogo.iot.module.cloudapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;

class IoTApiHandlerTest {

    @Test
    void rogoCloudSendsAnAbsoluteUrlToItsAddressKeepingPathAndQuery() throws Exception {
        // Port 0 picks a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CompletableFuture<String> seen = new CompletableFuture<>();
        server.createContext("/", exchange -> {
            // Records method, path with query, and body so the redirect can be checked.
            seen.complete(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "no user".getBytes(StandardCharsets.UTF_8);
            // A 404 must reach onError with the status and the response text.
            exchange.sendResponseHeaders(404, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // rogo.cloud redirects calls to the local server. The old value is kept so the finally
        // block can restore this JVM-wide property.
        String old = System.setProperty("rogo.cloud", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            CompletableFuture<String> error = new CompletableFuture<>();
            // The base URL is not applied to an absolute URL: only its path and query reach the
            // server.
            new IoTApiHandler("https://openapi.iot-vendor.example/api/v1/").callHttpRequest(new IoTHttpRequest() {
                @Override
                public void onResult(String result) {
                    error.complete("result " + result);
                }

                @Override
                public void onError(int code, String message) {
                    error.complete(code + " " + message);
                }
            }.addUrl("https://partner.iot-vendor.example/api/v1/client/get-otp?x=1").addPostBody("{\"phone\":\"1\"}"));
            assertEquals("404 no user", error.get(5, TimeUnit.SECONDS));
            assertEquals("POST /api/v1/client/get-otp?x=1 {\"phone\":\"1\"}", seen.get(5, TimeUnit.SECONDS));
        } finally {
            if (old == null)
                System.clearProperty("rogo.cloud");
            else
                System.setProperty("rogo.cloud", old);
            server.stop(0);
        }
    }
}
