package com.fenvidex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.R;

/**
 * Error dialog of the CRM screens: the message, and on "Details" the server's
 * response and its header (error description).
 */
public class ShowErrorDialog implements Runnable {

    private final Activity activity;
    private final String title;
    private final String message;
    private final String response;
    private final String header;

    public ShowErrorDialog(Activity activity, String title, String message, String response, String header) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.response = response;
        this.header = header;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);

        final String details = getDetails();
        if (!TextUtils.isEmpty(details)) {
            builder.setNeutralButton(R.string.error_dlg_details, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.error_dlg_details)
                            .setMessage(details)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            });
        }
        builder.show();
    }

    private String getDetails() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(response)) {
            sb.append(response.trim());
        }
        if (!TextUtils.isEmpty(header)) {
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(header.trim());
        }
        return sb.toString();
    }
}
