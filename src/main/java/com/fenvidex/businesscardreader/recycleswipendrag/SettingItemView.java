/*
 * A compound row view for editing one setting, built from a layout holding a title, an EditText, a
 * TextView and a button. The item's field definition is kept as a JSON string in the tag of the
 * inner item layout. Clicking the TextView parses that tag and opens an enumeration pick dialog
 * through RecycleUtils, and succGetFieldSet parses the same tag for callers. setVisibleText
 * switches the row between free typing in the EditText and picking a value shown in the TextView.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvidex.businesscardreader.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingItemView extends LinearLayout {
    private static final String LOG_TAG = "SettingItemView";
    int id;
    Context mContext;

    private TextView mTitle;
    private EditText mEditText;
    public TextView mTextView;


    private LinearLayout itemLayout;
    public Button mButton;
    private List<Object> itemsList;


    public SettingItemView(Context context) {
        super(context);
        this.mContext =context;


        inflate(context, R.layout.cust_field_row_edit_item, this);

        mTitle    = (TextView) findViewById(R.id.itemNameTitle);
        mTextView = (TextView) findViewById(R.id.itemTV);
        mEditText = (EditText) findViewById(R.id.itemEdit);

        itemLayout = (LinearLayout) findViewById(R.id.itemLayout);

        mButton = (Button) findViewById(R.id.itemNameBtn);

        // The button carries this view as its tag, so any click listener set on the button can get
        // back to the owning SettingItemView from the clicked view.
        mButton.setTag(this);

        mTextView.setOnClickListener( textViewOnClickListener);

        // The icon font is loaded from the app assets each time one of these views is built.
        mButton.setTypeface( Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf"));
    }
    public void setItemList(List<Object> itemsList){
     this.itemsList = itemsList;
    }
    public void setItemId(int id){
    this.id =id;
    }

    private View.OnClickListener textViewOnClickListener = new View.OnClickListener () {
        @Override
        public void onClick( View v )
        {
            try
            {
                // The tag must be a JSON object string set through setLayoutTag; if it does not
                // parse, the click only logs and no dialog opens.
                String layoutTage = (String)itemLayout.getTag();
                JSONObject item = new JSONObject(layoutTage);
                RecycleUtils.showDialogForEnumerateType(mContext, item,mTextView,null,itemLayout);


            }
            catch (JSONException e)
            {
                Log.e(LOG_TAG, "textViewOnClickListener() E: " + e.getMessage());
            }
        }
    };

    /**
     * Returns the parsed layout tag, or null when the tag is empty or not valid JSON, so callers
     * must check for null.
     */
    public JSONObject succGetFieldSet()
    {
        try
        {
            String layoutTage = (String)itemLayout.getTag();

            if(TextUtils.isEmpty(layoutTage)) {
                // Throwing here sends the empty case into the same catch as a parse failure, so
                // both end in the null return.
                throw new Exception("Empty Field Set");
            }

            return new JSONObject(layoutTage);

        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "succGetFieldSet E: " + e.getMessage());
        }

        return null;
    }

    public void setTitle(String text){
        mTitle.setText(text);
    }

    public void setButtonTitle(String buttonTitle){
        mButton.setText(buttonTitle);
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the row layout does not shift when
     * it is hidden.
     */
    public void setButtonVisible(boolean visible){

        mButton.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * The text is trimmed, so input made only of spaces comes back as an empty string.
     */
    public String getEditText() {
        return mEditText.getText().toString().trim();
    }
    public String getLayoutTag() {
    return (String)itemLayout.getTag();
    }

    public EditText getEditTextView(){
        return mEditText;
    }

    public void setLayoutTag(String itemLayoutTag) {
          itemLayout.setTag(itemLayoutTag);
    }
    /**
     * GONE removes the item layout from the layout pass, so a hidden row takes up no space.
     */
    public  void  hideLayout(boolean hide){
        itemLayout.setVisibility(hide?View.GONE:View.VISIBLE);
    }

    public void setTitleTag(String item) {
        mTitle.setTag(item);
    }

    public void setTextEdit(String item)
    {
        String txt = item;
        mEditText.setText(txt);
    }
    public void setEditTextTag (String tag)
    {

        mEditText.setTag(tag);
    }

    /**
     * Empty or null text is replaced by RecycleUtils.enumDefault, or by the select string when the
     * EditText tag is tp_campaign in any case. Because the tag is read from the EditText,
     * setEditTextTag must be called first for that override to apply.
     */
    public void setTextView(String text)
    {
        Log.d(LOG_TAG, "set Text  ======= " + text);
        String setTag = getEditTextTag();
        if(TextUtils.isEmpty(text))
        {text = RecycleUtils.enumDefault(mContext);
            if("tp_campaign".equalsIgnoreCase(setTag))
            {
                text = mContext.getResources().getString(R.string.select);
            }

        }
        mTextView.setText(text);
    }

    public void setTextViewTag(String item) {
        mTextView.setTag(item);
    }

    /**
     * True shows the pick-list TextView and removes the EditText; false does the opposite. GONE is
     * used on both sides, so only one of the two takes space.
     */
    public void setVisibleText(boolean text) {
    if(text)
    {
        mEditText.setVisibility(GONE);
        mTextView.setVisibility(VISIBLE);
    }
        else
    {
        mEditText.setVisibility(VISIBLE);
        mTextView.setVisibility(GONE);
    }
    }

    public  String getEditTextTag()
    {
        return (String)mEditText.getTag();
    }


}
