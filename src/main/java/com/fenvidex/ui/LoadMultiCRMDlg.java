package com.fenvidex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.CrmData;
import com.fenvidex.businesscardreader.MultiLogActivity;
import com.fenvidex.businesscardreader.R;

/**
 * Shown when Freshsales refuses the login (401) in the multi-CRM build: the message
 * (R.string.fresh_sales_load_multi) and an offer to open the CRM list (MultiLogActivity)
 * to pick or add the connection.
 */
public class LoadMultiCRMDlg implements Runnable {

    private final Activity activity;
    private final String title;
    private final String message;

    public LoadMultiCRMDlg(Activity activity, String title, String message) {
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        if (CrmData.isMultiMode()) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(activity, MultiLogActivity.class);
                    intent.putExtra("Prefs", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
        } else {
            builder.setPositiveButton(R.string.ok, null);
        }
        builder.show();
    }
}
