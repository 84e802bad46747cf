/*
 * A generic ListView adapter over a fixed list. Every row uses a JsonExplorerItemViewHolder, and
 * subclasses fill it in through bindItem. Item ids are simply the positions.
 */
package flipboard.activities

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

internal abstract class ViewHolderAdapter<E>(private val listItems: List<E>) : BaseAdapter() {
	override fun getCount(): Int = listItems.size

	override fun getItem(position: Int): E = listItems[position]

	override fun getItemId(position: Int): Long = position.toLong()

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
		val holder: JsonExplorerItemViewHolder
		val view: View
		// A new row creates a holder and stores it in the view's tag. A recycled view gets its
		// holder back from the tag and has its image, title and subtitle cleared, so stale content
		// does not show when bindItem leaves a field unset.
		if (convertView == null) {
			holder = JsonExplorerItemViewHolder(parent)
			view = holder.rootView
			holder.rootView.tag = holder
		} else {
			holder = convertView.tag as JsonExplorerItemViewHolder
			view = holder.rootView
			holder.image.reset()
			holder.title.text = null
			holder.subtitle.text = null
		}
		val context = parent.context
		bindItem(context, holder, getItem(position))
		return view
	}

	protected abstract fun bindItem(context: Context, holder: JsonExplorerItemViewHolder, adapterItem: E)
}
