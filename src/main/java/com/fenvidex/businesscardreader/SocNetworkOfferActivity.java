package com.fenvidex.businesscardreader;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The social-network offer: the user posts about the app and sends the link of the post.
 * The socket server credits the offer ("pup"); NetworkBaseActivity then stores the text and
 * marks the offer used.
 */
public class SocNetworkOfferActivity extends NetworkBaseActivity {
    private static final String LOG_TAG = "SocNetworkOfferActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        setContentView(R.layout.activity_soc_network_offer_screens);

        ((TextView) findViewById(R.id.offerText)).setText(String.format(
                getString(R.string.scr_offer_text), Utils.getCountNetworkOfferCredits(this)));
    }

    public void onSendClick(View view) {
        String text = ((EditText) findViewById(R.id.offerPostLink)).getText().toString().trim();
        Log.d(LOG_TAG, "onSendClick " + text);
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, R.string.scr_offer_link_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        GlobalVariables.text = text;

        String order = String.format("nw_%s_%s", Crm.getPrefsByKey(this, "pref_nw_offer_tp_"),
                Crm.getPrefsByKey(this, "pref_nw_offer_c"));
        String params = String.format("email=%s\npool=%s\ntotal=%d\ncrm=%s\ndescr=%s\norder=%s\nbilling=%s\nkey=universal_key\n",
                GoogleHelper.getEmailAccount().toLowerCase(),
                AmazonUtil.getIdentityId(this),
                Utils.getCountNetworkOfferCredits(this),
                Crm.getTypeCrmFromSet(this),
                "network_offer",
                order,
                CrmData.getBillingType());
        startSocketRequest("pup", params);
    }

    public void onCancelClick(View view) {
        finish();
    }
}
