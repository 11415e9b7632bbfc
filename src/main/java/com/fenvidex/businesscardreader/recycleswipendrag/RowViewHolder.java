/*
 * Holds the widgets of one field-settings row and wires the adapter's two text-change listeners to
 * the row's editable fields. The constructor finds every child view by id from the inflated row
 * view. It then attaches one listener to the label EditText and the other to the default-value
 * EditText. Both listeners are kept as public fields next to the views.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.businesscardreader.R;

public class RowViewHolder extends RecyclerView.ViewHolder {
    CheckBox visible;
    CheckBox mandatory;
    CheckBox ignore;

    TextView crmField;
    LinearLayout fieldSettingsLayout;
    EditText ocrLabel;

    LinearLayout rowLayout;
    ImageView reorderView;
    TextView expandLayout;
    public RowListAdapter.MyCustomEditTextListener myCustomEditTextListener;
    public RowListAdapter.MyCustomEditTextListener myCustomEditTextListenerforDefault;

    EditText defaultValue;
    TextView enumerateDefault;
    String[] data;
    /**
     * The listeners are attached only here, at creation, so the same two listener instances stay
     * on the EditTexts for every row this holder is later bound to.
     */
    public RowViewHolder(View view, RowListAdapter.MyCustomEditTextListener myCustomEditTextListener, RowListAdapter.MyCustomEditTextListener myCustomEditTextListenerforDefault) {
        super(view);
        this.myCustomEditTextListener = myCustomEditTextListener;
        this.myCustomEditTextListenerforDefault = myCustomEditTextListenerforDefault;
        ocrLabel = (EditText) view.findViewById(R.id.field_in_program);
        visible = (CheckBox) view.findViewById(R.id.visible);
        mandatory = (CheckBox) view.findViewById(R.id.mandatory);
        ignore = (CheckBox) view.findViewById(R.id.ignore);
        reorderView = (ImageView) view.findViewById(R.id.imageview_reorder);
        expandLayout = (TextView) view.findViewById(R.id.expand_layout);
        crmField = (TextView) view.findViewById(R.id.crmField);
        fieldSettingsLayout= (LinearLayout) view.findViewById(R.id.field_settings_layout);
        rowLayout= (LinearLayout) view.findViewById(R.id.row_layout);
        defaultValue= (EditText) view.findViewById(R.id.defaultValue);
        enumerateDefault= (TextView) view.findViewById(R.id.enumerate_default);
        ocrLabel.addTextChangedListener(myCustomEditTextListener);
        defaultValue.addTextChangedListener(myCustomEditTextListenerforDefault);

    }
    /**
     * Replaces data with a new array of the given size filled with nulls, dropping whatever the
     * old array held; a negative size throws NegativeArraySizeException.
     */
    public void initiateData(int size)
    {
     data=new String[size];
    }

}
