/*
 * Once a flip animation ends, detaches itself from the animator and, when the view has an adapter,
 * recycles distant pages between the adapter's startUpdate and finishUpdate calls while holding
 * the view's lock.
 */
package flipboard.flip

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator

/**
 * Listener for notifying FlipView about animation end and cleanup
 */
internal class FlipViewAnimatorListener(
    private val animator: ObjectAnimator,
    private val view: FlipView
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        // Removing itself first means a reused animator will not run this cleanup again on later
        // animations.
        animator.removeListener(this)
        val adapter = view.flipAdapter
        if (adapter != null) {
            synchronized(view) {
                adapter.startUpdate(view)
                view.recycleDistantPages()
                adapter.finishUpdate(view)
            }
        }
    }
}
