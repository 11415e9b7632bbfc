package com.fenvidex.businesscardreader.recycleswipendrag;

/**
 * A row of the field edit list: a RowItem plus the CRM field type ("textarea", …)
 * and, for an enumeration, its options JSON.
 */
public class RowEditItem extends RowItem {

    private String fieldType = "";
    private String options = "";

    public String getFieldType() {
        return fieldType;
    }

    public String getOptions() {
        return options;
    }
}
