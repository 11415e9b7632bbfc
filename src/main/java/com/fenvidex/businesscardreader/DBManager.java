/*
 * Shares one writable SQLite connection across the app through a process-wide singleton, and
 * offers static helpers that read and write the log and crm tables. Each helper gets the
 * connection from openDatabase and gives it back through closeDatabase in a finally block, so the
 * reference count returns to where it was. The connection is closed only when the last user
 * releases it. initializeInstance must run with a helper before any other call, or getInstance
 * throws. The write helpers send a refresh broadcast after a successful write so list screens can
 * reload.
 */
package com.fenvidex.businesscardreader;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class DBManager {
    private static final String TAG = "DBManager";
    /**
     * Created once by initializeInstance; until then getInstance throws IllegalStateException.
     */
    private static DBManager instance;
    /**
     * Set only on the first initializeInstance call; a later call with a different helper is
     * ignored because instance is already non-null.
     */
    private static SQLiteOpenHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;
    /**
     * Counts openDatabase calls not yet matched by closeDatabase. Example: open, open, close
     * leaves 1, so the connection stays open for the remaining caller.
     */
    private int mOpenCounter;

    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DBManager();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DBManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(TAG
                    + " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        // A count of 1 means every earlier user has released the connection and it was closed, so
        // a fresh one is fetched even though mDatabase still holds the closed object.
        if (mOpenCounter == 1 || mDatabase == null) {
            // Opening new database
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        mOpenCounter--;
        // Closes only when the last outstanding open is released; the field keeps the closed
        // object, which openDatabase replaces on the next first open.
        if (mOpenCounter == 0) {
            // Closing database
            if (mDatabase != null)
                mDatabase.close();
        }
    }

    /**
     * Returns the _id of every log row, or only rows with logged = 1 when UseloggedOnly is set. An
     * empty result, a null cursor or any exception gives null rather than an empty array.
     */
    public static int[] getLoggedIdArray(boolean UseloggedOnly) {
        try {
            int[] aid = null;
            String s = "select _id from log";
            if (UseloggedOnly) {
                s += " where logged = 1";
            }
            SQLiteDatabase db = DBManager.getInstance().openDatabase();
            Cursor cursor = db.rawQuery(String.format(s), null);
            if (cursor != null) {
                aid = new int[cursor.getCount()];
                cursor.moveToFirst();
                if (cursor.moveToFirst()) {
                    int i = 0;
                    do {
                        aid[i] = cursor.getInt(0);
                        i++;
                    } while (cursor.moveToNext());
                    cursor.close();
                } else {
                    Log.e(TAG, "getLoggedIdArray cursor error ");
                    aid = null;
                    cursor.close();
                }
            } else {
                Log.e(TAG, "getLoggedIdArray cursor error 2");
                aid = null;
            }
            return aid;

        } catch (Exception e) {
            Log.e(TAG, "getLoggedIdArray E: " + e.getMessage());
            return null;
        } finally {
            DBManager.getInstance().closeDatabase();
        }
    }


    /**
     * Builds one display line per log row joined to its crm row, sorted by crm name and then
     * connection name ("order by 2,1" refers to the second and first selected columns). There is
     * no catch, so query errors reach the caller after the connection is released; an empty result
     * gives null.
     */
    public static String[] getLoggedArray(boolean UseloggedOnly) {
        try {
            String[] saArray = null;
            String s = "select nameConn, name, is_lead from log l, crm c where l.crm_id=c._id";
            if (UseloggedOnly) {
                s += " and logged = 1";
            }
            s += String.format(" order by 2,1");

            SQLiteDatabase db = DBManager.getInstance().openDatabase();
            Cursor cursor = db.rawQuery(String.format(s), null);
            if (cursor != null) {
                saArray = new String[cursor.getCount()];
                cursor.moveToFirst();
                if (cursor.moveToFirst()) {
                    int i = 0;
                    do {
                        boolean isLead = cursor.getInt(2) == 1;
                        // Example: name X, nameConn Y and is_lead 1 give "X Y lead - true"; any
                        // other is_lead value prints false.
                        saArray[i] = String.format("%s %s lead - %s", cursor.getString(1), cursor.getString(0), isLead);
                        i++;
                    } while (cursor.moveToNext());
                    cursor.close();
                } else {
                    Log.e(TAG, "getLoggedIdArray cursor error ");
                    saArray = null;
                    cursor.close();
                }
            } else {
                Log.e(TAG, "getLoggedIdArray cursor error 2");
                saArray = null;
            }

            return saArray;

        } finally {
            DBManager.getInstance().closeDatabase();
        }
    }


    /**
     * Pairs each log id with its crm type so callers can split on #. Example: tp actcrm and _id 7
     * give "actcrm#7". The join drops log rows without a crm row; an empty result gives null and
     * exceptions propagate.
     */
    public static String[] getLoggedTypeCRMAndIdArray(boolean UseloggedOnly) {
        try {
            String[] saArray = null;
            String s = "select c.tp,l._id from log l, crm c where l.crm_id=c._id";
            if (UseloggedOnly) {
                s += " and logged = 1";
            }
            String format = "%s#%d";
            SQLiteDatabase db = DBManager.getInstance().openDatabase();
            Cursor cursor = db.rawQuery(String.format(s), null);
            if (cursor != null) {
                saArray = new String[cursor.getCount()];
                cursor.moveToFirst();

                if (cursor.moveToFirst()) {
                    int i = 0;
                    do {
                        saArray[i] = String.format(format, cursor.getString(0), cursor.getInt(1));
                        i++;
                    } while (cursor.moveToNext());
                    cursor.close();
                } else {
                    Log.e(TAG, "getLoggedTypeCRMArray cursor error ");
                    saArray = null;
                    cursor.close();
                }
            } else {
                Log.e(TAG, "getLoggedTypeCRMArray cursor error 2");
                saArray = null;
            }
            return saArray;
        } finally {
            DBManager.getInstance().closeDatabase();
        }
    }


    /**
     * Reads the first count columns of the first row as strings. When db is null it borrows the
     * shared connection and releases it afterwards; a db passed in by the caller is left open.
     * Empty sql, no rows or a query error give null.
     */
    public static String[] getSingleRow(SQLiteDatabase db, String sql, int count) {
        boolean needCloseDB = db == null;
        if (TextUtils.isEmpty(sql))
            return null;

        String[] sa = null;
        if (needCloseDB) {
            db = DBManager.getInstance().openDatabase();
        }
        try {
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    sa = new String[count];
                    for (int i = 0; i < count; i++) {
                        sa[i] = cursor.getString(i);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("DBManager", "getSingleRow E : " + e.getMessage());
        } finally {
            if (needCloseDB)
                DBManager.getInstance().closeDatabase();
        }

        return sa;
    }

    /**
     * Deletes the log row with this _id. A missing id deletes nothing, and errors are only logged,
     * so the caller cannot tell a failure from a success.
     */
    public static void deleteFtomTableLog(int id) {
        Log.d("DBManager", "deleteFtomTableLog; id = " + id, 5);
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            String queryStr = "delete from log where _id=" + id;
            db.execSQL(queryStr);
        } catch (Exception e) {
            Log.e("DBManager", "deleteFtomTableLog;E " + e.getMessage());
        } finally {
            DBManager.getInstance().closeDatabase();
        }
    }

    /**
     * Returns the number of rows updated, which is 0 when the id does not exist, or -1 on error.
     * The refresh broadcast is sent only when the update did not throw.
     */
    public static long changeNameConnTableLog(int id, String sNameConn) {
        long res = -1;
        Log.d("DBManager", "changeNameConnTableLog;  " + sNameConn, 5);
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {

            ContentValues args = new ContentValues();
            args.put("nameConn", sNameConn);
            res = db.update("log", args, "_id = " + id, null);

            Log.d("DBManager", "changeNameConnTableLog;res = " + res, 5);

            Intent intent = new Intent("aa.refresh.list.broadcast");
            BaseBusinessCardReaderApplication.getAppContext().sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("DBManager", "changeNameConnTableLog; E: " + e.getMessage());
            res = -1;
        } finally {
            DBManager.getInstance().closeDatabase();
        }
        return res;
    }

    /**
     * Writes every column of a log row in one call. With isInsert true it inserts and returns the
     * new row id, ignoring id. Otherwise it updates row id and returns the count of affected rows.
     * Any exception gives -1 and skips the broadcast.
     */
    public static long changeTableLog(int id, int crm_id, String nameConn, String key, String url, String login,
                                      String psw, String sec_key, String tmp2, int is_lead, int logged,
                                      String customField, String predCustomValue, boolean isInsert) {
        long res = -1;
        Log.d("DBManager", "changeTableLog; insert = " + isInsert, 5);
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            ContentValues args = new ContentValues();
            args.put("nameConn", nameConn);
            args.put("key", key);
            args.put("crm_id", crm_id);
            args.put("url", url);
            args.put("login", login);
            args.put("psw", psw);
            args.put("sec_key", sec_key);
            args.put("is_lead", is_lead);
            args.put("logged", logged);
            args.put("tmp2", tmp2);
            args.put("custom_field", customField);
            args.put("pred_custom_value", predCustomValue);

            if (isInsert)
                res = db.insert("log", null, args);
            else
                res = db.update("log", args, "_id = " + id, null);

            Log.d("DBManager", "changeTableLog;res = " + res, 5);

            Intent intent = new Intent("aa.refresh.list.broadcast");
            BaseBusinessCardReaderApplication.getAppContext().sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("DBManager", "changeTableLog; E: " + e.getMessage());
            res = -1;
        } finally {
            DBManager.getInstance().closeDatabase();
        }
        return res;
    }

    /**
     * Among the crm rows whose tp matches act%crm, keeps only the one equal to the actcrmtype
     * preference. Example: a preference of actcrm deletes a row with tp actpremcrm and keeps the
     * actcrm row. Any preference value other than these two leaves the table untouched.
     */
    public void correctActCrm(Context ctx) {
        Log.d("DBManager", "correctActCrm before " + testDB("select * from crm"));
        String s = Crm.getPrefsByKey(ctx, "actcrmtype");

        if (!(s.equalsIgnoreCase("actpremcrm") || s.equalsIgnoreCase("actcrm"))) {
            Log.e("DBManager", "correctActCrm; s = " + s);
            return;
        }
        String queryStr = "delete from crm where tp like 'act%crm'";
        queryStr += " and tp <>" + String.format(" '%s'", s);
        try {
            SQLiteDatabase db = DBManager.getInstance().openDatabase();

            db.execSQL(queryStr);

        } finally {
            DBManager.getInstance().closeDatabase();
        }
        Log.d("DBManager", "correctActCrm after " + testDB("select * from crm"));
    }

    /**
     * Dumps a query result as text: first a header line with each column name followed by ";",
     * then one line per row with the values separated by "; ". No rows gives an empty string; a
     * null connection or any exception gives null.
     */
    public static String testDB(String sql) {
        try {

            SQLiteDatabase db = DBManager.getInstance().openDatabase();
            if (db == null) return null;

            StringBuilder sb = new StringBuilder();
            Cursor cursor = db.rawQuery(sql, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String sb2 = "";
                    for (String sx : cursor.getColumnNames()) {
                        sb2 += sx + ";";

                    }
                    sb.append(sb2 + "\n");

                    do {
                        sb2 = "";
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            sb2 += cursor.getString(i) + "; ";
                        }
                        sb.append(sb2 + "\n");
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } else {
                Log.d("DBManager", "testDB Cursor is null");
            }
            DBManager.getInstance().closeDatabase();
            return sb.toString();

        } catch (Exception e2) {
            Log.e("DBManager", "testDB E: " + e2.getMessage(), 1);

            return null;
        }
    }

}
