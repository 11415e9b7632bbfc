package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class MultiLogActivity extends ZeroActivity {
    public final static String BROADCAST_ACTION = "aa.refresh.list.broadcast";
    BroadcastReceiver br;
    CrmAdapter crmAdapter;
    private static final String LOG_TAG = "MultiLogActivity";
    ArrayList<GlobalVariables.CrmInfo> crmlist;
    private boolean isNextCrmPreferencesActivity = false;
    Button btSkip;
    Button btCancel;
    ListView listView;
    private String signLogged;
    public Typeface face = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_multi_crm);

        signLogged = getString(R.string.iconCheck);


        Intent i = getIntent();
        if (i != null) {
            isNextCrmPreferencesActivity = i.getBooleanExtra("Prefs", false);
        }

        face = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        ((TextView) findViewById(R.id.addCRM)).setTypeface(face);

        listView = (ListView) findViewById(R.id.listView);

        Log.d(LOG_TAG, "onCreate", 1);

        crmlist = new ArrayList<GlobalVariables.CrmInfo>();
        CrmData.fillArray(crmlist, false, false);
        Log.d(LOG_TAG, "crmlist " + crmlist.size(), 1);

        crmAdapter = new CrmAdapter(this, crmlist);
        listView.setAdapter(crmAdapter);

        btSkip = (Button) findViewById(R.id.btnSkip);
        btCancel = (Button) findViewById(R.id.btnCancel);

        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshList();
                Log.d(LOG_TAG, "BroadcastReceiver ", 5);
            }
        };
        IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(br, intFilt, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(br, intFilt);
        }
    }

    private void refreshList() {
        Log.d(LOG_TAG, "refreshList ", 5);
        crmlist.clear();
        CrmData.fillArray(crmlist, false, false);
        listView.setAdapter(crmAdapter);
    }

    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "onBackPressed", 1);
        IntroShowed();
        finish();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(br);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume", 1);

        if (CrmData.getCountLoggedCrm() > 0) {
            ((Button) findViewById(R.id.btnSkip)).setText(getString(R.string.btn_label_continue));
        } else {
            ((Button) findViewById(R.id.btnSkip)).setText(getString(R.string.skip));
        }

        refreshList();
    }

    public void clickSettingLog(View v) {
        String tag = (String) v.getTag();
        int idx = Integer.parseInt(tag);
        startSettingActivity(crmlist.get(idx).id, idx);
    }

    private void startSettingActivity(final int id, int idx) {
        if (!CrmData.setCurrentCrm(id)) return;
        Intent intent;
        if (isNextCrmPreferencesActivity) {
            intent = new Intent(this, CrmPreferencesActivity.class);
        } else {
            intent = new Intent(this, IntroActivity2Crm.class);
        }
        intent.putExtra("connect_namee", crmlist.get(idx).nameConn);
        intent.putExtra("connect_id", crmlist.get(idx).id);
        startActivity(intent);
    }

    private void startSettingActivity(final int id, final String nameConn) {
        if (!CrmData.setCurrentCrm(id)) return;
        Intent intent;
        if (isNextCrmPreferencesActivity) {
            intent = new Intent(this, CrmPreferencesActivity.class);
        } else {
            intent = new Intent(this, IntroActivity2Crm.class);
        }
        intent.putExtra("connect_namee", nameConn);
        intent.putExtra("connect_id", id);
        startActivity(intent);
    }

    public void clickEditName(View v) {
        Log.d(LOG_TAG, "clickEditName =" + v.getTag(), 1);
        final int index;
        try {
            String tag = (String) v.getTag();
            index = Integer.parseInt(tag);
        } catch (Exception e) {
            return;
        }
        final int id = crmlist.get(index).id;
        final String nameConn = crmlist.get(index).nameConn;

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        alert.setTitle(R.string.dlg_edit_crm_name_title);
        alert.setView(edittext);
        edittext.setText(nameConn);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newConn = edittext.getText().toString().trim();
                if (newConn.equalsIgnoreCase(nameConn)) return;
                Log.d(LOG_TAG, "clickEditName new conn - " + newConn, 1);
                DBManager.changeNameConnTableLog(id, newConn);
                refreshList();
            }
        });
        alert.setNegativeButton(R.string.cancel, null);
        alert.show();
    }

    public void clickDropLogCrm(View v) {
        Log.d(LOG_TAG, "clickDropLogCrm =" + v.getTag(), 1);
        final int index;
        try {
            String tag = (String) v.getTag();
            index = Integer.parseInt(tag);
        } catch (Exception e) {
            return;
        }
        final int id = crmlist.get(index).id;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.warning);
        alertDialog.setMessage(getString(R.string.dlg_sets_will_be_lost));
        alertDialog.setNegativeButton(R.string.cancel, null);
        alertDialog.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DBManager.deleteFtomTableLog(id);
                        refreshList();
                    }
                });
        alertDialog.show();
    }

    public void addCrmClick(View v) {
        Log.d(LOG_TAG, "addCrmClick", 1);
        dlgAddCrm(this, null);
    }

    /**
     * Обработчик события нажатия кнопки "Пропустить" (btnSkip)
     * сохраняет в настройках что экран знакомства со приложением показан (больше не надо показывать)
     * и закрывает экран
     */
    public void onSkipClick(View v) {
        Log.d(LOG_TAG, "onSkipClick", 1);
        IntroShowed();
        finish();
    }

    /**
     * Сохраняем настройку что экран знакомства показан (больше не показывать)
     */
    private void IntroShowed() {
        SharedPreferences.Editor ed = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        ed.putBoolean("IntroViewShowed", true);
        ed.commit();
    }

    private void dlgAddCrm(final Context context, final DialogInterface.OnClickListener cl) {
        Log.d(LOG_TAG, "dlgAddCrm");

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(R.string.app_name);

        final ArrayList<GlobalVariables.CrmInfo> crmlist = new ArrayList<GlobalVariables.CrmInfo>();
        CrmData.fillArray(crmlist, false, true);
        final String[] crmName = new String[crmlist.size()];
        final int[] crmId = new int[crmlist.size()];
        for (int idx = 0; idx < crmlist.size(); idx++) {
            crmName[idx] = crmlist.get(idx).nameConn;
            crmId[idx] = crmlist.get(idx).id;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater
                .inflate(R.layout.remind_select_view, null);
        TextView tvRemindMessage = (TextView) view
                .findViewById(R.id.tvRemindMessage);
        tvRemindMessage.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            tvRemindMessage.setTextColor(context.getResources().getColor(
                    R.color.universalTextColor));
        }
        final RadioGroup radioGroup = (RadioGroup) view
                .findViewById(R.id.rg_acc);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) radioGroup
                        .findViewById(checkedId);
                int index = radioGroup.indexOfChild(radioButton);
                Log.d(LOG_TAG, "dlgSelectRemindTime onCheckedChanged idx " + index);
            }
        });
        final int countAcc = crmName.length;
        RadioButton rb = (RadioButton) view.findViewById(R.id.rb0);
        rb.setText(crmName[0]);
        rb.setChecked(true);
        ViewGroup.LayoutParams p = rb.getLayoutParams();

        for (int i = 1; i < countAcc; i++) {
            RadioButton radioButton = new RadioButton(context);
            radioButton.setLayoutParams(p);
            radioButton.setGravity(Gravity.CENTER_VERTICAL);
            radioButton.setText(crmName[i]);
            radioGroup.addView(radioButton);
        }

        builder.setView(view);
        builder.setNeutralButton(context.getString(R.string.select),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int i) {
                        int btnId = radioGroup.getCheckedRadioButtonId();
                        View radioButton = radioGroup
                                .findViewById(btnId);
                        int idx = radioGroup.indexOfChild(radioButton);
                        int id = crmId[idx];
                        Log.d(LOG_TAG, "click dlg select  - " + id);
                        int logged = 0;
                        if (crmlist.get(idx).logged) {
                            logged = 1;
                        }
                        long newItem = DBManager.changeTableLog(-1, id, crmName[idx], "", "", "", "", "", "", logged, 0, "", "", true);
                        if (newItem > -1) {
                            refreshList();
                            startSettingActivity((int) newItem, crmName[idx]);
                        }
                    }
                });
        builder.setNegativeButton(context.getString(R.string.cancel),
                cl);
        builder.show();
    }

    private class CrmAdapter extends BaseAdapter {
        private static final String LOG_TAG = "CrmAdapter";
        Context context;
        LayoutInflater lInflater;
        ArrayList<GlobalVariables.CrmInfo> crmAr;

        CrmAdapter(Context context, ArrayList<GlobalVariables.CrmInfo> crmAr) {
            this.context = context;
            this.crmAr = crmAr;
            lInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d(LOG_TAG, "onCreate", 5);
        }

        // кол-во элементов
        @Override
        public int getCount() {
            return crmAr.size();
        }

        // элемент по позиции
        @Override
        public Object getItem(int position) {
            return crmAr.get(position);
        }

        // позиция по идентификатору
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            Log.d(LOG_TAG, "notifyDataSetChanged()" + crmlist.size(), 1);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = lInflater.inflate(R.layout.item_multi_log, parent, false);
            }

            TextView tSettingLog = (TextView) view.findViewById(R.id.setting_log);
            tSettingLog.setTag("" + position);
            tSettingLog.setTypeface(face);

            String logged = "";
            if (crmAr.get(position).logged)
                logged = signLogged;
            TextView tvLogged = (TextView) view.findViewById(R.id.sign_logged);
            tvLogged.setTag("" + position);
            tvLogged.setTypeface(face);
            tvLogged.setText(logged);

            TextView tDropCRM = (TextView) view.findViewById(R.id.drop_crm);
            tDropCRM.setTag("" + position);
            tDropCRM.setTypeface(face);

            TextView tEditName = (TextView) view.findViewById(R.id.edit_crmname);
            tEditName.setTag("" + position);
            tEditName.setTypeface(face);

            TextView tvCrmCodeName = (TextView) view.findViewById(R.id.crm_name);
            tvCrmCodeName.setText(crmAr.get(position).nameConn);
            tvCrmCodeName.setTag("" + position);

            return view;
        }

    }

}
