/*
 * Looks up extra contact details from remote enrichment services and merges them into one JSON
 * result for an IDataEnrichmentResult callback. run (v3 JSON POST requests) or run1 (v2 GET
 * requests, one per value) parses the caller's JSON, starts one AsyncTask per request and counts
 * them in cntThread; for PROVIDER_TRUECALLER both start one caller-lookup task per phone. Each
 * task fetches and reshapes its reply off the main thread into a small JSON with a "filled" flag,
 * then hands it to processingItemResult, which merges fields into joResult with case-insensitive
 * de-duplication. When the count of outstanding tasks reaches zero the callback gets onResult or
 * onDontFind with the caller's id, while input and setup failures go to onError. run and run1
 * reset joResult, isFound and cntThread, so these fields describe only the latest call.
 */
package com.fenvidex.dataenrichment;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.RestClient;
import com.fenvidex.businesscardreader.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance is bound to one provider name and its credential string at construction; run or run1
 * then drives one lookup, and the inner task classes report back through the outer instance's
 * processingItemResult.
 */
public class DataProvider {

    private static final String TAG = "DataProvider";

    /**
     * VALUE is the key addNewJSONObjectToJSONArray compares when deciding whether an object entry
     * is already present in an array.
     */
    public static final String LABEL = "label";
    public static final String VALUE = "value";

    /**
     * Boolean key in every task's result JSON; processingItemResult merges a result only when it
     * is true and otherwise just counts the task as finished.
     */
    public static final String JSON_FILLED = "filled";

    /**
     * Scalar field keys; the parsers write them as plain strings, and processingItemResult turns
     * each into an array of distinct values in joResult.
     */
    public static final String J_FIRSTNAME = "firstname";
    public static final String J_LASTNAME = "lastname";
    public static final String J_CITY = "city";
    public static final String J_STATE = "state";
    public static final String J_COUNTRY = "country";
    public static final String J_POSTALCODE = "postalCode";
    public static final String J_STREET = "street";
    public static final String J_TITLE = "title";
    public static final String J_COMPANY = "company";
    public static final String J_FB = "facebook";
    public static final String J_TWITTER = "twitter";
    public static final String J_LINKED = "linkedin";
    public static final String J_SKYPE = "skype";

    /**
     * Array-valued keys; emails and phones are also the keys run and run1 read from their input,
     * and all four are merged as arrays into joResult.
     */
    public static final String JA_EMAILS = "emails";
    public static final String JA_PHONES = "phones";
    public static final String JA_WEB = "webs";
    public static final String JA_ABOUT_COMPANY = "about_company";

    /**
     * Provider names accepted by isValidProvider and switched on by run and run1; the chosen name
     * also keys the error object built by trySendError.
     */
    public static final String PROVIDER_FULLCONTACT = "fullcontact";
    public static final String PROVIDER_DAAATA = "daaata";
    public static final String PROVIDER_TRUECALLER = "truecaller";

    /**
     * Connect timeout of 20000 ms, applied to the v2 HttpURLConnection request and the
     * caller-lookup RestClient.
     */
    private final int connectTimeoutMilisec = 20000;

    /**
     * Reference to the Android context, used for string resources in error messages.
     */
    private Context context = null;
    /**
     * provider selects request format and host; params is the credential, sent as apiKey or bearer
     * token for the contact providers and parsed as JSON with auth and optional url for
     * PROVIDER_TRUECALLER.
     */
    private String provider = null;
    private String params = null;

    /**
     * Accumulates merged fields across all tasks of the current lookup; its text is what onResult
     * receives.
     */
    private JSONObject joResult;
    /**
     * canExe is a busy flag for processingItemResult, cleared while one result is merged and set
     * again by processingItemFinish; isFound records whether any task contributed a field and
     * chooses onResult over onDontFind.
     */
    private boolean canExe = true, isFound = false;
    /**
     * Callback for the current lookup; when null, errors and results are not reported to anyone.
     */
    private IDataEnrichmentResult iDataEnrichmentResult = null;
    /**
     * cntThread is the number of tasks still outstanding, incremented per launched task and
     * decremented by processingItemFinish; id is the caller's request id echoed in every callback,
     * while task ids (0, 1, 2 ...) are only used for logging and retry.
     */
    private int cntThread = 0, id = -1;
    /**
     * Message of the most recent failure; only error paths assign it.
     */
    public String lastErr = "";

    /**
     * Parallel to fullcontactType: index i pairs the plural input key there with the singular v2
     * query name here, so input key "emails" produces a request with email=...; run1 relies on
     * both arrays having the same order and length.
     */
    private String[] fullcontactTypeO
            = new String[]{"email", "phone", "twitter", "company"};
    private String[] fullcontactType
            = new String[]{"emails", "phones", "twitter", "company"};

    /**
     * No validation happens here; a null provider makes the String switch in run or run1 throw,
     * which their outer catch reports through trySendError.
     */
    DataProvider(Context context, String prov, String params) {
        this.provider = prov;
        this.params = params;
        this.context = context;

    }

    /**
     * Returns true only for the three known provider names with a non-empty val; any other name
     * returns false, and ctx is not read.
     */
    public static boolean isValidProvider(Context ctx, String prov, String val) {
        switch (prov) {
            case PROVIDER_TRUECALLER:
            case PROVIDER_DAAATA:
            case PROVIDER_FULLCONTACT:
                return !TextUtils.isEmpty(val);
        }
        return false;
    }

    /**
     * Starts v3 lookups. For the contact providers the input's emails/phones, twitter and company
     * arrays are grouped into at most three POST tasks (person by emails and phones, person by
     * profiles, company by domain); for PROVIDER_TRUECALLER one task starts per phone. Results
     * arrive later through processingItemResult, while failures found here are reported at once
     * through trySendError.
     */
    public void run(int id, String data, IDataEnrichmentResult iResa) {
        this.id = id;
        this.iDataEnrichmentResult = iResa;
        // Empty input ends the call with a localized error and no task started.
        if (TextUtils.isEmpty(data)) {
            lastErr = context.getString(R.string.de_empty_data_for_find);
            trySendError(lastErr);
            return;
        }

        try {
            // Reset per-lookup state before any task starts, because processingItemFinish reads
            // cntThread, isFound and joResult as tasks complete.
            joResult = new JSONObject();
            isFound = false;

            cntThread = 0;
            switch (provider) {
                case PROVIDER_DAAATA:
                case PROVIDER_FULLCONTACT:
                    try {
                        int cnt1 = 0;
                        // jo1 collects emails and phones for one person request, ja1 profile
                        // entries for a second one, and jo3 the company domain; each hasAnyData
                        // flag decides whether its request is sent.
                        JSONObject jo = new JSONObject(data);
                        JSONObject jo1 = new JSONObject(), jo3 = new JSONObject();
                        JSONArray ja, ja1 = new JSONArray();
                        boolean hasAnyData1 = false, hasAnyData2 = false, hasAnyData3 = false;
                        // Keys that are missing or not arrays are skipped. Example:
                        // {"emails":["e1"],"company":["d1"]} yields jo1 {"emails":["e1"]} and jo3
                        // {"domain":"d1"}, so two tasks with ids 0 and 1 start and cntThread ends
                        // at 2.
                        for (int i = 0; i < fullcontactType.length; i++) {
                            ja = jo.optJSONArray(fullcontactType[i]);
                            if (ja == null) {
                                continue;
                            }
                            switch (fullcontactType[i]) {
                                case JA_EMAILS:
                                case JA_PHONES:
                                    // The whole array is passed through, so every email and phone
                                    // goes into the single person request.
                                    jo1.put(fullcontactType[i], ja);
                                    hasAnyData1 = true;
                                    break;
                                case J_TWITTER:
                                case J_LINKED:
                                    JSONObject jo0 = new JSONObject();

                                    // Only the first element is used; an empty array makes
                                    // getString throw, which the inner catch reports as an error.
                                    String userName = ja.getString(0);
                                    if (J_TWITTER.equalsIgnoreCase(fullcontactType[i])) {
                                        // A twitter value becomes
                                        // {"username":value,"service":"twitter"}, appended at the
                                        // end of ja1 by putting at index ja1.length().
                                        jo0.put((J_TWITTER.equals(fullcontactType[i]) ? "username" : "url"), userName);
                                        jo0.put("service", fullcontactType[i]);

                                        ja1.put(ja1.length(), jo0);
                                        hasAnyData2 = true;
                                    } else {
                                        if (userName.contains("https://www.linkedin")) {
                                            jo0.put("url", userName);
                                            jo0.put("service", fullcontactType[i]);

                                            ja1.put(ja1.length(), jo0);
                                            hasAnyData2 = true;
                                        }
                                    }
                                    break;
                                case J_COMPANY:
                                    // Only the first company entry becomes the lookup domain.
                                    jo3.put("domain", ja.getString(0));
                                    hasAnyData3 = true;
                                    break;

                            }
                        }
                        // Each task receives the current cntThread as its id, and the count is
                        // bumped after execute(), so ids run 0, 1, 2 in launch order.
                        if (hasAnyData1) {
                            new ProcesingFullContactTask(cntThread, true, jo1).execute();
                            cnt1++;
                            cntThread++;
                            Log.d(TAG, String.format("run %s  %d; %s", provider, id, jo1.toString()), 5);
                        }
                        if (hasAnyData2) {
                            JSONObject joT = new JSONObject();
                            // Profiles are wrapped as {"profiles":[...]} and sent to the person
                            // endpoint.
                            joT.put("profiles", ja1);

                            new ProcesingFullContactTask(cntThread, true, joT).execute();
                            cnt1++;
                            cntThread++;
                            Log.d(TAG, String.format("run %s  %d; %s", provider, id, joT.toString()));
                        }
                        if (hasAnyData3) {
                            // false selects the company endpoint for the domain lookup.
                            new ProcesingFullContactTask(cntThread, false, jo3).execute();
                            cnt1++;
                            cntThread++;
                            Log.d(TAG, String.format("run %s  %d; %s", provider, id, jo3.toString()));
                        }
                        // No request could be built, for example every key absent: the exception
                        // falls into the catch below and becomes an onError.
                        if (cnt1 == 0) {
                            throw new RuntimeException("invalid params!");
                        }
                    } catch (Exception e) {
                        lastErr = e.getMessage();
                        Log.e(TAG, "run Ex: " + lastErr);
                        trySendError(lastErr);
                    }
                    break;
                case PROVIDER_TRUECALLER:
                    try {
                        int cnt = 0;
                        // Phones are read from the singular key "phone", unlike the plural keys
                        // used by the contact providers.
                        JSONArray jaPhones = new JSONObject(data).optJSONArray("phone");
                        if (jaPhones != null) {
                            for (int i = 0; i < jaPhones.length(); i++) {
                                // Every non-empty phone gets its own task; all of them share this
                                // instance's params credential.
                                String phone = jaPhones.optString(i);
                                if (TextUtils.isEmpty(phone)) {
                                    continue;
                                }
                                new TrCallerTask(context, phone, cntThread).execute();
                                Log.d(TAG, String.format("run trcl  %d; %s", id, data), 5);
                                cnt++;
                                cntThread++;
                            }
                        }
                        // No phone array, or only empty entries, is reported as an error.
                        if (cnt == 0) {
                            throw new RuntimeException("invalid params!");
                        }
                    } catch (Exception e) {
                        lastErr = e.getMessage();
                        Log.e(TAG, "run TRCAL Ex: " + lastErr);
                        trySendError(lastErr);
                    }
                    break;
                default:
            }
        } catch (Exception e) {
            lastErr = e.getMessage();
            Log.e(TAG, "run E: " + lastErr);
            trySendError(lastErr);
        }
    }

