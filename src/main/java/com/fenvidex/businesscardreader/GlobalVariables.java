package com.fenvidex.businesscardreader;

public class GlobalVariables {

    // build
    public static String version = "1.1.171";
    public static boolean isAmazonApk = false;
    public static boolean testMode = false;

    // Amazon (placeholders: no real bucket / identity pool in this build)
    public static String bucketName = "bcr-logs-example";
    public static String encryptPoolId = "us-east-1:00000000-0000-0000-0000-000000000000";

    // billing / recognition
    public static long lastTimeSyncSucc = 0;
    public static int countAccessWithoutSync = 0;
    public static int countRecgnToday = 0;
    public static String keyInfo = "";
    // ABBYY application last used; never the default partner app "Business Card Reader for XXXXX CRM"
    public static String lastAbbyApp = "";

    // activity state
    public static boolean needDestroyApk = false;
    public static boolean needScanAgain = false;
    public static boolean bGoogleAccSelectShow = false;
    public static boolean bShowGDPRDlg = false;

    // remote sets / banner downloads (ms)
    public static long timeStartDownloadSettingsMsec = 0;
    public static long timeLastDownloadSettingsMsec = 0;
    public static long timeStartDownloadReklMsec = 0;
    public static long timeLastDownloadReklMsec = 0;
    public static int lastReklamaShowItem = -1;

    // social network offer text uploaded with the offer result
    public static String text = "";

    // CRM specific
    public static String amoCrmCustomField = "";
    public static int bitrix24FolderIdNumber = -1;
    public static boolean isHubspotOwnerIdRequest = false;
    public static int workbooksDBId = -1;

    /*
     * One row of the multi-CRM connection list (table log: _id, nameConn, logged).
     */
    public static class CrmInfo {
        public int id;
        public String nameConn;
        public boolean logged;

        public CrmInfo(int id, String nameConn, int logged) {
            this.id = id;
            this.nameConn = nameConn;
            this.logged = logged != 0;
        }
    }
}
