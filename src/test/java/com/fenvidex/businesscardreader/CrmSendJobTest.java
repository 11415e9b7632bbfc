package com.fenvidex.businesscardreader;

import static com.fenvidex.businesscardreader.TestSupport.idle;
import static com.fenvidex.businesscardreader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.businesscardreader.recycleswipendrag.RowItem;
import com.fenvidex.businesscardreader.recycleswipendrag.RowListAdapter;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.CrmServer;
import stubs.Https;

/**
 * Sending the edited contact to the CRM, connecting a CRM account and loading the CRM's custom
 * fields, against stubs/servers/stubs/CrmServer.java. Hosts that the app writes into its code reach the stand-in
 * through the hosts file and the certificate of the HTTPS stand-ins (stubs/servers/stubs/Https.java; surefire argLine).
 */
@RunWith(RobolectricTestRunner.class)
public class CrmSendJobTest {

    private static final String USER = "anna@example.org";
    private static final String PWD = "s3cret-key";
    private static final String SHEETS_SCOPE = "oauth2:https://www.googleapis.com/auth/spreadsheets";

    private static final String VCARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;Jane;;;\r\nFN:Jane Doe\r\n"
            + "ORG:Example Corp\r\nTITLE:CTO\r\nTEL;TYPE=WORK:+44 20 7946 0958\r\n"
            + "EMAIL;TYPE=WORK:jane@example.org\r\nURL:http://example.org\r\nEND:VCARD\r\n";

    private static final Map<String, String> CARD = Map.of("F", "Jane", "L", "Doe", "C", "Example Corp", "T", "CTO",
            "P", "+44 20 7946 0958", "E", "jane@example.org", "W", "http://example.org");

