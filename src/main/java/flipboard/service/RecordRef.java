/*
 * Names the table and numeric row id that identify a stored record.
 */
package flipboard.service;

public interface RecordRef {
    public String getTable();

    public int getId2();
}
