/*
 * Wraps one SQLite database with two tables: ROM records keyed by a string id, and cached list
 * text keyed by a built string. open creates one shared instance and close drops it. Every other
 * method uses the writable database that open obtained, so open must be called before any of them.
 * ROM rows are written by replace, read back through query and getContentValues, listed by type as
 * a cursor, and removed by delete. The two insert overloads fill the list table, and list and
 * search read it by rebuilding the same key.
 */
package org.brasazo.emuroms.plus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbAdapter {
	
	private static final String DATABASE_NAME = "emuroms.db";
	private static final String DATABASE_TABLE = "emuroms";
	private static final String DATABASE_TABLE2 = "emuroms_list";
	/**
	 * Raising this number makes DbHelper.onUpgrade run on existing installs, which throws away
	 * every stored row.
	 */
	private static final int DATABASE_VERSION = 4;

	public static final String ID = "id";
	public static final String TYPE = "type";
	public static final String TITLE = "title";
	public static final String TITLE_PIC = "title_pic";
	public static final String CONTENT_PICS = "content_pics";
	public static final String FILENAME = "filename";
	public static final String LANG = "lang";
	public static final String REF = "ref";
	public static final String FILESIZE = "filesize";
	public static final String FILEMD5 = "filemd5";
	public static final String DL_PATH = "dl_path";
	private static final String _ID = "_id";
	
	/**
	 * Projection for ROM row reads: every column getContentValues reads, plus _id.
	 */
	private static final String[] columns = {_ID, ID, TYPE, TITLE, TITLE_PIC, FILENAME, LANG, REF, FILESIZE, FILEMD5, DL_PATH, CONTENT_PICS};
	
	private static final String DATABASE_CREATE = "create table "+DATABASE_TABLE+" ( " + _ID
		+ " INTEGER PRIMARY KEY, " + ID +" STRING, " + TYPE + " INTEGER, "
		+ TITLE + " STRING, " + TITLE_PIC + " STRING, "
		+ FILENAME + " STRING, " + LANG + " STRING, " + REF + " STRING, "
		+ FILESIZE + " STRING, "+FILEMD5+" STRING, "+DL_PATH+" STRING, "+CONTENT_PICS+" STRING);";
	
	private static final String DATABASE_CREATE_TABLE2 = "create table "+DATABASE_TABLE2+" ( " + _ID
		+ " INTEGER PRIMARY KEY, key STRING, list STRING);";

	/**
	 * This unique index makes id a real record key, with at most one row per id, which contains
	 * and replace rely on.
	 */
	private static final String PK_CREATE = "create unique index pk on "+DATABASE_TABLE+" (" + ID + ");";

	private static final String INDEX_CREATE = "create index type on "+DATABASE_TABLE+" (" + TYPE + ");";
		
	private static final String CLAUSE = ID+"=?";
	
	private DbHelper dbHelper;
	private SQLiteDatabase db;
	
	private DbAdapter() {}
	
	private static DbAdapter self;
	
	/**
	 * The first call builds the helper with ctx and opens the database. Later calls return the
	 * same instance and ignore ctx until close resets it. Synchronizing on the class keeps two
	 * threads from each creating an adapter.
	 */
	public synchronized static DbAdapter open(Context ctx) throws SQLException {
		if(self==null) {
			DbAdapter adapter = new DbAdapter();
			adapter.dbHelper = new DbHelper(ctx);
			adapter.db = adapter.dbHelper.getWritableDatabase();
			self = adapter;
		}
		return self;
	}
	
	/**
	 * Closing the helper closes the database. Clearing self makes the next open build a new
	 * adapter, so a reference taken earlier is left holding a closed database.
	 */
	public synchronized static void close() {
		if(self!=null) {
			self.dbHelper.close();
			self = null;
		}
	}
	
	/**
	 * Upsert by id in one transaction. setTransactionSuccessful is reached only when neither
	 * update nor insert threw, so endTransaction in finally commits that case and rolls back
	 * otherwise. Errors are printed, not rethrown.
	 */
	public void replace(String id, ContentValues cv) {
		try{
			db.beginTransaction();
			if(contains(id)) {
				db.update(DATABASE_TABLE, cv, CLAUSE, new String[]{id});
			}else{
				// On the insert path the id is written into the caller's ContentValues, so cv
				// holds ID afterwards.
				cv.put(ID, id);
				db.insert(DATABASE_TABLE, null, cv);
			}
			db.setTransactionSuccessful();
		}catch(Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
	}
	
	/**
	 * A query error is printed and reported the same as a missing row, as false.
	 */
	public boolean contains(String id) {
		try{
			Cursor c = db.query(DATABASE_TABLE, columns, CLAUSE, new String[]{id}, null, null, null);
			if(c==null) return false;
			if(c.moveToFirst()){
				c.close();
				return true;
			}else{
				c.close();
				return false;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns null both when no row has this id and when the query throws.
	 */
	public ContentValues query(String id) {
		try{
			Cursor c = db.query(DATABASE_TABLE, columns, CLAUSE, new String[]{id}, null, null, null);
			if(c==null) return null;
			if(c.moveToFirst()){
				ContentValues cv = getContentValues(c);
				c.close();
				return cv;
			}else{
				c.close();
				return null;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;	
	}
	
	/**
	 * c must already be positioned on a row and must include every column named here. _id is not
	 * copied, and TYPE is read as an int while the rest are strings.
	 */
	public ContentValues getContentValues(Cursor c) {
		ContentValues cv = new ContentValues();
		cv.put(ID, c.getString(c.getColumnIndex(ID)));
		cv.put(TYPE, c.getInt(c.getColumnIndex(TYPE)));
		cv.put(TITLE, c.getString(c.getColumnIndex(TITLE)));
		cv.put(TITLE_PIC, c.getString(c.getColumnIndex(TITLE_PIC)));
		cv.put(FILENAME, c.getString(c.getColumnIndex(FILENAME)));
		cv.put(LANG, c.getString(c.getColumnIndex(LANG)));
		cv.put(REF, c.getString(c.getColumnIndex(REF)));
		cv.put(FILESIZE, c.getString(c.getColumnIndex(FILESIZE)));
		cv.put(FILEMD5, c.getString(c.getColumnIndex(FILEMD5)));
		cv.put(DL_PATH, c.getString(c.getColumnIndex(DL_PATH)));
		cv.put(CONTENT_PICS, c.getString(c.getColumnIndex(CONTENT_PICS)));		
		return cv;
	}
	
	/**
	 * Returns an open cursor sorted by title. The caller owns it and must close it.
	 */
	public Cursor list(int type) {
		return db.query(DATABASE_TABLE, columns, TYPE+"=?", new String[]{String.valueOf(type)}, null, null, TITLE);
	}
	
	public void delete(String id) {
		db.delete(DATABASE_TABLE, CLAUSE, new String[]{id});
	}
	
	/**
	 * Key is type_page_language, e.g. "gba_2_1". The unique index on key makes a second insert
	 * with the same key fail instead of replacing the stored list.
	 */
	public void insert(String type, int page, int language, String list) {
		ContentValues cv = new ContentValues();
		String key = type+"_"+page+"_"+language;
		cv.put("key", key);
		cv.put("list", list);
		// insert reports the key conflict by returning -1 rather than throwing, and that result is
		// not checked, so the caller gets no sign that the stored list was kept.
		db.insert(DATABASE_TABLE2, null, cv);
	}
	
	/**
	 * Rebuilds the key the way insert does, so list("gba", 2, 1) reads the row stored under
	 * "gba_2_1".
	 */
	public String list(String type, int page, int language) {
		try{
			String key = type+"_"+page+"_"+language;
			Cursor c = db.query(DATABASE_TABLE2, new String[]{"list"}, "key=?", new String[]{key}, null, null, null);
			if(c==null) return null;
			if(c.moveToFirst()) {
				String list = c.getString(c.getColumnIndex("list"));
				c.close();
				return list;
			}
			c.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Key is type_query_page_language, e.g. "gba_mario_1_3".
	 */
	public void insert(String type, String query, int page, int language, String list) {
		ContentValues cv = new ContentValues();
		String key = type+"_"+query+"_"+page+"_"+language;
		cv.put("key", key);
		cv.put("list", list);
		db.insert(DATABASE_TABLE2, null, cv);
	}
	
	/**
	 * Same lookup as list, with the query placed in the key: search("nes", "zelda", 1, 2) reads
	 * "nes_zelda_1_2".
	 */
	public String search(String type, String query, int page, int language) {
		try{
			String key = type+"_"+query+"_"+page+"_"+language;
			Cursor c = db.query(DATABASE_TABLE2, new String[]{"list"}, "key=?", new String[]{key}, null, null, null);
			if(c==null) return null;
			if(c.moveToFirst()) {
				String list = c.getString(c.getColumnIndex("list"));
				c.close();
				return list;
			}
			c.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Each table is created before the indexes on it.
			db.execSQL(DATABASE_CREATE);
			db.execSQL(PK_CREATE);
			db.execSQL(INDEX_CREATE);
			db.execSQL(DATABASE_CREATE_TABLE2);
			db.execSQL("CREATE UNIQUE INDEX list_index ON "+DATABASE_TABLE2+" ( key );");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// No data is migrated: both tables and their indexes are dropped and then built again
			// empty.
			db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
			db.execSQL("DROP INDEX IF EXISTS pk");
			db.execSQL("DROP INDEX IF EXISTS type");
			db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE2);
			db.execSQL("DROP INDEX IF EXISTS list_index");
			onCreate(db);
		}
		
	}	
}
