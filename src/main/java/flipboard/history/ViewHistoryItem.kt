package flipboard.history

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A row of the `view_history` table: an item the user read, when (seconds), the item itself as JSON,
 * and the title, publisher, domain and item type that the history search matches on.
 */
@Entity(tableName = "view_history", indices = [Index(value = ["item_type"], name = "type_index")])
data class ViewHistoryItem(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "time_viewed") val timeViewed: Long,
    @ColumnInfo(name = "valid_item") val validItem: String,
    @ColumnInfo(name = "title") val title: String?,
    @ColumnInfo(name = "publisher_name") val publisherName: String?,
    @ColumnInfo(name = "domain_name") val domainName: String?,
    @ColumnInfo(name = "item_type") val type: String,
)
