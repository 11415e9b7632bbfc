/*
 * Manages the Google account the app signs in with, gets a Google ID token for it and passes the
 * token to Amazon Cognito, so that Amazon S3 uploads and Cognito Sync datasets can run; it also
 * downloads remote JSON settings and banner files and applies them. The first construction that
 * finds a Google account stores itself in a static field, and the account email, the busy flag and
 * its monitor are static and shared by all objects. doSync and doTransfer check isValidToken
 * first. If the check fails, AddTokenAsyncTask fetches and registers a token while holding the
 * monitor, then starts SyncAsyncTask or TransferAsyncTask, and those tasks wait on the same
 * monitor until token work ends. Settings travel from loadSets or loadSetsFromAmazon to
 * saveJSetsFromAmazonFile, which sends each JSON section into SharedPreferences through Crm.
 */
package com.fenvidex.businesscardreader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleHelper {
    private static final String TAG= "GoogleHelper";
    /**
     * Message that setEmailAccount throws when no instance has been created yet.
     */
    public static final String CLASS_DONT_INITIAL=  "Google Helper don't initialed!";

    /**
     * Account that every token check compares against. The constructor sets it to the first Google
     * account on the device, and isValidEmailAccount can switch it later. It is static, so all
     * GoogleHelper objects share it.
     */
    private static String emailAccount= "";
    /**
     * Becomes true only when isValidEmailAccount accepts an account with updateSettings set. The
     * account dialog reads it to decide whether to preselect the stored account instead of the
     * first one.
     */
    private static boolean isEmailInitial= false;
    /**
     * Email the current token was issued for. isValidToken treats the token as stale whenever this
     * differs from emailAccount, ignoring case.
     */
    public  String tokenMail= "";
    public  String token= "";
    /**
     * Token expiry in epoch milliseconds. 0 means there is no usable token, and several paths
     * write 0 here to force a new fetch.
     */
    private long   expirationToken= 0;
    /**
     * tmpTokenMail and tmpExpirationToken are filled by getTokenInfo and copied into the live
     * fields only in AddTokenAsyncTask.onPostExecute, so a fetch that fails partway never changes
     * the active token.
     */
    private String tmpTokenMail= "";
    private long   tmpExpirationToken= 0;
    /**
     * Written to the dataset's type field when the sync operation string contains F.
     */
    public  String tmpTypeUser= "";
    /**
     * Id of the S3 transfer started most recently. It is reset to 0 before each transfer starts,
     * so a later transfer replaces an earlier transfer's id.
     */
    private  int    amazonTransferId= 0;
    public  boolean isNewUser= false;
    /**
     * Local path of the downloaded settings file. loadSets builds it, and its download callbacks
     * read it back.
     */
    private String pathDownloadLocalSetsFile= "";
    /**
     * Recognition totals stored by prepareChCountRecgn. Sync operations that start with 2 write
     * them to the dataset as total and used.
     */
    private int tmpCountRecgn= 0;
    private int tmpUsedRecgn= 0;
    /**
     * Purchase counters that SyncAsyncTask reads for the B and O flags. The stored totals are the
     * last count plus the matching earlier count.
     */
    public int tmpAllBuyCorpCount= 0;
    public int tmpAllBuyCount= 0;
    public int tmpBuyCount= 0;
    public int tmpBuyCorpCount= 0;

    /**
     * True while AddTokenAsyncTask is fetching a token. waitIfNeed in every task blocks on monitor
     * until it turns false.
     */
    private static boolean      inProcessing= false;
    private static final Object monitor= new Object();
    /**
     * Set only by a construction that found at least one Google account. While it is null, most
     * public methods show a toast or return without doing anything.
     */
    private static GoogleHelper instance= null;
    /**
     * Message from the last failed construction, returned by getError.
     */
    private static String error= "";


    /**
     * Context of this object. Each inner task has its own context field with the same name, and
     * inside the tasks that field hides this one.
     */
    private Context context= null;

    /**
     * Tells AddTokenAsyncTask which task to start once a token is ready. NOTHING_TO_DO also stops
     * the error callback when the fetch fails.
     */
    private enum nextRunTask {
        SYNCHRONIZE,
        TRANSFER,
        NOTHING_TO_DO
    }


    /**
     * Only the first construction that finds an account becomes the shared instance: it takes the
     * first account and then calls loadSets, which needs context to be set already. When an
     * instance already exists, the new object gets only its context and keeps default values in
     * its other fields, so callers should work through getInstance.
     */
    public GoogleHelper(Context context) {
        if (instance == null) {
            String[] ss= null;
            try {
                Log.d(TAG, "GoogleHelper try create");
                ss = getAllAccounts(context);
                // getAllAccounts returns null rather than an empty array, but both cases are
                // checked. The catch below stores the thrown message in error.
                if ((ss == null)||(ss.length == 0)) {
                    throw new Exception(context.getString(R.string.google_helper_error));
                }
                emailAccount = ss[0];
                this.context= context;
                // instance has to be set before loadSets runs, because its fallback path calls
                // isValidToken, and that check fails while instance is null.
                instance = this;
                Log.d(TAG, "GoogleHelper created", 5);
                loadSets();
            } catch (Exception ex) {
                // An exception thrown anywhere in the block, including from loadSets, sets
                // instance back to null even though it was assigned above.
                instance= null;
                error= ex.getMessage();
                Log.e(TAG, "GoogleHelper create error: " + ex.getMessage());
            }
        }
        else  this.context= context;
    }


    public void setToken(String token) {
        this.token = token;
    }

    public static String getError() {
        return error;
    }
    public static String getEmailAccount() {
        return emailAccount;
    }
    /**
     * Null until a construction finds a Google account, and null again after a failed first
     * construction.
     */
    public static GoogleHelper getInstance() {
        return instance;
    }
    public static boolean isEmailInitial() {
        return isEmailInitial;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The shared account changes only through isValidEmailAccount with updateSettings set to true.
     * TextUtils.isEmpty also rejects null, and an address that is not one of the device's Google
     * accounts throws.
     */
    public void setEmailAccount(String emailAccount) throws Exception {
        if (instance == null)
            throw new Exception(CLASS_DONT_INITIAL);
        if (TextUtils.isEmpty(emailAccount))
            throw new Exception("Email is empty!");
        if (! isValidEmailAccount(emailAccount, true)) {
            throw new Exception("Email is invalid!");
        }
        Log.d(TAG, "setEmailAccount " + emailAccount);
    }

    public void setExpirationToken(long expirationToken) {
        this.expirationToken = expirationToken;
    }

    public String getTokenMail() {
        return tokenMail;
    }

    public void setTokenData(String token) {
        this.token = token;
    }

    /**
     * invalidEmail records whether the old value was empty, so the first assignment after start-up
     * never starts a silent fetch. A real change also sets the expiry to 0, so isValidToken fails
     * until a new token arrives.
     */
    public void setTokenMail(String tokenMail) {
        boolean invalidEmail= TextUtils.isEmpty(this.tokenMail);
        if (this.tokenMail.equalsIgnoreCase(tokenMail))
            return;
        this.tokenMail= tokenMail;
        expirationToken= 0;
        // если email токена уже был задан и тип биллинга "0", получаем токен в silent mode
        if ((!invalidEmail)&& ("0".equalsIgnoreCase(CrmData.getBillingType())))
            getTokenInSilentMode();
    }

    /**
     * Compares emailAccount with the device's Google accounts, ignoring case. Returns false when
     * there is no instance or no account. With updateSettings set, a match marks the email as
     * initialised, and switching to a different account sets the token expiry and
     * GlobalVariables.lastTimeSyncSucc to 0.
     */
    public boolean isValidEmailAccount(String emailAccount, boolean updateSettings) {
        if (instance == null)
            return false;
        String[] ss= getAllAccounts(context);
        if (ss == null)
            return false;
        for (String s: ss) {
            if (emailAccount.equalsIgnoreCase(s)) {
                if (updateSettings) {
                    isEmailInitial= true;
                    if (! GoogleHelper.emailAccount.equalsIgnoreCase(emailAccount)) {
                        GoogleHelper.emailAccount= emailAccount;
                        expirationToken= 0;
                        GlobalVariables.lastTimeSyncSucc= 0;
                    }
                }
                return true;
            }
        }
        return false;
    }


    public int getAmazonTransferId() {
        return amazonTransferId;
    }

    /**
     * Each failed check is thrown and caught in this method, so its reason ends up in a single log
     * line. The token counts as valid only when it was issued for emailAccount and its expiry is
     * non-zero and not yet past.
     */
    public boolean isValidToken() {
        String ss= "";
        boolean result= true;
        try {
            if (instance == null)
                throw new Exception("instance == null");
            // если токен получали для другого email
            if (! tokenMail.equalsIgnoreCase(emailAccount))
                throw new Exception(String.format("tokenMail(%s) <> emailAccount(%s)", tokenMail, emailAccount));
            // если токен уже протух
            if ((expirationToken == 0)||(expirationToken < Calendar.getInstance().getTimeInMillis()))
                throw new Exception(String.format("(%s) expirationToken %d < %d currentTime", tokenMail, expirationToken, Calendar.getInstance().getTimeInMillis()));

        } catch (Exception ex){
            // The message saved in ss names the condition that failed, for example a mismatch
            // between the two emails or an expiry earlier than the current time.
            ss= String.format("(%s)", ex.getMessage());
            result= false;
            // When Cognito is ignored, the token email is set to match the account. setTokenMail
            // returns at once if the two already match.
            if (CrmData.isCognitoIgnore()&&(CrmData.isCognitoIgnore()))
                setTokenMail(emailAccount);
        }
        Log.d(TAG, String.format("isValidToken - %s  %s", result, ss));
        return  result;
    }

    /**
     * Returns null both when there are no Google accounts and when AccountManager refuses access;
     * it never returns an empty array. The order is the one AccountManager gives, and callers
     * treat index 0 as the default account.
     */
    public static String[] getAllAccounts(Context AICcontext) {
        Account[] accounts;
        try {
            accounts = AccountManager.get(AICcontext).getAccountsByType("com.google");
            if (accounts.length == 0)
                return null;
        } catch (SecurityException ex) {
            Log.e(TAG, String.format("getAllAccounts E: %s ", ex.getMessage()));
            return null;
        }
        String[] ss= new String[accounts.length];
        // список акаунтов сохраняем в массив и в лог
        StringBuilder builder= new StringBuilder();
        for (int i= 0; i < accounts.length; i++) {
            builder.append(accounts[i].name + "\n");
            ss[i]= accounts[i].name;
        }
        Log.d(TAG, "getAllAccounts " + builder.toString());
        return ss;
    }

    /**
     * Starts a token fetch only when the current token is invalid. The task runs with
     * NOTHING_TO_DO, so a failed fetch produces no callback.
     */
    public void getTokenInSilentMode() {
        Log.d(TAG, "getTokenInSilentMode");
        if (instance == null) {
            Toast.makeText(context, R.string.google_helper_error, Toast.LENGTH_LONG).show();
            Log.e(TAG, "getTokenInSilentMode Google Helper don't initialed!");
            return;
        }
        // если токена уже существует, то идем дальше
        if (! isValidToken())
            new AddTokenAsyncTask(context, nextRunTask.NOTHING_TO_DO, "", null, null).execute();
    }


    /**
     * Synchronised on this object, not on monitor. The callers in this class already hold monitor,
     * so tasks waiting in waitIfNeed see the change under that lock.
     */
    private synchronized void processingChStatus(boolean status) {
        Log.d(TAG, String.format("processingChStatus  %d ",  Calendar.getInstance().getTimeInMillis()) + status);
        inProcessing= status;
    }


    /**
     * Call this before a doSync whose operation starts with 2, because SyncAsyncTask writes these
     * stored values as total and used.
     */
    public void prepareChCountRecgn(int total, int used) {
        Log.d(TAG, String.format("tryChCountRecgn total = %d   used = %d", total, used));
        tmpCountRecgn= total;
        tmpUsedRecgn= used;
    }


    /**
     * subdir_filename holds a directory and a file separated by the first space, which is how
     * TransferAsyncTask parses it. Success and progress arrive only through transferListener;
     * callbackListener receives only errors.
     */
    public void doTransfer(String subdir_filename, TransferListener transferListener, GoogleHelperCallbackListener callbackListener) {
        Log.hd(TAG, "doTransfer " + subdir_filename);
        if (instance == null) {
            Toast.makeText(context, R.string.google_helper_error, Toast.LENGTH_LONG).show();
            Log.e(TAG, "doTransfer Google Helper don't initialed!");
            return;
        }
        // если токена уже существует, то идем дальше
        if (! isValidToken())
            new AddTokenAsyncTask(context, nextRunTask.TRANSFER, subdir_filename, transferListener, callbackListener).execute();
        else
            new TransferAsyncTask(context, subdir_filename, transferListener, callbackListener).execute();
    }
    /**
     * typeOperation uses the format SyncAsyncTask parses: a first character of 2 asks for extra
     * fields, and the letters after it choose which ones. syncCallback receives the Cognito
     * result, and callbackListener receives only errors.
     */
    public void doSync(String typeOperation, Dataset.SyncCallback syncCallback, GoogleHelperCallbackListener callbackListener) {
        Log.d(TAG, "doSync op: " + typeOperation);
        if (instance == null) {
            Toast.makeText(context, R.string.google_helper_error, Toast.LENGTH_LONG).show();
            Log.e(TAG, "doSync Err Google Helper don't initialed!");
            return;
        }
        if (! isValidToken())
            new AddTokenAsyncTask(context, nextRunTask.SYNCHRONIZE, typeOperation, syncCallback, callbackListener).execute();
        else {
            new SyncAsyncTask(context, typeOperation, syncCallback, callbackListener).execute();
        }
    }


    /*
     * сохраняем Google данные в SharedPreferences
     */
    public void tokenDataToShPref()
    {
        // The email is always written, but the token and expiry are written only when isValidToken
        // passes, so a stale token never replaces a saved one. commit writes synchronously.
        Log.d(TAG, "tokenDataToShPref tokenMail: " + tokenMail);
        SharedPreferences sPref = context.getSharedPreferences("Prefs", context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("temail", tokenMail);
        // сохраняем токен только если он валидный
        if (isValidToken()) {
            ed.putString("ttoken", token);
            ed.putLong("texp", expirationToken);
        }
        ed.commit();
    }


    /*
     * сохраняем выбранный в диалоге Google аккаунт
     */
    public static void saveSelectedItemGoogleAccDlg(Context activity, String selectedItem)
    {
        // The dialog's radio listener calls this every time the checked account changes, so the
        // stored value follows the latest choice even when the dialog is cancelled.
        Log.d(TAG, "saveSelectedItemGoogleAccDlg " + selectedItem);
        SharedPreferences sPref = activity.getSharedPreferences("Prefs", activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("google_acc_item", selectedItem);
        ed.commit();
    }


    /*
     * возвращаем из настроек ранее сохраненный выбор
     */
    public static String loadSelectedItemGoogleAccDlg(Context activity) {
        String s= Crm.getPrefsByKey(activity, "google_acc_item");
        Log.d(TAG, "loadSelectedItemGoogleAccDlg " + s);
        return s;
    }


    /*
     * Диалог выбора Google аккаунта
     */
    public static void dlgSelectGoogleAcc(final Context AICcontext, DialogInterface.OnClickListener callback) {
        // The flag is set just before show and is not cleared in this method. Until something
        // clears it, later calls return at once without showing a second dialog.
        Log.d(TAG, "dlgSelectGoogleAcc show "+ GlobalVariables.bGoogleAccSelectShow);
        if (GlobalVariables.bGoogleAccSelectShow)
            return;
        AlertDialog.Builder alert;
        alert = new AlertDialog.Builder(AICcontext);
        alert.setCancelable(false);
        // With a null list the dialog only asks the user to create an account; otherwise each
        // account gets its own radio button.
        final String[] ss= getAllAccounts(AICcontext);
        alert.setTitle(R.string.app_name);
        // если нет аакаунта, ругаемся
        if (ss == null) {
            alert.setMessage(R.string.dlg_msg_create_google_acc);
        }
        // если аакаунты есть, показыиваем
        else {
            LayoutInflater li = LayoutInflater.from(AICcontext);
            final View view = li.inflate(R.layout.google_acc_select_view, null);
            final TextView textViewMsg = view.findViewById(R.id.textView1);
            if (Build.VERSION.SDK_INT < 11)
                textViewMsg.setTextColor(AICcontext.getResources().getColor(R.color.universalTextColor));
            final RadioGroup radioGroups = view.findViewById(R.id.rg_acc);
            // The listener is registered before rb0 is checked, so checking rb0 right away stores
            // the first account as the selection, and any later automatic check replaces it.
            radioGroups.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged (RadioGroup group, int checkedId) {
                    RadioButton checked_rb= (RadioButton) radioGroups.findViewById(checkedId);
                    saveSelectedItemGoogleAccDlg(AICcontext, checked_rb.getText().toString());
                }
            });
            RadioButton rb0= view.findViewById(R.id.rb0);
            rb0.setText(ss[0]);
            rb0.setChecked(true);
            if (ss.length > 1) {
                // The stored account is preselected only when an account has been chosen and it is
                // not the first one; otherwise rb0 stays checked. Example: with accounts a, b and
                // c and b as the current account, lastAccIsChecked is true and the loop checks b's
                // button.
                boolean lastAccIsChecked= isEmailInitial() ? (! ss [0].equalsIgnoreCase(GoogleHelper.getEmailAccount())) : false;
                // Each new button copies rb0's layout params so it lines up with rb0.
                ViewGroup.LayoutParams params = rb0.getLayoutParams();
                for (int k= 1; k < ss.length; k++) {
                    RadioButton rb= new RadioButton(AICcontext);
                    rb.setLayoutParams(params);
                    rb.setGravity(Gravity.CENTER_VERTICAL);
                    rb.setText(ss[k]);
                    radioGroups.addView(rb);
                    if (lastAccIsChecked)
                        rb.setChecked(ss [k].equalsIgnoreCase(GoogleHelper.getEmailAccount()));
                }
            }
            if (textViewMsg != null)
                textViewMsg.setText(R.string.dlg_msg_select_or_create_google_acc);
            alert.setView(view);
            // The Select button appears only when accounts exist, while New account and Cancel
            // always appear. All three use the same callback, so it has to tell them apart by its
            // which argument.
            alert.setNeutralButton(AICcontext.getString(R.string.select), callback);
        }
        // обработчики кнопок диалога
        alert.setPositiveButton(AICcontext.getString(R.string.new_acc), callback);
        alert.setNegativeButton(AICcontext.getString(R.string.cancel), callback);
        Log.d(TAG, "alert.show()");
        GlobalVariables.bGoogleAccSelectShow = true;
        alert.show();
    }


    /**
     * Переход в setting creae new GoogleAccount
     */
    public static void startAddGoogleAccActivity(Context AICcontext)
    {
        Log.d(TAG, "startAddGoogleAccActivity ");
        // FLAG_ACTIVITY_NEW_TASK lets the settings screen start from a context that is not an
        // Activity. The extra limits the add-account screen to Google accounts.
        Intent intent= new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] {"com.google"});
        AICcontext.startActivity(intent);
        Toast.makeText(AICcontext, R.string.add_google_account, Toast.LENGTH_LONG).show();
    }


    /**
     * Switches the shared account first, so setTokenMail then compares against the new account. If
     * the token email was already set to a different address and the billing type is 0, a silent
     * token fetch follows.
     */
    public void  initialGoogleHelper(String googleAcc) {
        Log.d(TAG, "initialGoogleHelper " + googleAcc);
        isValidEmailAccount(googleAcc, true);
        setTokenMail(googleAcc);
    }


    /**
     * Sends an ID token to Google's tokeninfo endpoint and, on HTTP 200, fills tmpTokenMail and
     * tmpExpirationToken. Both are cleared first, so any failure leaves them empty. It does
     * network I/O and is called from AddTokenAsyncTask.doInBackground. Returns false for an empty
     * token, a non-200 reply, unparsable JSON or any exception.
     */
    public boolean getTokenInfo(String token) {
        Log.d(TAG, "getTokenInfo");
        tmpExpirationToken= 0;
        tmpTokenMail= "";
        if (TextUtils.isEmpty(token)) {
            Log.e(TAG, "getTokenInfo empty token!!!");
            return false;
        }
        String ss= "https://www.googleapis.com/oauth2/v1/tokeninfo?id_token="+token;
        URL url;
        try {
            url = new URL(ss);
        } catch (Exception ex) {
            Log.e(TAG, "getTokenInfo; E: " + ex.getMessage());
            return false;
        }
        try {
            final HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDefaultUseCaches(false);

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setRequestProperty("Content-Type", "text/xml");

            int responseCode= urlConnection.getResponseCode();
            BufferedReader bufIn;
            // если код = 200 -значит все ок
            if (responseCode == 200)
                bufIn= new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // иначе берем error данные и падаем
            else {
                // On an error status the body is read from getErrorStream. If opening that stream
                // fails, the input stream is tried instead.
                try {
                    bufIn = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                } catch (Exception ex) {
                    Log.e(TAG, "getTokenInfo; try open ErrorStream - failed!");
                    bufIn= new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                }
            }
            StringBuilder responseOutput = new StringBuilder();
            while( (ss = bufIn.readLine()) != null ) {
                responseOutput.append(ss);
            }
            bufIn.close();
            urlConnection.disconnect();
            // The logged response is limited to 30 characters, or 1000 in debug mode.
            int i= Utils.isDebugMode(context) ? 1000 : 30;
            Log.d(TAG, "getTokenInfo result " + Utils.subStr(responseOutput.toString(), i, true));
            // obrabatyvaem OK
            if (responseCode == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(responseOutput.toString());
                    //   issued_at и expires_in - время токена.... issued_at -не используем! высчитаем
                    String issued_at= jsonObject.optString("issued_at");
                    String expires_in= jsonObject.optString("expires_in");

                    tmpTokenMail= jsonObject.optString("email");
                    // issued_at is only checked for presence. The expiry is computed from the
                    // local clock instead.
                    if (TextUtils.isEmpty(issued_at)) {
                        Log.e(TAG, "getTokenInfo; JSON error: unkn issued_at");
                        return false;
                    }
                    Calendar cTime= Calendar.getInstance();
                    SimpleDateFormat YMD_HMS_format= new SimpleDateFormat("yyyy_MM_dd HH:mm:ss", Locale.US);
                    // Example: an expires_in of "3600" gives the current time plus 3,600,000 ms. A
                    // missing or non-numeric expires_in makes parseLong throw, and the catch
                    // returns false.
                    tmpExpirationToken= cTime.getTimeInMillis() + Long.parseLong(expires_in) * 1000;
                    Log.d(TAG, "getTokenInfo OK " + String.format("email: %s issued_at: %s  cur.time: %s  rest(sec.): %s",
                            tmpTokenMail, YMD_HMS_format.format(tmpExpirationToken), YMD_HMS_format.format(cTime.getTime()), expires_in));
                    return true;
                } catch (Exception ex) {
                    Log.e(TAG, "getTokenInfo; JSON error: " + ex.getMessage());
                    return false;
                }
            }
            // иначе - разбираем json c ошибкой
            else {
                try {
                    // The error body is parsed only so error and error_description can be logged;
                    // the result stays false either way.
                    JSONObject jsonObject = new JSONObject(responseOutput.toString());
                    Log.e(TAG, "getTokenInfo; error " + jsonObject.optString("error") + " " + jsonObject.optString("error_description"));
                    return false;
                } catch (Exception ex) {
                    Log.e(TAG, "getTokenInfo; JSON2 error: " + ex.getMessage());
                    return false;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getTokenInfo; Connect error " + ex.getMessage());
        }
        return false;
    }


    /**
     * Skipped within 30 minutes of the last success or 1 minute of the last attempt, both tracked
     * in GlobalVariables. Downloads the app's settings file and, unless a recent partner set
     * exists, the common set too. The results go to saveJSetsFromAmazonFile with type 0 or type 1.
     */
    public void loadSets() {
        Log.d(TAG, "loadSets SETS", 5);
        // если с последней удачной загрузки еще не прошло 30 мин
        if (System.currentTimeMillis() - GlobalVariables.timeLastDownloadSettingsMsec < 30 * 60 * 1000)
            return;
        // если с последней попытки еще не прошо 1 мин
        if (System.currentTimeMillis() - GlobalVariables.timeStartDownloadSettingsMsec < 60 * 1000)
            return;
        pathDownloadLocalSetsFile= context.getFilesDir() + "/ip";
        final String pathDownloadCommonSetFile= context.getFilesDir() + "/ab";;
        String sUrlSetsFile= String.format("%s%s", "https://cardreader.example/files/bcr/sets/", context.getString(R.string.setFileName));
        String sUrlCommonSet= String.format("%s%s", "https://cardreader.example/files/bcr/sets/", "common_set");
        // part_set1 holds the last common set that was applied, stamped with dt. If dt is less
        // than 6 hours old (21600 s), the common download is skipped. A missing dt defaults to
        // now, which gives an age of 0 and also skips it. A set with the default name throws,
        // which bypasses the age check so the download goes ahead, and any parse error leaves the
        // download on as well.
        String set= Crm.getPrefsByKey(context, "part_set1");
        if (!TextUtils.isEmpty(set)) {
            try {
                JSONObject jo = new JSONObject(set);
                if (jo.getString("name").equalsIgnoreCase("Business Card Reader for XXXXX CRM"))
                    throw new RuntimeException("default partner app");
                long now= Calendar.getInstance().getTimeInMillis();
                long rest= (now - jo.optLong("dt", now))/1000;
                Log.d(TAG, "loadSets PARTN SETS = " + jo.optString("name"), 5);
                if (rest < 60*60*6) {
                    sUrlCommonSet= "";
                    Log.d(TAG, "downloadFileIn Partn SETS < 6 hr!! ", 5);
                }
            } catch (Exception ex) {
                Log.e(TAG, "loadSets Partn read E: "+ ex.getMessage());
            }
        }
        // если главный поток, то пробуем в отдельном потоке скаачать файл сет
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread both downloads run on their own threads, and their listeners run
            // on those threads. On any other thread the downloads run inline, one after the other.
            GlobalVariables.timeStartDownloadSettingsMsec= System.currentTimeMillis();
            downloadFileInThread(sUrlSetsFile, pathDownloadLocalSetsFile, new DownloadFileListener() {
                @Override
                public void callback(boolean result) {
                    Log.d(TAG, "loadSets downloadFileInThread SETS -  "+ result, 5);
                    if (result) {
                        GlobalVariables.timeLastDownloadSettingsMsec= System.currentTimeMillis();
                        saveJSetsFromAmazonFile(pathDownloadLocalSetsFile, 0);
                    }
                    // если файл не скачан, пробуем скачать из amazon
                    else {
                        // Setting the start time to 0 lets loadSetsFromAmazon pass its own
                        // 1-minute check at once. That fallback also needs a valid token and does
                        // nothing without one.
                        GlobalVariables.timeStartDownloadSettingsMsec= 0;
                        loadSetsFromAmazon("bcrsets", context.getString(R.string.setFileName), pathDownloadLocalSetsFile);
                    }
                }
            });
            if (!TextUtils.isEmpty(sUrlCommonSet))
                downloadFileInThread(sUrlCommonSet, pathDownloadCommonSetFile, new DownloadFileListener() {
                    @Override
                    public void callback(boolean result) {
                        Log.d(TAG, "loadSets downloadPartn SET -  "+ result, 5);
                        if (result)
                            saveJSetsFromAmazonFile(pathDownloadCommonSetFile, 1);
                    }
                });
        }
        // в противном случае скачиваем в текущем потоке
        else {
            GlobalVariables.timeStartDownloadSettingsMsec= System.currentTimeMillis();
            boolean ok= Utils.downloadFile(sUrlSetsFile, pathDownloadLocalSetsFile);
            Log.d(TAG, "loadSets downl SETS -  "+ ok, 5);
            if (ok) {
                GlobalVariables.timeLastDownloadSettingsMsec= System.currentTimeMillis();
                saveJSetsFromAmazonFile(pathDownloadLocalSetsFile, 0);
            }
            // если файл не скачан, пробуем скачать из amazon
            else {
                GlobalVariables.timeStartDownloadSettingsMsec= 0;
                loadSetsFromAmazon("bcrsets", context.getString(R.string.setFileName), pathDownloadLocalSetsFile);
            }
            if (!TextUtils.isEmpty(sUrlCommonSet)) {
                ok = Utils.downloadFile(sUrlCommonSet, pathDownloadCommonSetFile);
                Log.d(TAG, "loadSets download Partn SET -  " + ok, 5);
                if (ok)
                    saveJSetsFromAmazonFile(pathDownloadCommonSetFile, 1);
            }
        }
    }


    /**
     * Skipped within 30 minutes of the last success or 2 minutes of the last attempt. Downloads a
     * banner file from S3 to rekl_filename. When the download completes and both ver and id_rekl
     * are given, it records the file through updateBanerTable.
     */
    public void loadReklamaFromAmazon(final String toBucket, final String subdir_filename, final String rekl_filename, final int ver, final String id_rekl) {
        // если с последней удачной загрузки еще не прошло 30 мин
        if (System.currentTimeMillis() - GlobalVariables.timeLastDownloadReklMsec < 1000*60*30)
            return;
        // если с последней попытки еще не прошо 2 мин
        if (System.currentTimeMillis() - GlobalVariables.timeStartDownloadReklMsec < 1000*60*2)
            return;
        GlobalVariables.timeStartDownloadReklMsec= System.currentTimeMillis();
        Log.d(TAG, "loadReklFromAmazon " + subdir_filename + " " + rekl_filename, 5);
        try {
            File txtFile;
            amazonTransferId= 0;
            txtFile= new File(rekl_filename);
            TransferObserver observer= AmazonUtil.getTransferUtility(context).download(toBucket, subdir_filename, txtFile);
            amazonTransferId= observer.getId();
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    Log.d(TAG, String.format("onСтатусЗм down рекл: %s", state));
                    switch (state) {
                        case WAITING_FOR_NETWORK:
                        case CANCELED:
                        case FAILED:
                            // WAITING_FOR_NETWORK counts as a failure here. A failure reopens the
                            // attempt window and adds one to the count in prefs: counts 0 to 4 are
                            // increased, so 4 becomes 5. Once the count is 5, each further failure
                            // sends load_rekl_err instead.
                            GlobalVariables.timeStartDownloadReklMsec= 0;
                            int count= Crm.getIntPrefsByKey(context, "reklama_downl_cnt");
                            // если пробовали менее 5 раз, то грузит во след. раз
                            if (count < 5)
                                Crm.savePrefsByKey(context, "reklama_downl_cnt", ++count);
                            // если пыталился чаще пишем в лог ошибку
                            else
                                Utils.sendLogError(context, "load_rekl_err");
                            break;
                        case COMPLETED:
                            GlobalVariables.timeLastDownloadReklMsec= System.currentTimeMillis();
                            // A completed download resets the failure count, so a later failure
                            // starts counting from 0 again.
                            Crm.savePrefsByKey(context, "reklama_downl_cnt", 0);
                            Log.d(TAG, String.format("onСтатусЗм down рекл: %s verЖ %d idЖ %s", rekl_filename, ver, id_rekl), 5);
                            if ((ver > -1)&&(!TextUtils.isEmpty(id_rekl)))
                                updateBanerTable(rekl_filename, ver, id_rekl);
                            break;
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    Log.d(TAG, "onПрогрЗмін down рекл байт: " + bytesCurrent + " з: " + bytesTotal);
                }

                @Override
                public void onError(int id, Exception ex) {
                    Log.e(TAG, "Error during down рекл: " + id + " E: " + ex.getMessage());
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "loadReklamaFromAmazon down E: " + ex.getMessage());
        }
    }


    /**
     * Keeps one baner row for each pair of baner_id and filename. A row matching ver, id and name
     * changes nothing. A row matching only id and name gets its ver updated. Otherwise a new row
     * is inserted. Ids are stored in lower case, so lookups lowercase id_rekl too.
     */
    public void updateBanerTable(final String filename, final int ver, final String id_rekl) {
        try {
            SQLiteDatabase db = DBManager.getInstance().openDatabase();
            DB.addBanerTable(db);
            // экранируем кавычки для подстановки в SQL
            String safeId= id_rekl.toLowerCase().replace("'", "''");
            String safeFilename= filename.replace("'", "''");
            // если такого банера еще нет
            String[] ss= DBManager.getSingleRow(null, String.format("select _id from baner where ver = %d and baner_id = '%s' and filename = '%s'", ver, safeId, safeFilename), 1);
            if (ss == null) {
                ss = DBManager.getSingleRow(null, String.format("select _id from baner where baner_id = '%s' and filename = '%s'", safeId, safeFilename), 1);
                boolean update_rec = ss != null;
                long newBizzCardID= -1;
                if (update_rec){
                    // A row id that does not parse becomes -1, which turns the update into an
                    // insert.
                    newBizzCardID= Utils.strToInt(ss[0],-1);
                    update_rec&= (newBizzCardID > -1);
                }
                ContentValues cv = new ContentValues();
                cv.put("ver", ver);
                // After an update newBizzCardID holds the number of affected rows; after an insert
                // it holds the new row id, or -1 if the insert failed. The value is only logged.
                if (update_rec)
                    newBizzCardID = db.update("baner", cv, "_id = " + newBizzCardID, null);
                else {
                    cv.put("baner_id", id_rekl.toLowerCase());
                    cv.put("filename", filename);
                    newBizzCardID = db.insert("baner", null, cv);
                }
                Log.d(TAG, String.format("updateBanerTable; update - %s rec = %d", update_rec, newBizzCardID), 5);
            }
        } catch (Exception ex) {
            Log.e(TAG, "updateBanerTable; E: " + ex.getMessage());
        } finally {
            // The finally block closes the database even when a query throws.
            DBManager.getInstance().closeDatabase();
        }
    }

    /**
     * Uses the same 30-minute and 1-minute limits as loadSets and also returns early without a
     * valid token. If the S3 download fails, the settings bundled as a raw resource are written to
     * txt_filename and applied instead, except in debug mode.
     */
    public void loadSetsFromAmazon(final String toBucket, final String subdir_filename, final String txt_filename) {

        if (System.currentTimeMillis() - GlobalVariables.timeLastDownloadSettingsMsec < 30 * 60 * 1000)
            return;
        // если с последней попытки еще не прошо 1 мин
        if (System.currentTimeMillis() - GlobalVariables.timeStartDownloadSettingsMsec < 60 * 1000)
            return;
        // если нет токена
        if (!isValidToken())
            return;
        GlobalVariables.timeStartDownloadSettingsMsec= System.currentTimeMillis();
        if (Utils.isDebugMode(context))
            Log.d(TAG, "loadSetsFromAmazon "+ subdir_filename + " " + txt_filename);
        try {
            File txtFile;
            amazonTransferId= 0;
            txtFile= new File(txt_filename);
            TransferObserver observer= AmazonUtil.getTransferUtility(context).download(toBucket, subdir_filename, txtFile);
            amazonTransferId= observer.getId();
            Log.d(TAG, "startAmazonTransfer download amazonTransferId = " + amazonTransferId);
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    boolean ok;
                    Log.d(TAG, String.format("onStateChanged download: %s" , state));
                    switch (state) {
                        case WAITING_FOR_NETWORK:
                        case CANCELED:
                        case FAILED:
                            // Setting the start time to 0 lets the next call retry without waiting
                            // out the 1-minute limit.
                            GlobalVariables.timeStartDownloadSettingsMsec = 0;
                            // если скачивание set не удалось, пробуем прочитать дефолтный файл с raw
                            Log.d(TAG, "startAmazonTransfer download SET error - try load with raw", 5);
                            if (! CrmData.isDebugMode()) {
                                ok = Utils.saveTxtDataToFile(context, txt_filename, Utils.getDataFromRawResource(context, R.raw.sets));
                                Log.d(TAG, "startAmazonTransfer download RAW SET - " + ok, 5);
                                if (ok)
                                    saveJSetsFromAmazonFile(txt_filename, 0);
                            }
                            break;
                        case COMPLETED:
                            // Only a completed download counts as a success. The raw fallback does
                            // not, so a later call within 30 minutes still tries the download
                            // again.
                            GlobalVariables.timeLastDownloadSettingsMsec= System.currentTimeMillis();
                            saveJSetsFromAmazonFile(txt_filename, 0);
                            break;
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    Log.d(TAG, "onProgressChanged download (bytesCurrent): "+ bytesCurrent+ " (bytesTotal): "+ bytesTotal, 1);
                }

                @Override
                public void onError(int id, Exception ex) {
                    Log.e(TAG, "Error during download: " + id + " " + ex.getMessage(), 1);
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "startAmazonTransfer download error " + ex.getMessage());
        }
    }



    // запуск новой Транзакции через AmazonUtil.getS3Client(...) и AmazonUtil.getTransferUtility(...)
    class TransferAsyncTask extends AsyncTaskCB {

        /**
         * Key prefix for the upload. It is joined to the file's bare name with no separator
         * between them, so any slash has to be part of the prefix itself.
         */
        String bucketSubDir;
        String fileName;
        TransferListener transferListener;

        /**
         * subdir_filename is split at its first space. Example: "cards/ /data/x.jpg" gives
         * bucketSubDir "cards/" and fileName "/data/x.jpg", and the file is uploaded under the key
         * "cards/x.jpg". A string with no space makes substring throw here, before the task runs.
         */
        public TransferAsyncTask(Context AICcontext, String subdir_filename, TransferListener transferListener, GoogleHelperCallbackListener callbackListener) {
            super();
            this.context= AICcontext;
            this.fileName = fileName;
            this.transferListener= transferListener;
            this.ghCallbackLisener= callbackListener;
            // разбираем по частям директорию и имя
            int ind = subdir_filename.indexOf(" ");
            bucketSubDir = subdir_filename.substring(0, ind);
            fileName = subdir_filename.substring(ind + 1, subdir_filename.length());
        }
        @Override
        protected void onPreExecute() {
            Log.d(TAG, "TransferAsyncTask onPreExecute");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "TransferAsyncTask doInBackground ");
            if (TextUtils.isEmpty(fileName)) {
                Log.e(TAG, "TransferAsyncTask doInBackground FileName is empty!");
                return null;
            }
            waitIfNeed();
            // на всякий запускаем getS3Client для закидывания доступа к ведру
            AmazonUtil.getS3Client(context);
            Log.d(TAG, "TransferAsyncTask doInBackground " + String.format("end waiting %d", Calendar.getInstance().getTimeInMillis()));
            if ((!isValidToken())&&("0".equalsIgnoreCase(CrmData.getBillingType())))
                return null;
            isAllOk= true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The upload starts here on the UI thread. From this point success and progress go
            // only to transferListener, and callbackListener hears only about failures that happen
            // before or while the upload starts.
            super.onPostExecute(result);
            Log.d(TAG, "TransferAsyncTask  onPostExecute " + isAllOk);
            if (!isAllOk) {
                tryCallbackMsg("error transfer", statusOperation.ERROR);
                return;
            }
            try {
                File txtFile;
                amazonTransferId= 0;
                txtFile= new File(fileName);
                TransferObserver observer= AmazonUtil.getTransferUtility(context).upload(GlobalVariables.bucketName, bucketSubDir + txtFile.getName(), txtFile);
                amazonTransferId= observer.getId();
                Log.d(TAG, "startAmazonTransfer amazonTransferId: "+ amazonTransferId);
                // The listener is attached after upload returns. amazonTransferId lets callers
                // find this transfer through getAmazonTransferId.
                observer.setTransferListener(transferListener);
            } catch (Exception ex) {
                tryCallbackMsg("error transfer", statusOperation.ERROR);
                Log.e(TAG, "startAmazonTransfer error " + ex.getMessage());
            }
        }
    }



    class SyncAsyncTask extends AsyncTaskCB {
        String typeOperation;
        Dataset.SyncCallback syncCallback;
        CognitoSyncManager client;

        /**
         * lastTimeSyncSucc is set to 0 when the task is created, before any network work starts.
         */
        public SyncAsyncTask(Context AICcontext, String typeOperation, Dataset.SyncCallback syncCallback, GoogleHelperCallbackListener ghListener) {
            super();
            context= AICcontext;
            this.typeOperation = typeOperation;
            this.syncCallback= syncCallback;
            this.ghCallbackLisener= ghListener;
            GlobalVariables.lastTimeSyncSucc= 0;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Waits for any token fetch to finish, then creates the sync manager off the UI
            // thread. If that fails, isAllOk stays false.
            Log.d(TAG, "SyncAsyncTask doInBackground ");
            waitIfNeed();
            // получаем CognitoSyncManager
            try {
                client= AmazonUtil.getSyncManag(context);
                isAllOk= true;
            } catch (Exception e) {
                Log.e(TAG, "SyncAsyncTask doInBackground getSyncManag " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Opens the dataset named by Crm.getTypeCrmFromSet, updates the push id and, for
            // operations starting with 2, writes extra fields before synchronising. Example: "2RB"
            // writes total, used, date_rcgn, date_buy, last_buy and total_buy, and with
            // tmpBuyCount 3 and tmpAllBuyCount 10, total_buy is "13". Unknown letters are ignored.
            // An empty typeOperation throws in substring and is reported as an error. The
            // synchronize result goes to syncCallback.
            super.onPostExecute(result);
            Log.d(TAG, "SyncAsyncTask  onPostExecute =" + isAllOk);
            if (!isAllOk) {
                tryCallbackMsg("Sync error", statusOperation.ERROR);
                return;
            }
            Dataset dataset= client.openOrCreateDataset(Crm.getTypeCrmFromSet(context));
            Log.d(TAG, String.format("SyncAsyncTask  onPostExecute (dataset=%s)  typeOperation=%s", Crm.getTypeCrmFromSet(context), typeOperation));
            try {
                // добавляем в поле даные push id (если это возмоно)
                try {
                    // The push id update has its own try, so a failure there does not stop the
                    // sync.
                    String old_push_id = dataset.get("push_id");
                    String new_push_id = Utils.getPushNotifId(context);
                    if ((!TextUtils.isEmpty(new_push_id)) && (!new_push_id.equalsIgnoreCase(old_push_id)))
                        dataset.put("push_id", new_push_id);
                } catch (Exception ex) {
                    Log.e(TAG, "SyncAsyncTask  push_key sync E "+  ex.getMessage());
                }
                // если заказан sync, тогда плюсем в поле даные об операции
                if (typeOperation.substring(0,1).equalsIgnoreCase("2")) {
                    Calendar cTime= Calendar.getInstance();
                    // All date fields are taken from one Calendar, so every date written in a
                    // single operation has the same timestamp.
                    SimpleDateFormat YMD_HMS_format= new SimpleDateFormat("yyMMdd HHmmss", Locale.US);
                    dataset.put("total", ""+tmpCountRecgn);
                    dataset.put("used", ""+tmpUsedRecgn);
                    for (char ch: typeOperation.substring(1, typeOperation.length()).toCharArray()) {
                        switch (ch) {
                            case 'R': {
                                dataset.put("date_rcgn", YMD_HMS_format.format(cTime.getTime()));
                                break;
                            }
                            case 'F': {
                                dataset.put("email", emailAccount);
                                dataset.put("type", tmpTypeUser);
                                break;
                            }
                            case 'B': {
                                dataset.put("date_buy", YMD_HMS_format.format(cTime.getTime()));
                                dataset.put("last_buy", ""+tmpBuyCount);
                                dataset.put("total_buy", ""+(tmpBuyCount + tmpAllBuyCount));
                                break;
                            }
                            case 'O': {
                                dataset.put("date_buy_corp", YMD_HMS_format.format(cTime.getTime()));
                                dataset.put("last_buy_corp", ""+tmpBuyCorpCount);
                                dataset.put("total_buy_corp", ""+(tmpBuyCorpCount + tmpAllBuyCorpCount));
                                break;
                            }
                        }
                    }
                }
                // синхронизируем dataset
                dataset.synchronize(syncCallback);
            } catch (Exception ex) {
                Log.e(TAG, "SyncAsyncTask  onPostExecute error " + ex.getMessage());
                tryCallbackMsg("Error setting data", statusOperation.ERROR);
            }
        }
    }


    class AddTokenAsyncTask extends AsyncTaskCB {
        /**
         * mToken holds the newly fetched token. obj carries the follow-up listener and is cast
         * according to runTask. needSaveTokenToShPref is cleared when no fetch happens, so the
         * live token is kept.
         */
        String mToken;
        nextRunTask runTask;
        Object obj;
        String param = "";
        boolean needSaveTokenToShPref = true;

        /**
         * param is passed unchanged to the chained task: either a sync operation string or a
         * directory and file pair.
         */
        public AddTokenAsyncTask(Context AICcontext, nextRunTask runTask, String param, Object obj, GoogleHelperCallbackListener callbackListener) {
            super();
            context= AICcontext;
            this.obj= obj;
            this.runTask= runTask;
            this.param= param;
            mToken= "";
            this.ghCallbackLisener= callbackListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // если первый раз или токен протух что-то будем получать
        @Override
        protected Void doInBackground(Void... params) {
            // If the fetch this task waited for left a valid token, or if the billing type is 1,
            // the task succeeds without fetching.
            Log.d(TAG, "AddTokenAsyncTask doInBackgr " + emailAccount);
            waitIfNeed();
            Log.d(TAG, "AddTokenAsyncTask doInBackgr " + String.format("end waiting %d", Calendar.getInstance().getTimeInMillis()));
            if (isValidToken()) {
                isAllOk= true;
                needSaveTokenToShPref= false;
                return null;
            }
            if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
                isAllOk= true;
                needSaveTokenToShPref= false;
                return null;
            }

            // The monitor is held for the whole fetch, so other tasks block in waitIfNeed, and
            // inProcessing stays true until onPostExecute clears it.
            synchronized (monitor) {
                processingChStatus(true);
                Context localContext= context;
                try {
                    Log.d(TAG, "AddTokenAsyncTask doInBackgr audience:server:client_id:" +
                            Utils.hidePartStr(context.getResources().getString(R.string.server_client_id), "(^\\d+)(\\D.*)(\\w{3}.apps.googleusercontent.com)",2, "-XX-XX-XX-"), 1);
                    // The scope string asks for an ID token aimed at the app's server client id.
                    String fff = "audience:server:client_id:" + context.getResources().getString(R.string.server_client_id);
                    Thread.sleep(300, 1);
                    // The foreground Activity is preferred as the context, so a
                    // UserRecoverableAuthException can start its consent screen from it.
                    Activity activity= Utils.getActivity();
                    if (activity != null) {
                        Log.d(TAG, "AddTokenAsyncTask doInBackgr curr Act " + activity.getClass().getSimpleName());
                        localContext= activity;
                    }
                    else
                        Log.e(TAG, "AddTokenAsyncTask doInBackgr curr Act = null");
                    // The fetched token is then cleared from Google Play services' cache, so the
                    // next getToken call gets a new token. mToken itself is still used below.
                    mToken = GoogleAuthUtil.getToken(localContext, emailAccount, fff);
                    Log.d(TAG, "AddTokenAsyncTask doInBackgr token: " + mToken.substring(0, 5) + "...");
                    // очистка токена
                    GoogleAuthUtil.clearToken(localContext, mToken);
                    // получаем email и время expiration
                    if (getTokenInfo(mToken)) {
                        try {
                            // isAllOk becomes true only when tokeninfo succeeds and
                            // AmazonUtil.addToken accepts the token with its computed expiry;
                            // every other path leaves it false.
                            isAllOk = AmazonUtil.addToken(context, mToken, tmpExpirationToken);
                            procCognitoError(1);
                            Log.d(TAG, "AddTokenAsyncTask doInBackgr  result = " + isAllOk);
                        } catch (Exception ex) {
                            expirationToken= 0;
                            String ss= ex.getMessage();
                            Log.e(TAG, "AddTokenAsyncTask doInBackgr addToken error (Amazon) " + ss);
                            // A unique constraint error is recorded as a Cognito error state, the
                            // local Cognito database is cleared and the credentials provider is
                            // refreshed, so a later attempt can start fresh. The current attempt
                            // still fails.
                            if ((! TextUtils.isEmpty(ss))&&(ss.toLowerCase().contains("unique constraint"))){
                                procCognitoError(2);
                                Utils.clearCognitoDB(context);
                                Log.d(TAG, "AddTokenAsyncTask doInBackgr  try refresh Amazon provider = " + AmazonUtil.refreshCognitoCachingCredentialsProvider(context));
                            }
                        }
                    }
                }
                catch (UserRecoverableAuthException userAuthEx) {
                    Log.e(TAG, "AddTokenAsyncTask doInBackgr UserRecoverableAuthException " + userAuthEx.getMessage());
                    // Request code 5555 identifies the consent result for the Activity. If
                    // localContext is not an Activity, the cast throws and the error is only
                    // logged.
                    try {
                        // если надо, попробуем спросить у пользователя
                        ( (Activity)localContext).startActivityForResult(userAuthEx.getIntent(), 5555);
                    } catch (Exception ex) {
                        Log.e(TAG, "AddTokenAsyncTask doInBackgr UserRecoverableAuthException Exception ^ 2 )) " + ex.getMessage());
                    }
                }
                catch (IOException transientEx) {
                    Log.e(TAG, "AddTokenAsyncTask doInBackgr IOException " + transientEx.getMessage());
                }
                catch (GoogleAuthException authEx) {
                    Log.e(TAG, "AddTokenAsyncTask doInBackgr GoogleAuthException  " + authEx.getMessage());
                }
                catch (Exception e) {
                    Log.e(TAG, "AddTokenAsyncTask doInBackgr Exception " + e.getMessage());
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread. In both outcomes it releases waiting tasks and calls
            // loadSets; the token fields change only after a real fetch.
            super.onPostExecute(result);
            Log.d(TAG, "GetTokenAsyncTask onPostExecute");
            // On failure the expiry is set to 0 so the next call fetches again, and only chained
            // requests get an error callback.
            if (!isAllOk) {
                synchronized (GoogleHelper.monitor) {
                    processingChStatus(false);
                    monitor.notifyAll();
                }
                loadSets();
                expirationToken= 0;
                if (runTask != nextRunTask.NOTHING_TO_DO)
                    tryCallbackMsg("Google authorization error!", statusOperation.ERROR);
                return;
            }
            // The tmp values from getTokenInfo become the live token only here. tokenDataToShPref
            // then saves them if isValidToken passes, which requires the token email to match
            // emailAccount.
            if (needSaveTokenToShPref) {
                GoogleHelper.this.token= mToken;
                GoogleHelper.this.tokenMail =tmpTokenMail ;
                GoogleHelper.this.expirationToken = tmpExpirationToken;
                tokenDataToShPref();
            }
            // The monitor is released before loadSets and the chained task start, so they see
            // inProcessing as false and do not block.
            synchronized (monitor) {
                processingChStatus(false);
                monitor.notifyAll();
            }
            loadSets();
            switch (runTask) {
                case SYNCHRONIZE:
                    new SyncAsyncTask(context, param, (Dataset.SyncCallback) obj, ghCallbackLisener).execute();
                    break;
                case TRANSFER:
                    new TransferAsyncTask(context, param, (TransferListener) obj, ghCallbackLisener).execute();
                    break;
            }
        }

        /**
         * Codes that doInBackground passes to procCognitoError.
         */
        final int COGNITO_SYNC_SUCC= 1;
        final int COGNITO_SYNC_ERR_OCCUR= 2;

        /**
         * Reports Cognito errors and recoveries only when the state changes, and keeps that state
         * in prefs. Starting from empty prefs: a success reports nothing. An error reports "Occur"
         * and sets send_err to 1. A second error is skipped. The next success reports
         * "Normalised", sets send_err to 0, raises send_err_early to 1 and sets send_normal to 1.
         * A later error reports "Occur Repeat", sets send_normal to 0 and raises send_normal_early
         * to 1.
         */
        private boolean procCognitoError(int err) {
            try {
                int occur = 0;
                int repOccur = 0;
                int normal = 0;
                int repNorm = 0;
                JSONObject jo;
                // The state is JSON under cogn_errrr: send_err and send_normal flag the current
                // state, and the two _early fields count earlier switches.
                String key = Crm.getPrefsByKey(context, "cogn_errrr");
                boolean skip = false;
                if (TextUtils.isEmpty(key))
                    jo = new JSONObject();
                else {
                    jo = new JSONObject(key);
                    occur = jo.optInt("send_err", 0);
                    repOccur = jo.optInt("send_err_early", 0);
                    normal = jo.optInt("send_normal", 0);
                    repNorm = jo.optInt("send_normal_early", 0);
                }
                Log.e(TAG, "sendStatistic jo: " + jo.toString(), 5);
                String sst = "";
                switch (err) {
                    case COGNITO_SYNC_SUCC: {
                        // A success with no saved state reports nothing and saves nothing.
                        if (TextUtils.isEmpty(key)) {
                            skip = true;
                            break;
                        }
                        skip = normal > 0;
                        if (skip)
                            break;
                        else
                            sst = repNorm > 0 ? "Normalised Repeat" : "Normalised";
                        if (occur > 0) {
                            jo.put("send_err", 0);
                            jo.put("send_err_early", ++repOccur);
                        }
                        jo.put("send_normal", 1);
                        break;
                    }
                    case COGNITO_SYNC_ERR_OCCUR:
                        skip = occur > 0;
                        if (skip)
                            break;
                        else
                            sst = repOccur > 0 ? "Occur Repeat" : "Occur";
                        if (normal > 0) {
                            jo.put("send_normal", 0);
                            jo.put("send_normal_early", ++repNorm);
                        }
                        jo.put("send_err", 1);
                        break;
                }
                // Prefs are written only after a report is sent, so a skipped call leaves the
                // stored state as it was.
                if (skip)
                    return true;
                sendStatistic(sst);
                Crm.savePrefsByKey(context, "cogn_errrr", jo.toString());
            } catch (Exception ex) {
                Log.e(TAG, "sendStatistic E: " + ex.getMessage(), 5);
            }
            // Returns false after a report or an exception, and true only when reporting was
            // skipped. No caller in this class uses the result.
            return false;
        }


        /**
         * The tracker comes from the task's own context field. Any other type of context skips
         * reporting after logging.
         */
        private void sendStatistic(String value) {
            // пробуем получить Tracker
            Tracker tracker = context instanceof ZeroActivity ? ((ZeroActivity) context).mTracker :
                    (context instanceof BaseBusinessCardReaderApplication ?
                            ((BaseBusinessCardReaderApplication) context).getDefaultTracker() : null);
            if (tracker == null) {
                Log.e(TAG, "sendStatistic E: mTracker == null", 5);
                return;
            }
            // отсылаем статистику
            Utils.sendStatistic(tracker, "Cognito Sync Errror", value, null, 1);
        }

    }


    /**
     * Base class for the three tasks. It holds the error callback, the success flag and the wait
     * on monitor; its own doInBackground does nothing.
     */
    class AsyncTaskCB extends AsyncTask<Void, Void, Void> {
        Context context;
        /**
         * Removes the package and outer class from getClass().toString() for log lines. For
         * example, "class com.fenvidex.businesscardreader.GoogleHelper$SyncAsyncTask" becomes
         * "SyncAsyncTask".
         */
        final String patern= ".*\\.\\w+\\$";
        protected GoogleHelperCallbackListener ghCallbackLisener;
        /**
         * Starts false. Each subclass sets it in doInBackground and reads it in onPostExecute.
         */
        boolean isAllOk= false;

        /**
         * Passes an error to the listener if one was given. A missing listener, or an exception
         * the listener throws, is only logged, so callers never see a failure from here.
         */
        protected void tryCallbackMsg(String message, statusOperation status) {
            Log.d(TAG, String.format("%s tryCallbackMsg", getClass().toString().replaceAll(patern, "")));
            if (ghCallbackLisener == null)
                Log.e(TAG, String.format("%s %s dont initial!\nmsg - %s", getClass().toString().replaceAll(patern, ""), "CallbackListener", message));
            else
                try {
                    ghCallbackLisener.callback(message, status);
                }  catch (Exception ex) {
                    try {
                        Log.e(TAG, String.format("%s tryCallbackMsg error - %s", getClass().toString().replaceAll(patern, ""), ex.getMessage()));
                    } catch (Exception e) {}
                }
        }

        /**
         * Blocks the background thread while a token fetch is running. inProcessing is checked
         * again after every wake-up, so a spurious wake-up or an interrupt does not end the wait
         * early.
         */
        protected void waitIfNeed() {
            synchronized (monitor) {
                while (inProcessing) {
                    Log.d(TAG, String.format("%s waitIfNeed beg- %d", getClass().toString().replaceAll(patern, ""), Calendar.getInstance().getTimeInMillis()));
                    try {
                        monitor.wait();
                        if (!inProcessing)
                            Log.d(TAG, String.format("%s waitIfNeed end- %d", getClass().toString().replaceAll(patern, ""), Calendar.getInstance().getTimeInMillis()));
                    } catch (InterruptedException ex) {
                        Log.e(TAG, String.format("%s waitIfNeed error - %s", getClass().toString().replaceAll(patern, ""), ex.getMessage()));
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }


    /**
     * Within this class only ERROR is ever sent to a callback listener.
     */
    public enum statusOperation {
        OK,
        ERROR,
        COMPLETE,
        OK_NO_SHOW,
        COMPLETE_NO_SHOW
    }



    public interface GoogleHelperCallbackListener {
        void callback(String message, statusOperation status);
    }

    /**
     * Reports whether the download in downloadFileInThread succeeded. It is called on the download
     * thread.
     */
    public interface DownloadFileListener {
        void callback(boolean result);

    }


    /**
     * Downloads on a new thread and records the banner only when the download succeeds and both
     * ver and id_rekl are given.
     */
    public void downloadBaner(final  String sUrlBaner, final String localFile, final int ver, final String id_rekl) {
        Log.d(TAG, "downloadBaner try " + ver + "  " + id_rekl, 5);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Utils.downloadFile(sUrlBaner, localFile) && (ver > -1) && (!TextUtils.isEmpty(id_rekl)))
                    updateBanerTable(localFile, ver, id_rekl);
            }
        }).start();
    }


    /**
     * Runs the download on a new thread. The listener is optional and is called on that thread,
     * not on the UI thread, so any UI work inside it must be posted to the main thread.
     */
    public void downloadFileInThread(final  String sUrlSetsFile, final String localFile, final DownloadFileListener listener) {
        Log.d(TAG, "downloadFileInThread ", 5);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok= Utils.downloadFile(sUrlSetsFile, localFile);
                if (listener != null)
                    listener.callback(ok);

            }
        }).start();
    }


    /*
     * Читаем константы из JSON сета
     */
    private void processingSetSections(String category, JSONObject jObject) {
        // Writes one section's values to prefs, with defaults for missing keys. An exception in a
        // section is logged and stops only that section.
        try {
            switch (category) {
                case "ocr_server": {
                    boolean accessParam;
                    int timeoutParam;
                    // Defaults for ocr_server: recogn_access true, abby_recogn_access false,
                    // timeout 10000, delay 11. The timeout and delay are stored as strings.
                    accessParam = jObject.optBoolean("recogn_access", true);
                    Crm.savePrefsByKey(context, "avb_access", accessParam);
                    accessParam = jObject.optBoolean("abby_recogn_access", false);
                    Crm.savePrefsByKey(context, "abby_access", accessParam);
                    timeoutParam = jObject.optInt("timeout_connect", 10000);
                    Crm.savePrefsByKey(context, "avb_conn_timeout", "" + timeoutParam);
                    timeoutParam = jObject.optInt("recogn_delay", 11);
                    Crm.savePrefsByKey(context, "avb_recogn_delay", "" + timeoutParam);
                    JSONArray jArraySubCategory = jObject.optJSONArray("hosts");
                    if (jArraySubCategory != null)
                        processingSetArraySections("hosts", jArraySubCategory);
                    break;
                }
                case "logs": {
                    boolean paramBool = jObject.optBoolean("deny_send_log", false);
                    Crm.savePrefsByKey(context, "deny_send_log", paramBool);
                    paramBool = jObject.optBoolean("log_err_avb", true);
                    Crm.savePrefsByKey(context, "log_err_avb", paramBool);
                    paramBool = jObject.optBoolean("log_err_avb_first", false);
                    Crm.savePrefsByKey(context, "log_err_avb_first", paramBool);
                    paramBool = jObject.optBoolean("log_err_save_crm", true);
                    Crm.savePrefsByKey(context, "log_err_save_crm", paramBool);
                    break;
                }
                case "other": {
                    String param = jObject.optString("subdir_img");
                    Crm.savePrefsByKey(context, "subdir_img", param);
                    break;
                }
                // offers holds nested present and network objects, and each is handled by calling
                // this same method again.
                case "offers": {
                    JSONObject joPresent = jObject.optJSONObject("present");
                    if (joPresent != null)
                        processingSetSections("present", joPresent);
                    JSONObject joNetwork = jObject.optJSONObject("network");
                    if (joNetwork != null)
                        processingSetSections("network", joNetwork);
                    break;
                }
                case "present": {
                    String sParam = "f000";
                    boolean bActive = jObject.optBoolean("active", false);
                    int time = jObject.optInt("time", -1);
                    int count = jObject.optInt("cnt", 0);
                    // An active present with an hour from 0 to 23 and a positive count is stored
                    // as "t" plus the two-digit hour plus the count: time 9 and cnt 3 give "t093".
                    // Anything else gives "f000".
                    if (bActive && (time > -1) && (time < 24) && (count > 0))
                        sParam = String.format("t%02d%d", time, count);
                    Crm.savePrefsByKey(context, "pref_halyava", sParam);
                    Utils.procesingPresent(context, true);
                    break;
                }
                case "network": {
                    String sParam = "f:000:0";
                    boolean bActive = jObject.optBoolean("active", false);
                    int ver = jObject.optInt("ver", -1);
                    int cnt_present = jObject.optInt("cnt", 0);
                    // Example: ver 7 and cnt 2 give "t:007:2". An inactive entry, or non-positive
                    // values, give "f:000:0".
                    if (bActive && (ver > 0) && (cnt_present > 0))
                        sParam = String.format("t:%03d:%d", ver, cnt_present);
                    Utils.procesingNetWorkOffer(context, sParam);
                    break;
                }
                case "banner": {
                    Utils.procesingReklama(context, jObject);
                    break;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, String.format("processingSetSections (%s) E: %s", category, ex.getMessage()));
        }
    }



    /*
     * Читаем массивы из JSON сета
     */
    private void processingSetArraySections(String category, JSONArray jArray) {
        // Handles array sections. An exception in a section is logged and ends that section only.
        try {
            switch (category) {
                case "hosts": {
                    JSONObject jObject;
                    String sItem1= "";
                    String sParam= "";
                    int i= 0;
                    // Valid host:port pairs fill loc_ip0, loc_ip1 and so on with no gaps. An entry
                    // without an ip or port, or one that fails the URL check, is skipped and uses
                    // no slot. Example: [valid, no port, valid] stores loc_ip0 and loc_ip1 and
                    // clears loc_ip2 to loc_ip4. An element that is not an object makes the cast
                    // throw and ends the section before the clearing loop.
                    for (int k= 0; k < jArray.length(); k++) {
                        jObject = (JSONObject)jArray.get(k);
                        if (jObject == null)
                            continue;
                        sItem1=jObject.optString("ip");
                        // A missing port reads as -1, and the check below then rejects it.
                        String sItem2= "" + jObject.optInt("port", -1);
                        if ((TextUtils.isEmpty(sItem1))||(sItem2.equalsIgnoreCase("-1")))
                            continue;
                        sParam= sItem1 + ":" + sItem2;
                        if (Utils.isUrlValid("http://" + sParam)) {
                            Crm.savePrefsByKey(context, "loc_ip" + (i), sParam);
                            Log.d(TAG, "procSetArraySections load ip " + (i) + "  = " + sParam);
                            i++;
                            continue;
                        }
                        Log.e(TAG, "procSetArraySections valid ip error - " + sParam);
                    }
                    // очищаем оставшиеся из 5 ячеек ip
                    if (i < 5) {
                        // Clearing stops at slot 4. When more than five hosts are valid, the loop
                        // above writes loc_ip5 and beyond.
                        for (int k= i; k < 5; k++)
                            Crm.savePrefsByKey(context, "loc_ip" + k, "");
                    }
                    break;
                }
                case "enrichment": {
                    for (int k= 0; k < jArray.length(); k++) {
                        JSONObject jo= (JSONObject) jArray.get(k);
                        if (jo == null)
                            continue;
                        String name= jo.optString("name");
                        String key_v3= jo.optString("key_v3");
                        if ((TextUtils.isEmpty(name))||(TextUtils.isEmpty(key_v3)))
                            continue;
                        // Only the first entry with the matching name is stored, as key_v3, a
                        // colon and ver. For example, key "k1" with ver 3 gives "k1:3", and ver
                        // defaults to 0.
                        if (name.equalsIgnoreCase("daaata.io")) {
                            String ss= String.format("%s:%d", key_v3, jo.optInt("ver", 0));
                            Crm.savePrefsByKey(context, "fc_key_type", ss);
                            break;
                        }
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, String.format("procSetArraySections (%s) E: %s", category, ex.getMessage()));
        }
    }



    /*
     * Загружаем данные JSON сета в Prerfs настроек
     */
    public void saveJSetsFromAmazonFile(String setFile, int typeSet) {
        // Reads the whole file in one read, into a buffer sized by the file's length in bytes, and
        // parses it as JSON. A read or parse failure is logged and the method returns, leaving the
        // file in place. Otherwise the JSON is sent on by typeSet (0 for app settings, 1 for the
        // common set) and the file is then deleted, even for an unknown type.
        Log.d(TAG, "saveJSetsFromAmazonFile "+ typeSet);
        char[] cc= null;
        File file= null;
        JSONObject jo= null;
        try {
            file = new File(setFile);
            FileReader fr = new FileReader(file);
            cc = new char[(int) file.length()];
            fr.read(cc);
            jo = new JSONObject(String.valueOf(cc));
        } catch (Exception ex) {
            try {
                Log.e(TAG, String.format("saveJSetsFromAmazonFile (%s) E: %s", String.valueOf(cc), ex.getMessage()));
            } catch (Exception ex2) {}
            return;
        }
        switch (typeSet) {
            case 0:
                procSetsJson(jo);
                break;
            case 1:
                procCommonSetsJson(jo);
                break;
            default:
                Log.e(TAG, "saveJSetsFromAmazonFile Unkn type " + typeSet);
        }
        try {
            file.delete();
        } catch (Exception ex) {}
    }


    /*
     * Загружаем данные COMMON JSON сета в Prerfs настроек
     */
    private void  procCommonSetsJson(JSONObject jsonObject) {

        // Each listed section is read with getJSONObject, so a missing section throws and is
        // logged, and the remaining sections still run.
        if (jsonObject == null)
            return;
        if (Utils.isDebugMode(context))
            Log.d(TAG, String.format("procCommonSetsJson jo (%s) ", jsonObject.toString()), 5);

        String[] sCategories1 = new String[]{"ocr", "enrichment", "spec_offer", "paypro_condition"};
        JSONObject jo;
        for (int k = 0; k < sCategories1.length; k++) {
            try {
                jo = jsonObject.getJSONObject(sCategories1[k]);

                if (Utils.isDebugMode(context))
                    Log.d(TAG, String.format("procCommonSetsJson for i (%s) ", jo.toString()), 5);

                switch (sCategories1[k]) {
                    case "ocr": {
                        // The ocr section is stamped with the current time and saved, but the step
                        // after the loop overwrites part_set1.
                        jo.put("dt", Calendar.getInstance().getTimeInMillis());
                        Crm.savePrefsByKey(context, "part_set1", jo.toString());
                        Log.d(TAG, String.format("procCommonSetsJson  <%s>) ", jo.opt("name")), 5);
                        break;
                    }
                    case "enrichment": {
                        // Only the nested tc object is stored; if it is absent, nothing is saved.
                        jo = jo.optJSONObject("tc");
                        if (jo != null)
                            Crm.savePrefsByKey(context, "tcls_set1", jo.toString());
                        break;
                    }
                    case "spec_offer": {
                        if (jo != null)
                            Crm.savePrefsByKey(context, "spec_offer_set", jo.toString());
                        break;
                    }
                    case "paypro_condition": {
                        if (jo != null) {
                            // percent defaults to 0 and is stored as an int.
                            int procent= jo.optInt("percent", 0);
                            Crm.savePrefsByKey(context, "pypproprc", procent);
                        }
                        break;
                    }
                    default:
                        throw new RuntimeException("Unknown set!");
                }
            } catch (Exception ex) {
                Log.e(TAG, String.format("procCommonSetsJson set %s!!! E: %s", sCategories1[k], ex.getMessage()));
                continue;
            }
        }
        try {
            // part_set1 ends up holding the whole common document stamped with dt, and that is the
            // value loadSets reads back for its name and its 6-hour age check.
            jsonObject.put("dt", Calendar.getInstance().getTimeInMillis());
            Crm.savePrefsByKey(context, "part_set1", jsonObject.toString());
        } catch (Exception ex) {
            Log.e(TAG, "procCommonSetsJson !!! E: " + ex.getMessage());
        }
    }



    /*
     * Загружаем данные JSON сета в Prerfs настроек
     */
    private void  procSetsJson(JSONObject jsonObject) {
        if (jsonObject == null)
            return;
        Log.d(TAG, "procSetsJson");

        // minValidVers is stored before the version check, so even a rejected older file updates
        // it.
        int val= jsonObject.optInt("minValidVers", 0);
            Crm.savePrefsByKey(context, "minvaldvrs1", val);
        int curVer= jsonObject.optInt("ver", 0);
        int predVer= Crm.getIntPrefsByKey(context, "sets_ver");
        // A file older than the last applied one is ignored, while an equal ver is applied again.
        // Example: with 5 stored, a file with ver 4 is ignored and a file with ver 5 is applied
        // again.
        if (predVer > curVer) {
            Log.e(TAG, String.format("procSetsJson cur ver (%d) < pred (%d) ", curVer, predVer), 5);
            return;
        }
        String[] sCategories1= new String[] {"ocr_server","logs","offers","banner","other"};
        String[] sCategories2= new String[] {"enrichment"};

        JSONObject jo;
        JSONArray ja;
        try {
            for (int k = 0; k < sCategories1.length; k++) {
                jo = jsonObject.optJSONObject(sCategories1[k]);
                if (jo == null)
                    continue;
                processingSetSections(sCategories1[k], jo);
            }
            for (int k = 0; k < sCategories2.length; k++) {
                ja= jsonObject.optJSONArray(sCategories2[k]);
                if (ja == null)
                    continue;
                processingSetArraySections(sCategories2[k], ja);
            }
            // The version is recorded only when both loops finish without throwing.
            Crm.savePrefsByKey(context, "sets_ver", curVer);
        } catch (Exception ex) {
            Log.e(TAG, "procSetsJson !!! E: " + ex.getMessage());
        }
    }


    /**
     * Reads a value from the dataset named by the CRM type without synchronising. Returns null
     * when the manager or the dataset cannot be opened.
     */
    public String getDataFromCognitoDB(String key) {
        String result= null;
        try {
            Dataset dataset = AmazonUtil.getSyncManag(context).openOrCreateDataset(Crm.getTypeCrmFromSet(context));
            result= dataset.get(key);
        } catch (Exception ex) {
            Log.e(TAG, "getDataFromCognitoDB E:" + ex.getMessage());
        }
        return result;
    }


    /**
     * Writes only to the local dataset and does not synchronise; the value reaches the server on a
     * later doSync. Returns false when the manager cannot be created or put throws.
     */
    public boolean setDataToCognitoDB(String key, String value) {
        boolean result= false;
        try {
            AmazonUtil.getSyncManag(context).openOrCreateDataset(Crm.getTypeCrmFromSet(context)).put(key, value);
            result= true;
        } catch (Exception ex) {
            Log.e(TAG, "setDataToCognitoDB E:" + ex.getMessage());
        }
        return result;
    }


}
