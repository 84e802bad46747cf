/*
 * Stores viewed items in a Room database with one table, view_history, opened through a single
 * lazily built instance. Each open recreates an insert trigger that trims the table to the
 * configured maximum item count, keeping the newest rows by time_viewed. Upgrading from version 1
 * adds title, publisher, domain and type columns plus an index, and upgrading from version 2
 * refills publisher names. Both migrations backfill through updateAllItems, which re-parses each
 * row's stored item JSON and deletes any row it cannot parse or update.
 */
package flipboard.history

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import app.ads2.CrashlyticsLogger
import app.feed.FeedItem2
import history.search.ValidItemConverter
import history.search.ViewHistoryDao
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager

@Database(entities = [ViewHistoryItem::class], version = 3, exportSchema = false)
abstract class ViewHistoryDatabase : RoomDatabase() {
    abstract fun viewHistoryDao(): ViewHistoryDao

    companion object {
        /**
         * The JVM getter is renamed so the property does not clash with the getInstance function,
         * which is the public accessor.
         */
        @get:JvmName("lazyInstance")
        private val instance: ViewHistoryDatabase by lazy {
            // Built on first access from the application context, with the open callback and both
            // migrations registered before build.
            Room.databaseBuilder(FlipboardManager.instance.appContext, ViewHistoryDatabase::class.java, "view_history_database")
                    .addCallback(TRIGGER_RESET_CALLBACK)
                    .addMigrations(MIGRATION_1_2)
                    .addMigrations(MIGRATION_2_3)
                    .build()
        }
        fun getInstance() = instance

        /**
         * The limit is placed into the string when it is built, so the trigger holds a fixed
         * number; with a limit of 500, for example, the 501st insert deletes the row with the
         * oldest time_viewed.
         */
        private val TRIGGER_SQL = """
            CREATE TRIGGER IF NOT EXISTS trim_view_history_table AFTER INSERT ON view_history
            BEGIN
            DELETE FROM view_history WHERE id NOT IN (SELECT id FROM view_history ORDER BY time_viewed DESC LIMIT ${ConfigSettingStore.getConfig().historyMaxItemCount});
            END;
        """.trimIndent()

        /**
         * Reads every column of every row with no arguments, so bindTo has nothing to bind.
         */
        private val ALL_HISTORY_QUERY = object : SupportSQLiteQuery {
            private val sqlText = "SELECT * FROM view_history"
            override val sql get() = sqlText
            override val argCount get() = 0
            override fun bindTo(statement: SupportSQLiteProgram) {}
        }

        private val TRIGGER_RESET_CALLBACK = object : RoomDatabase.Callback() {
            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
                // Dropping first matters: with only CREATE IF NOT EXISTS, a trigger left by an
                // earlier open would keep its old limit.
                db.execSQL("DROP TRIGGER IF EXISTS trim_view_history_table")
                db.execSQL(TRIGGER_SQL)
            }
        }

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The schema changes run and commit in their own transaction before the backfill,
                // which opens another.
                database.beginTransaction()
                database.execSQL(
                        "ALTER TABLE view_history" +
                                " ADD COLUMN title TEXT DEFAULT(null)")
                database.execSQL(
                        "ALTER TABLE view_history" +
                                " ADD COLUMN publisher_name TEXT DEFAULT(null)")
                database.execSQL(
                        "ALTER TABLE view_history" +
                                " ADD COLUMN domain_name TEXT DEFAULT(null)")
                // SQLite needs a default to add a NOT NULL column to a table that already has
                // rows.
                database.execSQL(
                        "ALTER TABLE view_history" +
                                " ADD COLUMN item_type TEXT NOT NULL DEFAULT ''")
                database.execSQL(
                        "CREATE INDEX type_index" +
                                " ON view_history(item_type)")
                database.setTransactionSuccessful()
                database.endTransaction()
                // Existing rows get the new columns filled from their parsed item.
                updateAllItems(database) { values, feedItem ->
                    values.put("title", ViewHistoryHelper.title(feedItem))
                    values.put("publisher_name", ViewHistoryHelper.publisherName(feedItem))
                    values.put("domain_name", feedItem.slug)
                    values.put("item_type", feedItem.type)
                }
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Only publisher_name is recomputed; the other columns keep their values.
                updateAllItems(database) { values, feedItem ->
                    values.put("publisher_name", ViewHistoryHelper.publisherName(feedItem))
                }
            }
        }

        private fun updateAllItems(db: SupportSQLiteDatabase, update: (values: ContentValues, feedItem: FeedItem2<FeedItem>) -> Unit) {
            val values = ContentValues()
            // use closes the cursor even if the loop throws; the transaction starts once the query
            // is open.
            db.query(ALL_HISTORY_QUERY).use { cursor ->
                db.beginTransaction()
                val parser = ValidItemConverter()
                val idsToKeep = mutableListOf<String>()
                while (cursor.moveToNext()) {
                    try {
                        val id = cursor.getString(cursor.getColumnIndexOrThrow("id"))
                        val idWhere = arrayOf(id)
                        val itemJson = cursor.getString(cursor.getColumnIndex("valid_item"))
                        val feedItem = parser.fromJson(itemJson)
                        // Values are cleared for each row so that columns set for one row are not
                        // written to the next.
                        values.clear()
                        update(values, feedItem)
                        // With CONFLICT_IGNORE, a constraint conflict skips this row's update
                        // instead of failing.
                        db.update("view_history", SQLiteDatabase.CONFLICT_IGNORE, values, "id=?", idWhere)
                        // An id is kept only after its row has been parsed and updated without
                        // throwing.
                        idsToKeep.add(id)
                    } catch (ex: Exception) {
                        // A failing row is logged and skipped, which leaves its id out of
                        // idsToKeep.
                        CrashlyticsLogger.logException(ex)
                    }
                }

                // rows that could not be parsed and updated are removed
                if (idsToKeep.isNotEmpty()) {
                    // One placeholder per kept id: for three ids, "?,".repeat(2) plus "?" gives
                    // "?,?,?"; the non-empty check keeps the repeat count from going negative.
                    db.delete("view_history",
                            "id NOT IN (${"?,".repeat(idsToKeep.size - 1)}?)", idsToKeep.toTypedArray())
                } else {
                    // No row was kept, because every row failed or the table was empty, so the
                    // whole table is cleared.
                    db.execSQL("DELETE FROM view_history")
                }
                // The updates and deletions commit together.
                db.setTransactionSuccessful()
                db.endTransaction()
            }
        }
    }
}
