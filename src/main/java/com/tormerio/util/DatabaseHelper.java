/*
 * Base for SQLite helpers that passes a null cursor factory, so subclasses supply only context,
 * name and version.
 */
package com.tormerio.util;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context,String name,int version) {
		super(context, name, null, version);
	}

}
