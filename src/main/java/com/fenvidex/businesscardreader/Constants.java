package com.fenvidex.businesscardreader;

import com.amazonaws.regions.Regions;

public class Constants {

    // Region of the Cognito identity pool (GlobalVariables.encryptPoolId) and of the S3 bucket
    public static final Regions AMAZON_REGION = Regions.US_EAST_1;

    // S3 key prefixes inside GlobalVariables.bucketName; GoogleHelper.doTransfer takes "<prefix> <local file>"
    public static final String BUCKET_SUB_DIR_LOGS = "logs/";
    public static final String BUCKET_SUB_DIR_PURCHASE = "purchase/";
    public static final String BUCKET_SUB_DIR_BUY_CLICK = "buy_click/";
}
