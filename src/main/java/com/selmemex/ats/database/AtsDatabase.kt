package com.selmemex.ats.database

import androidx.room.RoomDatabase
import app.database.dao.BloomFilterDao
import app.database.dao.EnvelopeDao
import app.database.dao.IdentifierDao

/**
 * The ATS SDK's database: stored envelopes, deal bloom filters, identifiers and the deals they
 * matched. Its Room implementation is [AtsDatabase_Impl] (written by hand, as are the DAOs).
 */
abstract class AtsDatabase : RoomDatabase() {
    abstract fun envelopeDao(): EnvelopeDao

    abstract fun bloomFilterDao(): BloomFilterDao

    abstract fun identifierDao(): IdentifierDao

    companion object {
        const val DATABASE_NAME = "selmemex_ats.db"
        const val VERSION = 1
    }
}
