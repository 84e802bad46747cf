package app.customfeed

import androidx.recyclerview.widget.DiffUtil

data class WebdomainHistoryEntity(
    val domainSource: String,
    val hitCount: Long?,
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
