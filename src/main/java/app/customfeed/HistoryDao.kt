/*
 * Room data access for the webdomain_history table: reads the newest rows by timestamp up to a
 * limit, reads rows for one source domain, and inserts rows.
 */
package app.customfeed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HistoryDao {

    @Query("SELECT * FROM webdomain_history ORDER BY timestamp DESC LIMIT :limit")
    suspend fun findLatest(limit: Int): List<WebdomainHistoryEntity>

    @Query("SELECT * FROM webdomain_history WHERE source_domain=:sourceDomain")
    suspend fun findBySourceDomain(sourceDomain: String): List<WebdomainHistoryEntity>

    /**
     * A clashing key overwrites the existing row instead of failing; the Long is the row id Room
     * returns.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(historyEntity: WebdomainHistoryEntity): Long

}
