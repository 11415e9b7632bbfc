package com.fenvidex.dataenrichment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvidex.businesscardreader.BaseBusinessCardReaderApplication;
import com.fenvidex.businesscardreader.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Job 21: a contact's phone number is looked up at Truecaller (a stand-in on 127.0.0.1, reached by the settings' url). */
@RunWith(RobolectricTestRunner.class)
public class DataEnrichmentJobTest {

    private HttpServer truecaller;

    @After
    public void tearDown() {
        if (truecaller != null) {
            truecaller.stop(0);
        }
    }

    @Test
    public void truecallerAnswerEnrichesTheContact() throws Exception {
        BaseBusinessCardReaderApplication app = TestSupport.freshApp();
        startTruecaller("Bearer tc-token", "US", "2125550100", "{\"data\":[{\"name\":\"John Smith\",\"score\":0.9}]}");
        String settings = new JSONObject().put("auth", "Bearer tc-token")
                .put("url", "http://127.0.0.1:" + truecaller.getAddress().getPort() + "/api/search").toString();
        List<String> results = new ArrayList<>();

        DataEnrichment enrichment = new DataEnrichment(app);
        assertTrue(enrichment.addProvider("truecaller", settings));
        enrichment.launchFindData("{\"phone\":[\"+1 212 555 0100\"]}", new IDataEnrichmentResult() {
            @Override
            public void onResult(int id, String strData) {
                results.add(strData);
            }

            @Override
            public void onError(int id, String strErrorDesc) {
                results.add("error " + strErrorDesc);
            }

            @Override
            public void onDontFind(int id) {
                results.add("not found");
            }
        });
        long end = System.currentTimeMillis() + 20000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(1, results.size());
        JSONObject found = new JSONObject(results.get(0));
        assertEquals("John", found.getJSONArray("firstname").getString(0));
        assertEquals("Smith", found.getJSONArray("lastname").getString(0));
    }

    // Truecaller's search API: GET ?type=4&countryCode=..&q=.. with the Authorization header, {"data":[{"name":..}]}
    private void startTruecaller(String auth, String country, String number, String answer) throws Exception {
        truecaller = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        truecaller.createContext("/api/search", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            boolean ok = auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))
                    && query.contains("type=4") && query.contains("countryCode=" + country) && query.contains("q=" + number);
            byte[] body = (ok ? answer : "{\"status\":40101,\"message\":\"Unauthorized\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ok ? 200 : 401, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        truecaller.start();
    }
}
