/*
 * Turns a custom field set into the flat list behind a field editor: each group becomes a
 * GroupItem followed by its fields. Top-level keys are groups, each holding "group_name", an
 * optional "order" and a "data" array of field objects. getItemsList builds RowItem objects. For
 * unedited fields, it also fills the candidate CRM field lists from CustomFields, using
 * allFieldsJA and customFieldSetItem. getItemsEditList adds the field JSON text instead and skips
 * hidden fields. Both append to the same list field, so calling either method again on one
 * instance adds to the earlier results.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.text.TextUtils;
import android.util.Log;

import com.fenvidex.businesscardreader.CrmData;
import com.fenvidex.businesscardreader.CustomFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RowData {
    String TAG = "RowData";
    private List<Object> list = new ArrayList<>();
    private ArrayList<String> mDataset1;
    private String PR_CRM_FIELD = "crm_field";
    private String PR_CRM_LABEL = "crm_label";
    private JSONArray allFieldsJA = null;
    private int customFieldSetItem = 0;
    private JSONObject customFieldSetJS = null;

    /**
     * customFieldSetItem selects which entries of allFieldsJA apply to this set, matched against
     * "only_arrs_item" in getInfoObject.
     */
    public RowData(JSONObject customFieldSetJS, JSONArray allFieldsJA, int customFieldSetItem) throws Exception {
        this.allFieldsJA = allFieldsJA;
        this.customFieldSetItem = customFieldSetItem;
        this.customFieldSetJS = customFieldSetJS;
    }

    /**
     * null until getItemsList has run.
     */
    public ArrayList<String> getOcrLabelList() {
        return mDataset1;
    }

    /**
     * An empty or null argument falls back to the set given to the constructor. Text that does not
     * parse as JSON leaves the list unchanged.
     */
    public List<Object> getItemsList(String customFieldSetString) {
        mDataset1 = new ArrayList<>();

        if (TextUtils.isEmpty(customFieldSetString))
            customFieldSetString = customFieldSetJS.toString();

        try {
            JSONObject json = new JSONObject(customFieldSetString);

            JSONArray arr = json.names();
            HashMap<String, String> orderIndex = new HashMap<>();

            JSONArray currentKey = arr;

            Log.d(TAG, "getItemsList   currentKey = " + currentKey);
            // Groups are listed by their "order" values when every group has one; otherwise they
            // keep the order of names().
            currentKey = sortKeyInOrder(json, currentKey);

            for (int i = 0; i < currentKey.length(); i++) {
                try {
                    // get key
                    String key = currentKey.getString(i);
                    // A group whose value is not an object, or that lacks "data", throws here and
                    // is skipped before its header is added; later groups still load.
                    JSONObject jObject = json.getJSONObject(key);
                    Log.d(TAG, "getItemsList   jObject = " + jObject.toString());

                    String group_name = RecycleUtils.getStringFromJSON(jObject, "group_name");
                    // fetch JSONObject value
                    JSONArray jData = jObject.getJSONArray("data");

                    // The GroupItem position is the group's index in the sorted key order.
                    list.add(new GroupItem(key, group_name, i));

                    for (int j = 0; j < jData.length(); j++) {
                        JSONObject jFieldSetItem = jData.optJSONObject(j);
                        final RowItem rowItem = new RowItem();
                        String field = RecycleUtils.getStringFromJSON(jFieldSetItem, "field");
                        rowItem.setField(field);
                        rowItem.setOcrLabel(RecycleUtils.getStringFromJSON(jFieldSetItem, "ocrLabel"));
                        rowItem.setLocalizeLabel(RecycleUtils.getBoolFromJSON(jFieldSetItem, "localizeLabel", false));
                        rowItem.setFixed(RecycleUtils.getBoolFromJSON(jFieldSetItem, "fixed", false));
                        rowItem.setIgnore(RecycleUtils.getBoolFromJSON(jFieldSetItem, "ignore", false));
                        // Only "visible" defaults to true; the other flags default to false when
                        // absent.
                        rowItem.setVisible(RecycleUtils.getBoolFromJSON(jFieldSetItem, "visible", true));
                        rowItem.setHide(RecycleUtils.getBoolFromJSON(jFieldSetItem, "hide", false));
                        rowItem.setCrmField(RecycleUtils.getStringFromJSON(jFieldSetItem, PR_CRM_FIELD));
                        String crmLabel = RecycleUtils.getStringFromJSON(jFieldSetItem, PR_CRM_LABEL);
                        rowItem.setCrmLabel(crmLabel);
                        rowItem.setType(RecycleUtils.getStringFromJSON(jFieldSetItem, "type"));
                        String crmType = RecycleUtils.getStringFromJSON(jFieldSetItem, "crm_type");

                        rowItem.setMandatory(RecycleUtils.getBoolFromJSON(jFieldSetItem, "mandatory", false));
                        rowItem.setEnable(RecycleUtils.getBoolFromJSON(jFieldSetItem, "enable", false));
                        rowItem.setDefaultValue(RecycleUtils.getStringFromJSON(jFieldSetItem, "defaultValue"));

                        boolean wasEdited = RecycleUtils.getBoolFromJSON(jFieldSetItem, "was_edited", false);
                        rowItem.setWasEdited(wasEdited);

                        // Only fields with a non-empty field name that were never edited get
                        // candidate CRM lists; edited fields keep what was stored.
                        if (!wasEdited && !TextUtils.isEmpty(field))
                            getListFields(field, crmType, crmLabel, rowItem);

                        rowItem.setItem(jFieldSetItem);
                        list.add(rowItem);
                    }
                    Log.d(TAG, "getItemsList   key = " + key);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Places each key at the index given by its "order", so {"b":{"order":0},"a":{"order":1}}
     * gives [b, a]. Orders are expected to run from 0 to n-1. If any group lacks an order, the
     * input array is returned as is. An order outside that range throws before jArr is replaced,
     * so the outer catch also returns the input. When two groups share an order, the later key
     * overwrites the earlier one, and the earlier group is dropped.
     */
    private JSONArray sortKeyInOrder(JSONObject jsonObject, JSONArray jArr) {
        try {
            String[] keys = new String[jArr.length()];
            JSONArray jArrOrder = jArr;

            for (int j = 0; j < jArrOrder.length(); j++) {
                try {
                    String key = jArrOrder.getString(j);

                    JSONObject jObjectCurrent = jsonObject.getJSONObject(key);
                    int groupOrder = RecycleUtils.getIntFromJSON(jObjectCurrent, "order");
                    Log.d(TAG, "sortKeyInOrder   groupOrder = " + groupOrder);

                    if (groupOrder == -1) {

                        return jArr;
                    }
                    keys[groupOrder] = key;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            jArr = new JSONArray(Arrays.asList(keys));
            Log.d(TAG, "sortKeyInOrder   currentKey = " + jArr);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return jArr;
    }

    /**
     * Asks CustomFields for the fields available for this field and CRM type under the current
     * CRM. It then copies their crm_field and crm_label values into index-aligned lists on
     * rowItem, with missing keys becoming "". Any failure is logged and leaves the lists unset.
     */
    public void getListFields(String field, String crmType, String ocrValue,
                              RowItem rowItem) {

        JSONArray listAccessFields = CustomFields.getListAccessFieldsForOcr(CrmData.get_crm_type(),
                field, crmType, allFieldsJA, customFieldSetItem);

        try {
            ArrayList<String> crmFields = new ArrayList<>();
            ArrayList<String> crmLabels = new ArrayList<>();
            JSONArray jsonArrayFields = new JSONArray();

            for (int i = 0; i < listAccessFields.length(); i++) {
                JSONObject jsonObject = listAccessFields.getJSONObject(i);
                crmFields.add(jsonObject.optString(PR_CRM_FIELD, ""));
                crmLabels.add(jsonObject.optString(PR_CRM_LABEL, ""));
            }
            rowItem.setCrmNameList(crmFields);
            rowItem.setCrmLabelList(crmLabels);

        } catch (Exception e) {
            Log.e(TAG, "getListFields; E: " + e.getMessage());
        }
    }

    /**
     * Returns the JSON text of the first entry whose crm_field matches, ignoring case. The entry
     * must also be either unrestricted (no only_arrs_item, read as -1) or restricted to this set's
     * index. Returns null when nothing matches, or when an entry without crm_field aborts the
     * loop.
     */
    public String getInfoObject(String crmField) {
        try {
            for (int i = 0; i < allFieldsJA.length(); i++) {
                JSONObject jsonObject = allFieldsJA.getJSONObject(i);

                int onlyArrsItem = jsonObject.optInt("only_arrs_item", -1);

                if (jsonObject.getString("crm_field").equalsIgnoreCase(crmField)
                        && (onlyArrsItem == -1 || customFieldSetItem == onlyArrsItem)) {
                    return jsonObject.toString();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getInfoObject; E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns null when CustomFields throws.
     */
    public JSONArray getList(JSONObject allFieldsResult) {
        JSONArray listAccessFields = null;
        try {
            listAccessFields = CustomFields.getListAccessFields(CrmData.get_crm_type(), allFieldsResult, allFieldsJA, customFieldSetItem);
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsHubspot; E: " + e.getMessage());
        }
        return listAccessFields;
    }

    /**
     * Unlike getItemsList, this has no fallback for empty input; unparsable text leaves the list
     * unchanged.
     */
    public List<Object> getItemsEditList(String customFieldSetString) {
        try {
            JSONObject json = new JSONObject(customFieldSetString);

            JSONArray arr = json.names();
            Log.d(TAG, "getItemsList   currentKey = " + arr);

            JSONArray currentKey;
            currentKey = sortKeyInOrder(json, arr);

            for (int i = 0; i < currentKey.length(); i++) {
                try {

                    // get key
                    String key = currentKey.getString(i);
                    JSONObject jObject = json.getJSONObject(key);
                    Log.d(TAG, "getItemsList   jObject = " + jObject.toString());

                    String group_name = jObject.getString("group_name");
                    // fetch JSONObject value
                    JSONArray jData = jObject.getJSONArray("data");

                    // Drops a header that directly precedes the new one, so a group whose fields
                    // are all hidden leaves no header; only the final group can still end as a
                    // bare header.
                    if (list.size() > 0) {
                        Object lastObject = list.get(list.size() - 1);
                        if (lastObject instanceof GroupItem) {
                            list.remove(list.size() - 1);
                        }
                    }
                    list.add(new GroupItem(key, group_name, i));

                    for (int j = 0; j < jData.length(); j++) {
                        JSONObject jFieldSetItem = jData.optJSONObject(j);

                        // A field is listed unless "hide" is true, and it is added as its JSON
                        // text rather than as a RowItem.
                        if (!jFieldSetItem.has("hide") || !jFieldSetItem.getBoolean("hide"))
                            list.add(jFieldSetItem.toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "getItemsList   list = " + list.toString());
        return list;
    }
}
