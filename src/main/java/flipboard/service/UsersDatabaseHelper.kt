/*
 * Opens the users-v6.db SQLite database at the given version and manages its schema. A fresh
 * install creates the magazines, accounts, sections and userstate tables, and an existing file is
 * migrated by onUpgrade from its stored version. SQLiteOpenHelper runs both callbacks inside a
 * transaction, so an uncaught exception rolls the change back and the stored version stays as it
 * was.
 */
package flipboard.service

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import app.ads2.logException
import flipboard.util.FlipLog

class UsersDatabaseHelper internal constructor(
    version: Int,
    private val magazinesTable: String,
    context: Context
) : SQLiteOpenHelper(context, "users-v6.db", null, version) {

    override fun onCreate(db: SQLiteDatabase) {
        // The magazines table string is passed in and used verbatim after CREATE TABLE, so it must
        // hold both the table name and its column list.
        db.execSQL("CREATE TABLE $magazinesTable")
        // Rows in accounts, sections and userstate are tied to a user by the uid column.
        db.execSQL("CREATE TABLE accounts(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData BLOB, descriptor BLOB)")
        db.execSQL("CREATE TABLE sections(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, sectionId TEXT, remoteId TEXT, title TEXT, image TEXT, private BOOL, unreadRemoteId TEXT, items BLOB, tocItem BLOB, pos INTEGER DEFAULT 0, metaData BLOB, descriptor BLOB)")
        db.execSQL("CREATE TABLE userstate(id INTEGER PRIMARY KEY, uid TEXT, state BLOB, syncNeeded INTEGER DEFAULT 0, lastRefresh INTEGER DEFAULT 0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only oldVersion is inspected and newVersion is ignored. Kotlin's when never falls
        // through, so each branch holds every step needed to reach the current schema from that
        // version, and a step for a new version has to be added to every earlier branch as well.
        // Versions below 4 or above 9 get no changes.
        when (oldVersion) {
            4 -> {
                // From 4, both tables gain metaData and then descriptor columns; ALTER TABLE
                // errors here are not caught and abort the upgrade.
                db.execSQL("ALTER TABLE sections ADD COLUMN metaData BLOB")
                db.execSQL("ALTER TABLE accounts ADD COLUMN metaData BLOB")
                if (FlipLog.MAIN.isEnabled) {
                    Log.i(FlipLog.tag, "Added metaData BLOBs to accounts and sections")
                }
                db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                if (FlipLog.MAIN.isEnabled) {
                    Log.i(FlipLog.tag, "Added descriptor to sections")
                }
                db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                if (FlipLog.MAIN.isEnabled) {
                    Log.i(FlipLog.tag, "Added descriptor to accounts")
                }
                // Creating the magazines table is the only step whose failure is logged and
                // skipped, and IF NOT EXISTS makes it a no-op when the table is already there.
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS $magazinesTable")
                    if (FlipLog.MAIN.isEnabled) {
                        Log.i(FlipLog.tag, "Added magazines table")
                    }
                } catch (e: SQLException) {
                    logException(e)
                }
                // Every branch ends by dropping boards, and IF EXISTS keeps this from failing when
                // the table is already gone.
                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            5 -> {
                // From 5, only the descriptor columns are added, and the metaData columns are
                // taken as already present.
                db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                if (FlipLog.MAIN.isEnabled) {
                    Log.i(FlipLog.tag, "Added descriptor to sections")
                }
                db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                if (FlipLog.MAIN.isEnabled) {
                    Log.i(FlipLog.tag, "Added descriptor to accounts")
                }
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS $magazinesTable")
                    if (FlipLog.MAIN.isEnabled) {
                        Log.i(FlipLog.tag, "Added magazines table")
                    }
                } catch (e: SQLException) {
                    logException(e)
                }
                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            6 -> {
                // From 6, only accounts still gains a descriptor column.
                db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                if (FlipLog.MAIN.isEnabled) {
                    Log.i(FlipLog.tag, "Added descriptor to accounts")
                }
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS $magazinesTable")
                    if (FlipLog.MAIN.isEnabled) {
                        Log.i(FlipLog.tag, "Added magazines table")
                    }
                } catch (e: SQLException) {
                    logException(e)
                }
                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            7 -> {
                try {
                    // From 7, only the magazines table and the boards drop remain.
                    db.execSQL("CREATE TABLE IF NOT EXISTS $magazinesTable")
                    if (FlipLog.MAIN.isEnabled) {
                        Log.i(FlipLog.tag, "Added magazines table")
                    }
                } catch (e: SQLException) {
                    logException(e)
                }
                db.execSQL("DROP TABLE IF EXISTS boards")
            }
            // From 8 or 9, dropping boards is the only change.
            8, 9 -> db.execSQL("DROP TABLE IF EXISTS boards")
            else -> {
            }
        }
    }
}
