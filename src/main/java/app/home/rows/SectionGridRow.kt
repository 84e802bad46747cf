package app.home.rows

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.util.ImageLoader

/**
 * Shows up to three section tiles from a SectionGridRowItem. The tiles, images and titles lists
 * each use separate ids, and their order must match so that index i names one slot. Click
 * listeners are set once in init and read sectionLinks at click time, and getOrNull ignores empty
 * slots.
 */
internal class SectionGridRow(parent: ViewGroup, eventHandler: TvHomeView.Listener) : RowViewHolder(
	LayoutInflater.from(parent.context).inflate(R.layout.flipboard_tv_home_section_grid_row, parent, false)
) {

	private lateinit var sectionLinks: List<ValidSectionLink>
	private val tiles = listOf<View>(
		itemView.findViewById<View>(R.id.flipboard_tv_home_section_grid_row_tile_1),
		itemView.findViewById<View>(R.id.flipboard_tv_home_section_grid_row_tile_2),
		itemView.findViewById<View>(R.id.flipboard_tv_home_section_grid_row_tile_3)
	)
	private val images = listOf<FLMediaView>(
		itemView.findViewById<FLMediaView>(R.id.flipboard_tv_home_section_grid_row_image_1),
		itemView.findViewById<FLMediaView>(R.id.flipboard_tv_home_section_grid_row_image_2),
		itemView.findViewById<FLMediaView>(R.id.flipboard_tv_home_section_grid_row_image_3)
	)
	private val titles = listOf<TextView>(
		itemView.findViewById<TextView>(R.id.flipboard_tv_home_section_grid_row_title_1),
		itemView.findViewById<TextView>(R.id.flipboard_tv_home_section_grid_row_title_2),
		itemView.findViewById<TextView>(R.id.flipboard_tv_home_section_grid_row_title_3)
	)

	init {
		tiles.forEachIndexed { i, tile ->
			tile.setOnClickListener { sectionLinks.getOrNull(i)?.let { eventHandler.onSectionLinkClick(it) } }
		}
	}

	override fun bind(item: RowItem) {
		sectionLinks = (item as SectionGridRowItem).sectionLinks

		// Each slot is reset on every bind because the holder is recycled. With 1 link, tile 0
		// shows and tiles 1 and 2 become gone, which frees their space so the remaining tiles can
		// take it. Links past the third are never shown.
		repeat(3) { i ->
			val sectionLink = sectionLinks.getOrNull(i)

			if (sectionLink != null) {
				tiles[i].isVisible = true
				ImageLoader.newBuilder(itemView.context)
					.loadValidImage(sectionLink.image)
					.into(images[i])
				titles[i].text = sectionLink.title
			} else tiles[i].isGone = true
		}
	}

	companion object
}
