/*
 * Migrates an older database layout into new tables within one transaction. upgrade renames the
 * old tables to *_temp names, calls DBHelper's creataTables, copies rows from each *_temp table
 * into its new counterpart, rebuilds MessagesThreads from the migrated Messages rows and finally
 * drops the leftovers. All steps share one SQLiteDatabase, and their order matters: the renames
 * must free the old names first, and thread composition reads Messages, so it must follow the
 * message transfer. The public static markLocalFavorite and markLocalFriends run separately on the
 * writable database, reading the all_contacts table and passing matching ids to ContactManager.
 */
package com.belrino.tiger.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.tormerio.sync.Logger;
import com.tormerio.contacts.api.ContactManager;
import com.belrino.tiger.api.IMessage.ContentType;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state; every step receives the database it works on as a parameter.
 */
public class Version6Upgrader {

	/**
	 * Copies each accounts_temp row into Accounts, with account going to name and account_type to
	 * type, reusing one compiled INSERT for every row.
	 */
	private void transferAccount(SQLiteDatabase db) {
		Logger.log("upgrading account table");
		SQLiteStatement stat = db.compileStatement("INSERT INTO Accounts"
				+ "(" + "name," + "type"+ ")" + " "
				+ "values(?,?)");
		Cursor cursor = null;
		try {
			cursor = db.query("accounts_temp", new String[] { "account",
					"account_type" }, null, null, null, null, null);
			while (cursor.moveToNext()) {
				bindString(stat, 1, cursor.getString(cursor.getColumnIndex("account")));
				stat.bindLong(2, cursor.getLong(cursor.getColumnIndex("account_type")));
				stat.execute();
				stat.clearBindings();
			}
		} finally {
			// Runs even when an insert throws, so the cursor and statement are released while the
			// exception still reaches upgrade, which then rolls back.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (stat != null) {
				stat.close();
			}
		}
	}

	/**
	 * Copies call logs one row at a time, renaming columns as it goes: data1 becomes local_number,
	 * number becomes remote_number and state becomes end_type; the other columns keep their names.
	 */
	private void transferCallLog(SQLiteDatabase db) {
		Logger.log("upgrading calllog table");
		SQLiteStatement stat = db.compileStatement("INSERT INTO CallLogs"
				+ "(account_id,local_number,remote_number,route_type,"
				+ "is_outgoing,start_time,duration,is_read,end_type"+ ")" + " "
				+ "values(?,?,?,?,?,?,?,?,?)");
		Cursor cursor = null;
		try {
			cursor = db.query("calllogs_temp",
					null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				stat.bindLong(1, cursor.getLong(cursor.getColumnIndex("account_id")));
				bindString(stat, 2, cursor.getString(cursor.getColumnIndex("data1")));
				bindString(stat, 3, cursor.getString(cursor.getColumnIndex("number")));
				stat.bindLong(4, cursor.getLong(cursor.getColumnIndex("route_type")));
				stat.bindLong(5, cursor.getLong(cursor.getColumnIndex("is_outgoing")));
				stat.bindLong(6, cursor.getLong(cursor.getColumnIndex("start_time")));
				stat.bindLong(7, cursor.getLong(cursor.getColumnIndex("duration")));
				stat.bindLong(8, cursor.getLong(cursor.getColumnIndex("is_read")));
				stat.bindLong(9, cursor.getLong(cursor.getColumnIndex("state")));
				stat.execute();
				stat.clearBindings();
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (stat != null) {
				stat.close();
			}
		}
	}

	/**
	 * Copies messages into Messages, normalising both numbers, mapping xmpp_type to a route type,
	 * and deriving read_state and is_receipt from the old is_read flag.
	 */
	private void transferMessage(SQLiteDatabase db) {
		Logger.log("upgrading message table");
		SQLiteStatement stat = db.compileStatement("INSERT INTO Messages"	+ "(account_id,local_number,remote_number,"
				+ "client_date,server_date,route_type,content,is_outgoing,state,"
				+ "content_type,read_state,message_uuid,is_receipt"+ ")" + " "
				+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?)");
		Cursor cursor = null;
		try {
			cursor = db.query("messages_temp", null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				
				stat.bindLong(1, cursor.getLong(cursor.getColumnIndex("account_id")));
				String localNumber = cursor.getString(cursor.getColumnIndex("data1"));
				// Values that are empty or contain '@' are kept as they are, so an address such as
				// name@host is not run through Utils.getCompletedNumber; only plain numbers are
				// completed.
				if(!TextUtils.isEmpty(localNumber) && !localNumber.contains("@")){
					localNumber = Utils.getCompletedNumber(localNumber);
				}
				bindString(stat, 2, localNumber);
				String remoteNumber = cursor.getString(cursor.getColumnIndex("number"));
				if(!TextUtils.isEmpty(remoteNumber) && !remoteNumber.contains("@")){
					remoteNumber = Utils.getCompletedNumber(remoteNumber);
				}
				bindString(stat, 3, remoteNumber);
				stat.bindLong(4, cursor.getLong(cursor.getColumnIndex("timestamp")));
				stat.bindLong(5, cursor.getLong(cursor.getColumnIndex("received_date")));
				// The stored route_type is the value that RouteType.get() returns, not the raw
				// xmpp_type integer, and the same type drives the read-state switch below.
				IPhoneMgr.RouteType type = IPhoneMgr.RouteType.getType(cursor.getInt(cursor.getColumnIndex("xmpp_type")));
				stat.bindLong(6, type.get());
				bindString(stat, 7, cursor.getString(cursor.getColumnIndex("body")));
				// Only an is_outgoing value of exactly 1 counts as outgoing, while column 8 still
				// receives the raw stored value.
				boolean isOutGoing = 1L == cursor.getLong(cursor.getColumnIndex("is_outgoing"));
				stat.bindLong(8, cursor.getLong(cursor.getColumnIndex("is_outgoing")));
				stat.bindLong(9, cursor.getLong(cursor.getColumnIndex("state")));
				ContentType ct = ContentType.get(cursor.getInt(cursor.getColumnIndex("content_type")));
				stat.bindLong(10, ct.get());
				//isRead
				int isRead = 0;
				// The old is_read value is kept separately because both read_state and is_receipt
				// are derived from it.
				int preRead = cursor.getInt(cursor.getColumnIndex("is_read"));
				// Outgoing messages on the four listed routes get read_state 1. Incoming
				// SIP_TO_SIP maps old 0 or 2 to 0, and old 1 to 2 for AUDIO or 1 for anything
				// else, so an incoming SIP_TO_SIP audio message with is_read 1 becomes 2. The
				// other three routes copy is_read unchanged for incoming messages, and any other
				// route type leaves 0.
				switch(type){
					default:
						break;
					case SIP_TO_SIP:{
						if(isOutGoing){
							isRead = 1;
						}else{
							if (preRead == 0 || 2 == preRead) {
								isRead = 0;
							}else if (1 == preRead){
								if(ContentType.AUDIO == ct){
									isRead = 2;
								}else{
									isRead = 1;
								}
							}
						}
					}break;
					case SIP_TO_NUMBER:
					case XMPP_TO_XMPP:
					case XMPP_TO_NUMBER:{
						if(isOutGoing){
							isRead = 1;
						}else{
							isRead = preRead;
						}
					}break;
				}
				stat.bindLong(11, isRead);
				// data2 becomes message_uuid. A missing or empty value is stored as an empty
				// string rather than NULL.
				String messageUuid = cursor.getString(cursor.getColumnIndex("data2"));
				if(TextUtils.isEmpty(messageUuid)){
					messageUuid = "";
				}
				bindString(stat, 12, messageUuid);
				//isReceipt
				long receipt = 1;
				// Every message gets is_receipt 1 except an incoming one whose old is_read was 2.
				// For example, an incoming message with is_read 2 gets is_receipt 0.
				if(!isOutGoing && 2 == preRead){
					receipt = 0;
				}
				stat.bindLong(13, receipt);
				stat.execute();
				stat.clearBindings();
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (stat != null) {
				stat.close();
			}
		}
	}

	/**
	 * Builds GmailAccountInfos rows from a join. The account string goes into gmail, type into
	 * free_level and rnr_se into sms_token, and each row also takes the vcard fields that match
	 * it.
	 */
	private void transferGmailAccountInfo(SQLiteDatabase db) {
		Logger.log("upgrading gmail account table");
		SQLiteStatement stat = db.compileStatement("INSERT INTO GmailAccountInfos"
				+ "(" + "gmail,last_received_sms_date,phone_number,free_level,"
						+ "sms_token,formatted_name,photo_hash,photo_data"+ ")" + " "
				+ "values(?,?,?,?,?,?,?,?)");
		Cursor cursor = null;
		try {
			// LEFT JOINs keep every gmail_accountInfos_temp row. gmail comes from accounts_temp and
			// the vcard fields from vcard_temps, so they are NULL when no account or vcard matches.
			String sql =  "SELECT " +
					"accounts_temp.account AS jidStr, " +
					"gmail_accountInfos_temp.last_received_sms_date AS last_received_sms_date, " +
					"gmail_accountInfos_temp.phone_number AS phone_number, " +
					"gmail_accountInfos_temp.type AS type, " +
					"gmail_accountInfos_temp.rnr_se AS rnr_se, " +
					"vcard_temps.formatted_name AS formatted_name, " +
					"vcard_temps.photo_hash AS photo_hash, " +
					"vcard_temps.photo_data AS photo_data " +
					"FROM gmail_accountInfos_temp LEFT JOIN accounts_temp ON " +
					"gmail_accountInfos_temp.account_id=accounts_temp._id LEFT JOIN vcard_temps ON " +
					"accounts_temp.account=vcard_temps.jidStr";
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				bindString(stat, 1, cursor.getString(cursor.getColumnIndex("jidStr")));
				stat.bindLong(2, cursor.getLong(cursor.getColumnIndex("last_received_sms_date")));
				bindString(stat, 3,cursor.getString(cursor.getColumnIndex("phone_number")));
				stat.bindLong(4, cursor.getLong(cursor.getColumnIndex("type")));
				bindString(stat, 5, cursor.getString(cursor.getColumnIndex("rnr_se")));
				bindString(stat, 6, cursor.getString(cursor.getColumnIndex("formatted_name")));
				bindString(stat, 7, cursor.getString(cursor.getColumnIndex("photo_hash")));
				// bindBlob turns a missing photo into SQL NULL instead of passing null to
				// bindBlob.
				bindBlob(stat, 8, cursor.getBlob(cursor.getColumnIndex("photo_data")));
				stat.execute();
				stat.clearBindings();
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (stat != null) {
				stat.close();
			}
		}
	}

	/**
	 * Works in two queries. It first collects related_id values from all_contacts where
	 * contact_type is 3 and data2 is "1", then looks up the bare_jid of those ids in
	 * gmail_contacts_temp. It therefore has to run after renameOldTables and before anything drops
	 * all_contacts.
	 */
	private List getFavoriteGmailContacts(SQLiteDatabase db){
		Cursor cursor = null;
		List gmailFavoriteList = new ArrayList<String>();
		long favoriteContactIds[] = null;
		try {
			cursor = db.query("all_contacts",
							new String[] { "related_id"},
							"contact_type = ? AND data2=?", 
							new String[] { String.valueOf(3),"1"}, 
							null, null, null);
			// The array is sized from getCount, so the index stays within bounds while the loop
			// fills it.
			if(cursor.getCount() > 0){
				favoriteContactIds = new long[cursor.getCount()];
				int index = 0;
				while(cursor.moveToNext()){
	            	favoriteContactIds[index++] = cursor.getLong(cursor.getColumnIndex("related_id"));
	            }
			}
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
		
		// The id array stays null when the first query matched nothing, so the second query is
		// skipped and an empty list is returned.
		if(null != favoriteContactIds){
			try {
				cursor = db.query("gmail_contacts_temp",
								  new String[]{"bare_jid"},
								  DaoUtils.getWhereInClause("_id", favoriteContactIds), 
								  null, null, null, null);
				while(cursor.moveToNext()){
					gmailFavoriteList.add(cursor.getString(cursor.getColumnIndex("bare_jid")));
	            }
			}finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return gmailFavoriteList;
	}
	/**
	 * Returns the related_id of all_contacts rows with contact_type 2 and data2 "1", the same
	 * filter as the gmail favourites but with type 2 instead of 3.
	 */
	private static List getFavoriteLocalContactIds(SQLiteDatabase db){
		List<Long> list = new ArrayList<Long>();
		Cursor cursor = null;
		try {
			cursor = db.query("all_contacts", 
							  new String[] { "related_id"}, 
							  "contact_type = ? AND data2=?", 
							  new String[] { String.valueOf(2),"1"}, 
							  null, null, null);
			while(cursor.moveToNext()){
				list.add(cursor.getLong(cursor.getColumnIndex("related_id")));
            }
		}finally{
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * Uses contact_type 2 like the favourite query, but filters on data1 = "1" instead of data2.
	 */
	private static List getFriendLocalContactIds(SQLiteDatabase db){
		List<Long> list = new ArrayList<Long>();
		Cursor cursor = null;
		try {
			cursor = db.query("all_contacts",
							  new String[] { "related_id"}, 
							  "contact_type = ? AND data1=?", 
							  new String[] { String.valueOf(2),"1"}, 
							  null, null, null);
			while(cursor.moveToNext()){
				list.add(cursor.getLong(cursor.getColumnIndex("related_id")));
            }
		}finally{
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * Copies gmail contacts into GmailContacts together with their vcard data. Favourite status is
	 * not read from the row; it is worked out by matching the row against the list from
	 * getFavoriteGmailContacts.
	 */
	private void transferGmailContacts(SQLiteDatabase db) {
		List favoriteList = getFavoriteGmailContacts(db);
		Cursor cursor = null;
		Logger.log("upgrading gmail contact table, favorite gmail contact = " + favoriteList);
		SQLiteStatement stat = db.compileStatement("INSERT INTO GmailContacts"
						+ "(" + "gmail,display_name,nick_name,is_favorite,is_friend,"
								+ "is_pending,account_id,formatted_name,photo_hash,photo_data"+ ")" + " "
						+ "values(?,?,?,?,?,?,?,?,?,?)");
		try {
			String sql = "SELECT gmail_contacts_temp.bare_jid AS bare_jid, " +
					"gmail_contacts_temp.display_name AS display_name, " +
					"gmail_contacts_temp.nick_name AS nick_name, " +
					"gmail_contacts_temp.is_monkey_user AS is_monkey_user, " +
					"gmail_contacts_temp.is_pending AS is_pending," +
					"gmail_contacts_temp.account_id AS account_id, " +
					"gmail_contacts_temp.presence_status AS presence_status, " +
					"gmail_contacts_temp.data1 AS data1, " +
					"vcard_temps.formatted_name AS formatted_name, " +
					"vcard_temps.photo_hash AS photo_hash, " +
					"vcard_temps.photo_data AS photo_data " +
					"FROM gmail_contacts_temp LEFT JOIN vcard_temps ON gmail_contacts_temp.bare_jid=vcard_temps.jidStr";
			cursor = db.rawQuery(sql, null);
			Logger.log("upgrading gmail contact table, cursor count = " + cursor.getCount());
			while (cursor.moveToNext()) {
				String gmail = cursor.getString(cursor.getColumnIndex("bare_jid"));
				bindString(stat, 1, gmail);
				bindString(stat, 2, cursor.getString(cursor.getColumnIndex("display_name")));
				bindString(stat, 3, cursor.getString(cursor.getColumnIndex("nick_name")));
				long isFavorite = 0L;
				// isFavorite is 1 only when this row's bare_jid is equal to a string in the
				// favourite list; otherwise it stays 0.
				if(favoriteList.contains(gmail)){
					isFavorite = 1L;
				}
				Logger.log("upgrading gmail contact table, gmail = " + gmail + ", favorite = " + isFavorite);
				stat.bindLong(4, isFavorite);
				// The old is_monkey_user value is stored as is_friend.
				stat.bindLong(5, cursor.getLong(cursor.getColumnIndex("is_monkey_user")));
				stat.bindLong(6, cursor.getLong(cursor.getColumnIndex("is_pending")));
				stat.bindLong(7, cursor.getLong(cursor.getColumnIndex("account_id")));
				bindString(stat, 8, cursor.getString(cursor.getColumnIndex("formatted_name")));
				bindString(stat, 9, cursor.getString(cursor.getColumnIndex("photo_hash")));
				bindBlob(stat, 10, cursor.getBlob(cursor.getColumnIndex("photo_data")));
				stat.execute();
				stat.clearBindings();
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (stat != null) {
				stat.close();
			}
		}
	}

	/**
	 * Copies inviting contacts column for column. upgrade calls this only when
	 * inviting_contacts_temp exists.
	 */
	private void transferInviteContacts(SQLiteDatabase db) {
		Logger.log("upgrading invite contacts table");
		SQLiteStatement stat = db.compileStatement("INSERT INTO InvitingContacts"
				+ "(" + "sender,receiver,type,content"+ ")" + " "
				+ "values(?,?,?,?)");
		Cursor cursor = null;
		try {
			cursor = db.query("inviting_contacts_temp", null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				bindString(stat, 1, cursor.getString(cursor.getColumnIndex("sender")));
				bindString(stat, 2,cursor.getString(cursor.getColumnIndex("receiver")));
				stat.bindLong(3,cursor.getLong(cursor.getColumnIndex("type")));
				bindString(stat, 4, cursor.getString(cursor.getColumnIndex("content")));
				stat.execute();
				stat.clearBindings();
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			if (stat != null) {
				stat.close();
			}
		}
	}

	/**
	 * Builds one MessagesThreads row for each distinct (account_id, remote_number) pair in the
	 * already migrated Messages table. Each row records that pair's unread count and the id of a
	 * message to treat as the latest.
	 */
	private void composeMessageThread(SQLiteDatabase db) {
		Logger.log("composeMessageThread()");
		SQLiteStatement stat = db.compileStatement("INSERT INTO MessagesThreads"
				+ "(" + "account_id,remote_number,unread_count,latest_message_id"+ ")" + " "
				+ "values(?,?,?,?)");
		String columns[] = {"account_id","remote_number","_id"};
		Cursor cursor = null;
		try {
			// The GROUP BY returns one row per pair. Its _id comes from a row of that group but is
			// not chosen by client_date.
			cursor = db.query("Messages", columns, null, null,"account_id,remote_number", null, null);
			while(cursor.moveToNext()){
				String remoteNumberColumn = cursor.getString(cursor
						.getColumnIndex("remote_number"));
				String accountIdColumn = String.valueOf(cursor
						.getLong(cursor.getColumnIndex("account_id")));
				String readState = String.valueOf(0);
				// The order of these values follows the placeholders: remote_number, account_id,
				// then read_state 0, which counts as unread.
				String[] columnWhere = {remoteNumberColumn,accountIdColumn,readState};
				Cursor cursor2 = null;
				try {
					cursor2 = db.query("Messages", null,"remote_number=? AND account_id=? AND read_state=?", columnWhere, null, null, "client_date DESC");
					// The unread count is the number of matching rows, so a pair with three
					// messages whose read_state is 0 gets unread_count 3.
					long unreadCount = cursor2 == null ? 0 : cursor2.getCount();
					stat.bindLong(1, cursor.getLong(cursor.getColumnIndex("account_id")));
					bindString(stat, 2,cursor.getString(cursor.getColumnIndex("remote_number")));
	                stat.bindLong(3,unreadCount);
	                long latestId = 0;
	                // When the pair has unread messages, the newest by client_date supplies
	                // latest_message_id. Otherwise it falls back to the _id from the grouped row.
	                if(cursor2.moveToFirst()){
	                	latestId = cursor2.getLong(cursor2.getColumnIndex("_id"));
	                } else {
	                	latestId = cursor.getLong(cursor.getColumnIndex("_id"));
	                }
	                stat.bindLong(4, latestId);
	                stat.execute();
	                stat.clearBindings();
				} finally {
					if (cursor2 != null && !cursor2.isClosed()) {
						cursor2.close();
					}
				}
            }
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			if (stat != null) {
				stat.close();
			}
		}
	}


	/**
	 * SQLiteStatement.bindString rejects null, so null values are bound as SQL NULL instead.
	 */
	private void bindString(SQLiteStatement statement, int index, String value) {
		if (value == null) {
			statement.bindNull(index);
		} else {
			statement.bindString(index, value);
		}
	}

	/**
	 * Same null handling as bindString, applied to blob columns.
	 */
	private void bindBlob(SQLiteStatement statement, int index, byte[] value) {
		if (value == null) {
			statement.bindNull(index);
		} else {
			statement.bindBlob(index, value);
		}
	}

	/**
	 * Renaming comes first because SQLite table names are case-insensitive, so the new tables such
	 * as Accounts could not be created while the old ones kept their names. messages_threads is
	 * renamed but its rows are never copied; composeMessageThread rebuilds threads from Messages.
	 */
	private void renameOldTables(SQLiteDatabase db) {
		String sql = "ALTER TABLE accounts RENAME TO accounts_temp";
		db.execSQL(sql);
		
		if(DaoUtils.isTableExists(db, "inviting_contacts")){
			sql = "ALTER TABLE inviting_contacts RENAME TO inviting_contacts_temp";
			db.execSQL(sql);
		}

		sql = "ALTER TABLE calllogs RENAME TO calllogs_temp";
		db.execSQL(sql);

		sql = "ALTER TABLE messages RENAME TO messages_temp";
		db.execSQL(sql);

		sql = "ALTER TABLE gmail_contacts RENAME TO gmail_contacts_temp";
		db.execSQL(sql);
		
		sql = "ALTER TABLE messages_threads RENAME TO messages_threads_temp";
		db.execSQL(sql);

		sql = "ALTER TABLE gmail_accountInfos RENAME TO gmail_accountInfos_temp";
		db.execSQL(sql);
	}

	/**
	 * Runs only when android_belrino.db exists in the app's databases directory. Any
	 * SQLiteException is logged and rethrown, and all steps are rolled back together, so renamed
	 * _temp tables do not remain.
	 */
	public void upgrade(SQLiteDatabase db) {
		// The path is the parent of the files directory plus databases/, which is where Android
		// keeps an app's database files.
		File file =  new File(DBHelper.getInstance().getContext().getFilesDir().getParent() + "/databases/" + "android_belrino.db");
		if (file.exists()) {
			db.beginTransaction();
			try {
				renameOldTables(db);
				// Must come after renameOldTables, since the new tables reuse the old names.
				DBHelper.getInstance().creataTables(db);
				transferAccount(db);
				if(DaoUtils.isTableExists(db, "inviting_contacts_temp")){
					transferInviteContacts(db);
				}
				transferCallLog(db);
				transferMessage(db);
				transferGmailAccountInfo(db);
				transferGmailContacts(db);
				// Reads Messages, so it has to follow transferMessage.
				composeMessageThread(db);
				dropOldTables(db);
				db.setTransactionSuccessful();
			} catch (SQLiteException e) {
				Logger.log("SQLiteException happen during upgrading");
				// Other runtime exceptions also skip setTransactionSuccessful and are rolled back
				// by endTransaction, but without this log line.
				throw e;
			} finally {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * IF EXISTS keeps a drop from failing when a table is absent, such as inviting_contacts_temp
	 * when no invite table existed. It also drops vcard_temps and inform_contacts, which this
	 * class reads or renames only in part or not at all.
	 */
	private void dropOldTables(SQLiteDatabase db){
		String sql = "DROP TABLE IF EXISTS accounts_temp";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS inviting_contacts_temp";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS calllogs_temp";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS messages_temp";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS vcard_temps";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS gmail_contacts_temp";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS messages_threads_temp";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS inform_contacts";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS gmail_accountInfos_temp";
		db.execSQL(sql);
	}

	/**
	 * Runs on its own, outside the upgrade transaction. A SQLiteException while reading is logged
	 * and swallowed, and all_contacts is dropped afterwards either way. Because of that drop,
	 * markLocalFriends must run first, or it will find no table and do nothing.
	 */
	public static void markLocalFavorite(){
		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
		if(DaoUtils.isTableExists(db, "all_contacts")){
			try {
				List favoriteContacts = getFavoriteLocalContactIds(db);
				Logger.logDebug("local favorite contact ids = " + favoriteContacts);
				ContactManager.insertContacts(favoriteContacts, true);
			} catch (SQLiteException e) {
				Logger.log("SQLiteException happen during upgrading");
			}
			
			String sql = "DROP TABLE IF EXISTS all_contacts";
			db.execSQL(sql);
		}
	}
	/**
	 * Sends the friend ids to ContactManager.deleteContacts. Unlike markLocalFavorite, it leaves
	 * all_contacts in place.
	 */
	public static void markLocalFriends(){
		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
		if(DaoUtils.isTableExists(db, "all_contacts")){
			try {
				List friendsContacts = getFriendLocalContactIds(db);
				Logger.logDebug("local friend contact ids = " + friendsContacts);
				ContactManager.deleteContacts(friendsContacts, true);
			} catch (SQLiteException e) {
				Logger.log("SQLiteException happen during upgrading");
			}
		}
	}
}
