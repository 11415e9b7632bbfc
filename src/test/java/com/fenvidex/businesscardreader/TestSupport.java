package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** Test helper: the app keeps singletons in statics, which outlive one Robolectric test; start each test from a fresh app. */
public final class TestSupport {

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
        BaseBusinessCardReaderApplication app = (BaseBusinessCardReaderApplication) RuntimeEnvironment.getApplication();
        app.onCreate();
        // Robolectric does not start the manifest's FirebaseInitProvider, which does this on a device
        if (FirebaseApp.getApps(app).isEmpty())
            FirebaseApp.initializeApp(app);
        return app;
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
