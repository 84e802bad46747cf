/*
 * When the privacy edit errors, marks it failed and inverts the button's checked state to undo the
 * user's toggle. The inversion only lands on the earlier state if the button hasn't changed since
 * the tap. It then shows the edit error toast.
 */
package ads

import android.widget.CompoundButton
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import kotlin.jvm.internal.Ref
import io.reactivex.rxjava3.functions.Consumer
import app.util2.AndroidUtils

class PrivacyEditErrorHandler(private val editFailed: Ref.BooleanRef, private val button: CompoundButton,
                              private val activity: FlipboardActivity) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        editFailed.element = true
        button.isChecked = !button.isChecked
        AndroidUtils.showShortToastRes(activity, R.string.edit_magazine_error_message)
    }

}
