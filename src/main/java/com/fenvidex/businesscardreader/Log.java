/*
 * Collects app diagnostics. Static logging calls are filtered by the isLog switch and, in some
 * overloads, a numeric level; they echo to logcat and append timestamped lines to one log file per
 * day under FULL_STORAGE_PATH. zipFiles first rewrites a device-info snapshot built by
 * logPhoneInfo, then archives every file in that folder except earlier .zip and .doc archives,
 * pausing file writes through isStopedRecording while it runs. The archive path it returns is
 * uploaded through startUploadS3 and, on the email route, attached to a mail chooser intent.
 * clearOldLogs prunes the folder by age and extension, and all state lives in static fields shared
 * by every caller.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.fenvidex.businesscardreader.billing.Billing;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Log {

    /**
     * Prefix joined to each caller key to form the logcat tag, so key "Log" is logged under
     * LOG_TAG + "Log".
     */
    public static final String LOG_TAG = "B\u0421R->";

    // Storage for log file (sdcard)
    static final String STORAGE_PATH = "/BCR/Logs/";
    /**
     * Computed once when the class is first loaded, from the application context. The trailing
     * slash lets file names be appended directly, as in FULL_STORAGE_PATH + "device_info.txt".
     */
    static final String FULL_STORAGE_PATH = Utils.getFilesRoot(BaseBusinessCardReaderApplication.getAppContext()).getPath() + STORAGE_PATH;
    /**
     * When false, StorageOnSdCard returns at once, so messages reach only logcat and nothing is
     * written to the log folder.
     */
    public static boolean isStorageLogOnSdCard = true;

    //Включить/выключить запись логов по умолчанию.
    public static boolean isLog = true;

    /**
     * Threshold for the leveled overloads: a message passes only when its level is at most this
     * value, so with the default 10 a level-10 call is kept and a level-11 call is dropped.
     */
    public static int curLogLevel = 10;
    /**
     * True only while zipFiles is archiving, and reset in its finally block; during that window
     * StorageOnSdCard discards lines, so the files being zipped are not appended to mid-archive.
     */
    public static boolean isStopedRecording = false;

    /**
     * Leveled debug log: logcat output appears only in debug mode, but the file copy is written
     * whenever the level passes, with "d:" marking the entry type.
     */
    public static void d (String key, String info, int logLevel) {
        if(isLog && logLevel <= curLogLevel){
            if (Utils.isDebugMode(BaseBusinessCardReaderApplication.getAppContext())) {
                android.util.Log.d(LOG_TAG + key, "[" + getTime() + "] " + info);
            }
            StorageOnSdCard("d:" + key, info);
        }
    }

    /**
     * Same as the leveled form but ignores curLogLevel, so only the isLog switch can suppress it.
     */
    public static void d(String key, String info) {
        if(isLog){
            if (Utils.isDebugMode(BaseBusinessCardReaderApplication.getAppContext())) {
                android.util.Log.d(LOG_TAG + key, "[" + getTime() + "] " + info);
            }
            StorageOnSdCard("d:" + key, info);
        }
    }

    /**
     * Unlike d and i, errors always go to logcat, regardless of debug mode, once isLog and the
     * level check pass.
     */
    public static void e (String key, String info, int logLevel){
        if(isLog && logLevel <= curLogLevel){
            android.util.Log.e(LOG_TAG + key, "[" + getTime() + "] " + info);
            StorageOnSdCard("e:" + key, info);
        }
    }


    public static void e (String key, String info){
        if(isLog){
            android.util.Log.e(LOG_TAG + key, "[" + getTime() + "] " + info);
            StorageOnSdCard("e:" + key, info);
        }
    }

    /**
     * Created lazily by startUploadS3 on the first upload and reused for every later transfer.
     */
    private static UploadAmazonListener uploadAmazonListener;

    /**
     * Debug-only variant: outside debug mode nothing is logged at all, not even to the file; the
     * key gains "d_", so the file entry reads "d:d_" + key.
     */
    public static void hd(String key, String info) {
        if (Utils.isDebugMode(BaseBusinessCardReaderApplication.getAppContext())) {
            d("d_" + key, info);
        }
    }

    /**
     * Debug-only error variant; in debug mode the file entry key becomes "e:d_" + key.
     */
    public static void he(String key, String info) {
        if (Utils.isDebugMode(BaseBusinessCardReaderApplication.getAppContext())) {
            e("d_" + key, info);
        }
    }

    public static void i(String key, String info, int logLevel) {
        if(isLog && logLevel <= curLogLevel){
            if (Utils.isDebugMode(BaseBusinessCardReaderApplication.getAppContext())) {
                android.util.Log.i(LOG_TAG + key, "[" + getTime() + "] " + info);
            }
            StorageOnSdCard("i:" + key, info);
        }
    }

    public static void i(String key, String info) {
        if(isLog){
            // The timestamped msg is used only for logcat; the file receives the raw info because
            // StorageOnSdCard adds its own timestamp.
            String msg = "[" + getTime() + "] " + info;
            if (Utils.isDebugMode(BaseBusinessCardReaderApplication.getAppContext())) {
                android.util.Log.i(LOG_TAG + key, msg);
            }
            StorageOnSdCard("i:" + key, info);
        }
    }

    /**
     * Gives the daily file stem in yyyy_MM_dd form; Locale.US keeps the digits and separators the
     * same whatever the device locale, so one day always maps to one file name.
     */
    public static String getDate() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
        return sdf.format(cal.getTime());
    }

    /**
     * A new formatter is built on each call, so no formatter instance is shared between threads.
     */
    public static String getTime() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        return sdf.format(cal.getTime());
    }

    /**
     * Appends one line to today's log file. It does nothing when file logging is off or while
     * zipFiles is archiving.
     */
    public static void StorageOnSdCard(String key, String info) {
        if (!isStorageLogOnSdCard) {
            return;
        }

        if (isStopedRecording) {
            return;
        }

        BaseBusinessCardReaderApplication.getAppContext();
        try {
            String dir_path = FULL_STORAGE_PATH;
            // One file per calendar day: the first write after midnight creates a new
            // yyyy_MM_dd.log beside the previous ones.
            String file_path = dir_path + getDate() + ".log";

            File dir_file = new File(dir_path);
            File file_file = new File(file_path);

            // The folder and file are created on demand, so the first log call after a fresh
            // install or after clearOldLogs still succeeds.
            if (!dir_file.exists()) {
                dir_file.mkdirs();
            }

            if (!file_file.exists()) {
                file_file.createNewFile();
            }

            // Write the string to the file
            FileWriter fw = new FileWriter(file_file, true);
            // Each line has the form "[12:00:00.000] e:Sync->failed", with the type letter and key
            // joined to the text by "->".
            fw.write("[" + getTime() + "] " + key + "->" + info + "\n");
            fw.flush();
            fw.close();
        } catch (IOException ioe) {
            // If writing fails, the lost line and the error message both go to logcat, so the
            // entry is not dropped silently.
            android.util.Log.e(Log.LOG_TAG + "Log", "[" + getTime() + "] " + key + "->" + info);
            android.util.Log.e(Log.LOG_TAG + "Log", "[" + getTime() + "] StorageOnSdCard E2: " + ioe.getMessage());
        }
    }

    /**
     * Builds the archive, uploads it and opens the mail chooser. Nothing happens if zipFiles
     * returns an empty string, which is its failure signal.
     */
    public static void sendLogsByEmail(Context context) {
        // The ".doc" suffix gives a name ending ".zip.doc"; zipFiles filters out .doc names, so
        // this archive is never packed into a later one.
        String fileOut = zipFiles(context, getS3FileName(context, "m") + ".doc", true);
        if (!TextUtils.isEmpty(fileOut)) {
            startUploadS3(fileOut);
            sendMail(fileOut, context);
        }
    }

    public static void sendSuggestionsByEmail (Context context, String to, String subject, String body) {
        sendMail(context, to, subject, body);
    }


    /**
     * Builds "<millis>_<version>_<part>_<crm>_<id>.zip". For example, part "m" with CRM type
     * "multicrm" yields "<millis>_<version>_m_multicrm_<id>.zip", where id is what Utils.subStr
     * returns for the push id with argument 8.
     */
    public static String getS3FileName(Context context, String part) {
        String idKey = Utils.getPushNotifId(context);
        String id = Utils.subStr(idKey, 8, false);
        String crm = Crm.getTypeCrmFromSet(context);

        return String.format("%d_%s_%s_%s_%s.zip",
                Calendar.getInstance().getTimeInMillis(),
                GlobalVariables.version, part, crm, id);
    }

    /**
     * Zips the log folder under a name carrying the caller's part tag and uploads it. An empty zip
     * result is logged as an error and no upload is started.
     */
    public static void sendLogsToAmazon(Context context, String part) {
        d("Log", "sendLogsToAmazon part: " + part);
        String idPoolKey = Crm.getPrefsByKey(context, "part_idpool");
        String crm = Crm.getTypeCrmFromSet(context);

        // forView is true here, so an archiving failure can also show a Toast through the given
        // context.
        String fileOut = zipFiles(context, getS3FileName(context, part), true);
        if (TextUtils.isEmpty(fileOut)) {
            e("Log", "startAmazonTransfer empty zip-file");
            return;
        }
        startUploadS3(fileOut);
    }

    private static void startUploadS3(String fileOut) {
        try {
            // The transfer key is the logs subfolder constant, a space, then the full local
            // archive path, passed unchanged to doTransfer.
            String key = String.format("%s %s", Constants.BUCKET_SUB_DIR_LOGS, fileOut);
            if (uploadAmazonListener == null) {
                uploadAmazonListener = new UploadAmazonListener();
            }
            GoogleHelper.getInstance().doTransfer(key, uploadAmazonListener, null);
            // This only records that doTransfer returned without throwing; progress and errors of
            // the transfer itself arrive later through uploadAmazonListener.
            d("Log", "\u04413 \u0437\u0430\u0432\u0430\u043d\u0442 succ!");
        } catch (Exception e) {
            e("Log", "\u04413 \u0437\u0430\u0432\u0430\u043d\u0442 E: " + e.getMessage());
        }
    }

    /**
     * Returns the full path of the new archive, or an empty string when the folder is missing,
     * holds no eligible files, or archiving fails. forView controls whether failures are also
     * shown as a Toast.
     */
    private static String zipFiles(Context context, String fileOutName, boolean forView) {
        String fileOutZipName = "";

        try {
            // The device snapshot is rewritten first so the archive always holds current device
            // details alongside the daily logs.
            StorageOnSdCardDeviceInfo(context);

            String[] ALLFiles = null;
            String LogPath = FULL_STORAGE_PATH;
            File f = new File(LogPath);
            if (f.isDirectory()) {
                // Earlier archives (.zip and .doc) are skipped so each archive contains only logs
                // and the device snapshot, not copies of older archives.
                ALLFiles = f.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        String lower = name.toLowerCase(Locale.US);
                        return !lower.endsWith(".zip") && !lower.endsWith(".doc");
                    }
                });
                // An empty folder yields an empty string, and callers then skip the upload and the
                // mail.
                if (ALLFiles.length < 1) {
                    return "";
                }
                // f.list returns bare names, so each is prefixed with the folder path before being
                // handed to Archive.
                for (int i = 0; i < ALLFiles.length; i++) {
                    ALLFiles[i] = LogPath + ALLFiles[i];
                }
            }

            if (ALLFiles != null) {
                String zipPath = LogPath + fileOutName;

                File dir_file = new File(LogPath);
                File file_file = new File(zipPath);

                if (!dir_file.exists()) {
                    dir_file.mkdirs();
                }
                // An existing file with the same name is removed first, so the archive is rebuilt
                // rather than mixed with stale content.
                if (file_file.exists()) {
                    file_file.delete();
                }

                Archive archive = null;
                archive = new Archive(ALLFiles, zipPath);
                // File logging is paused from here until the finally block below, so log calls
                // made while archiving reach logcat only.
                isStopedRecording = true;

                try {
                    try {
                        archive.zip();
                        // The path is recorded only after zip() returns normally, so any exception
                        // leaves the result empty.
                        fileOutZipName = zipPath;
                    }
                    catch (IOException ioe) {
                        android.util.Log.e(Log.LOG_TAG + "Log", "[" + getTime() + "] archive.zip E: " + ioe.getMessage());
                        if (forView) {
                            Toast.makeText(context, ioe.getLocalizedMessage() + "\n" + "(" + ioe.getMessage() + ")", Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception e){
                        android.util.Log.e(Log.LOG_TAG + "Log", "[" + getTime() + "] archive.zip E: " + e.getMessage());
                        if (forView) {
                            Toast.makeText(context, e.getLocalizedMessage() + "\n" + "(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.e(Log.LOG_TAG + "Log", "[" + getTime() + "] sendMail E: " + e.getMessage());
                    if (forView) {
                        Toast.makeText(context, e.getLocalizedMessage() + "\n" + "(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }catch (Exception e) {
            android.util.Log.e(Log.LOG_TAG + "Log", "[" + getTime() + "] sendMail E1: " + e.getMessage());
            if (forView) {
                Toast.makeText(context, e.getLocalizedMessage() + "\n" + "(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
            }
        } finally {
            // This finally also runs on the early return for an empty folder, so recording always
            // resumes when zipFiles exits.
            isStopedRecording = false;
        }

        return fileOutZipName;
    }


    /**
     * Opens a mail chooser addressed to the support mailbox with the archive at path attached. The
     * body may be followed by an identity block (account email, shortened push id, CRM type).
     */
    public static void sendMail(String path, Context context) {
        Intent uri = new Intent("android.intent.action.SENDTO", Uri.parse("mailto:"));

        uri.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
        uri.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.log_email_subject));

        boolean isAuto = false;
        String logUserMessage = "";
        String idKey = "";
        String accEmail = "";
        // A failure in either lookup is ignored and leaves the remaining values empty, so the mail
        // can still be composed.
        try{
            idKey = Utils.getPushNotifId(context);
            if (!TextUtils.isEmpty(idKey)) {
                idKey = Utils.subStr(idKey, 8, false);
            }
            accEmail = GoogleHelper.getEmailAccount();
        } catch (Exception e) {

        }

        String msgIdLog = context.getResources().getString(R.string.log_email_message_identy);
        // isAuto is set only by an account email or a push id, so the identity block is appended
        // when at least one of them is known.
        if (!TextUtils.isEmpty(accEmail)) {
            isAuto = true;
            msgIdLog += "BCR account for sync credits : " + accEmail + "\n";
        }
        if (!TextUtils.isEmpty(idKey)) {
            isAuto = true;
            msgIdLog += "ID: " + idKey + "\n";
        }

        // A CRM type is added to the block but does not set isAuto itself; with only a CRM value
        // the block is not appended.
        String crm = Crm.getTypeCrmFromSet(context);
        if (!TextUtils.isEmpty(crm)) {
            msgIdLog += "CRM: " + crm + "\n";
        }


        String emailMessage = context.getResources().getString(R.string.log_email_message);

        // Fills the body template with the idea link. If formatting throws, the unformatted
        // template is sent instead.
        try {
            emailMessage = String.format(emailMessage, context.getResources().getString(R.string.aha_idea_link));
        } catch (Exception e) {

        }

        // The identity block is placed below a run of blank lines so it sits beneath the user's
        // own text.
        if (isAuto) {
            emailMessage = String.format("%s\n\n\n\n\n\n\n\n\n\n\n\n%s", emailMessage, msgIdLog);
        }

        uri.putExtra(android.content.Intent.EXTRA_TEXT, emailMessage);

        String pathNew = "file://" + path;
        uri.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(pathNew));
        context.startActivity(Intent.createChooser(uri, context.getResources().getString(R.string.log_send_email_msg)));
    }


    /**
     * Plain mail without an attachment: the recipient, subject and body are taken from the caller.
     */
    public static void sendMail(Context context, String to, String subject, String body) {
        Intent uri = new Intent("android.intent.action.SENDTO", Uri.parse("mailto:"));

        uri.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
        uri.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        uri.putExtra(android.content.Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(uri, context.getResources().getString(R.string.log_send_email_msg)));
    }



    // Get the exist of log file
    public static Boolean isLogFileExist () {
        // Checks only today's file; logs from earlier days do not count.
        try {
            String file_path = FULL_STORAGE_PATH + getDate() + ".log";

            File file_file = new File(file_path);
            if (file_file.exists()) {
                return true;
            }
        } catch (Exception e) {
            android.util.Log.e(Log.LOG_TAG + "Log", "[" + getTime() + "] StorageOnSdCard E1: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns an empty string if any step of the Wi-Fi lookup throws; otherwise it returns
     * whatever getMacAddress gives.
     */
    private static String getWiFiMac(Context context) {
        String mac = "";
        WifiManager wifiMan;
        WifiInfo wifiInfo;

        try {
            wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wifiMan.getConnectionInfo();
            mac = wifiInfo.getMacAddress();
        } catch (Exception e) {
            e("Log", "getWiFiMac E: " + e.getMessage());
        }
        return mac;
    }

    /**
     * Builds the multi-line device report, one "KEY - value" or "Key: value" entry per line,
     * starting with a newline. Risky sections sit in their own try blocks so one failure does not
     * lose the rest; a failure outside them ends the report early with whatever was collected.
     */
    public static String logPhoneInfo(Context context) {
        StringBuilder builder = new StringBuilder();

        try {
            String versionName = "1.1.171";
            int sdk = Build.VERSION.SDK_INT;

            // If getPackageInfo throws, the outer catch logs it and the report returns empty,
            // because no line has been added yet.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            builder.append("\nBUILD_VERSION" + " - " + versionName);
            builder.append("\nCRM_TYPE" + " - " + Crm.getTypeCrmFromSet(context));
            builder.append("\nOS_NAME" + " - " + System.getProperty("os.name"));
            builder.append("\nOS_VERSION" + " - " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")");
            // This package is looked up separately, so its absence only omits the PLAY_SERVICE_V
            // line.
            try {
                builder.append("\nPLAY_SERVICE_V" + " - " + context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode);
            } catch (Exception e) {
            }
            builder.append("\nSDK" + " - " + Build.VERSION.SDK_INT);
            builder.append("\nRELEASE" + " - " + Build.VERSION.RELEASE);
            builder.append("\nMANUFACTURER" + " - " + Build.MANUFACTURER);
            builder.append("\nDEVICE" + " - " + Build.DEVICE);
            builder.append("\nMODEL" + " - " + Build.MODEL);
            builder.append("\nPRODUCT" + " - " + Build.PRODUCT);
            builder.append("\nBOARD" + " - " + Build.BOARD);
            builder.append("\nBRAND" + " - " + Build.BRAND);
            builder.append("\nDISPLAY" + " - " + Build.DISPLAY);
            builder.append("\nBOOTLOADER" + " - " + Build.BOOTLOADER);
            builder.append("\nUNKNOWN" + " - " + "unknown");
            builder.append("\nHOST" + " - " + Build.HOST);
            builder.append("\nID" + " - " + Build.ID);
            builder.append("\nTAGS" + " - " + Build.TAGS);
            builder.append("\nTYPE" + " - " + Build.TYPE);
            builder.append("\nUSER" + " - " + Build.USER);

            try {
                final Point size = new Point();
                final int width;
                final int height;
                final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // getSize is used from API 13 on; older devices fall back to the Display width and
                // height getters.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    windowManager.getDefaultDisplay().getSize(size);
                    width = size.x;
                    height = size.y;
                } else {
                    Display d = windowManager.getDefaultDisplay();
                    width = d.getWidth();
                    height = d.getHeight();
                }
                builder.append("\nSCREEN_RESOLUTION" + " - " + "width: " + width + " height: " + height);
            } catch (Exception e) {
                e("Log", "logPhoneInfo Can't get SCREEN RESOLUTION E: " + e.getMessage());
            }

            PackageManager packageManager = context.getPackageManager();
            // With no package manager the report stops before the feature flags, CRM and
            // preference details.
            if (packageManager == null) {
                return builder.toString();
            }

            builder.append("\nFEATURE_BLUETOOTH" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
            builder.append("\nFEATURE_CAMERA" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA));
            builder.append("\nFEATURE_CAMERA_AUTOFOCUS" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS));
            builder.append("\nFEATURE_CAMERA_FLASH" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
            builder.append("\nFEATURE_LOCATION" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION));
            builder.append("\nFEATURE_LOCATION_GPS" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS));
            builder.append("\nFEATURE_LOCATION_NETWORK" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK));
            builder.append("\nFEATURE_SENSOR_ACCELEROMETER" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));
            builder.append("\nFEATURE_TELEPHONY" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
            builder.append("\nFEATURE_SENSOR_COMPASS" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS));
            builder.append("\nFEATURE_SENSOR_LIGHT" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT));
            builder.append("\nFEATURE_SENSOR_PROXIMITY" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY));
            // Each SDK check guards feature constants that only exist from that API level, so
            // older devices skip those lines instead of querying them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                try {
                    builder.append("\nFEATURE_CAMERA_FRONT" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
                    builder.append("\nFEATURE_SENSOR_BAROMETER" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER));
                    builder.append("\nFEATURE_SENSOR_GYROSCOPE" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE));

                    builder.append("\nSERIAL" + " - " + Build.SERIAL);
                } catch (Exception e) {
                    e("Log", "logPhoneInfo E: " + e.getMessage());
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                builder.append("\nFEATURE_USB_HOST" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST));
                builder.append("\nFEATURE_USB_ACCESSORY" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY));
            }
            if (Build.VERSION.SDK_INT >= 18) {
                builder.append("\nFEATURE_INPUT_METHODS" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_INPUT_METHODS));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                builder.append("\nFEATURE_DEVICE_ADMIN" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN));
                builder.append("\nFEATURE_SENSOR_STEP_COUNTER" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER));
                builder.append("\nFEATURE_SENSOR_STEP_DETECTOR" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR));
            }
            if (sdk >= Build.VERSION_CODES.KITKAT_WATCH) {
                builder.append("\nFEATURE_SENSOR_HEART_RATE" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE));
            }
            if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                builder.append("\nFEATURE_GAMEPAD" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_GAMEPAD));
                builder.append("\nFEATURE_MANAGED_USERS" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS));
                builder.append("\nFEATURE_SENSOR_AMBIENT_TEMPERATURE" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_AMBIENT_TEMPERATURE));
                builder.append("\nFEATURE_SENSOR_HEART_RATE_ECG" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE_ECG));
                builder.append("\nFEATURE_SENSOR_RELATIVE_HUMIDITY" + " - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_RELATIVE_HUMIDITY));
            }
            builder.append("\nReleaze" + ": " + "1.1.171");
            builder.append("\nBilling" + " - " + CrmData.getBillingType());
            builder.append("\nS3ImgTr" + " - " + Utils.willUploadCardImageS3(context));
            builder.append("\nS3VoiceTr" + " - " + Utils.willUploadVoiceNoteS3(context));
            // Recognition usage is written as used_total, e.g. 3 used of 50 gives "3_50".
            builder.append("\nUsRcgn" + " - " + String.format("%d_%d", Billing.getBillingPtr().getUsedCount(), Billing.getBillingPtr().getTotalCount()));
            builder.append("\nEmail" + " - " + GoogleHelper.getEmailAccount());
            builder.append("\nCorpor" + " - " + Crm.isCorporateUser(context));
            builder.append("\nPrevImg" + " - " + Utils.isShowCardImage(context));
            builder.append("\nLogged" + " - " + CrmData.isLoggedCurrentCrm());
            builder.append("\nCrd" + " - " + Utils.getAbreavituraCredentional(context));
            // Multi-CRM setups list every logged-in profile name on its own "Pro" line; other
            // setups report only the lead-saving flag.
            if ("multicrm".equalsIgnoreCase(Crm.getTypeCrmFromSet(context))) {
                try {
                    String[] names = CrmData.getLoggedNameArray(true);
                    for (String name : names) {
                        builder.append("\nPro - " + name);
                    }
                } catch (Exception e) {
                    e("Log", "logPhoneInfo E54: " + e.getMessage());
                }
            } else {
                builder.append("\nLead" + " - " + Crm.isLeadNeedSave(context));
            }
            SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
            builder.append("\nRateLater" + " - " + prefs.getBoolean("rateLater", false));

            String idKey = Utils.getPushNotifId(context);
            if (!TextUtils.isEmpty(idKey)) {
                builder.append("\nNotif" + ": "  + idKey);
            }
            builder.append("\nSuccCnt" + ": "  + Crm.getIntPrefsByKey(context, "countsuccsaved"));
            builder.append("\nLanguages" + ": "  + PreferenceUtils.getRecognitionLanguages(context, context.getString(R.string.key_recognition_languages_bcr)));
            // The greedy pattern removes everything up to the last word character followed by a
            // colon, so "xx-1:abcd" becomes "abcd".
            builder.append("\nId" + " - " + AmazonUtil.getIdentityId(context).replaceAll("(^.*\\w\\:)",""));
            String clickPrc = Crm.getPrefsByKey(context, "prccl34");
            if (!TextUtils.isEmpty(clickPrc)) {
                builder.append("\nBuyClick" + ": "  + clickPrc);
            }
            if (!CrmData.isMultiMode()) {
                String cfFields = CrmData.getCustomFieldDataField();
                if (!TextUtils.isEmpty(cfFields)) {
                    builder.append("\nCustom Fields" + ": "  + cfFields);
                }
            }
            String refUrl = Crm.getPrefsByKey(context, "inst_res_ref");
            builder.append("\nInst referrer" + ": "  + refUrl);
            String instReceiverErr = Crm.getPrefsByKey(context, "inst_res_excpt");
            if (!TextUtils.isEmpty(instReceiverErr)) {
                builder.append("\nInst receiver E" + ": "  + instReceiverErr);
            }
            builder.append("\n");
        } catch (Exception e) {
            e("Log", "logPhoneInfo E12: " + e.getMessage());
        }
        // The report always goes to logcat, even outside debug mode.
        android.util.Log.d(Log.LOG_TAG + "Log", "Device Info: " + builder.toString());

        return builder.toString();
    }

    /**
     * Writes the snapshot to the default device_info.txt and ignores the returned path.
     */
    public static void StorageOnSdCardDeviceInfo(Context context) {
        storageOnSdCardDeviceInfo(context, "");
    }

    /**
     * The info argument is used as the file name, not as content; an empty value selects
     * device_info.txt. It returns the written path, or an empty string on an I/O failure.
     */
    public static String storageOnSdCardDeviceInfo(Context context, String info) {
        String file_path = "";
        try {
            String filename = "device_info.txt";
            if (!TextUtils.isEmpty(info)) {
                filename = info;
            }
            String dir_path = FULL_STORAGE_PATH;
            file_path = dir_path + filename;

            File dir_file = new File(dir_path);
            File file_file = new File(file_path);

            if (!dir_file.exists()) {
                dir_file.mkdirs();
            }

            if (!file_file.exists()) {
                file_file.createNewFile();
            }

            // Write the string to the file
            FileWriter fw = new FileWriter(file_file, false);
            // The writer was opened with append false, so each call replaces the previous snapshot
            // instead of growing it.
            fw.write(logPhoneInfo(context));
            fw.flush();
            fw.close();
        } catch (IOException ioe) {
            android.util.Log.e(Log.LOG_TAG + "Log", "[" + getTime() + "] StorageOnSdCard E3: " + ioe.getMessage());
            file_path = "";
        }
        return file_path;
    }

    /**
     * Returns the text after the last dot, e.g. "2_x.log" gives "log". A name with no dot returns
     * the whole name, because lastIndexOf gives -1 and the substring starts at 0.
     */
    public static String getFileExt(String fName) {
        return fName.substring(fName.lastIndexOf(".")+1,fName.length());
    }

    /**
     * Deletes files in the log folder older than oldDays whole days, plus every file whose
     * extension is not "log", whatever its age.
     */
    public static void clearOldLogs(int oldDays) {
        try{

            File path = new File(Log.FULL_STORAGE_PATH);

            if(path.isDirectory()){

                Date now = new Date();
                String[] children = path.list();
                if(children == null){
                    return;
                }

                for (int i=0;i<children.length;i++)
                {
                    File fl = new File(path, children[i]);
                    if(fl.exists()){
                        // Age is rounded down to whole days (86400000 ms each): a file last
                        // changed 3.5 days ago counts as 3 and survives with oldDays 3.
                        int days = (int)((now.getTime() - fl.lastModified()) / 86400000L);
                        String ext = getFileExt(children[i]);
                        // Non-.log files such as device_info.txt and earlier .zip or .doc archives
                        // are deleted on every run; zipFiles rewrites the snapshot when it next
                        // builds an archive.
                        if(days > oldDays || !ext.equalsIgnoreCase("log")){
                            if(fl.delete()){
                                d("Log", "clearOldLogs deleted: " + fl.getName());
                            }
                        }
                    }

                }

            }
        } catch (Exception e) {
            e("Log", "clearOldLogs E: " + e.getMessage());
        }

    }


    /**
     * Callback for upload transfers: it only writes errors, byte progress and state changes to the
     * log, so upload activity shows up in the same daily file.
     */
    public static class UploadAmazonListener implements TransferListener {

        @Override
        public void onError(int id, Exception e) {
            e("Log", "Error during upload: " + id + " " + e.getMessage());
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            d("Log", "onProgressChanged upload bytes current: " + bytesCurrent + "; total: " + bytesTotal);
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            // Each new transfer state is logged; a COMPLETED state takes no further action.
            Log.d("Log", String.format("onStateChanged logs %s", newState));
            switch (newState) {
                case COMPLETED:
                    break;
            }
        }
    }
}
