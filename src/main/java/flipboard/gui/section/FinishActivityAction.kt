/*
 * A no-argument callback that finishes the activity it was given.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity

internal class FinishActivityAction(private val activity: FlipboardActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
