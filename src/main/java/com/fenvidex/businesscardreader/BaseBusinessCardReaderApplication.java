package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.fenvidex.businesscardreader.billing.Billing;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;

public class BaseBusinessCardReaderApplication extends Application {

    private static final String LOG_TAG = "BaseBCRApplication";

    private static BaseBusinessCardReaderApplication instance;
    private static WeakReference<Activity> resumedActivity = new WeakReference<>(null);

    private Tracker mTracker;

    public static Context getAppContext() {
        return instance;
    }

    /*
     * Activity in the foreground, null if none (Utils.getActivity).
     */
    static Activity getResumedActivity() {
        return resumedActivity.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (resumedActivity.get() == activity) {
                    resumedActivity = new WeakReference<>(null);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // local DB (crm list, connections, contacts), then the CRM state of the multi-CRM build, which reads it
        DBManager.initializeInstance(new DB(this));
        new CrmData(this, true);
        CrmData.setDfaultCurrentCrm();
        // credit counters (Billing.getBillingPtr()) used by every screen, receiver and the log
        new Billing(this);
        Log.d(LOG_TAG, "onCreate multi: " + CrmData.isMultiMode());
    }

    /*
     * Shared Google Analytics tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        }
        return mTracker;
    }
}
