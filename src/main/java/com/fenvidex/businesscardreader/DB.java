/*
 * Opens the app's SQLite database. onCreate builds the contact tables (contact plus phone,
 * address, email, web, messenger, social_network, enrichment and location, linked by contact_id)
 * together with urls, crm, log and baner. onUpgrade replays every step from the stored version
 * onward by falling through its switch. The crm table is seeded from elements of the crm_set_array
 * string resource, each formatted straight into an insert's values list. The log table is seeded
 * from per-CRM SharedPreferences entries by fillLogedData. Several seeding steps do nothing unless
 * CrmData.isMultiMode() is true.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class DB extends SQLiteOpenHelper {


	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. Moving to
	 * version N needs a case N-1 at the end of the fall-through chain, as case 13 serves version
	 * 14.
	 */
	private static final int DATABASE_VERSION = 14  ;


	/**
	 * A different file name gives a new database built by onCreate instead of an upgrade of the
	 * existing file.
	 */
	public static final String DATABASE_NAME = "BCR_DB_003.db";
	private static final String LOG_TAG = "DB";

	private Context context;

	public DB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;		
	}


	/**
	 * All of the work is inside one catch that only logs, so a failing statement leaves the
	 * remaining tables uncreated without reporting an error to the helper. crTableV3 already
	 * creates log with custom_field and pred_custom_value and inserts every crm_set_array element.
	 * The version steps that add single crm rows are not run here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
		Log.d(LOG_TAG, "--- onCreate database ---", 3);
		
		String strQ = "CREATE TABLE contact ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "date_time INTEGER NOT NULL,"
						+ "first_name TEXT,"
						+ "last_name TEXT,"
						+ "middle_name TEXT,"
						+ "extra_name TEXT,"
						+ "suffix_name TEXT," 
						+ "prefix_name TEXT,"
						+ "company TEXT,"
						+ "job_position TEXT,"
						+ "job_department TEXT,"
						+ "note TEXT,"
						+ "source TEXT,"
						+ "sycn_enrichment INTEGER,"
						+ "sycn_crm INTEGER" +					
					");";
		
		db.execSQL(strQ);
		
		strQ = "CREATE TABLE phone ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_id INTEGER NOT NULL,"
				+ "number TEXT NOT NULL,"
				+ "type INTEGER" +
		");";

		db.execSQL(strQ);
		
		// address, country, region and city are declared without a type, so SQLite stores bound
		// values without converting them.
		strQ = "CREATE TABLE address ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_id INTEGER NOT NULL,"
				+ "type INTEGER NOT NULL,"
				+ "address,"
				+ "country,"
				+ "region,"
				+ "city,"
				+ "zip_code \t    INTEGER "			
				+ ");";
		db.execSQL(strQ);
		
		strQ = "CREATE TABLE email ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_id INTEGER NOT NULL,"
				+ "email TEXT NOT NULL,"
				+ "type INTEGER" +
			");";

		db.execSQL(strQ);

		strQ = "CREATE TABLE web ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_id INTEGER NOT NULL,"
				+ "url TEXT NOT NULL,"
				+ "type INTEGER" +
		");";

		db.execSQL(strQ);

		strQ = "CREATE TABLE messenger ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_id INTEGER NOT NULL,"
				+ "user_name TEXT NOT NULL,"
				+ "type INTEGER" +
			");";
		db.execSQL(strQ);
		
		strQ = "CREATE TABLE social_network ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_id INTEGER NOT NULL,"
				+ "user_name TEXT NOT NULL,"
				+ "type INTEGER" +
			");";
		db.execSQL(strQ);

		strQ = "CREATE TABLE enrichment ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_id INTEGER NOT NULL,"
				+ "all_data TEXT NOT NULL,"
				+ "type INTEGER" +
			");";
		db.execSQL(strQ);
		
		strQ = "CREATE TABLE location ("								
								+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ "contact_id INTEGER NOT NULL,"
								+ "date_time  INTEGER NOT NULL,"
								
								+ "provider  \tINTEGER,"				
								+ "latitude  \tREAL,"
								+ "longitude \tREAL,"
								+ "altitude  \tREAL,"
								+ "accuracy  \tREAL " +
								
							");";

		db.execSQL(strQ);
		crTableUrls(db); // таблица путей к файлам
		
		crTableV3(db);  // создаем таблицу CRM
		updTableV5(db);  // доработка таблицы
		addBanerTable(db); // таблица активных банеров
		} catch(Exception e){ Log.e(LOG_TAG, "onCreate; E: " + e.getMessage()); }

	}
	
	

	/**
	 * Example: upgrading from 9 runs cases 9 through 13. That inserts crm rows from resource
	 * indexes 28, 29 and 30, adds the two log columns because 9 > 2, inserts 31 and 32, then runs
	 * updAmoToOauth. Versions 4 and 5 share updTableV5. An oldVersion matching no case runs
	 * nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(LOG_TAG, String.format("--- onUpgrade database %d to %d ---",oldVersion,newVersion),5);
		
		// без break: применяются все последующие обновления
		switch(oldVersion){
		    case 1: crTableUrls(db); // не хватает таблицы для путей к файлам
		    	
		    // crTableV3 drops and recreates crm, so upgrades from 1 or 2 rebuild the CRM list from
		    // the resource and migrate log accounts from preferences.
		    case 2: crTableV3(db);
		    	
		    	
		    case 3: // добавляем данные по CRM 
		    	// Sets the provider of msdynamicscrm rows, then in multi mode adds the row at
		    	// resource index 25.
		    	corectProvider(db);
		    	addGooglesheet(db);		    		    	
		    	
		    case 4:
		    case 5: updTableV5(db);
		    
		    case 6:
		    		addNewCrmIntoPro(db,26);
		    case 7:
		    		addBanerTable(db); 
		    		
		    case 8:
		    		// This update runs regardless of multi mode. If row 26 is absent it changes
		    		// nothing.
		    		db.execSQL("update crm set mlt=1,lead=0 where _id = 26;");		    		
					addNewCrmIntoPro(db,27);
					
		    case 9:
					addNewCrmIntoPro(db,28);
					addNewCrmIntoPro(db,29);
					
		    case 10:
		    		addNewCrmIntoPro(db,30);
		    		
		    case 11:
		    			// SQLite's ALTER TABLE ADD COLUMN fails on a column that already exists,
		    			// which is why this guard is needed.
		    			if (oldVersion > 2) { // для версий 1-2 crTableV3 уже создала эти поля
		    			db.execSQL("ALTER TABLE log ADD COLUMN custom_field Text default '';");
		    			db.execSQL("ALTER TABLE log ADD COLUMN pred_custom_value Text default '';");
		    			}
		    			
		    case 12:
		    			addNewCrmIntoPro(db,31);
		    			addNewCrmIntoPro(db,32);
		    			
		    case 13:
		    			updAmoToOauth(db, 24);		    			
		    			

		}
		

	}

	public void corectProvider(SQLiteDatabase db)
	{
		Log.d(LOG_TAG, "corectProvider;",5);
		
		
		try{
			db.execSQL("update crm set provider = 'bcr2crm' where tp='msdynamicscrm';");		
		}catch (Exception e) {
			Log.e(LOG_TAG, "corectProvider;E " + e.getMessage());
		}
		
	}
	
	/**
	 * IF NOT EXISTS turns a repeated call into a no-op instead of an error.
	 */
	public void crTableUrls(SQLiteDatabase db) {
		
		String strQ = "CREATE TABLE IF NOT EXISTS urls ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_id INTEGER NOT NULL,"
				+ "img  \tTEXT,"
				+ "audio\tTEXT,"
				+ "s3_img \tTEXT,"
				+ "s3_audio TEXT" +
			");";
		db.execSQL(strQ);
		
	}
	
	/**
	 * crm is dropped and recreated, so earlier changes to crm rows are lost. log is only created
	 * if absent and keeps its rows. Each crm_set_array element must be the literal text of a
	 * values list in the order _id, name, def_url, tp, psw_url, show_login, custom_url, mlt, lead.
	 */
	public void crTableV3(SQLiteDatabase db)
	{			
		
		Log.d(LOG_TAG, "--- crTableV3 ---", 3);
		
		db.execSQL("drop TABLE if exists crm;");		
		db.execSQL("CREATE TABLE crm (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "name  TEXT not null default '',"
				+ "def_url  TEXT not null default '',"
				+ "tp TEXT not null default '',"
				+ "provider TEXT not null default 'bcr2crm',"										
				+ "psw_url TEXT not null default '',"
				+ "show_login integer not null default 1,"
				+ "custom_url integer not null default 1,"
				+ "mlt integer not null default 1,"
				+ "lead integer not null default 1,"
				+ "arr INTEGER NOT NULL default 0,"
				+ "active INTEGER NOT NULL Default 0);");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS log ("								
								+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ "crm_id INTEGER NOT NULL,"
								+ "nameConn TEXT,"
								+ "key TEXT default '',"								
								+ "url  TEXT not null default 'http://',"
								+ "login  TEXT default '',"
								+ "psw  TEXT default '',"
								+ "sec_key  TEXT default '',"
								+ "is_lead  INTEGER not null default 0,"
								+ "logged INTEGER NOT NULL default 0,"
								+ "tmp1  INTEGER default 0,"
								+ "tmp2\tTEXT Default '',"
								+ "custom_field Text default '',"
								+ "pred_custom_value Text default ''"
								+ ");");

	        String[] str_array = context.getResources().getStringArray(R.array.crm_set_array);
	        
	        try{
				for(int i=0;i<str_array.length;i++)
				{
					db.execSQL(String.format("insert into crm (_id,name,def_url,tp,psw_url,show_login,custom_url,mlt,lead) values (%s);",str_array[i]));
				}

				// Runs after seeding because it walks the crm rows to decide which accounts to
				// insert. If any insert throws, the rest of the loop and this migration are
				// skipped.
				fillLogedData(db, CrmData.isMultiMode()); // перекачиваем данные
			}catch (Exception e) {
				Log.e(LOG_TAG, "--- crTableV3 ---E "+e.getMessage());
			}	        
		
	}
	public void updTableV5(SQLiteDatabase db)
	{
		Log.d(LOG_TAG, "--- updTableV5 ---",3);
		
		// коррекция таблицы
		db.execSQL("update crm set show_login=0, mlt=1, custom_url=0, def_url='http://',psw_url='https://cardreader.example/files/images/bitrix_get_webhook_url_example.jpg' where _id = 1;");
		db.execSQL("update crm set mlt = 1 where _id = 16;");
	}
	// заполняем данные по account из предыдущей версии
	public void	fillLogedData(SQLiteDatabase db,boolean multi)
	{
		Log.d(LOG_TAG, "--- fillLogedData ---",3);
		try{
			
			boolean lastSel = false;
			String last_select = Crm.getPrefsByKey(context, "multi_last_sel");
			lastSel = lastSel || !TextUtils.isEmpty(last_select);			
			
			String select_str ="";
			// The list starts with a comma, and each match appends its number and a comma.
			// Selecting the 1st and 3rd inserted accounts gives ",1,3,".
			select_str = multi && lastSel?",":""; 			
		
			
		    String query = String.format("select _id,name,tp,provider,lead,show_login from crm");
			Cursor cursor = db.rawQuery(query, null);	
			// Counts only rows actually inserted into log, starting at 1, not crm rows.
			int crm_order_id = 1;
			if ( cursor != null && cursor.moveToFirst())
			{	
				do{
					String name = cursor.getString(cursor.getColumnIndex("name"));
				    String tp = cursor.getString(cursor.getColumnIndex("tp"));
				    // In single mode the actcrm and actpremcrm rows are skipped unless the
				    // actcrmtype preference equals that row's tp.
				    if (!multi && (tp.equalsIgnoreCase("actcrm") || tp.equalsIgnoreCase("actpremcrm")))
				    {
				    	String actcrmtype = Crm.getPrefsByKey(context, "actcrmtype");
				    	if (TextUtils.isEmpty(actcrmtype) || !actcrmtype.equalsIgnoreCase(tp))
				    		continue;
				    }				    
    
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					
					int is_lead = cursor.getInt(cursor.getColumnIndex("lead"));
					
					// Example: name "Demo CRM" lowercases to "demo crm", loses every "crm" to give
					// "demo ", and trims to "demo", so keys become "crmKey_demo" and so on. In
					// single mode the suffix is empty.
					String crm_arg = multi?"_"+name.toLowerCase().replaceAll("crm", "").trim():""; 
					
					boolean data2crmtype = false;
					String data2crmKey = "";					
					String provider = cursor.getString(cursor.getColumnIndex("provider"));
					if ( provider.equalsIgnoreCase("data2crm"))
					{
						data2crmtype = true;
						data2crmKey = context.getSharedPreferences("Prefs", 0).getString("data2crmkey"+crm_arg, "");
					}
					
					String crm_key = Crm.getPrefsByKey(context, "crmKey"+crm_arg);
					
					String crm_UserName = Crm.getPrefsByKey(context, "crmUserName"+crm_arg);
					String crm_pwd = Crm.getPrefsByKey(context, "crmPwd"+crm_arg);
					String crm_SecureKey = Crm.getPrefsByKey(context, "crmSecureKey"+crm_arg);
					
					String crm_url = Crm.getPrefsByKey(context, "crmUrl"+crm_arg);
						
						// When no preference is stored, need_lead falls back to the crm row's lead
						// flag.
						boolean need_lead = context.getSharedPreferences("Prefs", 0).getBoolean("need_lead"+crm_arg,is_lead==1?true:false); 
							
						// Checked in order: a data2crm row needs only its data2crm key, which is
						// stored in the key column instead of crmKey. The row named "Salesforce
						// CRM" needs a user name or secure key. Any other row needs a password
						// plus either a user name or show_login not equal to 1.
						if (data2crmtype && !TextUtils.isEmpty(data2crmKey)) // для data2crm
	    				{
	    					addLogAcc(db,id,name,data2crmKey, crm_url, crm_UserName, crm_pwd, crm_SecureKey,need_lead?1:0);
	    					if (multi && lastSel && last_select.contains(name))
	    						select_str = String.format("%s%d,",select_str, crm_order_id);	    					
	    					crm_order_id++;
	    				}
	    				else
	    					if (name.equalsIgnoreCase("Salesforce CRM") && (!TextUtils.isEmpty(crm_UserName)||!TextUtils.isEmpty(crm_SecureKey)))
	    					{
	    						addLogAcc(db,id,name,crm_key, crm_url, crm_UserName, crm_pwd, crm_SecureKey,need_lead?1:0);
	    						if (multi && lastSel && last_select.contains(name))
	    							select_str = String.format("%s%d,",select_str, crm_order_id);	    						
	    						crm_order_id++;
	    					}
	    					else
	    						if ( (!TextUtils.isEmpty(crm_UserName) || cursor.getInt(cursor.getColumnIndex("show_login")) != 1) 
	    								&& !TextUtils.isEmpty(crm_pwd))
	    						{	    								
	    							addLogAcc(db,id,name, crm_key, crm_url, crm_UserName, crm_pwd, crm_SecureKey,  need_lead?1:0);
	    							if (multi && lastSel && last_select.contains(name))
	    								select_str = String.format("%s%d,",select_str, crm_order_id);	    							
	    							crm_order_id++;
	    						}
								
	    							
						
				}while(cursor.moveToNext());
				cursor.close();
				// если были выбраны активные CRM
				if (multi && lastSel)
					Crm.savePrefsByKey(context, "multi_last_sel", select_str);
					
			}
			else
			{				
				Log.e(LOG_TAG, "fillLogedData cursor error " );
			}				
				
		}catch (Exception e) {
			Log.e(LOG_TAG, "fillLogedData E  "+e.getMessage());
		}		
	}	
	
	/**
	 * Values are bound as parameters and logged is fixed at 1. String.valueOf turns a null
	 * argument into the text "null". An insert error is logged and swallowed.
	 */
	private void addLogAcc(SQLiteDatabase db,int crm_id,String name, String crm_key, String crm_url, String crm_UserName, String crm_pwd, String crm_SecureKey, int is_lead)
	{
		String query = "insert into log (crm_id,nameConn,key,url,login,psw,sec_key,is_lead,logged) values"
				+ " (?,?,?,?,?,?,?,?,1);";
		try{
			
			db.execSQL(query, new Object[]{crm_id, String.valueOf(name), String.valueOf(crm_key), String.valueOf(crm_url),
					String.valueOf(crm_UserName), String.valueOf(crm_pwd), String.valueOf(crm_SecureKey), is_lead});
		}catch (Exception e) {
			Log.e(LOG_TAG, "addLogAcc E  "+e.getMessage());
		}
		
		if (Utils.isDebugMode(context))
			Log.d(LOG_TAG,query);
		
	}
	
	/**
	 * IF NOT EXISTS lets onCreate and the version-7 step share it.
	 */
	public static void addBanerTable(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS baner ("								
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "baner_id TEXT default '',"
				+ "filename TEXT default '',"
				+ "ver INTEGER default 0,"				
				+ "rezerv INTEGER default 0,"
				+ "tmp\tTEXT Default ''"
				+ ");");
	}	
	
	/**
	 * Only in multi mode, inserts the crm_set_array element at index 25, so the array needs at
	 * least 26 elements. Any failure, including a bad index, is logged and ignored.
	 */
	private void addGooglesheet(SQLiteDatabase db)
	{
		if (!CrmData.isMultiMode())
			return;
		
		try{
			Log.d(LOG_TAG, "addGooglesheet",5);
	        String[] str_array = context.getResources().getStringArray(R.array.crm_set_array);
	        db.execSQL(String.format("insert into crm (_id,name,def_url,tp,psw_url,show_login,custom_url,mlt,lead) values "
	        		+ "(%s);",str_array[25]));		
								
		}catch (Exception e) {
			Log.e(LOG_TAG, "addGooglesheet E  "+e.getMessage());
		}
		
		if (Utils.isDebugMode(context))
			Log.d(LOG_TAG,DBManager.testDB("select * from crm where _id > 23"));
	}
	
	/**
	 * Same as addGooglesheet but for any resource index. The debug dump lists crm rows with _id at
	 * or above that index, so index 28 lists _id > 27.
	 */
	private void addNewCrmIntoPro(SQLiteDatabase db,int indexCRM)
	{
		if (!CrmData.isMultiMode())
			return;
		
		try{
			Log.d(LOG_TAG, "addNewCrmIntoPro",5);
	        String[] str_array = context.getResources().getStringArray(R.array.crm_set_array);
	        db.execSQL(String.format("insert into crm (_id,name,def_url,tp,psw_url,show_login,custom_url,mlt,lead) values "
	        		+ "(%s);",str_array[indexCRM]));		
								
		}catch (Exception e) {
			Log.e(LOG_TAG, "addNewCrmIntoPro E  "+e.getMessage());
		}
		
		if (Utils.isDebugMode(context))
			Log.d(LOG_TAG,DBManager.testDB("select * from crm where _id > "+(indexCRM-1)));
	}
	
	/**
	 * Same insert as addNewCrmIntoPro but without a catch, so a failing insert or bad index throws
	 * to the caller.
	 */
	private void updCrmIntoPro(SQLiteDatabase db,int indexCRM)
	{
		if (!CrmData.isMultiMode())
			return;
		Log.d(LOG_TAG, "updCrmIntoPro",5);
        String[] str_array = context.getResources().getStringArray(R.array.crm_set_array);        
        db.execSQL(String.format("insert into crm (_id,name,def_url,tp,psw_url,show_login,custom_url,mlt,lead) values "
        		+ "(%s);",str_array[indexCRM]));
        if (Utils.isDebugMode(context))
			Log.d(LOG_TAG,DBManager.testDB("select * from crm where _id > "+(indexCRM-1)));
	}
	
	public void updAmoToOauth(SQLiteDatabase db, int index)
	{
		Log.d(LOG_TAG, "--- updAmoToOauth ---",3);
		// коррекция таблицы
		db.execSQL("update crm set show_login=0,custom_url=0 where _id = 24;");
	}

}
