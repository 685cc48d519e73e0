/*
 * Gives page script SQLite access to one database file, opened by name at construction. invoke
 * dispatches query and exec. query returns all rows as a JSON array of objects keyed by column
 * name, and exec runs one statement. Optional parameters arrive as a JSON array string. Failures
 * never throw to the caller: they yield "false" and leave a message for lastError, which is
 * cleared once read.
 */
package cn.fensadex.jsbridge;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.fensadex.browser.AndroidApp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * 页面数据库访问对象 (dbi), 数据库文件位于 AndroidApp.rootDir
 */
public class DatabaseObject implements WidgetBridge {
	
	private SQLiteDatabase db;
	private String lastError;
	
	public DatabaseObject(AndroidApp app, String name) {
		db = SQLiteDatabase.openOrCreateDatabase(new File(AndroidApp.rootDir, name), null);
	}
	
	/**
	 * 在一个事务中执行以";"分隔的多条语句
	 * @param sql	脚本
	 * @return 是否全部成功 (失败时全部回滚)
	 */
	public boolean execScript(String sql) {
		db.beginTransaction();
		try {
			// Empty pieces are skipped, so a trailing ";" or blank lines add no statements. Any
			// failing statement leaves the loop before setTransactionSuccessful, so endTransaction
			// rolls back everything.
			for (String s : sql.split(";")) {
				if (s.trim().length() > 0)
					db.execSQL(s);
			}
			db.setTransactionSuccessful();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}
	}
	
	public void close() {
		db.close();
	}
	
	/**
	 * JSON null becomes Java null so it binds as SQL NULL. For example, '[1,null,"a"]' gives {1,
	 * null, "a"}.
	 */
	private static Object[] params(String json) throws Exception {
		JSONArray arr = new JSONArray(json);
		Object[] values = new Object[arr.length()];
		for (int i = 0; i < values.length; i++) {
			Object v = arr.get(i);
			values[i] = v == JSONObject.NULL ? null : v;
		}
		return values;
	}
	
	private String query(String sql, Object[] values) throws Exception {
		String[] selectionArgs = null;
		if (values != null) {
			selectionArgs = new String[values.length];
			// rawQuery binds only strings, so each parameter is passed as its toString text.
			for (int i = 0; i < values.length; i++)
				selectionArgs[i] = values[i] == null ? null : values[i].toString();
		}
		JSONArray rows = new JSONArray();
		Cursor c = db.rawQuery(sql, selectionArgs);
		try {
			while (c.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < c.getColumnCount(); i++) {
					String name = c.getColumnName(i);
					// Integers map to long and floats to double, so the JSON keeps numeric types.
					// Any other column type is read as a string.
					switch (c.getType(i)) {
					case Cursor.FIELD_TYPE_NULL:
						row.put(name, JSONObject.NULL);
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						row.put(name, c.getLong(i));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						row.put(name, c.getDouble(i));
						break;
					default:
						row.put(name, c.getString(i));
					}
				}
				rows.put(row);
			}
		} finally {
			c.close();
		}
		return rows.toString();
	}
	
	public String invoke(int id, String[] args, AppWebView listener) {
		String method = args[2];
		String result = null;
		if (method.equals("lastError")) {
			result = lastError == null ? "" : lastError;
			lastError = null;
			return result;
		}
		int argc = args.length - 3;
		lastError = null;
		try {
			if (method.equals("query")) {
				if (argc != 1 && argc != 2) args[1] = "query(sql, params=null)";
				else result = query(args[3], argc > 1 ? params(args[4]) : null);
			} else if (method.equals("exec")) {
				if (argc != 1 && argc != 2) args[1] = "exec(sql, params=null)";
				else {
					if (argc > 1) db.execSQL(args[3], params(args[4]));
					else db.execSQL(args[3]);
					result = "true";
				}
			} else {
				// An unknown method leaves args[1] null, so this message survives to the caller.
				lastError = "dbi." + method + " not found";
				result = "false";
			}
		} catch (Exception ex) {
			lastError = ex.getMessage();
			result = "false";
		}
		// A usage error replaces any earlier message and turns a missing result into "false".
		if (args[1] != null) {
			if (result == null) result = "false";
			lastError = "Usage: dbi." + args[1];
		}
		return result;
	}
	
	public String getError() {
		return lastError;
	}
	
	public int getId() {
		return 0;
	}
	
	public String getMethods() {
		return "query exec";
	}
	
}