    /**
     * Treats null, "" and the literal text "null" in any letter case as empty, so a JSON null read
     * through optString, which yields "null", is skipped like a missing value.
     */
    private boolean isEmpty(String str) {
        if (TextUtils.isEmpty(str)) {
            return true;
        }
        if ("null".equalsIgnoreCase(str)) {
            return true;
        }
        return false;
    }

    /**
     * v2 variant of run: instead of grouping, it starts one GET task per non-empty value of each
     * key in fullcontactType, with the value put into the query string by getFullContactUrl. The
     * PROVIDER_TRUECALLER branch behaves as in run.
     */
    public void run1(int id0, String data, IDataEnrichmentResult iResa) {
        this.id = id0;
        this.iDataEnrichmentResult = iResa;
        if (TextUtils.isEmpty(data)) {
            lastErr = context.getString(R.string.de_empty_data_for_find);
            trySendError(lastErr);
            return;
        }

        try {
            joResult = new JSONObject();
            isFound = false;

            cntThread = 0;
            switch (provider) {
                case PROVIDER_DAAATA:
                case PROVIDER_FULLCONTACT:
                    try {
                        String url;
                        JSONObject jo = new JSONObject(data);
                        int cnt1 = 0;
                        // Example: {"emails":["e1","e2"],"phones":["p1"]} starts three tasks with
                        // ids 0, 1 and 2, leaving cntThread at 3.
                        for (int i = 0; i < fullcontactType.length; i++) {
                            JSONArray ja = jo.optJSONArray(fullcontactType[i]);
                            if (ja == null) {
                                continue;
                            }

                            for (int j = 0; j < ja.length(); j++) {
                                String value = ja.optString(j);
                                if (TextUtils.isEmpty(value)) {
                                    continue;
                                }
                                // fullcontactTypeO[i] turns the input key into the v2 query name;
                                // a null URL, returned for an unknown type, skips the value.
                                url = getFullContactUrl(fullcontactTypeO[i], value);
                                if (TextUtils.isEmpty(url)) {
                                    continue;
                                }

                                new ProcesingFullContactTaskOld(cntThread, url).execute();
                                cnt1++;
                                cntThread++;
                                // The log line names only the key, not the value or URL.
                                Log.d(TAG, String.format("run %s  %d; %s", provider, id, fullcontactType[i]), 5);
                            }
                        }
                        if (cnt1 == 0) {
                            throw new RuntimeException("invalid params!");
                        }
                    } catch (Exception e) {
                        lastErr = e.getMessage();
                        Log.e(TAG, "run Ex: " + lastErr);
                        trySendError(lastErr);
                    }
                    break;
                case PROVIDER_TRUECALLER:
                    try {
                        int cnt = 0;
                        JSONArray jaPhones = new JSONObject(data).optJSONArray("phone");
                        if (jaPhones != null) {
                            for (int i = 0; i < jaPhones.length(); i++) {
                                String phone = jaPhones.optString(i);
                                if (TextUtils.isEmpty(phone)) {
                                    continue;
                                }
                                new TrCallerTask(context, phone, cntThread).execute();
                                Log.d(TAG, String.format("run trcl  %d; %s", id, data), 5);
                                cnt++;
                                cntThread++;
                            }
                        }
                        if (cnt == 0) {
                            throw new RuntimeException("invalid params!");
                        }
                    } catch (Exception e) {
                        lastErr = e.getMessage();
                        Log.e(TAG, "run TRCAL Ex: " + lastErr);
                        trySendError(lastErr);
                    }
                    break;
                default:
            }
        } catch (Exception e) {
            lastErr = e.getMessage();
            Log.e(TAG, "run E: " + lastErr);
            trySendError(lastErr);
        }
    }

    /**
     * Sends {"<provider>": msg} to onError with the caller's id; with no callback set it returns
     * at once. A null msg leaves the object empty, because org.json removes the mapping when put
     * is given null.
     */
    private void trySendError(String msg) {
        if (this.iDataEnrichmentResult == null) {
            return;
        }
        try {
            JSONObject jo = new JSONObject();
            jo.put(provider, msg);
            this.iDataEnrichmentResult.onError(id, jo.toString());
        } catch (Exception e) {
            lastErr = e.getMessage();
            Log.e(TAG, "trySendError E: " + lastErr);
        }
    }

    /**
     * Merges one task's result JSON into joResult and then calls processingItemFinish on every
     * path that passes the busy check. Scalar fields become arrays of distinct values and array
     * fields are appended with case-insensitive de-duplication; results carrying firstname "Ann"
     * and then "ann" leave firstname ["Ann"]. id1 only appears in logs and the retry.
     */
    private void processingItemResult(int id1, String jsonData) {
        Log.d(TAG, "processingItemResult " + id1 + "  " + canExe);
        // While another merge holds canExe false, the result goes to DelayThead; its run() is
        // called directly, so the current thread sleeps 100 ms and then re-enters this method with
        // the same arguments.
        synchronized (this) {
            if (!canExe) {
                Log.e(TAG, "processingItemResult DENY " + id1);
                DelayThead delayThead = new DelayThead(context, id1, jsonData);
                delayThead.run();
                return;
            }
        }
        // processingItemFinish sets canExe back to true, and every path below ends by calling it.
        canExe = false;

        // A null or empty result from a failed request, or one with filled false, still counts as
        // a finished task, keeping the countdown in processingItemFinish in step with the launched
        // tasks.
        if (TextUtils.isEmpty(jsonData)) {
            processingItemFinish();
            return;
        }
        try {
            JSONObject jo = new JSONObject(jsonData);
            if (!jo.optBoolean("filled")) {
                processingItemFinish();
                return;
            }
            JSONArray ja;

            // Scalar keys: each non-empty string marks the lookup as found and is added to that
            // key's array in joResult.
            String[] fld = new String[]{J_FIRSTNAME,
                    J_LASTNAME,
                    J_CITY,
                    J_STATE,
                    J_COUNTRY,
                    J_TITLE,
                    J_COMPANY,
                    J_POSTALCODE,
                    J_STREET,

                    J_FB,
                    J_TWITTER,
                    J_LINKED,
                    J_SKYPE};
            for (int i = 0; i < fld.length; i++) {
                String s = jo.optString(fld[i]);
                if (TextUtils.isEmpty(s)) {
                    continue;
                }
                isFound = true;
                ja = this.joResult.optJSONArray(fld[i]);
                if (ja == null) {
                    // The first value for a key starts a one-element array; later values go
                    // through addNewStrValToJSONArray, which drops values equal ignoring case.
                    ja = new JSONArray().put(s);
                } else {
                    addNewStrValToJSONArray(ja, s);
                }
                this.joResult.put(fld[i], ja);
            }
            // Array keys: the incoming array is stored as is when joResult has none yet, otherwise
            // its items are merged into the existing array.
            fld = new String[]{JA_EMAILS,
                    JA_PHONES,
                    JA_WEB,
                    JA_ABOUT_COMPANY};
            for (int i = 0; i < fld.length; i++) {
                ja = jo.optJSONArray(fld[i]);
                if (ja == null) {
                    continue;
                }
                // A present array sets isFound even when it is empty.
                isFound = true;
                JSONArray jaRes = this.joResult.optJSONArray(fld[i]);
                if (jaRes != null) {
                    DataProvider.addNewJSONArrayToJSONArray(jaRes, ja);
                    ja = jaRes;
                }
                this.joResult.put(fld[i], ja);
            }
        } catch (Exception e) {
            // A parse or put failure keeps whatever was merged before it, and the task is still
            // finished below.
            Log.e(TAG, "processingItemResult E: " + e.getMessage());
        }
        processingItemFinish();
    }

