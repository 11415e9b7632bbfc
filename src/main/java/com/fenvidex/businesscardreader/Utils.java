package com.fenvidex.businesscardreader;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenvidex.businesscardreader.receivers.AlarmBroadcastReceiver;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

public class Utils {

    private static final String LOG_TAG = "Utils";

    private static final int HTTP_TIMEOUT_MS = 15000;
    private static final int ALARM_PRESENT_REQUEST = 7001;
    private static final String PRO_PACKAGE = "com.fenvidex.businesscardreader.multicrm";
    // key of the obfuscated "bought credits" counters (Billing, legacy billing "0")
    private static final String BOUGHT_KEY = "bcrBought#7Qx2";
    private static final String ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final String DIGITS = "0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    // CRMs connected through an OAuth login page (token kept as the CRM security key)
    private static final Set<String> OAUTH_CRMS = new HashSet<>(Arrays.asList(
            "hubspotcrm", "nimblecrm", "capsulecrm", "infusioncrm", "zohocrm", "amocrm", "pipedrivecrm"));

    // EU / EEA / UK: personal-data consent needed
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
            "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"));

    private static final String EMAIL_BODY = "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
            + "@(?:[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z]{2,}";
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^" + EMAIL_BODY + "$");
    private static final Pattern EMAIL_IN_TEXT_PATTERN = Pattern.compile(EMAIL_BODY);
    private static final Pattern URL_PATTERN = Pattern.compile("^(https?)://([^\\s/:?#@]+)(?::(\\d{1,5}))?([/?#]\\S*)?$",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern IPV4_PATTERN = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");
    private static final Pattern HOST_LABEL_PATTERN = Pattern.compile("^[\\p{L}\\p{N}](?:[\\p{L}\\p{N}-]{0,61}[\\p{L}\\p{N}])?$");
    private static final Pattern TLD_PATTERN = Pattern.compile("^(?:\\p{L}{2,}|xn--[a-z0-9-]+)$", Pattern.CASE_INSENSITIVE);

    //region socket cipher

    /*
     * Socket cipher (also implemented by the OCR server stand-in): UTF-8 bytes of text XOR the UTF-8
     * bytes of key taken cyclically, then Base64 without line breaks (plain ASCII, writeUTF-safe).
     */
    public static String es(String text, String key) {
        byte[] data = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(xor(data, key), Base64.NO_WRAP);
    }

    /*
     * Reverse of es(): Base64 decode, XOR with the key, UTF-8 string.
     */
    public static String ds(String cipher, String key) {
        if (cipher == null) {
            return "";
        }
        byte[] data = Base64.decode(cipher.trim(), Base64.DEFAULT);
        return new String(xor(data, key), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] data, String key) {
        byte[] k = (key == null ? "" : key).getBytes(StandardCharsets.UTF_8);
        if (k.length == 0) {
            return data;
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ k[i % k.length]);
        }
        return out;
    }

    //endregion

    //region strings

    public static int strToInt(String value, int defValue) {
        if (value == null) {
            return defValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /*
     * First maxLen chars of value (for logs), "..." appended when cut and ellipsis is set.
     */
    public static String subStr(String value, int maxLen, boolean ellipsis) {
        if (value == null) {
            return "";
        }
        if (maxLen < 0 || value.length() <= maxLen) {
            return value;
        }
        return value.substring(0, maxLen) + (ellipsis ? "..." : "");
    }

    private static boolean isUnicodeSpace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\u200B' || c == '\uFEFF';
    }

    /*
     * Trims all Unicode white space (no-break, ideographic, zero-width spaces too) from both ends.
     */
    public static String trimAllW(String value) {
        if (value == null) {
            return "";
        }
        int begin = 0;
        int end = value.length();
        while (begin < end && isUnicodeSpace(value.charAt(begin))) {
            begin++;
        }
        while (end > begin && isUnicodeSpace(value.charAt(end - 1))) {
            end--;
        }
        return value.substring(begin, end);
    }

    /*
     * Trims trailing white space and separators ("/", ":", ".", ",", ";"), e.g. "Password:" or "https://host/".
     */
    public static String trimEndingW(String value) {
        if (value == null) {
            return "";
        }
        int end = value.length();
        while (end > 0) {
            char c = value.charAt(end - 1);
            if (!isUnicodeSpace(c) && "/\\:.,;".indexOf(c) < 0) {
                break;
            }
            end--;
        }
        return value.substring(0, end);
    }

    /*
     * Rebuilds value from the groups of regex, group number `group` (1-based) replaced by repl;
     * "" when value does not match. Masks secrets in logs or cuts out a part.
     */
    public static String hidePartStr(String value, String regex, int group, String repl) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        Matcher m = Pattern.compile(regex).matcher(value);
        if (!m.find()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= m.groupCount(); i++) {
            if (i == group) {
                sb.append(repl);
            } else if (m.group(i) != null) {
                sb.append(m.group(i));
            }
        }
        return sb.toString();
    }

    /*
     * Web address without scheme, "www." and trailing "/" ("https://www.site.com/" -> "site.com").
     */
    public static String corectWithClearHttp(String url) {
        if (url == null) {
            return "";
        }
        String s = trimAllW(url);
        s = s.replaceFirst("(?i)^https?://", "");
        s = s.replaceFirst("(?i)^www\\.", "");
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    public static String getRefreshTokenFromJSON(String json, String key) {
        if (TextUtils.isEmpty(json)) {
            return "";
        }
        try {
            return new JSONObject(json).optString(key, "");
        } catch (JSONException e) {
            return "";
        }
    }

    public static String randomDigitStr(int len) {
        return randomStr(DIGITS, len);
    }

    public static String randomLiteralStr(int len) {
        return randomStr(ALPHA, len);
    }

    public static String randomEncrypt(int len) {
        return randomStr(ALPHA + DIGITS, len);
    }

    private static String randomStr(String chars, int len) {
        StringBuilder sb = new StringBuilder(Math.max(len, 0));
        for (int i = 0; i < len; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /*
     * Obfuscated, checksummed form of a bought credit count (Billing prefs "recognizeBuyCount<email>").
     */
    public static String getEncrStrBought(int count) {
        String body = "bcr#" + count;
        return es(body + "#" + crc(body), BOUGHT_KEY);
    }

    /*
     * Inverse of getEncrStrBought; throws IllegalArgumentException for anything else (e.g. randomEncrypt()).
     */
    public static int getDecrStrBought(String encrypted) {
        String plain = ds(encrypted, BOUGHT_KEY);
        String[] parts = plain.split("#");
        if (parts.length != 3 || !"bcr".equals(parts[0]) || !crc(parts[0] + "#" + parts[1]).equals(parts[2])) {
            throw new IllegalArgumentException("invalid bought data");
        }
        return Integer.parseInt(parts[1]);
    }

    private static String crc(String value) {
        CRC32 crc32 = new CRC32();
        crc32.update(value.getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc32.getValue());
    }

    //endregion

    //region validation

    public static boolean isEmailValid(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }

    /*
     * E-mail addresses found in a line, null if none.
     */
    public static String[] getEmailsArrFromLine(String line) {
        if (TextUtils.isEmpty(line)) {
            return null;
        }
        Set<String> emails = new LinkedHashSet<>();
        Matcher m = EMAIL_IN_TEXT_PATTERN.matcher(line);
        while (m.find()) {
            emails.add(m.group());
        }
        return emails.isEmpty() ? null : emails.toArray(new String[0]);
    }

    /*
     * http(s) URL with a host name (dotted, with a letter TLD), "localhost" or an IPv4 address, optional port and path.
     */
    public static boolean isUrlValid(String url) {
        if (url == null) {
            return false;
        }
        Matcher m = URL_PATTERN.matcher(url);
        if (!m.matches()) {
            return false;
        }
        if (m.group(3) != null) {
            int port = strToInt(m.group(3), -1);
            if (port < 1 || port > 65535) {
                return false;
            }
        }
        return isHostValid(m.group(2));
    }

    private static boolean isHostValid(String host) {
        if ("localhost".equalsIgnoreCase(host)) {
            return true;
        }
        Matcher ip = IPV4_PATTERN.matcher(host);
        if (ip.matches()) {
            for (int i = 1; i <= 4; i++) {
                if (Integer.parseInt(ip.group(i)) > 255) {
                    return false;
                }
            }
            return true;
        }
        String[] labels = host.split("\\.", -1);
        if (labels.length < 2) {
            return false;
        }
        for (String label : labels) {
            if (!HOST_LABEL_PATTERN.matcher(label).matches()) {
                return false;
            }
        }
        return TLD_PATTERN.matcher(labels[labels.length - 1]).matches();
    }

    /*
     * Trimmed URL with "http://" added when it has no scheme; "" if the result is not a valid URL.
     */
    public static String validAndFixURL(String url) {
        String s = trimAllW(url);
        if (s.isEmpty()) {
            return "";
        }
        if (!s.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
            s = "http://" + s;
        }
        int idx = s.indexOf("://");
        s = s.substring(0, idx).toLowerCase(Locale.US) + s.substring(idx);
        return isUrlValid(s) ? s : "";
    }

    //endregion

    //region files

    /*
     * Extension with its dot (".jpg"), "" if none.
     */
    public static String getFileExt(String path) {
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        if (dot <= sep + 1 || dot == path.length() - 1) {
            return "";
        }
        return path.substring(dot);
    }

    public static String fileToBase64(String path) {
        try {
            return Base64.encodeToString(readAll(new FileInputStream(path)), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(LOG_TAG, "fileToBase64 E: " + e.getMessage());
            return "";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            Log.e(LOG_TAG, "deleteFile failed: " + path);
        }
    }

    /*
     * The app's external files folder, or its internal one while external storage is unavailable.
     */
    public static File getFilesRoot(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return base;
    }

    /*
     * Work folder <external files>/BCR (purchase records, camera photos), created when missing.
     */
    public static String createDirectoriesIfNeeded() {
        File dir = new File(getFilesRoot(BaseBusinessCardReaderApplication.getAppContext()), "BCR");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(LOG_TAG, "createDirectoriesIfNeeded mkdirs failed: " + dir);
        }
        return dir.getAbsolutePath();
    }

    /*
     * New JPEG file name in the work folder for a camera shot (the camera app writes it).
     */
    public static File createImageXFile() {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Calendar.getInstance().getTime());
        return new File(createDirectoriesIfNeeded(), "IMG_" + stamp + ".jpg");
    }

    /*
     * Local file of an ad banner.
     */
    public static String getReklamaFilePath(String fileName) {
        File dir = new File(BaseBusinessCardReaderApplication.getAppContext().getFilesDir(), "rekl");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName).getAbsolutePath();
    }

    /*
     * Writes text to fileName (absolute, or relative to the app files folder).
     */
    public static boolean saveTxtDataToFile(Context context, String fileName, String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        File file = new File(fileName);
        if (!file.isAbsolute()) {
            file = new File(context.getFilesDir(), fileName);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "saveTxtDataToFile E: " + e.getMessage());
            return false;
        }
    }

    public static String getDataFromRawResource(Context context, int resId) {
        try {
            return new String(readAll(context.getResources().openRawResource(resId)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getDataFromRawResource E: " + e.getMessage());
            return "";
        }
    }

    /*
     * Real file path of an image Uri; content Uris without a file are copied into the app folder. "" on failure.
     */
    public static String uriImgToPath(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        if ("file".equalsIgnoreCase(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath() == null ? "" : uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "uriImgToPath no DATA column: " + e.getMessage());
        }
        try {
            return AmazonUtil.copyContentUriToFile(context, uri).getAbsolutePath();
        } catch (Exception e) {
            Log.e(LOG_TAG, "uriImgToPath E: " + e.getMessage());
            return "";
        }
    }

    public static boolean compressImage(String srcPath, String dstPath) {
        return compressImage(srcPath, dstPath, 2600, 2600, 75);
    }

    /*
     * Re-encodes srcPath as JPEG (quality) into dstPath, scaled down to fit maxWidth x maxHeight.
     */
    public static boolean compressImage(String srcPath, String dstPath, int maxWidth, int maxHeight, int quality) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcPath, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                Log.e(LOG_TAG, "compressImage not an image: " + srcPath);
                return false;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (bounds.outWidth / (options.inSampleSize * 2) >= maxWidth
                    || bounds.outHeight / (options.inSampleSize * 2) >= maxHeight) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
            if (bitmap == null) {
                return false;
            }
            float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
            if (scale < 1f) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                bitmap.recycle();
                bitmap = scaled;
            }
            boolean ok;
            try (OutputStream out = new FileOutputStream(dstPath)) {
                ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
            bitmap.recycle();
            return ok;
        } catch (Exception e) {
            Log.e(LOG_TAG, "compressImage E: " + e.getMessage());
            return false;
        }
    }

    //endregion

    //region xml

    public static Document getDocument(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            Log.e(LOG_TAG, "getDocument E: " + e.getMessage());
            return null;
        }
    }

    /*
     * Text of the child element `tag` of element (first direct child, else first descendant), "" if none.
     */
    public static String getXmlValue(Element element, String tag) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
                return n.getTextContent();
            }
        }
        NodeList list = element.getElementsByTagName(tag);
        if (list.getLength() > 0) {
            return list.item(0).getTextContent();
        }
        return "";
    }

    //endregion

    //region network

    public static boolean isOnline(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            Log.e(LOG_TAG, "isOnline E: " + e.getMessage());
            return false;
        }
    }

    /*
     * GET url; body of a 2xx answer, of an error answer too when withErrorBody, else "".
     */
    public static String httpGet(String url, boolean withErrorBody) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(HTTP_TIMEOUT_MS);
            connection.setReadTimeout(HTTP_TIMEOUT_MS);
            int code = connection.getResponseCode();
            InputStream in = (code >= 200 && code < 300) ? connection.getInputStream()
                    : (withErrorBody ? connection.getErrorStream() : null);
            if (in == null) {
                Log.e(LOG_TAG, "httpGet code " + code);
                return "";
            }
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(LOG_TAG, "httpGet E: " + e.getMessage());
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /*
     * Downloads url into localPath (whole file or nothing).
     */
    public static boolean downloadFile(String url, String localPath) {
        HttpURLConnection connection = null;
        File target = new File(localPath);
        File tmp = new File(localPath + ".part");
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(HTTP_TIMEOUT_MS);
            connection.setReadTimeout(HTTP_TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(LOG_TAG, "downloadFile code " + code + " " + url);
                return false;
            }
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            if (target.exists()) {
                target.delete();
            }
            return tmp.renameTo(target);
        } catch (Exception e) {
            Log.e(LOG_TAG, "downloadFile E: " + e.getMessage());
            tmp.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /*
     * Reverse geocoding (Google geocode JSON): formatted_address of the first result, "" on failure.
     */
    public static String httpAddressLocation(String url) {
        try {
            JSONObject jo = new JSONObject(httpGet(url, false));
            JSONArray results = jo.optJSONArray("results");
            if (results != null && results.length() > 0) {
                return results.getJSONObject(0).optString("formatted_address", "");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "httpAddressLocation E: " + e.getMessage());
        }
        return "";
    }

    /*
     * Keeps the OCR server list Prefs loc_ip0..4 gap-free: valid "host:port" entries first, no duplicates.
     */
    public static void corectListIpAddress(Context context) {
        List<String> hosts = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            String ip = trimAllW(Crm.getPrefsByKey(context, "loc_ip" + i));
            if (!TextUtils.isEmpty(ip) && isUrlValid("http://" + ip) && ip.indexOf(':') > 0 && !hosts.contains(ip)) {
                hosts.add(ip);
            }
        }
        for (int i = 0; i < 5; i++) {
            String value = i < hosts.size() ? hosts.get(i) : "";
            if (!value.equals(Crm.getPrefsByKey(context, "loc_ip" + i))) {
                Crm.savePrefsByKey(context, "loc_ip" + i, value);
            }
        }
    }

    /*
     * Socket (OCR / credit server) requests are allowed by the remote sets and a server is known (Prefs avb_access, loc_ip0).
     */
    public static boolean isSocketRequestAccess(Context context) {
        return Crm.getBoolPrefsByKey(context, "avb_access") && !TextUtils.isEmpty(Crm.getPrefsByKey(context, "loc_ip0"));
    }

    //endregion

    //region device, accounts, permissions

    public static boolean isDebugMode(Context context) {
        if (context == null) {
            return false;
        }
        try {
            return context.getResources().getBoolean(R.bool.test_mode);
        } catch (Exception e) {
            return false;
        }
    }

    public static void showDebugInfo(Context context, String msg) {
        if (isDebugMode(context)) {
            showToastOnUiThread(context, msg);
        }
    }

    public static void showToastOnUiThread(final Context context, final String msg) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /*
     * All permissions granted? If not and request is set, asks for the missing ones (result to the Activity).
     */
    public static boolean checkPermission(Context context, String[] permissions, int requestCode, boolean request) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (request && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), requestCode);
        }
        return false;
    }

    /*
     * Resumed Activity of the app, null if none.
     */
    public static Activity getActivity() {
        return BaseBusinessCardReaderApplication.getResumedActivity();
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /*
     * Name of the device owner (contacts profile), "" if unknown.
     */
    public static String getOwnerName(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                return name == null ? "" : name;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getOwnerName E: " + e.getMessage());
        }
        return "";
    }

    /*
     * First Google account of the device, "" if none.
     */
    public static String getFirstAccountName(Context context) {
        String[] accounts = GoogleHelper.getAllAccounts(context);
        return (accounts == null || accounts.length == 0) ? "" : accounts[0];
    }

    /*
     * Names of the device accounts contacts can be saved to; with addDevice the device itself (model name) comes first.
     */
    public static CharSequence[] getAccountNames(Context context, boolean addDevice) {
        Set<String> names = new LinkedHashSet<>();
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                names.add(account.name);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getAccountNames E: " + e.getMessage());
        }
        List<CharSequence> result = new ArrayList<>();
        if (addDevice) {
            result.add(Build.MODEL);
        }
        result.addAll(names);
        return result.toArray(new CharSequence[0]);
    }

    public static String getPushNotifId(Context context) {
        return Crm.getPrefsByKey(context, "notif_1d");
    }

    public static boolean isGDPRCountry(Context context) {
        String country = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                country = tm.getSimCountryIso();
                if (TextUtils.isEmpty(country)) {
                    country = tm.getNetworkCountryIso();
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "isGDPRCountry E: " + e.getMessage());
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return GDPR_COUNTRIES.contains(country.toUpperCase(Locale.US));
    }

    //endregion

    //region prefs-driven flags

    /*
     * GoogleHelper token data saved by GoogleHelper.tokenDataToShPref (Prefs temail, ttoken, texp).
     */
    public static void loadGoogleHelperSetsFromShPref(Context context) {
        GoogleHelper helper = GoogleHelper.getInstance();
        if (helper == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        String tokenMail = prefs.getString("temail", "");
        String token = prefs.getString("ttoken", "");
        long expiration = prefs.getLong("texp", 0L);
        if (TextUtils.isEmpty(tokenMail) || TextUtils.isEmpty(token) || expiration <= System.currentTimeMillis()) {
            return;
        }
        helper.setTokenMail(tokenMail);
        helper.setTokenData(token);
        helper.setExpirationToken(expiration);
        Log.d(LOG_TAG, "loadGoogleHelperSetsFromShPref restored token of " + subStr(tokenMail, 3, true));
    }

    public static boolean isCampaign(Context context) {
        return !TextUtils.isEmpty(Crm.getTmp2Value(context, "campaign_id"));
    }

    /*
     * Salesforce reminder task wanted (Prefs remind_task_value: minutes from now, set when wanted).
     */
    public static boolean isRemainder(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        return prefs.contains("remind_task_value") && Crm.getIntPrefsByKey(context, "remind_task_value") >= 0;
    }

    public static boolean isOauthAuthorize(Context context, String crmType) {
        return crmType != null && OAUTH_CRMS.contains(crmType.toLowerCase(Locale.US));
    }

    private static boolean isSalesForce(Context context) {
        return "salesforcecrm".equalsIgnoreCase(Crm.getTypeOfCrm(context));
    }

    /*
     * Salesforce has a session key (password login or OAuth).
     */
    public static boolean isSalesForceLogined(Context context) {
        return isSalesForce(context) && !TextUtils.isEmpty(Crm.getCrmKey(context));
    }

    /*
     * Salesforce connected through the OAuth page: no user name, refresh token kept as security key.
     */
    public static boolean isSalesForceNewAuthorize(Context context) {
        return isSalesForce(context) && TextUtils.isEmpty(Crm.getCrmUserName(context))
                && !TextUtils.isEmpty(Crm.getCrmSecurityKey(context));
    }

    /*
     * Salesforce without user name and without refresh token: the OAuth page has to be run before sending.
     */
    public static boolean isLaunchAuthorize(Context context) {
        return isSalesForce(context) && TextUtils.isEmpty(Crm.getCrmUserName(context))
                && TextUtils.isEmpty(Crm.getCrmSecurityKey(context));
    }

    /*
     * Capsule page where the user creates the API token, for an account URL "https://<account>.capsulecrm.com".
     */
    public static String getExtraPasswordUrlForCapsuleCrm(Context context, String crmUrl) {
        String url = validAndFixURL(crmUrl);
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String host = Uri.parse(url).getHost();
        if (host == null || !host.toLowerCase(Locale.US).endsWith(".capsulecrm.com")) {
            return "";
        }
        return "https://" + host + "/user/api";
    }

    /*
     * Which CRM credentials are filled, for the diagnostic log only: U(rl) L(ogin) P(assword) K(ey) S(ecurity key), +/-.
     */
    public static String getAbreavituraCredentional(Context context) {
        return "U" + (TextUtils.isEmpty(Crm.getCrmUrl(context)) ? "-" : "+")
                + "L" + (TextUtils.isEmpty(Crm.getCrmUserName(context)) ? "-" : "+")
                + "P" + (TextUtils.isEmpty(Crm.getCrmPassword(context)) ? "-" : "+")
                + "K" + (TextUtils.isEmpty(Crm.getCrmKey(context)) ? "-" : "+")
                + "S" + (TextUtils.isEmpty(Crm.getCrmSecurityKey(context)) ? "-" : "+");
    }

    public static boolean willUploadCardImageS3(Context context) {
        return PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_upload_card_image_key), false);
    }

    public static boolean willUploadVoiceNoteS3(Context context) {
        return PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_upload_voice_note_key), false);
    }

    /*
     * A recognised card image is kept for preview (Prefs image_uri).
     */
    public static boolean isShowCardImage(Context context) {
        return !TextUtils.isEmpty(Crm.getPrefsByKey(context, "image_uri"));
    }

    /*
     * ABBYY fallback only for paying users: corporate licence or a paid balance confirmed by the server today.
     */
    public static boolean isValidAbbyAccess(Context context) {
        return Crm.isCorporateUser(context) || isPositiveBalansToday();
    }

    //endregion

    //region credits: positive balance, gift ("halyava"), social-network offer

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().getTime());
    }

    private static SharedPreferences appPrefs() {
        return BaseBusinessCardReaderApplication.getAppContext().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    }

    /*
     * The "122" answer of today showed a paid balance (total >= 16).
     */
    public static void setPositiveBalansToday() {
        appPrefs().edit().putString("pos_bal_day", today()).apply();
    }

    public static void clearPositiveBalansToday() {
        appPrefs().edit().remove("pos_bal_day").apply();
    }

    public static boolean isPositiveBalansToday() {
        return today().equals(appPrefs().getString("pos_bal_day", ""));
    }

    /*
     * Gift offer from the remote sets, Prefs pref_halyava "t<HH><count>" (active) or "f000":
     * 0 -> "t", 1 -> hour "HH", 2 -> count; "" for every index when no offer is active.
     */
    public static String getHalyavaParam(Context context, int index) {
        String param = Crm.getPrefsByKey(context, "pref_halyava");
        if (param == null || param.length() < 4 || param.charAt(0) != 't') {
            return "";
        }
        switch (index) {
            case 0:
                return "t";
            case 1:
                return param.substring(1, 3);
            case 2:
                return param.substring(3);
            default:
                return "";
        }
    }

    public static boolean showNotificationToday(Context context) {
        return today().equals(Crm.getPrefsByKey(context, "halyava_day"));
    }

    public static void saveHalyavaShowDay(Context context) {
        Crm.savePrefsByKey(context, "halyava_day", today());
    }

    public static void saveHalyavaCount(Context context, int count) {
        Crm.savePrefsByKey(context, "halyava_cnt", count);
    }

    /*
     * Free recognitions of the gift announced today (the server checks the daily gift limit); 0 on other days.
     */
    public static long getHalyavaCount(Context context) {
        if (!showNotificationToday(context)) {
            return 0;
        }
        return Math.max(0, Crm.getIntPrefsByKey(context, "halyava_cnt"));
    }

    public static boolean isGiftNotifAvailable(Context context) {
        return !TextUtils.isEmpty(getHalyavaParam(context, 0)) && !Crm.isCorporateUser(context);
    }

    /*
     * Arms (or cancels) the daily gift alarm -> AlarmBroadcastReceiver -> NotificationService at the offer hour:
     * the next such hour when (re)configured, tomorrow's after a run of the service.
     */
    public static void procesingPresent(Context context, boolean fromSetup) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class).putExtra("code", "halyava");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_PRESENT_REQUEST, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int hour = strToInt(getHalyavaParam(context, 1), -1);
        if (hour < 0 || hour > 23) {
            alarmManager.cancel(pendingIntent);
            Log.d(LOG_TAG, "procesingPresent no offer - alarm off");
            return;
        }
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (!fromSetup || next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmManager.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pendingIntent);
        Log.d(LOG_TAG, "procesingPresent alarm at " + next.getTime());
    }

    /*
     * Social-network offer from the remote sets: "t:<offer id>:<credits>" (active) or "f:000:0".
     */
    public static void procesingNetWorkOffer(Context context, String param) {
        String[] parts = param == null ? new String[0] : param.split(":");
        boolean active = parts.length == 3 && "t".equals(parts[0]) && strToInt(parts[2], 0) > 0;
        Crm.savePrefsByKey(context, "pref_nw_offer_c", active ? parts[1] : "");
        Crm.savePrefsByKey(context, "pref_nw_offer_cnt", active ? strToInt(parts[2], 0) : 0);
    }

    /*
     * Credits of the active social-network offer, 0 if none, already used (NetworkBaseActivity) or corporate user.
     */
    public static int getCountNetworkOfferCredits(Context context) {
        String offerId = Crm.getPrefsByKey(context, "pref_nw_offer_c");
        if (TextUtils.isEmpty(offerId) || Crm.isCorporateUser(context)) {
            return 0;
        }
        String used = Crm.getPrefsByKey(context, "pref_nw_offer_l_" + Crm.getPrefsByKey(context, "pref_nw_offer_tp_") + offerId);
        if (!TextUtils.isEmpty(used)) {
            return 0;
        }
        return Math.max(0, Crm.getIntPrefsByKey(context, "pref_nw_offer_cnt"));
    }

    /*
     * Banner section of the remote sets: {"active":bool, "banners":[{"id","ver","file","url","download"}],
     * "bucket":S3 bucket, "subdir":S3 prefix} -> Prefs read by MainBaseActivity.showReklama.
     */
    public static void procesingReklama(Context context, JSONObject banner) {
        JSONArray banners = banner.optJSONArray("banners");
        boolean active = banner.optBoolean("active", false) && banners != null && banners.length() > 0;
        Crm.savePrefsByKey(context, "reklama_en", active);
        Crm.savePrefsByKey(context, "reklama_file_name", active ? banner.toString() : "");
        Crm.savePrefsByKey(context, "reklama_back", banner.optString("bucket", ""));
        Crm.savePrefsByKey(context, "reklama_amazon_sub", banner.optString("subdir", ""));
    }

    //endregion

    //region statistics, logs, S3

    public static void sendStatistic(Tracker tracker, String category, String action, String label, long value) {
        if (tracker == null) {
            return;
        }
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setValue(value);
        if (label != null) {
            builder.setLabel(label);
        }
        tracker.send(builder.build());
    }

    /*
     * Marks the logs for upload (Prefs log_pref = key), unless the remote sets deny logs or switch this key off;
     * MainBaseActivity sends them with SendLogsTask on its next resume.
     */
    public static void sendLogError(Context context, String key) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
            if (prefs.getBoolean("deny_send_log", false)) {
                return;
            }
            if (prefs.contains(key) && !prefs.getBoolean(key, true)) {
                return;
            }
            Crm.savePrefsByKey(context, "log_pref", key);
            Log.d(LOG_TAG, "sendLogError " + key);
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendLogError E: " + e.getMessage());
        }
    }

    /*
     * Uploads text as "<ms>_<id>.txt" under the purchase prefix of the S3 bucket.
     */
    public static void sendTextToS3(Context context, String id, String text) {
        File file = new File(createDirectoriesIfNeeded(),
                String.format(Locale.US, "%d_%s.txt", System.currentTimeMillis(), id == null ? "" : id.replaceAll("\\W", "_")));
        if (!saveTxtDataToFile(context, file.getAbsolutePath(), text)) {
            return;
        }
        GoogleHelper helper = GoogleHelper.getInstance();
        if (helper == null) {
            Log.e(LOG_TAG, "sendTextToS3 GoogleHelper not initialised");
            return;
        }
        helper.doTransfer(String.format("%s %s", Constants.BUCKET_SUB_DIR_PURCHASE, file.getAbsolutePath()),
                new Log.UploadAmazonListener(), null);
    }

    /*
     * Drops the local Cognito Sync cache (identity, datasets) after a "unique constraint" failure.
     */
    public static void clearCognitoDB(Context context) {
        try {
            AmazonUtil.getSyncManag(context).wipeData();
        } catch (Exception e) {
            Log.e(LOG_TAG, "clearCognitoDB E: " + e.getMessage());
        }
    }

    /*
     * Zips the logs and uploads them (Log.sendLogsToAmazon) for the reason kept in Prefs log_pref.
     */
    public static class SendLogsTask extends AsyncTask<Void, Void, Void> {
        private final Context context;

        public SendLogsTask(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String part = Crm.getPrefsByKey(context, "log_pref");
                if (TextUtils.isEmpty(part)) {
                    return null;
                }
                Crm.savePrefsByKey(context, "log_pref", "");
                Log.sendLogsToAmazon(context, part);
            } catch (Exception e) {
                Log.e(LOG_TAG, "SendLogsTask E: " + e.getMessage());
            }
            return null;
        }
    }

    //endregion

    //region intents and dialogs

    public static void runUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String s = trimAllW(url);
        if (!s.matches("(?i)^[a-z][a-z0-9+.-]*:.*")) {
            s = "http://" + s;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
        startActivity(context, intent);
    }

    /*
     * Store page of packageName ("" = this app) to rate or buy it.
     */
    public static void RateApp(Context context, String packageName) {
        String pkg = TextUtils.isEmpty(packageName) ? context.getPackageName() : packageName;
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        if (market.resolveActivity(context.getPackageManager()) != null) {
            startActivity(context, market);
        } else {
            startActivity(context, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "startActivity E: " + e.getMessage());
        }
    }

    public static void getConvertToHtmlLink(TextView textView, String html) {
        textView.setText(Html.fromHtml(html));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void ShowInforamtionAlterDialog(Context context, int titleId, int messageId) {
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /*
     * "Only in the Pro version" dialog; Buy opens the store page of the multi-CRM app.
     */
    public static void ShowInforamtionAndOffersBuyProAlterDlg(final Context context, int titleId, int messageId) {
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.buy_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RateApp(context, PRO_PACKAGE);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /*
     * Personal-data consent; Prefs gdprey = 2 accepted, 1 declined (asked again at the next start).
     */
    public static void showGDPRDlg(final Context context, boolean firstRun) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.prefs_gdpr_title)
                .setMessage(R.string.gdpr_dlg_message)
                .setCancelable(!firstRun)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Crm.savePrefsByKey(context, "gdprey", 2);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Crm.savePrefsByKey(context, "gdprey", 1);
                    }
                })
                .show();
    }

    /*
     * Workbooks login with several databases: the user picks one (GlobalVariables.workbooksDBId) and the
     * connect button is pressed again. dbValue: {"databases":[{"id","name"}]} or that array.
     */
    public static void workbooksSelectDBAlterDlg(Context context, String dbValue, final Button button) throws JSONException {
        String value = dbValue.trim();
        JSONArray databases = value.startsWith("[") ? new JSONArray(value) : new JSONObject(value).getJSONArray("databases");
        if (databases.length() == 0) {
            throw new JSONException("no databases");
        }
        final int[] ids = new int[databases.length()];
        String[] names = new String[databases.length()];
        for (int i = 0; i < databases.length(); i++) {
            JSONObject db = databases.getJSONObject(i);
            ids[i] = db.optInt("id", -1);
            names[i] = db.optString("name", String.valueOf(ids[i]));
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.select)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GlobalVariables.workbooksDBId = ids[which];
                        Log.d(LOG_TAG, "workbooksSelectDB " + ids[which]);
                        button.performClick();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    //endregion

    //region CRM error texts

    /*
     * {title, description, "true"/"false" = known error} for a CRM answer: authorisation failures and
     * wrong addresses get an explaining text, anything else is passed through as unknown.
     */
    public static String[] getSmartDescriptionError(Context context, String crmType, int httpCode, String error, String description) {
        String title = error == null ? "" : error;
        String descr = description == null ? "" : description;
        switch (httpCode) {
            case 401:
            case 403:
                if ("actpremcrm".equalsIgnoreCase(crmType) && httpCode == 401) {
                    return new String[]{title, context.getString(R.string.smartErrDescrActPrem401), "true"};
                }
                return new String[]{title, context.getString(R.string.smartErrDescAuthFailure), "true"};
            case 404:
            case 405:
                return new String[]{title, context.getString(R.string.http_error_404) + Crm.getCrmUrl(context), "true"};
            default:
                return new String[]{title, descr, "false"};
        }
    }

    //endregion
}
