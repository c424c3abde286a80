/*
 * Keeps, for each signed-in account, the mids of that account's friends in a SQLite table whose
 * rows pair the account's mid with a friend_mid. Each instance method first reads the current
 * account's mid from AccountApi. With no account, the write methods do nothing and the read
 * methods return false or an empty list. Otherwise they query or change the table through
 * FriendsDBHelper's writable database. createTable is static and builds the table on whatever
 * database it is given. The table has no unique constraint, so only the check in insert keeps each
 * pair stored once.
 */
package com.belrino.tiger.friends.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormerio.account.api.AccountApi;
import com.tormerio.account.api.AccountBase;
import com.tormerio.sync.Logger;

import java.util.ArrayList;

public class FriendsDao {
    
    /**
     * Created lazily under the class lock by getInstance; it holds no state, so every call works
     * only through the database and the current account.
     */
    private static FriendsDao daoInstance;
    
    private static final String TABLE_NAME        = "Friends";

    //columns
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_MID = "mid";
    private static final String COLUMN_FRIEND_MID = "friend_mid";
    
    private FriendsDao() {

    }
    
    public static synchronized FriendsDao getInstance() {
        if (daoInstance == null) {
            daoInstance = new FriendsDao();
        }

        return daoInstance;
    }
    
    /**
     * Safe to call repeatedly because of IF NOT EXISTS. _id is an INTEGER PRIMARY KEY, so SQLite
     * assigns it when insert leaves it out. Nothing in this class writes or reads data1 to data3.
     */
    public static void createTable(SQLiteDatabase db) {
        String createSql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY ,"
                + COLUMN_MID + " TEXT,"
                + COLUMN_FRIEND_MID + " TEXT,"
                + "data1 TEXT,data2 TEXT,data3 TEXT);";
        
        Logger.info("creating db, name is " + TABLE_NAME);
        
        db.execSQL(createSql);
    }

    /**
     * A null friendMid or no signed-in account makes this a no-op. The duplicate check matches
     * friend_mid and the current account's mid, so a friend already stored for this account is
     * not inserted again.
     */
    public void insert(String friendMid){
    	if(friendMid == null){
    		return;
    	}
    	
        AccountBase account = AccountApi.getInstance().getAccount();
        if(account==null){
            return;
        }
    	String mid = account.getMid();
    	
    	Cursor cursor = null;
    	
    	try{
	        SQLiteDatabase db = FriendsDBHelper.getInstance().getWritableDatabase();
	        
	        String selection = COLUMN_FRIEND_MID+"=? AND "+COLUMN_MID+"=? ";
	        String[] selectionArgs = {friendMid, mid};
	        
	        // The row count is the whole duplicate test: with a stored row (mid "a", friend_mid
	        // "b") and "a" signed in, insert("b") returns here and adds nothing.
	        cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
	        int count = cursor.getCount();
	        if(count > 0){
	        	return;
	        }
	        ContentValues cv = new ContentValues();
	        cv.put(COLUMN_FRIEND_MID, friendMid);
	        cv.put(COLUMN_MID, mid);
	        db.insert(TABLE_NAME, null, cv);
    	}finally{
    		if(cursor!=null){
    			cursor.close();
    		}
    	}
        
    }
    
    /**
     * Removes every row pairing friendMid with the current account's mid. The query only decides
     * whether the delete runs, so no match or no account leaves the table untouched.
     */
    public void delete(String friendMid){
        AccountBase account = AccountApi.getInstance().getAccount();
        if(account==null){
            return;
        }
        String mid = account.getMid();
        
        SQLiteDatabase db = FriendsDBHelper.getInstance().getWritableDatabase();
        
        Cursor cursor = null;
        
        try{
	        String selection = COLUMN_FRIEND_MID+"=? AND "+COLUMN_MID+"=? ";
	        String[] selectionArgs = {friendMid, mid};
	        
	        cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
	        int count = cursor.getCount();
	        if(count <=0){
	        	return;
	        }
	        if(cursor!=null){
	        	cursor.close();
	        }
	        
	        db.delete(TABLE_NAME, selection, selectionArgs);
        }finally{
        	if(cursor!=null){
        		cursor.close();
        	}
        }
    }
    
    /**
     * True only when a row names the given mid as a friend of the signed-in account; with no
     * account it answers false without touching the database.
     */
    public boolean isFriend(String mid){
        AccountBase account = AccountApi.getInstance().getAccount();
        if(account==null){
            return false;
        }
    	String myMid = account.getMid();
    	
    	Cursor cursor = null;
    	
    	try{
	    	SQLiteDatabase db = FriendsDBHelper.getInstance().getWritableDatabase();
	    	String selection = COLUMN_FRIEND_MID+"=? AND "+COLUMN_MID+"=? ";
	        String[] selectionArgs = {mid, myMid};
	        
	        cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
	        // moveToFirst is false on an empty result, so one matching row is enough to answer
	        // true.
	        if(cursor.moveToFirst()){
	        	return true;
	        }
    	}finally{
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
        
    	return false;
    }
    
    /**
     * Returns the signed-in account's friend_mid values in the order the query yields them. The
     * list is never null and is empty when there is no account or no rows; its elements are
     * Strings despite the raw type.
     */
    public ArrayList getFriendMids() {
    	ArrayList list = new ArrayList();
        
        AccountBase account = AccountApi.getInstance().getAccount();
        if(account==null){
        	return list;
        }
    	String mid = account.getMid();

       	String selection = COLUMN_MID+"=? ";
        String[] selectionArgs = {mid};
    	
    	Cursor cursor = null;
    	try{
    		SQLiteDatabase db = FriendsDBHelper.getInstance().getWritableDatabase();
    		cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
    		if(cursor==null){
    			return list;
    		}
    		if(cursor.getCount()==0){
    			return list;
    		}

    		while(cursor.moveToNext()){
    			// The column index is looked up by name for each row, and a null friend_mid is
    			// added to the list as null.
    			String friendMid = cursor.getString(cursor.getColumnIndex(COLUMN_FRIEND_MID));
    			list.add(friendMid);
    		}
    		
    	}finally{
    		if(cursor!=null){
    			cursor.close();
    		}
    	}
    	
		return list;
    }

}
