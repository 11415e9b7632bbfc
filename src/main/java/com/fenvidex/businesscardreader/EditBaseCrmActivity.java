/*
 * Card-edit screen that checks the CRM setup before card data is sent. isValidData adds a
 * connectivity check to the superclass checks. For the bcr2crm provider it also checks that
 * credentials are set, and when they are not it sends the user to CRM settings. sendToCrm then
 * hands the work to cardData.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

public class EditBaseCrmActivity extends EditBaseActivity {

    private static final String LOG_TAG = "EditBaseCrmActivity";

    @Override
    protected boolean sendToCrm() {
        Log.i(LOG_TAG, "sendToCrm", 1);
        // Without card data there is nothing to send, so the call reports failure.
        if (cardData == null) {
            Log.e(LOG_TAG, "onCreate; startLoggingLocation; E: cardData == null", 1);
            return false;
        }

        return cardData.sendToCrm(this);
    }

    @Override
    protected boolean isSaveInLocalContacts() {
        // Stays off unless the user has turned on saving to local contacts.
        return PreferenceUtils.getBooleanFlag(this,
                getString(R.string.prefs_contact_save_to_contacts_key),
                false);
    }
    @Override
    protected boolean isValidData() {

        if (super.isValidData()) {
            if (!Utils.isOnline(getBaseContext())) {
                Utils.ShowInforamtionAlterDialog(this, R.string.warning, R.string.no_internet);
                return false;
            }

            Log.hd(LOG_TAG, " data: " + DBManager.testDB("select * from log"));

            // Credentials count as incomplete when the password or URL is empty, or when the user
            // name is empty while the login field is shown. Other providers skip this check.
            if ( Crm.getCrmProvider(this).equalsIgnoreCase("bcr2crm")
                    && ( TextUtils.isEmpty(Crm.getCrmPassword(this))
                        || (TextUtils.isEmpty(Crm.getCrmUserName(this)) && CrmData.get_crm_show_login_field().equalsIgnoreCase("yes"))
                        || TextUtils.isEmpty(Crm.getCrmUrl(this))
                    )
                ) {

                // Salesforce with a stored key and the newer authorization is accepted without
                // these fields, and so is capsulecrm.
                if ( Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm")
                        && !TextUtils.isEmpty(Crm.getCrmKey(this))
                        && Utils.isSalesForceNewAuthorize(this)){

                    return true;
                }

                if ("capsulecrm".equalsIgnoreCase((Crm.getTypeOfCrm(this)))) {
                    return true;
                }
                Toast.makeText(this, getString(R.string.crm_not_configured), Toast.LENGTH_LONG).show();
                Intent intent;
                // In multi mode the settings are in MultiLogActivity, opened with the Prefs extra;
                // otherwise the single CRM preferences screen opens.
                if (CrmData.isMultiMode()) {
                    intent = new Intent(this, MultiLogActivity.class);
                    intent.putExtra("Prefs", true);
                } else
                    intent = new Intent(this, CrmPreferencesActivity.class);

                startActivity(intent);

                return false;
            }

            return true;
        }
        return false;
    }
}
