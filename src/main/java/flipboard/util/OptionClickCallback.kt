/*
 * Sends a clicked dialog list option to the listener at the same index, with the fragment's
 * Dialog; which must be a valid index into listeners.
 */
package flipboard.util

import android.content.DialogInterface
import androidx.fragment.app.DialogFragment
import dialog.DialogCallback

class OptionClickCallback(
    private val listeners: ArrayList<DialogInterface.OnClickListener>
) : DialogCallback() {

    override fun onItemClick(dialog: DialogFragment, which: Int) {
        listeners[which].onClick(dialog.dialog, which)
    }

}
