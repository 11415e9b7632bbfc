package com.fenvidex.businesscardreader;

import static com.fenvidex.businesscardreader.TestSupport.idle;
import static com.fenvidex.businesscardreader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The launcher, the edit screen and the screens around them, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static final String CARD_XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<document xmlns=\"http://ocrsdk.com/schema/recognizedBusinessCard-1.0.xsd\" version=\"1.0\">"
            + "<businessCard imageRotation=\"noRotation\">"
            + "<field type=\"Name\"><value>John Smith</value>"
            + "<fieldComponent type=\"FirstName\"><value>John</value></fieldComponent>"
            + "<fieldComponent type=\"LastName\"><value>Smith</value></fieldComponent></field>"
            + "<field type=\"Company\"><value>Acme Ltd</value></field>"
            + "<field type=\"Job\"><value>Sales Manager</value>"
            + "<fieldComponent type=\"JobPosition\"><value>Sales Manager</value></fieldComponent></field>"
            + "<field type=\"Email\"><value>john.smith@acme.example</value></field>"
            + "<field type=\"Phone\"><value>+1 212 555 0100</value></field>"
            + "</businessCard></document>";

    private static final String VCARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;Jane;;;\r\nFN:Jane Doe\r\n"
            + "ORG:Example Corp\r\nTITLE:CTO\r\nTEL;TYPE=WORK:+44 20 7946 0958\r\n"
            + "EMAIL;TYPE=WORK:jane@example.org\r\nURL:http://example.org\r\nEND:VCARD\r\n";

    private BaseBusinessCardReaderApplication app;

    @Before
    public void setUp() {
        app = TestSupport.freshApp();
        MainBaseActivity.introShowed = false;
        MainBaseActivity.bDataFromVcard = false;
        MainBaseActivity.bVcardDontDestroyApk = true;
        GlobalVariables.needDestroyApk = false;
        FakeContactsProvider.rows.clear();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void launcherOpensAndMovesToIntroOnFirstRun() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainBaseCrmActivity.class.getName(), launch.getComponent().getClassName());

        MainBaseCrmActivity main = Robolectric.buildActivity(MainBaseCrmActivity.class, launch).setup().get();

        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IntroActivity.class.getName(), next.intent.getComponent().getClassName());
    }

    // the app's layouts leave no room for insets: Android 15's enforced edge-to-edge (target API 35) would put them under the bar
    @Test
    public void mainScreenIsDrawnBelowTheActionBar() {
        MainBaseCrmActivity main = startMainAfterIntro();

        int[] flags = new int[2];
        main.findViewById(R.id.flag1).getLocationInWindow(flags);
        assertTrue(flags[1] + " under the bar", flags[1] >= main.getActionBar().getHeight());
    }

    // no banner has been downloaded: its empty, clickable button stays hidden
    @Test
    public void mainScreenShowsNoEmptyBanner() {
        MainBaseCrmActivity main = startMainAfterIntro();

        assertEquals(View.GONE, main.findViewById(R.id.advertising).getVisibility());
    }

    @Test
    public void recognitionResultOpensEditScreenWithTheCardFields() {
        MainBaseCrmActivity main = startMainAfterIntro();

        main.ShowEditActivity(CARD_XML, MainBaseActivity.RecognitionResultType.XML, false, null);

        EditBaseCrmActivity edit = openEditScreen(main);
        assertEquals("John", text(edit, R.id.edFirstName));
        assertEquals("Smith", text(edit, R.id.edLastName));
        assertEquals("Acme Ltd", text(edit, R.id.edCompany));
        assertEquals("Sales Manager", text(edit, R.id.edJobPosition));
        assertEquals("john.smith@acme.example", text(edit, R.id.edEmail));
        assertEquals("12125550100", digits(text(edit, R.id.edWork)));
    }

    @Test
    public void savingPutsTheEditedContactIntoThePhoneBook() {
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.prefs_contact_save_to_contacts_key), true).commit();
        configureCrm();
        MainBaseCrmActivity main = startMainAfterIntro();
        main.ShowEditActivity(VCARD, MainBaseActivity.RecognitionResultType.VCARD, false, null);
        EditBaseCrmActivity edit = openEditScreen(main);

        ((EditText) edit.findViewById(R.id.edLastName)).setText("Smythe");
        edit.findViewById(R.id.btnSave).performClick();
        waitForSending(edit);

        ContentValues name = FakeContactsProvider.row(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        assertNotNull("no name in the phone book", name);
        assertEquals("Jane", name.getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
        assertEquals("Smythe", name.getAsString(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
        ContentValues email = FakeContactsProvider.row(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        assertEquals("jane@example.org", email.getAsString(ContactsContract.CommonDataKinds.Email.DATA));
        // and the local copy for the sync, with the time the card was scanned
        String[] local = DBManager.getSingleRow(null, "select last_name, date_time from contact", 2);
        assertEquals("Smythe", local[0]);
        assertTrue(local[1], System.currentTimeMillis() - Long.parseLong(local[1]) < 60000);
        // the CRM (nothing listens at its address) refused: the error is shown and the card stays open
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
        assertFalse(app.getString(R.string.scr_contact_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void qrCodeOpensEditScreenWithTheVcardFields() throws Exception {
        Crm.savePrefsByKey(app, "free_qr_scan", 1);
        MainBaseCrmActivity main = startMainAfterIntro();

        // the first tap asks for the camera; the user allows it
        main.qrScanClick(null);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(asked.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());

        // the scanner reads the code from a camera preview frame, once its preview surface is created
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
        SurfaceView preview = scanner.findViewById(R.id.scannerPreview);
        shadowOf(preview).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceCreated(preview.getHolder()));
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(300, 300);
        camera.setParameters(parameters);
        shadowOf(camera).invokePreviewCallback(qrFrame(VCARD, 300));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent scanned = shadowOf(scanner).getResultIntent();
        assertEquals("QR_CODE", scanned.getStringExtra("format"));

        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, scanned);

        EditBaseCrmActivity edit = openEditScreen(main);
        assertEquals("Jane", text(edit, R.id.edFirstName));
        assertEquals("Doe", text(edit, R.id.edLastName));
        assertEquals("Example Corp", text(edit, R.id.edCompany));
        assertEquals("jane@example.org", text(edit, R.id.edEmail));
        assertFalse("the vCard was handed on once", MainBaseActivity.bDataFromVcard);
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void crmCustomFieldsAreShownWithTheCardValues() throws Exception {
        // a SugarCRM connection (a CRM with custom fields), added as MultiLogActivity adds one
        int crmId = Integer.parseInt(DBManager.getSingleRow(null, "select _id from crm where tp='sugarcrm'", 1)[0]);
        long logId = DBManager.changeTableLog(-1, crmId, "Sugar", "", "", "", "", "", "", 0, 0, "", "", true);
        assertTrue(CrmData.setCurrentCrm((int) logId));
        Crm.saveCrmAccountInfo(app, "http://127.0.0.1:1/crm", "user@example.com", "secret", "", "", false);
        JSONObject set = new JSONObject("{\"main\":{\"group_name\":\"Main\",\"order\":0,\"data\":["
                + "{\"field\":\"Company\",\"crm_field\":\"account_name\",\"crm_label\":\"Account\",\"type\":\"string\"},"
                + "{\"field\":\"Web\",\"crm_field\":\"website\",\"crm_label\":\"Site\",\"type\":\"string\",\"hide\":true}]}}");
        CrmData.setCustomFieldField(new JSONObject().put("data", new JSONArray().put(set).put(set)).toString(), true);
        MainBaseCrmActivity main = startMainAfterIntro();
        main.ShowEditActivity(CARD_XML, MainBaseActivity.RecognitionResultType.XML, false, null);

        EditBaseCrmActivity edit = openEditScreen(main);

        LinearLayout rows = edit.findViewById(R.id.customFieldsLayout);
        assertEquals(View.VISIBLE, rows.getVisibility());
        List<SettingItemView> fields = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof SettingItemView) {
                fields.add((SettingItemView) rows.getChildAt(i));
            }
        }
        assertEquals("the hidden field is left out", 1, fields.size());
        assertEquals("Acme Ltd", fields.get(0).getEditText());
    }

    @Test
    public void emptyCardIsNotSaved() {
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        configureCrm();
        MainBaseCrmActivity main = startMainAfterIntro();
        main.ShowEditActivity(VCARD, MainBaseActivity.RecognitionResultType.VCARD, false, null);
        EditBaseCrmActivity edit = openEditScreen(main);
        int[] ids = {R.id.edFirstName, R.id.edLastName, R.id.edCompany, R.id.edJobPosition, R.id.edWork, R.id.edEmail, R.id.edWeb};
        for (int id : ids) {
            ((EditText) edit.findViewById(id)).setText("");
        }

        edit.findViewById(R.id.btnSave).performClick();
        idle();

        assertTrue(FakeContactsProvider.rows.isEmpty());
        assertEquals(View.GONE, edit.findViewById(R.id.progressSend).getVisibility());
        assertEquals("0", DBManager.getSingleRow(null, "select count(*) from contact", 1)[0]);
    }

    @Test
    public void vcardFromAnotherAppReturnsToThatAppAfterTheEditScreen() {
        MainBaseActivity.bVcardDontDestroyApk = false;
        MainBaseCrmActivity main = startMainAfterIntro();
        main.ShowEditActivity(VCARD, MainBaseActivity.RecognitionResultType.VCARD, false, null);
        ActivityController<EditBaseCrmActivity> edit = openEditController(main);

        edit.get().findViewById(R.id.btnCancel).performClick();
        edit.pause();

        assertTrue(GlobalVariables.needDestroyApk);
    }

    @Test
    public void unreadableQrResultClosesTheEditScreen() {
        MainBaseCrmActivity main = startMainAfterIntro();
        main.ShowEditActivity("http://example.org", MainBaseActivity.RecognitionResultType.VCARD, false, null);

        EditBaseCrmActivity edit = openEditScreen(main);

        assertTrue(edit.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    // a returning user: the intro is done, the phone has the one Google account the app uses
    private MainBaseCrmActivity startMainAfterIntro() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putBoolean("IntroViewShowed", true).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainBaseCrmActivity.class, launch).setup().visible().get();
    }

    private EditBaseCrmActivity openEditScreen(MainBaseCrmActivity main) {
        return openEditController(main).get();
    }

    private ActivityController<EditBaseCrmActivity> openEditController(MainBaseCrmActivity main) {
        Intent next;
        do {
            next = shadowOf(main).getNextStartedActivity();
            assertNotNull("the edit screen was not started", next);
        } while (!EditBaseCrmActivity.class.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(EditBaseCrmActivity.class, next).setup();
    }

    private void configureCrm() {
        assertTrue(CrmData.setDfaultCurrentCrm());
        Crm.saveCrmAccountInfo(app, "http://127.0.0.1:1/crm", "user@example.com", "secret", "", "", false);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    private static void waitForSending(EditBaseCrmActivity edit) {
        waitFor(() -> edit.findViewById(R.id.progressSend).getVisibility() == View.GONE);
    }

    // an NV21 preview frame of a QR code: its first size*size bytes are the luminance
    private static byte[] qrFrame(String content, int size) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
        byte[] frame = new byte[size * size * 3 / 2];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                frame[y * size + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    /** The phone book: Robolectric has no contacts provider, so the test registers this minimal one. */
    public static class FakeContactsProvider extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();

        static ContentValues row(String mimeType) {
            for (ContentValues values : rows) {
                if (mimeType.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
                    return values;
                }
            }
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE});
            if (uri.getPath().startsWith("/groups")) {
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i).containsKey(ContactsContract.Groups.GROUP_VISIBLE)) {
                        cursor.addRow(new Object[]{i + 1, rows.get(i).getAsString(ContactsContract.Groups.TITLE)});
                    }
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
