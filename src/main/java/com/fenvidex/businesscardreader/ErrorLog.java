/*
 * Holds one process-wide error record in static fields that any code can set and the UI can read
 * and format. The first error recorded sticks: while an error is present, later set calls are
 * ignored unless they are flagged as known. Clear must run before a new unknown error can be
 * stored.
 */
package com.fenvidex.businesscardreader;

import android.text.TextUtils;

public class ErrorLog {

    public static int error_code = 0;
    public static String error = "";
    public static String error_description = "";
    public static String error_detail = "";
    public static TypeTask typeTask = TypeTask.UNKN;
    public static boolean knownError = false;

    public static void Clear(){
        error_code = 0;
        error = "";
        error_description = "";
        error_detail = "";
        typeTask = TypeTask.UNKN;
        knownError = false;
    }
    /**
     * Works like the six-argument form with an empty detail.
     */
    public static void set(int errorcode, String strError, String strErrorDescription,  boolean isKnownError, TypeTask type){
        if (isError() && !isKnownError)
            return;

        set(errorcode, strError, strErrorDescription, "", isKnownError, type);
    }

    public static void set(int errorcode, String strError, String strErrorDescription, String detail, boolean isKnownError, TypeTask type){
        if (isError() && !isKnownError)
            return;

        error_code = errorcode;
        error = strError;
        error_description = strErrorDescription;
        error_detail = detail;
        typeTask = type;
        knownError = isKnownError;
    }

    /**
     * Adds labels only when both error and description are non-empty. Example: error E,
     * description D and code 5 give the lines "Error: E", "Description: D" and "Code: 5"; error E
     * alone gives just "E".
     */
    public static String get() {
        boolean b = (TextUtils.isEmpty(error) || (TextUtils.isEmpty(error_description)));
        String s = "";

        if (!TextUtils.isEmpty(error)){
            if (!b)
                s = "Error: ";
            s =  s + error + "\n";
        }
        if (!TextUtils.isEmpty(error_description)){
            if (!b)
                s += "Description: ";
            s = s + error_description + "\n";

        }
        if (error_code != 0) {
            s += "Code: " + error_code;
        }

        if (!TextUtils.isEmpty(s.trim()))
            Log.d("ErrorLog", "get: " + s.trim(), 3);

        return s.trim();
    }

    public static String getDetail() {
        return error_detail;
    }

    public static TypeTask getTypeTask() {
        return typeTask;
    }
    public static boolean isKnownError() {
        return knownError;
    }

    /**
     * Only a positive code, a non-empty error or a non-empty description counts; a detail alone or
     * a negative code does not.
     */
    public static boolean isError() {
        if (error_code > 0)
            return true;

        if (!TextUtils.isEmpty(error))
            return true;

        if (!TextUtils.isEmpty(error_description))
            return true;
        return false;
    }

    public enum TypeTask {
        UNKN,
        LOGIN,
        SAVE,
        REST_CLIENT
    }
}
