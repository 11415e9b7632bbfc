package com.fenvidex.businesscardreader;

import static com.fenvidex.businesscardreader.TestSupport.idle;
import static com.fenvidex.businesscardreader.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.EditText;

import com.fenvidex.businesscardreader.billing.Billing;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import stubs.AwsServer;
import stubs.Https;
import stubs.OcrServer;

/** Social-network offer, install referrer and upgrade, logs by e-mail, remote settings and banner. */
@RunWith(RobolectricTestRunner.class)
public class OfferReferrerLogsJobsTest {

    private static final String EMAIL = "user@example.com";

    private BaseBusinessCardReaderApplication app;
    private OcrServer ocrServer;
    private AwsServer aws;

    @Before
    public void setUp() {
        app = TestSupport.freshApp();
    }

    @After
    public void tearDown() {
        if (ocrServer != null) {
            ocrServer.stop();
        }
        if (aws != null) {
            aws.stop();
        }
    }

    // settings -> offer screen -> "pup" to the credit server, which refuses it; WebViewActivity loads its URL
    @Test
    public void socialOfferIsSentToTheCreditServerAndItsRefusalShown() throws Exception {
        addGoogleAccount();
        ocrServer = OcrServer.start(0, 0, 443, "bcr-app", "bcr-secret");
        TestSupport.launch(app); // the remote settings: the credit server and an active offer
        long creditsBefore = Billing.getBillingPtr().getTotalCount();

        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        click(settings.findPreference(app.getString(R.string.prefs_show_network_offer_key)));
        Intent offerIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(SocNetworkOfferActivity.class.getName(), offerIntent.getComponent().getClassName());

        SocNetworkOfferActivity offer = Robolectric.buildActivity(SocNetworkOfferActivity.class, offerIntent).setup().get();
        ((EditText) offer.findViewById(R.id.offerPostLink)).setText("https://social.example/posts/1");
        offer.findViewById(R.id.btnOfferSend).performClick();
        waitFor(offer::isFinishing);

        assertEquals(app.getString(R.string.offer_used), ShadowToast.getTextOfLatestToast());
        assertEquals("the offer is marked used", 0, Utils.getCountNetworkOfferCredits(app));
        assertEquals("no credits given", creditsBefore, Billing.getBillingPtr().getTotalCount());

        Intent web = new Intent(app, WebViewActivity.class).putExtra(WebViewActivity.EXTRA_URL, "https://social.example/share");
        WebViewActivity webView = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals("https://social.example/share", shadowOf((WebView) webView.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    // the Play Store's install referrer and the app's own "package replaced" broadcast, each to the receiver the manifest names
    @Test
    public void installReferrerIsStoredWithItsCorporateKeyAndUpgradeIsHandled() throws Exception {
        int logStart = readLog().length();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", "CORPKEY#ACME-2024-KEY"));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        idle();

        assertEquals("CORPKEY#ACME-2024-KEY", Crm.getPrefsByKey(app, "inst_res_ref"));
        assertEquals("ACME-2024-KEY", Crm.getCorporateKey(app));
        String log = readLog().substring(logStart);
        assertTrue(log.contains("CRM app was instaled"));
        assertTrue(log.contains("CRM app was upgraded"));
        assertFalse(log.contains("onReceive E:"));
    }

    // settings -> "send logs by e-mail": a mail chooser with the zipped logs attached; the zip goes to S3 too
    @Test
    public void logsAreZippedAttachedToAMailChooserAndUploaded() throws Exception {
        addGoogleAccount();
        ocrServer = OcrServer.start(0, 0, 443, "bcr-app", "bcr-secret");
        aws = AwsServer.start(443, GlobalVariables.encryptPoolId, Https.DIR);
        TestSupport.launch(app);
        Log.d("OfferReferrerLogsJobsTest", "a line for the support");
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        click(settings.findPreference(app.getString(R.string.prefs_log_send_email_key)));

        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        try (ZipFile zipFile = new ZipFile(zip.getPath())) {
            assertNotNull(zipFile.getEntry(todaysLog().getName()));
        }
        String key = "logs/" + new File(zip.getPath()).getName();
        waitFor(() -> aws.object(GlobalVariables.bucketName, key) != null);
        assertArrayEquals(Files.readAllBytes(new File(zip.getPath()).toPath()), aws.object(GlobalVariables.bucketName, key));
    }

    // the settings host can't be reached: R.raw.sets is stored; no banner config: the banner loader harms nothing
    @Test
    public void remoteSettingsFallBackToRawSetsAndBannerLoaderIsHarmless() throws Exception {
        addGoogleAccount();
        long inAnHour = System.currentTimeMillis() + 3600 * 1000L;
        app.getSharedPreferences("Prefs", 0).edit().putString("temail", EMAIL).putString("ttoken", "token")
                .putLong("texp", inAnHour).commit();
        Crm.savePrefsByKey(app, "loc_ip0", "127.0.0.1:1");
        Crm.savePrefsByKey(app, "avb_access", false);
        GlobalVariables.timeLastDownloadSettingsMsec = 0;
        GlobalVariables.timeStartDownloadSettingsMsec = System.currentTimeMillis();
        GoogleHelper helper = new GoogleHelper(app);   // as ZeroActivity: the helper, then the stored token
        Utils.loadGoogleHelperSetsFromShPref(app);
        GlobalVariables.timeStartDownloadSettingsMsec = 0;

        helper.loadSets();
        waitFor(() -> Crm.getIntPrefsByKey(app, "sets_ver") == 1);

        assertEquals("", Crm.getPrefsByKey(app, "loc_ip0"));
        assertTrue(Crm.getBoolPrefsByKey(app, "avb_access"));
        assertEquals("10000", Crm.getPrefsByKey(app, "avb_conn_timeout"));
        assertEquals("11", Crm.getPrefsByKey(app, "avb_recogn_delay"));
        assertEquals("f000", Crm.getPrefsByKey(app, "pref_halyava"));
        assertEquals(0, Utils.getCountNetworkOfferCredits(app));

        GlobalVariables.timeLastDownloadReklMsec = 0;
        GlobalVariables.timeStartDownloadReklMsec = 0;
        String bannerFile = Utils.getReklamaFilePath("banner.png");
        helper.loadReklamaFromAmazon(Crm.getPrefsByKey(app, "reklama_back"),
                Crm.getPrefsByKey(app, "reklama_amazon_sub") + "banner.png", bannerFile, 1, "b1");
        idle();
        assertFalse(Crm.getBoolPrefsByKey(app, "reklama_en"));
        assertFalse(new File(bannerFile).exists());
    }

    // the settings host does not have the build's settings file (404): what was stored stays
    @Test
    public void settingsFileTheHostDoesNotHaveLeavesTheStoredSettings() throws Exception {
        addGoogleAccount();
        Crm.savePrefsByKey(app, "loc_ip0", "127.0.0.1:5050");
        Crm.savePrefsByKey(app, "sets_ver", 1);
        ocrServer = OcrServer.start(0, 0, 443, "bcr-app", "bcr-secret", Https.DIR, Files.createTempDirectory("no-sets"));

        Robolectric.buildActivity(MainBaseCrmActivity.class).setup();
        waitFor(() -> GlobalVariables.timeStartDownloadSettingsMsec == 0);

        assertEquals("127.0.0.1:5050", Crm.getPrefsByKey(app, "loc_ip0"));
        assertEquals(1, Crm.getIntPrefsByKey(app, "sets_ver"));
        assertEquals("", Crm.getPrefsByKey(app, "part_set1"));
    }

    // ---------------------------------------------------------------- helpers

    private void addGoogleAccount() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
    }

    private static void click(Preference preference) {
        assertNotNull(preference);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static String readLog() throws Exception {
        File log = todaysLog();
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static File todaysLog() {
        return new File(Log.FULL_STORAGE_PATH + Log.getDate() + ".log");
    }
}
