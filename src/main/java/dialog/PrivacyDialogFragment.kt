package dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import dialogs.BaseDialogFragment

/**
 * A dialog that hosts a privacy screen (a consent message or the privacy manager). It may offer a
 * close button, and tells its [DialogCallback] when it is cancelled or goes away.
 */
open class PrivacyDialogFragment : BaseDialogFragment() {
    private var callback: DialogCallback? = null
    private var closeEnabled = true

    fun setCallback(callback: DialogCallback?) {
        this.callback = callback
    }

    /** Whether the dialog shows a button that closes it. */
    fun setCloseEnabled(enabled: Boolean) {
        closeEnabled = enabled
    }

    /** The privacy screen to host; none by default. */
    protected open fun createContentView(inflater: LayoutInflater, container: ViewGroup?): View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val content = createContentView(inflater, container) ?: return null
        return FrameLayout(inflater.context).apply {
            addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            if (closeEnabled) {
                val close = ImageButton(inflater.context).apply {
                    setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    setOnClickListener { dismissAllowingStateLoss() }
                }
                addView(close, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callback?.onCancel(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        callback?.onDismiss(this)
    }
}
