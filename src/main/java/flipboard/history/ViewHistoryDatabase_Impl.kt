/*
 * Builds the open helper for the single view_history table with its item_type index, and records
 * the identity hash. It also provides clearing and one lazily created DAO. The DAO's reads page by
 * time_viewed, newest first, and decode each row's JSON item, skipping rows that fail. Writes
 * replace any row with the same id.
 */
package flipboard.history

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.ads2.CrashlyticsLogger
import history.search.ValidItemConverter
import history.search.ViewHistoryDao
import java.util.concurrent.Callable

/**
 * Hand-written Room implementation of [ViewHistoryDatabase] (no annotation processor runs in this
 * build): creates the `view_history` table ([ViewHistoryItem], version 3) and hands out the DAO,
 * which stores each item as JSON and reads it back into a [ViewHistoryEntity].
 */
class ViewHistoryDatabase_Impl : ViewHistoryDatabase() {
    /**
     * Read outside the lock in viewHistoryDao, so it is volatile: a DAO published by one thread is
     * then seen by the others.
     */
    @Volatile
    private var viewHistoryDao: ViewHistoryDao? = null

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // Schema version 3, passed to RoomOpenHelper, which compares it with the version stored in
        // the file on open.
        val openCallback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(3) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `view_history` (`id` TEXT NOT NULL, `time_viewed` INTEGER NOT NULL, " +
                        "`valid_item` TEXT NOT NULL, `title` TEXT DEFAULT(null), `publisher_name` TEXT DEFAULT(null), " +
                        "`domain_name` TEXT DEFAULT(null), `item_type` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))"
                )
                // Same index name and column as the Index declared on ViewHistoryItem.
                db.execSQL("CREATE INDEX IF NOT EXISTS `type_index` ON `view_history` (`item_type`)")
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // Row 42 of room_master_table holds the identity hash. Keep this value in step
                // with IDENTITY_HASH, which is also handed to RoomOpenHelper below.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS `view_history`")
                // Runs after the table is gone, so callbacks see the emptied database.
                mCallbacks?.forEach { it.onDestructiveMigration(db) }
            }

            override fun onCreate(db: SupportSQLiteDatabase) {
                mCallbacks?.forEach { it.onCreate(db) }
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                // mDatabase must be set before the invalidation tracker is initialised on it.
                mDatabase = db
                internalInitInvalidationTracker(db)
                mCallbacks?.forEach { it.onOpen(db) }
            }

            override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult =
                RoomOpenHelper.ValidationResult(true, null)
        }, IDENTITY_HASH, IDENTITY_HASH)
        val sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(openCallback)
            .build()
        // With a null config.name, SQLiteOpenHelper-based helpers open an in-memory database.
        return config.sqliteOpenHelperFactory.create(sqliteConfig)
    }

    /**
     * Only view_history is tracked. The two empty maps mean there are no shadow tables and no
     * views.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, HashMap(), HashMap(), "view_history")

    override fun clearAllTables() {
        // Throws when called on the main thread, so callers must clear from a background thread.
        assertNotMainThread()
        val db = openHelper.writableDatabase
        try {
            beginTransaction()
            db.execSQL("DELETE FROM `view_history`")
            setTransactionSuccessful()
        } finally {
            endTransaction()
            // Checkpointing flushes the write-ahead log into the main file after the delete, even
            // when the transaction failed.
            db.query("PRAGMA wal_checkpoint(FULL)").close()
            // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer
            // transaction is still open.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM")
            }
        }
    }

    override fun viewHistoryDao(): ViewHistoryDao =
        viewHistoryDao ?: synchronized(this) {
            // The second null check inside the lock stops two threads that both saw null from
            // creating two DAOs.
            viewHistoryDao ?: ViewHistoryDao_Impl(this).also { viewHistoryDao = it }
        }

    /**
     * The view history queries, newest first. Paging asks for the items viewed after (newer than) or
     * before a time; a search matches the title, publisher or domain. Values are bound as parameters.
     */
    private class ViewHistoryDao_Impl(private val db: ViewHistoryDatabase) : ViewHistoryDao {
        /**
         * Turns a stored item into the valid_item JSON column and back.
         */
        private val converter = ValidItemConverter()

        override suspend fun getViewHistory(timeViewed: Long, isNewerThan: Boolean, limit: Int): List<ViewHistoryEntity> {
            // Only one of two fixed operators is spliced into the SQL. The time and limit stay
            // bound parameters. For example, isNewerThan = false, timeViewed = 1000, limit = 20
            // gives "time_viewed < ?" with [1000, 20]: the 20 newest items older than 1000.
            val comparison = if (isNewerThan) ">" else "<"
            return query(
                "SELECT * FROM view_history WHERE time_viewed $comparison ? ORDER BY time_viewed DESC LIMIT ?",
                arrayOf(timeViewed, limit)
            )
        }

        override suspend fun getViewHistoryBySearch(
            timeViewed: Long,
            isNewerThan: Boolean,
            searchString: String,
            limit: Int
        ): List<ViewHistoryEntity> {
            val comparison = if (isNewerThan) ">" else "<"
            // Wraps the text so that it matches anywhere in the field. For example, "news" becomes
            // "%news%". Any % or _ typed by the user also act as LIKE wildcards.
            val pattern = "%$searchString%"
            return query(
                "SELECT * FROM view_history WHERE time_viewed $comparison ? " +
                    "AND (title LIKE ? OR publisher_name LIKE ? OR domain_name LIKE ?) ORDER BY time_viewed DESC LIMIT ?",
                arrayOf(timeViewed, pattern, pattern, pattern, limit)
            )
        }

        override suspend fun insertViewHistory(historyEntity: ViewHistoryEntity): Long =
            CoroutinesRoom.execute(db, true, Callable {
                db.compileStatement(
                    "INSERT OR REPLACE INTO `view_history` (`id`,`time_viewed`,`valid_item`,`title`,`publisher_name`," +
                        "`domain_name`,`item_type`) VALUES (?,?,?,?,?,?,?)"
                ).use { statement ->
                    statement.bindString(1, historyEntity.id)
                    // The time is stored as seconds, so the times compared in the two queries must
                    // be seconds too.
                    statement.bindLong(2, historyEntity.timeViewedSeconds)
                    statement.bindString(3, converter.toJson(historyEntity.validItem))
                    // A null title, publisher or domain is bound as SQL NULL, so LIKE never
                    // matches that field.
                    bindNullable(statement, 4, historyEntity.title)
                    bindNullable(statement, 5, historyEntity.publisherName)
                    bindNullable(statement, 6, historyEntity.domainName)
                    statement.bindString(7, historyEntity.type)
                    // INSERT OR REPLACE swaps out any row with the same id. Reading an item again
                    // therefore moves it to its new time rather than adding a second entry.
                    db.beginTransaction()
                    try {
                        // Returns the new row's rowid. The transaction is ended in finally, so a
                        // failed insert rolls back.
                        val rowId = statement.executeInsert()
                        db.setTransactionSuccessful()
                        rowId
                    } finally {
                        db.endTransaction()
                    }
                }
            })

        /**
         * bindString does not accept null, so a null value is bound with bindNull instead.
         */
        private fun bindNullable(statement: androidx.sqlite.db.SupportSQLiteStatement, index: Int, value: String?) {
            if (value == null) statement.bindNull(index) else statement.bindString(index, value)
        }

        private suspend fun query(sql: String, args: Array<Any>): List<ViewHistoryEntity> =
            CoroutinesRoom.execute(db, false, CancellationSignal(), Callable {
                // use closes the cursor even if reading throws.
                db.query(SimpleSQLiteQuery(sql, args)).use { cursor -> read(cursor) }
            })

        /** Rows whose stored item can no longer be read are left out (and logged). */
        private fun read(cursor: Cursor): List<ViewHistoryEntity> {
            // Each column index is looked up by name once. A missing column throws
            // IllegalArgumentException before any row is read.
            val idIndex = cursor.getColumnIndexOrThrow("id")
            val timeIndex = cursor.getColumnIndexOrThrow("time_viewed")
            val itemIndex = cursor.getColumnIndexOrThrow("valid_item")
            val titleIndex = cursor.getColumnIndexOrThrow("title")
            val publisherIndex = cursor.getColumnIndexOrThrow("publisher_name")
            val domainIndex = cursor.getColumnIndexOrThrow("domain_name")
            val typeIndex = cursor.getColumnIndexOrThrow("item_type")
            val result = ArrayList<ViewHistoryEntity>(cursor.count)
            while (cursor.moveToNext()) {
                // A row whose JSON cannot be decoded is logged and skipped. The page can then hold
                // fewer rows than the requested limit.
                try {
                    result.add(
                        ViewHistoryEntity(
                            cursor.getString(idIndex),
                            cursor.getLong(timeIndex),
                            converter.fromJson(cursor.getString(itemIndex)),
                            if (cursor.isNull(titleIndex)) null else cursor.getString(titleIndex),
                            if (cursor.isNull(publisherIndex)) null else cursor.getString(publisherIndex),
                            if (cursor.isNull(domainIndex)) null else cursor.getString(domainIndex),
                            cursor.getString(typeIndex),
                        )
                    )
                } catch (e: Exception) {
                    CrashlyticsLogger.logException(e)
                }
            }
            return result
        }
    }

    private companion object {
        /**
         * Passed to RoomOpenHelper and written into room_master_table when the tables are created.
         */
        const val IDENTITY_HASH = "view_history_v3"
    }
}
