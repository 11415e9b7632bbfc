/*
 * Shows the CRM connection screen for the current CRM. init decides which URL, user-name, password
 * and security-key rows are visible and how they are titled, using CrmData and Crm settings for
 * the CRM type, then onUpdate fills those fields from saved values. Connect checks the visible
 * fields in isNotFilledAllFields. ConnectCrmTask then copies the fields on the UI thread, logs in
 * through Crm.crmLogin in the background, and on success onSave stores the account and the
 * activity finishes. For OAuth CRMs and Salesforce the credential rows give way to an
 * activate/deactivate button, which starts a separate login activity or revokes the token, and
 * onResume refreshes its labels on return; Skip and Back call onSave(""), which stores no
 * credentials.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.ui.LoadMultiCRMDlg;
import com.fenvidex.ui.ShowErrorDialog;

public class IntroActivity2Crm extends ZeroActivity {
    private static final String LOG_TAG = "IntroActivity2Crm";
    /**
     * Read once in onCreate; ConnectCrmTask tries a login only when this equals "bcr2crm",
     * otherwise resultCode stays -1 and the error path runs.
     */
    String crmProvider;
    ProgressBar waitProgressBar;
    /**
     * Set by init when the CRM authorizes through OAuth; onResume uses it to bring back the plain
     * credential controls once that no longer holds.
     */
    boolean isOauth = false;
    /**
     * Connection name from the intent in multi mode; onDestroy compares the edited name with it to
     * decide whether to rename, and it stays "" when the extras cannot be read.
     */
    String startConnectName = "";
    /**
     * Database id of the connection being edited, left at -1 when the intent carries none.
     */
    int proConnectId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate ");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro2crm);

        waitProgressBar = findViewById(R.id.waitProgressBar);
        crmProvider = Crm.getCrmProvider(this);
        init();
    }

    /**
     * Later blocks override earlier ones on purpose: googlesheet hides the password row after the
     * generic show/hide flags, OAuth hides the Connect button, and the Act premium rebuild shows
     * the URL and user rows again. onUpdate runs last so the fields are filled after their
     * visibility is settled.
     */
    private void init() {
        String crmName = CrmData.getFullNameCurrentCrm();
        // A null or empty name becomes "" so the String.format calls below insert nothing instead
        // of "null".
        if (TextUtils.isEmpty(crmName)) {
            crmName = "";
        }

        if (CrmData.isMultiMode()) {
            ((TextView) findViewById(R.id.textView1)).setText(String.format(getString(R.string.intro_crm_title), crmName));
            ((TextView) findViewById(R.id.crmPasswordTitle)).setText(Crm.getPrefsCrmPswTitle(this));

            LinearLayout proConnectNameLayout = findViewById(R.id.proConnectNameLayout);
            // Any exception here, such as an intent without extras, hides the connection-name row
            // and leaves startConnectName and proConnectId at their defaults.
            try {
                final Intent proConnect = getIntent();
                startConnectName = proConnect.getExtras().getString("connect_namee");
                proConnectId = proConnect.getExtras().getInt("connect_id");
                proConnectNameLayout.setVisibility(View.VISIBLE);
                ((EditText) findViewById(R.id.connectName)).setText(startConnectName);
            } catch (Exception e) {
                Log.e(LOG_TAG, "onCreate;  con add E: " + e.getMessage());
                proConnectNameLayout.setVisibility(View.GONE);
            }
        }
        // The note format takes the CRM name twice; a failure only loses the note text and is
        // logged.
        try {
            ((TextView) findViewById(R.id.tvNoteConnectLater)).setText(String.format(getString(R.string.intro_crm_note), crmName, crmName));
        } catch (Exception e) {
            Log.e(LOG_TAG, "init; E1: " + e.getMessage());
        }
        if (!TextUtils.isEmpty(CrmData.get_prefs_crm_password_additional_info_url())) {
            findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(CrmData.get_prefs_crm_password_add_info())) {
            findViewById(R.id.crmPasswordAdditionalInfoTitle).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.crmPasswordAdditionalInfoTitle)).setText(CrmData.get_prefs_crm_password_add_info());
        }

        if (!TextUtils.isEmpty(CrmData.get_prefs_crm_add_info())) {
            findViewById(R.id.crmAdditionalInfoTitle).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.crmAdditionalInfoTitle)).setText(CrmData.get_prefs_crm_add_info());
        }
        // These flags count as set only when they equal "yes" in any letter case; any other value,
        // including an empty one, hides the URL row.
        if (!CrmData.get_crm_custom_url_support().equalsIgnoreCase("yes")) {
            findViewById(R.id.crmUrlLayout).setVisibility(View.GONE);
        }
        if (CrmData.get_crm_type().equalsIgnoreCase("apptivocrm")) {
            ((TextView) findViewById(R.id.crmUserNameTitle)).setText(R.string.access_key);
        }
        if (CrmData.get_crm_type().equalsIgnoreCase("salesforceiqcrm")) {
            ((TextView) findViewById(R.id.crmUserNameTitle)).setText(R.string.api_secret);
        }

        if (!CrmData.get_crm_show_login_field().equalsIgnoreCase("yes")) {
            findViewById(R.id.crmUserNameLayout).setVisibility(View.GONE);
        }
        if (!CrmData.get_crm_show_password_field().equalsIgnoreCase("yes")) {
            findViewById(R.id.crmPasswordLayout).setVisibility(View.GONE);
        }
        // The security-key row starts hidden and is shown only when the CRM needs an extra key,
        // with a title taken from CrmData.
        if (CrmData.get_crm_use_additionla_security_key().equalsIgnoreCase("yes")) {
            findViewById(R.id.crmSecurityKeyLayout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.crmSecurityKeyTitle)).setText(CrmData.get_prefs_crm_secret_key_title());
        }

        if (!CrmData.get_crm_show_login_field().equalsIgnoreCase("yes")) {
            findViewById(R.id.crmUserNameLayout).setVisibility(View.GONE);
        }

        // Child 0 of the radio group is the lead option: when leads need saving, isSaveLead is
        // false and child 0 is clicked. onSave writes the choice back with the same index rule,
        // idx == 0 meaning lead.
        if (CrmData.isMultitypeSaveSupport()) {
            findViewById(R.id.selLeadOrContactLayout).setVisibility(View.VISIBLE);
            boolean isSaveLead = !Crm.isLeadNeedSave(this);
            RadioGroup rg = findViewById(R.id.rg);
            View radioButton = rg.getChildAt(isSaveLead ? 1 : 0);
            // performClick checks the button and runs its listeners, just as a tap would.
            radioButton.performClick();
        }
        // While the Act type is still "actselcrm", a dialog asks which Act variant to use; a
        // stored "actpremcrm" rebuilds the layout at once.
        if (Crm.getTypeCrmFromSet(this).equalsIgnoreCase("actselcrm")) {
            final String typeCrm = Crm.getTypeOfCrm(this);
            switch (typeCrm) {
                case "actselcrm":
                    Crm.showDlgSelectActCrmType(this, onClickListener);
                    break;
                case "actpremcrm":
                    rebuildActivityForActPremiumCrm();
                    break;
            }
        }

        // Checkbox label defaults to "Show <password title>"; Salesforce and HubSpot replace it
        // below.
        String psw_title_title = Utils.trimEndingW(Crm.getPrefsCrmPswTitle(this));
        String chBoxStr = String.format("%s %s", getString(R.string.show), psw_title_title);

        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm")) {
            final String crmSecurityKey = Crm.getCrmSecurityKey(this);
            // The sandbox box is ticked when the stored security key holds a non-empty
            // refresh_token.
            if (!TextUtils.isEmpty(crmSecurityKey)) {
                final String refreshToken = Utils.getRefreshTokenFromJSON(crmSecurityKey, "refresh_token");
                ((CheckBox) findViewById(R.id.usedSandBox)).setChecked(!TextUtils.isEmpty(refreshToken));
            }
            // The OAuth controls show when the user is logged in through new authorization or is
            // not logged in at all; only an old-style login shows the credential rows.
            if (Utils.isSalesForceLogined(this)) {
                salesForceControlsControl(Utils.isSalesForceNewAuthorize(this));
            } else {
                salesForceControlsControl(true);
            }
            chBoxStr = String.format("%s %s", getString(R.string.show), getString(R.string.hidden_symb));
        }

        // For googlesheet the password row, the show-password row and both help links are hidden,
        // and the password field is set to "x", so onSave writes a non-empty password.
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("googlesheet")) {
            findViewById(R.id.crmPasswordLayout).setVisibility(View.GONE);
            ((EditText) findViewById(R.id.crmPassword)).setText("x");
            findViewById(R.id.showPassworsLayout).setVisibility(View.GONE);
            findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.GONE);
            findViewById(R.id.crmPasswordAdditionalInfoTitle).setVisibility(View.GONE);
        }

        // OAuth CRMs swap the credential rows for the activate button; isOauth records this for
        // onResume.
        if (Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(this))) {
            oauthCrmControlsControl();
            isOauth = true;
            Log.d(LOG_TAG, "onCreate logged -", 3);
        }

        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("workbookscrm")) {
            // Clears the Workbooks database choice so a new connect starts without one.
            GlobalVariables.workbooksDBId = -1;
            ((RadioButton) findViewById(R.id.rbLead)).setText(R.string.label_sal_lead);
            ((RadioButton) findViewById(R.id.rbContact)).setText(R.string.label_person);
        }

        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("prosperworkscrm")) {
            ((RadioButton) findViewById(R.id.rbContact)).setText(R.string.label_people);
        }

        TextView loginMessage = (TextView) findViewById(R.id.loginMessage);
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("hubspotcrm")) {
            loginMessage.setVisibility(View.VISIBLE);
            chBoxStr = this.getString(R.string.hubspot_example_permissions_string);
            loginMessage.setMovementMethod(LinkMovementMethod.getInstance());

            // Html.fromHtml with flags exists from API 24; older devices use the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                loginMessage.setText(Html.fromHtml(chBoxStr, Html.FROM_HTML_MODE_LEGACY));
            } else {
                //noinspection deprecation
                loginMessage.setText(Html.fromHtml(chBoxStr));
            }
        } else {
            loginMessage.setVisibility(View.GONE);
        }

        ((CheckBox) findViewById(R.id.chBoxShowPassword)).setText(chBoxStr);
        onUpdate();
    }

    /**
     * Unchecking masks the password again; for actpremcrm the security key stays readable, since
     * rebuildActivityForActPremiumCrm shows it unmasked.
     */
    public void showPasswordClick(View view) {
        Log.d(LOG_TAG, "showPasswordClick ");
        if (((CheckBox) findViewById(R.id.chBoxShowPassword)).isChecked()) {
            ((EditText) findViewById(R.id.crmPassword)).setTransformationMethod(null);
            ((EditText) findViewById(R.id.crmSecurityKey)).setTransformationMethod(null);
        } else {
            ((EditText) findViewById(R.id.crmPassword)).setTransformationMethod(new PasswordTransformationMethod());
            if (!CrmData.get_crm_type().equalsIgnoreCase("actpremcrm"))
                ((EditText) findViewById(R.id.crmSecurityKey)).setTransformationMethod(new PasswordTransformationMethod());
        }
    }


    /**
     * Labels follow whether the OAuth CRM is logged in: logged in gives Next, a deactivate button
     * and oauth_activate_tv; otherwise Skip, an activate button and oauth_deactivate_tv.
     */
    private void chOauthLabels() {
        Log.d(LOG_TAG, "chOauthLabels");
        final Button oauthActivateBtn = (Button) findViewById(R.id.oauthActivateBtn);
        final TextView oauthActivateTitle = (TextView) findViewById(R.id.oauthActivateTitle);
        if (Crm.isOauthCRMLogged(this)) {
            ((Button) findViewById(R.id.SkipBtn)).setText(R.string.next);
            oauthActivateBtn.setText(R.string.oauth_deactivate_btn);
            oauthActivateTitle.setText("" + getString(R.string.oauth_activate_tv));
        } else {
            ((Button) findViewById(R.id.SkipBtn)).setText(R.string.skip);
            oauthActivateBtn.setText(R.string.oauth_activate_btn);
            oauthActivateTitle.setText("" + getString(R.string.oauth_deactivate_tv));
        }
    }

    /**
     * Hides Connect and the credential rows and wires the activate button. A stored security key
     * counts as logged in, so a click revokes the token and clears the account; otherwise it opens
     * OauthWebViewActivity with the CRM type in "tpCRM".
     */
    private void oauthCrmControlsControl() {
        Log.d(LOG_TAG, "oauthCrmControlsControl");

        findViewById(R.id.ConnectBtn).setVisibility(View.GONE);
        findViewById(R.id.crmSetsLayout).setVisibility(View.GONE);
        findViewById(R.id.oauthActivateLayout).setVisibility(View.VISIBLE);

        final Button oauthActivateBtn = (Button) findViewById(R.id.oauthActivateBtn);
        final IntroActivity2Crm context = this;

        oauthActivateBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "oauthCrmControlsControlClick");

                if (!TextUtils.isEmpty(Crm.getCrmSecurityKey(context))) {
                    Crm.oauthCrmRevokeToken(context);
                    // Empty strings clear URL, user, password and key in the saved account info.
                    Crm.saveCrmAccountInfo(context, "", "", "", "", "", true);
                    chOauthLabels();

                } else {

                    final Intent intent = new Intent(context, OauthWebViewActivity.class);
                    intent.putExtra("tpCRM", Crm.getTypeOfCrm(IntroActivity2Crm.this));
                    startActivity(intent);
                }

            }
        });

        final TextView oauthActivateTitle = (TextView) findViewById(R.id.oauthActivateTitle);

        // Initial labels use the same key-present test as the click handler, not isOauthCRMLogged
        // as chOauthLabels does.
        if (TextUtils.isEmpty(Crm.getCrmSecurityKey(this))) {
            oauthActivateBtn.setText(R.string.oauth_activate_btn);
            oauthActivateTitle.setText("" + getString(R.string.oauth_deactivate_tv));
        } else {
            oauthActivateBtn.setText(R.string.oauth_deactivate_btn);
            oauthActivateTitle.setText("" + getString(R.string.oauth_activate_tv));
        }
    }

    /**
     * Switches Salesforce between new OAuth authorization (tag 1: OAuth button and sandbox box)
     * and old credential login (tag 0: Connect button and credential rows). checkerAuthClick and
     * onResume read the tag, and the link text offers the other mode.
     */
    private void salesForceControlsControl(boolean newAuth) {
        Log.d(LOG_TAG, "salesForceControlsControl");
        String salforceCheckerTVText = getString(R.string.sf_return_to_old_auth);
        final TextView salforceCheckerTV = (TextView) findViewById(R.id.salforceCheckerTV);
        findViewById(R.id.salforceCheckerLayout).setVisibility(View.VISIBLE);

        if (newAuth) {
            salforceCheckerTV.setTag(1);

            findViewById(R.id.ConnectBtn).setVisibility(View.GONE);
            findViewById(R.id.crmSetsLayout).setVisibility(View.GONE);
            findViewById(R.id.oauthActivateLayout).setVisibility(View.VISIBLE);

            final Button oauthActivateBtn = (Button) findViewById(R.id.oauthActivateBtn);
            final TextView oauthActivateTitle = (TextView) findViewById(R.id.oauthActivateTitle);

            if (Utils.isSalesForceNewAuthorize(this)) {
                oauthActivateBtn.setText(R.string.oauth_deactivate_btn);
                oauthActivateTitle.setText("" + getString(R.string.oauth_activate_tv));
            } else {
                oauthActivateBtn.setText(R.string.oauth_activate_btn);
                oauthActivateTitle.setText("" + getString(R.string.oauth_deactivate_tv));
            }
            findViewById(R.id.usedSandBox).setVisibility(View.VISIBLE);
        } else {
            salforceCheckerTV.setTag(0);
            salforceCheckerTVText = getString(R.string.sf_return_to_new_auth);

            findViewById(R.id.ConnectBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.oauthActivateLayout).setVisibility(View.GONE);
            findViewById(R.id.crmSetsLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.usedSandBox).setVisibility(View.GONE);
        }
        // Html.fromHtml renders markup from the string resource; String.format gets no arguments
        // here.
        salforceCheckerTV.setText(Html.fromHtml(String.format(salforceCheckerTVText)));
    }

    /**
     * Toggles the mode: tag 1 (new auth shown) gives isNewAuth false and switches to the old
     * login, while tag 0 switches back.
     */
    public void checkerAuthClick(View view) {
        Log.d(LOG_TAG, "checkerAuthClick " + view.getTag());
        final Object tag = view.getTag();
        // setTag(1) boxes through Integer.valueOf, which returns a cached instance for small
        // values, so this identity test matches the stored tag.
        boolean isNewAuth = tag != Integer.valueOf(1);

        salesForceControlsControl(isNewAuth);
    }


    /**
     * Runs again after the OAuth or Salesforce login activity closes, so the labels show the new
     * login state.
     */
    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume ");
        super.onResume();

        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm")) {
            final TextView salesForceCheckerTV = (TextView) findViewById(R.id.salforceCheckerTV);
            // Same identity test as checkerAuthClick: labels are refreshed only while the
            // Salesforce screen is in new-auth mode.
            if (salesForceCheckerTV.getTag() == Integer.valueOf(1)) {
                chOauthLabels();
            }
        }
        boolean oauthAuthorize = Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(IntroActivity2Crm.this));
        if (oauthAuthorize) {
            chOauthLabels();
        }

        // If init found OAuth but it no longer applies, the credential rows and Connect button
        // return.
        if (isOauth && !oauthAuthorize) {
            isOauth = false;
            findViewById(R.id.ConnectBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.crmSetsLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.oauthActivateLayout).setVisibility(View.GONE);
        }

    }

    /**
     * In multi mode an edited connection name is written to the database by proConnectId; the
     * comparison ignores case, so a change in letter case alone does not count as an edit.
     */
    @Override
    protected void onDestroy() {
        if (CrmData.isMultiMode()) {
            final String edtConnectName = ((EditText) findViewById(R.id.connectName)).getText().toString().trim();
            if (!edtConnectName.equalsIgnoreCase(startConnectName)) {
                Log.d(LOG_TAG, "onDestroy new conn - " + edtConnectName, 5);
                DBManager.changeNameConnTableLog(proConnectId, edtConnectName);
            }
        }
        super.onDestroy();
    }


    /**
     * Handles the Act type dialog. List position 1 stores "actpremcrm"; any other position,
     * including none checked, stores "actcrm". The stored CRM is then corrected in the database
     * and the current CRM reset before position 1 rebuilds the layout.
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {

            final AlertDialog alert = (AlertDialog) dialog;
            final ListView lv = alert.getListView();
            Log.d(LOG_TAG, "onClickListener Checked: " + (lv.getCheckedItemPosition() == 0 ? "365" : "premium"));
            if (lv.getCheckedItemPosition() == 1) {
                Crm.savePrefsByKey(IntroActivity2Crm.this, "actcrmtype", "actpremcrm");
            } else {
                Crm.savePrefsByKey(IntroActivity2Crm.this, "actcrmtype", "actcrm");
            }

            DBManager.getInstance().correctActCrm(IntroActivity2Crm.this);
            CrmData.setDfaultCurrentCrm();

            switch (lv.getCheckedItemPosition()) {
                case 0:
                    break;
                case 1:
                    rebuildActivityForActPremiumCrm();
                    break;
            }
        }
    };

    /**
     * Reconfigures the screen for Act premium: URL and user rows shown, password retitled,
     * security key shown unmasked, note re-formatted with the CRM name read again after the reset,
     * and fields refilled through onUpdate.
     */
    private void rebuildActivityForActPremiumCrm() {
        ((TextView) findViewById(R.id.textView1)).setText(getString(R.string.intro_crm_title_act_premium));
        findViewById(R.id.crmUrlLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.crmUserNameLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.crmPasswordTitle)).setText(R.string.password);
        // The URL field gets focus, as it is the first field the user must fill.
        findViewById(R.id.crmUrl).setFocusableInTouchMode(true);
        findViewById(R.id.crmUrl).requestFocus();

        String crmName = CrmData.getFullNameCurrentCrm();
        ((TextView) findViewById(R.id.tvNoteConnectLater)).setText(String.format(getString(R.string.intro_crm_note), crmName, crmName));

        String psw_title_title = getString(R.string.password);
        String chBoxStr = String.format("%s %s", getString(R.string.show), psw_title_title);
        ((CheckBox) findViewById(R.id.chBoxShowPassword)).setText(chBoxStr);

        findViewById(R.id.crmSecurityKeyLayout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.crmSecurityKeyTitle)).setText(CrmData.get_prefs_crm_secret_key_title());
        ((EditText) findViewById(R.id.crmSecurityKey)).setTransformationMethod(null);
        ((TextView) findViewById(R.id.crmPasswordAdditionalInfoTitle)).setText(CrmData.get_prefs_crm_password_add_info());

        onUpdate();
    }

    /**
     * When already logged in to Salesforce, revokes the token, clears the account and refreshes
     * labels; otherwise opens IntroActivity2CrmSalesForce with the sandbox checkbox state in
     * "sand_box".
     */
    public void onSalForceActivatClick(View view) {
        Log.d(LOG_TAG, "onSalForceActivatClick");

        if (Utils.isSalesForceLogined(this)) {
            Crm.salesForceCrmRevokeToken(this);
            Crm.saveCrmAccountInfo(this, "", "", "", "", "", true);
            chOauthLabels();
        } else {
            final Intent intent = new Intent(this, IntroActivity2CrmSalesForce.class);
            intent.putExtra("sand_box", ((CheckBox) findViewById(R.id.usedSandBox)).isChecked());
            startActivity(intent);
        }
    }

    /**
     * Capsule CRM derives its help URL from the URL typed so far; if that gives nothing, the
     * generic help URL from CrmData is opened.
     */
    public void onPasswordAdditionalInfoClick(View view) {

        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("capsulecrm")) {
            final String crmUrl = ((EditText) findViewById(R.id.crmUrl)).getText().toString();
            final String extraPasswordUrlForCapsuleCrm = Utils.getExtraPasswordUrlForCapsuleCrm(this, crmUrl);
            if (!TextUtils.isEmpty(extraPasswordUrlForCapsuleCrm)) {
                Utils.runUrl(this, extraPasswordUrlForCapsuleCrm);
                return;
            }
        }

        Utils.runUrl(this, CrmData.get_prefs_crm_password_additional_info_url());
    }

    /**
     * Fills all four fields from saved settings. In debug mode an empty user name makes all four
     * fields take the CRM's debug values instead.
     */
    private void onUpdate() {
        ((EditText) findViewById(R.id.crmUrl)).setText(Crm.getCrmUrl(this));
        ((EditText) findViewById(R.id.crmUserName)).setText(Crm.getCrmUserName(this));
        ((EditText) findViewById(R.id.crmPassword)).setText(Crm.getCrmPassword(this));
        ((EditText) findViewById(R.id.crmSecurityKey)).setText(Crm.getCrmSecurityKey(this));
        if (Utils.isDebugMode(this)) {
            if (TextUtils.isEmpty(((EditText) findViewById(R.id.crmUserName)).getText())) {
                ((EditText) findViewById(R.id.crmUrl)).setText(CrmData.get_crmUrlDebug());
                ((EditText) findViewById(R.id.crmUserName)).setText(CrmData.get_crmUserNameDebug());
                ((EditText) findViewById(R.id.crmPassword)).setText(CrmData.get_crmPasswordDebug());
                ((EditText) findViewById(R.id.crmSecurityKey)).setText(CrmData.get_crmSecurityKeyDebug());
            }
        }
        // For Salesforce, a non-empty refresh_token read from the debug security key replaces the
        // security-key field.
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm")) {
            final String refreshToken = Utils.getRefreshTokenFromJSON(CrmData.get_crmSecurityKeyDebug(), "refresh_token");
            if (!TextUtils.isEmpty(refreshToken))
                ((EditText) findViewById(R.id.crmSecurityKey)).setText(refreshToken);
        }
    }

    /**
     * Keyboard failures are only logged, so Connect proceeds; the task starts only when every
     * visible field passes validation.
     */
    public void onConnectClick(View view) {
        try {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onConnectClick; E: " + e.getMessage());
        }
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onConnectClick; E1: " + e.getMessage());
        }

        if (isNotFilledAllFields()) return;

        CreateTask();
    }

    /**
     * onSave("") stores no credentials, only the lead/contact choice when supported; the intro is
     * then marked as shown.
     */
    public void onSkipClick(View view) {
        try {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onSave; E: " + e.getMessage(), 1);
        }

        onSave("");
        IntroShowed();
        finish();
    }

    /**
     * Single-CRM mode only: marks the intro as seen in the "Prefs" file; commit writes
     * synchronously before finish.
     */
    private void IntroShowed() {
        if (CrmData.isMultiMode()) return;

        final SharedPreferences pref = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("IntroViewShowed", true);
        editor.commit();
    }

    /**
     * Unlike Skip, Back does not mark the intro as shown.
     */
    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "onBackPressed", 1);
        onSave("");
        finish();
    }

    /**
     * Disabled while ConnectCrmTask runs so a second tap cannot start another task.
     */
    private void setButtonsEnable(Boolean enable) {
        findViewById(R.id.ConnectBtn).setEnabled(enable);
        findViewById(R.id.SkipBtn).setEnabled(enable);
    }

    public void ShowSuccessMessage() {
        Toast.makeText(this, getString(R.string.intro_crm_connected_success_msg), Toast.LENGTH_LONG).show();
    }

    /**
     * The ErrorLog response and detail go into the dialog, known errors get their own message, and
     * the log is cleared so a later attempt does not show stale text; resultCode is only logged.
     */
    public void ShowErrorMessage(long resultCode) {
        String errorMsg = getString(R.string.intro_crm_connected_error_msg);
        String resp = "";
        String header = "";
        if (ErrorLog.isError()) {
            resp = ErrorLog.get();
            header = ErrorLog.getDetail();
            if (ErrorLog.isKnownError()) {
                errorMsg = getString(R.string.prefs_crm_create_error_msg);
            }
            ErrorLog.Clear();
        }

        new ShowErrorDialog(this, "", errorMsg, resp, header).run();
        Log.d(LOG_TAG, "ShowErrorMessage code: " + resultCode + "; resp: " + resp);
    }

    /**
     * Credentials are stored only for a non-empty key, and never for Salesforce with new
     * authorization, whose tokens are handled by the OAuth flow.
     */
    public void onSave(String key) {

        if (!TextUtils.isEmpty(key)
                && !(Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm")
                && Utils.isSalesForceNewAuthorize(this))) {
            // googlesheet with no stored password saves "x" before the account info.
            if (Crm.getTypeOfCrm(this).equalsIgnoreCase("googlesheet") && TextUtils.isEmpty(Crm.getCrmPassword(this))) {
                Crm.saveCrmPassword(this, "x", true);
            }
            // When the security-key row is hidden, the stored key is kept instead of the field
            // text, which onUpdate may have filled.
            Crm.saveCrmAccountInfo(this,
                    ((EditText) findViewById(R.id.crmUrl)).getText().toString(),
                    ((EditText) findViewById(R.id.crmUserName)).getText().toString(),
                    ((EditText) findViewById(R.id.crmPassword)).getText().toString(),
                    "",
                    findViewById(R.id.crmSecurityKeyLayout).getVisibility() == View.GONE ? CrmData.getCrmSecurityKey(this) : ((EditText) findViewById(R.id.crmSecurityKey)).getText().toString(),
                    false);
        }

        if (CrmData.isMultitypeSaveSupport()) {

            final RadioGroup radioGroup = findViewById(R.id.rg);
            // Position of the checked button within the group; 0 is the lead option.
            final int idx = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
            Crm.saveIsLeadNeedSave(this, idx == 0);
        }


    }

    /**
     * Returns true at the first problem, after focusing that field and toasting its title; only
     * rows that are visible are checked, in the order URL, user name, password, security key.
     */
    private boolean isNotFilledAllFields() {

        if (findViewById(R.id.crmUrlLayout).getVisibility() == View.VISIBLE) {
            String url = ((EditText) findViewById(R.id.crmUrl)).getText().toString().trim();
            if (TextUtils.isEmpty(url) || url.equalsIgnoreCase("http://")) {
                findViewById(R.id.crmUrl).requestFocus();
                Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg),
                        ((TextView) findViewById(R.id.crmUrlTitle)).getText().toString()), Toast.LENGTH_LONG).show();
                return true;
            }

            // An invalid URL is passed to Utils.validAndFixURL; an empty result rejects it,
            // otherwise the field takes the repaired value.
            if (!Utils.isUrlValid(url)) {
                url = Utils.validAndFixURL(url);
                if (TextUtils.isEmpty(url)) {
                    Toast.makeText(this, getResources().getString(R.string.url_invalid), Toast.LENGTH_LONG).show();
                    return true;
                } else {
                    ((EditText) findViewById(R.id.crmUrl)).setText(url);
                }
            }

            // The CRM's default URL is rejected; any other URL is written back, trimmed or
            // repaired, so ConnectCrmTask reads that value.
            if (url.equalsIgnoreCase(CrmData.get_crm_default_url())) {
                findViewById(R.id.crmUrl).requestFocus();
                Toast.makeText(this, String.format(getResources().getString(R.string.error_use_default_url)), Toast.LENGTH_LONG).show();
                return true;
            } else ((EditText) findViewById(R.id.crmUrl)).setText(url);
        }

        if (findViewById(R.id.crmUserNameLayout).getVisibility() == View.VISIBLE &&
                TextUtils.isEmpty(((EditText) findViewById(R.id.crmUserName)).getText().toString())) {
            findViewById(R.id.crmUserName).requestFocus();
            Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg),
                    ((TextView) findViewById(R.id.crmUserNameTitle)).getText().toString()), Toast.LENGTH_LONG).show();
            return true;
        }

        if (findViewById(R.id.crmPasswordLayout).getVisibility() == View.VISIBLE &&
                TextUtils.isEmpty(((EditText) findViewById(R.id.crmPassword)).getText().toString())) {
            findViewById(R.id.crmPassword).requestFocus();
            Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg),
                    ((TextView) findViewById(R.id.crmPasswordTitle)).getText().toString()), Toast.LENGTH_LONG).show();
            return true;
        }

        if (findViewById(R.id.crmSecurityKeyLayout).getVisibility() == View.VISIBLE &&
                TextUtils.isEmpty(((EditText) findViewById(R.id.crmSecurityKey)).getText().toString())) {
            findViewById(R.id.crmSecurityKey).requestFocus();
            Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg),
                    ((TextView) findViewById(R.id.crmSecurityKeyTitle)).getText().toString()), Toast.LENGTH_LONG).show();
            return true;
        }

        return false;
    }

    private void CreateTask() {
        AsyncTask<Void, Void, Void> connectCrmTask = new ConnectCrmTask(this);
        connectCrmTask.execute();
    }

    /**
     * onPreExecute copies the field values on the UI thread, and doInBackground uses only those
     * copies. resultCode is -1 by default, 0 when login returns a non-empty key, and 100 when
     * crmLogin throws.
     */
    class ConnectCrmTask extends AsyncTask<Void, Void, Void> {


        private String crmUrl;
        private String crmUserName;
        private String crmPassword;
        private String crmSecurityKey;
        private long resultCode = -1;
        private Context context;
        private int crmVersion;
        private String crmKey;
        private String crmType;

        ConnectCrmTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            crmUrl = ((EditText) findViewById(R.id.crmUrl)).getText().toString();
            crmUserName = ((EditText) findViewById(R.id.crmUserName)).getText().toString();
            crmPassword = ((EditText) findViewById(R.id.crmPassword)).getText().toString();
            crmSecurityKey = ((EditText) findViewById(R.id.crmSecurityKey)).getText().toString();

            crmVersion = 40;
            crmKey = "";
            crmType = Crm.getTypeOfCrm(context);

            waitProgressBar.setVisibility(View.VISIBLE);
            setButtonsEnable(false);

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An empty key from crmLogin leaves resultCode at -1, which onPostExecute treats
                // as failure.
                if (crmProvider.equalsIgnoreCase("bcr2crm")) {
                    try {
                        crmKey = Crm.crmLogin(context, crmType, crmUserName, crmPassword, crmUrl, crmSecurityKey, crmVersion, true);
                        if (!TextUtils.isEmpty(crmKey)) {
                            resultCode = 0;
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "ConnectCrmTask; E1: " + e.getMessage(), 1);
                        resultCode = 100;
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "ConnectCrmTask; E2: " + e.getMessage(), 1);
            }

            try {
                // Runs only after a successful login for CRMs that report custom-field support.
                // The entered values are saved before the custom fields are fetched, and failures
                // here are logged without changing resultCode.
                if ("yes".equalsIgnoreCase(Crm.isCrmSupportCustomFields(context)) && resultCode == 0) {
                    CardData cardData = new CardData();
                    Crm.saveCrmAccountInfo(context, crmUrl, crmUserName, crmPassword, "", crmSecurityKey, false);
                    cardData.getCustomFieldsFromCrm(context);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "ConnectCrmTask; E2.1: " + e.getMessage(), 1);
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the UI thread: the spinner is hidden and the buttons re-enabled before the
            // outcome is handled.
            waitProgressBar.setVisibility(View.GONE);
            setButtonsEnable(true);

            if (resultCode == 0) {
                // The non-empty key makes onSave store the entered credentials.
                onSave(crmKey);
                ShowSuccessMessage();
                IntroShowed();
                finish();
            } else {

                // For Workbooks, a stored security key longer than one character opens the
                // database selection dialog instead of the error.
                if ("workbookscrm".equalsIgnoreCase(Crm.getTypeOfCrm(context))) {
                    final String securityKey = Crm.getCrmSecurityKey(context);
                    if (!TextUtils.isEmpty(securityKey) && securityKey.length() > 1) {
                        try {
                            Button connectBtn = findViewById(R.id.ConnectBtn);
                            Utils.workbooksSelectDBAlterDlg(IntroActivity2Crm.this, securityKey, connectBtn);
                            return;
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "onPostExecute; Workbooks E1: " + e.getMessage());
                        }
                    }
                }

                // For Freshsales, an HTTP 401 in ErrorLog opens the multi-CRM dialog instead of
                // the generic error.
                if ("freshsalescrm".equalsIgnoreCase(Crm.getTypeOfCrm(context)) && ErrorLog.isError()) {
                    if (ErrorLog.error_code == 401) {
                        new LoadMultiCRMDlg(IntroActivity2Crm.this, "", getString(R.string.fresh_sales_load_multi)).run();
                        return;
                    }
                }

                ShowErrorMessage(resultCode);
            }
        }

    }


}
