/*
 * Base dialog fragment that shows Compose content from subclasses inside FLTheme, in a frameless
 * dialog. onCreate sets the style that onCreateDialog then reads through theme. The dialog can
 * ignore Back when a subclass asks, and onCreateView hosts the content in a ComposeView.
 */
package ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import app.ui.theme.FLTheme
import com.flipboard.ui.core.R

abstract class ComposeModalDialog : AppCompatDialogFragment() {

    /**
     * Subclasses override this with true to keep the dialog open on Back, while outside touches
     * still cancel it.
     */
    open val isBackDismissDisabled = false

    abstract val content: @Composable () -> Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run in onCreate, before onCreateDialog reads theme, or the dialog would not
        // get this style.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_DialogWhenLarge_NoActionBar)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : AppCompatDialog(requireContext(), theme) {
            override fun onBackPressed() {
                // The Back button only dismisses the dialog while back dismissal is not disabled
                if (!isBackDismissDisabled) {
                    super.onBackPressed()
                }
            }
        }.apply {
            setCanceledOnTouchOutside(true)
            // The window resizes for the soft keyboard instead of letting it cover the content.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            window?.attributes?.windowAnimations = R.style.ComposeModalDialogAnimation
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        setContent {
            // Wrapping in FLTheme gives each subclass composable the app theme without setting it
            // itself.
            FLTheme { content() }
        }
    }
}