    // where each CRM keeps the card: F first name, L last name, C company, T job title, P phone, E e-mail, W web;
    // "path=value", "path~value" (contains), "path>C" (id of a stored organisation named C); "notes." = the last note
    private static final String[][] EXPECTED = {
        {"zohocrm", "leads", "First_Name=F;Last_Name=L;Company=C;Designation=T;Phone=P;Email=E;Website=W"},
        {"zohocrm", "contacts", "First_Name=F;Last_Name=L;Title=T;Phone=P;Email=E"},
        {"bitrix24", "leads", "NAME=F;LAST_NAME=L;COMPANY_TITLE=C;POST=T;PHONE.0.VALUE=P;EMAIL.0.VALUE=E;WEB.0.VALUE=W"},
        // vtiger leads leave out the job position and department (CardData.sendToVtigerCrm)
        {"vtigercrm", "leads", "firstname=F;lastname=L;company=C;phone=P;email=E;website=W"},
        {"sugarcrm", "leads", "first_name=F;last_name=L;account_name=C;title=T;phone_work=P;email1=E;website=W"},
        {"suitecrm", "leads", "first_name=F;last_name=L;account_name=C;title=T;phone_work=P;email1=E;website=W"},
        {"fibrecrm", "leads", "first_name=F;last_name=L;account_name=C;title=T;phone_work=P;email1=E;website=W"},
        {"zurmocrm", "leads", "firstName=F;lastName=L;companyName=C;jobTitle=T;officePhone=P;primaryEmail.emailAddress=E;website=W"},
        {"actcrm", "contacts", "firstName=F;lastName=L;company=C;jobTitle=T;businessPhone=P;emailAddress=E;website=W"},
        {"actpremcrm", "contacts", "firstName=F;lastName=L;company=C;jobTitle=T;businessPhone=P;emailAddress=E;website=W"},
        {"insightlycrm", "leads", "FIRST_NAME=F;LAST_NAME=L;ORGANIZATION_NAME=C;TITLE=T;PHONE_NUMBER=P;EMAIL_ADDRESS=E;WEBSITE_URL=W"},
        {"onepagecrm", "contacts", "first_name=F;last_name=L;company_name=C;job_title=T;phones.0.value=P;emails.0.value=E;urls.0.value=W"},
        {"salesforcecrm", "leads", "FirstName=F;LastName=L;Company=C;Title=T;Phone=P;Email=E;Website=W"},
        {"highrisecrm", "contacts", "first-name=F;last-name=L;company-name=C;title=T;contact-data.phone-numbers.phone-number.number=P;"
                + "contact-data.email-addresses.email-address.address=E;contact-data.web-addresses.web-address.url=W"},
        {"solvecrm", "contacts", "firstname=F;lastname=L;relateditems.add.relatedto.id>C;jobtitle=T;businessphonemain=P;businessemail=E;website=W"},
        {"nimblecrm", "contacts", "first name.0.value=F;last name.0.value=L;parent company.0.value=C;title.0.value=T;phone.0.value=P;"
                + "email.0.value=E;URL.0.value=W"},
        {"megaplancrm", "contacts", "firstName=F;lastName=L;company.id>C;position=T;contactInfo.0.value=P;contactInfo.1.value=E;contactInfo.2.value=W"},
        {"msdynamicscrm", "leads", "FirstName=F;LastName=L;CompanyName=C;JobTitle=T;Telephone1=P;EMailAddress1=E;WebSiteUrl=W"},
        {"basecrm", "leads", "first_name=F;last_name=L;organization_name=C;title=T;phone=P;email=E;website=W"},
        {"apptivocrm", "leads", "firstName=F;lastName=L;companyName=C;jobTitle=T;phoneNumbers.0.phoneNumber=P;emailAddresses.0.emailAddress=E;website=W"},
        // SalesforceIQ and Pipedrive (without a "BCR Note" field) have no place for the web address
        {"salesforceiqcrm", "contacts", "properties.name.0.value=F L;properties.experience.0.metadata.company_name=C;"
                + "properties.experience.0.metadata.job_title=T;properties.phone.0.value=P;properties.email.0.value=E"},
        {"hubspotcrm", "contacts", "firstname=F;lastname=L;company=C;jobtitle=T;phone=P;email=E;website=W"},
        {"pipedrivecrm", "contacts", "name=F L;org_id>C;phone.0.value=P;email.0.value=E"},
        {"prosperworkscrm", "leads", "name=F L;company_name=C;title=T;phone_numbers.0.number=P;email.email=E;websites.0.url=W"},
        {"orocrm", "leads", "firstName=F;lastName=L;companyName=C;jobTitle=T;phoneNumber=P;email=E;website=W"},
        {"freshsalescrm", "leads", "first_name=F;last_name=L;company.name=C;job_title=T;work_number=P;email=E;notes.description~W"},
        {"amocrm", "contacts", "name=L F;company_name=C;custom_fields.0.values.0.value=T;custom_fields.1.values.0.value=E;custom_fields.2.values.0.value=P"},
        {"workbookscrm", "contacts", "person_first_name=F;person_last_name=L;employer_link>C;person_job_title=T;main_location.telephone=P;"
                + "main_location.email=E;website=W"},
        {"capsulecrm", "contacts", "firstName=F;lastName=L;organisation.name=C;jobTitle=T;phoneNumbers.0.number=P;emailAddresses.0.address=E;websites.0.address=W"},
        {"pipelinedealscrm", "contacts", "first_name=F;last_name=L;company_name=C;position=T;phone=P;email=E;website=W"},
        // bpm'online leads keep the name in Contact and the phone in Notes
        {"bpmonline", "leads", "Contact=F L;Account=C;QualifiedAccountId>C;FullJobTitle=T;Notes~P;Email=E;Website=W"},
        {"infusioncrm", "contacts", "FirstName=F;LastName=L;CompanyID>C;JobTitle=T;Phone1=P;Email=E;Website=W"},
        {"salesflarecrm", "contacts", "firstname=F;lastname=L;position.organisation=C;position.role=T;phone_number=P;email=E;social_profiles.0.url=W"},
        {"closeiocrm", "leads", "name=C;contacts.0.name~F L;contacts.0.title=T;contacts.0.phones.0.phone=P;contacts.0.emails.0.email=E;contacts.0.urls.0.url=W"},
        // Google Sheets: the card's row of the new sheet BCR, after its header row
        {"googlesheet", "rows", "values.0=F;values.2=L;values.8=C;values.7=T;values.3=P;values.10=E;values.9=W"},
    };

