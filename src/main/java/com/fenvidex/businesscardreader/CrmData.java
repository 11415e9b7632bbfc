/*
 * Keeps static state for the currently selected CRM connection: a CrmLogInfo record loaded by id
 * or by default, plus an app Context and a multi-mode flag captured by the first constructor call.
 * Most getters read from that record when one is set, and otherwise fall back to string or bool
 * resources or to saved preferences. In multi mode, several values come from resource arrays
 * indexed by the record's crm_id. Setters change the record and persist it through save. Queries
 * over the log and crm tables count, check and list logged connections. A CrmData must be
 * constructed before any getter that uses context, because most of them dereference it without a
 * null check.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;

public class CrmData {
	
	private static final String LOG_TAG = "CrmData";
	/**
	 * Used only as a flag, so that the first constructor call is the only one that initialises the
	 * static fields.
	 */
	private static CrmData instance = null;
	/**
	 * Set once by the first constructor; most getters dereference it directly.
	 */
	private static Context context = null;
	/**
	 * Null until setCurrentCrm or setDfaultCurrentCrm succeeds, and reset to null when loading
	 * fails; nearly every getter branches on it.
	 */
	private static CrmLogInfo curCrmLogInfo = null;
	/**
	 * Turns on the per-connection resource-array lookups and the database queries in isLoggedSaved
	 * and getCountLoggedCrm.
	 */
	private static boolean isMultiMode = false;
	private static boolean isCognitoIgnore = false;
	
	/**
	 * Builds the record for the given id. Any exception from the CrmLogInfo constructor clears the
	 * current record so getters use their fallbacks, and the method returns false.
	 */
	public static boolean setCurrentCrm(int id){
		
		try {
			curCrmLogInfo = new CrmLogInfo(id);
			return true;
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "setCurrentCrm ERROR position - "+id);
			curCrmLogInfo = null;
			return false;
		}
	}
	
	
	/**
	 * Same as setCurrentCrm, but uses the no-argument CrmLogInfo constructor.
	 */
	public static boolean setDfaultCurrentCrm(){
		try {
			curCrmLogInfo = new CrmLogInfo();
			return true;
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "setDfaultCurrentCrm E - "+e.getMessage());
			curCrmLogInfo = null;
			return false;
		}
	}
	
	/**
	 * Returns false until the constructor has stored a context.
	 */
	public static boolean isDebugMode(){
		if( context != null )
			return Utils.isDebugMode(context);
		else
			return false;
	}
	
	public static boolean isCorpUser() {
		if( context != null )
			return Crm.isCorporateUser(context);
		else
			return false;
	}
	
	public static boolean isMultiMode(){
		return isMultiMode;
	}
	
	public static boolean isCognitoIgnore(){
		return isCognitoIgnore;
	}
	
	/**
	 * The log shows only the first five characters followed by "...", and only for values longer
	 * than five characters. For example, "abcdefgh" logs "abcde...", while a four-character value
	 * logs just the label. The value and the persisted record only change when a current record
	 * exists; otherwise the user sees a toast.
	 */
	public static void saveCrmSecurityKey( Context context, String value, boolean reset ){
		Log.d(LOG_TAG,"saveCrmSecurityKey " + (value!=null&&value.length()>5 ? value.substring(0, 5)+"..." : "") );
		
		if( curCrmLogInfo != null ){
			curCrmLogInfo.secret = value;
			curCrmLogInfo.save(false);
		}else{
			Log.e(LOG_TAG,"saveCrmSecurityKey error save key!!! (curCrmLogInfo - empty!)");
			Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
		}
			
	}
	
	public static void saveCrmPsw( Context context, String value, boolean reset ){
		Log.d(LOG_TAG,"saveCrmPsw ...");
		
		if( curCrmLogInfo != null ){
			curCrmLogInfo.psw = value;
			curCrmLogInfo.save(false);
		}else{
			Log.e(LOG_TAG,"saveCrmKey error save psw!!! (curCrmLogInfo - empty!)");
			Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
		}	
	}
	
	public static void saveCrmUrl( Context context, String value, boolean reset ){
		Log.d(LOG_TAG,"saveCrmUrl ...");
		
		if( curCrmLogInfo != null ){
			curCrmLogInfo.url = value;
			curCrmLogInfo.save(false);
		}else{
			Log.e(LOG_TAG,"saveCrmKey error save url!!! (curCrmLogInfo - empty!)");
			Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
		}	
	}
	
	/**
	 * Same store-and-save pattern as the other credential savers; here the logged part of the
	 * value is produced by Utils.subStr with a length of 5.
	 */
	public static void saveCrmKey( Context context, String value, boolean reset ){
		Log.d(LOG_TAG,"saveCrmKey " + Utils.subStr(value,5,true), 1);
		
		if( curCrmLogInfo != null ){
			curCrmLogInfo.key = value;
			curCrmLogInfo.save(false);
		}else{
			Log.e(LOG_TAG,"saveCrmKey error save key!!! (curCrmLogInfo - empty!)");
			Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
		}
			
	}
	
	public static String get_prefs_crm_password_additional_info_url(){
		
		if( curCrmLogInfo != null )
			return curCrmLogInfo.paw_url;
		else{
			Log.e(LOG_TAG, "get_prefs_crm_password_add_info_url - unkn currPos");
			return "";
		}
		
	}
	
	/**
	 * In multi mode, crm_id must be a valid index into the resource array, or the lookup throws.
	 * In single mode, the record's type picks one of two resource strings.
	 */
	public static String get_prefs_crm_password_add_info(){
		
		if( isMultiMode ){
			
			if( curCrmLogInfo != null )
				return context.getResources().getStringArray(R.array.prefs_crm_password_add_info_array)[curCrmLogInfo.crm_id];
			else{
				Log.e(LOG_TAG, "prefs_crm_password_add_info - unkn currPos");
				return "";
			}
			
		}else{
			
			if( curCrmLogInfo != null && curCrmLogInfo.type.equalsIgnoreCase("actpremcrm") ){
				
				return context.getString(R.string.act_db_name_note);
				
			}else{
				return context.getString(R.string.prefs_crm_password_add_info);
			}
		}
	}
	
	public static String get_prefs_crm_add_info(){
		
		// Only the one type compared here gets the extra info text; every other type, and the case
		// with no record, gets an empty string.
		if( curCrmLogInfo != null && curCrmLogInfo.type.equalsIgnoreCase("salesforcecrm") ){
			
			return context.getString(R.string.prefs_crm_add_info);
			
		}else{
			
			return "";
		}
	}
	
	/**
	 * The title depends on which of two types the record has; any other type, or no record, yields
	 * an empty string.
	 */
	public static String get_prefs_crm_secret_key_title(){
		
		if( curCrmLogInfo != null ){
			
			if( curCrmLogInfo.type.equalsIgnoreCase("salesforcecrm") ){
				
				return context.getString(R.string.prefs_crm_security_key_title);
				
			}else if( curCrmLogInfo.type.equalsIgnoreCase("actpremcrm") ){
				
				return context.getString(R.string.act_db_name_title);
			
			}
			
			return "";
			
		}else{
			return "";
		}
	}
	
	/**
	 * The type matched here always answers "yes", whatever the resource says.
	 */
	public static String get_crm_show_custom_fields(){
		
		if( curCrmLogInfo != null && curCrmLogInfo.type.equalsIgnoreCase("vtigercrm") )
			return "yes";
		else
			return context.getString(R.string.crm_show_custom_fields);
	}
	
	public static String get_crm_use_additionla_security_key(){
		
		if( curCrmLogInfo != null && 
		   (curCrmLogInfo.type.equalsIgnoreCase("salesforcecrm") || 
			curCrmLogInfo.type.equalsIgnoreCase("actpremcrm"))) {
			
			return "yes";
			
		} else
			return context.getString(R.string.crm_use_additionla_security_key);
	}
	
	/**
	 * A flag of 1 maps to "yes" and any other value to "no"; with no record the answer defaults to
	 * "yes".
	 */
	public static String get_crm_show_login_field(){
		
		if( curCrmLogInfo != null )
			return (curCrmLogInfo.show_login==1?"yes":"no");
		else{
			Log.e(LOG_TAG, "get_crm_show_login_field_array - unkn currPos");
			return "yes";
		}
	}
	
	public static String get_crm_show_password_field(){
		
		
		return context.getString(R.string.crm_show_password_field);
		
	}
	
	public static String get_crm_custom_url_support(){
		
		if( curCrmLogInfo != null )
			return (curCrmLogInfo.custom_url==1?"yes":"no");
		else{
			Log.e(LOG_TAG, "crm_custom_url_support_array - unkn currPos");
			return "yes";
		}
	}
	
	public static String get_crm_provider(){
		if( curCrmLogInfo != null )
			return curCrmLogInfo.provider;
		else{
			Log.e(LOG_TAG, "crmProviderArray - unkn currPos");
			return "";
		}
	}
	
	/**
	 * The resource value decides the path. If it names the act-selection type, a non-empty saved
	 * "actcrmtype" preference replaces it and the current record is ignored. For any other
	 * resource value, the record's type wins when a record exists.
	 */
	public static String get_crm_type(){
		String res = context.getString(R.string.crm_type);
		if( res.equalsIgnoreCase("actselcrm") ){
			// the saved act type overrides the resource value when present
			String actType = Crm.getPrefsByKey(context, "actcrmtype");
			if( !TextUtils.isEmpty(actType) )
				res = actType;
		}else if( curCrmLogInfo != null )
			res = curCrmLogInfo.type;
		return res;
	}
	
	/**
	 * def_url is returned even when it is empty; getCrmUrl calls this as its fallback.
	 */
	public static String get_crm_default_url(){
	
		if( curCrmLogInfo != null ){
			return curCrmLogInfo.def_url;
		}
		else
			return context.getString(R.string.crm_default_url);
		
	}
	
	/**
	 * In multi mode with no record, this falls back to the single resource string, unlike the
	 * user-name and password debug getters, which return "".
	 */
	public static String get_crmUrlDebug(){
		if( isMultiMode ){
			
			if( curCrmLogInfo != null )
				return context.getResources().getStringArray(R.array.crmUrlDebug_array)[curCrmLogInfo.crm_id];
			else{
				return context.getString(R.string.crmUrlDebug);
			}
			
		}else{
			
			return context.getString(R.string.crmUrlDebug);
		}
	}
	
	public static String get_crmUserNameDebug(){
		if( isMultiMode ){
			
			if( curCrmLogInfo != null )
				return context.getResources().getStringArray(R.array.crmUserNameDebug_array)[curCrmLogInfo.crm_id];
			else{
				Log.e(LOG_TAG, "get_crmUserNameDebug - unkn currPos");
				return "";
			}
			
		}else{
			
			return context.getString(R.string.crmUserNameDebug);
		}
	}
	
	public static String get_crmPasswordDebug(){
		if( isMultiMode ){
			
			if( curCrmLogInfo != null )
				return context.getResources().getStringArray(R.array.crmPasswordDebug_array)[curCrmLogInfo.crm_id];
			else{
				Log.e(LOG_TAG, "get_crmPasswordDebug - unkn currPos");
				return "";
			}
			
		}else{
			
			return context.getString(R.string.crmPasswordDebug);
		}
	}
	
	/**
	 * An empty array entry falls back to the shared password title. In single mode, both branches
	 * return that same string.
	 */
	public static String get_prefs_crm_psw_title(){
		
		if( isMultiMode ){
			
			if( curCrmLogInfo != null ){
				
				String title = context.getResources().getStringArray(R.array.prefs_crm_psw_title_array)[curCrmLogInfo.crm_id];
				
				return TextUtils.isEmpty(title) ? context.getString(R.string.prefs_crm_password_title) : title;
			}else{
				
				return context.getString(R.string.prefs_crm_password_title);
			}
			
		}else{
			if( curCrmLogInfo != null && curCrmLogInfo.type.equalsIgnoreCase("actpremcrm") )
				return context.getString(R.string.prefs_crm_password_title);
			else
				return context.getString(R.string.prefs_crm_password_title);
		}
	}
	
	public static String get_crmSecurityKeyDebug(){
		if( isMultiMode ){
			
			if( curCrmLogInfo != null )
				return context.getResources().getStringArray(R.array.crmSecurityKeyDebug_array)[curCrmLogInfo.crm_id];
			else{
				Log.e(LOG_TAG, "get_crmSecurityKeyDebug - unkn currPos");
				return "";
			}
			
		}else{
			
			return context.getString(R.string.crmSecurityKeyDebug);
		}
	}
	
	/**
	 * These getter/setter pairs share one rule: when needSave is false, the value changes only on
	 * the in-memory record until some later save.
	 */
	public static String getTmp2Field(){
		
		if( curCrmLogInfo != null )
			return curCrmLogInfo.tmp2;
		else{
			Log.e(LOG_TAG, "getTmp2Field - unkn currPos");
			return "";
		}
		
	}
	
	/**
	 * This and the other custom-field setters call save(true), while the credential savers call
	 * save(false).
	 */
	public static void setTmp2Field(String val, boolean needSave){
		
		if( curCrmLogInfo != null ){
			curCrmLogInfo.tmp2 = val;
			if( needSave )
				curCrmLogInfo.save(true);
		}else{
			Log.e(LOG_TAG, "setTmp2Field - unkn curCrmLogInfo");
		}
	}
	
	public static String getPredCustomValueField(){
		
		if( curCrmLogInfo != null )
			return curCrmLogInfo.pred_custom_value;
		else{
			Log.e(LOG_TAG, "getPredCustomValueField - unkn currPos");
			return "";
		}
		
	}
	
	public static void setPredCustomValueField(String val, boolean needSave){
		
		if( curCrmLogInfo != null ){
			curCrmLogInfo.pred_custom_value = val;
			if( needSave )
				curCrmLogInfo.save(true);
		}else{
			Log.e(LOG_TAG, "setPredCustomValueField - unkn curCrmLogInfo");
		}
	}
	
	
	public static String getCustomFieldDataField(){
		
		if( curCrmLogInfo != null )
			return curCrmLogInfo.custom_field;
		else{
			Log.e(LOG_TAG, "getCustomFieldDataField - unkn currPos");
			return "";
		}
		
	}
	
	
	public static void setCustomFieldField(String val, boolean needSave){
		
		if( curCrmLogInfo != null ){
			curCrmLogInfo.custom_field = val;
			if( needSave )
				curCrmLogInfo.save(true);
		}else{
			Log.e(LOG_TAG, "setCustomFieldField - unkn curCrmLogInfo");
		}
	}
	
	/**
	 * In single mode this returns false without querying. A connection matches when its crm name
	 * or tp equals crmType and its log row has logged = 1. A non-null row from getSingleRow means
	 * at least one match. A null crmType is formatted as the text "null".
	 */
	public static boolean isLoggedSaved(String crmType){

		if( !isMultiMode )
			return false;

		String sql = "select c._id from log l, crm c"+
					" where c._id = l.crm_id"+
					" and (c.name = '%s' or c.tp = '%s') and logged = 1";

		// escape quotes so the value stays inside the SQL literal
		String value = crmType != null ? crmType.replace("'", "''") : null;

		return DBManager.getSingleRow(null, String.format(sql, value, value), 1) != null;

	}
	
	/**
	 * Only the first construction takes effect, and later calls with other arguments are ignored.
	 * The cognito flag is read after context is assigned, because the lookup needs it.
	 */
	public CrmData( Context Context, boolean isMultiMode ){
		if( instance == null ){
			CrmData.context = Context;
			CrmData.isMultiMode = isMultiMode;
			instance = this;
			isCognitoIgnore = context.getResources().getBoolean(R.bool.cognito_ignore);
		}
	}

	/**
	 * Lowercases the name, removes every "crm" substring and trims it. For example, "My CRM"
	 * becomes "my " and then "my". A null argument throws.
	 */
	private static String getShortNameCrm(String crmType){

		crmType = crmType.toLowerCase().replaceAll("crm", "").trim();

		return crmType;
	}
	
	public static void setBillingType(String value){
		
		if( !getBillingType().equalsIgnoreCase("1") ){
			
			value = "1";
			
			Log.e(LOG_TAG, "setBillingType - new val: "+value);
			
			Crm.savePrefsByKey(context, "type_billing", value);
		}
	}

	/**
	 * Falls back to the intro name resource when no record is selected.
	 */
	public static String getFullNameCurrentCrm(){

		if( curCrmLogInfo != null ){
			return curCrmLogInfo.crmName;
		}else{
			return context.getString(R.string.intro_crm_name);
		}

	}

	/**
	 * A record flag of 1 means supported; with no record, the bool resource decides.
	 */
	public static boolean isMultitypeSaveSupport(){
		boolean res = false;

		if( curCrmLogInfo != null )
			res = curCrmLogInfo.multi_save==1;
		else
			res = context.getResources().getBoolean(R.bool.crm_multitype_data_support);
		
		return res;
	}
	
	public static boolean isWillSaveLeadDefault(){
		boolean res = false;
		
		if( curCrmLogInfo != null )
			res = curCrmLogInfo.lead==1;
		else
			res = context.getResources().getBoolean(R.bool.crm_lead_data_support);
		
		return res;
	}
	
	/**
	 * With no record, reads "need_lead" from the "Prefs" shared preferences, using the record-less
	 * default from isWillSaveLeadDefault when the key is missing.
	 */
	public static boolean isLeadNeedSave(Context context){
		boolean res = false;
		
		if( curCrmLogInfo != null )
			res = curCrmLogInfo.is_lead == 1;
		else
			res = context.getSharedPreferences("Prefs", 0).getBoolean("need_lead", isWillSaveLeadDefault());
		
		return res;
	}
	
	/**
	 * Mirrors isLeadNeedSave: writes to the record when one exists, otherwise to the preference.
	 */
	public static void saveIsLeadNeedSave(Context context, boolean val){
		
		if( curCrmLogInfo != null ){
			curCrmLogInfo.is_lead = val ? 1 : 0;
			curCrmLogInfo.save(true);
		}else
			Crm.savePrefsByKey( context, "need_lead", val );
	}
	
	/**
	 * Each field is overwritten only when the new value is non-empty or needReset is true. For
	 * example, url "" with needReset false keeps the old URL, but with needReset true it blanks
	 * it. All the updates are persisted with a single save(false).
	 */
	public static void saveCrmAccountInfo(Context context, String url, String crmUserName, String crmPwd, String crmKey, String crmSecureKey, boolean needReset){
		
		if( curCrmLogInfo != null ){
			
			if( !TextUtils.isEmpty(url) || needReset )
				curCrmLogInfo.url = url;
			
			if( !TextUtils.isEmpty(crmUserName) || needReset )
				curCrmLogInfo.login = crmUserName;
				
			if( !TextUtils.isEmpty(crmPwd) || needReset )
				curCrmLogInfo.psw = crmPwd;
			
			if( !TextUtils.isEmpty(crmKey) || needReset )
				curCrmLogInfo.key = crmKey;
			
			if( !TextUtils.isEmpty(crmSecureKey) || needReset )
				curCrmLogInfo.secret = crmSecureKey;
						
			curCrmLogInfo.save(false);
			
		}else{
			Log.e(LOG_TAG,"saveIsLeadNeedSave error saveCrmAccountInfo!!! (curCrmLogInfo - empty!)");
			Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The preference key "data2crmkey" is used only when no record is selected.
	 */
	public static String getData2CrmKey(Context context){
		
		if( curCrmLogInfo != null )
			return curCrmLogInfo.key;
		else
			return context.getSharedPreferences("Prefs", 0).getString("data2crmkey", "");
	}
	
	/**
	 * The provider check goes through Crm.getCrmProvider, not the record. For the provider matched
	 * here the key comes from getData2CrmKey; otherwise it comes from the record or, without one,
	 * from the "crmKey" preference.
	 */
	public static String getCrmKey(Context context){
		
		if( Crm.getCrmProvider(context).equalsIgnoreCase("data2crm") )
			return getData2CrmKey(context);
		else if( curCrmLogInfo != null )
			return curCrmLogInfo.key;
		else
			return Crm.getPrefsByKey(context, "crmKey");
	}
	
	/**
	 * A missing record or an empty URL both lead to get_crm_default_url, which is either the
	 * record's def_url or the resource.
	 */
	public static String getCrmUrl(Context context){	
		
		String res = "";
		
		if( curCrmLogInfo != null )
			res = curCrmLogInfo.url;
		
		return TextUtils.isEmpty(res) ? get_crm_default_url() : res;
	}
	
	public static String getCrmUserName(Context context){
		
		if( curCrmLogInfo != null )
			return curCrmLogInfo.login;
		else
			return Crm.getPrefsByKey(context, "crmUserName");
	}
	
	public static String getCrmPassword(Context context){
		
		if( curCrmLogInfo != null )
			return curCrmLogInfo.psw;
		else
			return Crm.getPrefsByKey(context, "crmPwd");
	}
	
	public static String getCrmSecurityKey(Context context){
		
		
		if( curCrmLogInfo != null )
			return curCrmLogInfo.secret;
		else
			return Crm.getPrefsByKey(context, "crmSecureKey");
	}
	
	public static String[] getLoggedNameArray(boolean noSub){
		
	
		// Returns DBManager's array unchanged, or null when it yields none.
		String[] retValue = DBManager.getLoggedArray(false);
	
		if( retValue == null )
			return null;
		
		Log.d(LOG_TAG,"getLoggedNameArray = "+retValue.length, 5);
		
		return retValue;
	}
	
	/**
	 * Stays 0 in single mode and whenever the query or the parse fails, since any exception,
	 * including one from a null row, is caught and logged.
	 */
	public static int getCountLoggedCrm(){
		int result = 0;
		String sql = "select count(*) from log where logged = 1";
		
		if( isMultiMode ){
			String[] crm_counter = DBManager.getSingleRow(null, sql, 1);
			
			try {
				result = Integer.parseInt(crm_counter[0]);
				
				Log.d(LOG_TAG,"getCountLoggedCrm = "+result, 5);
				
			} catch (Exception e) {
				Log.e(LOG_TAG,"getCountLoggedCrm E " + e.getMessage());
			}
		}
		
		return result;
	}
	 
	/**
	 * crmType must be non-null. For the single type name compared here, a login or a secret key is
	 * enough and no password is needed. For other types a password is required, and a login is
	 * required only when show_login is "yes". For example, show_login "no", login "" and psw "x"
	 * gives true, while show_login "yes" with the same values gives false.
	 */
	public static boolean isLoggedCrm(String provider, String crm_key, String crmType, String login, String sec_key, String psw, String show_login){
		boolean res = false;
		
		
		
		if( crmType.equalsIgnoreCase("Salesforce CRM") ){
			
			if( !TextUtils.isEmpty(login) || !TextUtils.isEmpty(sec_key) )
				res = true;
			
		}else{
			Log.hd(LOG_TAG, String.format("isLoggedCrm crmName: %s; login: %s; secKey: %s; psw: %s; show_login: %s", crmType, login,
					TextUtils.isEmpty(sec_key) ? "" : "***", TextUtils.isEmpty(psw) ? "" : "***", show_login));
			
			if(  ( !TextUtils.isEmpty(login) || !"yes".equalsIgnoreCase(show_login) ) && !TextUtils.isEmpty(psw) )
				res = true;
		}
		
		return res;
	}
	
	public static boolean isLoggedCurrentCrm(){
		
		
		if( curCrmLogInfo == null )
			return false;
		
		String show_login = curCrmLogInfo.show_login==1?"yes":"no";
		
		// crmName is passed as the type argument, so the comparison above runs against the display
		// name.
		return isLoggedCrm(curCrmLogInfo.provider, curCrmLogInfo.key, curCrmLogInfo.crmName, curCrmLogInfo.login, curCrmLogInfo.secret, curCrmLogInfo.psw, show_login);
	}
	
	/**
	 * crmLogInfo must be non-null, because its fields are read directly.
	 */
	public static boolean isLoggedCrm(CrmLogInfo crmLogInfo){
		
		String show_login = crmLogInfo.show_login==1?"yes":"no";
		
		
		return isLoggedCrm(crmLogInfo.provider, crmLogInfo.key, crmLogInfo.crmName, crmLogInfo.login, crmLogInfo.secret, crmLogInfo.psw, show_login);
	}
	
	/**
	 * Appends to the caller's list without clearing it. With fromTabletCrm set, every crm row is
	 * listed in name order, and the name and lead columns fill CrmInfo's second and third
	 * arguments. Otherwise log rows are listed, limited to logged ones when bLogged is set.
	 * Exceptions are logged and swallowed, so the list may be only partly filled.
	 */
	public static void fillArray(ArrayList<GlobalVariables.CrmInfo> CrmInfoArray, boolean bLogged, boolean fromTabletCrm){

		Log.d(LOG_TAG,String.format("fillArray arr (logged = %s) or data from crm (fromTablCrm = %s)",bLogged,fromTabletCrm), 5);
		String query = "";
		
		try {
			SQLiteDatabase db = DBManager.getInstance().openDatabase();
			query = "select _id,nameConn,logged from log";
			if( fromTabletCrm ){
				query = "select _id,name,lead from crm order by name";
			}else if( bLogged )
				query += " where logged = 1";
			
			query = String.format(query);
			Cursor cursor = db.rawQuery(query, null);

			if (cursor != null) {
				cursor.moveToFirst();

				if (cursor.moveToFirst()) {

					do {
						GlobalVariables.CrmInfo crmInfo = new GlobalVariables.CrmInfo(	
										cursor.getInt(0),
										cursor.getString(1),
										cursor.getInt(2)
									);
						CrmInfoArray.add(crmInfo);

					} while (cursor.moveToNext());

				} else {
					Log.e(LOG_TAG, "fillArray dont find ");
					
				}
				
				cursor.close();
			}

			DBManager.getInstance().closeDatabase();
			Log.d(LOG_TAG, "fillArray items - "+CrmInfoArray.size(), 5);

		} catch (Exception e) {
			Log.e(LOG_TAG,"fillArray E " + e.getMessage());
		}

		
	}
	
	/**
	 * Constant "1"; setBillingType compares against this value.
	 */
	public static String getBillingType(){
		return "1";
	}
	
}
