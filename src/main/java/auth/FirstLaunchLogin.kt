package auth

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import prompts.PromptManager

/**
 * Offers a user who finished the first launch without an account to create one, once, when they
 * open their first story. The prompt is queued on [PromptManager] and shows when the story screen is
 * in front.
 */
object FirstLaunchLogin {
    private const val PREF_PROMPTED = "first_launch_login_prompted"

    @JvmStatic
    fun maybePrompt(activity: FlipboardActivity) {
        val manager = FlipboardManager.instance
        if (!manager.currentUser.isAnonymous()) return
        val prefs = manager.preferences
        if (prefs.getBoolean(PREF_PROMPTED, false)) return
        prefs.edit().putBoolean(PREF_PROMPTED, true).apply()
        PromptManager.enqueue { shownOn ->
            shownOn.showAlertDialogSafely(
                MaterialAlertDialogBuilder(shownOn)
                    .setTitle(R.string.create_account_prompt_title)
                    .setMessage(R.string.first_launch_login_prompt_message)
                    .setPositiveButton(R.string.first_launch_login_prompt_action) { _, _ ->
                        AccountLoginActivity.launch(shownOn, "detail") {}
                    }
                    .setNegativeButton(R.string.not_now_button, null)
            )
        }
    }
}
