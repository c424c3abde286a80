/*
 * Stores chat messages in the SQLite table Messages and rebuilds them as IMessage objects, using
 * the single shared database from DBHelper. createTable builds the schema, and it must have run
 * before any other method touches the table. insert writes a MessageBase row. For incoming
 * SIP_TO_SIP messages it first calls hasMessageUuid and skips a session id that is already stored.
 * Every read path turns a cursor row into a message through composedMessage. The update methods
 * change only the read state, the receipt flag, the state or the content of rows chosen by id,
 * message uuid or remote number. Most queries are limited to the lion and gtalk account ids that
 * ProvMgr returns.
 */
package com.belrino.tiger.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessageContent;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.message.MessageAudioContent;
import com.belrino.tiger.message.MessageBase;
import com.belrino.tiger.message.MessageImageContent;
import com.belrino.tiger.message.MessageStickerContent;
import com.belrino.tiger.message.MessageTextContent;
import com.belrino.tiger.prov.ProvMgr;
import com.belrino.tiger.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDao {
	public static final String TABLE_NAME = "Messages";

	/**
	 * Column names for the Messages table. createTable, the queries, insert and the updates all
	 * build their SQL from these constants, so renaming one changes the schema and every lookup
	 * together.
	 */
	public static final String _ID = "_id";
	public static final String ACCOUNT_ID = "account_id";
	public static final String CLIENT_DATE = "client_date";
	public static final String IS_OUTGOING = "is_outgoing";
	public static final String READ_STATE = "read_state";
	public static final String STATE = "state";
	public static final String CONTENT = "content";
	public static final String CONTENT_TYPE = "content_type";
	public static final String LOCAL_NUMBER = "local_number"; // 自己的号码
	public static final String REMOTE_NUMBER = "remote_number"; // 消息对方的号码
	public static final String ROUTE_TYPE = "route_type";
	public static final String MESSAGE_UUID = "message_uuid";
	public static final String SERVER_DATE = "server_date";
	public static final String IS_RECEIPT = "is_receipt";

	/**
	 * Created lazily by getInstance. That method is synchronized, so concurrent first calls still
	 * end up with one instance.
	 */
	private static MessageDao msgDaoInstance = null;

	private MessageDao() {
	}

	/**
	 * CREATE TABLE IF NOT EXISTS makes repeated calls harmless: an existing table and its rows are
	 * kept. read_state, content_type, route_type and is_receipt default to 0 when an insert leaves
	 * them out.
	 */
	static void createTable(SQLiteDatabase db) {
		
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE IF NOT EXISTS ");
		builder.append(TABLE_NAME);
		builder.append(" (");
		// The autoincrement _id becomes the message id. getMessage, delete, setMessageReadState
		// and the update methods use it through getId or msgId.
		builder.append(_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
		builder.append(ACCOUNT_ID + " INTEGER,");
		builder.append(CLIENT_DATE + " INTEGER,");
		builder.append(CONTENT + " TEXT,");
		builder.append(IS_OUTGOING + " INTEGER,");
		builder.append(READ_STATE + " INTEGER DEFAULT 0,");

		builder.append(STATE + " INTEGER,");
		builder.append(CONTENT_TYPE + " INTEGER DEFAULT 0,");
	
		builder.append(ROUTE_TYPE + " INTEGER DEFAULT 0,");
		builder.append(SERVER_DATE + " INTEGER,");
		builder.append(REMOTE_NUMBER + " TEXT,");
		builder.append(LOCAL_NUMBER + " TEXT,");

		builder.append(MESSAGE_UUID + " TEXT,");
		builder.append(IS_RECEIPT + " INTEGER DEFAULT 0,");
		builder.append("data1 TEXT,");
		builder.append("data2 TEXT,");
		builder.append("data3 TEXT" + ");");
		db.execSQL(builder.toString());
	}

	public synchronized static MessageDao getInstance() {
		if (msgDaoInstance == null) {
			msgDaoInstance = new MessageDao();
		}
		return msgDaoInstance;
	}

	/**
	 * Reads every column by name, so the cursor must contain all of them. getAllMessages lists
	 * them in its projection, and the other queries fetch every column. Returns null for an
	 * unknown content type, for JSON that fails to parse, or for an account id that matches
	 * neither the lion nor the gtalk account.
	 */
	private IMessage composedMessage(Cursor cur) {
		boolean isOutgoing = (cur.getInt(cur.getColumnIndex(IS_OUTGOING)) == 1);

		String localName = "";
		String remoteName = "";

		// For incoming rows the two number columns are read back crosswise. local_number fills
		// remoteName and remote_number fills localName, which undoes the swap made when the row
		// was written.
		if (isOutgoing) {
			localName = cur.getString(cur.getColumnIndex(LOCAL_NUMBER));
			remoteName = cur.getString(cur.getColumnIndex(REMOTE_NUMBER));
		} else {
			remoteName = cur.getString(cur.getColumnIndex(LOCAL_NUMBER));
			localName = cur.getString(cur.getColumnIndex(REMOTE_NUMBER));
		}

		String content = cur.getString(cur.getColumnIndex(CONTENT));
		IMessage.ContentType contentType = IMessage.ContentType.get(cur
				.getInt(cur.getColumnIndex(CONTENT_TYPE)));
		IMessage.MessageState state = IMessage.MessageState.get(cur.getInt(cur
				.getColumnIndex(STATE)));
		long accountId = cur.getLong(cur.getColumnIndex(ACCOUNT_ID));

		IMessageContent msgContent = null;

		// TEXT content is kept as the raw string. IMAGE, AUDIO and STICKER content is stored as
		// JSON text, so a malformed value makes this row yield null instead of a message.
		try {
			switch (contentType) {
			case TEXT:
				msgContent = new MessageTextContent(content);
				break;
			case IMAGE:
				msgContent = new MessageImageContent(new JSONObject(content));
				break;
			case AUDIO:
				msgContent = new MessageAudioContent(new JSONObject(content));
				break;
			case STICKER:
				msgContent = new MessageStickerContent(new JSONObject(content));
				break;
			default:
				Logger.log("composedMessage(), unknown content type");
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.log("composedMessage(), JSONException happens when create jsonContent");
			return null;
		}

		IPhoneMgr.RouteType routeType = IPhoneMgr.RouteType.getType(cur
				.getInt(cur.getColumnIndex(ROUTE_TYPE)));

		int readState = cur.getInt(cur.getColumnIndex(READ_STATE));

		MessageBase msg = null;
		// The phone type is chosen by matching the row's account id. The lion account gives
		// SIP_PHONE and the gtalk account gives XMPP_PHONE. Any other account makes the method
		// return null before the id and the times are set.
		if (accountId == ProvMgr.getInstance().getLionAccountId()) {
			msg = new MessageBase(IPhoneMgr.PhoneType.SIP_PHONE, routeType,
					localName, remoteName, msgContent, isOutgoing, state,
					readState);
			// Only SIP messages get the stored message_uuid back as their session id. XMPP
			// messages are left without one.
			msg.setSessionId(cur.getString(cur.getColumnIndex(MESSAGE_UUID)));

		} else if (accountId == ProvMgr.getInstance().getGtalkAccountId()) {
			msg = new MessageBase(IPhoneMgr.PhoneType.XMPP_PHONE, routeType,
					localName, remoteName, msgContent, isOutgoing, state,
					readState);
		} else {
			return null;
		}

		msg.setId(cur.getLong(cur.getColumnIndex("_id")));
		msg.setCreateTime(cur.getLong(cur.getColumnIndex(CLIENT_DATE)));
		msg.setAccountId(accountId);
		msg.setReadState(cur.getInt(cur.getColumnIndex(READ_STATE)));
		msg.setReceivedTime(cur.getLong(cur.getColumnIndex(SERVER_DATE)));
		return msg;
	}

	/**
	 * Builds a bound IN clause and appends each value, as a string, to args in list order. For
	 * example, column remote_number with values [100, 200] returns "remote_number IN (?,?)" and
	 * adds "100" and "200" to args. Callers must build the rest of the selection so that its
	 * placeholders line up with the order of args.
	 */
	private static String getWhereInClause(String column, List values,
			List<String> args) {
		StringBuilder builder = new StringBuilder(column).append(" IN (");
		for (int i = 0; i < values.size(); i++) {
			if (i != 0) {
				builder.append(",");
			}
			builder.append("?");
			args.add(String.valueOf(values.get(i)));
		}
		return builder.append(")").toString();
	}

	/**
	 * Only the six states listed here are stored unchanged. Every other state is written as FAIL,
	 * so a state outside this set never reaches the database.
	 */
	private IMessage.MessageState getMessageStateForSavingDB(
			IMessage.MessageState messageState) {
		switch (messageState) {
		case SUCCESS:
		case FAIL:
		case FAIL_STORAGE_PROBLEM:
		case SENDING:
		case RECEIVING:
		case DOWNLOADING:
			return messageState;
		default:
			return IMessage.MessageState.FAIL;
		}
	}

	/**
	 * Returns true when at least one row already holds this uuid. The cursor is closed in the
	 * finally block whichever way the method leaves.
	 */
	private boolean hasMessageUuid(String uuid) {
		Cursor cur = null;
		try {
			SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
			cur = db.query(TABLE_NAME, null, "message_uuid=?",
					new String[] { uuid }, null, null, null);
			if (cur != null && cur.getCount() > 0) {
				return true;
			}
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}

		return false;

	}

	public int delete(IMessage msg) {
		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
		return db.delete(TABLE_NAME, "_id=?",
				new String[] { String.valueOf(msg.getId()) });
	}

	/**
	 * The ids are written into the SQL as quoted literals instead of bound values. For ids 3 and 7
	 * the clause is "_id IN ('3','7') and (account_id=? OR account_id=?)". Rows that belong to
	 * other accounts are left alone even if their id is listed.
	 */
	public void delete(List<IMessage> messages) {
		String whereClause = _ID + " IN (";
		for (int i = 0; i < messages.size(); i++) {
			if (i != 0) {
				whereClause += ",";
			}
			whereClause += "'";
			whereClause += messages.get(i).getId();
			whereClause += "'";
		}
		whereClause += ") and (" + ACCOUNT_ID + "=? OR " + ACCOUNT_ID + "=?)";
		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
		String[] whereArgs = new String[] {
				String.valueOf(ProvMgr.getInstance().getLionAccountId()),
				String.valueOf(ProvMgr.getInstance().getGtalkAccountId()) };
		db.delete(TABLE_NAME, whereClause, whereArgs);
	}

	/**
	 * Returns up to limit messages to or from the given remote numbers, newest client_date first.
	 * Rows that composedMessage cannot build are added as null entries.
	 */
	public List getAllMessages(List remoteNumber, int limit, long beforeTime) {
		ArrayList result = new ArrayList<IMessage>();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// A non-positive beforeTime removes the upper bound on client_date, and a non-positive
		// limit below removes the row cap.
		if (beforeTime <= 0) {
			beforeTime = Long.MAX_VALUE;
		}

		if (limit <= 0) {
			limit = Integer.MAX_VALUE;
		}

		qb.setTables(TABLE_NAME);

		// This projection must list every column composedMessage reads. A column missing here
		// makes getColumnIndex fail for it.
		String[] _projection = new String[] { _ID, LOCAL_NUMBER, MESSAGE_UUID,
				ACCOUNT_ID, IS_OUTGOING, READ_STATE, CONTENT, CONTENT_TYPE,
				ROUTE_TYPE, STATE, REMOTE_NUMBER, CLIENT_DATE, SERVER_DATE };
		String _selection;

		List<String> args = new ArrayList<String>();
		_selection = getWhereInClause(REMOTE_NUMBER, remoteNumber, args);
		_selection += " and (" + ACCOUNT_ID + "=? OR " + ACCOUNT_ID + "=?) and "
				+ CLIENT_DATE + " < ?";

		// These are appended after the IN values that getWhereInClause added. That matches the
		// placeholder order: remote numbers, lion id, gtalk id, then beforeTime. For remoteNumber
		// ["100"] and beforeTime 0 the args are ["100", lion, gtalk, "9223372036854775807"].
		args.add(String.valueOf(ProvMgr.getInstance().getLionAccountId()));
		args.add(String.valueOf(ProvMgr.getInstance().getGtalkAccountId()));
		args.add(String.valueOf(beforeTime));
		String[] _selectionArgs = args.toArray(new String[args.size()]);

		Cursor cur = null;
		try {
			SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
			cur = qb.query(db, _projection, _selection, _selectionArgs, null,
					null, CLIENT_DATE + " DESC", String.valueOf(limit));
			if (cur != null) {
				while (cur.moveToNext()) {
					IMessage msg = composedMessage(cur);
					result.add(msg);
				}
			}
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return result;
	}

	/**
	 * Finds TEXT messages whose content contains key, wrapped as "%key%" for LIKE, from either of
	 * the two accounts. The results come in no fixed order.
	 */
	public List getMatchedMessages(String key) {

		List result = new ArrayList<IMessage>();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		qb.setTables(TABLE_NAME);
		String _selection = "(Messages.account_id=? or Messages.account_id=?) "
				+ "AND " + CONTENT_TYPE + "=? and " + CONTENT + " LIKE ?" + " ";
		String[] _selectionArgs = { String.valueOf(ProvMgr.getInstance()
				.getLionAccountId()),
				String.valueOf(ProvMgr.getInstance().getGtalkAccountId()),
				String.valueOf(IMessage.ContentType.TEXT.get()),
				"%" + key + "%" };

		Cursor cur = null;
		try {
			SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
			cur = qb.query(db, null, _selection, _selectionArgs, null, null,
					null);
			while (cur.moveToNext()) {
				IMessage msg = composedMessage(cur);
				result.add(msg);
			}
		} finally {

			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return result;
	}

	/**
	 * Returns null when no row has this id or when composedMessage rejects the row.
	 */
	public IMessage getMessage(long id) {
		IMessage msg = null;
		Cursor cur = null;
		try {
			SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
			cur = db.query(TABLE_NAME, null, "_id=?",
					new String[] { String.valueOf(id) }, null, null, null);

			if (cur.moveToFirst()) {
				msg = composedMessage(cur);
			}
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return msg;
	}

	/**
	 * Picks incoming SIP_TO_SIP messages on the lion account that have a uuid and no receipt sent
	 * yet (is_receipt 0). Non-audio messages qualify at read_state 1, audio messages only at
	 * read_state 2.
	 */
	public ArrayList getReceiptMessage() {

		ArrayList result = new ArrayList<IMessage>();

		IMessage msg = null;
		String[] projection = null;
		String selection = "((" + READ_STATE + "=? AND " + CONTENT_TYPE
				+ "<>?) " + "OR (" + READ_STATE + "=? AND " + CONTENT_TYPE
				+ "=?)) AND " + IS_RECEIPT + "=? AND " + IS_OUTGOING
				+ "=? AND " + ACCOUNT_ID + "=? AND " + ROUTE_TYPE + "=? AND "
				+ MESSAGE_UUID + " NOT NULL";
		// Bound in selection order: read state 1, AUDIO, read state 2, AUDIO, is_receipt 0,
		// is_outgoing 0, lion account id, SIP_TO_SIP route.
		String[] selectionArgs = new String[] { String.valueOf(1),
				String.valueOf(IMessage.ContentType.AUDIO.get()),
				String.valueOf(2),
				String.valueOf(IMessage.ContentType.AUDIO.get()),
				String.valueOf(0), String.valueOf(0),
				String.valueOf(ProvMgr.getInstance().getLionAccountId()),
				String.valueOf(IPhoneMgr.RouteType.SIP_TO_SIP.get()) };

		// Sorting by remote number keeps the messages from each peer next to each other in the
		// result.
		String orderBy = REMOTE_NUMBER;

		Cursor cur = null;
		try {
			SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
			cur = db.query(TABLE_NAME, projection, selection, selectionArgs,
					null, null, orderBy);

			Logger.log("getReceiptMessage(), message count = " + cur.getCount());
			while (cur.moveToNext()) {
				msg = composedMessage(cur);

				result.add(msg);

			}
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}

		return result;

	}

	/**
	 * Returns the new row id and also stores it on msg. It returns -1 when SQLite rejects the
	 * insert. It also returns -1, without inserting or calling setId, when an incoming SIP_TO_SIP
	 * message carries a session id that is already stored.
	 */
	public long insert(MessageBase msg) {

		ContentValues values = new ContentValues();
		values.put(ACCOUNT_ID, msg.getAccountId());
		values.put(CLIENT_DATE, msg.getClientDate());
		values.put(IS_OUTGOING, msg.isOutgoing() ? 1 : 0);
		values.put(READ_STATE, msg.getReadState());
		values.put(CONTENT, msg.getContent().toString());
		values.put(CONTENT_TYPE, msg.getContent().getContentType().get());
		values.put(STATE, getMessageStateForSavingDB(msg.getMessageState())
				.get());
		// Both numbers are stored as Utils.getCompletedNumber returns them, so later lookups by
		// remote number must pass numbers in that same form.
		values.put(LOCAL_NUMBER, Utils.getCompletedNumber(msg.getLocalName()));
		values.put(REMOTE_NUMBER, Utils.getCompletedNumber(msg.getRemoteName()));
		values.put(ROUTE_TYPE, msg.getRouteType().get());
		values.put(SERVER_DATE, msg.getServerDate());
		values.put(IS_RECEIPT, msg.isReceipt());

		// message_uuid is written only for SIP_TO_SIP messages, so rows on other routes keep it
		// NULL. getReceiptMessage excludes those rows because it requires a uuid.
		if (IPhoneMgr.RouteType.SIP_TO_SIP == msg.getRouteType()) {
			Logger.log("insert(), put receipt id to db, receipt id = "
					+ msg.getSessionId());
			if (!msg.isOutgoing() && !TextUtils.isEmpty(msg.getSessionId())
					&& hasMessageUuid(msg.getSessionId()))
				return -1;
			values.put(MESSAGE_UUID, msg.getSessionId());
		}

		long rowId = -1;
		rowId = DBHelper.getInstance().getWritableDatabase()
				.insert(TABLE_NAME, null, values);
		msg.setId(rowId);
		return rowId;
	}

	/**
	 * Reports whether a row with the same direction, numbers and content already exists whose
	 * server_date falls in the same minute as time, by Utils.ceilMinute. Lion rows match only for
	 * SIP_TO_NUMBER or SIP_TO_SIP routes. Gtalk rows match XMPP_TO_NUMBER when the stored remote
	 * number has no "@", and XMPP_TO_XMPP when it has one.
	 */
	public boolean isSameMinuteMsgExist(String localName, String remoteName,
			String content, boolean isOutgoing, IPhoneMgr.RouteType type,
			long time) {

		// incoming messages are stored with local and remote numbers swapped
		if (!isOutgoing) {
			String tempName = remoteName;
			remoteName = localName;
			localName = tempName;
		}

		String[] selectionArgs = null;
		String selection;
		selection = IS_OUTGOING + "=? and " + REMOTE_NUMBER + "=? and "
				+ LOCAL_NUMBER + "=? and " + CONTENT + "=?";
		selectionArgs = new String[] {
				isOutgoing ? String.valueOf(1) : String.valueOf(0),
						remoteName, localName, content };

		Cursor cur = null;
		try {
			SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
			cur = db.query(TABLE_NAME, null, selection, selectionArgs, null,
					null, null);

			if (cur == null) {
				return false;
			}

			// The SQL match ignores the account and the time, so each candidate row is checked
			// here. The first row that passes ends the search with true.
			while (cur.moveToNext()) {

				long accountId = cur
						.getLong(cur.getColumnIndex(ACCOUNT_ID));

				if (accountId == ProvMgr.getInstance().getLionAccountId()) {
					if ((IPhoneMgr.RouteType.SIP_TO_NUMBER == type || IPhoneMgr.RouteType.SIP_TO_SIP == type)
							&& Utils.ceilMinute(time) == Utils.ceilMinute(cur
									.getLong(cur.getColumnIndex(SERVER_DATE)))) {
						return true;
					}
				} else if (accountId == ProvMgr.getInstance()
						.getGtalkAccountId()) {
					if (IPhoneMgr.RouteType.XMPP_TO_NUMBER == type) {
						if (!cur.getString(
								cur.getColumnIndex(REMOTE_NUMBER)).contains("@")
								&& Utils.ceilMinute(time) == Utils
								.ceilMinute(cur.getLong(cur
										.getColumnIndex(SERVER_DATE)))) {
							return true;
						}
					} else if (IPhoneMgr.RouteType.XMPP_TO_XMPP == type) {
						if (cur.getString(cur.getColumnIndex(REMOTE_NUMBER))
								.contains("@")
								&& Utils.ceilMinute(time) == Utils
								.ceilMinute(cur.getLong(cur
										.getColumnIndex(SERVER_DATE)))) {
							return true;
						}
					}
				}
			}
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
		return false;
	}

	/**
	 * Writes the new read state only after a lookup finds the row. For an unknown id nothing is
	 * updated and no error is raised.
	 */
	public void setMessageReadState(IMessage msg, int state) {
		Logger.log("message = " + msg);
		Cursor cur = null;
		try {
			SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
			cur = db.query(TABLE_NAME, null, "_id=?",
					new String[] { String.valueOf(msg.getId()) }, null, null,
					null);

			if (cur.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put(READ_STATE, state);
				db.update(TABLE_NAME, values, "_id=?",
						new String[] { String.valueOf(msg.getId()) });
			}
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
	}

	public void setMessageReceiptSent(ArrayList uuids) {

		Logger.log("setMessageReceiptSent()");

		// Returning early for an empty list avoids issuing an update with an empty "IN ()" clause.
		if (uuids.isEmpty()) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put(IS_RECEIPT, 1);
		List<String> args = new ArrayList<String>();
		String selection = getWhereInClause(MESSAGE_UUID, uuids, args);

		Logger.log("setMessageReceiptSent(), where = " + selection);

		DBHelper.getInstance().getWritableDatabase()
				.update(TABLE_NAME, values, selection,
						args.toArray(new String[args.size()]));
	}

	/**
	 * Sets read_state to 1 on incoming messages from the given numbers that arrived with state
	 * SUCCESS, are still unread and belong to either account.
	 */
	public void setReceivedMessageRead(List contacts) {

		ContentValues values = new ContentValues();
		values.put(READ_STATE, 1);

		// The first three args must be added before getWhereInClause runs, because the state,
		// read_state and is_outgoing placeholders come before the IN list. The account ids are
		// added after it for the same reason.
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(IMessage.MessageState.SUCCESS.get()));
		args.add(String.valueOf(0));
		args.add(String.valueOf(0));
		String selection = STATE + "=? AND " + READ_STATE + "=? AND "
				+ IS_OUTGOING + "=? AND "
				+ getWhereInClause(REMOTE_NUMBER, contacts, args) + " AND "
				+ "(" + ACCOUNT_ID + "=? OR " + ACCOUNT_ID + "=?)";
		args.add(String.valueOf(ProvMgr.getInstance().getLionAccountId()));
		args.add(String.valueOf(ProvMgr.getInstance().getGtalkAccountId()));
		String[] selectionArgs = args.toArray(new String[args.size()]);

		DBHelper.getInstance().getWritableDatabase()
				.update(TABLE_NAME, values, selection, selectionArgs);
	}

	/**
	 * Updates read_state on outgoing messages with the given uuids. It returns null when no row
	 * changed. Otherwise it runs the same selection again and returns the _id values of the
	 * matching rows as Long entries.
	 */
	public List setSentMessageRead(int state, List uuids) {

		Logger.log("uuids = " + uuids.toString() + ", read state = " + state);

		List result = null;
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(1));
		String selection = IS_OUTGOING + "=? AND "
				+ getWhereInClause(MESSAGE_UUID, uuids, args);
		String[] selectionArgs = args.toArray(new String[args.size()]);

		ContentValues values = new ContentValues();
		values.put(READ_STATE, state);
		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
		int count = db.update(TABLE_NAME, values, selection, selectionArgs);

		if (count > 0) {
			result = new ArrayList();
			Cursor cur = null;
			try {
				cur = db.query(TABLE_NAME, new String[] { _ID }, selection,
						selectionArgs, null, null, null);
				while (cur.moveToNext()) {
					result.add(cur.getLong(cur.getColumnIndex(_ID)));
				}
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
		return result;
	}

	/**
	 * Deletes every row and returns the count that SQLiteDatabase.delete reports. The table itself
	 * stays in place.
	 */
	public int truncateTable() {
		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
		return db.delete(TABLE_NAME, null, null);
	}

	/**
	 * A negative id, such as the -1 that insert returns, is skipped. Otherwise the content column
	 * is replaced with the content's string form.
	 */
	public void updateMediaInfo(long msgId, IMessageContent msgContent) {
		if (msgId >= 0) {
			ContentValues values = new ContentValues();
			values.put(CONTENT, msgContent.toString());

			DBHelper.getInstance().getWritableDatabase()
					.update(TABLE_NAME, values, "_id=?", new String[] { String.valueOf(msgId) });

		}
	}

	/**
	 * The state goes through getMessageStateForSavingDB, so states outside the saved set are
	 * written as FAIL. Negative ids are skipped just as in updateMediaInfo.
	 */
	public void updateMessageState(long msgId, IMessage.MessageState state) {

		if (msgId >= 0) {
			ContentValues values = new ContentValues();
			values.put(MessageDao.STATE, getMessageStateForSavingDB(state).get());
			DBHelper.getInstance().getWritableDatabase().update(TABLE_NAME, values, "_id=?", new String[] { String.valueOf(msgId) });
		}
	}

	/**
	 * Holds the direction, route and content type of a message. It is an inner class, so an
	 * instance needs an enclosing MessageDao.
	 */
	public class SendingMessageInfo {
		public boolean isOutgoing;

		public IPhoneMgr.RouteType routeType;

		public IMessage.ContentType contentType;
	}
}
