/*
 * Lets the user edit one entry of a stored JSON set of CRM field mappings as a reorderable list of
 * group headers and field rows, then save it back. onCreate reads the full field list and an entry
 * index from the intent. It loads the stored set, or a default one, takes the object at that index
 * in its "data" array and has RowData turn it into list items for the RecyclerView adapter.
 * getJsonFromRowItem folds the flat item list back into a JSON object keyed by group; saving and
 * back-press both rely on it. Loading failures set bErrorrAllCRMFields, and onResume then closes
 * the screen.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.businesscardreader.recycleswipendrag.GroupItem;
import com.fenvidex.businesscardreader.recycleswipendrag.RecycleUtils;
import com.fenvidex.businesscardreader.recycleswipendrag.RowData;
import com.fenvidex.businesscardreader.recycleswipendrag.RowItem;
import com.fenvidex.businesscardreader.recycleswipendrag.RowListAdapter;
import com.fenvidex.businesscardreader.recycleswipendrag.SwipeAndDragHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomFieldSetActivity extends ZeroActivity {
    private static final String TAG = "CustomFieldSetActivity";

    Button button_clear, button_default, button_save;
    TextView tv_clear, tv_default, tv_save;

    Typeface fontAwesomeFont;
    RecyclerView userRecyclerView;
    RowListAdapter adapter;
    List<Object> itemsList;
    private RowItem rowItem, rowItem1;
    /**
     * Preference key for the tutorial banner: the banner is shown while its stored value is empty,
     * and onHideTutorial writes "1" to it.
     */
    final String PREF_SHOW_TUTORIAL_VIDEO = "prshtutvid";
    private final int SPLASH_DISPLAY_LENGTH = 3000;

    RowData itemsData = null;
    /**
     * Index into the set's "data" array of the entry being edited. It defaults to 0 when the extra
     * is absent, and every load, default and save path reads and writes that same index.
     */
    int custFieldsCRMLeadItem = 0;
    /**
     * Set by any failure while loading. onResume checks it and finishes the activity, so a broken
     * load never leaves the editor open.
     */
    boolean bErrorrAllCRMFields = false;
    JSONArray allFieldsJA = null;
    /**
     * The whole stored set, not just the edited entry. saveChanges replaces the element at
     * custFieldsCRMLeadItem in its "data" array in place and persists the full object.
     */
    JSONObject customFieldCRMSet = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_custom_fields);
        // Any failure reading the extras or parsing the field list only raises the error flag. The
        // rest of onCreate still runs, and onResume then finishes the activity.
        try {
            Intent intent = getIntent();
            String allFileds = intent.getExtras().getString("allfieldsja");
            allFieldsJA = new JSONArray(allFileds);
            custFieldsCRMLeadItem = intent.getExtras().getInt("cstfieldslditm", 0);
        } catch (Exception e) {
            Log.e(TAG, "onCreate;  con add E: " + e.getMessage());
            bErrorrAllCRMFields = true;
        }
        try {
            fontAwesomeFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
            TextView addItemTextView = (TextView) findViewById(R.id.addItemTextView);
            TextView addGroupTextView = (TextView) findViewById(R.id.addGroupTextView);

            button_clear = (Button) findViewById(R.id.button_clear);
            button_default = (Button) findViewById(R.id.button_default);
            button_save = (Button) findViewById(R.id.button_save);

            tv_clear = (TextView) findViewById(R.id.tv_clear);
            tv_default = (TextView) findViewById(R.id.tv_default);
            tv_save = (TextView) findViewById(R.id.tv_save);

            button_clear.setTypeface(fontAwesomeFont);
            button_default.setTypeface(fontAwesomeFont);
            button_save.setTypeface(fontAwesomeFont);

            ((TextView) findViewById(R.id.video_icon)).setTypeface(fontAwesomeFont);
            ((TextView) findViewById(R.id.close_icon)).setTypeface(fontAwesomeFont);

            tv_clear.setTypeface(fontAwesomeFont);
            tv_default.setTypeface(fontAwesomeFont);
            tv_save.setTypeface(fontAwesomeFont);

            SpannableString clearIcon = RecycleUtils.getSpannableString(getString(R.string.icon_eraser) + "\n", getString(R.string.clear));
            SpannableString defaultIcon = RecycleUtils.getSpannableString(getString(R.string.icon_cogs) + "\n", getString(R.string.txt_with_fa_get_default));
            SpannableString saveIcon = RecycleUtils.getSpannableString(getString(R.string.iconDone) + "\n", getString(R.string.Save));

            button_clear.setText(clearIcon);
            button_default.setText(defaultIcon);
            button_save.setText(saveIcon);

            addItemTextView.setTypeface(fontAwesomeFont);
            addGroupTextView.setTypeface(fontAwesomeFont);

            userRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_user_list);
            userRecyclerView.setLayoutManager(new LinearLayoutManager(this));

			// The swipe/drag helper gets the adapter, and the adapter gets the ItemTouchHelper so
			// rows can start drags. The helper is attached only after the adapter is set on the
			// view.
			adapter = new RowListAdapter();
            SwipeAndDragHelper swipeAndDragHelper = new SwipeAndDragHelper(this, adapter);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeAndDragHelper);
            adapter.setTouchHelper(itemTouchHelper);
            userRecyclerView.setAdapter(adapter);
            itemTouchHelper.attachToRecyclerView(userRecyclerView);

            // An empty stored string, or one that does not parse as JSON, falls back to a default
            // set built from the CRM type and the field list passed in the intent.
            String custom_fields = CrmData.getCustomFieldDataField();
            if (TextUtils.isEmpty(custom_fields)) {
                customFieldCRMSet = CustomFields.getDefaultCRMJsonConfig(this, CrmData.get_crm_type(), allFieldsJA);
            } else {
                try {
                    customFieldCRMSet = new JSONObject(custom_fields);
                } catch (Exception e) {
                    Log.e(TAG, "onCreate;  invalid SETS: " + customFieldCRMSet);
                    customFieldCRMSet = CustomFields.getDefaultCRMJsonConfig(this, CrmData.get_crm_type(), allFieldsJA);
                }
            }
            if (customFieldCRMSet == null) {
                Log.e(TAG, "onCreate;  CUSTOM FIELD SETS NULL ");
                bErrorrAllCRMFields = true;
                return;
            }

            // With org.json, a missing "data" key throws here. The outer catch turns that into the
            // error flag.
            JSONArray data_json = customFieldCRMSet.getJSONArray("data");

            // The entry index must lie inside the array: for example, index 2 needs a length of at
            // least 3.
            if (data_json == null || data_json.length() < custFieldsCRMLeadItem + 1) {
                Log.e(TAG, "onCreate;  CUSTOM FIELD SETS INVALID");
                bErrorrAllCRMFields = true;
                return;
            }
            JSONObject sets = data_json.getJSONObject(custFieldsCRMLeadItem);
            // An entry with fewer than three top-level keys, for example only two group keys, is
            // rejected as unusable.
            if (sets.names().length() < 3) {
                Log.e(TAG, "onCreate; err set json - items: " + sets.names().length());
                bErrorrAllCRMFields = true;
                return;
            }
            try {
                // RowData is kept in itemsData; prepareAdapter, onAddToList and the default reload
                // all go through it.
                itemsData = new RowData(sets, allFieldsJA, custFieldsCRMLeadItem);
            } catch (Exception e) {
                Log.e(TAG, "onCreate; RowData create: E " + e.getMessage());
                bErrorrAllCRMFields = true;
                return;
            }
            prepareAdapter(sets.toString());

            // The banner stays visible until the user hides it once, because onHideTutorial stores
            // a non-empty value under this key.
            String show_tut = Crm.getPrefsByKey(this, PREF_SHOW_TUTORIAL_VIDEO);
            if (TextUtils.isEmpty(show_tut))
                findViewById(R.id.ll_video_tutorial).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "onCreate;  GLOBAL E: " + e.getMessage());
            bErrorrAllCRMFields = true;
        }
    }

    /**
     * Rebuilds the list from one entry's JSON. The old list is cleared before being replaced, and
     * the new list is handed to the adapter together with the RowData that produced it.
     * onAddToList and onAddGroupToList later append to itemsList and then notify the adapter.
     */
    private void prepareAdapter(String jsonData) {
        if (itemsList != null)
            itemsList.clear();
        itemsList = itemsData.getItemsList(jsonData);
        // The cast requires RowData.getItemsList to return an ArrayList.
        adapter.setItemList((ArrayList<Object>) itemsList);
        adapter.setContext(this);
        adapter.setRowData(itemsData);
    }

    /**
     * Leaves at once only when nothing changed. If a row lacks a field or label (null result, row
     * already flashed red) or the edited entry differs from the stored one, the save/discard
     * dialog is shown instead. An exception while comparing also falls through to a normal back.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed", 5);
        try {
            JSONObject jsonSet = getJsonFromRowItem("getAllList");
            if (jsonSet == null) {
                safetyConfirmDlg();
                return;
            }
            if (jsonSet != null) {
                // The set is copied through its string form, so swapping in the edited entry for
                // comparison leaves customFieldCRMSet untouched if the user later discards. The
                // comparison ignores letter case, so edits that only change case count as
                // unchanged.
                String strCurrCustomFieldCRMSet = customFieldCRMSet.toString();
                JSONObject newCustomFieldCRMSet = new JSONObject(strCurrCustomFieldCRMSet);
                JSONArray data_json = newCustomFieldCRMSet.getJSONArray("data");
                data_json.put(custFieldsCRMLeadItem, jsonSet);
                boolean bSetChanged = newCustomFieldCRMSet.toString().equalsIgnoreCase(strCurrCustomFieldCRMSet) == false;
                Log.d(TAG, "onBackPressed old != new : " + bSetChanged);
                if (bSetChanged) {
                    safetyConfirmDlg();
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onBackPressed;  E: " + e.getMessage());
        }
        super.onBackPressed();
    }

    private LinearLayout previousChecked = null;

    /**
     * Toggles a row's settings panel and swaps its arrow icon to match. The panel being opened is
     * remembered in previousChecked.
     */
    public void expandProperties(View view) {
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.field_settings_layout);
        if (layout.isShown()) {
            layout.setVisibility(View.GONE);
            TextView expandLayoutCheckIcon = (TextView) view.findViewById(R.id.expand_layout);
            expandLayoutCheckIcon.setText(R.string.icon_angle_up);
        } else {
            TextView expandLayoutCheckIcon = (TextView) view.findViewById(R.id.expand_layout);
            expandLayoutCheckIcon.setText(R.string.icon_angle_down);
            layout.setVisibility(View.VISIBLE);
            previousChecked = layout;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() " + bErrorrAllCRMFields, 5);
        // onResume runs right after onCreate, so a failed load closes the screen before the user
        // can interact with it.
        if (bErrorrAllCRMFields) {
            finish();
            return;
        }
    }

    /**
     * Reloads only the visible list from the default set's entry at the same index. Unlike
     * setSetDefaultCustField, it keeps the current itemsData and customFieldCRMSet, and nothing is
     * persisted until the user saves.
     */
    public void onGetDefaultSet(View view) {
        Log.d(TAG, "onGetDefaultSet", 5);
        try {
            JSONObject sets = CustomFields.getDefaultCRMJsonConfig(this, CrmData.get_crm_type(), allFieldsJA);
            if (sets == null) {
                Log.e(TAG, "onGetDefaultSet;  CUSTOM FIELD SETS NULL ");
                return;
            }

            JSONArray data_json = sets.getJSONArray("data");

            if (data_json == null || data_json.length() < custFieldsCRMLeadItem + 1) {
                Log.e(TAG, "onGetDefaultSet;  CUSTOM FIELD SETS INVALID");
                return;
            }
            sets = data_json.getJSONObject(custFieldsCRMLeadItem);
            Log.d(TAG, "onGetDefaultSet customFieldCRMSet = " + sets);
            prepareAdapter(sets.toString());
        } catch (Exception e) {
            Log.e(TAG, "onGetDefaultSet;  E: " + e.getMessage());
        }
    }

    /**
     * Validation runs first. If any row lacks a field or label, that row flashes and the screen
     * stays open without saving.
     */
    public void onSaveCustomSets(View view) {
        Log.d(TAG, "onSaveCustomSets", 5);
        if (getJsonFromRowItem("getAllList") == null)
            return;
        saveChanges();
        finish();
    }

    /**
     * The item list is folded into JSON again and written into the loaded set at the edited index.
     * The full set string is then persisted, and a statistic event is sent. Exceptions are only
     * logged.
     */
    private void saveChanges() {
        try {
            JSONObject jsonSet = getJsonFromRowItem("getAllList");
            if (jsonSet != null) {
                JSONArray data_json = customFieldCRMSet.getJSONArray("data");
                data_json.put(custFieldsCRMLeadItem, jsonSet);
                CrmData.setCustomFieldField(customFieldCRMSet.toString(), true);
                Utils.sendStatistic(mTracker, "Custom Field", "Save", null, 1L);
            }
        } catch (Exception e) {
            Log.e(TAG, "saveChanges;  E: " + e.getMessage());
        }
    }

    /**
     * Walks the flat list in order; each GroupItem starts a new group, and the rows after it fill
     * that group's array. For example, [G(main,"Main",0), R1, R2, G(extra,"Extra",3), R3] gives
     * {"main":{"group_name":"Main","order":0,"data":[R1,R2]},"extra":{"group_name":"Extra","order":3,"data":[R3]}}.
     * Passing "getAllList" turns on validation; any other value, such as "" from onAddToList,
     * skips it.
     */
    private JSONObject getJsonFromRowItem(String functionName) {
        List<Object> currentItemsList = itemsList;
        int x, n = currentItemsList.size();
        Object obj;
        String groupName = "", groupKey = "";
        JSONObject itemElement = null;
        JSONArray jsonArray = null;
        JSONObject jsonSet = new JSONObject();
        int nGroupOrder = -1;
        for (x = 0; x < n; x++) {
            obj = currentItemsList.get(x);
            if (obj instanceof GroupItem) {
                // A group is written out only when the next header arrives, and only if its
                // display name is non-empty. Groups with an empty name are left out of the result.
                if (!TextUtils.isEmpty(groupName))
                    addElementToJson(groupName, nGroupOrder, groupKey, jsonSet, jsonArray);
                GroupItem groupItem = (GroupItem) obj;
                groupName = groupItem.getGroupName();
                groupKey = groupItem.getName();
                nGroupOrder = groupItem.getOrder();
                jsonArray = new JSONArray();
                continue;
            }
            // A row that comes before any group header has no array to go into. The resulting
            // exception is caught, and that row is left out.
            try {
                RowItem ri = (RowItem) obj;
                itemElement = ri.getItem();
                if (functionName.equalsIgnoreCase("getAllList")
                        && (TextUtils.isEmpty(itemElement.optString("crm_field", ""))
                        || (TextUtils.isEmpty(itemElement.optString("crm_label", ""))))) {
                    // Stops at the first row missing crm_field or crm_label. The row is
                    // highlighted, and null tells every caller not to save.
                    setErrorRowItem(x);
                    return null;
                }
                jsonArray.put(jsonArray.length(), itemElement);
            } catch (Exception e) {
                Log.e(TAG, "onSaveCustomSets E1: " + e.getMessage());
            }
        }
        // The last group has no following header to trigger its write, so it is flushed here.
        if (!TextUtils.isEmpty(groupName))
            addElementToJson(groupName, nGroupOrder, groupKey, jsonSet, jsonArray);
        return jsonSet;
    }

    /**
     * Scrolls to the invalid row, then polls for its view holder on a background thread, because
     * the holder may not be bound until layout finishes. It tries 20 times with wait(1) and gives
     * up silently. Once the holder is found, the row background fades from red to white over 1000
     * ms on the UI thread.
     */
    private void setErrorRowItem(final int position) {
        userRecyclerView.scrollToPosition(position);
        final View[] vRow = {null};
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // wait() must be called while holding the monitor of the object it waits on,
                    // here the thread itself. Without this block it would throw
                    // IllegalMonitorStateException.
                    synchronized (this) {
                        RecyclerView.ViewHolder wantedView = userRecyclerView.findViewHolderForAdapterPosition(position);
                        int m = 0;
                        while (wantedView == null) {
                            wait(1);
                            ++m;
                            wantedView = userRecyclerView.findViewHolderForAdapterPosition(position);
                            if (m == 20) return;
                        }
                        final RecyclerView.ViewHolder wv = wantedView;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                vRow[0] = wv.itemView;
                                View view = vRow[0].findViewById(R.id.row_layout);
                                Drawable[] drawable = {new ColorDrawable(Color.RED), new ColorDrawable(Color.WHITE)};

                                TransitionDrawable transitionDrawable = new TransitionDrawable(drawable);
                                // setBackground exists only from API 16, so older devices start
                                // the transition without showing it.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    view.setBackground(transitionDrawable);
                                }
                                transitionDrawable.startTransition(1000);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        // run the thread
        thread.start();
    }

    /**
     * Stores one group under its key with its display name, order and rows. A null row array is
     * written as an empty "data" array, so every group always carries one. A repeated key
     * overwrites the earlier group.
     */
    private void addElementToJson(String groupName, int order, String groupKey, JSONObject jsonSet, JSONArray jsonArray) {
        try {
            JSONObject pairs = new JSONObject();
            pairs.put("group_name", groupName);
            pairs.put("order", order);
            if (jsonArray != null)
                pairs.put("data", jsonArray);
            else
                pairs.put("data", new JSONArray());
            jsonSet.put(groupKey, pairs);
        } catch (JSONException e) {
            Log.e(TAG, "addElementToJson E: " + e.getMessage());
        }
    }

    /**
     * Builds the current groups without validation so incomplete rows do not block adding. RowData
     * derives the candidate fields from them, and a new empty row with those choices is appended.
     * The adapter's count after the append is used as the inserted position, and the new row gets
     * focus and the keyboard.
     */
    public void onAddToList(View view) {
        JSONArray list = itemsData.getList(getJsonFromRowItem(""));
        RowItem isi = new RowItem();
        filterCrmField(list, isi);
        itemsList.add(isi);
        adapter.notifyItemInserted(adapter.getCount() - 1);
        scrollMyListViewToBottom();
        openKeyboardAfterAdding();
    }

    /**
     * Copies crm_field and crm_label from each entry into two parallel lists. The label is read
     * before either list is changed, so an entry missing either key adds to neither list, and
     * index i in both lists always refers to the same entry.
     */
    public void filterCrmField(JSONArray crmFieldJSON, RowItem isi) {
        ArrayList<String> crmFieldList = new ArrayList<>();
        ArrayList<String> listPossibleName = new ArrayList<>();
        for (int x = 0; x < crmFieldJSON.length(); x++) {
            try {
                JSONObject item = crmFieldJSON.getJSONObject(x);
                String label = item.getString("crm_label");
                listPossibleName.add(item.getString("crm_field"));
                crmFieldList.add(label);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "filterCrmField crmFieldList  " + crmFieldList);
        Log.d(TAG, "filterCrmField listPossibleName  " + listPossibleName);

        isi.setCrmNameList(listPossibleName);
        isi.setCrmLabelList(crmFieldList);
    }

    /**
     * Returns the non-empty labels of all field rows in list order, duplicates included. Group
     * headers and unlabeled rows are skipped.
     */
    public List<String> getUsedCrmField() {
        List<Object> currentItemsList = itemsList;
        List<String> usedNames = new ArrayList<>();
        int i, n = currentItemsList.size();
        Object obj;
        for (i = 0; i < n; i++) {
            obj = currentItemsList.get(i);
            if (obj instanceof RowItem) {
                String crmLabel = ((RowItem) obj).getCrmLabel();
                if (!TextUtils.isEmpty(crmLabel))
                    usedNames.add(crmLabel);
            }
        }
        return usedNames;
    }

    public void onAddGroupToList(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setHint(R.string.custom_group);
        input.setMinLines(1);
        input.setMaxLines(1);
        input.setSingleLine(true);
        input.setGravity(Gravity.TOP | Gravity.LEFT);
        input.setLines(1);
        builder.setView(input);

        builder.setTitle(R.string.new_gr_title_dlg);
        builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A blank name becomes "Custom Group". The key is the lowercased name plus _1, _2
                // and so on until it is unused. For example, if "custom group" is taken the key
                // becomes "custom group_1", and if that is taken too, "custom group_2". The order
                // stored is the list size before adding, so a list of 7 items gives order 7.
                String groupName = input.getText().toString().trim();
                if (TextUtils.isEmpty(groupName))
                    groupName = "Custom Group";
                String key = groupName.toLowerCase();
                String baseKey = key;
                int suffix = 1;
                while (isGroupKeyUsed(key))
                    key = baseKey + "_" + (suffix++);
                itemsList.add(new GroupItem(key, groupName, itemsList.size()));
                adapter.notifyDataSetChanged();
                scrollMyListViewToBottom();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Compares against the GroupItem key (getName), not the display name, and is case-sensitive.
     */
    private boolean isGroupKeyUsed(String key) {
        for (Object obj : itemsList) {
            if (obj instanceof GroupItem && key.equals(((GroupItem) obj).getName()))
                return true;
        }
        return false;
    }

    /**
     * Targets the last adapter position, so it is meant to be called right after an append.
     */
    private void scrollMyListViewToBottom() {
        int bottomPosition = adapter.getCount() - 1;
        userRecyclerView.smoothScrollToPosition(bottomPosition);
    }

    /**
     * Adds a decoration that, while the item animator runs, paints red into the gap left by a
     * removed row. Rows above the gap have negative translationY and rows below it positive
     * translationY. The gap runs from the displayed bottom of the last downward-moving row to the
     * displayed top of the first upward-moving row.
     */
    private void setUpAnimationDecoratorHelper() {
        userRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            // we want to cache this and not allocate anything repeatedly in the onDraw method
            Drawable background;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(Color.RED);
                initiated = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // The drawable is created once, on the first draw, and reused on every frame after
                // that.
                if (!initiated) {
                    init();
                }

                // only if animation is in progress
                if (parent.getItemAnimator().isRunning()) {

                    // some items might be animating down and some items might be animating up to close the gap left by the removed item
                    // this is not exclusive, both movement can be happening at the same time
                    // to reproduce this leave just enough items so the first one and the last one would be just a little off screen
                    // then remove one from the middle

                    // find first child with translationY > 0
                    // and last one with translationY < 0
                    // we're after a rect that is not covered in recycler-view views at this point in time
                    int lastViewComingDown = -1;
                    int firstViewComingUp = -1;

                    // this is fixed
                    int left = 0;
                    int right = parent.getWidth();

                    // this we need to find out
                    int top = 0;
                    int bottom = 0;

                    // find relevant translating views
                    int childCount = parent.getLayoutManager().getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        if (child.getTranslationY() < 0) {
                            // view is coming down
                            lastViewComingDown = i;
                        } else if (child.getTranslationY() > 0) {
                            // view is coming up
                            if (firstViewComingUp == -1) {
                                firstViewComingUp = i;
                            }
                        }
                    }

                    if (lastViewComingDown != -1 && firstViewComingUp != -1) {
                        // views are coming down AND going up to fill the void
                        View lastViewComingDownV = parent.getLayoutManager().getChildAt(lastViewComingDown);
                        View firstViewComingUpV = parent.getLayoutManager().getChildAt(firstViewComingUp);

                        // For example, a bottom of 300 with translationY -100 gives top 200, and a
                        // top of 300 with translationY 80 gives bottom 380.
                        top = lastViewComingDownV.getBottom() + (int) lastViewComingDownV.getTranslationY();
                        bottom = firstViewComingUpV.getTop() + (int) firstViewComingUpV.getTranslationY();
                    } else if (lastViewComingDown != -1) {
                        // views are going down to fill the void
                        View lastViewComingDownV = parent.getLayoutManager().getChildAt(lastViewComingDown);
                        // With only downward movement, the gap spans from the row's displayed
                        // bottom to its final bottom.
                        top = lastViewComingDownV.getBottom() + (int) lastViewComingDownV.getTranslationY();
                        bottom = lastViewComingDownV.getBottom();
                    } else if (firstViewComingUp != -1) {
                        // views are coming up to fill the void
                        View firstViewComingUpV = parent.getLayoutManager().getChildAt(firstViewComingUp);
                        // With only upward movement, the gap spans from the row's final top to its
                        // displayed top.
                        top = firstViewComingUpV.getTop();
                        bottom = firstViewComingUpV.getTop() + (int) firstViewComingUpV.getTranslationY();
                    }

                    background.setBounds(left, top, right, bottom);
                    background.draw(c);

                }
                super.onDraw(c, parent, state);
            }

        });
    }

    /**
     * Waits for the newly added row's holder: 20 tries with wait(10), giving up silently. Once the
     * holder is found, it focuses the row's input field on the UI thread. The focus listener is
     * attached before requestFocus so that this very call triggers it.
     */
    private void openKeyboardAfterAdding() {

        // The position is captured before the thread starts, so later additions do not change
        // which row gets focus.
        final int idx = adapter.getCount() - 1;
        final View[] vRow = {null};
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    synchronized (this) {
                        RecyclerView.ViewHolder wantedView = userRecyclerView.findViewHolderForAdapterPosition(idx);
                        int m = 0;
                        while (wantedView == null) {
                            wait(10);
                            ++m;
                            wantedView = userRecyclerView.findViewHolderForAdapterPosition(idx);
                            if (m == 20) return;
                        }

                        final RecyclerView.ViewHolder wv = wantedView;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                vRow[0] = wv.itemView;
                                final View et = vRow[0].findViewById(R.id.field_in_program);
                                et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean b) {
                                        // Posting delays showSoftInput until the focus change has
                                        // finished. The listener also fires when the field loses
                                        // focus, and it then requests the keyboard again.
                                        et.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
                                            }
                                        });
                                    }
                                });
                                et.requestFocus();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "openKeyboardAfterAdding E: " + e.getMessage());
                }
            }
        };

        // run the thread
        thread.start();
    }

    public void onClearCustomSets(View view) {
        Log.d(TAG, "onClearCustomSets", 5);
        // Type 0 clears the stored set after confirmation.
        safetyConfirmDlg(0);
    }

    public void onSetDefaultCustomSets(View view) {
        Log.d(TAG, "onSetDefaultCustomSets", 5);
        // Type 1 loads the default set after confirmation.
        safetyConfirmDlg(1);
    }

    /**
     * Asks for confirmation before a destructive action: 1 loads the default set, and any other
     * value clears the stored set.
     */
    private void safetyConfirmDlg(final int typeOp) {
        AlertDialog.Builder builder = new AlertDialog.Builder
                (this);
        builder.setTitle(R.string.warning);
        builder.setMessage(getString(R.string.dlg_sets_custom_fieldwill_be_lost));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (typeOp == 1) {
                    setSetDefaultCustField();
                } else {
                    clearCustFieldSet();
                }
            }
        });
        builder.show();
    }

    /**
     * Back-press prompt. Cancel keeps editing and No leaves without saving. Yes saves and leaves
     * only if every row has a field and a label; otherwise the dialog closes, the bad row flashes
     * and the screen stays open.
     */
    private void safetyConfirmDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder
                (this);
        builder.setTitle(R.string.warning);
        builder.setMessage(getString(R.string.dlg_sets_custom_field_save_change));
        builder.setNeutralButton(R.string.cancel, null);
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getJsonFromRowItem("getAllList") == null)
                    return;
                saveChanges();
                finish();
            }
        });
        builder.show();
    }

    /**
     * Replaces customFieldCRMSet itself with the default set and rebuilds RowData from its entry.
     * A later save therefore writes the default contents for every entry of the set, not just the
     * edited one. A null default throws, and the exception is caught and logged.
     */
    private void setSetDefaultCustField() {
        try {
            customFieldCRMSet = CustomFields.getDefaultCRMJsonConfig(this, CrmData.get_crm_type(), allFieldsJA);
            JSONArray data_json = customFieldCRMSet.getJSONArray("data");
            if (data_json == null || data_json.length() < custFieldsCRMLeadItem + 1) {
                Log.e(TAG, "setSetDefaultCustField;  CUSTOM FIELD SETS INVALID");
                return;
            }
            JSONObject sets = data_json.getJSONObject(custFieldsCRMLeadItem);
            itemsData = new RowData(sets, allFieldsJA, custFieldsCRMLeadItem);
            prepareAdapter(sets.toString());
        } catch (Exception e) {
            Log.e(TAG, "setSetDefaultCustField;  E: " + e.getMessage());
        }
    }

    /**
     * Stores an empty string, so the next time this screen opens, onCreate falls back to the
     * default set.
     */
    private void clearCustFieldSet() {
        try {
            Utils.sendStatistic(mTracker, "Custom Field", "Clear", null, 1L);
            CrmData.setCustomFieldField("", true);
            finish();
        } catch (Exception e) {
            Log.e(TAG, "clearCustFieldSet;  E: " + e.getMessage());
        }
    }

    /**
     * Opens the tutorial URL only if the string resource is non-empty.
     */
    public void onShowTutorial(View view) {
        String strURL = getString(R.string.prefs_crm_custom_field_video_url);
        if (!TextUtils.isEmpty(strURL))
            Utils.runUrl(this, strURL);
    }

    /**
     * Persisting "1" keeps the banner hidden on later launches, because onCreate shows it only
     * while this preference is empty.
     */
    public void onHideTutorial(View view) {
        Crm.savePrefsByKey(this, PREF_SHOW_TUTORIAL_VIDEO, "1");
        findViewById(R.id.ll_video_tutorial).setVisibility(View.GONE);
    }
}
