/*
 * Lets the user edit their own contact card in thirteen text fields and keeps the values in the
 * "Prefs" shared preferences. PREFS_VCF and ID are parallel arrays, and the save, load and clear
 * methods walk them by the same index. On creation, saved values are loaded when the
 * "vcf_data_saved" flag is set. Otherwise the name is prefilled from the device owner's profile
 * and the email from GoogleHelper. Save persists the fields and returns RESULT_OK, while cancel
 * and back return RESULT_CANCELED without writing anything.
 */
package com.fenvidex.businesscardreader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.ui.SmartSeekFile;

public class VcardDataActivity extends BaseActivity {

    private static String LOG_TAG = "VcardDataActivity";
    /**
     * Account names for onGoogleAccClick; while null or empty, that handler only refills names
     * from the profile.
     */
    private String[] acc = null;
    /**
     * Only assigned in onFindVcdClick when more than one .vcf file is found; onGoogleAccClick
     * reads its selected item when acc has more than one entry.
     */
    private Spinner spinner;

    /**
     * Preference keys in the same order as ID; the loops index ID with PREFS_VCF.length, so a new
     * key needs a matching view id at the same position.
     */
    String[] PREFS_VCF = {"vcf_fn", "vcf_ln", "vcf_ph_w", "vcf_ph_m", "vcf_email", "vcf_web",
            "vcf_comp", "vcf_job_title",
            "vcf_street", "vcf_city", "vcf_reg", "vcf_zip", "vcf_country"
    };
    /**
     * For example, index 4 pairs "vcf_email" with the Email field and index 12 pairs "vcf_country"
     * with Country.
     */
    int[] ID = {R.id.FirstName, R.id.LastName, R.id.Work, R.id.Mobile, R.id.Email,   R.id.Web,
            R.id.Company, R.id.JobPosition,
            R.id.StreetAddress, R.id.City, R.id.Region, R.id.ZipCode, R.id.Country
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vcard_data);

        Intent intent = getIntent();

        if (intent != null)
            intent.getBooleanExtra("Prefs", false);

        // Points an existing GoogleHelper at this activity; none is created here.
        if (GoogleHelper.getInstance() != null) {
            GoogleHelper.getInstance().setContext(this);
        }

        SharedPreferences settings = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        // saveDataToShPref sets this flag only when at least one field was non-empty, so saving an
        // all-empty form brings back the profile prefill next time.
        boolean isSaved = settings.getBoolean("vcf_data_saved", false);

