package prompts

import flipboard.activities.FlipboardActivity

/**
 * Prompts waiting to be shown: a prompt is queued where the need for it is found and shown by the
 * next screen that calls [showPending] while it is in front (DetailActivity does so when it resumes).
 */
object PromptManager {
    private val pending = ArrayDeque<(FlipboardActivity) -> Unit>()

    /** Queues [prompt] for the next screen that shows pending prompts. */
    @JvmStatic
    fun enqueue(prompt: (FlipboardActivity) -> Unit) {
        synchronized(pending) { pending.addLast(prompt) }
    }

    /** Shows the queued prompts on [activity] when it is in front; they stay queued otherwise. */
    @JvmStatic
    fun showPending(activity: FlipboardActivity) {
        while (activity.isActivityResumed && !activity.isFinishing) {
            val prompt = synchronized(pending) { pending.removeFirstOrNull() } ?: return
            prompt(activity)
        }
    }
}
