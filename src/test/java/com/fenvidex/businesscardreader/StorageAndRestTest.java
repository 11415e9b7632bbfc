package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StorageAndRestTest {

    private BaseBusinessCardReaderApplication app;
    private HttpServer server;
    private final StringBuilder received = new StringBuilder();

    @Before
    public void setUp() {
        app = TestSupport.freshApp();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void databaseHasOneCrmRowPerConfiguredCrm() {
        String[] set = app.getResources().getStringArray(R.array.crm_set_array);
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try (Cursor c = db.rawQuery("select count(*), count(distinct tp) from crm", null)) {
            c.moveToFirst();
            assertEquals(set.length, c.getInt(0));
            assertEquals(set.length, c.getInt(1));
        } finally {
            DBManager.getInstance().closeDatabase();
        }
    }

    // a database of version 2 gets the crm and log tables with every column, then the later steps
    @Test
    public void databaseOfVersionTwoIsUpgraded() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        new DB(app).onUpgrade(db, 2, 14);
        db.rawQuery("select custom_field, pred_custom_value from log", null).close();
        db.close();
    }

    @Test
    public void restClientPostsJsonAndGetsWithParams() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append(' ').append(body).append('\n');
            byte[] out = ("{\"echo\":\"" + exchange.getRequestMethod() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 201 : 200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";

        RestClient post = new RestClient(base + "/contacts");
        post.setJSON(new JSONObject().put("name", "Anna Smith"));
        post.execute(RestClient.POST_JSON_METHOD);
        assertEquals(201, post.getResponseCode());
        assertEquals("POST", new JSONObject(post.getResponse()).getString("echo"));

        RestClient get = new RestClient(base + "/search");
        get.addParam("q", "Anna Smith");
        get.execute(RestClient.GET_METHOD);
        assertEquals(200, get.getResponseCode());

        String log = received.toString();
        assertTrue(log, log.contains("POST /api/contacts {\"name\":\"Anna Smith\"}"));
        assertTrue(log, log.contains("GET /api/search?q=Anna"));
    }
}