        if (isSaved) {
            loadDataFromShPref();
        } else {
            dataFromProfile();
            EditText etS = (EditText) findViewById(R.id.Email);

            // dataFromProfile never touches Email, so this fills it only when the layout left it
            // blank and the inherited googleHelper is set.
            if (TextUtils.isEmpty(etS.getText().toString()) && googleHelper != null) {
                ((EditText) findViewById(R.id.Email)).setText(GoogleHelper.getEmailAccount());
            }
        }
    }

    /**
     * Leaves the stored preferences untouched, so edits made on screen are discarded.
     */
    public void onCancelClick(View v) {
        Log.d(LOG_TAG, "onCancelClick");
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * commit in saveDataToShPref writes synchronously, so the values are stored before the caller
     * receives RESULT_OK.
     */
    public void onSaveClick(View v) {
        Log.d(LOG_TAG, "onSaveClick");
        saveDataToShPref();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Clears only the screen; the stored values stay until the next save.
     */
    public void onClearClick(View v) {
        Log.d(LOG_TAG, "onClearClick");
        clearAllFields();
    }

    /**
     * With one account its name is used directly; with several, the spinner's current choice is
     * used. dataAcc runs for that address, and then the name fields are refilled from the profile.
     */
    public void onGoogleAccClick(View v) {
        if (this.acc == null || this.acc.length == 0) {
            Log.d(LOG_TAG, "onGoogleAccClick: no accounts");
            dataFromProfile();
            return;
        }
        String acc = this.acc[0];
        if(this.acc.length > 1)
            acc = spinner.getSelectedItem().toString();
        Log.d(LOG_TAG, "onGoogleAccClick: " + acc);
        dataAcc(acc);
        dataFromProfile();
    }

    /**
     * A null result shows a toast. More than one file swaps the path label for the spinner and
     * opens its dropdown. Zero or one file leaves the screen unchanged.
     */
    public void onFindVcdClick(View v) {
        Log.d(LOG_TAG, "onFindVcdClick");
        SmartSeekFile ssf = new SmartSeekFile();
        String[] accounts = ssf.seek(".vcf");
        if(accounts == null) {
            Toast.makeText(this, R.string.toast_vcf_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        if (accounts.length > 1) {
            spinner = (Spinner) findViewById(R.id.spinnerFoundFiles);
            spinner.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.filePath)).setVisibility(View.GONE);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accounts);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(0);
            spinner.performClick();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart");
    }

    /**
     * Needs API 14+ for the profile table; any exception, such as a null cursor or a denied
     * contacts permission, is logged and swallowed. Only a result with exactly one row fills the
     * name fields.
     */
    private void dataFromProfile() {
        Log.d(LOG_TAG, "dataFromProfile");
        try {
            if (Build.VERSION.SDK_INT >= 14) {
                String[] projection = {
                        ContactsContract.Profile.DISPLAY_NAME, ContactsContract.Profile.PHOTO_ID
                };

                Cursor cursor = this.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                        projection, null, null, null);

                int contactCount = cursor.getCount();
                cursor.moveToFirst();
                if (contactCount == 1) { // if a single profile row exists
                    if (cursor.getPosition() == 0) {
                        // Both passes read the same row; the loop stops at the first pass that
                        // finds a non-empty display name.
                        for (int i = 0; i < 2; i++) {
                            String displayName = cursor.getString(0);
                            long photoId = cursor.getLong(1);
                            Log.d(LOG_TAG, "names name: " + displayName + "; photoId" + photoId);
                            if (!TextUtils.isEmpty(displayName)) {
                                // Splits on single spaces and keeps the first two words: "Ann Lee
                                // Smith" gives first "Ann" and last "Lee", and "Ann" alone gives
                                // an empty last name.
                                String[] names = displayName.split(" ");
                                String givenName = names[0];
                                String familyName = "";
                                if (names.length > 1) {
                                    familyName = names[1];
                                }
                                Log.d(LOG_TAG, "given " + givenName + "; family " + familyName);

                                EditText etFN = (EditText) findViewById(R.id.FirstName);
                                etFN.setText(givenName);
                                EditText etLN = (EditText) findViewById(R.id.LastName);
                                etLN.setText(familyName);

                                break;
                            }
                        }
                    }

                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "dataFromProfile E2: " + e.getMessage());
        }

    }

    /**
     * Phone.NUMBER and Email.DATA both name the data1 column, so the selection matches email rows
     * whose address equals emailStr. The contact id, the longest display name and that contact's
     * phone numbers are only logged; no field is changed.
     */
    public void dataAcc(String emailStr) {
        if (!TextUtils.isEmpty(emailStr)) {
            String contactId = null;
            String email = null;
            String name = null;

            ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
                    new String[] { emailStr }, null);
            while (cursor.moveToNext()) {
                contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                String lastName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                // The longest display name wins: "Ann" then "Ann Smith" keeps "Ann Smith";
                // contactId ends as the last matching row's id.
                if (name == null || lastName.length() > name.length()) {
                    name = lastName;
                }
                Log.d(LOG_TAG, "Got contacts ID: " + contactId + " Email: " + email + " Name: " + name);
            }
            cursor.close();
            if (contactId != null) {
                cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[] { contactId }, null);
                while (cursor.moveToNext()) {
                    String c_phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    Log.d(LOG_TAG, "Got contacts phone: " + c_phone);
                }
                cursor.close();
            }
        }
    }

    /**
     * Every field is written, empty ones as "", so stale values are overwritten. The saved flag
     * becomes true as soon as any field has text.
     */
    private void saveDataToShPref() {
        Log.d(LOG_TAG, "saveDataToShPref");

        SharedPreferences settings = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        String txt = "";
        boolean notEmpty = false;

        for (int i = 0; i < PREFS_VCF.length; i++) {
            EditText et = (EditText) findViewById(ID[i]);
            txt = et.getText().toString();
            editor.putString(PREFS_VCF[i], txt);
            if (!notEmpty && !TextUtils.isEmpty(txt))
                notEmpty = true;
        }
        editor.putBoolean("vcf_data_saved", notEmpty);
        editor.commit();
    }

    /**
     * Keys that were never saved load as "".
     */
    private void loadDataFromShPref() {
        Log.d(LOG_TAG, "loadDataFromShPref");
        SharedPreferences settings;
        String text;
        for (int i = 0; i < PREFS_VCF.length; i++) {
            EditText et = (EditText) findViewById(ID[i]);
            String PREF_SAVED = PREFS_VCF[i];
            settings = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
            text = settings.getString(PREF_SAVED, "");
            et.setText(text);
        }
    }

    private void clearAllFields() {
        Log.d(LOG_TAG, "clearAllFields");
        for (int i = 0; i < PREFS_VCF.length; i++) {
            EditText et = (EditText) findViewById(ID[i]);
            et.setText("");
        }
    }
}
