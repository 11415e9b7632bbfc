/*
 * Holds an empty object list and the crm_field and crm_label key names; its constructor has an
 * empty body.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class RowDataEdit {
    String TAG = "RowDataEdit";
    private List<Object> list = new ArrayList<>();
    private String PR_CRM_FIELD = "crm_field";
    private String PR_CRM_LABEL = "crm_label";

    public RowDataEdit() throws JSONException {

    }
}
