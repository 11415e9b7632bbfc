package com.fenvidex.businesscardreader;

import static com.fenvidex.businesscardreader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvidex.businesscardreader.abbyy.ocr4.RecognitionService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.OcrServer;

/**
 * Card recognition from the launcher against the OCR/credit server stand-in (stubs/servers/stubs/OcrServer.java), whose
 * web server gives the app its remote settings (the OCR host, the ABBYY application) when the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecognitionJobTest {

    private static final String EMAIL = "john.smith@gmail.com";
    private static final String ABBYY_ID = "bcr-app";
    private static final String ABBYY_PASSWORD = "bcr-secret";
    private static final String[] CARD = {"John Smith", "Sales Manager", "Acme Widgets Inc",
            "Tel +1 212 555 0100", "john.smith@acme.com", "www.acme.com"};

    private BaseBusinessCardReaderApplication app;
    private OcrServer server;

    @Before
    public void setUp() throws Exception {
        server = OcrServer.start(0, 0, 443, ABBYY_ID, ABBYY_PASSWORD);
        // the device's Google account, added as a user adds it; then the app starts
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(EMAIL, "com.google"));
        app = TestSupport.freshApp();
        MainBaseActivity.introShowed = false;
        MainBaseActivity.bDataFromVcard = false;
        GlobalVariables.needDestroyApk = false;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void firstStartStoresTheServedSettingsAndAPhotographedCardOpensEditScreenWithItsFields() throws Exception {
        server.grantCredits(EMAIL, 1);
        MainBaseCrmActivity main = startMain();
        assertEquals("127.0.0.1:" + server.getPort(), Crm.getPrefsByKey(app, "loc_ip0"));
        JSONObject abbyy = new JSONObject(Crm.getPrefsByKey(app, "part_set1"));
        assertEquals("http://127.0.0.1:" + server.getHttpPort(), abbyy.getString("url"));
        assertEquals(ABBYY_ID, abbyy.getString("id"));
        assertTrue(Crm.getBoolPrefsByKey(app, "abby_access"));
        assertEquals("t103", Crm.getPrefsByKey(app, "pref_halyava"));
        assertEquals(3, Utils.getCountNetworkOfferCredits(app));

        Intent edit = recognise(main);

        assertNotNull("the edit screen was not opened", edit);
        EditBaseCrmActivity screen = Robolectric.buildActivity(EditBaseCrmActivity.class, edit).setup().get();
        assertEquals("John", text(screen, R.id.edFirstName));
        assertEquals("Smith", text(screen, R.id.edLastName));
        assertEquals("12125550100", text(screen, R.id.edWork).replaceAll("[^0-9]", ""));
        assertEquals("john.smith@acme.com", text(screen, R.id.edEmail));
        assertEquals(1, server.usedCredits(EMAIL));
    }

    @Test
    public void userWithoutCreditsGetsNoCreditsMessageAndNoEditScreen() throws Exception {
        MainBaseCrmActivity main = startMain();

        tapCamera(main);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.billing_next_bye_credits_used_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull("no camera, no edit screen", shadowOf(main).getNextStartedActivity());
        assertEquals(0, server.usedCredits(EMAIL));
    }

    @Test
    public void abbyyFallbackReturnsTheCardFields() throws Exception {
        startMain();

        Intent result = TestSupport.recogniseWithAbbyy(app, cardImage(new File(app.getCacheDir(), "card.jpg")));

        assertNull(result.getSerializableExtra(RecognitionService.EXTRA_THROWABLE_PROXY));
        CardData card = new CardData();
        assertTrue(card.setDataFromXML(result.getStringExtra(RecognitionService.EXTRA_RECOGNITION_RESULT)));
        assertEquals("John", card.getField("FirstName", 0));
        assertEquals("john.smith@acme.com", card.getField("Email", 0));
    }

    @Test
    public void testConnectReportsTheServerReachable() throws Exception {
        startMain();
        assertEquals(String.format(app.getString(R.string.scr_test_connect_ok), "127.0.0.1:" + server.getPort()),
                testConnect());
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void testConnectReportsUnreachableWhenNothingListens() throws Exception {
        startMain();
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Crm.savePrefsByKey(app, "loc_ip0", "127.0.0.1:" + closed.getLocalPort());
        closed.close();

        assertEquals(app.getString(R.string.scr_test_connect_fail), testConnect());
    }

    @Test
    public void serverRefusesRecognitionToUserWithoutCredits() throws Exception {
        MainBaseCrmActivity main = startMain();
        List<Object[]> results = new ArrayList<>();
        HashMap<String, String> params = new HashMap<>();
        params.put("code", SocketClientTask.S_HI);
        params.put("language", "English");
        new OCRServerManager(main, params, Uri.fromFile(cardImage(new File(app.getCacheDir(), "card.jpg"))),
                (id, code, response, detail) -> results.add(new Object[]{code, response})).startSocketRequest();

        waitFor(() -> !results.isEmpty());

        assertEquals(SocketClientTask.REQ_RES_FATAL_ERROR, results.get(0)[0]);
        assertEquals(app.getString(R.string.error_enough_credis), results.get(0)[1]);
        assertEquals(0, server.usedCredits(EMAIL));
    }

    @Test
    public void abbyyRefusesAnApplicationWithAWrongPasswordAsUnauthorized() throws Exception {
        startMain();
        Crm.savePrefsByKey(app, "part_set1", new JSONObject(Crm.getPrefsByKey(app, "part_set1")).put("pwd", "wrong").toString());

        Intent result = TestSupport.recogniseWithAbbyy(app, cardImage(new File(app.getCacheDir(), "card.jpg")));

        assertNull(result.getStringExtra(RecognitionService.EXTRA_RECOGNITION_RESULT));
        Exception error = (Exception) result.getSerializableExtra(RecognitionService.EXTRA_THROWABLE_PROXY);
        assertTrue(error.getMessage(), error.getMessage().contains("Unauthorized"));
    }

    // ---------------------------------------------------------------- helpers

    private MainBaseCrmActivity startMain() {
        MainBaseCrmActivity main = TestSupport.launch(app);
        // the common settings (ABBYY's part_set1) come in a download of their own, after sets_ver's; part_set1 is
        // written twice, first its "ocr" part, then the whole common set
        waitFor(() -> Crm.getPrefsByKey(app, "part_set1").contains("\"ocr\""));
        return main;
    }

    /** The first tap takes the device's only Google account; the second asks the server for the balance. */
    private static void tapCamera(MainBaseCrmActivity main) {
        main.captureImageFromCamera(null);
        assertTrue(GoogleHelper.isEmailInitial());
        main.captureImageFromCamera(null);
    }

    /** Opens the camera from the launcher, photographs the card and returns the edit screen's intent (or null). */
    private Intent recognise(MainBaseCrmActivity main) throws Exception {
        ShadowActivity shadow = shadowOf(main);
        tapCamera(main);
        ShadowActivity.IntentForResult[] camera = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (camera[0] = shadow.getNextStartedActivityForResult()) != null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera[0].intent.getAction());

        // the camera app saves the photo through the FileProvider uri it was given
        Uri output = camera[0].intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            drawCard().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ShadowToast.reset();
        shadow.receiveResult(camera[0].intent, Activity.RESULT_OK, null);

        Intent[] edit = new Intent[1];
        waitFor(() -> {
            Intent next = shadow.getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && EditBaseCrmActivity.class.getName().equals(next.getComponent().getClassName())) {
                edit[0] = next;
            }
            return edit[0] != null || ShadowToast.getLatestToast() != null;
        });
        return edit[0];
    }

    private static Bitmap drawCard() {
        Bitmap bitmap = Bitmap.createBitmap(1200, 700, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(56);
        for (int i = 0; i < CARD.length; i++) {
            canvas.drawText(CARD[i], 60, 100 + i * 100, paint);
        }
        return bitmap;
    }

    private static File cardImage(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            drawCard().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private String testConnect() {
        TestConnectActivity test = Robolectric.buildActivity(TestConnectActivity.class).setup().get();
        TextView status = test.findViewById(R.id.testConnectStatus);
        String checking = app.getString(R.string.scr_test_connect_checking);
        waitFor(() -> !status.getText().toString().equals(checking));
        return status.getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
