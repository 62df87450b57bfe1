/*
 * Stores and reads radio favourites, each a name plus a URL, in the TableIRadio SQLite table. The
 * helper is made in the constructor, open() fetches the writable database that every query uses,
 * and close() closes the helper. Writes keep URLs unique, reads return entries in insertion order,
 * and cursorToEntry turns a row into an IRadioEntry.
 */
package at.co.norlalor.hifidelio.database.radio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the radio favourites. open() must run before any read or write, because only
 * open() sets the database field.
 */
public class IRadioDataSource {

    /**
     * The continents of the world map. The order is that of the station files 1 to 6 and of the
     * continent_names array: ordinal i uses file i + 1.
     */
    public enum regions {
        EUROPE, NORTH_AMERICA, SOUTH_AMERICA, ASIA, AFRICA, AUSTRALIA
    }

    private SQLiteDatabase database;
    private TableIRadio dbHelper;
    /**
     * The order matches the indexes cursorToEntry reads: name, URL.
     */
    private String[] allColumns = { TableIRadio.COLUMN_NAME, TableIRadio.COLUMN_URL };

    public IRadioDataSource(Context context) {
        dbHelper = new TableIRadio(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Stores the station unless one with the same URL is stored already; that one is kept as it
     * is. Returns the stored entry.
     */
    public IRadioEntry createUniqueIRadio(String name, String url) {
        // The URL is passed as a bound argument, so quotes or other special characters in it need
        // no escaping.
        Cursor cursor = database.query(TableIRadio.TABLE_IRADIO,
                allColumns, TableIRadio.COLUMN_URL + " = ?", new String[]{url},
                null, null, null);
        // If several rows had the URL, only the first would be returned.
        if (cursor.moveToFirst()) {
            IRadioEntry entry = cursorToEntry(cursor);
            cursor.close();
            return entry;
        }
        cursor.close();

        ContentValues values = new ContentValues();
        values.put(TableIRadio.COLUMN_NAME, name);
        values.put(TableIRadio.COLUMN_URL, url);
        database.insert(TableIRadio.TABLE_IRADIO, null, values);
        // The entry returned is built from the arguments, not read back from the table.
        return new IRadioEntry(name, url);
    }

    /**
     * All favourites in the order they were stored, the oldest first.
     */
    public List<IRadioEntry> getAllEntries() {
        List<IRadioEntry> entries = new ArrayList<IRadioEntry>();

        // Ordering by the id column is what gives the oldest-first order.
        Cursor cursor = database.query(TableIRadio.TABLE_IRADIO,
                                    allColumns, null, null, null, null, TableIRadio.COLUMN_ID);

        // On an empty table moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            IRadioEntry entry = cursorToEntry(cursor);
            entries.add(entry);
            cursor.moveToNext();
        }
        cursor.close();
        return entries;
    }

    private IRadioEntry cursorToEntry(Cursor cursor) {
        return new IRadioEntry(cursor.getString(0), cursor.getString(1));
    }
}