    private BaseBusinessCardReaderApplication app;
    private CrmServer server;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        // HTTPS on 443: the app's hard-coded https URLs have no port
        server = CrmServer.start(0, 443, USER, PWD, Https.DIR);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void editScreenSendsTheContactToEveryCrm() {
        googleAccount(PWD);
        EditBaseCrmActivity edit = openEditScreen();
        List<String> problems = new ArrayList<>();
        for (String[] crm : EXPECTED) {
            String type = crm[0];
            connect(type, USER, PWD, "leads".equals(crm[1]));
            String key = login(type, USER, PWD);
            if (key.isEmpty()) {
                problems.add(type + ": connection test failed: " + ErrorLog.get());
                continue;
            }
            ErrorLog.Clear();
            boolean sent;
            try {
                sent = edit.sendToCrm();
            } catch (Throwable t) { // an Error escapes the app's catch (Exception) blocks
                problems.add(type + ": send threw " + t);
                continue;
            }
            if (!sent) {
                problems.add(type + ": send failed: " + ErrorLog.get());
                continue;
            }
            List<Map<String, Object>> stored = server.stored(type, crm[1]);
            if (type.equals("googlesheet") && !stored.isEmpty()) stored = stored.subList(1, stored.size()); // the header row
            if (stored.size() != 1) {
                problems.add(type + ": " + stored.size() + " " + crm[1] + " stored: " + server.storedJson());
                continue;
            }
            for (String field : crm[2].split(";")) {
                String problem = check(type, stored.get(0), field);
                if (problem != null) problems.add(type + ": " + problem);
            }
        }
        assertTrue(String.join("\n", problems), problems.isEmpty());
        // the counter that the logs, the OCR server requests and the billing read; with several connections logged in
        // (multi mode) a send is not counted (CardData.saveResSendToCrm): only the first CRM's
        assertEquals(1, Crm.getIntPrefsByKey(app, "countsuccsaved"));
    }

