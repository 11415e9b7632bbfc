package com.fenvidex.businesscardreader;

import com.fenvidex.businesscardreader.billing.Billing;

import com.google.firebase.FirebaseApp;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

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
        clear(Billing.class, "billingPtr");
        ErrorLog.Clear();
        BaseBusinessCardReaderApplication app = (BaseBusinessCardReaderApplication) RuntimeEnvironment.getApplication();
        app.onCreate();
        // Robolectric does not start the manifest's FirebaseInitProvider, which does this on a device
        if (FirebaseApp.getApps(app).isEmpty())
            FirebaseApp.initializeApp(app);
        return app;
    }

    private static void clear(Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
