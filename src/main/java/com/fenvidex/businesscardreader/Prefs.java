/*
 * Gives app-wide access to stored settings through a static pointer that the first constructed
 * instance claims, reading strings from the private SharedPreferences file named "Prefs".
 * GetPrefsFromRemoteServerTask posts the stored account key and device id as headers to a given
 * URL on a background thread and parses the reply as JSON. Back on the main thread it writes that
 * JSON to prefs.json in the app's files directory and then notifies the activity registered
 * through Init. setCrmAccountInfo writes CRM credentials to the same file the getters read, and
 * the API methods return fixed values.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class Prefs {
	private final static String LOG_TAG = "Prefs";

	private static Prefs prefsPtr = null;
	private BaseActivity baseActivity = null;
	private Context context = null;

	final static String PREFS_FILE_NAME = "prefs.json";

	public static Prefs getPrefsPtr() {
		return prefsPtr;
	}

	/**
	 * Registers the activity notified after a remote fetch; with none set, onPostExecute only
	 * saves the file.
	 */
	public void Init(BaseActivity activity, String syncUrl) {
		baseActivity = activity;
	}

	public Prefs(Context cntx) {
		context = cntx;
		Log.d(LOG_TAG, "Init", 3);
		// A second construction logs an error and leaves the earlier instance in prefsPtr, though
		// the new object still keeps its own context.
		if (prefsPtr == null) {
			prefsPtr = this;
		} else
			Log.e(LOG_TAG, "prefsPtr() - prefsPtr != null", 1);
	}
	
	class GetPrefsFromRemoteServerTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... urlServer) {
			JSONObject t = null;
			try {
				// Any exception becomes a null result, which onSavePrefs rejects with a log entry.
				t = getSettingsFromRemoteServer(urlServer[0]);
			} catch (Exception e) {
				Log.e(LOG_TAG, "doInBackground; E1: " + e.getMessage(), 1);
			}

			return t;
		}

		@Override
		protected void onPostExecute(JSONObject prefsJSON) {
			super.onPostExecute(prefsJSON);

			// Runs on the main thread; the activity callbacks fire even when the fetch failed and
			// nothing was saved.
			onSavePrefs(prefsJSON);

			if (baseActivity != null) {
				baseActivity.onUpdate();
				baseActivity.onUpdateAddons();
			}
		}

		private JSONObject getSettingsFromRemoteServer(String urlServer) {
			String accountKey = getAccountKey();
			// TextUtils.isEmpty covers both null and empty, so no request is sent without an
			// account key.
			if (TextUtils.isEmpty(accountKey)) {
				Log.e(LOG_TAG, "getSettingsFromRemoteServer; E1, getAccountKey == null", 1);
				return null;
			}

			try {
				Log.i(LOG_TAG, "getSettingsFromRemoteServer; teamLocationUrl: " + urlServer, 9);
				String url = urlServer;
				RestClient client = new RestClient(url);
				String useragent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36 Edge/12.10240 ";
				client.addHeader("User-Agent", useragent);
				client.addHeader("accountKey", accountKey);
				String deviceId = Utils.getDeviceId(context);
				client.addHeader("userId", deviceId);
				try {
					// A failed POST ends the fetch with null before any response is read.
					client.execute(RestClient.POST_METHOD);
				} catch (Exception e) {
					Log.e(LOG_TAG, "getSettingsFromRemoteServer; E1: " + e.getMessage(), 1);
					return null;
				}
				String ret = client.getResponse();
				// Removes the first U+FEFF byte-order-mark character so JSONObject gets plain JSON
				// text; parse errors fall to the outer catch and yield null.
				ret = ret.replaceFirst("\ufeff", "");
				
				if (ret != null) {
					Log.d(LOG_TAG, "getSettingsFromRemoteServer ret: length - " + ret.length() + "\n result = " + ret);
					return new JSONObject(ret);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "getSettingsFromRemoteServer; E3: " + e.getMessage(), 1);
			}
			return null;
		}

	}

	private void onSavePrefs(JSONObject prefsJSON) {
		if (prefsJSON == null) {
			Log.e(LOG_TAG, "onSavePrefs; prefsJSON == null", 1);
			return;
		}

		try {
			// FileOutputStream truncates an existing file, so each successful fetch replaces the
			// whole prefs.json.
			final String PREFS_JSON_FILE = context.getFilesDir().toString() + "/" + PREFS_FILE_NAME;
			FileOutputStream AddonsTeamLocationsJSONFile = new FileOutputStream(PREFS_JSON_FILE);
			AddonsTeamLocationsJSONFile.write(prefsJSON.toString().getBytes());
			AddonsTeamLocationsJSONFile.close();

		} catch (IOException e) {
			Log.e(LOG_TAG, "onSavePrefs; E: " + e.getMessage(), 1);
		} catch (Exception e) {
			Log.e(LOG_TAG, "onSavePrefs; E: " + e.getMessage(), 1);
		}
	}

	protected String getPrefsByKey(String key) {
		String value = "";
		// Mode 0 is Context.MODE_PRIVATE; a missing key returns the empty-string default rather
		// than null.
		SharedPreferences prefs = context.getSharedPreferences("Prefs", 0);	
		value = prefs.getString(key, value);
		return value;
	}

	public String getAccountKey() {
		return getPrefsByKey("accountKey");
	}
	
	public String getCrmKey() {
		return getPrefsByKey("crmKey");
	}
	
	public String getCrmUrl() {
		return getPrefsByKey("crmUrl");
	}
	
	public String getCrmUserName() {
		return getPrefsByKey("crmUserName");
	}
	
	public String getCrmPassword() {
		return getPrefsByKey("crmPwd");
	}
	
	public void setCrmAccountInfo(String url, String userName, String pwd, String key) {
		// Only non-empty arguments overwrite stored values, and all four empty writes nothing;
		// e.g. only a user name given changes just crmUserName. commit() writes synchronously.
		if (TextUtils.isEmpty(url) &&
				TextUtils.isEmpty(userName) &&
				TextUtils.isEmpty(pwd) &&
				TextUtils.isEmpty(key)) {
			return;
		}
		
		SharedPreferences prefs = context.getSharedPreferences("Prefs", 0);
		SharedPreferences.Editor editor = prefs.edit();
		if (!TextUtils.isEmpty(url)) {
			editor.putString("crmUrl", url);
		}
		if (!TextUtils.isEmpty(userName)) {
			editor.putString("crmUserName", userName);
		}
		if (!TextUtils.isEmpty(pwd)) {
			editor.putString("crmPwd", pwd);
		}
		if (!TextUtils.isEmpty(key)) {
			editor.putString("crmKey", key);
		}
		
		editor.commit();
	}

	/**
	 * Fixed answers; no credit count or stored setting is consulted.
	 */
	public boolean isEnoughCreditsToUsePeopleAPI() {
		return true;
	}
	
	public boolean isEnoughCreditsToUseCompanyAPI() {
		return true;
	}

	public boolean isUsePeopleAPI() {
		return true;
	}
	
	public boolean isUseCompanyAPI() {
		return true;
	}
	
	public String getUrlForPeopleAPI() {
		return "https://manydata-people-api.p.mashape.com/search";
	}
	
	public String getUrlForCompanyAPI() {
		return "https://manydata-company-api.p.mashape.com/search";
	}
}
