/*
 * Lets the user enter, check and save the connection settings for the current CRM, reshaping one
 * layout to fit the CRM type. The layout can show or hide rows for URL, user name, password,
 * security key, OAuth activation and a lead/contact choice. onCreate sets that visibility and then
 * fills the fields from storage through onUpdate. The Test and Save buttons check the visible
 * fields with isNotFilledAllFields and then run ConnectCrmTask, which logs in off the UI thread;
 * on success it stores the form through onSave and closes the screen. Custom field setup runs
 * CustomFieldReqTask, which fetches the CRM's field list and opens CustomFieldSetActivity with it.
 * The tag on salforceCheckerTV records the Salesforce panel mode: 1 is the new token-based panel
 * and 0 is the classic form.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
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

import org.json.JSONArray;

/**
 * Settings screen for one CRM connection; the button handlers named in the layout call the public
 * onXxx(View) methods.
 */
public class CrmPreferencesActivity extends ZeroActivity {

	private static final String LOG_TAG = "CrmPreferencesActivity";
	
	/**
	 * Set only by ConnectCrmTask.onPostExecute; onSave(View) reads it to skip a second login when
	 * the provider is bcr2crm.
	 */
	private boolean connected = false;
	
	/**
	 * Read once in onCreate. "bcr2crm" makes ConnectCrmTask perform a login, and "data2crm" makes
	 * onUpdate fill the key field.
	 */
	String crmProvider;
	
    /**
     * Shown while either background task runs and hidden again in its onPostExecute.
     */
    ProgressBar waitProgressBar;
    
    /**
     * Connection name passed in by the intent in multi mode; onDestroy compares the edited name
     * with it to decide whether to store a rename.
     */
    String startConnectName = "";
    
    /**
     * Stays -1 unless the intent supplies "connect_id"; onDestroy passes it to
     * DBManager.changeNameConnTableLog.
     */
    int proConnectId = -1;

    /**
     * Set when onCreate finds an OAuth authorization; onResume uses it to restore the normal form
     * once that authorization is gone.
     */
    boolean isOauth = false;

    /**
     * Icon font loaded from assets and applied to the cancel, save and custom-field text views.
     */
    Typeface face = null;

