/*
 * Plain data holder for one configurable field: its labels, CRM mapping, type, default value and
 * display flags such as visible, hide, enable, mandatory and wasEdited. An instance starts either
 * from fixed defaults or as a copy of another row, and is then changed through its setters.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import java.util.ArrayList;

import org.json.JSONObject;

public class RowItem {

    private JSONObject item;
    private String defaultValue;
    private String field;
    private boolean localizeLabel;
    private String ocrLabel;
    private boolean fixed;
    private boolean visible;
    private String crmField;
    private String crmLabel;
    private String type;
    private boolean ignore;
    /**
     * Set to -1 by the no-arg constructor.
     */
    private int selected;
    private boolean hide;
    /**
     * Public, and also read and written through isEnable and setEnable.
     */
    public boolean enable;

    /**
     * Public, and null after the no-arg constructor, so check for null before iterating.
     */
    public ArrayList<String> crmNameList;
    public ArrayList<String> crmLabelList;

    private boolean wasEdited;
    public boolean mandatory;

    /**
     * Starts with visible and enable true and selected -1. All other flags are false, item is a
     * new empty JSONObject, both lists are null, and field, ocrLabel, crmField, crmLabel and type
     * are empty strings.
     */
    public RowItem() {
        clear();
    }

    private void clear() {
        set(new JSONObject(), "", false, "", false, true, "", "","","",false,false, true, -1, null, null, "", false , false);
    }

    /**
     * Assigns fields from its arguments by position. Callers must keep this argument order, since
     * many neighbouring parameters share a type and a swapped pair would still compile.
     */
    private void set(JSONObject item, String field, boolean localizeLabel, String ocrLabel, boolean fixed, boolean visible, String crmField, String crmLabel, String type, String defaultValue, boolean ignore,
                     boolean hide, boolean enable, int selected, ArrayList<String> crmNameList, ArrayList<String> crmLabelList, String nextCrmField, boolean mandatory, boolean isEdited){
        this.item = item;
        this.crmNameList = crmNameList;
        this.crmLabelList = crmLabelList;
        this.wasEdited = isEdited;

        this.field = field;
        this.localizeLabel = localizeLabel;
        this.ocrLabel = ocrLabel;
        this.fixed = fixed;
        this.visible = visible;
        this.crmField = crmField;
        this.crmLabel = crmLabel;
        this.type = type;
        this.ignore = ignore;
        this.selected = selected;
        this.hide = hide;
        this.enable = enable;
        this.crmNameList = crmNameList;
        this.crmLabelList = crmLabelList;
        this.mandatory  = mandatory;
        this.wasEdited = isEdited;
    }

    /**
     * Copies each field, but item and both lists are references. The copy and the source therefore
     * share the same JSONObject and ArrayList objects, and a change made through either one shows
     * in both.
     */
    public RowItem(RowItem rowItem){
        this.crmNameList = rowItem.crmNameList;
        this.crmLabelList = rowItem.crmLabelList;

        this.item = rowItem.item;
        this.field = rowItem.field;
        this.localizeLabel = rowItem.localizeLabel;
        this.ocrLabel = rowItem.ocrLabel;
        this.fixed = rowItem.fixed;
        this.visible = rowItem.visible;
        this.crmField = rowItem.crmField;
        this.crmLabel = rowItem.crmLabel;
        this.type = rowItem.type;
        this.defaultValue = rowItem.defaultValue;
        this.ignore = rowItem.ignore;
        this.selected = rowItem.selected;
        this.hide = rowItem.hide;
        this.enable = rowItem.enable;
        this.crmNameList = rowItem.crmNameList;
        this.crmLabelList = rowItem.crmLabelList;
        this.mandatory = rowItem.mandatory;
        this.wasEdited = rowItem.wasEdited;
    }

    public JSONObject getItem() {
        return item;
    }

    public void setItem(JSONObject item) {
        this.item = item;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setLocalizeLabel(boolean localizeLabel) {
        this.localizeLabel = localizeLabel;
    }

    public String getOcrLabel() {
        return ocrLabel;
    }

    public void setOcrLabel(String ocrLabel) {
        this.ocrLabel = ocrLabel;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setCrmField(String crmField) {
        this.crmField = crmField;
    }

    public String getCrmLabel() {
        return crmLabel;
    }

    public void setCrmLabel(String crmLabel) {
        this.crmLabel = crmLabel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }


    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public ArrayList<String> getCrmNameList() {
        return crmNameList;
    }

    public void setCrmNameList(ArrayList<String> crmNameList) {
        this.crmNameList = crmNameList;
    }

    public ArrayList<String> getCrmLabelList() {
        return crmLabelList;
    }

    public void setCrmLabelList(ArrayList<String> crmLabelList) {
        this.crmLabelList = crmLabelList;
    }

    public boolean isWasEdited() {
        return wasEdited;
    }

    public void setWasEdited(boolean wasEdited) {
        this.wasEdited = wasEdited;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }


    /**
     * Prints only the two CRM lists, so the output shows nothing of the row's labels, type or
     * flags.
     */
    @Override
    public String toString() {
        return "RowItem{" +
                "\nitem=" + ","+
                "\n crmNameList=" + crmNameList +","+
                "\n crmLabelList=" + crmLabelList + '}';
    }
}
