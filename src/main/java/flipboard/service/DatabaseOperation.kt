package flipboard.service

/** A database task run by FlipboardManager.queryTable against one table. */
abstract class DatabaseOperation : DatabaseHandler() {
    fun delete(whereClause: String, whereArgs: Array<String>): Int = deleteRows(whereClause, whereArgs)
}
