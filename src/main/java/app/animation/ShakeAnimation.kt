package app.animation

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View

/**
 * A short sideways shake of [view], as a hint that its content was refused. The animation is
 * returned unstarted, so the caller starts it and can cancel it.
 */
fun startCancelableShakeAnimation(view: View): Animator {
    val distance = 12f * view.resources.displayMetrics.density
    return ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, distance, -distance, distance, -distance, distance / 2, -distance / 2, 0f)
        .setDuration(400L)
}
