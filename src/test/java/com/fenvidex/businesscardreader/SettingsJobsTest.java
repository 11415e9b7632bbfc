package com.fenvidex.businesscardreader;

import static com.fenvidex.businesscardreader.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** CRM connections, settings, about screen and my own vCard, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private BaseBusinessCardReaderApplication app;

    @Before
    public void setUp() {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("user@example.com", "com.google"));
        app = TestSupport.freshApp();
    }

    @Test
    public void multiLogAddsRenamesAndDeletesACrmConnection() {
        MultiLogActivity screen = Robolectric.buildActivity(MultiLogActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        int before = list.getAdapter().getCount();

        // add: the "+" opens the CRM choice, the second CRM is picked
        screen.findViewById(R.id.addCRM).performClick();
        AlertDialog add = latestDialog();
        RadioGroup crms = add.findViewById(R.id.rg_acc);
        RadioButton picked = (RadioButton) crms.getChildAt(1);
        picked.performClick();
        String crmName = picked.getText().toString();
        add.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();

        String[] row = DBManager.getSingleRow(null, "select _id, nameConn, crm_id from log order by _id desc", 3);
        assertEquals(crmName, row[1]);
        assertEquals(crmName, DBManager.getSingleRow(null, "select name from crm where _id = " + row[2], 1)[0]);
        assertEquals(before + 1, list.getAdapter().getCount());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(IntroActivity2Crm.class.getName(), next.getComponent().getClassName());
        assertEquals(Integer.parseInt(row[0]), next.getIntExtra("connect_id", -1));

        // rename
        int idx = position(list, crmName);
        rowView(list, idx).findViewById(R.id.edit_crmname).performClick();
        AlertDialog rename = latestDialog();
        ((EditText) findFirst(rename.getWindow().getDecorView(), EditText.class)).setText("Office CRM");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Office CRM", DBManager.getSingleRow(null, "select nameConn from log where _id = " + row[0], 1)[0]);
        assertEquals("Office CRM", ((TextView) rowView(list, idx).findViewById(R.id.crm_name)).getText().toString());

        // delete
        rowView(list, idx).findViewById(R.id.drop_crm).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(DBManager.getSingleRow(null, "select _id from log where _id = " + row[0], 1));
        assertEquals(before, list.getAdapter().getCount());
    }

    // the language flags of the main screen open the language choice of the settings
    @Test
    public void recognitionLanguagesChosenInSettingsAreStored() {
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putBoolean("IntroViewShowed", true).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainBaseCrmActivity main = Robolectric.buildActivity(MainBaseCrmActivity.class, launch).setup().get();
        main.languageFlagClick(null);
        Intent settingsIntent = nextStarted(main, PreferencesActivity.class);

        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, settingsIntent).setup().get();
        AlertDialog languages = latestDialog();
        ListView items = languages.getListView();
        items.performItemClick(null, 1, items.getItemIdAtPosition(1));   // German, besides the default English
        languages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        String key = app.getString(R.string.key_recognition_languages_bcr);
        assertEquals("English,German", PreferenceManager.getDefaultSharedPreferences(app).getString(key, ""));
        assertTrue("the settings close after the language choice", settings.isFinishing());
    }

    // contacts account and personal-data consent
    @Test
    public void contactsAccountAndGdprConsentChosenInSettingsAreStored() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        clickPreference(settings, R.string.prefs_contact_account_key);
        AlertDialog accounts = latestDialog();
        ListView items = accounts.getListView();
        assertEquals("user@example.com", items.getAdapter().getItem(1).toString());
        items.performItemClick(null, 1, items.getItemIdAtPosition(1));
        idle();
        assertEquals("user@example.com", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.prefs_contact_account_key), null));

        clickPreference(settings, R.string.prefs_gdpr_key);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, Crm.getIntPrefsByKey(app, "gdprey"));
    }

    @Test
    public void aboutLinksOpenTheBrowser() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        viewWithText(about, app.getString(R.string.lbl_faq)).performClick();
        Intent faq = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(app.getString(R.string.about_faq_url), faq.getDataString());

        viewWithText(about, app.getString(R.string.Twitter)).performClick();
        assertEquals("https://twitter.com/example_vendor", shadowOf(about).getNextStartedActivity().getDataString());
    }

    // settings -> my vCard -> saved into the vcf_* prefs and shown again next time
    @Test
    public void myVcardIsSavedIntoPrefsAndShownAgain() {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        clickPreference(settings, R.string.prefs_vcf_setting_key);
        Intent vcardIntent = nextStarted(settings, VcardDataActivity.class);

        VcardDataActivity vcard = Robolectric.buildActivity(VcardDataActivity.class, vcardIntent).setup().get();
        assertEquals("user@example.com", text(vcard, R.id.Email));
        viewWithText(vcard, app.getString(R.string.lbl_from_google)).performClick();
        ((EditText) vcard.findViewById(R.id.FirstName)).setText("Anna");
        ((EditText) vcard.findViewById(R.id.LastName)).setText("Berg");
        ((EditText) vcard.findViewById(R.id.Company)).setText("Nordic AB");
        ((EditText) vcard.findViewById(R.id.Mobile)).setText("+46 70 123 45 67");
        viewWithText(vcard, app.getString(R.string.Save)).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(vcard).getResultCode());
        assertTrue(vcard.isFinishing());
        assertEquals("Anna", Crm.getPrefsByKey(app, "vcf_fn"));
        assertEquals("Berg", Crm.getPrefsByKey(app, "vcf_ln"));
        assertEquals("Nordic AB", Crm.getPrefsByKey(app, "vcf_comp"));
        assertEquals("+46 70 123 45 67", Crm.getPrefsByKey(app, "vcf_ph_m"));
        assertEquals("user@example.com", Crm.getPrefsByKey(app, "vcf_email"));
        assertTrue(Crm.getBoolPrefsByKey(app, "vcf_data_saved"));

        VcardDataActivity again = Robolectric.buildActivity(VcardDataActivity.class, vcardIntent).setup().get();
        assertEquals("Anna", text(again, R.id.FirstName));
        assertEquals("Nordic AB", text(again, R.id.Company));
    }

    // ---------------------------------------------------------------- helpers

    private static AlertDialog latestDialog() {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static Intent nextStarted(Activity from, Class<? extends Activity> cls) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
            assertNotNull(cls.getSimpleName() + " was not started", next);
        } while (next.getComponent() == null || !cls.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    // a tap on the settings row of that key
    private static void clickPreference(PreferenceActivity screen, int keyId) {
        String key = screen.getString(keyId);
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        fail("no setting " + key);
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((GlobalVariables.CrmInfo) list.getAdapter().getItem(i)).nameConn)) {
                return i;
            }
        }
        throw new AssertionError("no connection " + name);
    }

    private static View rowView(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static View viewWithText(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view with text " + text, found);
        return found;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findFirst(View view, Class<?> cls) {
        if (cls.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findFirst(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
