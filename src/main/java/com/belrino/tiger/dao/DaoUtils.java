/*
 * Builds SQL text fragments for the DAOs: IN clauses over string or numeric values, and a
 * sqlite_master lookup that tells whether a table exists.
 */
package com.belrino.tiger.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class DaoUtils {
    /**
     * Every element must be a String or the cast throws; each is quoted, with embedded quotes
     * doubled. Example: name with ["a", "o'b"] gives name IN ('a','o''b').
     */
    public static String getWhereInClause(String fieldName, List valueList) {
        String whereClause = fieldName + " IN (";

        for (int i = 0; i < valueList.size(); i++) {
            if (i != 0) {
                whereClause += ",";
            }

            whereClause += "'";
            whereClause += escapeSqlLiteral((String) valueList.get(i));
            whereClause += "'";
        }
        whereClause += ")";

        return whereClause;
    }

    /**
     * Numbers are written without quotes; for example, account_id with {3, 7} gives account_id IN
     * (3,7).
     */
    public static String getWhereInClause(String fieldName, long[] value) {
        String whereClause = fieldName + " IN (";

        for (int i = 0; i < value.length; i++) {
            if (i != 0) {
                whereClause += ",";
            }

            whereClause += "" + value[i];
        }
        whereClause += ")";

        return whereClause;
    }

    /**
     * The cursor is closed on both paths; a null cursor counts as no table.
     */
    public static boolean isTableExists(SQLiteDatabase db, String tableName) {
        String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + escapeSqlLiteral(tableName) + "'";
        Cursor c = db.rawQuery(sql, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.close();
                return true;
            }

            c.close();
        }

        return false;
    }

    // doubles single quotes so the value stays inside a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
