/*
 * Runs one request-and-reply exchange with a server over a TCP socket on a background thread, then
 * reports the outcome either to a callback or as a broadcast. onPreExecute reads the address,
 * port, id, timeout and command code from the parameter map; doInBackground connects, sends an
 * opening message chosen by the code, then reads framed UTF messages in a loop and hands each one
 * to socketMsg. socketMsg replies, updates billing and preference state, broadcasts progress, and
 * decides whether the loop goes on. It reports back to the loop only through the fields resultOk,
 * connectSocket, ourError, ourFatalError and response, which onPostExecute or onCancelled turn
 * into a status code. While the exchange runs, refreshUiId and a ControlSocketConnect thread both
 * call the ISocketLive listener.
 */
package com.fenvidex.businesscardreader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.billing.Billing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

/**
 * The AsyncTask carries no typed params, progress or result; everything the UI thread needs
 * afterwards travels through instance fields written in doInBackground.
 */
public class SocketClientTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "SocketClientTask";
    public static final String BROADCAST_SOCKET_REQ_RESULT = "com.fenvidex.businesscardreader.socket_req_result";
    public static final String BROADCAST_REC_BALANCE1 = "com.fenvidex.businesscardreader.balance_response";

    public static final String REQ_RESP = "req_resp";
    public static final String REQ_CODE = "req_code";
    public static final String REQ_ID = "req_id";
    public static final String REQ_CODE_RESULT = "req_code_result";
    public static final String REQ_ABOUT_SELF = "req_about_self";
    /**
     * These are the status codes sent as REQ_CODE_RESULT or passed to the callback's resultCode.
     * onCancelled, however, passes 100 to the callback and REQ_RES_CANCEL only to the broadcast.
     */
    public static final int REQ_RES_OK = -1;
    public static final int REQ_RES_FATAL_ERROR = 1;
    public static final int REQ_RES_CANCEL = 0;

    /**
     * This is static, so it is shared by every task instance. It holds the last progress percent
     * broadcast: it is reset to 0 when an upload starts, the upload fills 0 to 50,
     * S_FILE_RECIVING_4 nudges it up to 75, and S_PROGRESS keeps it from going backwards.
     */
    public static int LAST_PERCENT_PROCING = 0;


    /**
     * Every message on the wire starts with a three-character code; socketMsg splits off those
     * three characters and treats the rest as the body.
     */
    public static final String S_BCR_AUTORIZE = "brq";             //recogn. Server - authorisation
    public static final String S_ANSWER = "swr";       //Recogn client response - answer to auth.
    public static final String S_BYE = "070";               //Recogn. server - Good Bye!
    public static final String S_BYE_ENCR = "071";          //Recogn. server - encripted message Good Bye!
    public static final String S_RECOGN = "060";            //Rekogn. server resp result of recognition
    public static final String S_WAIT_ON_RECOGN = "080";   //Rekogn. server will notify when recogn complete
    public static final String S_PROGRESS = "040";         //Recogn. server - comunicate percent of progress

    /**
     * The body of an S_ERROR message begins with one of the three-digit S_SUBERROR codes below.
     */
    public static final String S_ERROR = "000";               //All error
    public static final String S_CLIENT_ERROR = "001";        //Client error
    public static final String S_BYE_CONFIRM = "075";         //Recogn Client - confirm that you aware about end of connect


    public static final String S_ANSWER_WRONG = "wwr";        //authorize - NOT Ok
    public static final String S_BCR_ANSWER = "bwr";          //Recog server ans to client

    /**
     * These request codes can arrive as the "code" parameter. After authorization the client sends
     * code plus param, and the server's reply uses the same prefix, which socketMsg handles in one
     * shared case group.
     */
    public static final String S_PUT_PURCHASE = "pup";        //put purchase
    public static final String S_USE_CUPON = "usc";           //use coopon
    public static final String S_TEST_CONNECT = "tec";
    public static final String S_ADD_NEW_USER = "anu";        //add new user
    public static final String S_GET_USER_DATA = "122";       //server send user data
    public static final String S_GET_CORP_KEY = "gck";
    public static final String S_SEEK_CORP_KEY = "sck";

    /**
     * When this is non-null, the outcome goes to it and no result broadcast is sent.
     */
    private ISocketUserDataResult callBack = null;

    /**
     * onPostExecute clears this, which stops ControlSocketConnect from re-arming itself on its
     * next tick.
     */
    public ISocketLive iSocketLive = null;


    //--------------             COMMANS 10 - 19 -----------------------//
    public static final String S_HI = "012";        // server send to Recogn. server - opening connection
    //--------------             COMMANS 30 - 39 -----------------------//
    public static final String S_FILE = "030";      //send size of file and whait  for ressponse S_PROGRESS
    /**
     * The server sends this repeatedly while it receives the uploaded bytes; each one moves the
     * progress bar up by one point.
     */
    public static final String S_FILE_RECIVING_4 = "033";      //when start reciving mean server ready to proces

    //--------------             COMMANS 50 - 59 -----------------------//
    public static final String S_SEND = "050";      //send pictures, and whate server recogn
    /**
     * This prefix is used in both directions: the client sends it in reply to S_HI, and the
     * server's own S_LANGUAGE reply carries key info and triggers the image upload.
     */
    public static final String S_LANGUAGE = "020";  //Thank you for connecting. Next command: selects language
    public static final String S_SEND_SETS = "131";
    public static final String S_GET_SETS = "121";

    //error subCodes -3 numbers - 3 digits;
    public static final String S_SUBERROR_GET_KEY = "009";                        //Error gets the KEY
    public static final String S_SUBERROR_INVALID_KEY = "002";                    //INVALID key or user name
    public static final String S_SUBERROR_SOCKET_SERVER_CRASH = "006";
    public static final String S_SUBERROR_OVER_MAX_IN_LINE = "003";               //Line is over MAX kol user
    public static final String S_SUBERROR_UNKNOWN = "004";                        //Unknown
    public static final String S_SUBERROR_UNKNOWN_REQUEST = "005";
    public static final String S_SUBERROR_USER_BLOCKED = "011";
    public static final String S_SUBERROR_ENOUGH_CREDIT = "012";
    public static final String S_SUBERROR_EMPTY_EMAIL = "014";
    public static final String S_SUBERROR_UNKN_BALANS = "013";
    public static final String S_SUBERROR_ADD_USER_ERR = "015";                  //error add new user
    public static final String S_SUBERROR_DUBLICATE_PAY = "016";
    public static final String S_SUBERROR_KEY_DONT_EXISTS = "020";
    public static final String S_SUBERROR_REQ_INVALID_PARAMS = "021";
    public static final String S_SUBERROR_INVALID_IMAGE = "022";
    public static final String S_SUBERROR_EXPIRED_KEY = "018";
    public static final String S_SUBERROR_UNKN_EMAIL_USER = "019";                //if server don`t know about user
    public static final String S_SUBERROR_USE_CUPON = "030";
    public static final String S_SUBERROR_CUPON_INVALID = "031";
    public static final String S_SUBERROR_YOU_USED_THIS_CUPON = "032";
    public static final String S_SUBERROR_SERVER_DONT_MASTER = "025";
    public static final String S_SUBERROR_DAYLY_GIFT_LIMIT_EXCEEDED = "023";
    public static final String S_SUBERROR_MISSING_DATA = "007";
    public static final String S_SUBERROR_OVER_LONG_WAIT = "008";


    /**
     * This is the line separator both for the key=value block sent with S_HI and for the key=value
     * replies parsed in socketMsg.
     */
    public static final String CR = "\n";


    /**
     * This starts as the last raw message read. It is later overwritten with the result body,
     * error text or exception text, and its final value is what gets delivered.
     */
    String response = "";
    /**
     * Set in onPreExecute, with S_HI used when the map gives no code. It selects both the opening
     * message and the request sent after authorization.
     */
    public String code = "";
    String subCode = "";

    /**
     * The loop flag for doInBackground. socketMsg clears it on terminal replies, and the loop
     * clears it whenever socketMsg returns null.
     */
    boolean connectSocket = true;
    boolean testError = false;
    /**
     * When resultOk is false, this decides between REQ_RES_FATAL_ERROR and REQ_RES_CANCEL.
     */
    boolean ourFatalError = false;

    /**
     * At the end this replaces response only when the exchange did not succeed and the text is not
     * empty.
     */
    String ourError = "";
    Uri imageUri = null;
    String language = "";

    String dstAddress;
    int dstPort;
    boolean resultOk;

    /**
     * Held in milliseconds. -1 means the connect timeout comes from the "avb_conn_timeout"
     * preference.
     */
    int timeoutConnect = -1;
    Context context = null;
    HashMap<String, String> hashMapParams;

    private PendingIntent _pendingResult;
    private int uiId;
    /**
     * Filled in doInBackground with address, port and id. It is created before connecting, so a
     * failed connect still reports the address.
     */
    private JSONObject joSocketConnectDetail = null;
    private String requestCode = "";


    /**
     * Kept as a field because the upload in socketMsg writes raw file bytes straight to its output
     * stream.
     */
    Socket socket;

    /**
     * Only stores its arguments; parsing waits until onPreExecute. The map must hold "adr" and a
     * numeric "port", otherwise Integer.parseInt throws there on the UI thread.
     */
    public SocketClientTask(Context context, HashMap hashMap, Uri imageUri, ISocketUserDataResult callBack, ISocketLive iSocketLive) {
        Log.d(TAG, String.format("create SocketClientTask"));
        this.context = context;
        this.hashMapParams = hashMap;
        this.imageUri = imageUri;
        this.callBack = callBack;
        this.iSocketLive = iSocketLive;
    }

    /**
     * Asks the listener whether this id still needs refreshing and refreshes it if so. Any
     * exception is logged and its text is written into response, but the exchange itself
     * continues.
     */
    private void refreshUiId (String msg) {
        if (!TextUtils.isEmpty(msg))
            Log.d(TAG, String.format("refreshUiId %s", msg));
        try{
            if (iSocketLive.checkSocketDelay(uiId)) {
                iSocketLive.refreshActiveRecognId(uiId);
            }
        }catch (Exception e){
            response = "refreshUiId E: " + e.toString();
            Log.e(TAG, response);
        }
        
    }


    /**
     * Always returns null; the outcome is left in the fields for onPostExecute or onCancelled.
     */
    @Override
    protected Void doInBackground(Void... params) {
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutputStream = null;
        socket = null;

        try {
            joSocketConnectDetail = new JSONObject();
            joSocketConnectDetail.put("address", dstAddress);
            InetAddress dest_server = InetAddress.getByName(dstAddress);
            socket = new Socket();
            // For example, a map timeout of "5" gives 5000 ms here. A missing timeout leaves -1,
            // so the preference is parsed with 10 * 1000 as the fallback value.
            int connectTimeout = timeoutConnect;
            if (connectTimeout < 0){
                connectTimeout = Utils.strToInt(Crm.getPrefsByKey(context, "avb_conn_timeout"), 10 * 1000);
            }

            InetSocketAddress socketAddress = new InetSocketAddress(dest_server, dstPort);
            joSocketConnectDetail.put("port", dstPort);
            // If the connect fails or times out, it throws into the catch below, so response
            // becomes "Exception: ..." and resultOk stays false.
            socket.connect(socketAddress, connectTimeout);
            dataOutputStream = new DataOutputStream(socket.getOutputStream());
            dataInputStream = new DataInputStream(socket.getInputStream());

            // The watchdog thread starts only after a successful connect and uses the same uiId as
            // refreshUiId.
            ControlSocketConnect controlSocketConnect = new ControlSocketConnect(context, uiId);
            controlSocketConnect.start();


            joSocketConnectDetail.put("id", uiId);
            connectSocket = true;
            resultOk = false;
            // Every code except S_HI begins with the authorization handshake. S_HI instead opens
            // by sending the client profile block.
            switch (code){
                default:
                    //1. AUTORIZE - Fase
                    Log.d(TAG, "doInBackground send S_BCR_AUTORIZE ... ");
                    // The handshake runs in this order: client S_BCR_AUTORIZE, server
                    // S_BCR_AUTORIZE challenge, client S_BCR_ANSWER, server S_BCR_ANSWER, then
                    // client code plus param, and finally the server reply under that code. A
                    // server S_ANSWER_WRONG ends it.
                    dataOutputStream.writeUTF(S_BCR_AUTORIZE + Utils.es("004", "gdCXVNCf0Z1o0LaXQhMTRPjfsT54JN9G0jF9C4YtCs0b3Q"));
                    break;

                case S_HI:
                    Log.d(TAG, "doInBackground send S_HI ... ");
                    String keyUser = Crm.isCorporateUser(context) ? Crm.getCorporateKey(context) : "universal_key";
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("type_crm=" + Crm.getTypeCrmFromSet(context) + CR);                                                                    //5 - typeCrm
                    stringBuilder.append("os=01" + CR);                                                                //1 - os 01 - android
                    stringBuilder.append("version=004" + CR);                                                         //1 - version protocol
                    stringBuilder.append("user_key=" + keyUser + CR);
                    stringBuilder.append("pool_id=" + AmazonUtil.getIdentityId(context) + CR);
                    // This formats as used_total; for example, 3 used out of 20 gives "3_20".
                    String useRecogn = String.format("%d_%d",
                            Billing.getBillingPtr().getUsedCount(), Billing.getBillingPtr().getTotalCount());
                    stringBuilder.append("use_rcgn=" + useRecogn + CR);                                                                          //4 - completed using recogn
                    stringBuilder.append("releaze=171" + CR);
                    stringBuilder.append("email=" + GoogleHelper.getEmailAccount() + CR);
                    stringBuilder.append("save_succ=" + Crm.getIntPrefsByKey(context, "countsuccsaved") + CR);
                    // Corporate users always send 0. Other users send 1 when Utils.getHalyavaCount
                    // is above zero.
                    String tmpSt = "0";
                    if (!Crm.isCorporateUser(context)){
                        long giftCount = Utils.getHalyavaCount(context);
                        tmpSt = (giftCount > 0) ? "1" : "0";
                    }
                    stringBuilder.append("gift=" + tmpSt + CR);
                    stringBuilder.append("billing=" + CrmData.getBillingType() + CR);
                    String pushId = Utils.getPushNotifId(context);
                    // The optional lines are left out entirely when their value is empty, rather
                    // than being sent with an empty value.
                    if (!TextUtils.isEmpty(pushId)){
                        stringBuilder.append("push_notif=" + pushId + CR);
                    }
                    stringBuilder.append("wait_confirm_ok=1" + CR);
                    stringBuilder.append("note=" + Billing.getBillingPtr().getUsedCount() + CR);
                    String tmpUserName = Utils.getOwnerName(context);
                    if (!TextUtils.isEmpty(tmpUserName)) {
                        stringBuilder.append("name=" + tmpUserName + CR);
                    }

                    if (CrmData.isDebugMode())
                        Log.d(TAG, "doInBackground send data ... " + stringBuilder.toString());
                    // The whole CR-separated block goes through Utils.es with the same constant
                    // second argument used everywhere in this class. Only the S_HI prefix stays
                    // outside it.
                    String sEnc = Utils.es(stringBuilder.toString(), "gdCXVNCf0Z1o0LaXQhMTRPjfsT54JN9G0jF9C4YtCs0b3Q");
                    String s = S_HI + sEnc;

                    refreshUiId("s_hi");

                    dataOutputStream.writeUTF(s);
                    break;

            }

            String msgServer = "";

            // Each readUTF blocks until a whole message arrives or the stream fails; a closed
            // connection throws EOFException into the catch. isCancelled is only checked between
            // messages.
            while (connectSocket && (!isCancelled())) {


                response = dataInputStream.readUTF();

                refreshUiId("read_msg");

                // A null return ends the loop. "1" or a body keeps it going unless socketMsg
                // itself cleared connectSocket, which it does together with setting resultOk.
                msgServer = socketMsg(dataOutputStream, response);
                if (msgServer == null) {
                    connectSocket = false;
                }

            }
            if (isCancelled()) {
                Log.d(TAG, "doInBackground CANCELLED !!! connectSocket = " + connectSocket, 5);
            }
            // On success the result is the last value socketMsg returned, such as the bye body or
            // "Ok" for S_TEST_CONNECT. Otherwise response keeps any text socketMsg put there
            // unless ourError is non-empty.
            if (resultOk) response = msgServer;
            else {
                if (!TextUtils.isEmpty(ourError)) response = ourError;
            }


        } catch (Exception e) {
            response = "Exception: " + e.toString();
            Log.e(TAG, response);
        } finally {
            Log.d(TAG, "finally socket id - " + uiId);
            // Each close sits in its own try, so a failure closing one resource does not skip the
            // others.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    Log.e(TAG, "socket E = " + e.getMessage());
                }
            }

            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "dataOutputStream E = " + e.getMessage());
                }
            }

            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "dataInputStream E = " + e.getMessage());
                }
            }
        }

        return null;
    }

    /**
     * Runs on the UI thread instead of onPostExecute once the task is cancelled. The callback gets
     * resultCode 100 and the broadcast gets REQ_RES_CANCEL, both carrying whatever response held
     * at that point.
     */
    @Override
    protected void onCancelled() {
        Log.d(TAG, String.format("onCancelled", REQ_RES_CANCEL));
        super.onCancelled();
        try{
            Log.d(TAG, String.format("onCancelled  id - %d; res - %s", uiId, response, REQ_RES_CANCEL));
            if (callBack != null)
                callBack.onResult(uiId, 100, response, joSocketConnectDetail);
            else
                sendBrcastRequestComplete(response, REQ_RES_CANCEL);
        }catch (Exception e){
            Log.e(TAG, String.format("onCancelled  E: " + e.getMessage()));
        }
    }

    /**
     * Runs on the UI thread before doInBackground. "id" and "timeout" are optional: a missing or
     * non-numeric value leaves -1. The timeout is in seconds, so "7" becomes 7000. A value of "0"
     * is kept as 0, which Socket.connect treats as no timeout.
     */
    @Override
    protected void onPreExecute() {
        dstAddress = hashMapParams.get("adr");
        dstPort = Integer.parseInt(hashMapParams.get("port"));
        language = hashMapParams.get("language");
        uiId = -1;
        try {
            uiId = Integer.parseInt(hashMapParams.get("id"));
        }catch (Exception e){

        }
        try {
            timeoutConnect = Integer.parseInt(hashMapParams.get("timeout")) * 1000;
        }catch (Exception e){

        }

        // An empty or missing code falls back to S_HI, the profile handshake.
        code = hashMapParams.get("code");
        if (TextUtils.isEmpty(code)) {
            code = S_HI;
        }

        super.onPreExecute();
    }

    /**
     * Clearing iSocketLive first means the next ControlSocketConnect tick finds it null and stops.
     * The status is REQ_RES_OK (-1) on success, REQ_RES_FATAL_ERROR (1) if a fatal error was
     * flagged, and REQ_RES_CANCEL (0) otherwise.
     */
    @Override
    protected void onPostExecute(Void result) {
        Log.d(TAG, "onPostExecute  ");
        iSocketLive = null;
        int resultStatus = REQ_RES_CANCEL;
        if (resultOk)
            resultStatus = REQ_RES_OK;
        else{
            if (ourFatalError) {
                resultStatus = REQ_RES_FATAL_ERROR;
            }
        }


        // Only the first 60 characters are logged, because the response can be a long result body.
        if (!TextUtils.isEmpty(response))
            Log.d(TAG, "onPostExecute res: " + response.substring(0, response.length() > 60 ? 60 : response.length()));

        try {
            if (callBack != null)
                callBack.onResult(uiId, resultStatus, response, joSocketConnectDetail);
            else
                sendBrcastRequestComplete(response, resultStatus);

        } catch (Exception e) {
            Log.e(TAG, "onPostExecute  getSocketConnectResult E = " + e.getMessage());
        }

        super.onPostExecute(result);
    }

    /**
     * The result broadcast is only used when no callback was given. REQ_ABOUT_SELF is added as a
     * JSON string only when connection details exist.
     */
    private void sendBrcastRequestComplete(String response, int resultStatus) {
        Intent intent =
                new Intent(BROADCAST_SOCKET_REQ_RESULT);
        intent.putExtra(REQ_RESP, response);
        intent.putExtra(REQ_CODE, code);
        intent.putExtra(REQ_CODE_RESULT, resultStatus);
        intent.putExtra(REQ_ID, uiId);
        if (joSocketConnectDetail != null)
            intent.putExtra(REQ_ABOUT_SELF, joSocketConnectDetail.toString());
        context.sendBroadcast(intent);
    }

    /**
     * Returns null until doInBackground has started.
     */
    public JSONObject getConnectDetail() {
        return joSocketConnectDetail;
    }

    //return null - socket is break
    //return "1" - continue loop
    //return String message from server
    private String socketMsg(DataOutputStream dataOutputStream, String msg) {
        String idStr = "; id - " + uiId;
        msg = msg.trim();
        if (TextUtils.isEmpty(msg)) {
            Log.e(TAG, "socketMsg: msg is empty " + idStr);
            return null;
        }
        if (msg.length() < 3) {
            Log.e(TAG, "socketMsg: msg is wrong " + idStr);
            return null;
        }
        Log.d(TAG, "socketMsg  msg : " + getDescribeTypeRes(response.substring(0, response.length() > 3 ? 3 : response.length())) + idStr);
        // For example, "060abc" gives command "060" and body "abc".
        String sComand = msg.substring(0, 3);
        String s = msg.substring(3, msg.length());
        try {
            switch (sComand) {
                // The server rejected the authorization reply. This is marked fatal, so the caller
                // gets REQ_RES_FATAL_ERROR with this text.
                case S_ANSWER_WRONG:
                    Log.d(TAG, "socketMsg ANSWER WRONG!!! ... ");
                    ourError = "ANSWER WRONG!!!";
                    ourFatalError = true;
                    return null;


                // The body, after Utils.ds, must hold a number and a server id separated by a
                // space. The reply joins the id, the number times three and the language; for
                // example, "41 X" with language "en" gives "X123 en" before Utils.es.
                case S_HI: {
                    Log.d(TAG, "socketMsg HI " + idStr);
                    String sEnc = Utils.ds(s, "gdCXVNCf0Z1o0LaXQhMTRPjfsT54JN9G0jF9C4YtCs0b3Q");
                    String paramsHi[] = sEnc.split(" ");
                    long encServId = Long.parseLong(paramsHi[0]);
                    Log.d(TAG, "socketMsg server id: " + paramsHi[1]);
                    dataOutputStream.writeUTF(S_LANGUAGE + Utils.es(String.format("%s%d %s", paramsHi[1], encServId * 3L, language), "gdCXVNCf0Z1o0LaXQhMTRPjfsT54JN9G0jF9C4YtCs0b3Q"));
                    sendBroadcast("1", 5, context.getString(R.string.progres_status_prepare));

                    return s;
                }

                // The server accepted the language, so key info is applied first and then the
                // image is uploaded on the same connection.
                case S_LANGUAGE: {

                    sendBroadcast("1", 7, context.getString(R.string.progres_status_prepare));

                    Log.d(TAG, "FILE prepare: " + idStr);
                    // This is cleared before parsing so a corporate user never keeps stale info.
                    // Personal accounts read JSON total and used, applying each only when present;
                    // if parsing fails the error is logged and the upload still goes ahead.
                    GlobalVariables.keyInfo = "";
                    try {
                        String sKeyInfo = Utils.ds(s, "gdCXVNCf0Z1o0LaXQhMTRPjfsT54JN9G0jF9C4YtCs0b3Q");
                        Log.d(TAG, "socketMsg:  key info: " + sKeyInfo);
                        if (CrmData.isCorpUser()) {
                            GlobalVariables.keyInfo = sKeyInfo;
                        }else{
                            //for personal Account only
                            JSONObject jo = new JSONObject(sKeyInfo);
                            int total = jo.optInt("total", -1);
                            int used = jo.optInt("used", -1);
                            if (total > -1){
                                Billing.setTotalCount(total);
                            }
                            if (used > -1){
                                Billing.setUsedCount(used);
                            }
                        }

                    }catch (Exception e){
                        Log.e(TAG, "socketMsg:  addit usr info E: " + e.getMessage());
                    }

                    Uri myUri = imageUri;
                    String myPath = Utils.uriImgToPath(context, myUri);
                    String pathToOurFile = myPath;
                    File file = new File(pathToOurFile);
                    // The size is announced as decimal text after S_FILE; for example, a
                    // 204800-byte file gives "030204800". DataOutputStream writes this straight to
                    // the socket, so it arrives before the raw bytes that follow.
                    dataOutputStream.writeUTF(S_FILE + file.length());

                    LAST_PERCENT_PROCING = 0;
                    long length = file.length();
                    try {

                        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                        // This writes outside writeUTF framing, straight onto the socket stream.
                        // The flush after the loop is needed, or the last buffered bytes would
                        // never be sent.
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
                        byte[] bt = new byte[8192];
                        int bytesRead;
                        long readBytes = 0;
                        int currentProgress = 0, currentSendProgress = 0;
                        // The threshold is a random 4 to 8 percentage points that the progress
                        // must advance before another broadcast is sent.
                        int summert = (new Random().nextInt(5)) + 4;
                        while ((bytesRead = bufferedInputStream.read(bt)) != -1) {
                            if (isCancelled()) {
                                Log.e(TAG, "Cancelled !!!!!!!!!!!! " + idStr);
                                return null;
                            }
                            refreshUiId("");
                            bufferedOutputStream.write(bt, 0, bytesRead);
                            readBytes += bytesRead;
                            // Upload progress is scaled into 0 to 50. For example, 600000 of
                            // 1200000 bytes is 50 percent, which becomes 25. An empty file never
                            // enters the loop, so length is never divided into.
                            currentProgress = (int) ((readBytes * 100 / length));
                            currentProgress = currentProgress * 50 / 100;
                            // For example, with a threshold of 6 the broadcasts go out at 7, 14,
                            // 21 and so on, and each one also updates LAST_PERCENT_PROCING.
                            if ((currentProgress - currentSendProgress) > summert) {
                                sendBroadcast("1", currentProgress, context.getString(R.string.dialog_status_uploading));
                                Log.d(TAG, "sending file, %" + currentProgress + idStr);
                                currentSendProgress = currentProgress;
                                LAST_PERCENT_PROCING = currentSendProgress;
                            }
                        }
                        bufferedOutputStream.flush();
                        Log.d(TAG, "after send file  " + readBytes + idStr);
                        bufferedInputStream.close();

                        refreshUiId("file_succ");
                    } catch (FileNotFoundException e) {
                        ourFatalError = true;
                        ourError = context.getString(R.string.soc_client_error_no_such_file);
                        Log.e(TAG, "FileSend : FileNotFoundException: " + e.getMessage() + idStr);
                        return null;

                    } catch (IOException e) {
                        Log.e(TAG, "FileSend : IOException: " + e.getMessage() + idStr);
                        return null;
                    }

                    return s;
                }
                // This falls out of the switch to the return s at the end, so the loop keeps
                // reading.
                case S_FILE_RECIVING_4: {
                    if (LAST_PERCENT_PROCING < 75) {
                        LAST_PERCENT_PROCING++;
                        sendBroadcast("1", LAST_PERCENT_PROCING, context.getString(R.string.dialog_status_uploading));
                    }
                    refreshUiId("FILE_RECIVING");
                    break;
                }
                case S_PROGRESS: {
                    // Server percentages are mapped into 50 to 100; for example, "60" gives 80. If
                    // the mapped value is below the last one sent, last plus one is used instead:
                    // with a last value of 75, "10" gives 55 and is raised to 76.
                    int percentProgrs = Integer.parseInt(s) / 2 + 50;
                    if (percentProgrs < LAST_PERCENT_PROCING) {
                        percentProgrs = LAST_PERCENT_PROCING + 1;
                        LAST_PERCENT_PROCING = percentProgrs;
                    }
                    sendBroadcast("1", percentProgrs, context.getString(R.string.progres_status_recognition));
                    return s;
                }

                // The server will report later, so the loop keeps waiting.
                case S_WAIT_ON_RECOGN:
                    return s;

                // These are replies to request codes. The body is run through Utils.ds, handled
                // according to its code, and then the loop ends successfully with that body as the
                // result.
                case S_GET_USER_DATA:
                case S_ADD_NEW_USER:
                case S_USE_CUPON:
                case S_GET_CORP_KEY:
                case S_SEEK_CORP_KEY:
                case S_PUT_PURCHASE: {
                    String tag = "GET_USER_DATA";

                    s = Utils.ds(s, "gdCXVNCf0Z1o0LaXQhMTRPjfsT54JN9G0jF9C4YtCs0b3Q");
                    switch (sComand) {
                        case "pup":
                            tag ="PUT_PURCHASE";
                            // Billing data is cleared only for non-corporate users whose billing
                            // type is "1".
                            if (!Crm.isCorporateUser(context) && ("1".equalsIgnoreCase(CrmData.getBillingType()))){
                                Billing.getBillingPtr().clearDataOnBuy(false);
                            }

                            break;

                        case "usc":
                            tag = "USE_CUPON";
                            break;

                        // Each line has the form name=value and must have text after "=".
                        // Otherwise regMsg[1] throws ArrayIndexOutOfBoundsException, which escapes
                        // to the catch in doInBackground.
                        case "122": {
                            tag = "GET_USER_DATA";
                            String paramsSt[] = s.split(CR);
                            if (paramsSt.length > 0){
                                String billing = "", keyPar = "";
                                int balansDone = 0, balansTotal = 0;

                                for (int i = 0; i < paramsSt.length; i++) {
                                    String[] regMsg = paramsSt[i].split("=");
                                    switch (regMsg[0]) {
                                        case "billing": {
                                            billing = regMsg[1];
                                            break;
                                        }
                                        case "key": {
                                            keyPar = regMsg[1];
                                            break;
                                        }
                                        case "used": {
                                            balansDone = Utils.strToInt(regMsg[1], 0);
                                            break;
                                        }
                                        case "total": {
                                            balansTotal =Utils.strToInt(regMsg[1], 0);
                                            break;
                                        }
                                    }
                                }
                                // The counts are applied only when key parses below 10; a missing
                                // key counts as -1. The daily balance flag is set only for a
                                // non-"0" billing type with a total of at least 16: total 20 sets
                                // it, total 15 clears it.
                                if (Utils.strToInt(keyPar, -1) < 10){
                                    if (!billing.equalsIgnoreCase(CrmData.getBillingType())){
                                        CrmData.setBillingType(billing);
                                    }
                                    Billing.setUsedCount(balansDone);
                                    Billing.setTotalCount(balansTotal);
                                    if ("0".equalsIgnoreCase(billing) || (balansTotal < 16)){
                                        Utils.clearPositiveBalansToday();
                                    }else{
                                        Utils.setPositiveBalansToday();
                                    }
                                }
                            }
                            break;
                        }
                        case "anu": {
                            tag ="ADD_NEW_USER";
                            String paramsSt[] = s.split(CR);
                            if (paramsSt.length > 0){
                                String emailUser = "";
                                String billing = "";
                                int balansDone = 0, balansTotal = 0;

                                for (int i = 0; i < paramsSt.length; i++) {
                                    String[] regMsg = paramsSt[i].split("=");
                                    switch (regMsg[0]) {
                                        case "email": {
                                            emailUser = regMsg[1];
                                            break;
                                        }
                                        case "billing": {
                                            billing = regMsg[1];
                                            break;
                                        }
                                        case "used": {
                                            balansDone = Utils.strToInt(regMsg[1], 0);
                                            break;
                                        }
                                        case "total": {
                                            balansTotal =Utils.strToInt(regMsg[1], 0);
                                            break;
                                        }
                                    }
                                }
                                // Billing type "1" updates the counts, and stores the type and
                                // token data only when an email came back. Any other non-empty
                                // type just replaces the stored billing type.
                                if (!TextUtils.isEmpty(billing)){
                                    if ("1".equalsIgnoreCase(billing)){
                                        Billing.setUsedCount(balansDone);
                                        Billing.setTotalCount(balansTotal);
                                        if (!TextUtils.isEmpty(emailUser)){
                                            CrmData.setBillingType(billing);
                                            GoogleHelper.getInstance().token = "";
                                            GoogleHelper.getInstance().tokenMail = emailUser;
                                            GoogleHelper.getInstance().tokenDataToShPref();
                                        }
                                    }else {
                                        CrmData.setBillingType(billing);
                                    }
                                }
                            }
                            break;
                        }
                        // SEEK_CORP_KEY falls through into the GET_CORP_KEY code, keeping its own
                        // tag, and saves only a non-empty key.
                        case "sck":
                            tag = "SEEK_CORP_KEY";
                        case "gck":
                            if (tag.equals("SEEK_CORP_KEY") == false){
                                tag = "GET_CORP_KEY";
                            }
                            
                            String paramsSt[] = s.split(CR);
                            if (paramsSt.length > 0){
                                String key = "";
                                for (int i = 0; i < paramsSt.length; i++) {
                                    String[] regMsg = paramsSt[i].split("=");
                                    switch (regMsg[0]) {
                                        case "key": {
                                            key = regMsg[1];
                                            break;
                                        }
                                    }
                                }
                                // GET_CORP_KEY stores the key even when it is empty
                                if (!TextUtils.isEmpty(key) || tag.equals("GET_CORP_KEY")){
                                    Crm.saveCorporateKey(context, key);
                                    // This preference key is "recognizeCorpBuyDone" followed by
                                    // the lowercased account email.
                                    Crm.savePrefsByKey(context, "recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 1);
                                    try {
                                        Utils.showToastOnUiThread(context, context.getString(R.string.corp_key_accepted));
                                    }catch (Exception e){
                                        Log.e(TAG, "toast  " + tag + " E " + e.getMessage());
                                    }
                                    
                                }
                            }
                            
                            
                            break;

                    }
                    Log.d(TAG, tag + " received ");
                    // Setting these ends the loop after this return, and resultOk makes the
                    // returned body the final response.
                    resultOk = true;
                    connectSocket = false;
                    return s;
                }

                // The challenge is parsed like S_HI. The reply puts the tripled number first; for
                // example, "41 X" answers with "123 X". Returning "1" keeps the loop waiting for
                // the server's S_BCR_ANSWER.
                case S_BCR_AUTORIZE: {
                    String sEnc = Utils.ds(s, "gdCXVNCf0Z1o0LaXQhMTRPjfsT54JN9G0jF9C4YtCs0b3Q");
                    String paramsHi[] = sEnc.split(" ");
                    long encServId = Long.parseLong(paramsHi[0]);
                    Log.d(TAG, "socketMsg server id: " + paramsHi[1]);
                    dataOutputStream.writeUTF(S_BCR_ANSWER +
                            Utils.es(String.format("%d %s", encServId * 3L, paramsHi[1]), "gdCXVNCf0Z1o0LaXQhMTRPjfsT54JN9G0jF9C4YtCs0b3Q"));
                    return "1";

                }

                // Authorization has been accepted. S_TEST_CONNECT ends right here with "Ok"; any
                // other code sends itself plus the "param" value run through Utils.es, then waits
                // for a reply under the same code.
                case S_BCR_ANSWER: {//Server authorise. ready process your hajeson
                    if (code.equalsIgnoreCase(S_TEST_CONNECT) == false) {
                        String sParamUrlEnc = Utils.es(hashMapParams.get("param"), "gdCXVNCf0Z1o0LaXQhMTRPjfsT54JN9G0jF9C4YtCs0b3Q");
                        dataOutputStream.writeUTF(code + sParamUrlEnc);
                        return "1";
                    } else {
                        resultOk = true;
                        connectSocket = false;
                        return "Ok";
                    }

                }


                // The body is returned and the loop continues. It becomes the final response only
                // if no later message replaces it before a successful end.
                case S_SEND:
                case S_RECOGN: {
                    return s;

                }


                // This broadcasts 100 percent, runs the body through Utils.ds and then falls
                // through into S_BYE.
                case S_BYE_ENCR:
                    sendBroadcast("1", 100, context.getString(R.string.progres_status_done));
                    s = Utils.ds(s, "gdCXVNCf0Z1o0LaXQhMTRPjfsT54JN9G0jF9C4YtCs0b3Q");

                // A normal end: it marks success, confirms with S_BYE_CONFIRM plus "Ok", and
                // returns the body as the result.
                case S_BYE: {
                    Log.d(TAG, "socketMsg BYE " + idStr);
                    resultOk = true;
                    connectSocket = false;
                    if (TextUtils.isEmpty(s)) {
                        Log.d(TAG, "socketMsg result body EMPTY");
                    }
                    dataOutputStream.writeUTF(S_BYE_CONFIRM + "Ok");
                    Log.d(TAG, "socketMsg send BYE_CONFIRM " + idStr);
                    return s;

                }



                case S_ERROR: {
                    // A body shorter than three characters ends the dialogue without setting
                    // ourError, so response keeps the raw message.
                    if (TextUtils.isEmpty(s) || (s.trim().length() < 3)) {
                        return null;
                    }

                    String errorNumber = s.trim().substring(0, 3);
                    String subBody = s.length() > 3 ? s.substring(3) : "";
                    switch (errorNumber) {
                        case S_SUBERROR_UNKNOWN:
                            ourError = "Unknown  - " + subBody;
                            break;

                        // The coupon errors write into response rather than ourError. Since
                        // ourError stays empty, doInBackground leaves this localized text as the
                        // delivered response.
                        case S_SUBERROR_CUPON_INVALID:
                            response = context.getString(R.string.server_error_invalid_coupon);
                            ourFatalError = true;
                            break;

                        case S_SUBERROR_USE_CUPON:
                            response = context.getString(R.string.server_error_activate_coupon);
                            ourFatalError = true;
                            break;

                        case S_SUBERROR_YOU_USED_THIS_CUPON:
                            response = context.getString(R.string.server_error_you_alredy_used_this_cupon);
                            ourFatalError = true;
                            break;

                        case S_SUBERROR_DUBLICATE_PAY:
                            ourError = context.getString(R.string.error_dublikate_pay);
                            ourFatalError = true;
                            break;

                        case S_SUBERROR_INVALID_KEY:
                        case S_SUBERROR_EXPIRED_KEY:
                            ourError = context.getString(R.string.soc_server_error_invalid_key);
                            ourFatalError = true;
                            break;

                        case S_SUBERROR_GET_KEY:
                            ourError = context.getString(R.string.soc_server_error_accepted_key);
                            ourFatalError = true;
                            break;

                        case S_SUBERROR_UNKNOWN_REQUEST:
                            ourError = "Unknown Request " + subBody;
                            break;

                        case S_SUBERROR_SOCKET_SERVER_CRASH:
                            ourError = "Server crash!!! ";
                            break;

                        case S_SUBERROR_MISSING_DATA:
                            ourError = "Missing data!";
                            break;



                        case S_SUBERROR_KEY_DONT_EXISTS:
                            ourError = context.getString(R.string.soc_server_error_key_dont_find);
                            ourFatalError = true;
                            break;

                        case S_SUBERROR_OVER_MAX_IN_LINE:
                            ourError = "Over MAX in line - " + subBody;
                            break;

                        case S_SUBERROR_OVER_LONG_WAIT:
                            ourError = "Limit waiting - over!";
                            break;

                        case S_SUBERROR_INVALID_IMAGE:
                            ourError = context.getString(R.string.soc_server_error_invalid_image);
                            ourFatalError = true;
                            break;

                        // Here ourError is the sub-code "013" itself and response is cleared. The
                        // stored billing type is also forced to "0".
                        case S_SUBERROR_UNKN_BALANS:
                            ourError = errorNumber;
                            Utils.clearPositiveBalansToday();
                            if (!"0".equalsIgnoreCase(CrmData.getBillingType())){
                                CrmData.setBillingType("0");
                            }
                            response = "";
                            ourFatalError = true;
                            break;

                        // Besides the fatal message, stored counts below zero are raised to 0.
                        case S_SUBERROR_USER_BLOCKED:
                            ourError = context.getString(R.string.error_user_blocked);
                            ourFatalError = true;
                            Utils.clearPositiveBalansToday();
                            if (Billing.getBillingPtr().getTotalCount() < 0) {
                                Billing.setTotalCount(0);
                            }
                            if (Billing.getBillingPtr().getUsedCount() < 0) {
                                Billing.setUsedCount(0);
                            }
                            break;

                        // Non-corporate users whose billing type is not already "1" are switched
                        // to "1".
                        case S_SUBERROR_ENOUGH_CREDIT:
                            ourError = context.getString(R.string.error_enough_credis);
                            ourFatalError = true;
                            Utils.clearPositiveBalansToday();
                            String prewBill = CrmData.getBillingType();
                            if (!Crm.isCorporateUser(context) &&(!"1".equalsIgnoreCase(prewBill))){
                                CrmData.setBillingType("1");
                            }
                            break;

                        // The caller receives the bare code "025" as the response, because
                        // ourError stays empty.
                        case S_SUBERROR_SERVER_DONT_MASTER:
                            response = S_SUBERROR_SERVER_DONT_MASTER;
                            ourFatalError = true;
                            break;

                        default:
                            ourError = "Unkn code " + subBody;
                            break;



                    }

                    Log.d(TAG, "socketMsg Error " + ourError);
                    // Every error path returns null, which ends the loop with resultOk still
                    // false.
                    return null;

                }
                // An unknown command is answered with a bare S_ERROR, and the dialogue ends.
                default: {
                    Log.d(TAG, "socketMsg UNKNOWN " + s + idStr);
                    Utils.ds(s, "gdCXVNCf0Z1o0LaXQhMTRPjfsT54JN9G0jF9C4YtCs0b3Q");
                    dataOutputStream.writeUTF(S_ERROR);
                    return null;
                }


            }

            // Only S_FILE_RECIVING_4 reaches this line, through its break.
            return s;

        } catch (IOException e) {
            // A write failure ends the dialogue quietly. Exceptions other than IOException pass up
            // to doInBackground.
            Log.e(TAG, "socketMsg E " + e.getMessage() + idStr);
        }
        return null;
    }

    /**
     * Maps a three-character code to a readable name for logging. Both bye codes map to "BYE", and
     * unknown codes are returned unchanged.
     */
    public static String getDescribeTypeRes(String res) {
        switch (res) {
            case (S_ERROR):
                res = "ERROR";
                break;
            case (S_CLIENT_ERROR):
                res = "CLIENT_ERROR";
                break;
            case (S_BYE_ENCR):
            case (S_BYE):
                res = "BYE";
                break;

            case (S_FILE):
                res = "FILE";
                break;

            case S_FILE_RECIVING_4:
                res = "FILE_RECIVING...";
                break;

            case (S_PROGRESS):
                res = "PROGRESS";
                break;


            case (S_HI):
                res = "HI";
                break;


            case (S_RECOGN):
                res = "RECOGN";
                break;

            case (S_LANGUAGE):
                res = "LANGUAGE";
                break;

            case (S_SEND):
                res = "SEND";
                break;

            case (S_WAIT_ON_RECOGN):
                res = "WAIT_ON_RECOGN";
                break;

        }
        return res;
    }


    /**
     * Sends the progress broadcast on a fixed action, with the percent and status text as extras.
     */
    private void sendBroadcast(String requestId, int percent, String status) {
        Intent intentAppInfo = new Intent("com.fenvidex.businesscardreader.abbyy.ocr4.action.RECOGNITION_PROGRESS");
        intentAppInfo.putExtra("com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_PROGRESS", percent);
        intentAppInfo.putExtra("com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_MESSAGE", status);
        context.sendBroadcast(intentAppInfo);
    }

    /**
     * Called on the UI thread from onPostExecute or onCancelled; resultCode is one of the REQ_RES
     * values, or 100 on cancel.
     */
    public interface ISocketUserDataResult {
        void onResult(int socetId, int resultCode, String responce, JSONObject joSocketConnectDetail);
    }

    /**
     * checkSocketDelay decides, for the given id, both whether refreshUiId refreshes it and
     * whether the watchdog runs again.
     */
    public interface ISocketLive {
        boolean checkSocketDelay(int activeRecogId);

        void refreshActiveRecognId(int activeRecogId);
    }

    /**
     * A one-shot thread that sleeps, then starts a fresh instance from the UI thread if the
     * listener still reports true for this id. It therefore keeps polling until checkSocketDelay
     * returns false or onPostExecute clears iSocketLive.
     */
    public class ControlSocketConnect extends Thread implements Runnable {
        private int id;
        private Context context;

        ControlSocketConnect(Context context, int id) {
            this.id = id;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, String.format("CntrlSC start id = %d;", id));
                // The delay is the "avb_recogn_delay" preference times 100 ms; for example, "20"
                // gives 2000 ms, and the fallback 11 gives 1100 ms.
                Thread.sleep(Math.round(Utils.strToInt(Crm.getPrefsByKey(context, "avb_recogn_delay"), 11) * 100));
                // context must be a ZeroActivity for the cast below; any other type throws
                // ClassCastException, which the catch logs, and polling stops.
                if (context != null) {
                    if (iSocketLive != null) {
                        if (iSocketLive.checkSocketDelay(id)) {
                            ((ZeroActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new ControlSocketConnect(context, id).start();
                                }
                            });
                        }
                    }else {
                        Log.e(TAG, String.format("CntrlSC iSocketLive = null id = %d;", id));
                    }
                }else {
                    Log.e(TAG, String.format("CntrlSC context = null id = %d;", id));
                }

            } catch (Exception ie) {
                Log.e(TAG, String.format("CntrlSC id = %d; E0 - %s", id, ie.getMessage()));
            }
        }
    }


}
