package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * Clears the progress bar once it has finished animating to full.
 */
class ProgressResetListener internal constructor(private val detailActivity: DetailActivity) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animator: Animator) {
        if (detailActivity.progressBar.getProgress() == 100) {
            detailActivity.progressBar.setProgress(0)
        }
    }
}