    /**
     * Appends jo unless its VALUE is empty or an object already in ja has an equal VALUE ignoring
     * case; adding {"value":"X"} to [{"value":"x"}] leaves ja unchanged. A non-object element in
     * ja makes getJSONObject throw, which is logged and skips the append.
     */
    public static void addNewJSONObjectToJSONArray(JSONArray ja, JSONObject jo) {
        String val0 = jo.optString(VALUE);
        if (TextUtils.isEmpty(val0)) {
            return;
        }
        String val1;
        try {
            for (int i = 0; i < ja.length(); i++) {
                val1 = ja.getJSONObject(i).optString(VALUE);
                if (TextUtils.isEmpty(val1)) {
                    continue;
                }
                if (val1.equalsIgnoreCase(val0)) {
                    return;
                }
            }
            // Putting at index ja.length() appends at the end.
            ja.put(ja.length(), jo);
        } catch (Exception e) {
            Log.e(TAG, "addNewJSONObjectToJSONArray E: " + e.getMessage());
        }
    }

    /**
     * Picks string or object mode from ja1's first element: if that is not an object, every
     * element is merged as a string through optString; otherwise non-object elements are skipped
     * and objects are de-duplicated by VALUE. An empty ja1 adds nothing.
     */
    public static void addNewJSONArrayToJSONArray(JSONArray ja0, JSONArray ja1) {
        JSONObject jo;
        boolean str = ja1.optJSONObject(0) == null;
        for (int i = 0; i < ja1.length(); i++) {
            if (str) {
                addNewStrValToJSONArray(ja0, ja1.optString(i));
            } else {
                jo = ja1.optJSONObject(i);
                if (jo == null) {
                    continue;
                }
                addNewJSONObjectToJSONArray(ja0, jo);
            }
        }
    }

    /**
     * Appends val0 unless an existing non-empty string equals it ignoring case: ["Ann"] plus "ANN"
     * stays ["Ann"], while ["Ann"] plus "Bob" becomes ["Ann","Bob"]. Empty existing items are
     * never treated as matches.
     */
    public static void addNewStrValToJSONArray(JSONArray ja, String val0) {
        String val1;
        for (int i = 0; i < ja.length(); i++) {
            val1 = ja.optString(i);
            if (TextUtils.isEmpty(val1)) {
                continue;
            }
            if (val1.equalsIgnoreCase(val0)) {
                return;
            }
        }
        try {
            ja.put(ja.length(), val0);
        } catch (Exception e) {
            Log.e(TAG, "addNewStrValToJSONArray E: " + e.getMessage());
        }
    }

    /**
     * Counts down outstanding tasks; when the count drops below 1 the lookup ends with
     * onResult(id, joResult) if any field was found, else onDontFind(id). Example: three tasks
     * leave cntThread at 3, and finishes take it to 2, 1 and 0, so only the third one reports.
     * canExe is re-enabled at the end.
     */
    private void processingItemFinish() {
        if (--cntThread < 1) {
            if (this.iDataEnrichmentResult != null) {
                if (this.isFound) {
                    this.iDataEnrichmentResult.onResult(id, this.joResult.toString());
                } else {
                    this.iDataEnrichmentResult.onDontFind(id);
                }
            }
        }
        canExe = true;
    }

    /**
     * Builds a v2 GET URL. PROVIDER_DAAATA switches to plain http and its own host, other
     * providers use https. Person types put the value under their own name, so type "email" with
     * value "e1" gives .../v2/person.json?email=e1&apiKey=<params>, while "company" gives
     * .../v2/company/lookup.json?domain=<value>&apiKey=<params>. Values are inserted as given, and
     * an unknown type returns null.
     */
    private String getFullContactUrl(String type, String value) {
        String result = null;
        String sz = "s", dom = "fullcontact.com";
        if (provider.equalsIgnoreCase(PROVIDER_DAAATA)) {
            sz = "";
            dom = "daaata.io";
        }
        // urlBase keeps three %s slots for the second format call: query name, value and API key.
        String urlBase = String.format("http%s://api.%s/v2/person.json", sz, dom) + "?%s=%s&apiKey=%s";
        switch (type) {
            case "phone":
            case "email":
            case "twitter":
                result = String.format(urlBase, type, value, params);
                break;
            case "company":
                // dom is reused to hold the finished company URL, which is returned directly.
                dom = String.format("http%s://api.%s/v2/%s/lookup.json?domain=%s&apiKey=%s", sz, dom, type, value, params);
                return dom;
            default:
                Log.e(TAG, "getFullContactUrl - unkn type : " + type);
                break;

        }
        return result;
    }

    /**
     * Retry helper for processingItemResult: run() waits 100 ms and then repeats the merge with
     * the held id and data. It is invoked through run(), not start(), so no new thread is created
     * and the wait happens on the calling thread.
     */
    public class DelayThead extends Thread implements Runnable {

        private int idd;
        private String data;
        private Context c;

