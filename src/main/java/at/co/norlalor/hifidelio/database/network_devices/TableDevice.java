/*
 * Defines the schema of the network device table and creates it through SQLiteOpenHelper. The
 * helper calls onCreate the first time the database file is opened, and calls onUpgrade when
 * DATABASE_VERSION is higher than the stored version. DeviceDataSource builds its queries from
 * these column constants.
 */
package at.co.norlalor.hifidelio.database.network_devices;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TableDevice extends SQLiteOpenHelper {
	public static final String TABLE_NETWORK_DEVICES = "NetworkDevices";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_IS_STATIC = "isStatic";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_IP = "ipAddress";
	public static final String COLUMN_DB_UPDATE = "columnDbUpdate";

	private static final String DATABASE_NAME = "networkDevices.db";
	/**
	 * Raising this number makes the helper call onUpgrade on the next open, which drops the table
	 * and all its rows.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_NETWORK_DEVICES + "(" + COLUMN_ID
			+ " integer primary key autoincrement, "+ COLUMN_IS_STATIC + " TINYINT(1) not null, " + COLUMN_NAME + " text not null, "
			+ COLUMN_IP + " text not null, " + COLUMN_DB_UPDATE + " long not null);";

	public TableDevice(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TableDevice.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// The drop must come first because the create statement has no IF NOT EXISTS and would
		// fail on an existing table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NETWORK_DEVICES);
		onCreate(db);
	}

}