    @Test
    public void testConnectionLogsInAndLoadsTheCustomFields() {
        connect("vtigercrm", "", "", true);
        CrmPreferencesActivity prefs = openCrmPreferences(server.url("vtigercrm"), USER, PWD);

        prefs.findViewById(R.id.TestConnectionBtn).performClick();
        waitFor(prefs::isFinishing);

        assertEquals(app.getString(R.string.prefs_crm_test_success_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(Crm.getCrmKey(app).isEmpty());
        assertEquals(server.url("vtigercrm"), Crm.getCrmUrl(app));
        // vtiger supports custom fields: the connection loads them (cf_ fields only) into files/fields.xml
        String fields = readFile(new File(app.getFilesDir(), "fields.xml"));
        assertTrue(fields, fields.contains("cf_851") && !fields.contains("\"firstname\""));
    }

    @Test
    public void oauthLoginOnTheCrmScreenLogsTheConnectionInForItsSaveAndTheSend() {
        connect("zohocrm", "", "", true);
        ActivityController<CrmPreferencesActivity> screen = Robolectric.buildActivity(CrmPreferencesActivity.class).setup();
        CrmPreferencesActivity prefs = screen.get();

        prefs.findViewById(R.id.oauthActivateBtn).performClick();
        screen.pause();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OauthWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("zohocrm", next.getStringExtra("tpCRM"));

        OauthWebViewActivity oauth = Robolectric.buildActivity(OauthWebViewActivity.class, next).setup().get();
        WebView page = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
        String state = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("state");
        // the CRM's log-in page sends the browser back with the code (the stand-in takes the user's secret as the code)
        String redirect = OauthWebViewActivity.REDIRECT_URI + "?code=" + PWD + "&state=" + state;
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
        waitFor(oauth::isFinishing);

        assertEquals(app.getString(R.string.intro_crm_connected_success_msg), ShadowToast.getTextOfLatestToast());
        assertNotEquals(PWD, Crm.getCrmSecurityKey(app));
        assertTrue("no check mark in the connection list", CrmData.isLoggedCurrentCrm());

        // back on the CRM screen: contacts, not leads, and Save closes it without a new login
        screen.resume();
        prefs.findViewById(R.id.rbContact).performClick();
        prefs.findViewById(R.id.SaveBtn).performClick();
        assertTrue(prefs.isFinishing());
        assertEquals("a login was started", View.GONE, prefs.findViewById(R.id.waitProgressBar).getVisibility());
        assertFalse(Crm.isLeadNeedSave(app));

        // the access token is one the stand-in issued: the card is sent with it
        EditBaseCrmActivity edit = openEditScreen();
        assertEquals(app.getString(R.string.scr_contact_saved), save(edit));
        assertEquals(1, server.stored("zohocrm", "contacts").size());
    }

    @Test
    public void afterARestartTheEditScreenSendsToTheLoggedConnection() {
        connect("vtigercrm", USER, PWD, true);
        assertFalse(login("vtigercrm", USER, PWD).isEmpty());

        app = TestSupport.freshApp(); // the app is started again
        EditBaseCrmActivity edit = openEditScreen();

        assertEquals(app.getString(R.string.scr_contact_saved), save(edit));
        assertEquals(1, server.stored("vtigercrm", "leads").size());
    }

    @Test
    public void customFieldSetScreenListsTheFieldsOfTheCrm() {
        CustomFieldSetActivity screen = openCustomFieldSet();
        String fields = screen.getIntent().getStringExtra("allfieldsja");
        for (String key : new String[] {"name", "email", "phone", "org_id"}) {
            assertTrue(key + " not in " + fields, fields.contains("\"crm_field\":\"" + key + "\""));
        }
        idle();

        // each row: the card field and the Pipedrive field (label from the stand-in) it goes to
        List<String> shown = texts(screen.findViewById(R.id.recyclerview_user_list));
        int row = shown.indexOf(app.getString(R.string.FirstName));
        assertTrue(shown.toString(), row >= 0);
        assertEquals("Name", shown.get(row + 1));

        // saved, the mapping sends what is typed on the edit screen when Save is pressed
        screen.findViewById(R.id.button_save).performClick();
        EditBaseCrmActivity edit = openEditScreen();
        ((EditText) edit.findViewById(R.id.edEmail)).setText("jane.doe@example.net");
        save(edit);
        assertEquals("jane.doe@example.net", server.stored("pipedrivecrm", "contacts").get(0).get("email"));
    }

    @Test
    public void addedCustomFieldRowIsInsertedAtTheEndOfTheList() {
        CustomFieldSetActivity screen = openCustomFieldSet();
        RecyclerView.Adapter<?> rows = ((RecyclerView) screen.findViewById(R.id.recyclerview_user_list)).getAdapter();
        List<Integer> inserted = new ArrayList<>();
        rows.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });

        screen.findViewById(R.id.addItemTextView).performClick();

        // the list is told where the new row is: the last position, not past the end
        assertEquals(List.of(rows.getItemCount() - 1), inserted);

        // the new row is still empty: neither Save nor Back closes the screen and drops the edits unasked
        screen.findViewById(R.id.button_save).performClick();
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void customFieldRowsKeepWhatTheUserChoseAndTyped() {
        CustomFieldSetActivity screen = openCustomFieldSet();
        RecyclerView list = screen.findViewById(R.id.recyclerview_user_list);
        idle();

        // a row dragged below its neighbour takes what is then typed into it
        ((RowListAdapter) list.getAdapter()).onViewMoved(1, 2);
        idle();
        ((EditText) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.field_in_program)).setText("Given name");
        assertEquals("Middle name", ((RowItem) screen.itemsList.get(1)).getOcrLabel());
        assertEquals("Given name", ((RowItem) screen.itemsList.get(2)).getOcrLabel());

        // a label cut short and then typed back as it was is kept whole
        EditText middle = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.field_in_program);
        middle.setText("Middle nam");
        middle.setText("Middle name");
        assertEquals("Middle name", ((RowItem) screen.itemsList.get(1)).getOcrLabel());

