/*
 * Drives a RecyclerView list that mixes section headers (GroupItem) with editable field rows
 * (RowItem), and writes every user edit both into the RowItem and into that row's JSONObject
 * through RecycleUtils.replaceOrAddValueInJSON. Binding wires three toggles, two text watchers, a
 * CRM field picker dialog and a drag handle per row. The picker feeds listOption, which reads type
 * data from RowData and swaps which default-value input is shown. Drag and swipe callbacks from
 * SwipeAndDragHelper move or remove entries in the shared usersList. setContext, setRowData,
 * setTouchHelper and setItemList must run before rows are bound, picked or dragged, since those
 * paths use mContext, the font, rowData and touchHelper.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.businesscardreader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RowListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SwipeAndDragHelper.ActionCompletionContract {
    private static final String LOG_TAG = "RowListAdapter";
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int HEADER_TYPE = 2;
    private static final int ROW_TYPE = 1;
    /**
     * These maps are keyed by adapter position times ten plus a slot offset (1 for the OCR label,
     * 2 for the default value), the same scheme the text watchers use; mapEnable is keyed by the
     * plain position.
     */
    Map<Integer, String> mapEditText = new HashMap<>();
    Map<Integer, Boolean> mapFixed = new HashMap<>();
    Map<Integer, Boolean> mapBoolean = new HashMap<>();
    Map<Integer, Boolean> mapEnable = new HashMap<>();
    RowData rowData;
    private ArrayList<Object> usersList;
    /**
     * Settings panel and toggle icon of the last expanded row, used by expandRestLayout so that
     * opening one panel can close that one.
     */
    private LinearLayout previousChecked = null;
    private TextView previousTextView = null;
    private Context mContext;
    private Typeface fontAwesomeFont;
    private ItemTouchHelper touchHelper;
    /**
     * Set by moveItem to the last drop position and by alertDlg to the position passed in, which
     * the dialog's YES handler reads back.
     */
    int newP = 0;
    int old = 0;

    private ArrayList<RowItem> itemsPendingRemoval;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ROW_TYPE:
                View v2 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cust_field_row_item, parent, false);
                return new RowViewHolder(v2, new MyCustomEditTextListener(), new MyCustomEditTextListener());
            case HEADER_TYPE:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cust_field_item_ilstview_header, parent, false);
                return new SectionHeaderViewHolder(v);
            default:
                View v1 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cust_field_row_item, parent, false);
                return new RowViewHolder(v1, new MyCustomEditTextListener(), new MyCustomEditTextListener());
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int pos) {
        // Keeping the holder out of the recycle pool stops these per-position closures, which
        // capture pos, rowItem and item, from being reused for another row.
        holder.setIsRecyclable(false);
        if (getItemViewType(pos) == ROW_TYPE) {

            final RowItem rowItem = (RowItem) usersList.get(pos);

            final RowViewHolder _holder = (RowViewHolder) holder;

// Get the current object represented by this row
            final JSONObject item = rowItem.getItem();
            final String ocrLabel = rowItem.getOcrLabel();
            // Base key for this row's watchers: row 3 gives 30, so the OCR-label watcher gets 31
            // and the default-value watcher gets 32.
            int i = pos * 10;

// Listeners are detached before setChecked so restoring saved state does not fire the old listener
// and write it back into the JSON.
_holder.visible.setOnCheckedChangeListener(null);
_holder.mandatory.setOnCheckedChangeListener(null);
_holder.ignore.setOnCheckedChangeListener(null);

_holder.visible.setChecked(rowItem.isVisible());
_holder.ignore.setChecked(rowItem.isIgnore());
_holder.mandatory.setChecked(rowItem.isMandatory());

final String defaultValue =  rowItem.getDefaultValue();
// Seeding prevString with the stored value means the watcher sees no change when this same text is
// later put back into the field, so nothing is rewritten.
_holder.myCustomEditTextListener.updatePosition(i + 1);
_holder.myCustomEditTextListener.updatePrevString(ocrLabel);

_holder.myCustomEditTextListenerforDefault.updatePosition(i + 2);
_holder.myCustomEditTextListenerforDefault.updatePrevString(defaultValue);

// One listener serves all three toggles and picks the RowItem setter and JSON key by view id.
CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            case R.id.visible:
                Log.d(LOG_TAG, "onCheckedChanged "+"new visible = " + b + " index " +  pos );
                rowItem.setVisible(b);
                RecycleUtils.replaceOrAddValueInJSON(item, "visible", b);
                _holder.visible.setChecked(b);
                break;

            case R.id.mandatory:
                Log.d(LOG_TAG, "onCheckedChanged "+"new mandatory = " + b  + " index " +  pos);
                rowItem.setMandatory(b);
                RecycleUtils.replaceOrAddValueInJSON(item, "mandatory", b);
                _holder.mandatory.setChecked(b);
                break;

            case R.id.ignore:
                Log.d(LOG_TAG, "onCheckedChanged "+"new ignore = " + b  + " index " +  pos);
                rowItem.setIgnore(b);
                RecycleUtils.replaceOrAddValueInJSON(item, "ignore", b);
                _holder.ignore.setChecked(b);
                break;
        }
    }
};

