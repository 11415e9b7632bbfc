package com.fenvidex.businesscardreader.abbyy.ocr4;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.fenvidex.businesscardreader.Crm;
import com.fenvidex.businesscardreader.GlobalVariables;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.PreferenceUtils;
import com.fenvidex.businesscardreader.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The ABBYY fallback recognition: the card image goes to the ABBYY Cloud OCR SDK business-card
 * service (processBusinessCard, getTaskStatus, then the result download), whose application and
 * address come from the "part_set1" setting. The XML result (or the error) goes back through
 * the PendingIntent given to start().
 */
public class RecognitionService extends IntentService {
    private static final String LOG_TAG = "RecognitionService";

    public static final String ACTION_RECOGNITION_PROGRESS = "com.fenvidex.businesscardreader.abbyy.ocr4.action.RECOGNITION_PROGRESS";
    public static final String ACTION_STOP_RECOGNITION = "com.fenvidex.businesscardreader.abbyy.ocr4.action.STOP_RECOGNITION";
    public static final String EXTRA_RECOGNITION_PROGRESS = "com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_PROGRESS";
    public static final String EXTRA_RECOGNITION_MESSAGE = "com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_MESSAGE";
    public static final String EXTRA_RECOGNITION_RESULT = "com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_RESULT";
    public static final String EXTRA_THROWABLE_PROXY = "com.fenvidex.businesscardreader.abbyy.ocr4.THROWABLE_PROXY";
    private static final String EXTRA_IMAGE_URI = "com.fenvidex.businesscardreader.abbyy.ocr4.IMAGE_URI";
    private static final String EXTRA_PENDING_RESULT = "com.fenvidex.businesscardreader.abbyy.ocr4.PENDING_RESULT";

    // the public service, when the settings name none
    private static final String DEFAULT_SERVER_URL = "https://cloud.ocrsdk.com";
    private static final long POLL_INTERVAL_MS = 1000L;
    private static final int MAX_POLLS = 120;

    private final AtomicBoolean isStopped = new AtomicBoolean(false);
    private BroadcastReceiver stopReceiver = null;

    public RecognitionService() {
        super(LOG_TAG);
    }

