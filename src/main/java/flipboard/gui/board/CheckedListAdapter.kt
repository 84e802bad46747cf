/*
 * Multiple-choice list adapter that sets each row's checked state in the ListView from checkedMap
 * as the row is built, using the key at the same position in keys.
 */
package flipboard.gui.board

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import flipboard.activities.FlipboardActivity

class CheckedListAdapter(
    private val listView: ListView,
    private val checkedMap: Map<String, Boolean>,
    private val keys: Array<String>,
    activity: FlipboardActivity,
    items: Array<String>,
) : ArrayAdapter<String>(
    activity,
    android.R.layout.simple_list_item_multiple_choice,
    android.R.id.text1,
    items,
) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A key missing from checkedMap counts as unchecked, and keys must be at least as long as
        // items or the lookup throws.
        listView.setItemChecked(position, checkedMap[keys[position]] ?: false)
        return super.getView(position, convertView, parent)
    }
}
