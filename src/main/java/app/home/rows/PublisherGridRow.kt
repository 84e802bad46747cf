package app.home.rows

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.util.ImageLoader

/**
 * Shows up to four publisher tiles from a PublisherGridRowItem. Click listeners are attached once
 * in init and look up sectionLinks at click time, so they follow the latest bind. getOrNull
 * ignores clicks on empty slots.
 */
internal class PublisherGridRow(parent: ViewGroup, eventHandler: TvHomeView.Listener) : RowViewHolder(
	LayoutInflater.from(parent.context).inflate(R.layout.flipboard_tv_home_publisher_grid_row, parent, false)
) {

	private lateinit var sectionLinks: List<ValidSectionLink>

	private val tiles = listOf<View>(
		itemView.findViewById<View>(R.id.flipboard_tv_home_publisher_grid_row_tile_1),
		itemView.findViewById<View>(R.id.flipboard_tv_home_publisher_grid_row_tile_2),
		itemView.findViewById<View>(R.id.flipboard_tv_home_publisher_grid_row_tile_3),
		itemView.findViewById<View>(R.id.flipboard_tv_home_publisher_grid_row_tile_4)
	)
	/**
	 * Images and titles are found inside each tile with shared ids, so index i in tiles, images
	 * and titles always refers to the same slot.
	 */
	private val images = tiles.map {
		it.findViewById<ImageView>(R.id.flipboard_tv_home_publisher_grid_tile_image)
	}
	private val titles = tiles.map {
		it.findViewById<TextView>(R.id.flipboard_tv_home_publisher_grid_tile_title)
	}

	init {
		tiles.forEachIndexed { i, tile ->
			tile.setOnClickListener { sectionLinks.getOrNull(i)?.let { eventHandler.onSectionLinkClick(it) } }
		}
	}

	override fun bind(item: RowItem) {
		sectionLinks = (item as PublisherGridRowItem).sectionLinks

		// Each slot is set every time because holders are recycled. With 2 links, tiles 0 and 1
		// are shown, while tiles 2 and 3 turn invisible but keep their space, so the grid keeps
		// four columns. Links past the fourth are never shown.
		repeat(4) { i ->
			val sectionLink = sectionLinks.getOrNull(i)

			if (sectionLink != null) {
				tiles[i].isVisible = true
				ImageLoader.newBuilder(itemView.context)
					.loadValidImage(sectionLink.image)
					.intoImageView(images[i])
				titles[i].text = sectionLink.title
			} else {
				tiles[i].isInvisible = true
			}
		}
	}

	companion object
}