    public static void start(Context context, Uri imageUri, PendingIntent pendingResult) {
        Log.d(LOG_TAG, "start " + imageUri);
        Intent intent = new Intent(context, RecognitionService.class);
        intent.putExtra(EXTRA_IMAGE_URI, imageUri);
        intent.putExtra(EXTRA_PENDING_RESULT, pendingResult);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Log.d(LOG_TAG, "stop");
        context.stopService(new Intent(context, RecognitionService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(LOG_TAG, "STOP_RECOGNITION");
                isStopped.set(true);
            }
        };
        ContextCompat.registerReceiver(this, stopReceiver, new IntentFilter(ACTION_STOP_RECOGNITION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        isStopped.set(true);
        if (stopReceiver != null) {
            unregisterReceiver(stopReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        isStopped.set(false);
        Uri imageUri = intent.getParcelableExtra(EXTRA_IMAGE_URI);
        PendingIntent pendingResult = intent.getParcelableExtra(EXTRA_PENDING_RESULT);

        int resultCode;
        Intent resultData = new Intent();
        try {
            String xml = recognize(imageUri);
            resultCode = Activity.RESULT_OK;
            resultData.putExtra(EXTRA_RECOGNITION_RESULT, xml);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onHandleIntent E: " + e.getMessage());
            resultCode = Activity.RESULT_CANCELED;
            // a plain Exception travels in the Intent whatever the original type was
            resultData.putExtra(EXTRA_THROWABLE_PROXY, new Exception(e.getMessage()));
        }

        if (isStopped.get()) {
            Log.d(LOG_TAG, "onHandleIntent stopped: no result");
            return;
        }
        try {
            pendingResult.send(this, resultCode, resultData);
        } catch (PendingIntent.CanceledException e) {
            Log.e(LOG_TAG, "onHandleIntent send E: " + e.getMessage());
        }
    }

    private String recognize(Uri imageUri) throws Exception {
        JSONObject set = new JSONObject(Crm.getPrefsByKey(this, "part_set1"));
        String appName = set.optString("name", "");
        String appId = set.optString("id", "");
        String appPassword = set.optString("pwd", "");
        String serverUrl = set.optString("url", "");
        if (TextUtils.isEmpty(serverUrl)) {
            serverUrl = DEFAULT_SERVER_URL;
        }
        if (serverUrl.endsWith("/")) {
            serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
        }
        GlobalVariables.lastAbbyApp = appName;
        Log.d(LOG_TAG, "recognize app: " + appName + " server: " + serverUrl);
        String auth = "Basic " + Base64.encodeToString((appId + ":" + appPassword).getBytes("UTF-8"), Base64.NO_WRAP);

        sendProgress(5, getString(R.string.progres_status_prepare));
        byte[] image = readImage(imageUri);

        String languages = PreferenceUtils.getRecognitionLanguages(this,
                getString(R.string.key_recognition_languages_bcr));
        if (TextUtils.isEmpty(languages)) {
            languages = "English";
        }

        sendProgress(10, getString(R.string.dialog_status_uploading));
        String url = String.format("%s/processBusinessCard?language=%s&exportFormat=xml",
                serverUrl, URLEncoder.encode(languages, "UTF-8"));
        Element task = getTask(request(url, auth, image));
        String taskId = task.getAttribute("id");

        int progress = 50;
        sendProgress(progress, getString(R.string.progres_status_recognition));
        String status = task.getAttribute("status");
        int polls = 0;
        while (!"Completed".equals(status)) {
            if ("ProcessingFailed".equals(status) || "Deleted".equals(status) || "NotEnoughCredits".equals(status)) {
                throw new Exception(String.format("ABBYY task %s: %s %s", taskId, status, task.getAttribute("error")));
            }
            if (isStopped.get()) {
                throw new Exception("Recognition stopped");
            }
            if (++polls > MAX_POLLS) {
                throw new Exception("ABBYY task " + taskId + ": no result in time");
            }
            Thread.sleep(POLL_INTERVAL_MS);
            task = getTask(request(String.format("%s/getTaskStatus?taskId=%s",
                    serverUrl, URLEncoder.encode(taskId, "UTF-8")), auth, null));
            status = task.getAttribute("status");
            if (progress < 90) {
                progress += 5;
                sendProgress(progress, getString(R.string.progres_status_recognition));
            }
        }

        // the result address needs no authorisation
        String xml = new String(request(task.getAttribute("resultUrl"), null, null), "UTF-8");
        sendProgress(100, getString(R.string.progres_status_done));
        return xml;
    }

    private byte[] readImage(Uri imageUri) throws Exception {
        InputStream in = getContentResolver().openInputStream(imageUri);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    // GET, or POST of the body when there is one; an HTTP error becomes an Exception with its status
    private byte[] request(String url, String auth, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            if (auth != null) {
                connection.setRequestProperty("Authorization", auth);
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                String error = "";
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    error = new String(readAll(errorStream), "UTF-8");
                    errorStream.close();
                }
                throw new Exception(String.format("HTTP %d %s %s", code, connection.getResponseMessage(), error).trim());
            }
            InputStream in = connection.getInputStream();
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    // <response><task id=".." status=".." resultUrl=".."/></response>
    private Element getTask(byte[] response) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(response));
        NodeList tasks = document.getElementsByTagName("task");
        if (tasks.getLength() == 0) {
            throw new Exception("ABBYY: no task in the response");
        }
        return (Element) tasks.item(0);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private void sendProgress(int percent, String message) {
        Intent intent = new Intent(ACTION_RECOGNITION_PROGRESS);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_RECOGNITION_PROGRESS, percent);
        intent.putExtra(EXTRA_RECOGNITION_MESSAGE, message);
        sendBroadcast(intent);
    }
}
