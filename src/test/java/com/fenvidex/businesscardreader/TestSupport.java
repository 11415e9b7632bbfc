package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.fenvidex.businesscardreader.abbyy.ocr4.RecognitionService;
import com.fenvidex.businesscardreader.billing.Billing;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Https;

/** Test helper: the app keeps singletons in statics, which outlive one Robolectric test; start each test from a fresh app. */
public final class TestSupport {

    static {
        // the hosts file and the certificate of the HTTPS stand-ins, which the JVM reads at its first https call
        try {
            Https.sslContext(Https.DIR);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private TestSupport() {
    }

    public static BaseBusinessCardReaderApplication freshApp() {
        clear(DBManager.class, "instance");
        clear(DBManager.class, "mDatabaseHelper");
        clear(CrmData.class, "instance");
        clear(CrmData.class, "context");
        clear(CrmData.class, "curCrmLogInfo");
        clear(GoogleHelper.class, "instance");
        set(GoogleHelper.class, "isEmailInitial", false);
        set(GoogleHelper.class, "emailAccount", "");
        clear(Billing.class, "billingPtr");
        ErrorLog.Clear();
        GlobalVariables.timeLastDownloadSettingsMsec = 0;
        GlobalVariables.timeStartDownloadSettingsMsec = 0;
        BaseBusinessCardReaderApplication app = (BaseBusinessCardReaderApplication) RuntimeEnvironment.getApplication();
        app.onCreate();
        // Robolectric does not start the manifest's FirebaseInitProvider, which does this on a device
        if (FirebaseApp.getApps(app).isEmpty())
            FirebaseApp.initializeApp(app);
        return app;
    }

    /**
     * The app's own start for a returning user whose phone has a Google account and who allowed the contacts: the
     * launcher loads the remote settings from the settings host (the OCR stand-in's web server) and stores them.
     */
    public static MainBaseCrmActivity launch(BaseBusinessCardReaderApplication app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putBoolean("IntroViewShowed", true).commit();
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainBaseCrmActivity main = Robolectric.buildActivity(MainBaseCrmActivity.class, start).setup().get();
        waitFor(() -> Crm.getIntPrefsByKey(app, "sets_ver") > 0);
        return main;
    }

    /** Runs the main looper's due tasks. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done is true; fails after 30 s. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The card image goes to the ABBYY service; its answer comes back through the PendingIntent. */
    public static Intent recogniseWithAbbyy(BaseBusinessCardReaderApplication app, File image) {
        List<Intent> results = new ArrayList<>();
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("test.ABBYY_RESULT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        PendingIntent pending = PendingIntent.getBroadcast(app, 13,
                new Intent("test.ABBYY_RESULT").setPackage(app.getPackageName()), PendingIntent.FLAG_MUTABLE);

        RecognitionService.start(app, Uri.fromFile(image), pending);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(RecognitionService.class, started).create().startCommand(0, 1);

        waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    private static void clear(Class<?> cls, String name) {
        set(cls, name, null);
    }

    private static void set(Class<?> cls, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
