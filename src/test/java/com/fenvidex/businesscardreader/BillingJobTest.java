package com.fenvidex.businesscardreader;

import static com.fenvidex.businesscardreader.TestSupport.idle;
import static com.fenvidex.businesscardreader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvidex.businesscardreader.billing.Billing;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.OcrServer;

/** The credits screen against the OCR/credit server stand-in, with no Play Billing service on the device. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobTest {

    private static final String EMAIL = "user@example.com";

    private BaseBusinessCardReaderApplication app;
    private OcrServer server;

    @Before
    public void setUp() throws Exception {
        server = OcrServer.start(0, 0, 443, "bcr-app", "bcr-secret");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(EMAIL, "com.google"));
        app = TestSupport.freshApp();
        Billing.countsToMinusOne();
        // the app's start: the remote settings name the credit server
        TestSupport.launch(app);
        // the user's Google sign-in token, as GoogleHelper keeps it
        app.getSharedPreferences("Prefs", 0).edit().putString("temail", EMAIL).putString("ttoken", "token")
                .putLong("texp", System.currentTimeMillis() + 3600_000L).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void buyingWithoutPlayBillingAndARefusedCouponGiveNoCredits() {
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
        waitFor(() -> !billing.isSocketRequestRunning);
        TextView credits = billing.findViewById(R.id.totalCount);
        assertEquals("0", credits.getText().toString());   // the server's balance of a new user

        // buy: no Play Billing service answers, so no purchase flow and no credits
        billing.findViewById(R.id.BuyBtn).performClick();
        idle();
        assertEquals(app.getString(R.string.toast_amazon_purchase_unavialable), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Billing.getBillingPtr().getTotalCount());

        // coupon: the server refuses it, the refusal is shown
        ((EditText) billing.findViewById(R.id.edCoupon)).setText("FREE100");
        firstButton(billing.findViewById(R.id.llCoupon)).performClick();
        assertTrue(billing.isSocketRequestRunning);
        waitFor(() -> !billing.isSocketRequestRunning);

        assertEquals(app.getString(R.string.server_error_invalid_coupon), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Billing.getBillingPtr().getTotalCount());
        assertEquals("0", credits.getText().toString());
        assertFalse(Crm.isCorporateUser(app));
    }

    private static Button firstButton(View view) {
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof Button) {
                return (Button) group.getChildAt(i);
            }
        }
        throw new AssertionError("no button");
    }
}