_holder.visible.setOnCheckedChangeListener(listener);
_holder.mandatory.setOnCheckedChangeListener(listener);
_holder.ignore.setOnCheckedChangeListener(listener);

// An empty label is shown as null text rather than an empty string.
if (!TextUtils.isEmpty(ocrLabel)) {
    _holder.ocrLabel.setText(ocrLabel);
} else _holder.ocrLabel.setText(null);

String crmLabel = rowItem.getCrmLabel();
String none_selected = mContext.getString(R.string.none_selected);
crmLabel = TextUtils.isEmpty(crmLabel)?none_selected:crmLabel;

_holder.crmField.setText(crmLabel);

//crmLabel option
if ( rowItem.isFixed()  || rowItem.isWasEdited() ) {
    Log.d(LOG_TAG, "elem    isFixed  TRUE");
    setWasEdited(_holder);
} else {
    _holder.crmField.setTextColor(Color.BLACK);

    _holder.crmField.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            buildRadioButtonCrmFieldDialog(rowItem, _holder, pos);
        }
    });
}

//Type option

String type = rowItem.getType();

// getType must not be null here; enumeration types show the tap-to-pick view, others show the
// free-text default or a hint when it is empty.
boolean isEnumeration = type.equalsIgnoreCase("enumeration");

if (isEnumeration){
    _holder.enumerateDefault.setText(RecycleUtils.getEnumValue(mContext, defaultValue));
}else if(!TextUtils.isEmpty(defaultValue)){
    _holder.defaultValue.setText(defaultValue);
}else{
    _holder.defaultValue.setHint(mContext.getText(R.string.provide_value));
}

String getType = RecycleUtils.getStringFromJSON(rowItem.getItem(), "crm_type" );
boolean isTpCampaign = getType.equalsIgnoreCase("tp_campaign");

_holder.enumerateDefault.setVisibility( isEnumeration ? View.VISIBLE : View.GONE );
_holder.defaultValue.setVisibility( isEnumeration ? View.GONE : View.VISIBLE );

_holder.enumerateDefault.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View view) {
        RecycleUtils.showDialogForEnumerateType(mContext, item, _holder.enumerateDefault, rowItem);
    }
});

// Only the enabled case is applied; a row that is not enabled keeps whatever enabled state the
// freshly inflated views have.
if (rowItem.isEnable()){
    setEnable(_holder, rowItem.isEnable() );
}

expandRestLayout(_holder);

// Pressing the reorder handle starts the drag at once; returning false leaves the event for other
// handlers.
_holder.reorderView.setOnTouchListener(new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() ==  MotionEvent.ACTION_DOWN ) {
            touchHelper.startDrag(holder);
        }
        return false;
    }
});


