/*
 * Keeps asset items and Google in-app purchase receipts in one SQLite database, reached through a
 * single lazily built instance. getInstance reads the database name from config before the first
 * construction, so the configured name must exist by then. Saves are upserts: a select on the key
 * columns decides between update and insert, and failures are logged and swallowed, so callers
 * cannot tell a failed save. onCreate builds the version 3 schema directly, while onUpgrade brings
 * version 1 and 2 files up to it step by step.
 */
package com.tormerio.asset;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.tormerio.util.DatabaseHelper;
import com.tormerio.util.SharpLog;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;

import java.util.ArrayList;
import java.util.List;

public class AssetDatabase extends DatabaseHelper {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private volatile static AssetDatabase instance;
    
    /**
     * Replaced by the configured name just before the first instance is built; changes after that
     * have no effect on the open database.
     */
    private static String dbName = "Asset.db";
    private Context context;

    private AssetDatabase(Context context) {
        // Schema version 3; raising it needs a matching step in onUpgrade.
        super(context, dbName, 3);
        SharpLog.logBanner("init db");
        this.context = context;
    }

    /**
     * The context matters only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static AssetDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AssetDatabase.class) {
                if (instance == null) {
                    // TextUtils.isEmpty is true for null as well as "", so a missing config entry
                    // keeps the default name.
                    String name = ConfigReader.getString("libAsset", "AssetDBName");
                    if (!TextUtils.isEmpty(name)) {
                        dbName = name;
                    }
                    instance = new AssetDatabase(context);
                }
            }
        }
        return instance;
    }

    /**
     * Reads every row of the table named by group with this mid; the table name is concatenated
     * into the SQL and only mid is bound. Each item, and the returned group, is labelled "basic"
     * whatever table was read. If an exception stops the loop, rows read before it are still
     * returned.
     */
    public ItemGroup queryGroup(String group, String mid) {
        List<AssetItem> list = new ArrayList<AssetItem>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select * from " + group + " where mid = ?", new String[] {
                    String.valueOf(mid)
            });
            while (cursor != null && cursor.moveToNext()) {
                list.add(
                        new AssetItem("basic", cursor.getString(cursor.getColumnIndex("mid")), cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor
                                .getColumnIndex("amount_string")), cursor.getLong(cursor.getColumnIndex("expire")), cursor.getInt(cursor.getColumnIndex("unlimited")) == 1, cursor.getLong(cursor
                                .getColumnIndex("utime")), Double.valueOf(cursor.getDouble(cursor.getColumnIndex("par")))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (list.size() > 0) {
            return new ItemGroup(mid, "basic", list);
        } else {
            // No rows gives null, not an empty ItemGroup.
            return null;
        }
    }

    /**
     * Builds an item from the first matching row only, taking the name from the argument rather
     * than the row; any exception returns null, and finally still closes the cursor.
     */
    public AssetItem queryItem(String group, String mid, String name) {
        AssetItem item = null;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select * from " + group + " where mid = ? and name = ?", new String[] {
                    String.valueOf(mid), String.valueOf(name)
            });
            // On a fresh cursor moveToNext moves to the first row, so false means no match and
            // item stays null.
            if (cursor != null && cursor.moveToNext()) {
                Logger.debug("c:" + cursor.getCount());
                item = new AssetItem("basic", cursor.getString(cursor.getColumnIndex("mid")), name, cursor.getString(cursor.getColumnIndex("amount_string")), cursor.getLong(cursor
                        .getColumnIndex("expire")), cursor.getInt(cursor.getColumnIndex("unlimited")) == 1, cursor.getLong(cursor.getColumnIndex("utime")), cursor.getDouble(cursor
                        .getColumnIndex("par")));
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Upserts one receipt keyed by mid, payment "google", productid and receipt; a null receipt is
     * ignored.
     */
    public void savePurchase(PurchaseReceipt re) {
         if (re != null) {
             SharpLog.logLocation("updateDB productID:" + re.productId + " receipt:" + re.receipt + " signature:" + re.signature + " verified:" + re.verified + " verifyTime:" + re.lastVerifyTime);
                ContentValues cv = new ContentValues();
                cv.put("payment", "google");
                cv.put("productid", re.productId);
                cv.put("receipt", re.receipt);
                cv.put("verified", re.verified);
                cv.put("lastverifytime", re.lastVerifyTime);
                cv.put("signature", re.signature);
                cv.put("mid", re.mid);
                // user_info goes into the values only when non-empty, so updating a row from a
                // receipt without it keeps the stored user_info.
                if (re.userInfo != null && !TextUtils.isEmpty(re.userInfo.toString())) {
                    cv.put("user_info", re.userInfo.toString());
                }
                Cursor cur = null;
                try {
                	cur = getWritableDatabase().rawQuery("select * from google_iap where mid = ? and payment = 'google' and productid = ? and receipt = ?", new String[] {
                	        String.valueOf(re.mid), String.valueOf(re.productId), String.valueOf(re.receipt)
                	});
                    if (cur != null && cur.moveToNext()) {
                        getWritableDatabase().update("google_iap", cv, "mid = ? and payment = ? and productid = ? and receipt = ?", new String[] {
                                re.mid, "google", re.productId, re.receipt
                        });
                    } else {
                        getWritableDatabase().insert("google_iap", null, cv);
                    }
                } catch (Exception e) {
                    SharpLog.logLocation("db err:" + e.getMessage());
                } 
                    finally {
                        if (cur != null) {
                            cur.close();
                        }
                   } 
           }
    }

    /**
     * Upserts each item into the table named by its group, keyed by mid and name. Every item gets
     * its own select and write with no transaction, so a failing item is printed and the loop
     * moves on to the next. A null or empty list does nothing.
     */
    public void saveItems(ArrayList<AssetItem> items) {
        if (items == null || items.size() == 0) {
            return;
        }
        for (AssetItem ai : items) {
            ContentValues cv = new ContentValues();
            cv.put("mid", ai.getMid());
            cv.put("name", ai.getName());
            cv.put("utime", ai.getUtime());
            cv.put("unlimited", ai.isUnlimited() ? 1 : 0);
            cv.put("amount_string", ai.getAmount());
            cv.put("expire", ai.getExpire());
            // getPar turns null or NaN into 1.0, so the stored par is never null.
            cv.put("par", ai.getPar());
            Cursor cur = null;
            try {
                cur = getWritableDatabase().rawQuery("select * from " + ai.getGroup() + " where mid = ? and name = ?", new String[] {
                        ai.getMid(), ai.getName()
                });
                if (cur != null && cur.moveToNext()) {
                    getWritableDatabase().update(ai.getGroup(), cv, "mid = ? and name = ?", new String[] {
                            ai.getMid(), ai.getName()
                    });
                } else {
                    getWritableDatabase().insert(ai.getGroup(), null, cv);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }
    }

    /**
     * Runs only when the file is new and writes the current shape straight away, including the
     * user_info, amount_string and par columns that onUpgrade adds to older files.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        SharpLog.logBanner("onCreate db");
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("basic").append(" (");
        sb.append("mid").append(" TEXT, ");
        sb.append("name").append(" TEXT, ");
        sb.append("amount_string").append(" TEXT, ");
        sb.append("expire").append(" INTEGER, ");
        sb.append("unlimited").append(" INTEGER, ");
        sb.append("par").append(" DOUBLE, ");
        sb.append("utime").append(" INTEGER)");
        db.execSQL(sb.toString());
        StringBuilder sbIAP = new StringBuilder();
        sbIAP.append("CREATE TABLE IF NOT EXISTS ").append("google_iap").append(" (");
        sbIAP.append("mid").append(" TEXT, ");
        sbIAP.append("payment").append(" TEXT, ");
        sbIAP.append("market").append(" TEXT, ");
        sbIAP.append("productid").append(" TEXT, ");
        sbIAP.append("receipt").append(" TEXT, ");
        sbIAP.append("verified").append(" INTEGER, ");
        sbIAP.append("lastverifytime").append(" INTEGER, ");
        sbIAP.append("user_info").append(" TEXT, ");
        sbIAP.append("signature").append(" TEXT)");
        db.execSQL(sbIAP.toString());
    }

    /**
     * Steps run in sequence within one call. A version 1 file going to 3 adds user_info and
     * amount_string, copies amount, and sets oldVersion to 2, which lets the second check add par
     * in the same call.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SharpLog.logBanner("onUpgrade db");
        SharpLog.logLocation("basic on Upgrade start,oldVersion:" + oldVersion + " new:" + newVersion);
            try {
                if (oldVersion == 1 && newVersion >= 2) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("ALTER TABLE ").append("google_iap").append(" ADD COLUMN ").append("user_info").append(" TEXT");
                    db.execSQL(sb.toString());
                    db.execSQL(new StringBuilder().append("ALTER TABLE ").append("basic").append(" ADD COLUMN ").append("amount_string").append(" TEXT").toString());
                    // Copies each existing row's amount into the new amount_string column, which
                    // relies on the version 1 basic table having an amount column.
                    db.execSQL(new StringBuilder().append("UPDATE ").append("basic").append(" SET ").append("amount_string").append(" = ").append("amount").toString());
                    SharpLog.logLocation("basic on Upgrade version 2 success");
                    // Advancing oldVersion is what lets the next step's check pass in the same
                    // call.
                    oldVersion = 2;
                }
                if (oldVersion == 2 && newVersion >= 3) {
                    StringBuilder sb = new StringBuilder();
                    // DEFAULT 1 gives existing rows par 1, the same value getPar falls back to.
                    sb.append("ALTER TABLE ").append("basic").append(" ADD COLUMN ").append("par").append(" DOUBLE DEFAULT 1;");
                    db.execSQL(sb.toString());
                    SharpLog.logLocation("basic on Upgrade version 3 success");
                }
                SharpLog.logBanner("setTransactionSuccessful db");
            } catch (Throwable t) {
                // A failing step is logged and rethrown, so the steps after it are skipped and the
                // upgrade is not recorded.
                SharpLog.logBanner("onUpgrade error:" + t.getMessage());
                throw new RuntimeException(t);
            }
    }

}