        // OK without tapping a choice keeps the row's field (Phone, not the list's first) and its default value
        list.scrollToPosition(5);
        idle();
        View work = list.findViewHolderForAdapterPosition(5).itemView;
        ((EditText) work.findViewById(R.id.defaultValue)).setText("+1 555 0100");
        work.findViewById(R.id.crmField).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        RowItem workRow = (RowItem) screen.itemsList.get(5);
        assertEquals("Phone", workRow.getCrmLabel());
        assertEquals("+1 555 0100", workRow.getDefaultValue());
    }

    @Test
    public void wrongCredentialsFailTheConnectionAndTheSendWithTheErrorAndStoreNothing() {
        EditBaseCrmActivity edit = openEditScreen();
        List<String> problems = new ArrayList<>();
        for (String[] crm : EXPECTED) {
            String type = crm[0];
            connect(type, USER, "wrong-key", "leads".equals(crm[1]));
            if (!login(type, USER, "wrong-key").isEmpty() || !ErrorLog.isError()) {
                problems.add(type + ": connection test did not fail with an error");
            }
            String toast = save(edit);
            String error = ErrorLog.isError() ? ErrorLog.get() : app.getString(R.string.scr_send_failed);
            if (!error.equals(toast)) problems.add(type + ": shown '" + toast + "' instead of the error '" + error + "'");
            if (!server.storedJson().equals("{}")) problems.add(type + ": stored " + server.storedJson());
        }
        assertTrue(String.join("\n", problems), problems.isEmpty());
    }

    @Test
    public void googleAccountWithoutATokenFailsTheSendWithTheAuthorizationErrorAndStoresNothing() throws Exception {
        googleAccount(null);
        // the manifest's Play services version meta-data, which Play services checks on a phone
        assertEquals(GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE, app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("com.google.android.gms.version"));
        EditBaseCrmActivity edit = openEditScreen();
        connect("googlesheet", USER, PWD, false);

        assertEquals(app.getString(R.string.g_sheet_auth_error), save(edit));
        assertEquals("{}", server.storedJson());
    }

    @Test
    public void failedTestConnectionShowsTheCrmsError() {
        connect("vtigercrm", "", "", true);
        CrmPreferencesActivity prefs = openCrmPreferences(server.url("vtigercrm"), USER, "wrong-key");

        prefs.findViewById(R.id.TestConnectionBtn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.prefs_crm_test_error_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(details, details.contains("INVALID_AUTH_TOKEN"));
        assertFalse(prefs.isFinishing());
        assertTrue(Crm.getCrmKey(app).isEmpty());
    }

    @Test
    public void saveOnTheCrmScreenClosedByItsTestConnectionStartsNoLogin() {
        connect("vtigercrm", "", "", true);
        CrmPreferencesActivity prefs = openCrmPreferences(server.url("vtigercrm"), USER, PWD);
        prefs.findViewById(R.id.TestConnectionBtn).performClick();
        waitFor(prefs::isFinishing);

        ((EditText) prefs.findViewById(R.id.crmPassword)).setText("other-key");
        prefs.findViewById(R.id.SaveBtn).performClick();

        // the screen only finishes: no new connection task (its progress bar) is started
        assertEquals("a login was started", View.GONE, prefs.findViewById(R.id.waitProgressBar).getVisibility());
    }

    @Test
    public void contactModeLinksTheContactToOneStoredOrganisation() {
        EditBaseCrmActivity edit = openEditScreen();
        connect("basecrm", USER, PWD, false);

        assertTrue(edit.sendToCrm());
        assertTrue(edit.sendToCrm());

        assertEquals(0, server.stored("basecrm", "leads").size());
        List<Map<String, Object>> contacts = server.stored("basecrm", "contacts");
        List<Map<String, Object>> organisations = server.stored("basecrm", "organisations");
        assertEquals(2, contacts.size());
        assertEquals(1, organisations.size());
        assertEquals("Example Corp", organisations.get(0).get("name"));
        for (Map<String, Object> contact : contacts) {
            assertEquals(organisations.get(0).get("id"), contact.get("contact_id"));
            assertEquals("Jane", contact.get("first_name"));
        }
    }

    @Test
    public void expiredTokenIsRenewedWithThePasswordAndTheSendRepeated() {
        EditBaseCrmActivity edit = openEditScreen();
        connect("basecrm", USER, PWD, true);
        Crm.saveCrmAccountInfo(app, "", "", "", "expired-token", "", false);

        assertTrue(edit.sendToCrm());

        assertEquals(1, server.stored("basecrm", "leads").size());
        assertNotEquals("expired-token", Crm.getCrmKey(app));
    }

    // ---------------------------------------------------------------- helpers

    /** A connection of the given CRM as MultiLogActivity adds it, with the user's entries as the CRM screen saves them. */
    private void connect(String type, String user, String pwd, boolean lead) {
        String[] row = DBManager.getSingleRow(null, "select _id, name from crm where tp = '" + type + "'", 2);
        assertNotNull(type, row);
        long id = DBManager.changeTableLog(-1, Integer.parseInt(row[0]), row[1], "", "", "", "", "", "", lead ? 1 : 0, 0, "", "", true);
        assertTrue(CrmData.setCurrentCrm((int) id));
        String[] e = entries(type, user, pwd);
        Crm.saveCrmAccountInfo(app, e[0], e[1], e[2], "", e[3], false);
        Crm.saveIsLeadNeedSave(app, lead);
        ErrorLog.Clear();
    }

    /** The device's Google account (AccountManager) with its Google Sheets token, if any; the app started again finds it. */
    private void googleAccount(String token) {
        Account account = new Account(USER, "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        if (token != null) AccountManager.get(app).setAuthToken(account, SHEETS_SCOPE, token);
        app = TestSupport.freshApp();
    }

    /** The connection test of the CRM screen (ConnectCrmTask): Crm.crmLogin with the entries, then the entries saved. */
    private String login(String type, String user, String pwd) {
        String[] e = entries(type, user, pwd);
        ErrorLog.Clear();
        String key;
        try {
            key = Crm.crmLogin(app, type, e[1], e[2], e[0], e[3], 40, true);
        } catch (Exception ex) {
            throw new AssertionError(type, ex);
        }
        Crm.saveCrmAccountInfo(app, e[0], e[1], e[2], "", e[3], false);
        return key;
    }

    /** What a user enters for the CRM: {url, user, password, security key}. */
    private String[] entries(String type, String user, String pwd) {
        switch (type) {
            case "bitrix24": // the webhook URL is the password
                return new String[] {"", "", server.url(type) + "/rest/1/" + pwd + "/", ""};
            case "vtigercrm": case "sugarcrm": case "suitecrm": case "fibrecrm": case "zurmocrm": case "megaplancrm":
            case "highrisecrm": case "orocrm": case "freshsalescrm": case "msdynamicscrm": case "bpmonline":
                return new String[] {server.url(type), user, pwd, ""};
            case "actpremcrm": // the security key is the database name
                return new String[] {server.url(type), user, pwd, "db1"};
            case "nimblecrm": case "capsulecrm": case "amocrm": case "infusioncrm": // OAuth: access token = security key
                return new String[] {"", user, pwd, pwd};
            case "googlesheet": // the spreadsheet's URL; the token is the Google account's
                return new String[] {"https://docs.google.com/spreadsheets/d/1BxiMVs0XRA5nFMdKvBdBZjgmUUqptlbs74OgvE2upms/edit", user, pwd, ""};
            default: // the real API host of the crm table's def_url, mapped to the stand-in
                return new String[] {"", user, pwd, ""};
        }
    }

    private EditBaseCrmActivity openEditScreen() {
        Intent intent = new Intent(app, EditBaseCrmActivity.class);
        intent.putExtra(EditBaseActivity.EXTRA_RESULT, VCARD);
        intent.putExtra(EditBaseActivity.EXTRA_RESULT_TYPE, MainBaseActivity.RecognitionResultType.VCARD.name());
        EditBaseCrmActivity edit = Robolectric.buildActivity(EditBaseCrmActivity.class, intent).setup().get();
        assertEquals("Jane", ((EditText) edit.findViewById(R.id.edFirstName)).getText().toString());
        return edit;
    }

    /** Save on the edit screen; the message the user is shown when the send ends. */
    private static String save(EditBaseCrmActivity edit) {
        edit.findViewById(R.id.btnSave).performClick();
        waitFor(() -> edit.findViewById(R.id.progressSend).getVisibility() == View.GONE);
        return ShadowToast.getTextOfLatestToast();
    }

    private CustomFieldSetActivity openCustomFieldSet() {
        connect("pipedrivecrm", USER, PWD, false);
        assertFalse(login("pipedrivecrm", USER, PWD).isEmpty());
        CrmPreferencesActivity prefs = openCrmPreferences("", USER, PWD);
        prefs.findViewById(R.id.setCustomBtn).performClick();
        Intent next = waitForStartedActivity(prefs, CustomFieldSetActivity.class);
        return Robolectric.buildActivity(CustomFieldSetActivity.class, next).setup().visible().get();
    }

    private CrmPreferencesActivity openCrmPreferences(String url, String user, String pwd) {
        CrmPreferencesActivity prefs = Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get();
        ((EditText) prefs.findViewById(R.id.crmUrl)).setText(url);
        ((EditText) prefs.findViewById(R.id.crmUserName)).setText(user);
        ((EditText) prefs.findViewById(R.id.crmPassword)).setText(pwd);
        return prefs;
    }

    private String check(String type, Map<String, Object> record, String field) {
        String[] parts = field.split("(?=[=~>])", 2);
        String path = parts[0];
        char op = parts[1].charAt(0);
        StringBuilder sb = new StringBuilder();
        for (String token : parts[1].substring(1).split(" ")) {
            sb.append(sb.length() > 0 ? " " : "").append(CARD.get(token));
        }
        String want = sb.toString();
        Object got = path.startsWith("notes.") ? at(last(server.stored(type, "notes")), path.substring(6)) : at(record, path);
        String value = got == null ? null : String.valueOf(got);
        boolean ok;
        if (op == '>') {
            ok = false;
            for (Map<String, Object> org : server.stored(type, "organisations")) {
                ok |= org.containsValue(want) && (String.valueOf(org.get("id")).equals(value) || org.containsValue(value));
            }
        } else if (op == '~') {
            ok = value != null && value.contains(want);
        } else {
            ok = value != null && (want.startsWith("+") ? value.replaceAll("\\D", "").equals(want.replaceAll("\\D", "")) : value.equals(want));
        }
        return ok ? null : path + " is " + value + ", expected " + parts[1].charAt(0) + want + " in " + record;
    }

    private static Map<String, Object> last(List<Map<String, Object>> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private static Object at(Object o, String path) {
        for (String key : path.split("\\.")) {
            if (o instanceof Map) o = ((Map<?, ?>) o).get(key);
            else if (o instanceof List && key.matches("\\d+") && Integer.parseInt(key) < ((List<?>) o).size()) o = ((List<?>) o).get(Integer.parseInt(key));
            else return null;
        }
        return o;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static String readFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(file + " not written", e);
        }
    }

    private static Intent waitForStartedActivity(android.app.Activity from, Class<?> cls) {
        Intent[] found = {null};
        waitFor(() -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }
}
