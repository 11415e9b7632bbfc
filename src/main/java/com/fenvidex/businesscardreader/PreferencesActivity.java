/*
 * Builds the settings screen from one of two XML layouts, then tailors it in onCreate. Depending
 * on CRM type, multi mode, billing count, country and offer credits, it removes entries from their
 * categories, rewrites summaries and attaches click handlers that open other activities, show
 * dialogs or store values. The multi-select recognition-language list gets a filter and a
 * selection limit, and an intent extra can open its dialog at once. Location saving is tied to the
 * fine-location permission: the checkbox is cleared on open if the permission is missing, and
 * onRequestPermissionsResult later sets it to the grant outcome.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvidex.businesscardreader.billing.Billing;

public class PreferencesActivity extends PreferenceActivity {
	private static final String LOG_TAG = "PreferencesActivity";

	/**
	 * Analytics tracker taken from the application in onCreate; the About, Billing and
	 * support-mail click handlers send events through it, so it must be set before any listener
	 * can fire.
	 */
	public Tracker mTracker;

	private static final int PERMISSION_REQUEST_LOCATION = 186;
	private static final int PERMISSION_WRITE_SETTINGS_REQUEST_CODE = 1;

	/**
	 * Opens this screen with a plain explicit intent and no extras, so the language dialog is not
	 * opened automatically by the "tmp1" check at the end of onCreate.
	 */
	public static void start(Context context) {
		Intent i = new Intent(context, PreferencesActivity.class);
		context.startActivity(i);
	}

	/**
	 * Selection bounds for the recognition-language list: at least one and at most three
	 * languages.
	 */
	private static final int MIN_LANGUAGES_COUNT = 1;
	private static final int MAX_LANGUAGES_COUNT = 3;
	private static final String ERROR_MSG_MIN_LANGUAGES_COUNT_EXCEEDED = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
		// The "personal" CRM type gets its own layout; the same check runs again below to drop the
		// save-to-contacts and CRM-settings entries from the contact category.
		if (CrmData.get_crm_type().equalsIgnoreCase("personal")){
			addPreferencesFromResource(R.xml.preferences1);
		}
		else addPreferencesFromResource(R.xml.preferences);
		
		// Runs before any listener is attached, because several handlers read mTracker when
		// clicked.
		mTracker = ((BaseBusinessCardReaderApplication) getApplication()).getDefaultTracker();
		mTracker.setScreenName(getClass().getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// pref is kept to the end of onCreate, where an intent extra can open its dialog directly.
		ListPreferenceMultiSelect pref = (ListPreferenceMultiSelect) getPreferenceScreen().findPreference(getString(R.string.key_recognition_languages_bcr));
		// bcrLanguagesFilter is an instance field, so its initializer has already run by the time
		// onCreate executes.
		pref.setFilter(bcrLanguagesFilter);
		
		// Applies the 1-to-3 bounds, pairing them with message texts from the ocr_dlg string
		// resources and the null constant above.
		pref.setEntriesCountConstraint(MIN_LANGUAGES_COUNT, getString(R.string.ocr_dlg_min_languages_count_reached)
			,ERROR_MSG_MIN_LANGUAGES_COUNT_EXCEEDED, MAX_LANGUAGES_COUNT, getString(R.string.ocr_dlg_max_languages_count_reached)
			,getString(R.string.ocr_dlg_max_languages_count_exeeded));
		
		ListPreference prefAccountList = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.prefs_contact_account_key));
		if (prefAccountList != null) {
			// Entries show the account names while stored values come from a shallow clone whose
			// first slot is replaced, so choosing the first entry stores an empty string; e.g.
			// names [A, B] give values ["", B], and changing the clone leaves the names untouched.
			CharSequence[] accountNames = Utils.getAccountNames(this, true);
			CharSequence[] accountValues = accountNames.clone();
			accountValues[0] = "";
			prefAccountList.setEntries(accountNames);
			prefAccountList.setEntryValues(accountValues);
		}
		
		Preference prefShowAbout = findPreference(getString(R.string.prefs_show_about_key));
		if (prefShowAbout != null) {
			prefShowAbout.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Utils.sendStatistic(mTracker, "Activity", "About", null, 1);
					Intent intent = new Intent(PreferencesActivity.this, AboutActivity.class);
					startActivity(intent);
					// Returning true marks the click handled, so the framework does not go on to
					// process any intent set on the preference.
					return true;
				}
			});
		}
		
		Preference prefShowBilling = findPreference(getResources().getString(R.string.prefs_show_billing_key));
		if (prefShowBilling != null) {
			prefShowBilling.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Utils.sendStatistic(mTracker, "Activity", "Billing", null, 1);
					Intent intent = new Intent(PreferencesActivity.this, BillingActivity.class);
					startActivity(intent);
					return true;
				}
			});
		}

		Preference prefTestConnectOCR = findPreference(getResources().getString(R.string.prefs_show_test_connect_ocr_key));
		if (prefTestConnectOCR != null) {
			prefTestConnectOCR.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(PreferencesActivity.this, TestConnectActivity.class);
					startActivity(intent);
					return true;
				}
			});
		}

		Preference prefSaveToContacts = findPreference(getResources().getString(R.string.prefs_contact_save_to_contacts_key));
		if (prefSaveToContacts != null){
			if(CrmData.get_crm_type().equalsIgnoreCase("personal")){
			try{
			// A missing category makes pgroup null and the resulting exception is swallowed,
			// leaving the entry in place.
			PreferenceGroup pgroup = (PreferenceGroup) findPreference(getString(R.string.prefs_contact_category_key));
			pgroup.removePreference(prefSaveToContacts);}
			catch (Exception e) {}}
		}
		
		Preference prefCrmPreferences = findPreference(getResources().getString(R.string.prefs_crm_preferences_key));
		if (prefCrmPreferences != null) {
			if(CrmData.get_crm_type().equalsIgnoreCase("personal"))
			{
			try{
				PreferenceGroup pgroup = (PreferenceGroup) findPreference(getString(R.string.prefs_contact_category_key));
				pgroup.removePreference(prefCrmPreferences);
			}
			catch(Exception e) {}
			}
			// The target is chosen at click time, not at screen creation: multi mode opens
			// MultiLogActivity with the "Prefs" extra, otherwise CrmPreferencesActivity.
			prefCrmPreferences.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent;
					if (CrmData.isMultiMode()) {
						intent = new Intent(PreferencesActivity.this, MultiLogActivity.class);
						intent.putExtra("Prefs", true);
						
					} else {
						intent = new Intent(PreferencesActivity.this, CrmPreferencesActivity.class);
					}
					startActivity(intent);
					return true;
				}
			});
		}
		Preference prefSendLogsByEmail = findPreference(getString(R.string.prefs_log_send_email_key));

		if (prefSendLogsByEmail != null) {
			prefSendLogsByEmail.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Utils.sendStatistic(mTracker, "Send Mail","Support", null, 1);
					Log.sendLogsByEmail(preference.getContext());
					return true;
				}
			});
		}

		Preference prefShowNetworkOffer = findPreference(getResources().getString(R.string.prefs_show_network_offer_key));
		if (prefShowNetworkOffer != null) {
			// Zero or negative offer credits hide the entry; e.g. 0 credits removes it from the
			// other category, while 2 credits keep it with a handler that opens
			// SocNetworkOfferActivity.
			if(Utils.getCountNetworkOfferCredits(this)<=0){	

				try{	
					Preference toremove = findPreference(getResources().getString(R.string.prefs_show_network_offer_key));
					PreferenceGroup pgroup = (PreferenceGroup) findPreference(getString(R.string.prefs_other_category_key));
					pgroup.removePreference(toremove);}
				catch (Exception e) {}
			}		
			else {
			
				prefShowNetworkOffer.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(PreferencesActivity.this, SocNetworkOfferActivity.class);
						startActivity(intent);
						return true;
					}
				});
			}
		}

		// Multi mode always shows the Pro upload summaries; otherwise the CRM summaries apply only
		// when the configured CRM type accepts file attachments, and the XML defaults stay if it
		// does not or the lookup throws.
		if (CrmData.isMultiMode()) {
			findPreference(getString(R.string.prefs_upload_card_image_key)).setSummary(getString(R.string.prefs_upload_card_image_Pro_summary));
			findPreference(getString(R.string.prefs_upload_voice_note_key)).setSummary(getString(R.string.prefs_upload_voice_note_Pro_summary));
		} else {
			try {
				if (Crm.canAttachFileIntoCRM(Crm.getTypeCrmFromSet(this))) {
					findPreference(getString(R.string.prefs_upload_card_image_key)).setSummary(getString(R.string.prefs_upload_card_image_CRM_summary));
					findPreference(getString(R.string.prefs_upload_voice_note_key)).setSummary(getString(R.string.prefs_upload_voice_note_CRM_summary));
				}
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "onCreate change summary upload E:"+e.getMessage());
			}
		}
		
		Preference prefShowPersonalDataSafety = findPreference(getResources().getString(R.string.prefs_gdpr_key));	
		if (prefShowPersonalDataSafety != null) {	

			// Outside GDPR countries the entry is removed; inside, a click shows the GDPR dialog
			// with false as its second argument.
			if(!Utils.isGDPRCountry(this)){

				try {	
					Preference toremove = findPreference(getResources().getString(R.string.prefs_gdpr_key));
					PreferenceGroup pgroup = (PreferenceGroup) findPreference(getString(R.string.prefs_other_category_key));
					pgroup.removePreference(toremove);}
				catch (Exception e) {}
			}		
			else {

				prefShowPersonalDataSafety.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {		
						Log.d(LOG_TAG, "onClick prefShowPersonalDataSafety");
						Utils.showGDPRDlg(PreferencesActivity.this, false);
						return false;
					}
				});
			}
		}

		//	HD idea	
		Preference prefHdIdea = findPreference(getString(R.string.prefs_idea_key));	
		if (prefHdIdea != null) {
			prefHdIdea.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Opens a link from string resources; returning false lets the framework
					// continue with any intent set on the preference.
					Utils.runUrl(PreferencesActivity.this, getString(R.string.aha_idea_link));
					return false;
				}
			});
		}

		final Preference prefShowBaner = findPreference(getResources().getString(R.string.prefs_show_baner_key));	
		if (prefShowBaner != null) {	
			// The banner toggle is hidden in multi mode, for corporate users, or when the billing
			// total count is negative; otherwise unchecking it is guarded by the handler below.
			if((CrmData.isMultiMode() || Crm.isCorporateUser(PreferencesActivity.this)) || Billing.getBillingPtr().getTotalCount()< 0){

				try {	
					Preference toremove = findPreference(getResources().getString(R.string.prefs_show_baner_key));
					PreferenceGroup pgroup = (PreferenceGroup) findPreference(getString(R.string.prefs_other_category_key));
					pgroup.removePreference(toremove);}
				catch (Exception e) {}
			}
			else{
				prefShowBaner.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// A CheckBoxPreference toggles before its click listener runs, so
						// isChecked is the new state. Unchecking is undone when the billing total
						// count is under 100: count 40 puts the check back and shows the warning,
						// count 150 lets the uncheck stand.
						boolean showBaner  =((CheckBoxPreference) prefShowBaner).isChecked();
						Log.d(LOG_TAG, "onClick prefShowBaner checked: "+showBaner);
						if(!showBaner && Billing.getBillingPtr().getTotalCount()< 100) {
							((CheckBoxPreference) prefShowBaner).setChecked(true);				 
							showDialogAboutDenyShowBaner();}
						return false;
					}
				});
			}
		}

		Preference prefFreeImages = findPreference(getResources().getString(R.string.prefs_get_gift_notif_key));
		if (prefFreeImages != null) {
			// Removed when gift notifications are unavailable; when kept, it gets no click handler
			// here.
			if(!Utils.isGiftNotifAvailable(this)){
				try {  
					Preference toremove =findPreference(getResources().getString(R.string.prefs_get_gift_notif_key));
					PreferenceGroup pgroup = (PreferenceGroup) findPreference(getString(R.string.prefs_other_category_key));
					pgroup.removePreference(toremove);
				}
				catch(Exception e){}
			}	
		}

		Preference prefVcfSetting = findPreference(getString(R.string.prefs_vcf_setting_key));
		if(prefVcfSetting!= null) {
			prefVcfSetting.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {		

					Log.d(LOG_TAG, "onClick vCardPref");
					// Only multi mode opens the vCard settings with the "Prefs" extra; otherwise
					// the Pro-offer dialog is shown and false is returned.
					if(CrmData.isMultiMode()){
						Intent intent = new Intent(PreferencesActivity.this, VcardDataActivity.class);
						intent.putExtra("Prefs", true);
						startActivity(intent);
						return true;
					}
					else Utils.ShowInforamtionAndOffersBuyProAlterDlg(PreferencesActivity.this, R.string.dlg_title_property_available_pro_vers, R.string.dlg_msg_property_available_pro_vers);
					return false;
				}
			});
		}

		Preference prefAskListCrmSave = findPreference(getString(R.string.prefs_pro_ask_list_crm_save_key));
		if(prefAskListCrmSave != null)
		{
			// This entry belongs to multi mode only; single mode removes it from the contact
			// category.
			if(!CrmData.isMultiMode()){
				try{	
					Preference prefToremove = findPreference(getResources().getString(R.string.prefs_pro_ask_list_crm_save_key));
					PreferenceGroup pgroup = (PreferenceGroup) findPreference(getString(R.string.prefs_contact_category_key));
					pgroup.removePreference(prefToremove);}
				catch (Exception e){}
			}  
		}

		final Preference prefSaveLocation = findPreference(getString(R.string.prefs_detect_country_key));
		if(prefSaveLocation != null){
			// A stored checked state is cleared on open when Utils.checkPermission reports no
			// fine-location permission, so the box matches what the app can actually do.
			if(((CheckBoxPreference) prefSaveLocation).isChecked()){
				Log.hd(LOG_TAG, "saveLocation was CHECKED");
				if(!Utils.checkPermission(this,new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}
				,0, false)){
					((CheckBoxPreference) prefSaveLocation).setChecked(false);
					Log.hd(LOG_TAG, "saveLocation Changed to UNCHECKED");
				}
			}
			prefSaveLocation.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// saveLocation is the new state after the toggle. Turning it on outside multi
					// mode is reverted and the Pro offer shown; in multi mode a permission request
					// goes out with PERMISSION_REQUEST_LOCATION and onRequestPermissionsResult
					// sets the box from the answer. Turning it off needs no action.
					boolean saveLocation  = ((CheckBoxPreference) prefSaveLocation).isChecked();
					Log.d(LOG_TAG, "onClick saveLocation checked: "+saveLocation);
					if(saveLocation && !CrmData.isMultiMode()){
						((CheckBoxPreference) prefSaveLocation).setChecked(false);
						Utils.ShowInforamtionAndOffersBuyProAlterDlg(PreferencesActivity.this, R.string.dlg_title_property_available_pro_vers, R.string.dlg_msg_property_available_pro_vers);
					}
					if(saveLocation && CrmData.isMultiMode())
						Utils.checkPermission(PreferencesActivity.this,new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}
						, PERMISSION_REQUEST_LOCATION, true);
					return false;
				}
			});
		}

		// Runs after the CRM-settings block, so for unsupported CRMs the entry is dropped even
		// though a click listener was attached to it above.
		if(!Crm.isSupprtCrm(this)){  // remove CRM setting for notSupported CRM
			try{	
				Preference prefToremove = findPreference(getString(R.string.prefs_crm_preferences_key));
				PreferenceGroup pgroup = (PreferenceGroup) findPreference(getString(R.string.prefs_contact_category_key));
				pgroup.removePreference(prefToremove);}
			catch (Exception e){}
		} 
		
		Preference prefSaveCustomField = findPreference(getString(R.string.prefs_ask_save_data_to_custom_field_key));
		if (prefSaveCustomField != null){
			String typeCrm = Crm.getTypeCrmFromSet(this);
			// The custom-field question applies only to the pipedrivecrm and amocrm types,
			// compared ignoring case; any other type removes it.
			if(!typeCrm.equalsIgnoreCase("pipedrivecrm") && !typeCrm.equalsIgnoreCase("amocrm")){
				try{	
					PreferenceGroup pgroup = (PreferenceGroup) findPreference(getString(R.string.prefs_contact_category_key));
					pgroup.removePreference(prefSaveCustomField);
				}
				catch (Exception e){}
			} 
			else {
				// pipedrive or amocrm
				int askToSaveCustomFld  = Crm.getIntPrefsByKey(this, "cr_custom_fld");
				((CheckBoxPreference) prefSaveCustomField).setChecked(askToSaveCustomFld == 1);		
				// add "BCR Note" 
				String summary = String.format(getString(R.string.prefs_ask_save_data_to_custom_field_summary), "BCR Note");					
				summary = Utils.trimEndingW(summary); 
				prefSaveCustomField.setSummary(summary);
				// Stored under "cr_custom_fld" as 1 when checked and 2 when unchecked; on the next
				// open only 1 renders as checked, so any other value shows the box unchecked.
				prefSaveCustomField.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						boolean askToSaveCustomFld  =((CheckBoxPreference) prefSaveCustomField).isChecked();
						Log.d(LOG_TAG, "onClick saveCustomField checked: "+askToSaveCustomFld);
						int value = askToSaveCustomFld ? 1:2;
						Crm.savePrefsByKey(PreferencesActivity.this, "cr_custom_fld", value);  
						
						return false;
					}
				});
			}
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// A true "tmp1" extra opens the language dialog straight away and asks it to close
			// this activity once the dialog ends.
			if (intent.getBooleanExtra("tmp1", false)) {
				pref.setCloseActivityAfterDlg(true);
				pref.showDialog(null);
			}
		}

	}

	/**
	 * Accepts every value, so no recognition language is hidden from the list.
	 */
	ListPreferenceMultiSelect.Filter bcrLanguagesFilter = new ListPreferenceMultiSelect.Filter() {
		@Override
		public boolean isEntryVisible(CharSequence value) {
			return true;
		}
	}; 
	
	/**
	 * Explains why the banner cannot be switched off; the OK handler is empty, so pressing it only
	 * dismisses the dialog.
	 */
	private void showDialogAboutDenyShowBaner() {
		Log.d(LOG_TAG, "showDialogAboutDenyShowBaner");

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.warning);
		String msg = getString(R.string.dlg_dont_deny_show_baner);
		alert.setMessage(msg);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}
	
	  @Override
	    protected void onDestroy() {
	        Log.d(LOG_TAG, "onDestroy");
	        super.onDestroy();
	    }
	  
	  @Override
	    protected void onResume() {
	        Log.d(LOG_TAG, "onResume");
	        super.onResume();
	    }
	  
	  @Override
	    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	        // Only the location request is handled, and an empty grantResults is skipped so index
	        // 0 is never read out of range; a grant checks the box, a denial clears it.
	        if (requestCode == PERMISSION_REQUEST_LOCATION && grantResults.length > 0) {
				Log.d(LOG_TAG, "onRequestPermissionsResult location grant: "+grantResults[0]);
				Preference prefSaveLocation = findPreference(getString(R.string.prefs_detect_country_key));
				boolean isSave = grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if(prefSaveLocation != null)
					((CheckBoxPreference) prefSaveLocation).setChecked(isSave);
			}
	        
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	

}