        DelayThead(Context context, int id, String data) {
            Log.d(TAG, String.format("DelayThead idd = %d;", id));
            this.idd = id;
            this.data = data;
            this.c = context;
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, String.format("DelayThead start idd = %d;", idd));
                // An interrupted sleep is only logged; the retry still happens.
                Thread.sleep(100);
            } catch (Exception e) {
                Log.e(TAG, String.format("DelayThead idd = %d; E0 - %s", idd, e.getMessage()));
            }
            processingItemResult(idd, data);
        }
    }

    /**
     * One v2 GET lookup started by run1: doInBackground fetches the URL and reshapes the reply
     * into result JSON off the main thread, then onPostExecute hands res to processingItemResult
     * on the main thread. res stays null when the request fails or returns nothing, which
     * processingItemResult counts as a finished task.
     */
    class ProcesingFullContactTaskOld extends AsyncTask<Void, Void, Void> {

        private int id;
        String url;
        String res;
        /**
         * msg holds a user-facing description of the last failure, set by the request methods
         * below.
         */
        String msg;

        public ProcesingFullContactTaskOld(int id, String url) {
            this.id = id;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Parsing runs only when the request returned a body; otherwise res keeps its null
            // default.
            String jo = getFullContactRequest(url);
            if (!TextUtils.isEmpty(jo)) {
                res = fcProcesingData(jo);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Called once per task, which keeps cntThread in step with the tasks run1 launched.
            DataProvider.this.processingItemResult(this.id, res);
        }

        /**
         * Wraps httpFullContact: an empty body gets a generic localized msg if none was set, and
         * an exception becomes a connect-error msg; in both cases the empty return makes
         * doInBackground skip parsing.
         */
        private String getFullContactRequest(String url) {

            Log.d(TAG, "getFullContactRequest " + id, 1);
            String sret = "";
            try {

                sret = httpFullContact(url, context);
                if (TextUtils.isEmpty(sret)) {
                    if (TextUtils.isEmpty(msg)) {
                        msg = context.getResources().getString(R.string.de_unkn_error);
                    }
                    return sret;
                }

            } catch (Exception e) {
                msg = String.format(context.getResources().getString(R.string.connect_error_msg) + "\n" + e.getMessage());
                Log.e(TAG, "getFullContactRequest; E1: " + e.getMessage(), 1);
            }
            return sret;
        }

        /**
         * Performs the GET with caches and user interaction off and the connect timeout set. A
         * 301, 302 or 303 is followed once to the Location header, passing Set-Cookie back as
         * Cookie. The body, or error stream for non-200 codes, is read line by line; only a 200
         * returns it, other codes return "" and leave a message in msg.
         */
        private String httpFullContact(String url, Context context) throws Exception {

            HttpURLConnection conn = null;
            BufferedReader br = null;

            String sret = "";
            // msg is reset per request so a message from an earlier call does not carry over.
            msg = "";
            URL u;
            try {
                // the api key is masked in the log
                Log.hd(TAG, "httpFullContact url: " + url.replaceAll("apiKey=[^&]*", "apiKey=***"));
                u = new URL(url);
            } catch (Exception e) {
                msg = "Url error: " + e.getMessage();
                Log.e(TAG, "httpFullContact E: " + e.getMessage());
                return sret;
            }
            int iResp = 0;
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("GET");
            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setConnectTimeout(connectTimeoutMilisec);
            try {
                iResp = conn.getResponseCode();
                // Any non-200 code enters here, but only the three redirect codes are followed,
                // and only once; the code after the hop goes through the same handling below.
                boolean redirect = iResp != HttpURLConnection.HTTP_OK;

                if (redirect) {
                    if (iResp == HttpURLConnection.HTTP_MOVED_TEMP
                            || iResp == HttpURLConnection.HTTP_MOVED_PERM
                            || iResp == HttpURLConnection.HTTP_SEE_OTHER) {

                        String newUrl = conn.getHeaderField("Location");
                        String cookies = conn.getHeaderField("Set-Cookie");
                        conn = (HttpURLConnection) new URL(newUrl).openConnection();
                        conn.setRequestProperty("Cookie", cookies);

                        iResp = conn.getResponseCode();
                    }
                }

                if (iResp == HttpURLConnection.HTTP_OK) {
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                } else {
                    try {
                        br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    } catch (Exception e) {
                        Log.e(TAG, "httpFullContact try open ErrorStream - failed!");

                        br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    }
                }
                StringBuilder sb = new StringBuilder();
                String output;
                // readLine drops line breaks, so a multi-line body is joined into one string; JSON
                // parsing is unaffected.
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                br = null;
                conn.disconnect();
                conn = null;

                sret = sb.toString();

                if (iResp == HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "httpFullContact request Ok! " + id);
                } else {
                    Log.d(TAG, String.format("httpFullContact request %s", sret));
                    // 202 and 404 are reported as no data found. Other codes use the JSON body's
                    // message field if present, so code 401 with {"message":"m"} gives "Response
                    // Code - 401", a newline and "message: m"; a body that is not JSON gives
                    // "Error: 401".
                    switch (iResp) {
                        case HttpURLConnection.HTTP_ACCEPTED:
                            msg = context.getResources().getString(R.string.fullContactDataNotFound);
                            break;
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            msg = context.getResources().getString(R.string.fullContactDataNotFound);
                            break;
                        default:
                            try {
                                JSONObject jo = new JSONObject(sret);
                                String t0 = jo.optString("message");
                                msg = String.format("Response Code - %d%s", iResp, !TextUtils.isEmpty(t0) ? "\nmessage: " + t0 : "");
                                Log.e(TAG, "httpFullContact: " + msg);
                            } catch (Exception e) {
                                Log.e(TAG, "httpFullContact JSON E: " + e.getMessage());
                                msg = "Error: " + iResp;
                            }
                            break;
                    }
                    // Non-200 bodies are discarded so the caller sees no data.
                    sret = "";
                }

            } catch (Exception e) {
                // I/O failures, including timeouts, end here with an empty result and a
                // connect-error message.
                Log.e(TAG, "httpFullContact E2: " + e.getMessage());
                msg = "Connect error: " + e.getMessage();
                sret = "";
            }
            return sret;
        }

        /**
         * Chooses the parser from the URL: company lookup URLs fill about_company lines from the
         * organization and social profiles, and person URLs fill names, web sites, company and
         * title, location and social links. All helpers write into the same jo, which starts with
         * filled false and is set true by any helper that adds data; a body that is not a JSON
         * object returns null.
         */
        private String fcProcesingData(String in) {

            Log.d(TAG, "fcProcesingData " + id + ";  url - " + url.substring(0, 40), 5);
            try {
                JSONObject jsonObject = new JSONObject(in);
                JSONObject jo = new JSONObject().put("filled", false);
                if (this.url.contains("lookup.json?domain")) {
                    fcExeContactInfoComp(jsonObject, jo);
                    fcExeSocialProfile(jsonObject, jo, true);
                } else {
                    fcExeContactInfo(jsonObject, jo);
                    fcExeOrganisation(jsonObject, jo);
                    fcExeDemographics(jsonObject, jo);
                    fcExeSocialProfile(jsonObject, jo, false);
                }
                Log.d(TAG, "fcProcesingData  finish", 5);
                return jo.toString();
            } catch (Exception e) {
                Log.e(TAG, "procesingDataFC; E1: " + e.getMessage(), 1);
            }
            return null;
        }

        /**
         * Turns a v2 company reply into readable lines in about_company, such as "Web : ...",
         * "Name : n", "Overview : ...", "Approx Employees : 12", then emails, phones and one
         * address. It returns early when organization or contactInfo is absent, storing the lines
         * gathered so far; filled is set only if at least one line was added.
         */
        private void fcExeContactInfoComp(JSONObject jsonObject, JSONObject jo) {

            Log.d(TAG, "fcExeContactInfoComp " + id, 5);
            boolean fill = false;
            JSONArray jaC = jo.optJSONArray(JA_ABOUT_COMPANY);
            if (jaC == null) {
                jaC = new JSONArray();
            }

            try {
                // The website passes through Utils.corectWithClearHttp and is kept only if that
                // returns non-empty text.
                String s = jsonObject.optString("website");
                if (!TextUtils.isEmpty(s)) {
                    s = Utils.corectWithClearHttp(s);
                    if (!TextUtils.isEmpty(s)) {
                        fill = true;
                        jaC.put(jaC.length(), "Web : " + s);
                    }
                }
                JSONObject joO = jsonObject.optJSONObject("organization");
                if (joO == null) {
                    if (fill) {
                        jo.put(DataProvider.JA_ABOUT_COMPANY, jaC);
                        jo.put(JSON_FILLED, true);
                    }
                    return;
                }
                s = joO.optString("name");
                if (!TextUtils.isEmpty(s)) {
                    jaC.put(jaC.length(), "Name : " + s);
                    fill = true;
                }
                s = joO.optString("overview");
                if (!TextUtils.isEmpty(s)) {
                    jaC.put(jaC.length(), "Overview : " + s);
                    fill = true;
                }
                // approxEmployees falls back to -1 when missing, so only positive counts are
                // listed.
                int i = joO.optInt("approxEmployees", -1);
                if (i > 0) {
                    jaC.put(jaC.length(), "Approx Employees : " + i);
                    fill = true;
                }
                JSONObject joi = joO.optJSONObject("contactInfo");
                if (joi == null) {
                    if (fill) {
                        jo.put(DataProvider.JA_ABOUT_COMPANY, jaC);
                        jo.put(JSON_FILLED, true);
                    }
                    return;
                }

                JSONArray jaE = joi.optJSONArray("emailAddresses");
                JSONArray jaP = new JSONArray();
                if (jaE != null) {
                    for (int j = 0; j < jaE.length(); j++) {
                        try {
                            JSONObject jo0 = (JSONObject) jaE.get(j);
                            if (jo0 == null) {
                                continue;
                            }
                            s = jo0.optString("value");
                            String label = jo0.optString("label");
                            if (TextUtils.isEmpty(s)) {
                                continue;
                            }
                            // Labels made only of digits are left out, and an empty label counts
                            // as digits-only because TextUtils.isDigitsOnly("") is true: label
                            // "work" with value "v" gives "Email (work) : v", and an empty label
                            // gives "Email  : v".
                            s = String.format("Email %s : %s", (TextUtils.isDigitsOnly(label) ? "" : "(" + label + ")"), s);
                            jaC.put(jaC.length(), s);
                            fill = true;
                        } catch (Exception e) {
                        }
                    }
                }

                jaE = joi.optJSONArray("phoneNumbers");
                if (jaE != null) {
                    for (int j = 0; j < jaE.length(); j++) {
                        try {
                            JSONObject jo0 = (JSONObject) jaE.get(j);
                            if (jo0 == null) {
                                continue;
                            }
                            s = jo0.optString("number");
                            String label = jo0.optString("label");
                            if (TextUtils.isEmpty(s)) {
                                continue;
                            }
                            // Phone lines follow the same label rule as emails, but read the
                            // number field instead of value.
                            s = String.format("Phone %s : %s", (TextUtils.isDigitsOnly(label) ? "" : "(" + label + ")"), s);
                            jaC.put(jaC.length(), s);
                            fill = true;
                        } catch (Exception e) {
                        }
                    }
                }

                jaE = joi.optJSONArray("addresses");
                if (jaE == null) {
                    if (fill) {
                        jo.put(DataProvider.JA_ABOUT_COMPANY, jaC);
                        jo.put(JSON_FILLED, true);
                    }
                    return;
                }
                // Only the first address that yields any text is added, after which the array is
                // stored and the method returns. Parts are joined in the order line1, line2 (with
                // a space), postal code, locality, region name, country name (with ", "); line1
                // "L1", postalCode "P" and locality "C" give "Address : L1, P, C".
                for (int j = 0; j < jaE.length(); j++) {
                    try {
                        JSONObject jo0 = (JSONObject) jaE.get(j);
                        if (jo0 == null) {
                            continue;
                        }
                        s = jo0.optString("addressLine1", "");
                        // f records whether any address part was found; s is built up part by
                        // part.
                        boolean f = !TextUtils.isEmpty(s);
                        if (!f) {
                            s = "";
                        }

                        String s2 = jo0.optString("addressLine2", "");
                        if (!TextUtils.isEmpty(s2)) {
                            s += " " + s2;
                            f = true;
                        }
                        s2 = jo0.optString("postalCode", "");
                        if (!TextUtils.isEmpty(s2)) {
                            if (!TextUtils.isEmpty(s)) {
                                s2 = s + ", " + s2;
                            }
                            s = s2;
                            f = true;
                        }
                        s2 = jo0.optString("locality", "");
                        if (!TextUtils.isEmpty(s2)) {
                            if (!TextUtils.isEmpty(s)) {
                                s2 = s + ", " + s2;
                            }
                            s = s2;
                            f = true;
                        }
                        JSONObject jo1 = jo0.optJSONObject("region");
                        if (jo1 != null) {
                            s2 = jo1.optString("name", "");
                            if (!TextUtils.isEmpty(s2)) {
                                if (!TextUtils.isEmpty(s)) {
                                    s2 = s + ", " + s2;
                                }
                                s = s2;
                                f = true;
                            }
                        }
                        jo1 = jo0.optJSONObject("country");
                        if (jo1 != null) {
                            s2 = jo1.optString("name", "");
                            if (!TextUtils.isEmpty(s2)) {
                                if (!TextUtils.isEmpty(s)) {
                                    s2 = s + ", " + s2;
                                }
                                s = s2;
                                f = true;
                            }
                        }
                        // An address with no parts is skipped and the next one is tried.
                        if (!f) {
                            continue;
                        }

                        jaC.put(jaC.length(), "Address : " + s);

                        jo.put(DataProvider.JA_ABOUT_COMPANY, jaC);
                        jo.put(JSON_FILLED, true);
                        return;

                    } catch (Exception e) {
                    }
                }
                // Reached when the addresses array held no usable entry; lines gathered earlier
                // are still stored.
                if (fill) {
                    jo.put(DataProvider.JA_ABOUT_COMPANY, jaC);
                    jo.put(JSON_FILLED, true);
                }
            } catch (Exception e) {
                Log.e(TAG, "fcExeContactInfoComp E " + e.getMessage());
            }
            return;
        }

        /**
         * Reads contactInfo from a v2 person reply: givenName and familyName become firstname and
         * lastname, the skype chat handle becomes skype, and website URLs go into webs. Without
         * contactInfo nothing is written.
         */
        private void fcExeContactInfo(JSONObject jsonObject, JSONObject jo) {

            Log.d(TAG, "fcExeContactInfo " + id, 5);
            String s, sf, sl;
            boolean fill = false;

            JSONObject jo2 = jsonObject.optJSONObject("contactInfo");
            if (jo2 == null) {
                return;
            }

            try {
                sf = jo2.optString("givenName");
                if (!TextUtils.isEmpty(sf)) {
                    jo.put(JSON_FILLED, true);
                    jo.put(J_FIRSTNAME, sf);
                }
                sl = jo2.optString("familyName");
                if (!TextUtils.isEmpty(sl)) {
                    jo.put(JSON_FILLED, true);
                    jo.put(J_LASTNAME, sl);
                }
                JSONArray jaCh = jo2.optJSONArray("chats");
                if (jaCh != null) {
                    // Takes the handle of the first chats entry whose client equals skype ignoring
                    // case.
                    s = getStrValueFromJSONArray(jaCh, "client", "skype", "handle");
                    if (!TextUtils.isEmpty(s)) {
                        jo.put(J_SKYPE, s);
                        jo.put(JSON_FILLED, true);
                    }
                }
                JSONArray jaWebItems = jo2.optJSONArray("websites");
                if (jaWebItems != null) {
                    // Appends to any webs array already in jo; each task's jo starts without one.
                    JSONArray jaF = jo.optJSONArray(JA_WEB);
                    if (jaF == null) {
                        jaF = new JSONArray();
                    }
                    for (int i = 0; i < jaWebItems.length(); i++) {
                        JSONObject joValueItem = jaWebItems.optJSONObject(i);
                        if (joValueItem == null) {
                            continue;
                        }
                        s = joValueItem.optString("url");
                        if (TextUtils.isEmpty(s)) {
                            continue;
                        }
                        s = Utils.corectWithClearHttp(s);
                        if (TextUtils.isEmpty(s)) {
                            continue;
                        }
                        jaF.put(jaF.length(), s);
                        fill = true;
                    }
                    // With no usable website nothing is stored under webs, while names and skype
                    // written above stay.
                    if (!fill) {
                        return;
                    }
                    jo.put(JA_WEB, jaF);
                    jo.put(JSON_FILLED, true);
                }
            } catch (Exception e) {
                Log.e(TAG, "exeContactInfo contInfodata error" + e.getMessage());
            }
        }

        /**
         * Picks one company name from organizations: the first non-empty name, replaced by any
         * later entry marked current, and finally by the first entry marked isPrimary, which ends
         * the scan. title is overwritten by every entry examined, so the title kept belongs to the
         * last entry looked at; [{"name":"A"},{"name":"B","isPrimary":true,"title":"T"}] yields
         * company B and title T.
         */
        private void fcExeOrganisation(JSONObject jsonObject, JSONObject jo) {
            Log.d(TAG, "fcExeOrganisation " + id, 5);

            try {
                JSONArray organizations = jsonObject.optJSONArray("organizations");
                if (organizations == null) {
                    return;
                }
                String cmp = "", title = "";
                for (int i = 0; i < organizations.length(); i++) {
                    JSONObject odo = organizations.optJSONObject(i);
                    title = odo.optString("title");
                    if (title == null) {
                        title = "";
                    }
                    String name = odo.optString("name");
                    if (name == null) {
                        name = "";
                    }
                    name = name.trim();
                    if (TextUtils.isEmpty(name)) {
                        continue;
                    }
                    if (TextUtils.isEmpty(cmp)) {
                        cmp = name;
                    }
                    if (odo.optBoolean("current")) {
                        cmp = name;
                    }
                    if (odo.optBoolean("isPrimary")) {
                        cmp = name;
                        break;
                    }
                }
                // No named organization leaves company, title and filled untouched.
                if (TextUtils.isEmpty(cmp)) {
                    return;
                }
                jo.put(J_COMPANY, cmp);
                if (!TextUtils.isEmpty(title)) {
                    jo.put(J_TITLE, title);
                }
                jo.put(JSON_FILLED, true);
            } catch (Exception e) {
                Log.e(TAG, "fcExeOrganisation E1: " + e.getMessage());
            }
        }

        /**
         * For facebook, twitter and linkedin, looks up url and username of the matching
         * socialProfiles entry, matched by typeName in company replies and by type in person
         * replies. An entry is used only when its url is non-empty, and the username is preferred
         * over the cleaned url. Company mode appends lines such as "twitter : name" to
         * about_company; person mode writes the value under the service key.
         */
        private void fcExeSocialProfile(JSONObject jsonObject, JSONObject jo, boolean isComp) {

            Log.d(TAG, "fcExeSocialProfile " + id, 1);
            boolean fill = false;
            JSONArray jaC = null;
            String s, sf, typeName = "typeName";
            if (isComp) {
                jaC = jo.optJSONArray(DataProvider.JA_ABOUT_COMPANY);
                if (jaC == null) {
                    jaC = new JSONArray();
                }
            } else {
                typeName = "type";
            }

            JSONArray jaSP = jsonObject.optJSONArray("socialProfiles");
            if (jaSP == null) {
                return;
            }

            try {
                String[] sn = new String[]{J_FB, J_TWITTER, J_LINKED};
                for (int n = 0; n < sn.length; n++) {
                    s = getStrValueFromJSONArray(jaSP, typeName, sn[n], "url");
                    sf = getStrValueFromJSONArray(jaSP, typeName, sn[n], "username");

                    if (!TextUtils.isEmpty(s)) {
                        s = Utils.corectWithClearHttp(s);
                        // The profile is dropped only when both the cleaned url and the username
                        // are empty.
                        if (TextUtils.isEmpty(s) && TextUtils.isEmpty(sf)) {
                            continue;
                        }

                        if (TextUtils.isEmpty(sf)) {
                            sf = s;
                        }
                        if (isComp) {
                            jaC.put(jaC.length(), sn[n] + " : " + sf);
                            fill = true;
                        } else {
                            jo.put(sn[n], sf);
                            jo.put(JSON_FILLED, true);
                        }
                    }
                }
                // Company mode stores the lines and sets filled only if at least one profile was
                // added.
                if (isComp) {
                    if (!fill) {
                        return;
                    }
                    jo.put(DataProvider.JA_ABOUT_COMPANY, jaC);
                    jo.put(JSON_FILLED, true);
                }

            } catch (Exception e) {
                Log.e(TAG, "fcExeSocialProfile E1 " + e.getMessage(), 1);
            }
        }

        /**
         * Copies the name of each of city, state, country and postalCode under
         * demographics.locationDeduced into the keys of the same names, which match J_CITY,
         * J_STATE, J_COUNTRY and J_POSTALCODE. Each part is handled in its own try, so one bad
         * part does not stop the others.
         */
        private void fcExeDemographics(JSONObject jsonObject, JSONObject jo) {

            Log.d(TAG, "fcExeDemographics " + id, 5);
            JSONObject joLD = jsonObject.optJSONObject("demographics");
            if (joLD == null) {
                return;
            }
            try {
                joLD = joLD.optJSONObject("locationDeduced");
                if (joLD == null) {
                    return;
                }
                String m1;
                String[] items = new String[]{"city", "state", "country", "postalCode"};
                for (int i = 0; i < items.length; i++) {
                    try {
                        JSONObject cityJO = joLD.optJSONObject(items[i]);
                        if (cityJO == null) {
                            continue;
                        }
                        m1 = cityJO.optString("name");
                        if (TextUtils.isEmpty(m1)) {
                            continue;
                        }
                        jo.put(items[i], m1);
                        jo.put(JSON_FILLED, true);

                    } catch (Exception e) {
                        Log.e(TAG, "fcExeDemographics E1: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "fcExeDemographics E2: " + e.getMessage());
            }
        }

    }

    /**
     * Finds the first object whose fldCheck equals valCheck ignoring case and returns its
     * fldResult, or "" when nothing matches. The search stops at the first match even if its
     * fldResult is empty or "null". Example: [{"type":"twitter","url":"u"}] with ("type",
     * "twitter", "url") returns "u".
     */
    public String getStrValueFromJSONArray(JSONArray ja, String fldCheck, String valCheck, String fldResult) {
        if (ja == null) {
            return "";
        }
        try {
            String jsonV;
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.optJSONObject(i);
                if (jo == null) {
                    continue;
                }
                jsonV = jo.optString(fldCheck);
                // Entries whose check field is missing or "null" are skipped rather than compared.
                if (isEmpty(jsonV)) {
                    continue;
                }
                if (!jsonV.equalsIgnoreCase(valCheck)) {
                    continue;
                }
                jsonV = jo.optString(fldResult);
                if (isEmpty(jsonV)) {
                    return "";
                }
                return jsonV;
            }
        } catch (Exception e) {
            Log.e(TAG, "getStrValueFromJSONArray E: " + e.toString());
        }
        return "";
    }

    /**
     * One v3 lookup started by run: it POSTs the JSON body prepared by run with a bearer token
     * taken from params, parses the reply off the main thread and hands the result to
     * processingItemResult in onPostExecute. res stays null when the request fails, which still
     * counts as a finished task.
     */
    class ProcesingFullContactTask extends AsyncTask<Void, Void, Void> {

        private int id;
        private JSONObject jo;
        String url;
        String res;
        String msg;

        public ProcesingFullContactTask(int id, boolean isPers, JSONObject data) {
            this.id = id;
            this.jo = data;

            // The host depends on whether provider is PROVIDER_DAAATA; the path is
            // /v3/person.enrich for isPers and /v3/company.enrich otherwise.
            this.url = String.format("https://api.%s/v3/%s.enrich", PROVIDER_DAAATA.equalsIgnoreCase(provider) ? "daaata.io" : "fullcontact.com", isPers ? "person" : "company");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String jo = getFullContactRequest();
            if (!TextUtils.isEmpty(jo)) {
                res = fcProcesingData(jo);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            DataProvider.this.processingItemResult(this.id, res);
        }

        /**
         * Returns the body only for HTTP 200; other codes and exceptions return "" so
         * doInBackground skips parsing. msg gets a not-found text for 202 or 404 and a
         * connect-error text on exceptions.
         */
        private String getFullContactRequest() {

            Log.d(TAG, "getFCReq " + id);
            Log.hd(TAG, "getFCReq " + this.url);
            Log.hd(TAG, "getFCReq " + jo.toString());

            String sret = "";
            RestClient restClient = new RestClient(this.url);
            // The whole params string is sent as the bearer token.
            restClient.addHeader("Authorization", "Bearer " + params);
            restClient.setJSON(jo);
            try {
                restClient.execute(RestClient.POST_JSON_METHOD);
                sret = restClient.getResponse();
                int resCode = restClient.getResponseCode();

                Log.d(TAG, "getFCReq code: " + resCode + "; resp: " + sret);

                if (resCode == 200) {
                    Log.d(TAG, "getFCReq request Ok! " + id);
                } else {
                    switch (resCode) {
                        case HttpURLConnection.HTTP_ACCEPTED:
                            msg = context.getResources().getString(R.string.fullContactDataNotFound);
                            break;
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            msg = context.getResources().getString(R.string.fullContactDataNotFound);
                            break;
                        default:
                    }
                    sret = "";
                }
            } catch (Exception e) {
                msg = String.format(context.getResources().getString(R.string.msg_connect_error) + "\n" + e.getMessage());
                Log.e(TAG, "getFCReq E: " + e.getMessage());
                sret = "";
            }
            return sret;
        }

        /**
         * Branches on the endpoint: only the company URL contains "company", since the hosts
         * chosen in the constructor do not. jo starts with filled false and is set true by a
         * parser that adds data.
         */
        private String fcProcesingData(String in) {

            Log.d(TAG, "fcProcesingData: " + id);
            try {
                JSONObject jsonObject = new JSONObject(in);
                JSONObject jo = new JSONObject().put("filled", false);
                if (this.url.contains("company")) {
                    fcExeContactInfoComp(jsonObject, jo);
                } else {
                    fcExeContactInfo(jsonObject, jo);
                }
                Log.d(TAG, "fcProcesingData  finish");
                return jo.toString();
            } catch (Exception e) {
                Log.e(TAG, "procesingDataFC E: " + e.getMessage());
            }
            return null;
        }

        /**
         * Lists the top-level fields name, location, twitter, linkedin, facebook, website and
         * employees as "key: value" lines in about_company, then details emails and phones as
         * lines like "Phone work: v", then the formatted text of the first location. Empty and
         * "null" values are skipped; filled becomes true only if a line was added.
         */
        private void fcExeContactInfoComp(JSONObject jsonObject, JSONObject jo) {

            Log.d(TAG, "fcExeContactInfoComp: " + id);
            boolean fill = false;
            JSONArray jaC = jo.optJSONArray("about_company");
            if (jaC == null) {
                jaC = new JSONArray();
            }
            try {
                String[] items = new String[]{"name", "location", "twitter", "linkedin", "facebook", "website", "employees"};
                for (int i = 0; i < items.length; i++) {
                    String s = jsonObject.optString(items[i]);
                    if (isEmpty(s)) {
                        continue;
                    }
                    jaC.put(jaC.length(), String.format("%s: %s", items[i], s));
                    fill = true;
                }

                JSONObject joDetails = jsonObject.optJSONObject("details");
                if (joDetails != null) {
                    items = new String[]{"emails", "phones"};
                    String[] fld = new String[]{"Email", "Phone"};
                    for (int i = 0; i < items.length; i++) {
                        JSONArray ja = joDetails.optJSONArray(items[i]);
                        // fld[i] gives the line prefix for items[i], so emails become "Email ..."
                        // and phones "Phone ...".
                        if (ja == null || ja.length() < 1) {
                            continue;
                        }
                        for (int j = 0; j < ja.length(); j++) {
                            JSONObject jo0 = ja.optJSONObject(j);
                            if (jo0 == null) {
                                continue;
                            }
                            String s = jo0.optString("value");
                            String l = jo0.optString("label");

                            if (isEmpty(s)) {
                                continue;
                            }
                            if (isEmpty(l)) {
                                l = "";
                            }
                            // An empty label still leaves the separating space, giving "Email :
                            // v".
                            jaC.put(jaC.length(), String.format("%s %s: %s", fld[i], l, s));
                            fill = true;
                        }
                    }

                    JSONArray ja = joDetails.optJSONArray("locations");
                    if (ja != null && ja.length() > 0) {
                        // Only the first location is used.
                        JSONObject jo0 = ja.optJSONObject(0);
                        String s = jo0.optString("formatted");
                        if (!isEmpty(s)) {
                            jaC.put(jaC.length(), String.format("%s: %s", "locations", s));
                            fill = true;
                        }
                    }
                }
                if (fill) {
                    jo.put("about_company", jaC);
                    jo.put(JSON_FILLED, true);
                }
            } catch (Exception e) {
                Log.e(TAG, "fcExeContactInfoComp E: " + e.getMessage());
            }
            return;
        }

        /**
         * Maps top-level title, organization, twitter, facebook and linkedin onto title, company
         * and the service keys, then details.name given and family onto firstname and lastname,
         * details.urls values into webs, and the first location's city, region and country into
         * city, state and country. filled is finally written as whether anything was mapped, so a
         * reply with no usable field gives filled false and processingItemResult ignores it.
         */
        private void fcExeContactInfo(JSONObject jsonObject, JSONObject jo) {

            Log.d(TAG, "fcExeContactInfo " + id, 5);
            boolean fill = false;
            String[] fldO = new String[]{"title", "organization", "twitter", "facebook", "linkedin"};
            String[] fldN = new String[]{J_TITLE, J_COMPANY, J_TWITTER, J_FB, J_LINKED};
            try {
                for (int i = 0; i < fldO.length; i++) {
                    String s = jsonObject.optString(fldO[i]);
                    if (isEmpty(s)) {
                        continue;
                    }
                    jo.put(fldN[i], s);
                    fill = true;
                }

                JSONObject joDetails = jsonObject.optJSONObject("details");
                if (joDetails != null) {
                    String s;
                    JSONObject nmde = joDetails.optJSONObject("name");
                    if (nmde != null) {
                        if (!isEmpty(s = nmde.optString("given"))) {
                            jo.put(J_FIRSTNAME, s);
                            fill = true;
                        }
                        if (!isEmpty(s = nmde.optString("family"))) {
                            jo.put(J_LASTNAME, s);
                            fill = true;
                        }
                    }
                    JSONArray ja = joDetails.optJSONArray("urls");
                    if (ja != null && ja.length() > 0) {
                        String js;
                        JSONArray jaWebItems = new JSONArray();
                        boolean isURls = false;
                        for (int j = 0; j < ja.length(); j++) {
                            JSONObject jo0 = ja.optJSONObject(j);
                            if (jo0 == null) {
                                continue;
                            }
                            js = jo0.optString("value");
                            if (isEmpty(js)) {
                                continue;
                            }
                            // Each URL value goes through Utils.corectWithClearHttp, and values
                            // that come back empty are skipped.
                            js = Utils.corectWithClearHttp(js);
                            if (isEmpty(js)) {
                                continue;
                            }
                            jaWebItems.put(jaWebItems.length(), js);
                            isURls = true;
                        }
                        if (isURls) {
                            jo.put("webs", jaWebItems);
                            fill = true;
                        }
                    }

                    // locations: city / region / country of the first entry
                    JSONArray ja2 = joDetails.optJSONArray("locations");
                    if (ja2 != null && ja2.length() > 0) {
                        // region is stored under state so it matches J_STATE used by the merge.
                        fldO = new String[]{"city", "region", "country"};
                        fldN = new String[]{"city", "state", "country"};

                        JSONObject jo0 = ja2.optJSONObject(0);
                        if (jo0 != null) {
                            for (int i = 0; i < fldO.length; i++) {
                                String s1 = jo0.optString(fldO[i]);
                                if (isEmpty(s1)) {
                                    continue;
                                }
                                jo.put(fldN[i], s1);
                                fill = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "exeContactInfo E: " + e.getMessage());
            }
            // This put runs even after an exception above, so fields mapped before the failure
            // still count.
            try {
                jo.put(JSON_FILLED, fill);
            } catch (Exception e) {
                Log.e(TAG, "exeContactInfo E1: " + e.getMessage());
            }
        }

        private void fcExeOrganisation(JSONObject jsonObject, JSONObject jo) {
            Log.d(TAG, "fcExeOrganisation " + id);

            try {
                JSONArray organizations = jsonObject.optJSONArray("organizations");
                if (organizations == null) {
                    return;
                }
                String cmp = "", title = "";
                for (int i = 0; i < organizations.length(); i++) {
                    JSONObject odo = organizations.optJSONObject(i);
                    title = odo.optString("title");
                    if (title == null) {
                        title = "";
                    }
                    String name = odo.optString("name");
                    if (name == null) {
                        name = "";
                    }
                    name = name.trim();
                    if (isEmpty(name)) {
                        continue;
                    }
                    if (isEmpty(cmp)) {
                        cmp = name;
                    }
                    if (odo.optBoolean("current")) {
                        cmp = name;
                    }
                    if (odo.optBoolean("isPrimary")) {
                        cmp = name;
                        break;
                    }
                }
                if (isEmpty(cmp)) {
                    return;
                }
                jo.put(J_COMPANY, cmp);
                if (!isEmpty(title)) {
                    jo.put(J_TITLE, title);
                }
                jo.put(JSON_FILLED, true);
            } catch (Exception e) {
                Log.e(TAG, "fcExeOrganisation E: " + e.getMessage());
            }
        }

        private void fcExeSocialProfile(JSONObject jsonObject, JSONObject jo, boolean isComp) {

            Log.d(TAG, "fcExeSocialProfile: " + id);
            boolean fill = false;
            JSONArray jaC = null;
            String s, sf, nm = "typeName";
            if (isComp) {
                jaC = jo.optJSONArray(DataProvider.JA_ABOUT_COMPANY);
                if (jaC == null) {
                    jaC = new JSONArray();
                }
            } else {
                nm = "type";
            }
            JSONArray jaSP = jsonObject.optJSONArray("socialProfiles");
            if (jaSP == null) {
                return;
            }

            try {
                String[] sn = new String[]{J_FB, J_TWITTER, J_LINKED};
                for (int n = 0; n < sn.length; n++) {
                    s = getStrValueFromJSONArray(jaSP, nm, sn[n], "url");
                    sf = getStrValueFromJSONArray(jaSP, nm, sn[n], "username");

                    if (isEmpty(s)) {
                        continue;
                    }
                    s = Utils.corectWithClearHttp(s);
                    if (isEmpty(s) && isEmpty(sf)) {
                        continue;
                    }
                    if (isEmpty(sf)) {
                        sf = s;
                    }
                    if (isComp) {
                        jaC.put(jaC.length(), sn[n] + " : " + sf);
                        fill = true;
                    } else {
                        jo.put(sn[n], sf);
                        jo.put(JSON_FILLED, true);
                    }
                }
                if (isComp) {
                    if (!fill) {
                        return;
                    }
                    jo.put(DataProvider.JA_ABOUT_COMPANY, jaC);
                    jo.put(JSON_FILLED, true);
                }

            } catch (Exception e) {
                Log.e(TAG, "fcExeSocialProfile E: " + e.getMessage());
            }
        }

        private void fcExeDemographics(JSONObject jsonObject, JSONObject jo) {
            Log.d(TAG, "fcExeDemographics " + id);
            JSONObject joLD = jsonObject.optJSONObject("demographics");
            if (joLD == null) {
                return;
            }
            try {
                joLD = joLD.optJSONObject("locationDeduced");
                if (joLD == null) {
                    return;
                }
                String m1;
                String[] items = new String[]{"city", "state", "country", "postalCode"};
                for (int i = 0; i < items.length; i++) {
                    try {
                        JSONObject cityJO = joLD.optJSONObject(items[i]);
                        if (cityJO == null) {
                            continue;
                        }
                        m1 = cityJO.optString("name");
                        if (isEmpty(m1)) {
                            continue;
                        }
                        jo.put(items[i], m1);
                        jo.put(JSON_FILLED, true);

                    } catch (Exception e) {
                        Log.e(TAG, "fcExeDemographics E1: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "fcExeDemographics E: " + e.getMessage());
            }
        }

    }

    /**
     * Looks up a name for one phone number with PROVIDER_TRUECALLER: the constructor reads
     * credentials from params, doInBackground splits the number into country and national parts
     * and queries the search API, and onPostExecute splits the returned name into first and last
     * name. Every path through onPostExecute calls processingItemResult once, so each task counts
     * down cntThread.
     */
    private class TrCallerTask extends AsyncTask<Void, Void, String> {
        private final String TAG1 = "DataProvider TrCallerTask";
        Context context;
        String number;
        String auth = "", url = "";
        /**
         * Task index given by run or run1, passed on as the id to processingItemResult.
         */
        int numberThread;
        boolean canRun = false;
        /**
         * Dialing-prefix to two-letter country table, filled by getCountryCode on each call.
         */
        private Map<String, String> country2phone = new HashMap<>();

        public TrCallerTask(Context context, String number, int numberTh) {
            super();

            this.context = context;
            this.number = number;
            this.numberThread = numberTh;

            // params must be JSON with a non-empty auth; a missing auth makes getString throw,
            // leaving canRun false so the task reports no data. url is optional.
            try {
                JSONObject joP = new JSONObject(params);
                this.auth = joP.getString("auth");
                this.url = joP.optString("url");
                if (!TextUtils.isEmpty(this.auth)) {
                    this.canRun = true;
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected String doInBackground(Void... urls) {

            Log.d(TAG1, "doInBackground;", 5);
            // Without credentials the task returns null, which onPostExecute reports as filled
            // false.
            if (!canRun) {
                Log.e(TAG1, "doInBackground TrCallerTask; canRun = false");
                return null;
            }
            try {
                String s = getCallerInfo(this.number);
                if (!TextUtils.isEmpty(s)) {
                    return s;
                }
            } catch (Exception e) {
                Log.e(TAG1, "doInBackground TrCallerTask; object" + e.getMessage());
                return null;
            }
            return null;
        }

        /**
         * Sends a GET with the auth header and the query parameters type=4, countryCode (the
         * two-letter code) and q (the remaining digits) to params' url, or to a default search URL
         * when none is given; the RestClient self-signed-certificate flag is set. Returns the name
         * of the first entry in the reply's data array, or null for a non-200 code, a missing data
         * array or an empty name.
         */
        public String getCallerInfo(String phoneNum) throws JSONException {

            JSONObject jo = new JSONObject();
            String[] cp = getCountryCode(phoneNum);
            // Numbers whose digits start with no known prefix are not looked up.
            if (cp == null) {
                return null;
            }

            String url0 = this.url;
            if (TextUtils.isEmpty(url0)) {
                url0 = String.format("https://%s.true%s.com/api/search", "www", "caller");
            }

            RestClient restClient = new RestClient(url0);
            restClient.addHeader("Authorization", this.auth);
            restClient.addParam("type", "4");
            restClient.addParam("countryCode", cp[0]);
            restClient.addParam("q", cp[1]);
            restClient.setUsedSelfSignedCertificat(true);
            restClient.setConnectTimeout(connectTimeoutMilisec);
            try {
                restClient.execute(RestClient.GET_METHOD);
                Log.d(TAG1, "getCallerInfo response; " + restClient.getResponse(), 5);
                if (restClient.getResponseCode() != 200) {
                    return null;
                }
                // A missing data array or first entry throws here; the catch below logs it and the
                // method returns null.
                JSONArray ja = new JSONObject(restClient.getResponse())
                        .optJSONArray("data");

                String cn = ja.optJSONObject(0)
                        .optString("name");
                if (TextUtils.isEmpty(cn)) {
                    return null;
                }
                return cn;
            } catch (Exception e) {
                Log.e(TAG1, "getCallerInfo; " + e.getMessage());
            }
            return null;
        }

        /**
         * Maps a phone number to {country code, remaining digits}. All non-digits are stripped,
         * then prefixes of growing length are tried, and the shortest prefix present in the table
         * wins. Example: "+44 20 0000" gives digits "44200000"; "4" is not a key but "44" is, so
         * the result is {"GB", "200000"}. Returns null when no prefix matches.
         */
        private String[] getCountryCode(String number) {
            int counterrycode = 0;
            String text_pgone_no_with_code = null;
            // Where a key is put more than once, HashMap keeps the last value: "1" ends as US, "7"
            // as RU, "44" as GB, "61" as AU, "357" as CY and "262" as RE.
            country2phone.put("93", "AF");
            country2phone.put("355", "AL");
            country2phone.put("213", "DZ");
            country2phone.put("376", "AD");
            country2phone.put("244", "AO");
            country2phone.put("1268", "AG");
            country2phone.put("54", "AR");
            country2phone.put("374", "AM");
            country2phone.put("61", "AU");
            country2phone.put("43", "AT");
            country2phone.put("994", "AZ");
            country2phone.put("1242", "BS");
            country2phone.put("973", "BH");
            country2phone.put("880", "BD");
            country2phone.put("1246", "BB");
            country2phone.put("375", "BY");
            country2phone.put("32", "BE");
            country2phone.put("501", "BZ");
            country2phone.put("229", "BJ");
            country2phone.put("975", "BT");
            country2phone.put("591", "BO");
            country2phone.put("387", "BA");
            country2phone.put("267", "BW");
            country2phone.put("55", "BR");
            country2phone.put("673", "BN");
            country2phone.put("359", "BG");
            country2phone.put("226", "BF");
            country2phone.put("257", "BI");
            country2phone.put("855", "KH");
            country2phone.put("237", "CM");
            country2phone.put("1", "CA");
            country2phone.put("238", "CV");
            country2phone.put("236", "CF");
            country2phone.put("235", "TD");
            country2phone.put("56", "CL");
            country2phone.put("86", "CN");
            country2phone.put("57", "CO");
            country2phone.put("269", "KM");
            country2phone.put("243", "CD");
            country2phone.put("242", "CG");
            country2phone.put("506", "CR");
            country2phone.put("225", "CI");
            country2phone.put("385", "HR");
            country2phone.put("53", "CU");
            country2phone.put("357", "CY");
            country2phone.put("420", "CZ");
            country2phone.put("45", "DK");
            country2phone.put("253", "DJ");
            country2phone.put("1767", "DM");
            country2phone.put("1809", "DO");
            country2phone.put("1829", "DO");
            country2phone.put("593", "EC");
            country2phone.put("20", "EG");
            country2phone.put("503", "SV");
            country2phone.put("240", "GQ");
            country2phone.put("291", "ER");
            country2phone.put("372", "EE");
            country2phone.put("251", "ET");
            country2phone.put("679", "FJ");
            country2phone.put("358", "FI");
            country2phone.put("33", "FR");
            country2phone.put("241", "GA");
            country2phone.put("220", "GM");
            country2phone.put("995", "GE");
            country2phone.put("49", "DE");
            country2phone.put("233", "GH");
            country2phone.put("30", "GR");
            country2phone.put("1473", "GD");
            country2phone.put("502", "GT");
            country2phone.put("224", "GN");
            country2phone.put("245", "GW");
            country2phone.put("592", "GY");
            country2phone.put("509", "HT");
            country2phone.put("504", "HN");
            country2phone.put("36", "HU");
            country2phone.put("354", "IS");
            country2phone.put("91", "IN");
            country2phone.put("62", "ID");
            country2phone.put("98", "IR");
            country2phone.put("964", "IQ");
            country2phone.put("353", "IE");
            country2phone.put("972", "IL");
            country2phone.put("39", "IT");
            country2phone.put("1876", "JM");
            country2phone.put("81", "JP");
            country2phone.put("962", "JO");
            country2phone.put("7", "KZ");
            country2phone.put("254", "KE");
            country2phone.put("686", "KI");
            country2phone.put("850", "KP");
            country2phone.put("82", "KR");
            country2phone.put("965", "KW");
            country2phone.put("996", "KG");
            country2phone.put("856", "LA");
            country2phone.put("371", "LV");
            country2phone.put("961", "LB");
            country2phone.put("266", "LS");
            country2phone.put("231", "LR");
            country2phone.put("218", "LY");
            country2phone.put("423", "LI");
            country2phone.put("370", "LT");
            country2phone.put("352", "LU");
            country2phone.put("389", "MK");
            country2phone.put("261", "MG");
            country2phone.put("265", "MW");
            country2phone.put("60", "MY");
            country2phone.put("960", "MV");
            country2phone.put("223", "ML");
            country2phone.put("356", "MT");
            country2phone.put("692", "MH");
            country2phone.put("222", "MR");
            country2phone.put("230", "MU");
            country2phone.put("52", "MX");
            country2phone.put("691", "FM");
            country2phone.put("373", "MD");
            country2phone.put("377", "MC");
            country2phone.put("976", "MN");
            country2phone.put("382", "ME");
            country2phone.put("212", "MA");
            country2phone.put("258", "MZ");
            country2phone.put("95", "MM");
            country2phone.put("264", "NA");
            country2phone.put("674", "NR");
            country2phone.put("977", "NP");
            country2phone.put("31", "NL");
            country2phone.put("64", "NZ");
            country2phone.put("505", "NI");
            country2phone.put("227", "NE");
            country2phone.put("234", "NG");
            country2phone.put("47", "NO");
            country2phone.put("968", "OM");
            country2phone.put("92", "PK");
            country2phone.put("680", "PW");
            country2phone.put("507", "PA");
            country2phone.put("675", "PG");
            country2phone.put("595", "PY");
            country2phone.put("51", "PE");
            country2phone.put("63", "PH");
            country2phone.put("48", "PL");
            country2phone.put("351", "PT");
            country2phone.put("974", "QA");
            country2phone.put("40", "RO");
            country2phone.put("7", "RU");
            country2phone.put("250", "RW");
            country2phone.put("1869", "KN");
            country2phone.put("1758", "LC");
            country2phone.put("1784", "VC");
            country2phone.put("685", "WS");
            country2phone.put("378", "SM");
            country2phone.put("239", "ST");
            country2phone.put("966", "SA");
            country2phone.put("221", "SN");
            country2phone.put("381", "RS");
            country2phone.put("248", "SC");
            country2phone.put("232", "SL");
            country2phone.put("65", "SG");
            country2phone.put("421", "SK");
            country2phone.put("386", "SI");
            country2phone.put("677", "SB");
            country2phone.put("252", "SO");
            country2phone.put("27", "ZA");
            country2phone.put("34", "ES");
            country2phone.put("94", "LK");
            country2phone.put("249", "SD");
            country2phone.put("597", "SR");
            country2phone.put("268", "SZ");
            country2phone.put("46", "SE");
            country2phone.put("41", "CH");
            country2phone.put("963", "SY");
            country2phone.put("992", "TJ");
            country2phone.put("255", "TZ");
            country2phone.put("66", "TH");
            country2phone.put("670", "TL");
            country2phone.put("228", "TG");
            country2phone.put("676", "TO");
            country2phone.put("1868", "TT");
            country2phone.put("216", "TN");
            country2phone.put("90", "TR");
            country2phone.put("993", "TM");
            country2phone.put("688", "TV");
            country2phone.put("256", "UG");
            country2phone.put("380", "UA");
            country2phone.put("971", "AE");
            country2phone.put("44", "GB");
            country2phone.put("1", "US");
            country2phone.put("598", "UY");
            country2phone.put("998", "UZ");
            country2phone.put("678", "VU");
            country2phone.put("379", "VA");
            country2phone.put("58", "VE");
            country2phone.put("84", "VN");
            country2phone.put("967", "YE");
            country2phone.put("260", "ZM");
            country2phone.put("263", "ZW");

            country2phone.put("995", "GE");
            country2phone.put("886", "TW");

            country2phone.put("37497", "AZ");
            country2phone.put("90392", "CY");
            country2phone.put("373533", "MD");
            country2phone.put("252", "SO");
            country2phone.put("995", "GE");
            country2phone.put("61", "CX");
            country2phone.put("61", "CC");
            country2phone.put("672", "NF");
            country2phone.put("687", "NC");
            country2phone.put("689", "PF");
            country2phone.put("262", "YT");
            country2phone.put("590", "GP");
            country2phone.put("590", "GP");
            country2phone.put("508", "PM");
            country2phone.put("681", "WF");
            country2phone.put("682", "CK");
            country2phone.put("683", "NU");
            country2phone.put("690", "TK");
            country2phone.put("44", "GG");
            country2phone.put("44", "IM");
            country2phone.put("44", "JE");
            country2phone.put("1264", "AI");
            country2phone.put("1441", "BM");
            country2phone.put("246", "IO");
            country2phone.put("357", "");
            country2phone.put("1284", "VG");
            country2phone.put("1345", "KY");
            country2phone.put("500", "FK");
            country2phone.put("350", "GI");
            country2phone.put("1664", "MS");
            country2phone.put("290", "SH");
            country2phone.put("1649", "TC");
            country2phone.put("1670", "MP");
            country2phone.put("1787", "PR");
            country2phone.put("1939", "PR");
            country2phone.put("1684", "AS");
            country2phone.put("1671", "GU");
            country2phone.put("1340", "VI");
            country2phone.put("852", "HK");
            country2phone.put("853", "MO");
            country2phone.put("298", "FO");
            country2phone.put("299", "GL");
            country2phone.put("594", "GF");
            country2phone.put("590", "GP");
            country2phone.put("596", "MQ");
            country2phone.put("262", "RE");
            country2phone.put("35818", "AX");
            country2phone.put("297", "AW");
            country2phone.put("599", "AN");
            country2phone.put("47", "SJ");
            country2phone.put("247", "AC");
            country2phone.put("290", "TA");
            country2phone.put("381", "CS");
            country2phone.put("970", "PS");
            country2phone.put("212", "EH");
            country2phone.put("212", "MA");
            country2phone.put("290", "SH");
            country2phone.put("381", "RS");
            country2phone.put("44", "GB");
            country2phone.put("357", "CY");
            country2phone.put("61", "AU");
            country2phone.put("47", "NO");
            String temp = "";
            // A number without digits leaves the loop without a match, so null is returned.
            String telnumber = number.replaceAll("\\D", "");
            for (char car : telnumber.toCharArray()) {
                temp += car;
                if (country2phone.containsKey(temp)) {
                    counterrycode = 1;
                    text_pgone_no_with_code = temp;
                    break;
                }
            }
            if (counterrycode == 0) {
                return null;
            }
            Log.d(TAG1, String.format("getCountryCode code %s; phone %s",
                    country2phone.get(text_pgone_no_with_code), telnumber.substring(text_pgone_no_with_code.length())), 5);
            return new String[]{country2phone.get(text_pgone_no_with_code), telnumber.substring(text_pgone_no_with_code.length())};
        }

        /**
         * An empty result sends filled false. Otherwise the name is split at its last space: "Ann
         * Marie Lee" gives firstname "Ann Marie" and lastname "Lee", while a single word, or a
         * name whose only space is at index 0, goes entirely into lastname.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject jo = new JSONObject();
                if (TextUtils.isEmpty(result)) {
                    jo.put(JSON_FILLED, false);
                    DataProvider.this.processingItemResult(this.numberThread, jo.toString());
                    return;
                }
                int i = result.lastIndexOf(" ");
                if (i > 0) {
                    jo.put(DataProvider.J_FIRSTNAME, result.substring(0, i));
                    jo.put(DataProvider.J_LASTNAME, result.substring(i + 1));
                } else {
                    jo.put(DataProvider.J_LASTNAME, result);
                }
                jo.put(JSON_FILLED, true);
                Log.d(TAG1, "onPostExecute  jo " + jo.toString(), 5);
                DataProvider.this.processingItemResult(this.numberThread, jo.toString());

            } catch (Exception e) {
                Log.e(TAG1, "onPostExecute  E " + e.getMessage());
                // A failure while building the JSON still reports the task, with null data, so the
                // countdown completes.
                DataProvider.this.processingItemResult(this.numberThread, null);
            }
        }
    }
}
