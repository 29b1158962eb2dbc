/*
 * Stand-in for the licence server, which is outside code that can't be had here. A small HTTP
 * server on loopback that answers every licence check with a refusing envelope
 * {"success":false,"message":...}; it never answers success, so no licence passes through it.
 * Start it on a port of this machine: java stubs/licence/LicenceServer.java 8090
 * and give the SDK a licence url such as http://127.0.0.1:8090/license/check.
 */
package licence;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = ("{\"success\":false,\"message\":\"licence refused: "
                    + exchange.getRequestURI().getPath() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = start(port);
        System.out.println("licence stand-in refusing every check on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
