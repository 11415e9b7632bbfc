/*
 * Provides lenient JSON accessors and pickers for form fields whose type is "enumeration". The
 * get*FromJSON helpers never throw: a missing key or a failed lookup gives a fallback ("", -1,
 * null or the caller's default). showDialogForEnumerateType reads the item's "options" into
 * index-aligned name and value arrays, then opens a single-choice or multi-choice dialog according
 * to "fieldType". On OK the choice is written back into the item's "defaultValue" as JSON text,
 * mirrored into the RowItem, shown in the TextView and stored as the layout's tag.
 * getDefaultEnumValue turns that stored text back into comma-joined labels for preselection and
 * display.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvidex.businesscardreader.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RecycleUtils {
    private final static String LOG_TAG = "RecycleUtils";

    /**
     * Returns "" both for a missing key and for a failed lookup, so callers cannot tell an absent
     * key from an empty value.
     */
    static String getStringFromJSON(JSONObject jsonObject, String value) {
        try {
            if (jsonObject.has(value)) {
                return jsonObject.getString(value);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getStringFromJSON for value = " + value + " E: " + e.getMessage());
        }

        return "";
    }

    /**
     * -1 means missing or unreadable; sortKeyInOrder relies on this to detect groups without an
     * "order".
     */
    static int getIntFromJSON(JSONObject jsonObject, String value) {
        try {
            if (jsonObject.has(value)) {
                return jsonObject.getInt(value);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getStringFromJSON for value = " + value + " E: " + e.getMessage());
        }

        return -1;
    }

    /**
     * Gives null rather than an empty array, so callers must check for null, as
     * showDialogForEnumerateType does.
     */
    static JSONArray getArrayFromJSON(JSONObject jsonObject, String value) {
        try {
            if (jsonObject.has(value)) {
                return jsonObject.getJSONArray(value);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getArrayFromJSON for value = " + value + " E: " + e.getMessage());
        }

        return null;
    }

    /**
     * The fallback is chosen per key by the caller; for example, RowData uses true for "visible"
     * and false for the other flags.
     */
    public static boolean getBoolFromJSON(JSONObject jsonObject, String value, boolean defaultValue) {
        try {
            if (jsonObject.has(value)) {
                return jsonObject.getBoolean(value);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getBoolFromJSON for value = " + value + " E: " + e.getMessage());
        }

        return defaultValue;
    }

    /**
     * After the call the key maps to the given string whether or not it existed before; JSON
     * errors are logged, not thrown.
     */
    static void replaceOrAddValueInJSON(JSONObject jsonObject, String key, String value) {
        try {
            if (jsonObject.has(key))
                jsonObject.remove(key);
            jsonObject.put(key, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "replaceOrAddValueInJSON for value = " + value + " E: " + e.getMessage());
        }
    }

    /**
     * Same as above, but the array is stored as a nested JSON array rather than as text.
     */
    static void replaceOrAddValueInJSON(JSONObject jsonObject, String key, JSONArray value) {
        try {
            if (jsonObject.has(key))
                jsonObject.remove(key);
            jsonObject.put(key, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "replaceOrAddValueInJSON for value = " + value + " E: " + e.getMessage());
        }
    }

    /**
     * Stores a real JSON boolean, so getBoolFromJSON can read it back.
     */
    static void replaceOrAddValueInJSON(JSONObject jsonObject, String key, boolean value) {
        try {
            if (jsonObject.has(key))
                jsonObject.remove(key);
            jsonObject.put(key, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "replaceOrAddValueInJSON for value = " + value + " E: " + e.getMessage());
        }
    }

    /**
     * Overload without a layout, so no tag is set after a choice.
     */
    public static String showDialogForEnumerateType(final Context context, final JSONObject item, final TextView textView, final RowItem rowItemEdit) {
        return showDialogForEnumerateType(context, item, textView, rowItemEdit, null);
    }

    /**
     * Always returns ""; the chosen value arrives later through the dialog callbacks, which change
     * item, textView, rowItemEdit and the layout tag. Nothing is shown unless type is
     * "enumeration", "options" is an array and fieldType is radio, select or checkbox.
     */
    public static String showDialogForEnumerateType(final Context context, final JSONObject item, final TextView textView, final RowItem rowItemEdit, final LinearLayout linearLayoutItem) {
        try {
            if (item == null) {
                Log.d(LOG_TAG, "enumeration do res is empty");
                return "";
            }

            if (!getStringFromJSON(item, "type").equalsIgnoreCase("enumeration"))
                return "";

            final JSONArray jEnum = getArrayFromJSON(item, "options");
            if (jEnum == null)
                return "";

            int count = jEnum.length();
            final String[] enValue = new String[count];
            final String[] enText = new String[count];

            // Each option needs both "name" and "value". A missing key throws JSONException, which
            // is caught below, so no dialog opens at all.
            for (int i = 0; i < count; i++) {
                JSONObject jo = jEnum.getJSONObject(i);
                enText[i] = jo.getString("name");
                enValue[i] = jo.getString("value");
            }

            String fieldType = getStringFromJSON(item, "fieldType");
            // A missing fieldType reads as "", which matches no case, so the call silently does
            // nothing.
            switch (fieldType) {
                case "radio":
                case "select": {
                    buildRadioButtonDialog(context, enText, enValue, item, rowItemEdit, textView, linearLayoutItem);
                    break;
                }
                case "checkbox": {
                    buildCheckBoxDialog(context, enText, enValue, item, rowItemEdit, textView, linearLayoutItem);
                    break;
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "showDialogForEnumerateType  E: " + e.getMessage());
        }

        return "";
    }

    /**
     * label and value are one-element arrays so the anonymous listeners, which can only capture
     * final variables, can store the current pick.
     */
    public static void buildRadioButtonDialog(final Context context, final String[] enText, final String[] enValue, final JSONObject item, final RowItem rowItemEdit, final TextView textView, final LinearLayout linearLayoutItem) {
        final String[] label = new String[1];
        final String[] value = new String[1];
        String checkedBoxDefault = getStringFromJSON(item, "defaultValue");

        // The stored default is decoded to its label and matched against option names. For
        // example, {"label":"Red","value":"r"} with names [Blue, Red] gives index 1. A label that
        // matches no option name gives -1, which falls back to the first option.
        int i = getSelectedItem(checkedBoxDefault, enText);
        Log.d(LOG_TAG, "buildRadioButtonDialog i = " + i);
        if (i == -1) {
            i = 0;
        }

        final JSONObject jRes = new JSONObject();

        final int initialSelection = i;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.select_value);

        builder.setSingleChoiceItems(enText, i, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                label[0] = enText[which];
                value[0] = enValue[which];
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A null label means OK was pressed without touching the list, so the preselected
                // option is taken.
                if (label[0] == null) {
                    label[0] = enText[initialSelection];
                    value[0] = enValue[initialSelection];
                }

                try {
                    jRes.put("label", label[0]);
                    jRes.put("value", value[0]);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "buildRadioButtonDialog() E: " + e.getMessage());
                }

                // Stored as the text of {"label":...,"value":...}, the object form that
                // getDefaultEnumValue parses back into a label.
                replaceOrAddValueInJSON(item, "defaultValue", jRes.toString());
                if (rowItemEdit != null) {
                    rowItemEdit.setDefaultValue(label[0]);
                    rowItemEdit.setItem(item);
                }
                Log.e(LOG_TAG, "buildRadioButtonDialog() label[0]= " + label[0]);
                textView.setText(label[0]);
                if (linearLayoutItem != null)
                    linearLayoutItem.setTag(item.toString());
            }
        });
        // Clear empties the stored default and shows the "set value" placeholder instead of a
        // label.
        builder.setNeutralButton(R.string.clear, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                replaceOrAddValueInJSON(item, "defaultValue", "");
                if (rowItemEdit != null) {
                    rowItemEdit.setDefaultValue("");
                    rowItemEdit.setItem(item);
                }

                Log.e(LOG_TAG, "buildRadioButtonDialog() label[0]= " + label[0]);

                textView.setText(enumDefault(context));
                if (linearLayoutItem != null)
                    linearLayoutItem.setTag(item.toString());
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
     * Multi-choice variant. Because it is not cancelable, it closes only through OK or Cancel.
     */
    public static void buildCheckBoxDialog(final Context context, final String[] enText, final String[] enValue, final JSONObject item, final RowItem rowItemEdit, final TextView textView, final LinearLayout linearLayoutItem) {
        String defaultValue = getStringFromJSON(item, "defaultValue");
        // where we track checked items:
        final boolean[] mCheckedItems = getCheckedItems(defaultValue, enText);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.select_value);
        builder.setCancelable(false);
        // The same array is both the initial ticks and the live state updated by the listener, so
        // OK reads what the user ticked.
        builder.setMultiChoiceItems(enText, mCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                mCheckedItems[which] = isChecked;
            }
        });
        // Set the positive/yes button click listener
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                JSONArray jRes = new JSONArray();
                try {
                    Log.d(LOG_TAG, "buildCheckBoxDialog() mCheckedItems = " + Arrays.toString(mCheckedItems));
                    // Collects a {label, value} object for each ticked option, in option order.
                    // For example, with names [A, B, C] and B and C ticked, the result is
                    // [{"label":"B",...},{"label":"C",...}], which is displayed as "B, ...". With
                    // nothing ticked the result is "[]".
                    for (int i = 0; i < enText.length; i++) {
                        JSONObject jo = new JSONObject();
                        if (mCheckedItems[i]) {
                            jo.put("label", enText[i]);
                            jo.put("value", enValue[i]);
                            jRes.put(jRes.length(), jo);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                replaceOrAddValueInJSON(item, "defaultValue", jRes.toString());
                // getEnumValue decodes the array to "B,C"-style text and shortens it; for "[]"
                // this yields "".
                String enumValue = getEnumValue(context, jRes.toString());

                if (rowItemEdit != null) {
                    // Unlike the radio dialog, which passes the label, the row item receives the
                    // whole JSON array text here.
                    rowItemEdit.setDefaultValue(jRes.toString());
                    rowItemEdit.setItem(item);
                }

                textView.setText(enumValue);
                if (linearLayoutItem != null)
                    linearLayoutItem.setTag(item.toString());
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
     * Returns -1 when the decoded label is not among the option names.
     */
    private static int getSelectedItem(String checkedBoxDefault, String[] enText) {
        checkedBoxDefault = getDefaultEnumValue(checkedBoxDefault);
        List<String> list = Arrays.asList(enText);
        return list.indexOf(checkedBoxDefault);
    }

    /**
     * Empty input gives the placeholder. Otherwise only the first decoded label is shown, with ",
     * ..." appended when there are more; for example, "A,B,C" becomes "A, ...".
     */
    static String getEnumValue(final Context context, String defaultValue) {
        if (TextUtils.isEmpty(defaultValue))
            return enumDefault(context);

        defaultValue = getDefaultEnumValue(defaultValue);

        try {
            String s = defaultValue;
            String[] arr = s.split(",");

            String textValue = arr[0];
            if (arr.length > 1)
                textValue = textValue + ", ...";

            return textValue;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    static String enumDefault(Context context) {
        return context.getText(R.string.set_value).toString();
    }

    /**
     * Decodes a stored default in three cases: a JSON array of objects gives their "label" values
     * joined by "," with no spaces; a JSON object gives its "label"; text that parses as neither,
     * such as plain Red, fails the object parse and is returned unchanged.
     */
    public static String getDefaultEnumValue(String checkedBoxDefault) {
        if (TextUtils.isEmpty(checkedBoxDefault))
            return "";

        try {
            Object myObj = new JSONTokener(checkedBoxDefault).nextValue();
            // nextValue is used only to tell an array from anything else; the text is then parsed
            // again into the concrete type.
            if (myObj instanceof JSONArray) {
                try {
                    final JSONArray jEnum = new JSONArray(checkedBoxDefault);
                    final StringBuilder sb = new StringBuilder();

                    for (int i = 0; i < jEnum.length(); i++) {
                        final String value = jEnum.getJSONObject(i).getString("label");
                        if (i == 0) sb.append(value);
                        else {
                            sb.append(",");
                            sb.append(value);
                        }
                    }

                    return sb.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any array entry without a "label" makes the whole raw text come back
                    // unchanged.
                    return checkedBoxDefault;
                }
            } else {
                final JSONObject jEnum = new JSONObject(checkedBoxDefault);
                return jEnum.getString("label");
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getDefaultEnumValue E: " + e.getMessage());
            e.printStackTrace();
        }

        return checkedBoxDefault;
    }

    // Function to get default status of checked items in multi selection list
    private static boolean[] getCheckedItems(String checkedBoxDefault, String[] enText) {
        // Ticks each option whose name equals one of the decoded labels; stored labels that match
        // no option are ignored.
        final boolean[] mCheckedItems = new boolean[enText.length];

        Boolean bDefault = Boolean.FALSE;
        Arrays.fill(mCheckedItems, false);

        checkedBoxDefault = getDefaultEnumValue(checkedBoxDefault);

        String[] defaultValues = checkedBoxDefault.split(",");

        List<String> list = Arrays.asList(enText);
        for (String s : defaultValues) {
            int i = list.indexOf(s);
            if (i > -1) {
                mCheckedItems[i] = true;
            }
        }
        return mCheckedItems;
    }

    /**
     * Builds a two-line text with the title at normal size and the newline plus subtitle scaled to
     * 55 percent.
     */
    public static SpannableString getSpannableString(String title, String subTitle) {
        String text = title + "\n" + subTitle;
        SpannableString s = new SpannableString(text);
        int spanStart = title.length();
        int spanEnd = text.length();
        int end = text.length();
        float size1 = (float) 0.55;
        float size2 = (float) 0.35;

        s.setSpan(new RelativeSizeSpan(size1), spanStart, spanEnd, 0);
        s.setSpan(new RelativeSizeSpan(size2), spanEnd, end, 0);
        return s;
    }
}