    /**
     * Generic CrmData flags are applied before the per-type overrides (act, Salesforce, OAuth,
     * workbooks, googlesheet, hubspot), so the overrides win. onUpdate runs last so the fields
     * show stored values.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.crm_accout);
        
        waitProgressBar = (ProgressBar) findViewById(R.id.waitProgressBar);
        
        EditText keyEditText = (EditText) findViewById(R.id.crmKey);
        // The key field is display only; onUpdate fills it for the data2crm provider and
        // ConnectCrmTask reads it back.
        keyEditText.setEnabled(false);

        face = Typeface.createFromAsset(getAssets(),"fontawesome-webfont.ttf");

        crmProvider = Crm.getCrmProvider(CrmPreferencesActivity.this); 
        
        // In multi mode the title carries the current CRM's full name, and the connection-name row
        // appears only if the intent carries extras.
        if (CrmData.isMultiMode()) {
        	String title = String.format(getString(R.string.intro_crm_title), CrmData.getFullNameCurrentCrm());
        	((TextView)findViewById(R.id.NameTitle)).setText(title);

        	((TextView)findViewById(R.id.crmPasswordTitle)).setText(Crm.getPrefsCrmPswTitle(this));
        	
        	LinearLayout llProConnect = (LinearLayout)findViewById(R.id.proConnectNameLayout);
        	// When the intent has no extras, getExtras() returns null and the call throws; the
        	// catch then hides the connection-name row instead of failing.
        	try {
        		Intent cIntent = getIntent();

        		startConnectName = cIntent.getExtras().getString("connect_namee");
        		proConnectId = cIntent.getExtras().getInt("connect_id");
        		
        		llProConnect.setVisibility(View.VISIBLE);
        		((EditText)findViewById(R.id.connectName)).setText(startConnectName);

        	} catch (Exception e) {
        		Log.e(LOG_TAG, "onCreate;  con add E: " + e.getMessage());
        		llProConnect.setVisibility(View.GONE);
        	}
        }
		
        ((TextView) findViewById(R.id.tv_cancel)).setTypeface(face);
        ((TextView) findViewById(R.id.tv_save)).setTypeface(face);
        ((TextView) findViewById(R.id.tv_set_custom)).setTypeface(face);
		
        // The optional info rows appear only when CrmData supplies text or a URL for them.
        if(!TextUtils.isEmpty(CrmData.get_prefs_crm_password_additional_info_url())) {
        	findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.VISIBLE);
        }
        if(!TextUtils.isEmpty(CrmData.get_prefs_crm_password_add_info())) {
        	findViewById(R.id.crmPasswordAdditionalInfoTitle).setVisibility(View.VISIBLE);
        	((TextView) findViewById(R.id.crmPasswordAdditionalInfoTitle)).setText(CrmData.get_prefs_crm_password_add_info());
        }
        if(!TextUtils.isEmpty(CrmData.get_prefs_crm_add_info())) {
        	findViewById(R.id.crmAdditionalInfoTitle).setVisibility(View.VISIBLE);
        	((TextView) findViewById(R.id.crmAdditionalInfoTitle)).setText(CrmData.get_prefs_crm_add_info());
        }

        // isNotFilledAllFields checks only visible rows, so hiding the URL row here also removes
        // the URL from validation. The same applies to the user name row below.
        if(!CrmData.get_crm_custom_url_support().equalsIgnoreCase("yes")) {
        	findViewById(R.id.crmUrlLayout).setVisibility(View.GONE);
        }
        // For these two types the user name field holds a different credential, so only its label
        // changes.
        if(CrmData.get_crm_type().equalsIgnoreCase("apptivocrm")) {
        	((TextView) findViewById(R.id.crmUserNameTitle)).setText(R.string.access_key);
        }
        if(CrmData.get_crm_type().equalsIgnoreCase("salesforceiqcrm")) {
        	((TextView) findViewById(R.id.crmUserNameTitle)).setText(R.string.api_secret);
        }
        if(!CrmData.get_crm_show_login_field().equalsIgnoreCase("yes")) {
        	findViewById(R.id.crmUserNameLayout).setVisibility(View.GONE);
        }
        
        if (CrmData.get_crm_use_additionla_security_key().equalsIgnoreCase("yes")) {
            findViewById(R.id.crmSecurityKeyLayout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.crmSecurityKeyTitle)).setText(CrmData.get_prefs_crm_secret_key_title());
            
        }
        
        // Child 0 of the radio group is lead and child 1 is contact. performClick checks the
        // stored choice. For example, if isLeadNeedSave is false, needChose is 1 and the contact
        // button is checked.
        if (CrmData.isMultitypeSaveSupport()) {
        	findViewById(R.id.selLeadOrContactLayout).setVisibility(View.VISIBLE);
        	int needChose = 0;
        	if (!Crm.isLeadNeedSave(CrmPreferencesActivity.this)) {
        		needChose = 1;
        	}
        	
            RadioGroup rg = (RadioGroup)findViewById(R.id.rg);
            rg.getChildAt(needChose).performClick();
        }
 
        
        
        // For the act family the stored subtype decides the form. actpremcrm rebuilds it at once,
        // and actselcrm means no subtype is chosen yet, so a dialog asks and onClickListener
        // handles the answer.
        String typeCrm = Crm.getTypeCrmFromSet(this);
        if (typeCrm.equalsIgnoreCase("actselcrm")) {
        	String actCrm = Crm.getTypeOfCrm(this);
        	
        	switch (actCrm) {
        		case "actpremcrm" : { 
        			rebuildActivityForActPremiumCrm();
        			break; }
        		case "actselcrm" : { 
        			Crm.showDlgSelectActCrmType(this, onClickListener);
        			break;
        		}
        	}
        }

        // Default label for the show-password checkbox: the "show" text followed by the password
        // title after Utils.trimEndingW. Salesforce replaces it below.
        String totalPrefsCRMPsWText = Utils.trimEndingW(Crm.getPrefsCrmPswTitle(this));
        
        String chBoxWTShow = String.format("%s %s", getString(R.string.show), totalPrefsCRMPsWText); 
        // For Salesforce the sandbox checkbox starts checked when the stored security key yields a
        // non-empty refresh_token. If the user is not logged in, the panel defaults to the
        // new-authorization mode; otherwise the stored authorization kind picks the mode.
        if (Crm.getTypeOfCrm(CrmPreferencesActivity.this).equalsIgnoreCase("salesforcecrm")) {
        	String secKey = Crm.getCrmSecurityKey(CrmPreferencesActivity.this);
        	if (!TextUtils.isEmpty(secKey)) { 
        		boolean sandSel = false;
        		sandSel = !TextUtils.isEmpty(Utils.getRefreshTokenFromJSON(secKey, "refresh_token"));
        		((CheckBox)findViewById(R.id.usedSandBox)).setChecked(sandSel);
        	}
        	
            if (Utils.isSalesForceLogined(this)) {
        		salesForceControlsControl(Utils.isSalesForceNewAuthorize(CrmPreferencesActivity.this));
            } else {
            	salesForceControlsControl(true);
            }
        	Log.d(LOG_TAG, "onCreate logged -" + Utils.isSalesForceLogined(this), 3);
        	
        	chBoxWTShow = String.format("%s %s", getString(R.string.show), getString(R.string.hidden_symb)); 
        }
        
        // OAuth CRMs replace the credential form with the activation panel. isOauth lets onResume
        // undo this later.
        if (Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(CrmPreferencesActivity.this))) {
        	oauthCrmControlsControl();
        	
        	Log.d(LOG_TAG, "onCreate logged -", 3);
        	isOauth = true;
        }
        
        
        
		// Resets the global workbooks database id to -1 and relabels the two radio buttons for
		// this CRM's record kinds.
		if (Crm.getTypeOfCrm(CrmPreferencesActivity.this).equalsIgnoreCase("workbookscrm")) {
			GlobalVariables.workbooksDBId = -1;

        	((RadioButton)findViewById(R.id.rbLead)).setText(R.string.label_sal_lead);
        	((RadioButton)findViewById(R.id.rbContact)).setText(R.string.label_person);
		}
		if (Crm.getTypeOfCrm(CrmPreferencesActivity.this).equalsIgnoreCase("prosperworkscrm")) {
        	((RadioButton)findViewById(R.id.rbContact)).setText(R.string.label_people);
		}
		// The password row is hidden, so validation skips it. onUpdate at the end of onCreate
		// overwrites the "x" with the stored password, and onSave stores "x" when nothing is
		// stored.
		if (Crm.getTypeOfCrm(CrmPreferencesActivity.this).equalsIgnoreCase("googlesheet")) {
			findViewById(R.id.crmPasswordLayout).setVisibility(View.GONE);
		    EditText pswText = (EditText) findViewById(R.id.crmPassword);
		    pswText.setText("x");
		    findViewById(R.id.showPassworsLayout).setVisibility(View.GONE);
		    findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.GONE);
		    findViewById(R.id.crmPasswordAdditionalInfoTitle).setVisibility(View.GONE);
		}
		
		// Only hubspot shows the login message, with its text turned into a clickable link.
		TextView loginMessTV = (TextView) findViewById(R.id.loginMessage);
		if (Crm.getTypeOfCrm(CrmPreferencesActivity.this).equalsIgnoreCase("hubspotcrm")) {
			loginMessTV.setVisibility(View.VISIBLE);
			
			String linkText = getString(R.string.hubspot_example_permissions_string);  
			Utils.getConvertToHtmlLink(loginMessTV, linkText);
		} else {
			
			loginMessTV.setVisibility(View.GONE);
		}
		
        ((CheckBox)findViewById(R.id.chBoxShowPassword)).setText(
        				chBoxWTShow);
        
    	// The custom-field row appears only when the CRM type allows custom fields and the current
    	// CRM is logged in. The video link appears only if its URL resource is non-empty, and any
    	// failure there is only logged.
    	if (Crm.isCustomFieldSetAllow(Crm.getTypeCrmFromSet(this)) 
    			&& CrmData.isLoggedCurrentCrm()
    			) { 
    		findViewById(R.id.lt_set_custom_field).setVisibility(View.VISIBLE);
    		try { 
    			TextView videoTv = (TextView)findViewById(R.id.crmCustomFieldVideoUrl);

        		String videoUrl = getString(R.string.prefs_crm_custom_field_video_url); 

    			if (!TextUtils.isEmpty(videoUrl)) { 
            		String linkText = String.format(getString(R.string.prefs_crm_custom_field_video_text), videoUrl);  
        			Utils.getConvertToHtmlLink(videoTv, linkText);
        			videoTv.setVisibility(View.VISIBLE);
    			}
    		} catch (Exception e) {
            		Log.e(LOG_TAG, "onCreate video url show E: " + e.getMessage());
        	}
        }

        
        onUpdate();
	
    }

    /**
     * A null transformation shows plain text. When the box is unchecked, the security key stays
     * plain for actpremcrm, matching rebuildActivityForActPremiumCrm, which shows that key
     * unmasked.
     */
    public void showPasswordClick(View view) {
    	Log.d(LOG_TAG, "showPasswordClick ");  
    	
    	if (((CheckBox)findViewById(R.id.chBoxShowPassword)).isChecked()) {
    		((EditText) findViewById(R.id.crmPassword)).setTransformationMethod(null);
    		((EditText) findViewById(R.id.crmSecurityKey)).setTransformationMethod(null);
    	} else {
    	    PasswordTransformationMethod patm = new PasswordTransformationMethod();
    	    ((EditText) findViewById(R.id.crmPassword)).setTransformationMethod(patm);
            if (!CrmData.get_crm_type().equalsIgnoreCase("actpremcrm")) {
        	    ((EditText) findViewById(R.id.crmSecurityKey)).setTransformationMethod(patm);
            }
    	}
    }
    
