/*
 * Room opens the database through createOpenHelper, whose delegate creates the single history
 * table on first creation and records the identity hash. The invalidation tracker watches that
 * table. The DAO is created lazily, once per database instance, and runs each query or insert
 * through CoroutinesRoom on Room's executors. clearAllTables empties the table outside the
 * coroutine path and must not be called on the main thread.
 */
package com.flipboard.customFeed

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.customfeed.HistoryDao
import app.customfeed.WebdomainHistoryEntity
import java.util.concurrent.Callable

/**
 * Hand-written Room implementation of [WebDomainHistoryDatabase] (no annotation processor runs in
 * this build): creates the `webdomain_history` table and hands out [HistoryDao_Impl].
 */
class WebDomainHistoryDatabase_Impl : WebDomainHistoryDatabase() {
    /**
     * Volatile so the unlocked read in getDomainHistoryDao sees a DAO that another thread has
     * fully published.
     */
    @Volatile
    private var historyDao: HistoryDao? = null

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // Schema version 1. The identity hash is passed as both the current hash and the legacy
        // hash that RoomOpenHelper checks when it opens the file.
        val openCallback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(1) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                // source_domain is the primary key, so there is at most one row per domain.
                // hit_count is the only nullable column.
                db.execSQL("CREATE TABLE IF NOT EXISTS `webdomain_history` (`source_domain` TEXT NOT NULL, `hit_count` INTEGER, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`source_domain`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS `webdomain_history`")
                // Registered callbacks hear about a destructive migration only after the table has
                // been dropped.
                mCallbacks?.forEach { it.onDestructiveMigration(db) }
            }

            override fun onCreate(db: SupportSQLiteDatabase) {
                mCallbacks?.forEach { it.onCreate(db) }
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                // mDatabase is set before the invalidation tracker is initialised and before
                // callbacks run, so both can already use the open database.
                mDatabase = db
                internalInitInvalidationTracker(db)
                mCallbacks?.forEach { it.onOpen(db) }
            }

            // Reports the schema as valid without reading the tables.
            override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult =
                RoomOpenHelper.ValidationResult(true, null)
        }, IDENTITY_HASH, IDENTITY_HASH)
        val sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(openCallback)
            .build()
        return config.sqliteOpenHelperFactory.create(sqliteConfig)
    }

    /**
     * No shadow tables or views, so only changes to webdomain_history notify observers.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, HashMap(), HashMap(), "webdomain_history")

    /**
     * The delete runs inside a transaction. In finally, the WAL is checkpointed so the freed pages
     * reach the main file, and VACUUM runs only outside any transaction, because SQLite refuses
     * VACUUM inside one.
     */
    override fun clearAllTables() {
        assertNotMainThread()
        val db = openHelper.writableDatabase
        try {
            beginTransaction()
            db.execSQL("DELETE FROM `webdomain_history`")
            setTransactionSuccessful()
        } finally {
            endTransaction()
            db.query("PRAGMA wal_checkpoint(FULL)").close()
            if (!db.inTransaction()) {
                db.execSQL("VACUUM")
            }
        }
    }

    override fun getDomainHistoryDao(): HistoryDao =
        historyDao ?: synchronized(this) {
            // Checked again under the lock so two threads that both saw null still create only one
            // DAO.
            historyDao ?: HistoryDao_Impl(this).also { historyDao = it }
        }

    /** The queries of [HistoryDao] on the `webdomain_history` table; values are bound as parameters. */
    private class HistoryDao_Impl(private val db: WebDomainHistoryDatabase) : HistoryDao {
        /**
         * Returns the newest rows first: with limit 5 at most five rows come back. In SQLite a
         * negative LIMIT means no upper bound.
         */
        override suspend fun findLatest(limit: Int): List<WebdomainHistoryEntity> =
            query("SELECT * FROM webdomain_history ORDER BY timestamp DESC LIMIT ?", arrayOf(limit))

        /**
         * Because source_domain is the primary key, the list holds zero or one row.
         */
        override suspend fun findBySourceDomain(sourceDomain: String): List<WebdomainHistoryEntity> =
            query("SELECT * FROM webdomain_history WHERE source_domain=?", arrayOf(sourceDomain))

        /**
         * INSERT OR REPLACE turns an insert for an existing domain into a replacement of that row.
         * The returned value is the rowid from executeInsert.
         */
        override suspend fun insert(historyEntity: WebdomainHistoryEntity): Long =
            CoroutinesRoom.execute(db, true, Callable {
                val statement = db.compileStatement(
                    "INSERT OR REPLACE INTO `webdomain_history` (`source_domain`,`hit_count`,`timestamp`) VALUES (?,?,?)"
                )
                statement.bindString(1, historyEntity.domainSource)
                val hitCount = historyEntity.hitCount
                // A null hit count is bound as SQL NULL, which keeps the nullable column null
                // rather than 0.
                if (hitCount == null) statement.bindNull(2) else statement.bindLong(2, hitCount)
                statement.bindLong(3, historyEntity.timestamp)
                db.beginTransaction()
                try {
                    val rowId = statement.executeInsert()
                    db.setTransactionSuccessful()
                    rowId
                } finally {
                    // The statement is closed after the transaction ends, on both the success and
                    // the exception path.
                    db.endTransaction()
                    statement.close()
                }
            })

        /**
         * Runs as a read that is not a transaction. The CancellationSignal lets coroutine
         * cancellation interrupt the running query, and use closes the cursor even if read throws.
         */
        private suspend fun query(sql: String, args: Array<Any>): List<WebdomainHistoryEntity> =
            CoroutinesRoom.execute(db, false, CancellationSignal(), Callable {
                db.query(SimpleSQLiteQuery(sql, args)).use { cursor -> read(cursor) }
            })

        private fun read(cursor: Cursor): List<WebdomainHistoryEntity> {
            // Columns are looked up by name, so the order of SELECT * doesn't matter. A missing
            // column throws IllegalArgumentException.
            val domainIndex = cursor.getColumnIndexOrThrow("source_domain")
            val hitCountIndex = cursor.getColumnIndexOrThrow("hit_count")
            val timestampIndex = cursor.getColumnIndexOrThrow("timestamp")
            val result = ArrayList<WebdomainHistoryEntity>(cursor.count)
            while (cursor.moveToNext()) {
                result.add(
                    WebdomainHistoryEntity(
                        cursor.getString(domainIndex),
                        if (cursor.isNull(hitCountIndex)) null else cursor.getLong(hitCountIndex),
                        cursor.getLong(timestampIndex),
                    )
                )
            }
            return result
        }
    }

    private companion object {
        /**
         * Written into room_master_table on creation and given to RoomOpenHelper as both hashes.
         * Changing it makes existing files fail the identity check.
         */
        const val IDENTITY_HASH = "webdomain_history_v1"
    }
}
