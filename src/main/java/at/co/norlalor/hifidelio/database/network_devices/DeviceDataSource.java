/*
 * Stores and reads network device records (a static flag, a name, an IP address and an update
 * timestamp) in a SQLite table that TableDevice defines, and turns each row into a DeviceEntry.
 * open() must run before any insert, delete or query, because all of them use the database handle
 * it fetches; close() releases the helper. Every read goes through cursorToEntry, which reads
 * columns by position, so each query must return columns in the allColumns order.
 */
package at.co.norlalor.hifidelio.database.network_devices;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DeviceDataSource {
    private SQLiteDatabase database;
    private TableDevice dbHelper;
    /**
     * This column order matches the order in the create statement, so this projection and SELECT *
     * both give cursorToEntry the positions it reads: 0 id, 1 static flag, 2 name, 3 IP, 4 update
     * time.
     */
    private String[] allColumns = { TableDevice.COLUMN_ID, TableDevice.COLUMN_IS_STATIC, TableDevice.COLUMN_NAME, TableDevice.COLUMN_IP, TableDevice.COLUMN_DB_UPDATE};

    public DeviceDataSource(Context context) {
        dbHelper = new TableDevice(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Inserts the row and then reads it back by its new _id, so the returned entry carries the id
     * the database assigned. The boolean is stored as the integer 1 or 0 and turned back into a
     * boolean by cursorToEntry.
     */
    public DeviceEntry createDevice(boolean isStatic, String name, String ip, long dbUpdate) {
        ContentValues values = new ContentValues();
        values.put(TableDevice.COLUMN_IS_STATIC, isStatic);
        values.put(TableDevice.COLUMN_NAME, name);
        values.put(TableDevice.COLUMN_IP, ip);
        values.put(TableDevice.COLUMN_DB_UPDATE, dbUpdate);
        long insertId = database.insert(TableDevice.TABLE_NETWORK_DEVICES, null, values);
        Cursor cursor = database.query(TableDevice.TABLE_NETWORK_DEVICES,
                allColumns, TableDevice.COLUMN_ID + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        DeviceEntry newEntry = cursorToEntry(cursor);
        cursor.close();
        return newEntry;
    }

    public void deleteDevice(DeviceEntry entry) {
        long id = entry.getId();
        System.out.println("Comment deleted with id: " + id);
        database.delete(TableDevice.TABLE_NETWORK_DEVICES, TableDevice.COLUMN_ID
                + " = " + id, null);
    }

    /**
     * Returns each row whose column, named by type, equals containing. The column name is spliced
     * into the SQL, while the value is bound as a string through String.valueOf. No match gives an
     * empty list, because isAfterLast is already true after moveToFirst on an empty cursor.
     */
    public List<DeviceEntry> getAllEntriesWhere(String type, Object containing) {
        List<DeviceEntry> entries = new ArrayList<DeviceEntry>();

        Cursor cursor = database.rawQuery("SELECT * FROM " + TableDevice.TABLE_NETWORK_DEVICES + " WHERE " + type + " = ?", new String[]{String.valueOf(containing)});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            DeviceEntry entry = cursorToEntry(cursor);
            entries.add(entry);
            cursor.moveToNext();
        }
        cursor.close();
        return entries;
    }

    public List<DeviceEntry> getAllEntries() {
        List<DeviceEntry> entries = new ArrayList<DeviceEntry>();

        Cursor cursor = database.query(TableDevice.TABLE_NETWORK_DEVICES,
                                    allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            DeviceEntry entry = cursorToEntry(cursor);
            entries.add(entry);
            cursor.moveToNext();
        }
        cursor.close();
        return entries;
    }

    /**
     * Reads by position, not by name. isStatic is true only when the stored integer is exactly 1.
     */
    private DeviceEntry cursorToEntry(Cursor cursor) {
        DeviceEntry entry = new DeviceEntry(cursor.getLong(0), cursor.getInt(1)==1, cursor.getString(2), cursor.getString(3), cursor.getLong(4));
        return entry;
    }
}
