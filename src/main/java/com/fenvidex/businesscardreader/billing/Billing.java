/*
 * Tracks a user's recognition credits (a total and a used count) and keeps them in step with a
 * Cognito sync dataset, folding in purchases, per-account recognition increments and pending count
 * changes kept on the device. sync() starts a read pass "1S" through GoogleHelper.
 * SyncCallBack.onSuccess reads "total" and "used" and builds an action string from the pending
 * local data; if there is any, it runs a "2"+action write pass, and when that pass succeeds it
 * clears the local data named by each action letter. The counts live in static fields shared by
 * every instance, and results reach the caller through viewResult. The class also logs purchases
 * to a text file uploaded to S3, gates recognitions with buy dialogs, and runs the rate-the-app
 * prompt.
 */
package com.fenvidex.businesscardreader.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.IInAppBillingService;
import com.fenvidex.businesscardreader.AmazonUtil;
import com.fenvidex.businesscardreader.BaseBusinessCardReaderApplication;
import com.fenvidex.businesscardreader.BillingActivity;
import com.fenvidex.businesscardreader.Constants;
import com.fenvidex.businesscardreader.Crm;
import com.fenvidex.businesscardreader.CrmData;
import com.fenvidex.businesscardreader.GlobalVariables;
import com.fenvidex.businesscardreader.GoogleHelper;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.Utils;
import com.fenvidex.businesscardreader.ZeroActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Billing {

    /**
     * Remembered "ask later" answer, read from the "rateLater" preference by load() and written by
     * Save(); while true, the rate dialog comes back whenever the saved-card count ends in 3 (13,
     * 23, ...).
     */
    boolean rateLatter = false;
    /**
     * Set in onSuccess when the dataset's counts are missing or unparseable, or on first launch,
     * so that a write pass runs even with no pending local change.
     */
    private boolean isNeedChangeCount = false;
    /**
     * Created on the first purchase-file upload and reused after that.
     */
    private UploadAmazonListener uploadAmazonListener;
    /**
     * Static so the static helpers can reach preferences; each new Billing replaces it.
     */
    private static Context context;
    IInAppBillingService mService;
    /**
     * Only the first constructed instance is kept here; later constructions log an error and leave
     * it unchanged.
     */
    private static Billing billingPtr = null;
    private Dataset ourDataset;
    /**
     * Task string of the current pass. The first character is the phase ('1' read, '2' write), and
     * the rest are the action letters used after a write. Retries and conflict or merge reruns
     * reuse it as it is.
     */
    private String lastSyncOp = "";
    /**
     * Consecutive sync failures; onSuccess resets it to zero, and onFailure uses it to decide
     * between a retry and an error report.
     */
    private static int failedSyncAtempt;
    private Dataset.SyncCallback syncCallback;
    private GoogleHelper.GoogleHelperCallbackListener ghCallbackListener = null;
    /**
     * Set by sync() and told the outcome in viewResult.
     */
    private GetResultSyncListener getResultSyncListener = null;
    /**
     * Set by sync(). It must be an Activity, because every sync callback casts it to post work on
     * its UI thread.
     */
    private Context ctx = null;
    /**
     * Keeps syncs from overlapping: doSync sets it, viewResult clears it, and while it is true
     * sync() refuses to start.
     */
    private boolean inProcceed = false;
    /**
     * Credits granted on the device and not yet written to the dataset, such as those from the
     * extra-recognition button. getTotalCount adds them outside billing type "1", and a read pass
     * writes them as action 'C'.
     */
    private int countChangeDifference;
    public static SkuDetails skuDetails;

    /**
     * Product ids that pair by index with skusCorpValues, e.g. index 1, "2500corpcards", sells
     * 2500 cards; skuCorpCount matches the length of both arrays.
     */
    public static String[] skusCorp = new String[] {
            "1000corpcards",
            "2500corpcards",
            "5000corpcards",
            "8000corpcards"
    };
    public static final int[] skusCorpValues = new int[] {
            1000,
            2500,
            5000,
            8000
    };
    public static final int skuCorpCount = 4;

    /**
     * Extra credit used only in billing type "1", where getTotalCount adds it to the total. The
     * extra-recognition button sets it to used - count + 1, and isCanRecognize resets it to 0 once
     * used < count.
     */
    private static int extrCredit;
    /**
     * usedCount and totalCount hold the last synced values, and -1 means unknown; they start at -1
     * and countsToMinusOne puts them back there.
     */
    private static int usedCount;
    private static int totalCount;
    private static final String LOG_TAG = "Billing";

    static {
        Billing.usedCount = -1;
        Billing.totalCount = -1;
    }

    /**
     * viewResult calls isSyncSucc with true only for status OK.
     */
    public interface GetResultSyncListener {
        void needResync();
        void isSyncSucc(boolean succ);
    }


    /**
     * For billing type "1" the value is also saved under "pref_lst_us" so
     * getLastUsedCountForBilling_1 can read it back; a save that throws, e.g. while context is
     * still null, is ignored and only the field keeps the value.
     */
    public static void setUsedCount(int usedCount) {
        Billing.usedCount = usedCount;
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            try {
                Crm.savePrefsByKey(Billing.context, "pref_lst_us", usedCount);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same as setUsedCount, for the total under "pref_lst_tt".
     */
    public static void setTotalCount(int totalCount) {
        Billing.totalCount = totalCount;
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            try {
                Crm.savePrefsByKey(Billing.context, "pref_lst_tt", totalCount);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Makes sure a GoogleHelper exists and points at this context, registers this instance as
     * billingPtr if none is set, sends GoogleHelper results to viewResult and loads the rate-later
     * flag.
     */
    public Billing(Context context) {
        Billing.context = context;
        Log.d(LOG_TAG, "Init");
        // The log on the next line reports whether constructing a GoogleHelper left an instance in
        // place.
        if (GoogleHelper.getInstance() == null) {
            new GoogleHelper(context);
            Log.d(LOG_TAG, "googleHelper is null: " + (GoogleHelper.getInstance() == null));
        } else {
            GoogleHelper.getInstance().setContext(context);
        }
        if (Billing.billingPtr == null) {
            Billing.billingPtr = this;
        } else {
            Log.e(LOG_TAG, "billingPtr() - billingPtr != null");
        }
        // GoogleHelper reports its own results through this listener, so its errors end in
        // viewResult just like the dataset callbacks do.
        ghCallbackListener = new GoogleHelper.GoogleHelperCallbackListener() {
            @Override
            public void callback(String str, GoogleHelper.statusOperation status) {
                viewResult(str, status);
            }
        };
        load();
    }

    public void setCountChangeDifference(int countChangeDifference) {
        this.countChangeDifference = countChangeDifference;
    }

    public static Billing getBillingPtr() {
        return billingPtr;
    }

    /**
     * Marks the counts unknown. Outside billing type "1", getTotalCount and getUsedCount then both
     * return -1, and isCanRecognize lets recognition through.
     */
    public static void countsToMinusOne() {
        Billing.usedCount = -1;
        Billing.totalCount = -1;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Returns true whatever the status.
     */
    public boolean bought(String status) {
        return true;
    }

    /**
     * Records a purchase: adds addedNumber to the stored personal buy count (e.g. 5 + 10 stores
     * 15, encrypted) under an account-keyed preference, and appends a timestamped line to the
     * purchase-file content waiting for upload. On the corp price page the count starts from 0, so
     * the new corp value replaces the old one rather than adding to it.
     */
    private void saveBoughtToShPref(int addedNumber) {
        Log.d(LOG_TAG, "saveBoughtToShPref: " + addedNumber);
        final boolean isCorpPricePage = Crm.isBillingCorpPricePage(context);
        String encryptedStr, prefKeySuff, contentPurchaseFile = "", shortNamePurchaseFile = "";
        int currentBuyCount = 0;
        // The preference keys are built from the account email, so nothing is written for a zero
        // purchase or when the account or helper isn't ready.
        if (addedNumber == 0 || !GoogleHelper.isEmailInitial() || GoogleHelper.getInstance() == null) {
            Log.e(LOG_TAG, String.format("saveBoughtToShPref %d; %s", addedNumber, GoogleHelper.isEmailInitial()), 1);
            return;
        }

        // The "corp_" suffix goes into the purchase file name, and currentBuyCount stays 0 on the
        // corp path.
        if (!isCorpPricePage) {
            prefKeySuff = "";
            currentBuyCount = getBuyCount();
        } else {
            prefKeySuff = "corp_";
        }
        // The encrypted string is what getBuyCount and getBuyCorpCount later decrypt with
        // Utils.getDecrStrBought.
        encryptedStr = Utils.getEncrStrBought(currentBuyCount + addedNumber);

        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yy.MM.dd HH:mm:ss", Locale.US);
            // One line per purchase: date and time, the amount, a constant and the Cognito
            // identity id.
            String currentData = String.format("%s %d (%d) %s",
                    dateFormat.format(calendar.getTime()),
                    addedNumber,
                    171,
                    AmazonUtil.getIdentityId(context));
            // New lines are appended to any content not yet uploaded, so several purchases made
            // before a successful upload end up in one file.
            contentPurchaseFile = context.getSharedPreferences("Prefs", 0).getString("purchase_file_data", "");
            contentPurchaseFile = String.format("%s%s\n", contentPurchaseFile, currentData);
            shortNamePurchaseFile = String.format("%d_%s%s_%s.txt",
                    calendar.getTimeInMillis(),
                    prefKeySuff,
                    Crm.getTypeCrmFromSet(context),
                    GoogleHelper.getEmailAccount().toLowerCase().replaceAll("\\W", "_"));
        } catch (Exception e) {
            // If this block throws, the strings written below can stay empty;
            // anazonTransferPurchaseFile then discards the pending data instead of uploading it.
            Log.e(LOG_TAG, "saveBoughtToShPref crFilePurchase E: " + e.getMessage());
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", 0).edit();
        editor.putString("purchase_file_data", contentPurchaseFile);
        editor.putString("purchase_file_name", shortNamePurchaseFile);
        if (isCorpPricePage) {
            editor.putString("recognizeCorpBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), encryptedStr);
            // onSuccess adds the corp action 'O' only when this flag reads 1, so a corp purchase
            // saved here is not written to the dataset while the flag stays 0.
            editor.putInt("recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 0);
        } else {
            editor.putString("recognizeBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), encryptedStr);
        }
        // commit() writes synchronously, so a read right after this sees the new values.
        editor.commit();
    }

    /**
     * Returns the total saved by setTotalCount for billing type "1"; -1 for other billing types,
     * when nothing is saved, or when reading throws.
     */
    public static int getLastTotalCountForBilling_1() {
        int result = -1;
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            try {
                result = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("pref_lst_tt", -1);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Returns the used count saved by setUsedCount, under the same rules as
     * getLastTotalCountForBilling_1.
     */
    public static int getLastUsedCountForBilling_1() {
        int result = -1;
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            try {
                result = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("pref_lst_us", -1);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Writes the pending purchase content to a file in the app directory and uploads it to the
     * purchase sub-folder. The pending preferences are cleared only when UploadAmazonListener sees
     * COMPLETED, so a failed upload is tried again on a later read pass.
     */
    public void anazonTransferPurchaseFile() {
        Log.d(LOG_TAG, "anazonTransferPurchaseFile");
        String shortFileName = context.getSharedPreferences("Prefs", 0).getString("purchase_file_name", "");
        String contentFile = context.getSharedPreferences("Prefs", 0).getString("purchase_file_data", "");
        File file;
        // A name without content, or content without a name, cannot be uploaded, so the partial
        // data is dropped.
        if (TextUtils.isEmpty(shortFileName) || TextUtils.isEmpty(contentFile)) {
            Log.e(LOG_TAG, "anazonTransferPurchaseFile shortFileName: " + shortFileName + "; purchaseData: " + contentFile);
            clearShPrefPurchaseFile();
            return;
        }
        String directPath = Utils.createDirectoriesIfNeeded();
        String fileName = directPath + "/" + shortFileName;
        try {
            file = new File(fileName);
            // The writer below appends, so an old file with the same name is deleted first to keep
            // the content from being written twice.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            FileWriter fw = new FileWriter(file, true);
            fw.write(contentFile);
            fw.flush();
            fw.close();
        } catch (IOException e) {
            // The pending preferences are left as they are, so the next read pass tries again.
            Log.e(LOG_TAG, "anazonTransferPurchaseFile cr file E: " + e.getMessage());
            return;
        }

        // doTransfer takes the destination sub-folder and the absolute file path in one
        // space-separated string.
        String filesParam = String.format("%s %s", Constants.BUCKET_SUB_DIR_PURCHASE, file.getAbsolutePath());
        try {
            Log.d(LOG_TAG, "file transfer: " + filesParam);
            if (uploadAmazonListener == null) {
                uploadAmazonListener = new UploadAmazonListener();
            }
            // The upload runs asynchronously; this method returns before it finishes, and the
            // listener handles the outcome.
            GoogleHelper.getInstance().doTransfer(filesParam, uploadAmazonListener, null);
            Log.sendLogsToAmazon(BaseBusinessCardReaderApplication.getAppContext(), "p");
            Log.d(LOG_TAG, "startAmazonTransfer beg succ!");
        } catch (Exception e) {
            Log.e(LOG_TAG, "startAmazonTransfer E: " + e.getMessage());
        }
    }

    /**
     * Only COMPLETED has an effect: it clears the pending purchase data and deletes the local
     * file. Errors and other states are only logged, so the data stays pending.
     */
    private class UploadAmazonListener implements TransferListener {
        @Override
        public void onError(final int id, final Exception e) {
            Log.e(LOG_TAG, "Error during upload purchase: " + id + "; E: " + e.getMessage());
        }

        @Override
        public void onProgressChanged(int id, long current, long total) {
            Log.d(LOG_TAG, "onProgressChanged upload bytes current: " + current + "; total: " + total);
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            Log.d(LOG_TAG, String.format("onStateChanged purchase %s", newState));
            switch (newState) {
                case COMPLETED:
                    // The name is read before clearShPrefPurchaseFile empties it, because it is
                    // needed to find the local file.
                    String shortFileName = context.getSharedPreferences("Prefs", 0).getString("purchase_file_name", "");
                    clearShPrefPurchaseFile();
                    try {
                        File file;
                        if (TextUtils.isEmpty(shortFileName)) {
                            Log.e(LOG_TAG, "anazonTransferPurchaseFile res=SUCC but shortFileName: " + shortFileName);
                            return;
                        }
                        String directPath = Utils.createDirectoriesIfNeeded();
                        String fileName = directPath + "/" + shortFileName;
                        file = new File(fileName);
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "anazonTransferPurchaseFile res=SUCC E: " + e.getMessage());
                    }
                    break;
            }
        }
    }

    /**
     * Decrypts the personal buy count stored for the current account and returns 0 when none is
     * stored. If reading or decrypting throws, the stored value is overwritten through
     * clearDataOnBuy(false) and 0 is returned.
     */
    public static int getBuyCount() {
        String encrStrBoughtCount;
        int buyedCount = 0;
        try {
            SharedPreferences prefs = context.getSharedPreferences("Prefs", 0);
            encrStrBoughtCount = prefs.getString("recognizeBuyCount" + GoogleHelper.getEmailAccount().toLowerCase(), "");
            if (TextUtils.isEmpty(encrStrBoughtCount)) {
                return 0;
            }
            // A nonzero value means purchased credits not yet written to the dataset; onSuccess
            // turns them into action 'B'.
            buyedCount = Utils.getDecrStrBought(encrStrBoughtCount);
        } catch (Exception e) {
            clearDataOnBuy(false);
            Log.e(LOG_TAG, "getBuyCount E: " + e.getMessage());
        }
        if (buyedCount != 0) {
            Log.d(LOG_TAG, "getBuyCount: " + buyedCount);
        }
        return buyedCount;
    }

    /**
     * Same as getBuyCount, for the corp purchase key; a failure clears it through
     * clearDataOnBuy(true).
     */
    public static int getBuyCorpCount() {
        String encrStrBoughtCount;
        int buyedCount = 0;
        try {
            SharedPreferences prefs = context.getSharedPreferences("Prefs", 0);
            encrStrBoughtCount = prefs.getString("recognizeCorpBuyCount" + GoogleHelper.getEmailAccount().toLowerCase(), "");
            if (TextUtils.isEmpty(encrStrBoughtCount)) {
                return 0;
            }
            buyedCount = Utils.getDecrStrBought(encrStrBoughtCount);
        } catch (Exception e) {
            clearDataOnBuy(true);
            Log.e(LOG_TAG, "getBuyCorpCount E: " + e.getMessage());
        }
        if (buyedCount != 0) {
            Log.i(LOG_TAG, "getBuyCorpCount: " + buyedCount);
        }
        return buyedCount;
    }

    /**
     * Rather than removing the key, overwrites the account's buy count with Utils.randomEncrypt
     * output; onSuccess calls this after a write pass has added the purchase to the dataset.
     */
    public static void clearDataOnBuy(boolean isCorp) {
        Log.d(LOG_TAG, "clearDataOnBuy");
        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", 0).edit();
        if (isCorp) {
            editor.putString("recognizeCorpBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), Utils.randomEncrypt(22));
        } else {
            editor.putString("recognizeBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), Utils.randomEncrypt(22));
        }
        editor.commit();
    }

    /**
     * getChangeCount and clearDataOnChangeCount read and reset the pending change kept in
     * countChangeDifference.
     */
    private int getChangeCount() {
        return countChangeDifference;
    }

    private void clearDataOnChangeCount() {
        countChangeDifference = 0;
    }

    /**
     * Billing type "1" returns the synced value as it is. Other types return -1 while it is
     * unknown, and otherwise add recognitions not yet synced, e.g. synced 7 plus 2 pending gives
     * 9.
     */
    public long getUsedCount() {
        long result;
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            result = Billing.usedCount;
        } else {
            if (Billing.usedCount < 0) {
                return -1L;
            }
            result = Billing.usedCount + getIncRcgnFromShPref();
        }
        return result;
    }

    /**
     * Billing type "1" returns the synced total plus extrCredit. Other types return -1 while the
     * total is unknown, and otherwise add the unsynced personal purchases and pending change, e.g.
     * 10 + 0 + 1 = 11; corp purchases are not added here.
     */
    public long getTotalCount() {
        long result;
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            result = Billing.totalCount + Billing.extrCredit;
        } else {
            if (Billing.totalCount == -1) {
                return Billing.totalCount;
            }
            result = Billing.totalCount + getBuyCount() + getChangeCount();
        }
        return result;
    }

    /**
     * Zeroes the counters kept on the device before Cognito sync was used, after a first-launch
     * write ('F') has moved them into the dataset.
     */
    private void clearDataOnShPref() {
        Log.d(LOG_TAG, "clearDataOnShPref");
        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", 0).edit();
        // A key is written only if it already exists, because onSuccess treats the presence of
        // "recognizeIterationTotal" as marking an older user; creating it here would change that
        // decision for a new user.
        if (context.getSharedPreferences("Prefs", 0).contains("recognizeIterationTotal")) {
            editor.putLong("recognizeIterationTotal", 0L);
        }
        if (context.getSharedPreferences("Prefs", 0).contains("recognizeIterationCount")) {
            editor.putLong("recognizeIterationCount", 0L);
        }
        editor.commit();
    }

    private void clearShPrefPurchaseFile() {
        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", 0).edit();
        editor.putString("purchase_file_data", "");
        editor.putString("purchase_file_name", "");
        editor.commit();
    }

    /**
     * Returns false and starts nothing while a sync is running. Otherwise it stores the context
     * and listener and starts a read pass; the outcome arrives later through the listener.
     */
    public boolean sync(Context cntxt, GetResultSyncListener listener) {
        if (inProcceed) {
            return false;
        }
        ctx = cntxt;
        getResultSyncListener = listener;
        doSync("1S");
        return true;
    }

    /**
     * Also used for retries, conflict and merge reruns, and the write pass, so every pass marks a
     * sync as running and records its task string for the callbacks.
     */
    public void doSync(final String task) {
        Log.d(LOG_TAG, "doSync op: " + task);
        inProcceed = true;
        lastSyncOp = task;
        if (syncCallback == null) {
            syncCallback = new SyncCallBack();
        }
        GoogleHelper.getInstance().doSync(task, syncCallback, ghCallbackListener);
    }




    /**
     * Receives the results of every dataset sync pass. Each branch ends either in viewResult,
     * which releases inProcceed, or in another doSync call.
     */
    private class SyncCallBack implements Dataset.SyncCallback {

        /**
         * Reads the remote counts. For a read pass with pending local changes it starts a write
         * pass and returns; otherwise it clears what a write pass has stored and publishes the
         * counts on the UI thread.
         */
        @Override
        public void onSuccess(Dataset dataset, List<Record> list) {
            Log.d(LOG_TAG, "Synch onSuccess " + lastSyncOp);

            failedSyncAtempt = 0;
            int count, used;
            String data, action = "";

            // Any value other than "1", null included, becomes billing type "0".
            String billing = dataset.get("type_billing");
            Log.d(LOG_TAG, "Synch onSuccess billing = " + billing);
            if (!"1".equalsIgnoreCase(billing)) {
                billing = "0";
            }
            if (!billing.equalsIgnoreCase(CrmData.getBillingType())) {
                CrmData.setBillingType(billing);
            }

            // A "total" that is present but unparseable falls back to the last known total, or 0
            // when that is unknown, and forces a write pass; "used" is handled the same way below.
            if (!TextUtils.isEmpty(data = dataset.get("total")) ) {
                count = 0;
                try {
                    count = Integer.parseInt(data);
                    Log.d(LOG_TAG, "Synch onSuccess count = " + count);
                }
                catch (Exception e) {
                    Log.e(LOG_TAG, "Synch onSuccess error unkn data count = " + data);
                    if (totalCount >= 0) {
                        count = totalCount;
                    }
                    isNeedChangeCount = true;
                }

                if (!TextUtils.isEmpty(data = dataset.get("used"))) {
                    used = 0;
                    try {
                        used = Integer.parseInt(data);
                        Log.d(LOG_TAG, "Synch onSuccess used = " + used);
                    }
                    catch (Exception e) {
                        Log.e(LOG_TAG, "Synch onSuccess error unkn data used = " + data);
                        if (usedCount >= 0) {
                            used = usedCount;
                        }
                        isNeedChangeCount = true;
                    }
                } else {
                    // A missing "used" alongside a valid total keeps the last known used count, or
                    // 0, and forces a write pass.
                    if (usedCount >= 0) {
                        used = usedCount;
                    } else {
                        used = 0;
                    }
                    isNeedChangeCount = true;
                }
            } else {
                // An empty "total" means the dataset has never been written. There are three
                // starting points: counters migrated from the device, 10 free credits for a new
                // user, or 31 total with 31 used, i.e. no credits left.
                Log.d(LOG_TAG, "Synch onSuccess first launch");
                if (context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).contains("recognizeIterationTotal")) {
                    Log.i(LOG_TAG, "Synch onSuccess old user without cognito");
                    // Migrate counters kept locally before Cognito sync was used
                    count = (int) context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getLong("recognizeIterationTotal", 0L);
                    // Action 'F' is set below so that clearDataOnShPref zeroes these counters once
                    // the write pass succeeds.
                    used = (int) context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getLong("recognizeIterationCount", 0L);
                    GoogleHelper.getInstance().tmpTypeUser = "active";
                } else {
                    // The user-type string set here is stored on the GoogleHelper instance for its
                    // own use.
                    if (GoogleHelper.getInstance().isNewUser) {
                        Log.d(LOG_TAG, "Synch onSuccess new user (present free recgn)");
                        GoogleHelper.getInstance().tmpTypeUser = "new";
                        count = 10;
                        used = 0;
                    } else {
                        Log.d(LOG_TAG, "Synch onSuccess ch acc to sync");
                        count = 31;
                        used = 31;
                    }
                }
                isNeedChangeCount = true;
                action = "F";
            }

            // Action flags: B buy, O corp buy, C count change, R recognitions, F first launch
            String taskLastSync = lastSyncOp.substring(0, 1);
            // Phase '1' is the read pass: it gathers pending local data into action letters and,
            // if there is any, writes the adjusted counts in a phase '2' pass.
            if (taskLastSync.equalsIgnoreCase("1")) {

                // Every read pass retries a purchase-file upload that has not completed.
                if (!TextUtils.isEmpty(context.getSharedPreferences("Prefs", 0).getString("purchase_file_name", ""))) {
                    anazonTransferPurchaseFile();
                }
                // The purchase amounts and the dataset's "total_buy" value (0 when missing or
                // invalid) are left on the GoogleHelper instance for the write it prepares.
                GoogleHelper.getInstance().tmpBuyCount = getBuyCount();
                if (GoogleHelper.getInstance().tmpBuyCount > 0) {
                    String param = dataset.get("total_buy");
                    Log.d(LOG_TAG, "Synch onSuccess  tmpBuyCount " + GoogleHelper.getInstance().tmpBuyCount);
                    if (TextUtils.isEmpty(param)) {
                        GoogleHelper.getInstance().tmpAllBuyCount = 0;
                    } else {
                        try {
                            GoogleHelper.getInstance().tmpAllBuyCount = Integer.parseInt(param);
                        } catch (Exception e) {
                            GoogleHelper.getInstance().tmpAllBuyCount = 0;
                            Log.e(LOG_TAG, "Synch onSuccess PREF_DS_TOTAL_BUY: " + param);
                        }
                    }
                    action += "B";
                }
                // Corp purchases join the write only once their done flag reads 1.
                if (getBuyCorpCount() > 0 && Crm.getIntPrefsByKey(context, "recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase()) == 1) {
                    GoogleHelper.getInstance().tmpBuyCorpCount = getBuyCorpCount();
                    if (GoogleHelper.getInstance().tmpBuyCorpCount > 0) {
                        String param = dataset.get("total_buy_corp");
                        Log.d(LOG_TAG, "Synch onSuccess  tmpBuyCorpCount " + GoogleHelper.getInstance().tmpBuyCorpCount);
                        if (TextUtils.isEmpty(param)) {
                            GoogleHelper.getInstance().tmpAllBuyCorpCount = 0;
                        } else {
                            try {
                                GoogleHelper.getInstance().tmpAllBuyCorpCount = Integer.parseInt(param);
                            } catch (Exception e) {
                                GoogleHelper.getInstance().tmpAllBuyCorpCount = 0;
                                Log.e(LOG_TAG, "Synch onSuccess PREF_DS_TOTAL_BUY_CORP: " + param);
                            }
                        }
                        action += "O";
                    }
                }
                int count2 = getChangeCount();
                if (count2 != 0) {
                    action += "C";
                }
                int usedCount2 = getIncRcgnFromShPref();
                if (usedCount2 > 0) {
                    action += "R";
                }
                // Fixes missing or invalid remote counts even when nothing is pending, by writing
                // the counts this pass worked out.
                if (isNeedChangeCount && TextUtils.isEmpty(action)) {
                    action = "C";
                }
                // Worked example: count 10, used 4 and action "BR" with 25 bought and 2 unsynced
                // recognitions gives tmpCount 35 and tmpCountUsed 6. Letters 'O' and 'F', and 'C'
                // with a zero change, leave the numbers as they are.
                int tmpCount = count;
                int tmpCountUsed = used;
                if (!TextUtils.isEmpty(action)) {
                    char[] actions = action.toCharArray();
                    for (char oper : actions) {
                        switch(oper) {
                            case 'B':
                                tmpCount += GoogleHelper.getInstance().tmpBuyCount;
                                break;
                            case 'C':
                                tmpCount += count2;
                                break;
                            case 'R':
                                tmpCountUsed += usedCount2;
                                break;
                        }
                    }
                }
                // The counts are not published here; the write pass reads the dataset back and
                // publishes what it finds.
                if (!TextUtils.isEmpty(action)) {
                    GoogleHelper.getInstance().prepareChCountRecgn(tmpCount, tmpCountUsed);
                    launchNextTask("2" + action);
                    return;
                }
            }

            // After a successful write, each local source now counted in the dataset is cleared so
            // it is not added a second time. Clearing only at this point means a failed write
            // leaves the data for the next sync.
            if ("2".equalsIgnoreCase(taskLastSync)) {
                char[] actions = lastSyncOp.substring(1, lastSyncOp.length()).toCharArray();
                for (char oper : actions) {
                    switch(oper) {
                        case 'O':
                            clearDataOnBuy(true);
                            break;
                        case 'B':
                            clearDataOnBuy(false);
                            break;
                        case 'C':
                            clearDataOnChangeCount();
                            break;
                        case 'R':
                            zeroIncRcgnToShPref();
                            break;
                        case 'F':
                            clearDataOnShPref();
                            break;
                    }
                }
            }

            // A write pass, or a read pass with nothing pending, ends here: the counts from this
            // dataset become the static values and the sync is reported as OK.
            final int cnt = count;
            final int usd = used;
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Billing.totalCount = cnt;
                    Billing.usedCount = usd;
                    GlobalVariables.lastTimeSyncSucc = Calendar.getInstance().getTimeInMillis();
                    viewResult("succ", GoogleHelper.statusOperation.OK);
                }
            });
        }

        /**
         * Retries the same task on the UI thread. The second consecutive failure resets the token
         * expiration before retrying, and the fourth gives up and reports "attempts = 3", having
         * retried three times.
         */
        @Override
        public void onFailure(DataStorageException e) {
            Log.e(LOG_TAG, "Synch onFailure: " + e.getMessage());
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    failedSyncAtempt++;
                    if (failedSyncAtempt == 2) {
                        GoogleHelper.getInstance().setExpirationToken(0L);
                    }
                    if (failedSyncAtempt > 3) {
                        viewResult(String.format("Failure (attempts = %d)", failedSyncAtempt - 1), GoogleHelper.statusOperation.ERROR);
                    } else {
                        doSync(lastSyncOp);
                    }
                }
            });
        }

        /**
         * Every conflict is resolved in favour of the remote record, and then the same task is run
         * again so its decisions rest on the resolved data.
         */
        @Override
        public boolean onConflict(final Dataset dataset, final List<SyncConflict> list) {
            Log.e(LOG_TAG, "Synch onConflict");
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each conflicting record is resolved in favour of the remote copy.
                    List<Record> resolved = new ArrayList<Record>();
                    for (SyncConflict sc : list) {
                        Log.d(LOG_TAG, String.format("remote: %s; local: %s", sc.getRemoteRecord(), sc.getLocalRecord()));
                        resolved.add(sc.resolveWithRemoteRecord());
                    }
                    dataset.resolve(resolved);
                    launchNextTask(lastSyncOp);
                }
            });
            return true;
        }

        /**
         * A deleted dataset ends the sync with an error, and viewResult releases inProcceed.
         */
        @Override
        public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
            Log.e(LOG_TAG, "Synch onDatasetDeleted");
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    viewResult("DatasetDeleted", GoogleHelper.statusOperation.ERROR);
                }
            });
            return true;
        }

        /**
         * Copies the records of each dataset merged into this identity into the dataset named by
         * the CRM type, deletes the merged dataset and syncs the deletion, then reruns the last
         * task. The rerun happens once for each merged dataset, and failures along this path are
         * only logged.
         */
        @Override
        public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
            Log.e(LOG_TAG, "onDatasetsMerged");

            CognitoSyncManager syncClient = AmazonUtil.getSyncManag(context);

            ourDataset = syncClient.openOrCreateDataset(Crm.getTypeCrmFromSet(context));
            for ( final String name : datasetNames ) {
                Log.e(LOG_TAG, "Merge syncing merged: " +  name);
                Dataset mergedDataset = syncClient.openOrCreateDataset(name);
                mergedDataset.synchronize(new Dataset.SyncCallback() {
                    @Override
                    public void onSuccess(final Dataset dataset, List<Record> list) {
                        Log.e(LOG_TAG, "Merge joining records");
                        // Records from the merged dataset are written into this identity's own
                        // dataset before the merged one is deleted.
                        ourDataset.putAll(dataset.getAll());

                        Log.e(LOG_TAG, "Merge deleting merged: " + name);
                        dataset.delete();
                        Dataset.SyncCallback callback = new Dataset.SyncCallback() {
                            @Override
                            public void onSuccess(Dataset dataset, List<Record> list) {
                                Log.e(LOG_TAG, "Merged dataset deleted");
                                // The last task is rerun only after the deletion has been synced.
                                launchNextTask(lastSyncOp);
                            }

                            @Override
                            public boolean onConflict(Dataset dataset, List<SyncConflict> list) {
                                Log.e(LOG_TAG, "Merge Unhandled onConflict 1");
                                return false;
                            }

                            @Override
                            public boolean onDatasetDeleted(Dataset dataset, String s) {
                                Log.e(LOG_TAG, "Merge Unhandled onDatasetDeleted 1");
                                return false;
                            }

                            @Override
                            public boolean onDatasetsMerged(Dataset dataset, List<String> list) {
                                Log.e(LOG_TAG, "Merge Unhandled onDatasetMerged 1");
                                return false;
                            }

                            @Override
                            public void onFailure(DataStorageException e) {
                                e.printStackTrace();
                                Log.e(LOG_TAG, "Merge Exception 1");
                            }
                        };
                        dataset.synchronize(callback);
                    }

                    @Override
                    public boolean onConflict(Dataset dataset, List<SyncConflict> list) {
                        Log.e(LOG_TAG, "Merge Unhandled onConflict");
                         return false;
                    }

                    @Override
                    public boolean onDatasetDeleted(Dataset dataset, String s) {
                        Log.e(LOG_TAG, "Merge Unhandled onDatasetDeleted");
                        return false;
                    }

                    @Override
                    public boolean onDatasetsMerged(Dataset dataset, List<String> list) {
                        Log.e(LOG_TAG, "Merge Unhandled onDatasetMerged");
                        return false;
                    }

                    @Override
                    public void onFailure(DataStorageException e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, "Merge Exception");
                    }
                });
            }
            return true;
        }
    }

    /**
     * Runs doSync on ctx's UI thread; ctx must be an Activity.
     */
    private void launchNextTask(final String ts) {
        Log.d(LOG_TAG, "launchNextTask task: " + ts);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doSync(ts);
            }
        });
    }

    /**
     * Returns true in debug mode, when credits remain, or when the counts are unknown. Otherwise
     * it shows a dialog offering a plan purchase and, in some cases, one extra recognition, and
     * returns false.
     */
    public boolean isCanRecognize(final Context activity) {
        String msg;
        if (Utils.isDebugMode(activity)) {
            return true;
        }
        long count = getTotalCount();
        long used = getUsedCount();
        // Having credit clears any extra credit granted earlier, so it applies only until the next
        // successful check.
        if (used < count) {
            extrCredit = 0;
            return true;
        }
        // Unknown counts (-1) do not block recognition.
        if (count < 0) {
            return true;
        }
        Log.d(LOG_TAG, String.format("isCR (%d) = (%d)", getUsedCount(), count));
        // Totals of 15 or less offer the extra-recognition button, except when the total is 0,
        // where only buying and cancelling are offered.
        if (count <= 15) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(context.getString(R.string.app_name));
            String second_part;
            // A total of exactly 15 gets the last-recognition wording; other small totals get the
            // one-recognition wording.
            if (count == 15) {
                msg = String.format(context.getString(R.string.billing_add_last_recognition_msg),
                        10, 15);
                second_part = context.getString(R.string.billing_add_last_recognition_btn);
            } else {
                msg = String.format(context.getString(R.string.billing_add_one_recognition_msg),
                        10);
                second_part = context.getString(R.string.billing_add_one_recognition_btn);
                if (count == 0) {
                    msg = context.getResources().getString(R.string.billing_next_bye_credits_used_msg);
                    second_part = "";
                }
            }
            alert.setMessage(msg);
            alert.setPositiveButton(context.getString(R.string.billing_buy_plan_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(activity,
                            BillingActivity.class);
                    activity.startActivity(intent);
                }
            });
            if (!TextUtils.isEmpty(second_part)) {
                // Worked example: total 10, used 10. Pressing the button adds 1 to the pending
                // change, so other billing types see a total of 11, and sets extrCredit to 10 - 10
                // + 1 = 1, so billing type "1" also sees 11. The next check passes because 10 <
                // 11.
                alert.setNeutralButton(second_part, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The pending change is written to the dataset as action 'C' on the next
                        // read pass.
                        Billing.this.countChangeDifference++;
                        GlobalVariables.lastTimeSyncSucc = 0;
                        try {
                            Toast.makeText(activity, activity.getString(R.string.add_one_recogn), Toast.LENGTH_SHORT).show();
                            Billing.extrCredit = (int) (used - count) + 1;
                        } catch (Exception ex) {
                            Log.e(LOG_TAG, "isCanRecognize E: " + ex.getMessage());
                        }
                    }
                });
            }
            alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alert.show();
        } else if (count > 15) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(context.getString(R.string.app_name));
            msg = String.format(context.getResources().getString(R.string.billing_recognition_credits_used_msg),
                    10, Billing.usedCount);
            if (getTotalCount() > 30) {
                msg = context.getResources().getString(R.string.billing_next_bye_credits_used_msg);
            }
            alert.setMessage(msg);
            alert.setPositiveButton(context.getString(R.string.billing_buy_plan_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(activity,
                            BillingActivity.class);
                    activity.startActivity(intent);
                }
            });
            alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alert.show();
        }
        return false;
    }


    /**
     * Adds one recognition to the account-keyed counter and first folds the global counter into
     * it, then zeroes the global counter, e.g. global 2 and account 3 become account 6 and global
     * 0.
     */
    private void saveIncRcgnToShPref() {
        int currentBuyCountEmailVersion = 0;

        int addedTotal = context.getSharedPreferences("Prefs", 0).getInt("recognizeIterationAdd", 0);
        currentBuyCountEmailVersion = context.getSharedPreferences("Prefs", 0).getInt(
                "recognizeIterationAdd" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 0);
        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", 0).edit();
        addedTotal += currentBuyCountEmailVersion + 1;
        editor.putInt("recognizeIterationAdd" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), addedTotal);

        if (addedTotal != 0) {
            editor.putInt("recognizeIterationAdd", 0);
        }
        editor.commit();
    }

    /**
     * Called after a write pass has added these recognitions to the dataset ('R').
     */
    private void zeroIncRcgnToShPref() {
        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", 0).edit();
        editor.putInt("recognizeIterationAdd", 0);
        editor.putInt("recognizeIterationAdd" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 0);
        editor.commit();
    }

    /**
     * Recognitions made on the device and not yet synced: the global counter plus the one for the
     * current account.
     */
    private int getIncRcgnFromShPref() {
        int addedTotal = context.getSharedPreferences("Prefs", 0).getInt("recognizeIterationAdd", 0);
        addedTotal += context.getSharedPreferences("Prefs", 0).getInt(
                "recognizeIterationAdd" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 0);
        return addedTotal;
    }

    /**
     * Call once per recognition; the count is added to the used total in getUsedCount and written
     * to the dataset on the next read pass.
     */
    public void increaseRecognizeIterration() {
        saveIncRcgnToShPref();
    }

    /**
     * Returns false when the rate dialog is shown, so the caller can wait for it, and true
     * otherwise.
     */
    public boolean chechRateRecognizeIterration(final Activity activity) {
        int cnt = Crm.getIntPrefsByKey(activity, "countsuccsaved");
        // The prompt appears when exactly 3 cards have been saved, or with ask-later set at 13, 23
        // and so on.
        if (cnt == 3
                || (rateLatter && cnt % 10 == 3)) {
            try {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(context.getString(R.string.billing_rate_title));
                alert.setMessage(context.getString(R.string.billing_rate_msg));
                alert.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(LOG_TAG, "Rate Business Card - Yes");
                        Utils.RateApp(activity, "");
                        rateLatter = false;
                        Save();
                        rate_it_statistic(activity, "Yes Rate It");
                        dialog.cancel();
                    }
                });

                alert.setNeutralButton(context.getString(R.string.ask_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(LOG_TAG, "Rate Business Card - Ask later");
                        rateLatter = true;
                        Save();
                        rate_it_statistic(activity, "Ask Later Rate It");
                        dialog.cancel();
                    }
                });

                alert.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(LOG_TAG, "Rate Business Card - No");
                        rateLatter = false;
                        Save();
                        rate_it_statistic(activity, "No Rate It");
                        dialog.cancel();
                    }
                });
                // Each button calls dialog.cancel(), which also fires this listener, so the
                // activity finishes after any answer as well as after a back press.
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.finish();
                    }
                });
                alert.show();
            } catch (Exception e) {
                Log.e(LOG_TAG, "chechRateRecognizeIterration E:" + e.getMessage());
            }
            // False is returned even when building or showing the dialog threw.
            return false;
        }
        return true;
    }

    /**
     * Needs a ZeroActivity to reach its tracker; any other context throws inside the try, and the
     * event is not sent.
     */
    private void rate_it_statistic( final Context activity, final String label) {
        try {
            Utils.sendStatistic(((ZeroActivity) activity).mTracker, "Rate It Ask", label, null, 1L);
        } catch (Exception ignored) {
        }
    }

    /**
     * load and Save keep rateLatter in step with the "rateLater" preference.
     */
    private void load() {
        rateLatter = context.getSharedPreferences("Prefs", 0).getBoolean("rateLater", false);
    }

    private void Save() {
        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", 0).edit();
        editor.putBoolean("rateLater", rateLatter);
        editor.commit();
    }

    /**
     * Ends every sync: releases inProcceed and passes success or failure to the listener, and a
     * missing listener is caught and logged.
     */
    public void viewResult(String result, GoogleHelper.statusOperation status ) {
        Log.d(LOG_TAG, String.format("viewResult res: %s; status: %s", result, status));
        if (status != GoogleHelper.statusOperation.OK) {
            long lastTimeBillingClick = Crm.getLongPrefsByKey(context, "tm_last_rcgn_click");
            // Errors are shown only if "tm_last_rcgn_click" is less than 10000 ms old, e.g. a
            // click 4 s ago shows the toast, a click 12 s ago does not.
            if (Calendar.getInstance().getTimeInMillis() - 10000L < lastTimeBillingClick) {
                Toast.makeText((Activity) ctx, result, Toast.LENGTH_LONG).show();
            }
        }
        // Cleared before the listener is called so the listener can start a new sync.
        inProcceed = false;
        try {
            getResultSyncListener.isSyncSucc(status == GoogleHelper.statusOperation.OK);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("Return value E: %s", e.getMessage()));
        }
    }
}
