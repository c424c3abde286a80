package com.belrino.tiger.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessageContent;
import com.belrino.tiger.message.MessageBase;
import com.belrino.tiger.prov.ProvMgr;
import com.belrino.tiger.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per (account, remote number) conversation: its unread count and its latest message in
 * Messages. Numbers are stored completed, as Messages.remote_number is. Every read and write is
 * limited to the lion and gtalk accounts.
 */
public class MessageThreadDao {
	public static final String TABLE_NAME = "MessagesThreads";

	public static final String _ID = "_id";
	public static final String ACCOUNT_ID = "account_id";
	public static final String REMOTE_NUMBER = "remote_number";
	public static final String UNREAD_COUNT = "unread_count";
	public static final String LATEST_MESSAGE_ID = "latest_message_id";

	private static final String ACCOUNT_SELECTION = "(" + ACCOUNT_ID + "=? OR " + ACCOUNT_ID + "=?)";

	private static MessageThreadDao instance = null;

	private MessageThreadDao() {
	}

	public synchronized static MessageThreadDao getInstance() {
		if (instance == null) {
			instance = new MessageThreadDao();
		}
		return instance;
	}

	static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				ACCOUNT_ID + " INTEGER," +
				REMOTE_NUMBER + " TEXT," +
				UNREAD_COUNT + " INTEGER DEFAULT 0," +
				LATEST_MESSAGE_ID + " INTEGER," +
				DBHelper.EXTENDED_DATA1 + " TEXT," +
				DBHelper.EXTENDED_DATA2 + " TEXT," +
				DBHelper.EXTENDED_DATA3 + " TEXT" +
				");");
	}

	private static SQLiteDatabase db() {
		return DBHelper.getInstance().getWritableDatabase();
	}

	/** The selection args for ACCOUNT_SELECTION, after the given ones. */
	private static String[] withAccounts(List<String> args) {
		args.add(String.valueOf(ProvMgr.getInstance().getLionAccountId()));
		args.add(String.valueOf(ProvMgr.getInstance().getGtalkAccountId()));
		return args.toArray(new String[args.size()]);
	}

	private static String numberIn(List<String> numbers, List<String> args) {
		StringBuilder builder = new StringBuilder(REMOTE_NUMBER).append(" IN (");
		for (int i = 0; i < numbers.size(); i++) {
			builder.append(i == 0 ? "?" : ",?");
			args.add(numbers.get(i));
		}
		return builder.append(")").toString();
	}

	/**
	 * The threads with their latest message, unread ones only when asked. A thread whose latest
	 * message can no longer be read is left out.
	 */
	public List<MessageThread> findMessageThead(boolean unreadOnly) {
		List<MessageThread> threads = new ArrayList<MessageThread>();
		String selection = ACCOUNT_SELECTION + (unreadOnly ? " AND " + UNREAD_COUNT + ">0" : "");
		Cursor cur = null;
		try {
			cur = db().query(TABLE_NAME, new String[] { LATEST_MESSAGE_ID, UNREAD_COUNT }, selection,
					withAccounts(new ArrayList<String>()), null, null, null);
			while (cur.moveToNext()) {
				IMessage latest = MessageDao.getInstance().getMessage(cur.getLong(0));
				if (latest != null) {
					threads.add(MessageThread.createFromMessage(latest, cur.getInt(1)));
				}
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return threads;
	}

	/**
	 * Called once the message has its row in Messages: it becomes the latest of its thread, and an
	 * unread incoming one adds to the unread count.
	 */
	public void insertMessage(MessageBase message) {
		String number = Utils.getCompletedNumber(message.getRemoteName());
		String[] args = new String[] { String.valueOf(message.getAccountId()), number };
		int unread = !message.isOutgoing() && IMessage.MESSAGE_READ_STATE_UNREAD == message.getReadState() ? 1 : 0;
		SQLiteDatabase db = db();
		db.execSQL("UPDATE " + TABLE_NAME + " SET " + LATEST_MESSAGE_ID + "=?, " + UNREAD_COUNT + "="
				+ UNREAD_COUNT + "+? WHERE " + ACCOUNT_ID + "=? AND " + REMOTE_NUMBER + "=?",
				new Object[] { message.getId(), unread, args[0], number });
		Cursor cur = db.query(TABLE_NAME, new String[] { _ID }, ACCOUNT_ID + "=? AND " + REMOTE_NUMBER + "=?",
				args, null, null, null);
		try {
			if (cur.getCount() > 0) {
				return;
			}
		} finally {
			cur.close();
		}
		ContentValues values = new ContentValues();
		values.put(ACCOUNT_ID, message.getAccountId());
		values.put(REMOTE_NUMBER, number);
		values.put(UNREAD_COUNT, unread);
		values.put(LATEST_MESSAGE_ID, message.getId());
		db.insert(TABLE_NAME, null, values);
	}

	/**
	 * Called once the message row is gone: the thread points at its newest remaining message and
	 * counts its unread incoming ones again, or goes when it has none left.
	 */
	public void deleteMessage(IMessage message) {
		String number = Utils.getCompletedNumber(message.getRemoteName());
		String[] args = new String[] { String.valueOf(((MessageBase) message).getAccountId()), number };
		String thread = ACCOUNT_ID + "=? AND " + REMOTE_NUMBER + "=?";
		SQLiteDatabase db = db();
		Cursor cur = db.query(MessageDao.TABLE_NAME, new String[] { MessageDao._ID }, thread, args, null, null,
				MessageDao.CLIENT_DATE + " DESC", "1");
		try {
			if (!cur.moveToFirst()) {
				db.delete(TABLE_NAME, thread, args);
				return;
			}
			db.execSQL("UPDATE " + TABLE_NAME + " SET " + LATEST_MESSAGE_ID + "=?, " + UNREAD_COUNT
					+ "=(SELECT COUNT(*) FROM " + MessageDao.TABLE_NAME + " WHERE " + thread + " AND "
					+ MessageDao.IS_OUTGOING + "=0 AND " + MessageDao.READ_STATE + "=0) WHERE " + thread,
					new Object[] { cur.getLong(0), args[0], number, args[0], number });
		} finally {
			cur.close();
		}
	}

	public void delete(List<String> numbers) {
		List<String> args = new ArrayList<String>();
		String selection = numberIn(numbers, args) + " AND " + ACCOUNT_SELECTION;
		db().delete(TABLE_NAME, selection, withAccounts(args));
	}

	public int getUnReadCount() {
		Cursor cur = db().rawQuery("SELECT SUM(" + UNREAD_COUNT + ") FROM " + TABLE_NAME + " WHERE "
				+ ACCOUNT_SELECTION, withAccounts(new ArrayList<String>()));
		try {
			return cur.moveToFirst() ? cur.getInt(0) : 0;
		} finally {
			cur.close();
		}
	}

	/** The message was read in its conversation: the conversation has nothing unread left. */
	public void clearUnreadCount(IMessage message) {
		List<String> numbers = new ArrayList<String>();
		numbers.add(Utils.getCompletedNumber(message.getRemoteName()));
		clearUnreadCount(numbers);
	}

	public void clearUnreadCount(List<String> numbers) {
		List<String> args = new ArrayList<String>();
		String selection = numberIn(numbers, args) + " AND " + ACCOUNT_SELECTION;
		ContentValues values = new ContentValues();
		values.put(UNREAD_COUNT, 0);
		db().update(TABLE_NAME, values, selection, withAccounts(args));
	}

	/**
	 * A conversation as the thread list shows it: its number, unread count and latest message.
	 */
	public static class MessageThread {
		public String number;
		public int unreadCount;
		public long serverDate;
		public long clientDate;
		public IMessageContent content;

		public static MessageThread createFromMessage(IMessage message, int unreadCount) {
			MessageThread thread = new MessageThread();
			thread.number = message.getRemoteName();
			thread.unreadCount = unreadCount;
			thread.serverDate = message.getServerDate();
			thread.clientDate = message.getClientDate();
			thread.content = message.getContent();
			return thread;
		}

		@Override
		public String toString() {
			return "MessageThread{" + number + ", unread " + unreadCount + ", " + content + "}";
		}
	}
}
