/*
 * Adds, updates, deletes and lists rows of the operator table, matching updates and deletes on
 * operId. queryOperators reads every row into Operator objects. When autoinit is true and the
 * table is empty, it seeds the table through addDefaultOperators.
 */
package com.brarovik.fuyou.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class OperatorDao {
	private SQLiteDatabase database = null;
	
	public OperatorDao(SQLiteDatabase database){
		this.database = database;
	}
	
	public void insertOperator(Operator item){
		database.execSQL("insert into operator(operId,password) values(?,?)", 
				new Object[]{item.getOperId(),item.getPassword()});
	}
	
	public void updatePassword(Operator item){
		database.execSQL("update operator set password=? where OperId=?", new Object[]{item.getPassword(),item.getOperId()});
	}
	
	public void deleteOperator(String id){
		database.execSQL("delete from operator where operId=?", new String[]{id});
	}
	
	public List queryOperators(boolean autoinit){
		List list = new ArrayList();
		Cursor cursor = database.rawQuery("select _id,operId,password from operator", null);
		if(cursor != null){
			while(cursor.moveToNext()){
				Operator item = new Operator(cursor.getInt(0),cursor.getString(1),cursor.getString(2));
				list.add(item);
			}
			cursor.close();
		}
		if(autoinit && list.size() == 0){
			addDefaultOperators(list);
		}
		return list;
	}
	
	/**
	 * Inserts five operators with ids 01 to 05 that share one default password, and appends them
	 * to list, creating a new list when null. The returned objects are built without a record id.
	 */
	public List addDefaultOperators(List list){
		if(list == null){
			list = new ArrayList();
		}
		String[] operIds = new String[]{"01","02","03","04","05"};
		for(int i=0;i<operIds.length;i++){
			Operator item = new Operator(operIds[i], "0000"); 
			insertOperator(item);
			list.add(item);
		}
		return list;
	}
}
