// A stand-in for Truecaller's search API (https://www.truecaller.com/api/search), which the data-enrichment library
// asks for the name behind a phone number (com.fenvidex.dataenrichment.DataProvider, provider "truecaller"). The real
// service cannot be reached here; this one answers GET /api/search?type=4&countryCode=..&q=.. with the Authorization
// header and the number it was started with by {"data":[{"name":..}]}, anything else by 401. The app reaches it
// through the "url" of the provider's settings.
//
//   java stubs/servers/stubs/TruecallerServer.java <port> <authorization> <country code> <number> <name>
//
// Tests use it in-process (stubs.TruecallerServer): start(0, auth, country, number, name), url(), stop().

package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TruecallerServer {

    private HttpServer server;

    /** Answers name for the number (without its country code) asked with auth; a port of 0 picks a free one. */
    public static TruecallerServer start(int port, String auth, String country, String number, String name) throws IOException {
        TruecallerServer s = new TruecallerServer();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/api/search", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            boolean ok = auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))
                    && query.contains("type=4") && query.contains("countryCode=" + country) && query.contains("q=" + number);
            String answer = ok ? "{\"data\":[{\"name\":\"" + name + "\"}]}" : "{\"status\":40101,\"message\":\"Unauthorized\"}";
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ok ? 200 : 401, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        s.server.start();
        return s;
    }

    /** The "url" of the provider's settings. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/search";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Truecaller stand-in: " + start(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]).url());
    }
}
