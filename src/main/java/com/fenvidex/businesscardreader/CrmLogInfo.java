/*
 * Holds one saved CRM connection, meaning a row of the log table joined with its crm row, as
 * public fields that are loaded by one of two constructors and written back through save. The
 * id-taking constructor reads the log row with that _id. The no-argument one tries the first id
 * returned by a query on log ordered by logged descending. If that list is null or that row can't
 * be loaded, it falls back to the first crm row with blank credentials and id -1. Both
 * constructors throw a RuntimeException when loading fails. save inserts when id is negative and
 * updates otherwise.
 */
package com.fenvidex.businesscardreader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CrmLogInfo {
	
	/**
	 * Row _id in the log table. A negative value means no log row exists yet, so save inserts a
	 * new one.
	 */
	public int id;

	public int  crm_id;
	public int logged;
	public int is_lead;
	public String tmp2;
	public int lead;
	public String type;

	public String nameConn; // название сохраненного лога
	public String key;
	public String url;
	public String login;
	public String paw_url;
	public String psw;
	public String secret;
	public int show_login;
	public int custom_url;
	public int multi_save;
	public String provider;
	public String def_url; 
	public String crmName;
	public String custom_field;
	public String pred_custom_value;
	
	
	private static final String TAG = "CrmLogInfo";

	
	/**
	 * Loads the log row with this _id through fillData. A missing row makes construction throw, so
	 * callers never get an object whose fields were not filled.
	 */
	CrmLogInfo(int crm_id)
	{
		if ( !fillData(crm_id) )
		{
			throw new RuntimeException(""); 
		}
			
	}
	/**
	 * Chooses a connection through fillAnyData. It throws if even the crm fallback finds no row or
	 * an exception occurred while loading.
	 */
	CrmLogInfo( )
	{
		if ( !fillAnyData() )
		{
			throw new RuntimeException(""); 
		}
			
	}	
	/**
	 * Joins log l with crm c on c._id = l.crm_id. The unqualified columns psw_url, tp, show_login,
	 * custom_url, provider, def_url, mlt and lead exist only in crm, so they come from the CRM
	 * definition. Returns false, leaving every field unchanged, when the cursor is null or no log
	 * row has this _id.
	 */
	private boolean fillData(int crm_id)
	{
		Log.d(TAG, "fillData " + crm_id, 1);
		
		boolean bReturn = true;
		
		// The closeDatabase call below is reached on both the found and not-found paths, so each
		// openDatabase here is paired with one close.
		SQLiteDatabase dbase     = DBManager.getInstance().openDatabase();

		String query = "select l.*,c.name,psw_url,tp,show_login,custom_url,provider,def_url,mlt,lead from log l,crm c where c._id=l.crm_id and l._id ="+crm_id;
		Cursor cursor = dbase.rawQuery(query, null);

		if ( cursor != null )
		{
			if (cursor.moveToFirst())
			{
				nameConn  = cursor.getString(cursor.getColumnIndex("nameConn"));
				this.crm_id   = cursor.getInt(cursor.getColumnIndex("crm_id"));
				key   = cursor.getString(cursor.getColumnIndex("key"));
				type  = cursor.getString(cursor.getColumnIndex("tp"));
				url   = cursor.getString(cursor.getColumnIndex("url"));
				login = cursor.getString(cursor.getColumnIndex("login"));
				psw   = cursor.getString(cursor.getColumnIndex("psw"));
				secret= cursor.getString(cursor.getColumnIndex("sec_key"));
				
				is_lead = cursor.getInt(cursor.getColumnIndex("is_lead"));
				logged  = cursor.getInt(cursor.getColumnIndex("logged"));
				paw_url = cursor.getString(cursor.getColumnIndex("psw_url"));
				
				show_login = cursor.getInt(cursor.getColumnIndex("show_login"));
				custom_url = cursor.getInt(cursor.getColumnIndex("custom_url"));
				provider = cursor.getString(cursor.getColumnIndex("provider"));
				def_url = cursor.getString(cursor.getColumnIndex("def_url"));
				
				crmName  = cursor.getString(cursor.getColumnIndex("name"));
				multi_save  = cursor.getInt(cursor.getColumnIndex("mlt"));
				lead  = cursor.getInt(cursor.getColumnIndex("lead"));
				tmp2 = cursor.getString(cursor.getColumnIndex("tmp2"));
				
				custom_field = cursor.getString(cursor.getColumnIndex("custom_field"));
				pred_custom_value = cursor.getString(cursor.getColumnIndex("pred_custom_value"));
				
				// The parameter shadows the crm_id field here: id gets the requested log _id,
				// while this.crm_id above took the row's crm_id column.
				id = crm_id;
				cursor.close();
		    }
			else
			{
				cursor.close();
				bReturn = false;
			}
		}
		else
		{
			bReturn = false;
		}
		
		DBManager.getInstance().closeDatabase();
		
		return bReturn;
		
	}
	
	/**
	 * Returns false without touching the database when an update is required but the object has no
	 * row yet. The logged value written is recomputed by CrmData.isLoggedCrm rather than taken
	 * from the logged field. After a successful insert, the returned row number becomes id, so a
	 * second save updates that row instead of inserting again.
	 */
	public boolean save(boolean notNew){ // если = true то пытаемся только обновить запись
		
		if (notNew && id < 0)
			return false;
		
		boolean bReturn = false;
		boolean isLog =  CrmData.isLoggedCrm(this);
		boolean bnew = (id<0) ? true :false;
		
		long nrec = DBManager.changeTableLog(id, crm_id, nameConn, key, url, login, psw, secret, tmp2, is_lead, isLog?1:0, custom_field, pred_custom_value, bnew);
		
		if (bnew && nrec>-1)
			id = (int)nrec;
		
		bReturn = nrec>-1;
		
		return bReturn;
	}
	
	/**
	 * Returns false on any exception or empty crm table. The finally block closes the database on
	 * every return path, including the early returns inside try.
	 */
	private boolean fillAnyData()
	{		
		
		boolean bReturn = false;
		
		try {
			
			SQLiteDatabase dbase = DBManager.getInstance().openDatabase();
			
			String query;
			String[] logs_list = DBManager.getSingleRow(dbase, query = "select _id from log order by logged desc", 1); // список всех логнутых
			Cursor cursor;
			if (logs_list == null)
			{
				query = "select * from crm";
				id = -1;
			}
			else //есть залогиненые CRM  - выбираем первую
			{
				// Only the first listed log id is tried. If its row can't be loaded, the method
				// drops to the default crm row rather than trying the next id.
				int tid = Integer.parseInt(logs_list[0]);
				if (fillData(tid))
					return true;
				query = "select * from crm";
				id = -1;
			}		
			
			cursor = dbase.rawQuery(query, null);		
			if ( cursor == null )
			{
				return bReturn;
			}
			
			// Only the first crm row is used. Credentials become empty strings, logged is 0, and
			// both is_lead and lead take the crm lead flag.
			if (cursor.moveToFirst())
			{
				nameConn  = cursor.getString(cursor.getColumnIndex("name"));
				crm_id   = cursor.getInt(cursor.getColumnIndex("_id"));
				key   = "";
				type  = cursor.getString(cursor.getColumnIndex("tp"));
				url   = "";
				login = "";
				psw   = "";
				secret= "";
				
				is_lead = cursor.getInt(cursor.getColumnIndex("lead"));
				logged  = 0;
				paw_url  = cursor.getString(cursor.getColumnIndex("psw_url"));
				
				show_login = cursor.getInt(cursor.getColumnIndex("show_login"));
				custom_url = cursor.getInt(cursor.getColumnIndex("custom_url"));
				provider = cursor.getString(cursor.getColumnIndex("provider"));
				def_url = cursor.getString(cursor.getColumnIndex("def_url"));
				
				crmName  = cursor.getString(cursor.getColumnIndex("name"));
				multi_save  = cursor.getInt(cursor.getColumnIndex("mlt"));
				lead  = cursor.getInt(cursor.getColumnIndex("lead"));
				// The crm table as created in DB has no tmp2, custom_field or pred_custom_value
				// column, so getColumnIndex gives -1 and these fields are left as they were.
				try{
					int col = cursor.getColumnIndex("tmp2");
					if (col > -1)
						tmp2 = cursor.getString(col);
				}
				catch(Exception e)
				{
					Log.e(TAG,"fillAnyData tmp2 Ex "+e.getMessage());					
				}
								
				try{
					int col = cursor.getColumnIndex("custom_field");
					if (col > -1)
						custom_field = cursor.getString(col);
					col = cursor.getColumnIndex("pred_custom_value");
					if (col > -1)
						pred_custom_value = cursor.getString(col);
				}
				catch(Exception e)
				{
					Log.e(TAG,"fillAnyData custom_field Ex "+e.getMessage());					
				}
			}
			else
			{
				cursor.close();
				return bReturn;
			}
			
			cursor.close();
			bReturn = true;
			Log.d(TAG, "fillAnyData end ", 1);
		}
		catch(Exception e)
		{
			Log.e(TAG,"fillAnyData E "+e.getMessage());
		}
		finally
		{
			DBManager.getInstance().closeDatabase();
		}
		
		return bReturn;
		
	}

	

}
