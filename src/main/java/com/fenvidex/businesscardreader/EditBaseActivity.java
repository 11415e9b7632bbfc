package com.fenvidex.businesscardreader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.businesscardreader.recycleswipendrag.GroupItem;
import com.fenvidex.businesscardreader.recycleswipendrag.RecycleUtils;
import com.fenvidex.businesscardreader.recycleswipendrag.RowData;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The edit screen: shows the recognised card (OCR text or XML, vCard/MeCard, JSON) for editing
 * and saves it into the phone book, into the local DB and to the CRM.
 */
public class EditBaseActivity extends BaseActivity {
    private static final String LOG_TAG = "EditBaseActivity";

    public static final String EXTRA_RESULT = "com.fenvidex.businesscardreader.RECOGNITION_RESULT";
    public static final String EXTRA_RESULT_TYPE = "com.fenvidex.businesscardreader.RECOGNITION_RESULT_TYPE";
    public static final String EXTRA_TEST_MODE = "com.fenvidex.businesscardreader.TEST_MODE";
    public static final String EXTRA_IMAGE_URI = "com.fenvidex.businesscardreader.IMAGE_URI";

    // CardData field names and the EditTexts that show them
    private static final String[] FIELDS = {CardData._FirstName, CardData._MiddleName, CardData._LastName,
            CardData._Company, CardData._JobPosition, CardData._JobDepartment,
            CardData._Work, CardData._Mobile, "Home", CardData._Fax,
            CardData._Email, CardData._Web,
            CardData._StreetAddress, CardData._City, CardData._Region, CardData._ZipCode, CardData._Country,
            CardData._Note};
    private static final int[] FIELD_IDS = {R.id.edFirstName, R.id.edMiddleName, R.id.edLastName,
            R.id.edCompany, R.id.edJobPosition, R.id.edJobDepartment,
            R.id.edWork, R.id.edMobile, R.id.edHome, R.id.edFax,
            R.id.edEmail, R.id.edWeb,
            R.id.edStreetAddress, R.id.edCity, R.id.edRegion, R.id.edZipCode, R.id.edCountry,
            R.id.edNote};
    // fields the form does not show; they are kept when the form is written back
    private static final String[] KEPT_FIELDS = {"ExtraName", "Attach", "Job", "Address", "Text",
            "skype", "facebook", "twitter", "linkedin"};

    protected CardData cardData = null;
    private List<Object> cstmItemsList = null;
    private int cstmFieldItem = 0;
    private boolean isSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        setContentView(R.layout.activity_edit_screens);

        String result = getIntent().getStringExtra(EXTRA_RESULT);
        String type = getIntent().getStringExtra(EXTRA_RESULT_TYPE);
        boolean testMode = getIntent().getBooleanExtra(EXTRA_TEST_MODE, false);
        Uri imageUri = getIntent().getParcelableExtra(EXTRA_IMAGE_URI);

        MainBaseActivity.RecognitionResultType resultType = MainBaseActivity.defaultRecognitionResultType;
        if (!TextUtils.isEmpty(type)) {
            resultType = MainBaseActivity.RecognitionResultType.valueOf(type);
        }