	/**
	 * Refreshes the OAuth button and title from Crm.isOauthCRMLogged. When logged in, the button
	 * offers deactivation and the title uses the oauth_activate_tv text; otherwise both are the
	 * reverse.
	 */
	private void chOauthLabels() {
		Log.d(LOG_TAG, "chOauthLabels");
    	
	    Button salForceBt = (Button)findViewById(R.id.oauthActivateBtn);
	    TextView salForceTv= (TextView)findViewById(R.id.oauthActivateTitle);
	    String labelText = "";
    	    
    	if (Crm.isOauthCRMLogged(CrmPreferencesActivity.this)) {
    	    salForceBt.setText(R.string.oauth_deactivate_btn);
    	    labelText += getString(R.string.oauth_activate_tv);
    	} else  {
    	    salForceBt.setText(R.string.oauth_activate_btn);
    	    labelText += getString(R.string.oauth_deactivate_tv);
    	}
	    salForceTv.setText(labelText);

	}
	
	/**
	 * Hides Clear, Test and the settings block, leaving only the activation panel. The button's
	 * action depends on whether a security key is stored at click time. The initial labels also
	 * depend on that stored key, whereas chOauthLabels decides by Crm.isOauthCRMLogged.
	 */
	private void oauthCrmControlsControl() {
		Log.d(LOG_TAG, "oauthCrmControlsControl");
    	
	    findViewById(R.id.ClearBtn).setVisibility(View.GONE);
	    findViewById(R.id.TestConnectionBtn).setVisibility(View.GONE);

	    findViewById(R.id.crmSetsLayout).setVisibility(View.GONE);
	    findViewById(R.id.oauthActivateLayout).setVisibility(View.VISIBLE);
	    Button salForceBt = (Button)findViewById(R.id.oauthActivateBtn);
	    salForceBt.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
			Log.d(LOG_TAG, "oauthCrmControlsControlClick");
			// With a stored token the click revokes it, wipes the stored account info and
			// relabels. Without one it opens the OAuth web view for this CRM type, and onResume
			// relabels on return.
			if (!TextUtils.isEmpty(Crm.getCrmSecurityKey(CrmPreferencesActivity.this))) {
				Crm.oauthCrmRevokeToken(CrmPreferencesActivity.this);
				
				Crm.saveCrmAccountInfo(CrmPreferencesActivity.this, "", "", "", "", "", true);
				
			    chOauthLabels(); 
			} else {
				Intent intent = new Intent(CrmPreferencesActivity.this, OauthWebViewActivity.class);
			    
				String crmName = Crm.getTypeOfCrm(CrmPreferencesActivity.this);
				intent.putExtra("tpCRM", crmName);
				
			    startActivity(intent);
			}

          }}); 
	    
	    TextView salForceTv= (TextView)findViewById(R.id.oauthActivateTitle);
	    String labelText = "";
    	if (TextUtils.isEmpty(Crm.getCrmSecurityKey(CrmPreferencesActivity.this))) {
    	    salForceBt.setText(R.string.oauth_activate_btn);
    	    labelText += getString(R.string.oauth_deactivate_tv);
    	} else {
    	    salForceBt.setText(R.string.oauth_deactivate_btn);
    	    labelText += getString(R.string.oauth_activate_tv);
    	}
	    salForceTv.setText(labelText);

	}
	

	/**
	 * Switches the Salesforce panel between the new-authorization mode (newAuth true, tag 1) and
	 * the classic credential form (tag 0). The tag is read by checkerAuthClick, onResume and
	 * isNotFilledAllFields. The link text always offers a switch to the other mode.
	 */
	private void salesForceControlsControl(boolean newAuth) {
		Log.d(LOG_TAG, "salesForceControlsControl");
    	
		String linkText = getString(R.string.sf_return_to_old_auth);
    	TextView salforceCheckerTV = (TextView)findViewById(R.id.salforceCheckerTV);
    	
    	findViewById(R.id.salforceCheckerLayout).setVisibility(View.VISIBLE);

    	// In new mode the form and the Test and Clear buttons are hidden, the labels follow
    	// isSalesForceNewAuthorize, and the sandbox checkbox is shown so onSalForceActivatClick
    	// can pass it on.
    	if (newAuth) {
    		salforceCheckerTV.setTag(1);
    		
    		findViewById(R.id.ClearBtn).setVisibility(View.GONE);
    	    findViewById(R.id.TestConnectionBtn).setVisibility(View.GONE);
    	    findViewById(R.id.crmSetsLayout).setVisibility(View.GONE);
    	    findViewById(R.id.oauthActivateLayout).setVisibility(View.VISIBLE);
    	    
    	    Button salForceBt = (Button)findViewById(R.id.oauthActivateBtn);
    	    TextView salForceTv= (TextView)findViewById(R.id.oauthActivateTitle);
    	    String labelText = "";
        	    
        	if (Utils.isSalesForceNewAuthorize(CrmPreferencesActivity.this)) {
        	    salForceBt.setText(R.string.oauth_deactivate_btn);
        	    labelText += getString(R.string.oauth_activate_tv);
        	} else  {
        	    salForceBt.setText(R.string.oauth_activate_btn);
        	    labelText += getString(R.string.oauth_deactivate_tv);
        	}
    	    salForceTv.setText(labelText);

        	findViewById(R.id.usedSandBox).setVisibility(View.VISIBLE);
        	
    	} else {
    		salforceCheckerTV.setTag(0);
    		linkText = getString(R.string.sf_return_to_new_auth);
    		
    		findViewById(R.id.ClearBtn).setVisibility(View.VISIBLE);
    	    findViewById(R.id.TestConnectionBtn).setVisibility(View.VISIBLE);
    	    findViewById(R.id.oauthActivateLayout).setVisibility(View.GONE);
    	    findViewById(R.id.crmSetsLayout).setVisibility(View.VISIBLE);

        	findViewById(R.id.usedSandBox).setVisibility(View.GONE);
    	}
    	salforceCheckerTV.setText(Html.fromHtml(String.format(linkText)));

    }
    
	/**
	 * Toggles the Salesforce panel mode. The reference comparison works because setTag(1) and
	 * (Integer)1 both autobox through Integer.valueOf, which returns the same cached object for
	 * small values.
	 */
	public void checkerAuthClick(View view) {
    	Log.d(LOG_TAG, "checkerAuthClick " + view.getTag());
    	
    	if(view.getTag()==(Integer)1) {
    		salesForceControlsControl(false);
    	} else  {
    		salesForceControlsControl(true);
    	}
	}
	

	/**
	 * Runs again after the OAuth or Salesforce login screens close, so the labels and fields are
	 * refreshed here to reflect the new stored state.
	 */
	@Override
	protected void onResume() {
		Log.d(LOG_TAG, "onResume ");
		super.onResume();
		
		// For Salesforce in tag-1 mode, only the labels are refreshed.
		if (Crm.getTypeOfCrm(CrmPreferencesActivity.this).equalsIgnoreCase("salesforcecrm")) {
			TextView salforceCheckerTV = (TextView)findViewById(R.id.salforceCheckerTV);
			
			if (salforceCheckerTV.getTag()==(Integer)1) {
				chOauthLabels();
			}
		}
		
		boolean isOauthCRMLogged = Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(CrmPreferencesActivity.this));
		if (isOauthCRMLogged) {
			chOauthLabels();
			onUpdate();
		}

		// If authorization existed at creation but is gone now, the normal form is restored once
		// and the flag is cleared, so later resumes do nothing here.
		if (isOauth && !isOauthCRMLogged) {
			isOauth = false;
			
		    findViewById(R.id.ClearBtn).setVisibility(View.VISIBLE);
		    findViewById(R.id.TestConnectionBtn).setVisibility(View.VISIBLE);
		    findViewById(R.id.crmSetsLayout).setVisibility(View.VISIBLE);
		    findViewById(R.id.oauthActivateLayout).setVisibility(View.GONE);
		}
	}
	
	

    /**
     * In multi mode a changed connection name is stored when the screen is destroyed. The
     * comparison is trimmed and ignores case, so "Office" edited to " office " stores nothing.
     */
    @Override
	protected void onDestroy() {
    	if (CrmData.isMultiMode()) {
    		String newConnectName = ((EditText)findViewById(R.id.connectName)).getText().toString().trim();
    		if (!newConnectName.equalsIgnoreCase(startConnectName)) {
    			int logLevel = 5;
    			Log.d(LOG_TAG, "onDestroy new conn - " + newConnectName, logLevel);
    			DBManager.changeNameConnTableLog(proConnectId, newConnectName);
    		}
    	}
		super.onDestroy();
	}

	/**
	 * The premium act variant needs URL, user name, password and a visible, unmasked security key,
	 * whatever the generic flags chose. onUpdate then refills the fields.
	 */
	private void rebuildActivityForActPremiumCrm() {
    	((TextView)findViewById(R.id.NameTitle)).setText(getString(R.string.intro_crm_title_act_premium));
    	
    	findViewById(R.id.crmUrlLayout).setVisibility(View.VISIBLE);
    	findViewById(R.id.crmUserNameLayout).setVisibility(View.VISIBLE);
    	
    	findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.GONE);
    	
    	((TextView)findViewById(R.id.crmPasswordTitle)).setText(R.string.password);
 	
    	// Making the URL field focusable in touch mode lets requestFocus move the cursor there.
    	findViewById(R.id.crmUrl).setFocusableInTouchMode(true);
    	findViewById(R.id.crmUrl).requestFocus();
    	
        findViewById(R.id.crmSecurityKeyLayout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.crmSecurityKeyTitle)).setText(CrmData.get_prefs_crm_secret_key_title());
        ((EditText) findViewById(R.id.crmSecurityKey)).setTransformationMethod(null);
        
        ((TextView)findViewById(R.id.crmPasswordAdditionalInfoTitle)).setText(CrmData.get_prefs_crm_password_add_info());

        onUpdate();

	}
    
	/**
	 * Handles the act subtype dialog from Crm.showDlgSelectActCrmType. Checked position 1 stores
	 * actpremcrm under "actcrmtype", and any other position stores actcrm. The database and
	 * current CRM are then corrected, and only the premium choice rebuilds the form.
	 */
	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
	        ListView lv = ((AlertDialog)dialog).getListView();
	        
	        Log.d(LOG_TAG, "onClickListener Checked  = " + 
	        		(lv.getCheckedItemPosition()==0 ? "365" : "premium"));
	        
	        if (lv.getCheckedItemPosition()==1) {
	        	Crm.savePrefsByKey(CrmPreferencesActivity.this, "actcrmtype", "actpremcrm");
	        } else {
	        	Crm.savePrefsByKey(CrmPreferencesActivity.this, "actcrmtype", "actcrm");
	        }
	        DBManager.getInstance().correctActCrm(CrmPreferencesActivity.this);
			CrmData.setDfaultCurrentCrm();
	        
	        if (lv.getCheckedItemPosition()==1) {
	        	rebuildActivityForActPremiumCrm();
	        } 
			
		}
	};

	
	
	
	/**
	 * If Salesforce is logged in, revokes the token and wipes the stored account info. Otherwise
	 * opens the Salesforce login screen with the sandbox flag taken from the checkbox.
	 */
	public void onSalForceActivatClick (View view) {
		Log.d(LOG_TAG, "onSalForceActivatClick");
		
		if (Utils.isSalesForceLogined(CrmPreferencesActivity.this)) {
			Crm.salesForceCrmRevokeToken(CrmPreferencesActivity.this);
			
			Crm.saveCrmAccountInfo(CrmPreferencesActivity.this, "", "", "", "", "", true);
			
		    chOauthLabels(); 
		} else {
			Intent intent = new Intent(CrmPreferencesActivity.this, IntroActivity2CrmSalesForce.class);
		    intent.putExtra("sand_box", ((CheckBox)findViewById(R.id.usedSandBox)).isChecked());
		    
		    startActivity(intent);
		}
	}
	

	/**
	 * capsulecrm derives the help URL from the URL typed so far. If that result is empty, it falls
	 * back to the generic help URL like other CRMs.
	 */
	public void onPasswordAdditionalInfoClick(View view) {
		
		if (Crm.getTypeOfCrm(CrmPreferencesActivity.this).equalsIgnoreCase("capsulecrm")) {
            String urlTV = Utils.getExtraPasswordUrlForCapsuleCrm(CrmPreferencesActivity.this, ((EditText) findViewById(R.id.crmUrl)).getText().toString());
            
            if (!TextUtils.isEmpty(urlTV)) {
                Utils.runUrl(CrmPreferencesActivity.this, urlTV);
                return;
			}
        }
		
		
		String url = CrmData.get_prefs_crm_password_additional_info_url();
        Utils.runUrl(CrmPreferencesActivity.this, url);
	}

    /**
     * Copies the stored URL, user name, password and security key into the fields. The key field
     * is filled only for data2crm. For Salesforce, the key field shows the refresh_token parsed
     * from CrmData.get_crmSecurityKeyDebug when one is present.
     */
    private void onUpdate() {
	    ((EditText) findViewById(R.id.crmUrl)).setText(Crm.getCrmUrl(CrmPreferencesActivity.this));
	    ((EditText) findViewById(R.id.crmUserName)).setText(Crm.getCrmUserName(CrmPreferencesActivity.this));
	    ((EditText) findViewById(R.id.crmPassword)).setText(Crm.getCrmPassword(CrmPreferencesActivity.this));
	    ((EditText) findViewById(R.id.crmSecurityKey)).setText(Crm.getCrmSecurityKey(CrmPreferencesActivity.this));

	    if(crmProvider.equalsIgnoreCase("data2crm")) 
	    	((EditText) findViewById(R.id.crmKey)).setText(Crm.getCrmKey(CrmPreferencesActivity.this)); 
		
	    if (Crm.getTypeOfCrm(CrmPreferencesActivity.this).equalsIgnoreCase("salesforcecrm")) {
	    	String sfSecData = Utils.getRefreshTokenFromJSON(CrmData.get_crmSecurityKeyDebug(), "refresh_token");
        	if (!TextUtils.isEmpty(sfSecData)) {
        		((EditText) findViewById(R.id.crmSecurityKey)).setText(sfSecData);
        	}
	    }

    }

    /**
     * Disables every action control while a background task runs, so the user cannot start a
     * second task or leave mid-request. onPostExecute re-enables them.
     */
    private void setButtonsEnable(Boolean Available) {
    	findViewById(R.id.TestConnectionBtn).setEnabled(Available);
    	findViewById(R.id.SaveBtn).setEnabled(Available);
    	findViewById(R.id.CancelBtn).setEnabled(Available);
    	findViewById(R.id.setCustomBtn).setEnabled(Available);
    	((LinearLayout) findViewById(R.id.lt_clear)).setEnabled(Available);
    	((LinearLayout) findViewById(R.id.lt_save)).setEnabled(Available);
    	((LinearLayout) findViewById(R.id.lt_set_custom_field)).setEnabled(Available);
    }
    
    private boolean isNeedUpdate()
    {
    	if (isNeedCreate()) return false;
    	
    	if (!((EditText) findViewById(R.id.crmUrl)).getText().toString().equalsIgnoreCase(Crm.getCrmUrl(this))) return true;
    	if (!((EditText) findViewById(R.id.crmUserName)).getText().toString().equalsIgnoreCase(Crm.getCrmUserName(this))) return true;
    	if (!((EditText) findViewById(R.id.crmPassword)).getText().toString().equals(Crm.getCrmPassword(this))) return true;
    	
    	return false;
    }
    
    /**
     * An empty stored CRM key means no connection has been made yet, so a full create is needed.
     */
    private boolean isNeedCreate()
    {
    	if (TextUtils.isEmpty(Crm.getCrmKey(this))) return true;
    	return false;
    }
    
    /**
     * Returns true, with a toast and usually focus on the field, at the first failed check. The
     * order is Salesforce new-auth login, OAuth token, URL, user name, password, security key.
     * Rows are checked only when visible.
     */
    private boolean isNotFilledAllFields() {
    	
        if (Crm.getTypeOfCrm(CrmPreferencesActivity.this).equalsIgnoreCase("salesforcecrm")) {
        
        	// Unboxes the tag for a numeric comparison. This is safe here because onCreate always
        	// calls salesForceControlsControl for Salesforce, which sets the tag.
        	if ((Integer) ((TextView)findViewById(R.id.salforceCheckerTV)).
        					getTag() == 1) {
    
	        	if (!Utils.isSalesForceLogined(CrmPreferencesActivity.this)) {
	        		String msgErr = getString(R.string.toast_sf_savepref_err);
	        		Toast tstMsg = Toast.makeText(CrmPreferencesActivity.this, msgErr, Toast.LENGTH_SHORT);
	    			tstMsg.show();
	    			return true;
	        	}
        	}
        }

        if (Utils.isOauthAuthorize(CrmPreferencesActivity.this, Crm.getTypeOfCrm(CrmPreferencesActivity.this))) {

        	TextView salforceCheckerTV = (TextView)findViewById(R.id.salforceCheckerTV);
        	
    		if (TextUtils.isEmpty(Crm.getCrmSecurityKey(CrmPreferencesActivity.this))) {
        		String msgErr = getString(R.string.toast_sf_savepref_err);
        		Toast tstMsg = Toast.makeText(CrmPreferencesActivity.this, msgErr, Toast.LENGTH_SHORT);
    			tstMsg.show();
    			return true;
    		} 
        }
		
        
  if (findViewById(R.id.crmUrlLayout).getVisibility() == View.VISIBLE) {
	    	
	    	
	    	String valueUrl = ((EditText) findViewById(R.id.crmUrl)).getText().toString().trim();
			if (TextUtils.isEmpty(valueUrl) || (valueUrl.equalsIgnoreCase("http://")))
			{
	    		((EditText) findViewById(R.id.crmUrl)).requestFocus();
	    		
	    		Toast.makeText(CrmPreferencesActivity.this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg),
	                            ((TextView)findViewById(R.id.crmUrlTitle)).getText().toString()), Toast.LENGTH_LONG).show();
	    		
	    		return true;
	    	}
		
			if (!Utils.isUrlValid(valueUrl)) {
				valueUrl = Utils.validAndFixURL(valueUrl);
				if (TextUtils.isEmpty(valueUrl)) {
					Toast.makeText(CrmPreferencesActivity.this, getResources().getString(R.string.url_invalid), Toast.LENGTH_LONG).show();
					return true;
				} else {
					((EditText) findViewById(R.id.crmUrl)).setText(valueUrl);
				}
			}
			
			if (valueUrl.equalsIgnoreCase(CrmData.get_crm_default_url())) {
				((EditText) findViewById(R.id.crmUrl)).requestFocus();
				Toast.makeText(CrmPreferencesActivity.this, String.format(getResources().getString(R.string.error_use_default_url)),
	                            Toast.LENGTH_LONG).show();
	    		
	    		return true;
				
			}
			((EditText) findViewById(R.id.crmUrl)).setText(valueUrl);
		}
    	
		if (findViewById(R.id.crmUserNameLayout).getVisibility() == View.VISIBLE
				&& TextUtils.isEmpty(((EditText) findViewById(R.id.crmUserName)).getText().toString()))
		{
    		((EditText) findViewById(R.id.crmUserName)).requestFocus();
    		
    		Toast.makeText(CrmPreferencesActivity.this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg),
                    ((TextView)findViewById(R.id.crmUserNameTitle)).getText().toString()), Toast.LENGTH_LONG).show();
    		
    		return true;
    	}
    	
		if (findViewById(R.id.crmPasswordLayout).getVisibility() == View.VISIBLE &&
				TextUtils.isEmpty(((EditText) findViewById(R.id.crmPassword)).getText().toString()))
		{ 
			((EditText) findViewById(R.id.crmPassword)).requestFocus();
			Toast.makeText(CrmPreferencesActivity.this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg),
                    ((TextView)findViewById(R.id.crmPasswordTitle)).getText().toString()), Toast.LENGTH_LONG).show();

			return true;
		}

		if (findViewById(R.id.crmSecurityKeyLayout).getVisibility() == View.VISIBLE &&
				TextUtils.isEmpty(((EditText) findViewById(R.id.crmSecurityKey)).getText().toString()))
		{
			((EditText) findViewById(R.id.crmSecurityKey)).requestFocus();
			Toast.makeText(CrmPreferencesActivity.this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg),
                    ((TextView)findViewById(R.id.crmSecurityKeyTitle)).getText().toString()), Toast.LENGTH_LONG).show();

			return true;
		}
    	
    	return false;
    }
    
    /**
     * messagaeId selects the texts in ShowSuccessMessage and ShowErrorMessage: 1 gives test
     * wording and any other value gives create wording.
     */
    private void CreateTask(int action, int messagaeId) {
        new ConnectCrmTask(CrmPreferencesActivity.this, action, messagaeId).execute();
    }
    
    /**
     * When lead/contact saving is supported the user picks the record kind first; otherwise index
     * 0 is used.
     */
    public void onCustomFieldsSet(View view) {
    	if (CrmData.isMultitypeSaveSupport()) {
    		dlgSelectLeadOrContactSettingCustomField();
    	} else {
            new CustomFieldReqTask(CrmPreferencesActivity.this, 
            		Crm.getTypeOfCrm(CrmPreferencesActivity.this), 0
    				).execute();
    	}
        
    }
	
    /**
     * The options are the radio buttons' texts in group order, so the chosen index matches the
     * group: 0 for lead, 1 for contact. The one-element array lets the anonymous listeners store
     * the choice. The dialog cannot be dismissed by back or outside touch, and OK starts the
     * request with the last selection, 0 if none was made.
     */
    private void dlgSelectLeadOrContactSettingCustomField() {
		Log.d(LOG_TAG, "dlgSelectLeadOrContactSettingCustomField");

		final int[] idx = {0};

		try { 
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
	
			RadioGroup rg = (RadioGroup)findViewById(R.id.rg);
			String[] str = new String[rg.getChildCount()];
			for (int i=0; i < rg.getChildCount(); i++) {
			    str[i] = ((RadioButton)rg.getChildAt(i)).getText().toString();
			}
			
			
	        builder.setTitle(R.string.label_custom_field_set);
	        builder.setSingleChoiceItems(str, 0, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int item) {
	                ListView lv = ((AlertDialog)dialog).getListView();
	                
	                idx[0] = lv.getCheckedItemPosition();
	                
	            }
	        });

	        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new CustomFieldReqTask(CrmPreferencesActivity.this, 
												Crm.getTypeOfCrm(CrmPreferencesActivity.this), idx[0]
										).execute();
				}
			});
	        
			builder.show();

		} catch (Exception e) {
        	Log.e(LOG_TAG, "dlgSelectLeadOrContactSettingCustomField; E: "+ e.getMessage());
        }
	}
    
	 private void dlgSelectLeadOrContactSettingCustomField1() {
			Log.d(LOG_TAG, "dlgSelectLeadOrContactSettingCustomField");

			final int[] idx = {0};

			try { 
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
	
				RadioGroup rg = (RadioGroup)findViewById(R.id.rg);
				String[] str = new String[rg.getChildCount()];
				for (int i=0; i < rg.getChildCount(); i++) {
				    str[i] = ((RadioButton)rg.getChildAt(i)).getText().toString();
				}
				
				
		        builder.setTitle(R.string.label_custom_field_set);
		        builder.setSingleChoiceItems(str, 0, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int item) {
		                ListView lv = ((AlertDialog)dialog).getListView();
		                
		                idx[0] = lv.getCheckedItemPosition();
		                
		            }
		        });

		        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new CustomFieldReqTask(CrmPreferencesActivity.this, 
													Crm.getTypeOfCrm(CrmPreferencesActivity.this), idx[0]
											).execute();
					}
				});
		        
				builder.show();

			} catch (Exception e) {
	        	Log.e(LOG_TAG, "dlgSelectLeadOrContactSettingCustomField; E: "+ e.getMessage());
	        }
		}
     
    /**
     * Hides the keyboard first; a failure there is only logged. Fields are checked only when a
     * create or update is needed, and unchanged settings run action 5 without validation. Every
     * path uses message id 1 (test wording).
     */
    public void onTestConnection(View view) {
    	try { 
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "onTestConnection; E: " + e.getMessage());
    	}
    	if(isNeedCreate()) {
    		if (isNotFilledAllFields()) return;
    		CreateTask(1, 1);
    	}
    	else
    	if(isNeedUpdate()) {
    		if (isNotFilledAllFields()) return;
    		CreateTask(1, 1);
    	} else
    		CreateTask(5, 1);
    }
    
    public void onCancel(View view) {
        finish();
    }
    
    /**
     * Clears the fields and also wipes the stored account info at once, without waiting for Save.
     */
    public void onClear(View view) {
	    ((EditText) findViewById(R.id.crmUrl)).setText("");
	    ((EditText) findViewById(R.id.crmUserName)).setText("");
	    ((EditText) findViewById(R.id.crmPassword)).setText("");
	    ((EditText) findViewById(R.id.crmSecurityKey)).setText("");
	    
	    Crm.saveCrmAccountInfo(CrmPreferencesActivity.this, "", "", "", "", "", true);
    }

    /**
     * Called by ConnectCrmTask after a successful connection. The form credentials are stored only
     * when neither Salesforce new authorization nor OAuth applies, since those keep their tokens
     * elsewhere.
     */
    public void onSave() {
    	boolean logged = 
    	(!Crm.getTypeOfCrm(CrmPreferencesActivity.this).equalsIgnoreCase("salesforcecrm") 
    			|| !Utils.isSalesForceNewAuthorize(CrmPreferencesActivity.this))
    		&& 
    		!Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(CrmPreferencesActivity.this));

    	if (logged) {
	    	// For googlesheet, "x" is stored as the password when none is stored yet.
	    	if (Crm.getTypeOfCrm(CrmPreferencesActivity.this).equalsIgnoreCase("googlesheet")
	    			&& TextUtils.isEmpty(Crm.getCrmPassword(CrmPreferencesActivity.this))) {
		    	Crm.saveCrmPassword(CrmPreferencesActivity.this, "x", true);
		    }

	    	// The fourth value is stored empty. The security key comes from storage when its row
	    	// is hidden, so a hidden row does not erase it.
	    	Crm.saveCrmAccountInfo(CrmPreferencesActivity.this, 
	    					((EditText) findViewById(R.id.crmUrl)).getText().toString(),
	    					((EditText) findViewById(R.id.crmUserName)).getText().toString(),
	    					((EditText) findViewById(R.id.crmPassword)).getText().toString(),
	    					"",
	    					findViewById(R.id.crmSecurityKeyLayout).getVisibility() == View.GONE
	    						? CrmData.getCrmSecurityKey(CrmPreferencesActivity.this)
	    						: ((EditText) findViewById(R.id.crmSecurityKey)).getText().toString(),
	    					false
	    		);
    	}
    	
    	if (CrmData.isMultitypeSaveSupport()) {
    		boolean isLeadIsNeedSave = true;
    		RadioGroup rg = (RadioGroup)findViewById(R.id.rg);
    		// Lead is stored only when the checked button is child 0. With nothing checked,
    		// findViewById(-1) gives null and indexOfChild gives -1, so contact is stored.
    		if (rg.indexOfChild(findViewById(rg.getCheckedRadioButtonId()))!=0) {
    			isLeadIsNeedSave = false;
    		}	
    		Crm.saveIsLeadNeedSave(CrmPreferencesActivity.this, isLeadIsNeedSave);
    	}
	}
	
    
	/**
	 * Stores the lead/contact choice with the same index rule as onSave, then closes the screen
	 * without contacting the CRM.
	 */
	private void finishWithMultytypeSaveSetting() {
		if (CrmData.isMultitypeSaveSupport()) {
			boolean isLeadChecked = false;
    		RadioGroup rg = (RadioGroup)findViewById(R.id.rg);
    		if (rg.indexOfChild(findViewById(rg.getCheckedRadioButtonId()))==0) {
    			isLeadChecked = true;
    		}
    		Crm.saveIsLeadNeedSave(CrmPreferencesActivity.this, isLeadChecked);
    	}
    	finish();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Validation is skipped for Salesforce new authorization and for OAuth, whose credentials come
     * from their own login screens. Those Salesforce users and sessions already connected through
     * bcr2crm finish without a new login.
     */
    public void onSave(View view) {
		Log.d(LOG_TAG, "onSave " + Crm.getTypeOfCrm(CrmPreferencesActivity.this));
		
		Log.d(LOG_TAG, "onSave isLogged " + CrmData.isLoggedCurrentCrm());
    	if (!(  (Crm.getTypeOfCrm(CrmPreferencesActivity.this).equalsIgnoreCase("salesforcecrm") 
    				&& Utils.isSalesForceNewAuthorize(CrmPreferencesActivity.this)) 
    			|| Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(CrmPreferencesActivity.this))
    			)) {
    		if (isNotFilledAllFields()) return;
    	}
    	
    	if (connected && crmProvider.equalsIgnoreCase("bcr2crm")) {
    		finishWithMultytypeSaveSetting();
    		return;
    	}
    	
    	
    	
    	if (Crm.getTypeOfCrm(CrmPreferencesActivity.this).equalsIgnoreCase("salesforcecrm") 
    			&& Utils.isSalesForceNewAuthorize(CrmPreferencesActivity.this)) {
    		finishWithMultytypeSaveSetting();
    		return;
    	}
    	try { 
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "onSave; E: " + e.getMessage());
    	}
    	
    	// Action 2 with message id 2 (create wording) runs when settings are new or changed.
    	// Otherwise only the lead/contact choice is stored and the screen closes.
    	if(isNeedCreate()) {    		
    		CreateTask(2, 2);
    	}
    	else
    	if(isNeedUpdate()) {
    		CreateTask(2, 2);
    	} else
    		finishWithMultytypeSaveSetting();
    	
    }
    
    /**
     * Id 1 shows the test-success text, and any other id shows the create-success text.
     */
    public void ShowSuccessMessage(int messagaeId)
    {
    	if(messagaeId == 1){
        	final String message = getString(R.string.prefs_crm_test_success_msg);
    	
        	Toast tstMsg = Toast.makeText(CrmPreferencesActivity.this, message, Toast.LENGTH_LONG);
        	tstMsg.show();
    	}else{
        	final String message = getString(R.string.prefs_crm_create_success_msg);
    	
        	Toast tstMsg = Toast.makeText(CrmPreferencesActivity.this, message, Toast.LENGTH_LONG);
        	tstMsg.show();
    	}
    }
    
    /**
     * Uses the pending ErrorLog message and detail, if any, and clears ErrorLog so a later dialog
     * does not repeat them. Id 1 selects test-failure wording, and any other id selects
     * create-failure wording.
     */
    public void ShowErrorMessage(int messageId)
    {
    	String error = "";
    	String description = "";
    	if(ErrorLog.isError()){
    		error = ErrorLog.get();
    		description = ErrorLog.getDetail();
    		
    		Log.e(LOG_TAG,            "ShowErrorMessage; "
    				+ "Error code: " + ErrorLog.error_code 
    				+ "; Error: " +    ErrorLog.error 
    				+ "; Description: "  +  ErrorLog.error_description);
    		
    		ErrorLog.Clear();
    	}
    	String message = getString(R.string.prefs_crm_create_error_msg);
    	if(messageId == 1){
    		message = getString(R.string.prefs_crm_test_error_msg);
    	}
       	
    	ShowErrorDialog showErrorDialog = new ShowErrorDialog(CrmPreferencesActivity.this, 
																"", 
																message, 
																error, 
																description);
       	showErrorDialog.run();
    }
    
    /**
     * Opens the tutorial video only when its URL resource is non-empty.
     */
    public void onCustomFieldVideoClick(View view) {
        	String videoUrl = getString(R.string.prefs_crm_custom_field_video_url); 

			if (!TextUtils.isEmpty(videoUrl)) {
				Utils.runUrl(CrmPreferencesActivity.this, videoUrl);
			}
	}

    /**
     * Result codes: -1 is the starting value, 0 means a key was returned, and 100 means the
     * bcr2crm login threw. onPostExecute treats every value except 0 as failure. For providers
     * other than bcr2crm no login runs, so the code stays -1.
     */
    class ConnectCrmTask extends AsyncTask<Void, Void, Void> {
    	
    	long resultCode = -1;
    	
    	private Context context;
		private int action;
		private int messagaeId;
		private String crmUrl;
		private String crmUserName;
		private String crmPassword;
		private String crmSecurityKey;
		private String crmKey;
		private int crmVersion;
		private String crmType;

		ConnectCrmTask(Context mContext, int action_, int messagaeId_) {
    		action = action_;
    		context = mContext;
    		messagaeId = messagaeId_;
    	}

		/**
		 * Reads every field on the UI thread before the background work starts, because views must
		 * not be touched from doInBackground.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			crmUrl = ((EditText) findViewById(R.id.crmUrl)).getText().toString();
		    crmUserName = ((EditText) findViewById(R.id.crmUserName)).getText().toString();
		    crmPassword = ((EditText) findViewById(R.id.crmPassword)).getText().toString();
		    crmSecurityKey = ((EditText) findViewById(R.id.crmSecurityKey)).getText().toString();
		    crmKey = ((EditText) findViewById(R.id.crmKey)).getText().toString();
			
		    crmVersion = 40;
		    crmType = Crm.getTypeOfCrm(context);

			waitProgressBar.setVisibility(View.VISIBLE);
			setButtonsEnable(false);
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Success means Crm.crmLogin returned a non-empty key.
				if(crmProvider.equalsIgnoreCase("bcr2crm")){
			    	crmKey = Crm.crmLogin(context, crmType, crmUserName, 
						crmPassword, crmUrl, crmSecurityKey, crmVersion, true);
								
			    	if (!TextUtils.isEmpty(crmKey)) {
			    		resultCode = 0;
			    	}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "ConnectCrmTask; doInBackground E1: " + e.getMessage());
				if(crmProvider.equalsIgnoreCase("bcr2crm")) {
					resultCode = 100;
				}
			}
			
			// After a successful login on a CRM with custom fields, the entered values are stored
			// first so that getCustomFieldsFromCrm can use them. Any failure here is only logged
			// and does not change resultCode.
			try {
	    		if (
	    				Crm.isCrmSupportCustomFields(context).equalsIgnoreCase("yes")
	    				&& resultCode == 0) {
	    			CardData cardData = new CardData();
	    			
        			Crm.saveCrmAccountInfo(
	    					context, 
	    					crmUrl, crmUserName, crmPassword, "", crmSecurityKey, 
	    					false);
	    			
	            	cardData.getCustomFieldsFromCrm(context);
	    		}
	    	} catch (Exception e) {
	    		Log.e(LOG_TAG, "ConnectCrmTask; E2.1: " +e.getMessage());
	    	}
			return null;
		}

        protected void onPostExecute(Void result) {
        	super.onPostExecute(result);
    		
    		waitProgressBar.setVisibility(View.GONE);
			setButtonsEnable(true);
			
    		// On success onSave stores the form, a toast confirms, and the screen closes.
    		if(resultCode == 0) {
    			connected = true;
    			onSave();
    			ShowSuccessMessage(messagaeId);
    			finish();
    		} else {
    			connected = false;
    			// For workbooks, a stored security key longer than one character leads to a
    			// database selection dialog attached to the Test button instead of the error
    			// dialog. If building that dialog throws, the error dialog is shown after all.
    			if (Crm.getTypeOfCrm(context).equalsIgnoreCase("workbookscrm")) {
    				String dbValue = Crm.getCrmSecurityKey(context);
    				if ((!TextUtils.isEmpty(dbValue) && (dbValue.length()>1))) {
    				    try { 
	    					Button workbooksSelectDBTB = (Button)findViewById(R.id.TestConnectionBtn);
	    					
	    					Utils.workbooksSelectDBAlterDlg(CrmPreferencesActivity.this, 
	    													dbValue, 
	    													workbooksSelectDBTB
	    													);
	    					return;
    				    } catch (Exception e) {
    				      	Log.e(LOG_TAG, "onPostExecute; Workbooks E1: " + e.getMessage());
    			      
    				    }
    				}
    				
    			}
    			// A freshsales 401 opens the multi-CRM loading dialog instead. ErrorLog is left as
    			// it is on this path.
    			if (("freshsalescrm".equalsIgnoreCase(Crm.getTypeOfCrm(context)))
    					&& ErrorLog.isError()
    					&& ErrorLog.error_code==401
    					) {
                    new LoadMultiCRMDlg(CrmPreferencesActivity.this, "",
                    		getString(R.string.fresh_sales_load_multi)).run();
                    return;    			
    			}


				ShowErrorMessage(messagaeId);
    			}
    		}
    	}

    /**
     * Fetches the CRM's field list in the background for the custom-field editor. onPreExecute
     * clears ErrorLog so any error shown afterwards comes from this request.
     */
    class CustomFieldReqTask extends AsyncTask<Void, Void, Void> {
		
	    private final String TAG = "CrmPreferencesActivity CustomFieldReqTask";

		private Context context;
		private String crmType;
		
		public String error;
		public JSONArray resultJA = null;
		/**
		 * Record kind passed to the editor: 0 for lead and 1 for contact, in radio group order.
		 */
		private int leadOrContactIdx = 0;

		
		CustomFieldReqTask(Context mContext, String tpCRM,
						int leadOrContactIdx_) {
    		context = mContext;
    		crmType = tpCRM;
    		leadOrContactIdx = leadOrContactIdx_;
    		
    	}

		protected void onPreExecute() {
			super.onPreExecute();

			waitProgressBar.setVisibility(View.VISIBLE);
			setButtonsEnable(false);
			
			ErrorLog.Clear();
			
		}
		@Override
		protected Void doInBackground(Void... params) {

			try {
				// fibrecrm, suitecrm and sugarcrm share one fetcher. Any other type leaves
				// resultJA null, which onPostExecute reports as an error.
				switch (crmType) {
					case "pipedrivecrm":
						resultJA = CustomFields.getFieldsPipedrive(context);
						break;
					case "fibrecrm":
					case "suitecrm":
					case "sugarcrm":
						resultJA = CustomFields.getFieldsSuite(context);
						break;
					case "msdynamicscrm":
                        resultJA = CustomFields.getFieldsDynamics(context);
						break;
					case "salesforcecrm":
                        resultJA = CustomFields.getFieldsSalesforce(context);
						break;
					case "hubspotcrm":
                        resultJA = CustomFields.getFieldsHubspot(context);
						break;
					default:
                        resultJA = null;
                        Log.e(TAG, "doInBackground Unsupported type: " + crmType);
                        break;
				}
				
			} catch (Exception e) {
		        Log.e(TAG, "doInBackground E1: " + e.getMessage());
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
    		
			try {
	    		waitProgressBar.setVisibility(View.GONE);
				setButtonsEnable(true);
				
				// A non-null list is passed as JSON text together with the record index. A null
				// list shows the ErrorLog message if one is set, otherwise a generic text.
				if(resultJA != null) {
					Utils.subStr(resultJA.toString(), 50, true);
					
	    			Intent intent = new Intent(CrmPreferencesActivity.this, CustomFieldSetActivity.class);
	    			intent.putExtra("allfieldsja", resultJA.toString());
	    			intent.putExtra("cstfieldslditm", leadOrContactIdx);
	   			
	                startActivity(intent);	    			
				
				} else { // resultJA==null
					String error = getString(R.string.err_handle_cstm_field_value);

					if (ErrorLog.isError()) {
						error = ErrorLog.get();
					}
			   		Toast tstMsg = Toast.makeText(CrmPreferencesActivity.this, error, Toast.LENGTH_LONG);
					tstMsg.show();
				}
				
			} catch (Exception e) {
		        Log.e(TAG, "onPostExecute E1: " + e.getMessage());
				
			}
			
			
    	}

    }

}
