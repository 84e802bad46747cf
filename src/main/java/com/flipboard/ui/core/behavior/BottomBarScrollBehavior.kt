/*
 * CoordinatorLayout behavior for a bottom bar that slides out of view as content scrolls
 * vertically and keeps snackbars above it. It accepts only vertical nested scrolls and shifts the
 * bar by each pre-scroll's dy, within its resting position and its full height. When a snackbar is
 * the dependency, it is re-anchored to the bar's top.
 */
package com.flipboard.ui.core.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.snackbar.Snackbar

class BottomBarScrollBehavior<V : View>(
    context: Context,
    attrs: AttributeSet,
) : CoordinatorLayout.Behavior<V>(context, attrs) {

    override fun onDependentViewChanged(
        parent: CoordinatorLayout,
        child: V,
        dependency: View,
    ): Boolean {

        // Only snackbars that use CoordinatorLayout params are re-anchored; any other dependent
        // goes straight to the default handling.
        if (dependency is Snackbar.SnackbarLayout && dependency.layoutParams is CoordinatorLayout.LayoutParams) {
            val layoutParams = dependency.layoutParams as CoordinatorLayout.LayoutParams
            layoutParams.anchorId = child.id
            layoutParams.gravity = Gravity.TOP
            layoutParams.anchorGravity = Gravity.TOP
            dependency.layoutParams = layoutParams
        }

        return super.onDependentViewChanged(parent, child, dependency)
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int,
    ) = axes == ViewCompat.SCROLL_AXIS_VERTICAL

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int,
    ) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
        // Example: height 120, translationY 100, dy 40 gives 140, clamped to 120, so the bar is
        // fully hidden; dy -150 gives -50, clamped to 0. This override leaves consumed untouched,
        // so the scrolling view still receives the whole dy.
        child.translationY = (child.translationY + dy).coerceIn(0f, child.height.toFloat())
    }
}
