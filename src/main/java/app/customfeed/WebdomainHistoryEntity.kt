/*
 * Defines a Room row of the webdomain_history table, keyed by source domain, with a nullable hit
 * count and a timestamp column.
 */
package app.customfeed

import androidx.recyclerview.widget.DiffUtil
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The timestamp default is taken when the object is built, so a new object without one gets the
 * current epoch milliseconds, while Room passes the stored value when reading rows back.
 */
@Entity(tableName = "webdomain_history")
data class WebdomainHistoryEntity(
    @PrimaryKey @ColumnInfo(name = "source_domain") val domainSource: String,
    @ColumnInfo(name = "hit_count") val hitCount: Long?,
    @ColumnInfo(name = "timestamp") val timestamp: Long = System.currentTimeMillis(),
) {
    companion object {
        private val DiffCallback = object : DiffUtil.ItemCallback<WebdomainHistoryEntity>() {
            override fun areItemsTheSame(oldItem: WebdomainHistoryEntity, newItem: WebdomainHistoryEntity): Boolean {
                return oldItem === newItem
            }

            override fun areContentsTheSame(oldItem: WebdomainHistoryEntity, newItem: WebdomainHistoryEntity): Boolean {
                return oldItem == newItem
            }
        }
    }
}
