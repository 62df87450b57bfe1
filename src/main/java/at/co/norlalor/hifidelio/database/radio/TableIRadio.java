/*
 * Opens or creates the iradio.db SQLite file and owns its single IRadio table, with column names
 * public so callers can build queries against them. The framework calls onCreate on the first open
 * of a file, and onUpgrade when the stored version is below DATABASE_VERSION.
 */
package at.co.norlalor.hifidelio.database.radio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Open helper for the radio favourites database. It fixes both the file name and the schema.
 */
public class TableIRadio extends SQLiteOpenHelper {
	public static final String TABLE_IRADIO = "IRadio";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_URL = "url";

	private static final String DATABASE_NAME = "iradio.db";
	/**
	 * Raising this runs onUpgrade, which drops every stored favourite.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_IRADIO + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_NAME + " text not null, "
			+ COLUMN_URL + " text not null);";

	public TableIRadio(Context context) {
		// A null cursor factory makes the framework use its default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only once per database file, when the file has no version yet.
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades do not migrate rows. The table is dropped and recreated empty.
		Log.w(TableIRadio.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_IRADIO);
		// Reusing onCreate gives the recreated table exactly the fresh-install schema.
		onCreate(db);
	}

}
