/*
 * Shows an editable list of field rows separated by section headers. Each entry that is a
 * RowEditItem becomes a row with a title and either a text box or a tappable value label, and any
 * other entry becomes a header showing its group name. Text typed into string rows is kept in
 * mapEditText under a key derived from the row position, and onBindViewHolder reads it back so
 * recycled views show what was typed instead of the item's default. Enumeration rows open a radio
 * or checkbox dialog built from the item's options JSON. The chosen options are written back into
 * the item's default value as JSON, and getEnumValue turns that JSON into the shown text.
 * setContext must run before rows are bound or tapped, since the font and every dialog use it.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.businesscardreader.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RowEditListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are the view types returned by getItemViewType; -1 is returned for null entries, and
     * onCreateViewHolder inflates a row layout for any type it does not recognise.
     */
    private static final int ROW_TYPE = 1;
    private static final int HEADER_TYPE = 2;
    /**
     * This is a mixed list of row items and group headers. setItemList stores the caller's list
     * itself, so later changes to that list only show after a notify call.
     */
    private ArrayList<Object> usersList;
    private Context mContext;
    private RowData rowDataEdit;
    private Typeface fontAwesomeFont;
    private ItemTouchHelper touchHelper;
    /**
     * Holds the text typed per row, keyed by position*10+1, so row 0 uses key 1 and row 3 uses key
     * 31. MyCustomEditTextListener fills it and onBindViewHolder reads it. setItemList does not
     * clear it, so entries stay tied to positions, not to items.
     */
    Map<Integer, String> mapEditText = new HashMap<>();
    private final static String LOG_TAG = "RowEditListAdapter";

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Each row holder gets its own text listener, which stays with the holder as it is
        // recycled; onBindViewHolder moves that listener to the new position key.
        if (viewType == ROW_TYPE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cust_field_row_edit_item, parent, false);
            return new RowEditViewHolder(v, new MyCustomEditTextListener());

        } else if (viewType == HEADER_TYPE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cust_field_item_ilstview_header, parent, false);
            return new SectionHeaderViewHolder(v);

        }
        // Any other view type, such as -1 for a null entry, still gets a row layout.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cust_field_row_edit_item, parent, false);
        return new RowEditViewHolder(v, new MyCustomEditTextListener());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (getItemViewType(position) == ROW_TYPE) {

            RowEditItem rowItem =  (RowEditItem) usersList.get(position);
            final RowEditViewHolder rowViewHolder = (RowEditViewHolder) holder;
            // key under which the typed text of this row is stored in mapEditText
            int positionKey = (position*10+1);

            ((RowEditViewHolder) holder).myCustomEditTextListener.updatePosition(positionKey);
            rowViewHolder.itemNameTitle.setText(rowItem.getOcrLabel());

            String type = rowItem.getType();
            String fieldType = rowItem.getFieldType();

            // The listener already points at this row's key, so each setText below also fires
            // onTextChanged and stores the shown text in mapEditText. A default that was shown
            // once, or an empty box set with null (stored as an empty string), is from then on
            // read back from the map.
            if (type.equalsIgnoreCase("string")){

                String valueToCheck = rowItem.getDefaultValue();
                String textFromEditView = mapEditText.get(positionKey);

                // Priority order: typed text from the map first, then a non-empty default value,
                // else an empty box.
                if (mapEditText != null && textFromEditView != null){

                    rowViewHolder.itemEdit.setText(textFromEditView);

                }else  if (!TextUtils.isEmpty(valueToCheck)){

                    rowViewHolder.itemEdit.setText(valueToCheck);

                }else {
                    rowViewHolder.itemEdit.setText(null);
                }
            }

            if (type.equalsIgnoreCase("string")){
                rowViewHolder.itemTV.setVisibility(View.GONE);
                rowViewHolder.itemEdit.setVisibility(View.VISIBLE);

                // textarea rows show three lines, grow to at most five and wrap; every other field
                // type stays single-line. Both branches set the line mode because the holder may
                // have shown the other kind of row before.
                if (fieldType.equalsIgnoreCase("textarea")){

                    rowViewHolder.itemEdit.setSingleLine(false);
                    rowViewHolder.itemEdit.setLines(3);
                    rowViewHolder.itemEdit.setMaxLines(5);
                    rowViewHolder.itemEdit.setVerticalScrollBarEnabled(true);
                    rowViewHolder.itemEdit.setGravity(Gravity.LEFT | Gravity.TOP);

                }else {

                    rowViewHolder.itemEdit.setSingleLine(true);

                }

                String valueToCheck = rowItem.getDefaultValue();
                String textFromEditView = mapEditText.get(positionKey);

                if (mapEditText != null && textFromEditView != null){

                    rowViewHolder.itemEdit.setText(textFromEditView);

                }else  if (!TextUtils.isEmpty(valueToCheck)){

                    rowViewHolder.itemEdit.setText(valueToCheck);

                }else {
                    rowViewHolder.itemEdit.setText(null);
                }

            } else if (type.equalsIgnoreCase("enumeration")){

                // Enumeration rows swap the text box for a tappable label that shows the first
                // chosen label. For example, a default holding two options labelled A and B shows
                // "A, ...".
                rowViewHolder.itemTV.setVisibility(View.VISIBLE);
                rowViewHolder.itemEdit.setVisibility(View.GONE);

                rowViewHolder.itemTV.setText(getEnumValue(rowItem.getDefaultValue()));

                // The click listener is replaced on every bind, so a recycled label always opens
                // the dialog for the item that is bound now.
                rowViewHolder.itemTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String options = rowItem.getOptions();
                        Log.d("RowEditListAdapter", "Radio button option "+ options);

                        // With no options JSON there is nothing to choose from, so the label just
                        // shows the set_value string.
                        if (!TextUtils.isEmpty(options)){
                            showDialogForEnumerateType(options, rowItem, rowViewHolder.itemTV);
                        }else {
                            rowViewHolder.itemTV.setText(mContext.getText(R.string.set_value));
                        }

                    }
                });

            }

            ((RowEditViewHolder) holder).itemNameBtn.setTypeface(fontAwesomeFont);

            final boolean isEnum = rowItem.getType().equalsIgnoreCase("enumeration");

        } else {

            // Every non-row entry is cast to GroupItem, so any other object type here throws a
            // ClassCastException.
            GroupItem groupItem = (GroupItem) usersList.get(position);
            SectionHeaderViewHolder sectionHeaderViewHolder = (SectionHeaderViewHolder) holder;
            sectionHeaderViewHolder.sectionTitle.setText(groupItem.getGroupName());

        }
    }

    @Override
    public int getItemCount() {

        // A list that has not been set yet counts as empty.
        if(usersList == null)
            return 0;
        return usersList.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (usersList.get(position) == null) {
            return -1;
        }
        if (usersList.get(position) instanceof RowEditItem) {
            return ROW_TYPE;
        }
        return HEADER_TYPE;
    }

    public void setItemList(ArrayList<Object> usersList) {
        this.usersList = usersList;
        notifyDataSetChanged();
    }

    /**
     * Loads the icon font from assets on each call and keeps the context for dialogs and string
     * lookups. The bind and click paths read both, so call this before the list is shown.
     */
    public void setContext(Context context){

        fontAwesomeFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        this.mContext = context;
    }

    public void setRowData(RowData rowData){
        this.rowDataEdit = rowData;
    }

    /**
     * Expects options JSON such as
     * {"type":"enumeration","fieldType":"radio","options":[{"label":...,"value":...}]}. Each
     * option's label and value go into two arrays at the same index. A type other than enumeration
     * (compared ignoring case) shows no dialog, and a missing key or invalid JSON is only logged.
     */
    private void showDialogForEnumerateType(String stringJSONObject, final RowEditItem rowItem, final TextView textView){

        try {
            if (!TextUtils.isEmpty(stringJSONObject)){

            JSONObject jsonObject = new JSONObject(stringJSONObject);
            String type = jsonObject.getString("type");

            if (type.equalsIgnoreCase("enumeration")){

                JSONArray optionsJsonArray = jsonObject.getJSONArray("options");

                String[] optionsLabel = new String[optionsJsonArray.length()];
                String[] optionsValue = new String[optionsJsonArray.length()];

                for (int i = 0; i < optionsJsonArray.length(); i++) {
                    JSONObject row = optionsJsonArray.getJSONObject(i);
                    String label = row.getString("label");
                    optionsLabel[i] = label;
                    String value = row.getString("value");
                    optionsValue[i] = value;
                }

                String fieldType = jsonObject.getString("fieldType");
                // fieldType is matched case-sensitively, unlike type above; a value other than
                // radio or checkbox shows no dialog.
                switch (fieldType) {

                    case "radio":
                        buildRadioButtonDialog(optionsLabel, optionsValue, rowItem, textView);
                        break;

                    case "checkbox":
                        buildCheckBoxDialog(optionsLabel, optionsValue, rowItem, textView);
                        break;

                }
            }
        }else {

                Log.d("RowEditListAdapter", "enumeration do res is empty");

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-choice dialog for radio options. Each tap saves at once: the item's default value
     * becomes one JSON object {label, value} and the label is shown, so Cancel does not undo a
     * tap. OK only acts when nothing was tapped, and then it saves the preselected option.
     */
    private void buildRadioButtonDialog(final String[] optionsLabel, final String[] optionsValue, final RowEditItem rowItem, final TextView textView){

        //selected label
        final String[] alertDialogResultString = {null};
        // Preselects the option whose label equals the stored default. No match gives -1, which
        // falls back to the first option; this covers an empty default or a checkbox value with
        // several labels.
        int whichOneSelected = getSelectedItem(rowItem.getDefaultValue(), optionsLabel);
        if (whichOneSelected == -1){
            whichOneSelected = 0;
        }
        // Copied into a final local so that the OK listener can read it.
        final int preselected = whichOneSelected;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Select Default");
        builder.setSingleChoiceItems(optionsLabel, whichOneSelected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject();

                    // The one-element array lets this anonymous listener record the tapped label
                    // where the OK listener can see it; null there means no option was tapped.
                    alertDialogResultString[0] = optionsLabel[which];
                    jsonObject.put("label", alertDialogResultString[0]);
                    jsonObject.put("value", optionsValue[which]);

                    rowItem.setDefaultValue(jsonObject.toString());
                    textView.setText(alertDialogResultString[0]);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // nothing was picked: fall back to the preselected option
                if (alertDialogResultString[0] == null){

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject();
                        jsonObject.put("label", optionsLabel[preselected]);
                        jsonObject.put("value", optionsValue[preselected]);
                        rowItem.setDefaultValue(jsonObject.toString());
                        textView.setText(optionsLabel[preselected]);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        });

        builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();

            }
        });

        //show dialog
        builder.show();

    }

    /**
     * Multi-choice dialog for checkbox options. mCheckedItems starts from the labels in the stored
     * default and each toggle changes it in place. Nothing is saved until the positive button,
     * which writes a JSON array of the checked options. setCancelable(false) means only the two
     * buttons close the dialog, and the negative button leaves the default unchanged.
     */
    private void buildCheckBoxDialog(final String[] optionsLabel, final String[] optionsValue, final RowEditItem rowItem, final TextView textView){

        //selected items
        final boolean[] mCheckedItems = getCheckedItems(rowItem.getDefaultValue(), optionsLabel);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Select Default");
        builder.setCancelable(false);
        builder.setMultiChoiceItems(optionsLabel, mCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                mCheckedItems[which] = isChecked;
            }
        });

        builder.setPositiveButton("Готово", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                JSONArray outArray = new JSONArray();
                try {

                    JSONObject jsonObject = null;
                    Log.d(LOG_TAG, "mCheckedItems = "+Arrays.toString(mCheckedItems));
                    // Example: options A, B and C with A and C checked give
                    // [{"label":"A",...},{"label":"C",...}] in option order. With none checked the
                    // result is [], which getEnumValue shows as an empty label.
                    for (int i = 0; i < optionsLabel.length; i++){

                        jsonObject = new JSONObject();
                        if (mCheckedItems[i] == true){

                            jsonObject.put("label", optionsLabel[i]);
                            jsonObject.put("value", optionsValue[i]);
                            // Putting at index length() appends to the end of the array.
                            outArray.put(outArray.length(), jsonObject);
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                rowItem.setDefaultValue(outArray.toString());
                textView.setText(getEnumValue(rowItem.getDefaultValue()));

            }
        });

        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();

            }
        });

        //show dialog
        builder.show();

    }


    /**
     * Returns the index of the stored default's label among the option labels, or -1 when it is
     * absent.
     */
    private int getSelectedItem(String enumValue, String[] optionsLabel){

        //[{"label":"Label_test","value":"const::5"}]

        String valueFromJSON = getDefaultEnumValue(enumValue);
        List<String> list = Arrays.asList(optionsLabel);
        int selected = list.indexOf(valueFromJSON);
        return selected;
    }


    /**
     * Marks each option whose label appears in the stored default. getDefaultEnumValue joins array
     * labels with commas, so the value is split on commas and each part is looked up; parts that
     * match no label are skipped. An empty default splits into one empty string, which checks
     * nothing unless some label is empty.
     */
    private boolean[] getCheckedItems(String enumValue, String[] optionsLabel){

        //[{"label":"Label_test","value":"const::5"}]
        boolean[] checkedItems = new boolean[optionsLabel.length];
        Arrays.fill(checkedItems, false);

        String valueFromJSON = getDefaultEnumValue(enumValue);

        String[] itemsSelected = valueFromJSON.split(",");

        for (String s: itemsSelected){

            List<String> optionsList = Arrays.asList(optionsLabel);
            int positionSelected = optionsList.indexOf(s);

            if (positionSelected > -1){
                checkedItems[positionSelected] = true;
            }

        }

        return checkedItems;
    }

    /**
     * Builds the display text for an enumeration default: the first label, with ", ..." added when
     * there are more. For example, an array with labels Phone and Email gives "Phone,Email", which
     * shows as "Phone, ...". A single object shows as its label, and a plain string shows as
     * itself.
     */
    String getEnumValue(String enumValue){

        if (TextUtils.isEmpty(enumValue)){
            return "";
        }

        String labelVale = getDefaultEnumValue(enumValue); //{"label":"Label_test","value":"const::5"}
        String outputStr = labelVale;

        try {
            String[] labelsList = labelVale.split(",");

            outputStr = labelsList[0];
            if (labelsList.length > 1){
                outputStr = outputStr + ", ...";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return outputStr;
    }

    /**
     * Turns a stored default into label text. An array yields all its labels joined by commas in
     * array order. If the array does not parse, the value is tried as a single object and that
     * object's label is returned. If both fail, the raw string is returned unchanged, and empty or
     * null input gives "".
     */
    private String getDefaultEnumValue(String enumValue){
        //[{"label":"Label_test","value":"const::5"}]
        if (TextUtils.isEmpty(enumValue)){
            return "";
        }
        try {
            JSONArray jsonArray = new JSONArray(enumValue);
            StringBuilder startText = new StringBuilder();

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject row = jsonArray.getJSONObject(i);
                String outputStr = row.getString("label");
                if (i == 0){
                    startText.append(outputStr);
                }else {
                    startText.append(",");
                    startText.append(outputStr);

                }
            }
            return startText.toString();

        } catch (JSONException e) {

            // This path handles a single object, as saved by the radio dialog. It is also reached
            // when an array element lacks a label; such an array then comes back as its raw JSON
            // text.
            String outputStr = enumValue;
            try {
                e.printStackTrace();

                JSONObject jsonObject = new JSONObject(enumValue);
                outputStr = jsonObject.getString("label");

            }catch (JSONException e2){

                Log.e(LOG_TAG, "getDefaultEnumValue E: "+ e2.getMessage());
                e2.printStackTrace();
            }

            return outputStr;

        }
    }

    /**
     * Inner TextWatcher, one per row holder, that copies the whole current text into mapEditText
     * of the adapter that created it. It uses the key last given to updatePosition.
     */
    public class MyCustomEditTextListener implements TextWatcher  {
        private int position;
        private int type;
        private RowEditItem rowItem;

        public void updatePosition(int position) {
            this.position = position;
        }
        public void setRowItem(RowEditItem rowItem) {
            this.rowItem = rowItem;
        }
        public void updateType(int type) {
            this.type = type;
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Runs on every change, including setText during binding, and overwrites the entry
            // with the full current text.
            final String text = s.toString();
            Log.d(LOG_TAG, "inputed not - empty = "+ text+ " position " + position);
            mapEditText.put(position ,text);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

   }

}
