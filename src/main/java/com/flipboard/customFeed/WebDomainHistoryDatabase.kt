/*
 * Declares the Room database that holds web domain history entities at schema version 1. It
 * exposes one process-wide instance, built lazily from the application context the first time db
 * is read.
 */
package com.flipboard.customFeed

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.customfeed.HistoryDao
import app.customfeed.WebdomainHistoryEntity
import flipboard.service.FlipboardManager

@Database(
    entities = [
        WebdomainHistoryEntity::class
    ],
    version = 1,
    exportSchema = true
)
abstract class WebDomainHistoryDatabase : RoomDatabase() {

    /**
     * Access to the web domain history stored in this [WebDomainHistoryDatabase]
     */
    abstract fun getDomainHistoryDao(): HistoryDao

    companion object {
        /**
         * Wrapping the RoomDatabase instance into a Lazy.
         */
        private val databaseLazy = lazy {
            Room.databaseBuilder(
                FlipboardManager.instance.appContext,
                WebDomainHistoryDatabase::class.java,
                "web_domain_database"
            ).build()
        }

        val db: WebDomainHistoryDatabase
            get() = databaseLazy.value
    }
}
