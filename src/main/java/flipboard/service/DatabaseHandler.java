/*
 * Base for database jobs that run in execute. In execute, a subclass queries or writes the table
 * named by table on database through these helpers, so both fields must be set before execute
 * runs. rawQuery keeps its result as the shared cursor. The typed getters read that cursor's
 * current row by column name, turning SQL NULL into null or zero. closeCursor closes the cursor
 * and clears it.
 */
package flipboard.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import flipboard.util.FlipLog;

import java.util.HashMap;

import app.util.StringFormatter;

public abstract class DatabaseHandler {
    protected SQLiteDatabase database;
    protected String table;
    protected Cursor cursor;
    private HashMap<String, Integer> columnIndexes;

    /**
     * Asks the cursor for each name's index once and caches it; an unknown name throws from
     * getColumnIndexOrThrow.
     */
    private int getColumnIndex(String columnName) {
        if (this.columnIndexes == null) {
            this.columnIndexes = new HashMap<>(10, 2.0f);
        }
        Integer colIndexI = this.columnIndexes.get(columnName);
        if (colIndexI == null) {
            int colIndex = this.cursor.getColumnIndexOrThrow(columnName);
            this.columnIndexes.put(columnName, colIndex);
            return colIndex;
        }
        return colIndexI;
    }

    private void setCursor(Cursor cursor) {
        // Replacing one cursor with another only logs a warning and leaves the old cursor open;
        // clearing to null, as closeCursor does, is silent.
        if (this.cursor != null && cursor != null) {
            FlipLog.MAIN.error("DatabaseHandler with existing cursor will have cursor overwritten");
        }
        this.cursor = cursor;
    }

    protected abstract void execute();

    void closeCursor() {
        if (this.cursor != null) {
            this.cursor.close();
            this.setCursor(null);
        }
    }

    protected int deleteRows(String whereClause, String[] whereArgs) {
        return this.database.delete(this.table, whereClause, whereArgs);
    }

    protected boolean deleteRow(String whereClause, String[] whereArgs) {
        // Deleting zero rows or several rows is logged and reported as false; deleteRows returns
        // the raw count instead.
        if (this.database.delete(this.table, whereClause, whereArgs) != 1) {
            FlipLog.MAIN.error("FAILED TO DELETE ROW: table=%s, where=%s", this.table, whereClause);
            return false;
        }
        return true;
    }

    public byte[] getBlob(String columnName) {
        return !this.cursor.isNull(this.getColumnIndex(columnName)) ? this.cursor.getBlob(this.getColumnIndex(columnName)) : null;
    }

    public boolean getBoolean(String columnName) {
        // NULL reads as 0, so it counts as false; any value other than 1, such as 2, is also
        // false.
        return this.getInt(columnName) == 1;
    }

    public int getInt(String columnName) {
        return !this.cursor.isNull(this.getColumnIndex(columnName)) ? this.cursor.getInt(this.getColumnIndex(columnName)) : 0;
    }

    public String getString(String columnName) {
        return !this.cursor.isNull(this.getColumnIndex(columnName)) ? this.cursor.getString(this.getColumnIndex(columnName)) : null;
    }

    protected int insertRow(ContentValues values) {
        long rowId = this.database.insert(this.table, null, values);
        // A negative id means the insert failed; it is logged and still returned. Ids above
        // Integer.MAX_VALUE throw rather than wrap in the cast.
        if (rowId < 0L) {
            FlipLog.MAIN.error("FAILED TO INSERT ROW: table=%s, values=%s", this.table, values);
        }
        if (rowId > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(StringFormatter.format("row id too larger for int: %d", rowId));
        }
        return (int)rowId;
    }

    protected void rawQuery(String sql, String ... binds) {
        this.setCursor(this.database.rawQuery(sql, binds));
    }

    protected boolean hasTable(String name) {
        Cursor cursor = this.database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{name});
        boolean result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    protected boolean updateRows(ContentValues values, String selection, String[] selectionArgs) {
        // True only when exactly one row changed.
        return this.database.update(this.table, values, selection, selectionArgs) == 1;
    }

}