// Applied after the visibility lines above, so a tp_campaign row hides both default-value inputs
// whatever its type.
if (isTpCampaign){
    _holder.enumerateDefault.setVisibility(View.GONE);
    _holder.defaultValue.setVisibility(View.GONE);
}

        } else {
            // Any non-row entry is treated as a group header and shows only its name.
            GroupItem groupItem = (GroupItem) usersList.get(pos);
            SectionHeaderViewHolder _holder = (SectionHeaderViewHolder) holder;
            _holder.sectionTitle.setText(groupItem.getName());
        }
    }

    /**
     * Grey and disabled marks a CRM field that can no longer be picked.
     */
    private void setWasEdited(RowViewHolder _holder){
        _holder.crmField.setTextColor(Color.GRAY);
        _holder.crmField.setEnabled(false);
    }

    /**
     * Decodes the slot from a watcher key: 41 gives 1, 42 gives 2 and 43 gives 3; key 0 gives 3
     * since Java's -1 % 10 is -1, not 9.
     */
    private int returnType(int position){

        int i = 3;
        if ((position - 1) % 10 == 0) {
            i = 1;
        }
        if ((position - 2) % 10 == 0) {
            i = 2;
        }
        return i;

    }

    /**
     * Text watcher whose position holds a key of the form row*10+slot; onBindViewHolder updates it
     * on every bind so edits land on the row now shown.
     */
    public class MyCustomEditTextListener implements TextWatcher {
        private int position, type;
        private String prevString = "";
        private RowItem rowItem;

        void updatePosition(int position){
            this.position = position; ;
        }

        void updatePrevString(String prevString){
            this.prevString = prevString; ;
        }

        public void setRowItem(RowItem rowItem) {
            this.rowItem = rowItem;
        }
        public void updateType(int type){
            this.type = type; ;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String empty = s.toString();

            // A null previous value is replaced with an empty string so the comparison below
            // cannot throw.
            if (TextUtils.isEmpty(prevString)) {
                prevString = "";
            }

            // The comparison ignores case, so changing only the letter case of the text is not
            // stored.
            if (!prevString.equalsIgnoreCase(empty)) {
                prevString = empty;
                mapEditText.put(position, empty);
                int index;

                    // positions ending in 1 hold the OCR label, the rest the default value
                    if ((position -1 ) % 10 == 0) {

                        // Slot 1 key 31 decodes to row (31-1)/10 = 3 and updates the OCR label;
                        // the instanceof check skips writing when that position now holds a
                        // header.
                        index = ((position -1) / 10);
                        Log.d(LOG_TAG, "inputed not - empty setOcrLabel index = " + index + " empty = " + empty + " position " + position);

                        if (usersList.get(index) instanceof RowItem) {
                            RowItem targetUser = (RowItem) usersList.get(index);
                            RecycleUtils.replaceOrAddValueInJSON(targetUser.getItem(), "ocrLabel", empty);
                            targetUser.setOcrLabel(empty);
                        }
                    } else {

                        // Slot 2 key 32 decodes to row (32-2)/10 = 3 and updates the default value
                        // of that row.
                        index = ((position-2) / 10);
                        Log.d(LOG_TAG, "inputed not - empty setDefaultValue index = " + index +  " empty = " + empty + " position " + position);

                        if (usersList.get(index) instanceof RowItem) {
                            RowItem targetUser = (RowItem) usersList.get(index);
                            RecycleUtils.replaceOrAddValueInJSON(targetUser.getItem(), "defaultValue", empty);
                            targetUser.setDefaultValue(empty);
                        }
                    }
            }
        }
    }
    /**
     * Shows a single-choice list of CRM labels and, on OK, applies the choice to the row, its JSON
     * and the holder views. crmNameList is read by the same index as crmLabelList, so both lists
     * must line up.
     */
    private void buildRadioButtonCrmFieldDialog(final RowItem rowItem, final RowViewHolder _holder, final int pos){

        final List<String> crmLabelList = rowItem.getCrmLabelList();
        final List<String> crmNameList = rowItem.getCrmNameList();
        final JSONObject item = rowItem.getItem();
        // One-element arrays let the anonymous click handlers change the chosen label and name.
        final String[] label = new String[1];
        final String[] value = new String[1];
        final String[] optionLabel;

        String crmFieldLabel = rowItem.getCrmLabel();

        optionLabel = crmLabelList.toArray(new String[crmLabelList.size()]);

        // With no labels there is nothing to pick, so a toast is shown and no dialog opens.
        if ( crmLabelList.size() == 0 ) {
            Toast.makeText(mContext, R.string.list_enable_field_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // The current label is preselected; if it is not in the list, the first entry is
        // preselected instead.
        int resultCheck = crmLabelList.indexOf(crmFieldLabel);
        resultCheck = resultCheck == -1 ? 0 : resultCheck;
        final int preselected = resultCheck;

        Log.d(LOG_TAG, "buildRadioButtonCrmFieldDialog() crmLabel position i = " + resultCheck);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.select_field);

        builder.setSingleChoiceItems(optionLabel, resultCheck, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface textName, int i) {
                label[0] = optionLabel[i];
                value[0] = crmNameList.get(i);
            }
        });

        builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // If OK is pressed without tapping an entry, the preselected entry is used, so
                // label[0] is never null below.
                if (label[0] == null) {
                    label[0] = optionLabel[preselected];
                    value[0] = crmNameList.get(preselected);
                }

                Log.d(LOG_TAG, "buildRadioButtonCrmFieldDialog() crmLabel= " + label[0] + " crmField = " + value[0]);

                RecycleUtils.replaceOrAddValueInJSON(item,"crm_label", label[0]);
                RecycleUtils.replaceOrAddValueInJSON(item,"crm_field", value[0]);

                _holder.crmField.setText(label[0]);
                rowItem.setCrmLabel(label[0]);

                // Picking a different field clears the default value, since the old value may not
                // fit the new field's type.
                if (!label[0].equalsIgnoreCase(crmFieldLabel)){

                    RecycleUtils.replaceOrAddValueInJSON(item,"defaultValue", "");
                    rowItem.setDefaultValue("");
                    _holder.enumerateDefault.setText(RecycleUtils.enumDefault(mContext));
                    _holder.defaultValue.setText("");
                }

                // An empty OCR label is filled with the chosen CRM label.
                if (TextUtils.isEmpty(_holder.ocrLabel.getText())) {
                    _holder.ocrLabel.setText(label[0]);
                    RecycleUtils.replaceOrAddValueInJSON(item, "ocrLabel", label[0]);
                    rowItem.setOcrLabel(label[0]);
                }

                // A row with no bound field is marked as edited and its picker locked, so the next
                // bind greys it via setWasEdited.
                if (TextUtils.isEmpty(rowItem.getField())){
                    rowItem.setWasEdited(true);
                    RecycleUtils.replaceOrAddValueInJSON(item,"was_edited", true);
                    setWasEdited(_holder);

                }

                // Runs after the JSON holds the new crm_field so type, fieldType, crm_type and
                // options follow the chosen field.
                listOption(value[0], _holder, rowItem, pos);
                Log.d(LOG_TAG, "buildRadioButtonCrmFieldDialog() crmLabel= " + label[0] + "\n position= " + pos +
                        "\n setWasEdited= true" + "\n  OcrLabel " + crmFieldLabel);
            }
        });

        builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

    }

    /**
     * Looks up type details for a CRM field name through rowData and copies type, fieldType and
     * crm_type into the row's JSON. An empty lookup result leaves the row unchanged. An
     * enumeration also copies its options array, and a missing array raises JSONException, which
     * is only printed.
     */
    void listOption(String name, RowViewHolder _holder, RowItem item, int position) {

        JSONObject jsonArray = item.getItem(); String fieldType, type;
        try {

            String getInfoObject = rowData.getInfoObject(name);

            Log.d(LOG_TAG, "listOption() "+ getInfoObject);

            if ( !TextUtils.isEmpty(getInfoObject)) {

                JSONObject object = new JSONObject(getInfoObject);

                type = RecycleUtils.getStringFromJSON(object, "type");
                fieldType = RecycleUtils.getStringFromJSON(object, "fieldType");

                item.setType(type);

                RecycleUtils.replaceOrAddValueInJSON(jsonArray, "type", type);
                RecycleUtils.replaceOrAddValueInJSON(jsonArray, "fieldType", fieldType);
                RecycleUtils.replaceOrAddValueInJSON(jsonArray, "crm_type", RecycleUtils.getStringFromJSON(object, "crm_type"));

                if ( type.equalsIgnoreCase("enumeration") ) {
                    _holder.defaultValue.setVisibility(View.GONE);
                    _holder.enumerateDefault.setVisibility(View.VISIBLE);
                    RecycleUtils.replaceOrAddValueInJSON(jsonArray, "options", object.getJSONArray("options"));
                } else {
                    _holder.defaultValue.setVisibility(View.VISIBLE);
                    _holder.enumerateDefault.setVisibility(View.GONE);
                }

                Log.d(LOG_TAG, "listOption() get item from option " +  "\n name= " + name +  "\n type= " + type + "\n fieldType= "
                        + fieldType + "\n options= " + getInfoObject);
            } else {
                Log.d(LOG_TAG, "enumeration do res is empty");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the icon font and a click handler that folds or unfolds the row's settings panel,
     * swapping the icon between ellipsis and up arrow.
     */
    private void expandRestLayout(final RowViewHolder _holder){
        _holder.expandLayout.setTypeface(fontAwesomeFont);
        _holder.expandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (_holder.fieldSettingsLayout.isShown()){

                    _holder.fieldSettingsLayout.setVisibility(View.GONE);
                    // Collapsing the panel that is recorded as open clears the record so it is not
                    // folded again later.
                    if (previousChecked == _holder.fieldSettingsLayout) {
                        previousChecked = null;
                        previousTextView = null;
                    }
                    TextView textView = view.findViewById(R.id.expand_layout);
                    textView.setText(R.string.icon_ellipsis_h);

                }else{
                    // Before opening this panel, the recorded open panel is folded and its icon
                    // reset.
                    if (previousChecked != null) {
                        previousChecked.setVisibility(View.GONE);
                        previousTextView.setText(R.string.icon_ellipsis_h);
                    }

                    _holder.fieldSettingsLayout.setVisibility(View.VISIBLE);
                    TextView textView = view.findViewById(R.id.expand_layout);
                    textView.setText(R.string.icon_angle_up);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return (usersList == null) ? 0 : usersList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry yields -1, a RowItem yields ROW_TYPE and anything else HEADER_TYPE.
        return (usersList.get(position) == null) ? -1 :
                usersList.get(position) instanceof RowItem ? ROW_TYPE : HEADER_TYPE;
    }

    /**
     * Replaces the whole list, starts a new pending-removal list and rebinds every row.
     */
    public void setItemList(ArrayList<Object> usersList) {
        this.usersList = usersList;
        itemsPendingRemoval = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Loads the icon font from assets; must run before binding because expandRestLayout and the
     * label texts use both the font and the context.
     */
    public void setContext(Context mContext) {
        this.fontAwesomeFont = Typeface.createFromAsset(mContext.getAssets(), "fontawesome-webfont.ttf");
        this.mContext = mContext;
    }

    public void setRowData(RowData rowData){
        this.rowData = rowData;
    }

    /**
     * Callback when dragging a row
     * @param oldPosition is the position of the row before we started the drag
     * @param newPosition is the position where we've just placed it
     */
    @Override
    public void onViewMoved(final int oldPosition, final int newPosition) {

        // The entry at oldPosition must be a RowItem; a copy of it, not the original, is put at
        // the drop point.
        RowItem targetUser = (RowItem) usersList.get(oldPosition);

        Log.d(LOG_TAG, "targetUser oldPosition = " + oldPosition);
        Log.d(LOG_TAG, "targetUser newPosition = " + newPosition);

        final RowItem targetUserCopy = new RowItem(targetUser);

        // A drop on position 0 is ignored, so no row can move into the first slot.
        if (newPosition == 0){
            return;
        }

        moveItem(oldPosition, newPosition, targetUserCopy);
    }

    /**
     * Moves the copy and refreshes the whole span: moving from 2 to 5 refreshes 4 items starting
     * at 2, so rows 2 to 5 rebind with their new positions and watcher keys.
     */
    private void moveItem(final int oldPosition, final int newPosition, RowItem targetUserCopy){
        usersList.remove(oldPosition);
        usersList.add(newPosition, targetUserCopy);
        notifyItemMoved(oldPosition, newPosition);
        notifyItemRangeChanged(Math.min(oldPosition, newPosition), Math.abs(newPosition - oldPosition) + 1, targetUserCopy);
        newP = newPosition;
    }

    /**
     * Checks the neighbours of oldPosition, which must be at least 1. When no RowItem is next to
     * it, the move would leave its group empty, so a delete prompt follows the move. The two tests
     * in each branch are opposites, so exactly one moveItem call runs.
     */
    private void scrollWithRemowing(final int oldPosition, final int newPosition, RowItem targetUserCopy) {

        final int size = usersList.size();
        final int index = oldPosition - 1;
        int indexNext = oldPosition + 1;

        if (indexNext < size) {

            if (usersList.get(index) instanceof RowItem || usersList.get(indexNext) instanceof RowItem) {
                Log.d(LOG_TAG, "onViewMoved 1");
                moveItem(oldPosition, newPosition, targetUserCopy);
            }

            if (!(usersList.get(index) instanceof RowItem) && !(usersList.get(indexNext) instanceof RowItem)) {
                Log.d(LOG_TAG, "onViewMoved 2");
                moveItem(oldPosition, newPosition, targetUserCopy);
                alertDlg(mContext, "alert_delete", oldPosition, newPosition, targetUserCopy);
            }

        } else {

            if (usersList.get(index) instanceof RowItem) {
                Log.d(LOG_TAG, "onViewMoved 3");
                moveItem(oldPosition, newPosition, targetUserCopy);
            }

            if (!(usersList.get(index) instanceof RowItem)) {
                Log.d(LOG_TAG, "onViewMoved 4");
                moveItem(oldPosition, newPosition, targetUserCopy);
                alertDlg(mContext, "alert_delete", oldPosition, newPosition, targetUserCopy);
            }
        }
    }

    /**
     * Methods for removing empty groups
     * @param i is the old adapter position of the moved row
     */
    private void removeEmptyGroup(int i, int newPosition, RowItem rowItem){
        // If i is the last index (size 6, i 5) entry 5 is removed; otherwise the entry before it
        // is removed (i 3 removes 2).
        int size = usersList.size();
        int indexGroup = size == (i+1) ? i : i-1;

        usersList.remove(indexGroup);
        notifyItemRemoved(indexGroup);
    }

    /**
     * Checks whether the row is fixed or bound to a field.
     *
     * @param position is a number representing the position of our item(row) in the visual list
     * @return boolean
     */
    private boolean isFixed(int position){
        RowItem rowItem = (RowItem) usersList.get(position);
        rowItem.getItem();

        // A row counts as fixed when flagged so or bound to a non-empty field, and such rows
        // cannot be swiped away.
        return  rowItem.isFixed()  ||
                !TextUtils.isEmpty(rowItem.getField());
    }

    /**
     * The <code>isFixed</code> method is used here to check if we have to disable the swipe action on the row
     */

    @Override
    public boolean disableSwipe(int viewHolderAdapterPosition) {
        return isFixed(viewHolderAdapterPosition);
    }

    /**
     * Removing the swiped off row item
     *
     * @param adapterPosition is the position in adapter
     */
    @Override
    public void onViewSwiped(int adapterPosition) {

        // notifyDataSetChanged after the removal rebinds every row, so the watcher keys built from
        // positions shift along with the list.
        JSONObject item = ((RowItem) usersList.get(adapterPosition)).getItem();
        usersList.remove(adapterPosition);
        notifyItemRemoved(adapterPosition);
        notifyDataSetChanged();

    }

    /**
     * Clears every map entry for one row under the same pos*10+offset keys, plus its mapEnable
     * entry keyed by the plain position.
     */
    private void removeAllValues(int index){

        int i = index * 10;
        mapFixed.remove(i + 1);
        mapEditText.remove(i + 1);
        mapEditText.remove(i + 2);
        mapBoolean.remove(i + 2);
        mapBoolean.remove(i + 1);
        mapBoolean.remove(i + 3);
        mapBoolean.remove(i + 4);
        mapEnable.remove(index);

        Log.d(LOG_TAG, "remove");
    }

    public void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }

    interface OnItemCheckListener {
        void onItemCheck(ClipData.Item item);

        void onItemUncheck(ClipData.Item item);
    }

    /**
     * Enables or disables only the mandatory toggle and the CRM field label.
     */
    public void setEnable(RowViewHolder _holder, boolean enable){
        _holder.mandatory.setEnabled(enable);
        _holder.crmField.setEnabled(enable);

    }

    /**
     * Asks the user to confirm removal; old is saved in the field so the YES handler removes the
     * group beside that position, and Cancel removes nothing. Any exception while building or
     * showing the dialog is logged.
     */
    public void alertDlg(final Context context, final String func, final int old, final int newPosition, final RowItem user) {

        this.old = old;
        Log.d(LOG_TAG, "alertDlg old = " + this.old);

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder
                    .setTitle("Alert")
                    .setMessage("You really want to delete")
                    .setCancelable(false)
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            switch (func) {
                                case "alert_delete":
                                    removeEmptyGroup(RowListAdapter.this.old, newPosition, user);
                                    break;

                            }

                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (func) {
                                case "alert_delete":
                                    break;
                            }
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } catch (Exception e) {
            Log.e(LOG_TAG, "zohoTwoFactorDlg" + "; E: " + e.getMessage());
        }
    }

    public int getCount() {
        return usersList.size();
    }

    /**
     * Passes the row as a payload for a partial rebind; any exception from the notify is printed,
     * not thrown.
     */
    void setNotifyItemChanged(int position, RowItem rowItem){
        try {
            notifyItemChanged(position, rowItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setItem(RowViewHolder _holder){
    }
}