        cardData = new CardData();
        if (!setCardData(result, resultType, testMode)) {
            Log.e(LOG_TAG, "onCreate; no card data in the " + resultType + " result");
            Toast.makeText(this, R.string.toast_cant_recognition, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        cardData.updateAllValues(this);

        // a recognised image uses one recognition; a QR code or a vCard from another app is free
        if (resultType != MainBaseActivity.RecognitionResultType.VCARD && !testMode) {
            try {
                Billing.getBillingPtr().increaseRecognizeIterration();
            } catch (Exception e) {
                Log.e(LOG_TAG, "onCreate increaseRecognizeIterration E: " + e.getMessage());
            }
        }

        if (imageUri != null) {
            ImageView cardImage = (ImageView) findViewById(R.id.cardImage);
            cardImage.setImageURI(imageUri);
            cardImage.setVisibility(View.VISIBLE);
        }

        showFields();
        showCustomFields();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // a vCard sent by another app: go back to that app when the card is done
        if (isFinishing() && !MainBaseActivity.bVcardDontDestroyApk) {
            GlobalVariables.needDestroyApk = true;
        }
    }

    private boolean setCardData(String result, MainBaseActivity.RecognitionResultType resultType, boolean testMode) {
        if (testMode) {
            return cardData.setDataFromXML(this);
        }
        switch (resultType) {
            case TEXT:
                return cardData.setDataFromText(result);
            case VCARD:
                return cardData.setDataFromVCard(result);
            case JSON:
                return cardData.setDataFromJson(result);
            case XML:
            default:
                return cardData.setDataFromXML(result);
        }
    }

    private void showFields() {
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) findViewById(FIELD_IDS[i])).setText(cardData.getField(FIELDS[i], 0));
        }
    }

    // the CRM's custom fields (set in CustomFieldSetActivity) as rows that CardData reads when it sends
    private void showCustomFields() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.customFieldsLayout);
        String customFields = CrmData.getCustomFieldDataField();
        if (TextUtils.isEmpty(customFields)
                || !Crm.isCustomFieldSetAllow(Crm.getTypeOfCrm(this))
                || !CrmData.isLoggedCurrentCrm()) {
            layout.setVisibility(View.GONE);
            return;
        }

        try {
            cstmFieldItem = Crm.isLeadNeedSave(this) ? 0 : 1;
            JSONArray data = new JSONObject(customFields).getJSONArray("data");
            if (data.length() <= cstmFieldItem) {
                cstmFieldItem = 0;
            }
            JSONObject fieldSet = data.getJSONObject(cstmFieldItem);
            List<Object> items = new RowData(fieldSet, null, cstmFieldItem).getItemsEditList(fieldSet.toString());

            cstmItemsList = new ArrayList<>();
            for (Object item : items) {
                if (item instanceof GroupItem) {
                    TextView header = new TextView(this);
                    header.setText(((GroupItem) item).getGroupName());
                    header.setTypeface(null, Typeface.BOLD);
                    layout.addView(header);
                    continue;
                }
                if (!(item instanceof String)) {
                    continue;
                }
                JSONObject fieldJs = new JSONObject((String) item);
                SettingItemView itemView = new SettingItemView(this);
                itemView.setLayoutTag((String) item);
                itemView.setEditTextTag(fieldJs.optString("crm_type", ""));
                String title = fieldJs.optString("crm_label", "");
                if (fieldJs.optBoolean("mandatory", false)) {
                    title += " *";
                }
                itemView.setTitle(title);
                itemView.setButtonVisible(false);
                if ("enumeration".equalsIgnoreCase(fieldJs.optString("type", ""))) {
                    itemView.setVisibleText(true);
                    itemView.setTextView(RecycleUtils.getDefaultEnumValue(fieldJs.optString("defaultValue", "")));
                } else {
                    itemView.setVisibleText(false);
                    itemView.setTextEdit(customFieldValue((String) item));
                }
                layout.addView(itemView);
                cstmItemsList.add(itemView);
            }
            layout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(LOG_TAG, "showCustomFields E: " + e.getMessage());
            cstmItemsList = null;
            layout.setVisibility(View.GONE);
        }
    }

    // the card's value of the field that a custom-field row maps, else the row's default
    private String customFieldValue(String fieldSet) {
        try {
            JSONObject fieldJs = new JSONObject(fieldSet);
            String field = fieldJs.optString("field", "");
            String value = TextUtils.isEmpty(field) ? "" : cardData.getField(field, 0);
            return TextUtils.isEmpty(value) ? fieldJs.optString("defaultValue", "") : value;
        } catch (Exception e) {
            Log.e(LOG_TAG, "customFieldValue E: " + e.getMessage());
            return "";
        }
    }

    // writes the form back into cardData
    private void readFields() {
        // custom-field rows that still show the card's value follow what was typed into the card's fields
        List<SettingItemView> following = new ArrayList<>();
        for (Object item : cstmItemsList == null ? new ArrayList<>() : cstmItemsList) {
            SettingItemView row = (SettingItemView) item;
            if (row.getEditText().equals(customFieldValue(row.getLayoutTag()).trim())) {
                following.add(row);
            }
        }
        String[] kept = new String[KEPT_FIELDS.length];
        for (int i = 0; i < KEPT_FIELDS.length; i++) {
            kept[i] = cardData.getField(KEPT_FIELDS[i], 0);
        }
        cardData.clear();
        for (int i = 0; i < KEPT_FIELDS.length; i++) {
            if (!TextUtils.isEmpty(kept[i])) {
                cardData.setField(KEPT_FIELDS[i], kept[i], 0);
            }
        }
        for (int i = 0; i < FIELDS.length; i++) {
            String value = ((EditText) findViewById(FIELD_IDS[i])).getText().toString().trim();
            cardData.setField(FIELDS[i], value, 0);
        }
        for (SettingItemView row : following) {
            row.setTextEdit(customFieldValue(row.getLayoutTag()));
        }
        if (cstmItemsList != null) {
            cardData.setCstmFieldsItemsList(cstmItemsList, cstmFieldItem);
        }
    }

    public void onSaveClick(View view) {
        Log.d(LOG_TAG, "onSaveClick");
        if (isSending) {
            return;
        }
        readFields();
        if (!isValidData()) {
            return;
        }

        if (isSaveInLocalContacts()) {
            saveToContacts();
        }
        cardData.SaveDataToLocalDbForSycn(this);

        new SendToCrmTask().execute();
    }

    public void onCancelClick(View view) {
        Log.d(LOG_TAG, "onCancelClick");
        finish();
    }

    // the phone book account chosen in the settings; none = the phone itself
    private void saveToContacts() {
        String accountName = PreferenceUtils.getStringValue(this,
                getString(R.string.prefs_contact_account_key), "");
        String accountType = null;
        if (TextUtils.isEmpty(accountName)) {
            accountName = null;
        } else {
            for (Account account : AccountManager.get(this).getAccounts()) {
                if (account.name.equals(accountName)) {
                    accountType = account.type;
                    break;
                }
            }
        }
        Log.d(LOG_TAG, "saveToContacts account: " + accountType);
        cardData.saveContact(this, accountType, accountName);
    }

    protected boolean sendToCrm() {
        return false;
    }

    protected boolean isSaveInLocalContacts() {
        return true;
    }

    protected boolean isValidData() {
        for (int i = 0; i < FIELDS.length; i++) {
            if (!TextUtils.isEmpty(((EditText) findViewById(FIELD_IDS[i])).getText().toString().trim())) {
                return true;
            }
        }
        Toast.makeText(this, R.string.scr_card_empty, Toast.LENGTH_SHORT).show();
        return false;
    }

    class SendToCrmTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isSending = true;
            findViewById(R.id.progressSend).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSave).setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ErrorLog.Clear();
            try {
                return sendToCrm();
            } catch (Exception e) {
                Log.e(LOG_TAG, "SendToCrmTask E: " + e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            isSending = false;
            findViewById(R.id.progressSend).setVisibility(View.GONE);
            findViewById(R.id.btnSave).setEnabled(true);
            Log.d(LOG_TAG, "SendToCrmTask result: " + result);

            if (result) {
                Toast.makeText(EditBaseActivity.this, R.string.scr_contact_saved, Toast.LENGTH_SHORT).show();
                // the rate prompt finishes the screen itself
                if (Billing.getBillingPtr().chechRateRecognizeIterration(EditBaseActivity.this)) {
                    finish();
                }
            } else {
                String msg = ErrorLog.get();
                if (TextUtils.isEmpty(msg)) {
                    msg = getString(R.string.scr_send_failed);
                }
                Toast.makeText(EditBaseActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
