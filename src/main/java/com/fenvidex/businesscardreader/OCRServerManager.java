/*
 * Drives an OCR request across a list of socket servers, trying one "host:port" address after
 * another until a SocketClientTask is launched. startSocketRequest resets the address cursor, and
 * nextSocketRequest walks candidates from getNextIpForRecogn through launchSocketRequest. Each
 * launch gets a new request id. The task reports back through an ISocketLive whose callbacks
 * ignore any id but the current one and use the shared ParaIdTime to time out slow servers. The
 * abort flag stops further launches.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.HashMap;

public class OCRServerManager {
    private final static String TAG = "OCRServerManager";
    Context context;
    String codeSocketRequest = "";
    String paramSocketRequest = "";
    String activeIpRecogn;
    boolean isSocketRequestRunning;
    private int activeRecognId=0;
    HashMap hashMapParams;
    SocketClientTask socketClientTask=null;
    Uri imageUri;
    SocketClientTask.ISocketUserDataResult callBack;
    SocketClientTask.ISocketLive iSocketLive;
    boolean abortedProvccess = false;
    /**
     * Holds the id and timing of the current request; it is read and updated from the task's
     * ISocketLive callbacks.
     */
    private volatile ParaIdTime recognIdTime;


    public OCRServerManager(Context context, HashMap hashMapParams, Uri imageUri, SocketClientTask.ISocketUserDataResult callBack) {
        Log.d(TAG, String.format("create"));
        this.context = context;
        this.hashMapParams = hashMapParams;
        this.imageUri = imageUri;
        this.callBack = callBack;
        this.recognIdTime = new ParaIdTime(-1, -1L);
    }

    public int getActiveRecognId() {
        return activeRecognId;
    }

    public void setAbortedProvccess(boolean abortedProvccess) {
        this.abortedProvccess = abortedProvccess;
    }

    public ParaIdTime getRecognIdTime() {
        return recognIdTime;
    }

    public boolean startSocketRequest () {
        Log.d(TAG, "startSocketRequest ", 3);
        // A second start while a request is running reports success without launching anything.
        if (isSocketRequestRunning)
            return true;
        // An empty active address makes getNextIpForRecogn begin again from the first candidate.
        activeIpRecogn = "";
        Utils.corectListIpAddress(context);
        if (nextSocketRequest()) {
            isSocketRequestRunning = true;
            Log.d(TAG, "startSocketRequest " + isSocketRequestRunning, 3);
            return true;
        }
        return false;

    }
    /**
     * Tries candidates in order until one launches; returns false when aborted or when the
     * candidates run out.
     */
    public boolean nextSocketRequest () {
        if (abortedProvccess)
            return false;
        String newIp = getNextIpForRecogn();
        while (!TextUtils.isEmpty(newIp)) {
            if (launchSocketRequest(newIp))
                return true;

            newIp = getNextIpForRecogn();
        }

        return false;

    }

    private boolean launchSocketRequest (String newIp) {
        Log.d(TAG, "launchSocketRequest newIp - " + newIp, 3);
        if (abortedProvccess)
            return false;
        // Set before the address is checked, so a malformed entry still moves the cursor past
        // itself on the next call.
        activeIpRecogn = newIp;
        int idx = newIp.indexOf(":");
        if (idx == -1)
            return false;
        String adr = newIp.substring(0, idx);
        String psrt = newIp.substring(idx + 1, newIp.length());
        int port = 0;
        try {
            port = Integer.parseInt(psrt);
        }
        catch (Exception e) {
            Log.e(TAG, "launchSocketRequest Error read port - " + psrt);
            return false;
        }
        // Each launch gets a fresh id, and earlier tasks' callbacks then fall out of date.
        activeRecognId++;
        refreshActiveRecognId(activeRecognId);
        Utils.showDebugInfo(context, "Connect to " + adr);
        // These keys overwrite the previous attempt's values in the shared params map.
        hashMapParams.put("adr", adr);
        hashMapParams.put("port", "" + port);
        hashMapParams.put("id", ""+ activeRecognId);
        socketClientTask = new SocketClientTask (context,
                hashMapParams, imageUri, callBack, new SocketClientTask.ISocketLive() {
            @Override
            public void refreshActiveRecognId(int id) {
                // Calls from an earlier, superseded task are ignored.
                if (id != activeRecognId)
                    return;

                recognIdTime.setId(id);
                recognIdTime.setTime();
            }

            @Override
            public boolean checkSocketDelay(int id) {
                // A superseded task is told to stop.
                if (id != activeRecognId)
                    return false;

                long maxDif = recognIdTime.getMaxDif();
                // The limit is in seconds and defaults to 11, so the task is cut off once the
                // longest gap exceeds 11000 ms.
                int availMaxDelay = Utils.strToInt(Crm.getPrefsByKey(context, "avb_recogn_delay"), 11);
                if (maxDif > (availMaxDelay * 1000L)) {
                    Log.d(TAG, String.format("checkSocketDelay need interrupt socket connect id - %d; delay - %d", id, maxDif), 3);
                    socketClientTask.cancel(true);
                    try {
                        // The timeout is reported as result code 0 with an empty response, through
                        // the callback if one was given, otherwise as a broadcast.
                        if (callBack != null)
                            callBack.onResult (id, 0, "", socketClientTask.getConnectDetail());
                        else { //then try send broadcast
                            Log.d(TAG, String.format("checkSocketDelay send cancel intent;"), 3);
                            Intent intent = new Intent("com.fenvidex.businesscardreader.socket_req_result");
                            intent.putExtra("req_resp", "");
                            intent.putExtra("req_code", socketClientTask.code);
                            intent.putExtra("req_code_result", 0);
                            intent.putExtra("req_id", id);
                            if (socketClientTask.getConnectDetail() != null) {
                                intent.putExtra("req_about_self", socketClientTask.getConnectDetail().toString());
                            }
                            context.sendBroadcast(intent);
                        }
                    }
                    catch (Exception e){
                        Log.e(TAG, "checkSocketDelay E: " + e.getMessage());
                    }
                    socketClientTask = null;
                    // Returning false tells the task this request is finished.
                    return false;
                }

                return true;
            }

        });
        socketClientTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;

    }

    /**
     * Returns the candidate after activeIpRecogn, or "" when none is left. In debug mode the
     * first_socket_ip resource comes first. Then come the prefs loc_ip0 to loc_ip4, stopping at
     * the first empty one.
     */
    private  String getNextIpForRecogn () {
        String ip = "";
        Log.d(TAG, "getNextIpForRozp active ip = " + activeIpRecogn, 3);
        boolean next = TextUtils.isEmpty(activeIpRecogn);
        if (Utils.isDebugMode(context)) {
            if (next) {
                ip = context.getString(R.string.first_socket_ip);
                return ip;
            }
            else if (activeIpRecogn.equalsIgnoreCase(context.getString(R.string.first_socket_ip)))
                next = true;
        }
        for (int i =0; i < 5; i++) {
            ip = Crm.getPrefsByKey(context, "loc_ip"+i);
            if (TextUtils.isEmpty(ip))
                return "";
            // Entries are skipped up to and including the active one. If loc_ip1 is active, the
            // search resumes at loc_ip2.
            if (!next) {
                if (ip.equalsIgnoreCase(activeIpRecogn))
                    next = true;
                continue;
            }
            int idx = ip.indexOf(":");
            // An entry without a colon, or with a non-numeric port, is passed over.
            if (idx != -1) {
                ip.substring(0, idx);
                String port = ip.substring(idx + 1, ip.length());
                // only return entries whose port is a valid number
                try {
                    Integer.parseInt(port);
                    return ip;
                }
                catch (Exception e) {
                    Log.e(TAG, "getNextIpForRozp wrong port " + ip);
                }
            }
        }
        return "";
    }

    private void refreshActiveRecognId(int newId) {
        if (newId != activeRecognId)
            return;
        recognIdTime.setId(newId);
        recognIdTime.setTime();
    }
}
