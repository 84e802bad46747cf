/*
 * Defines what a Compose screen supplies to ComposeBridgeActivity: its content, an optional
 * fullscreen mode, an optional lifecycle observer, and the transitions used when the activity
 * opens and closes.
 */
package com.flipboard.composeBridge

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.lifecycle.LifecycleObserver
import flipboard.core.R

/**
 * Building blocks for integrating compose-based features into the existing [Activity] based UI.
 */
interface Presenter {
    /**
     * By default, tablets fade in and phones slide up from the bottom, while the previous screen
     * stays in place.
     */
    fun applyEnterAnimation(activity: Activity, isTablet: Boolean) {
        activity.overridePendingTransition(
            if (isTablet) R.anim.fade_in else R.anim.slide_in_from_bottom,
            R.anim.stay,
        )
    }

    fun applyExitAnimation(activity: Activity, isTablet: Boolean) {
        activity.overridePendingTransition(
            R.anim.stay,
            if (isTablet) R.anim.fade_out else R.anim.slide_out_to_bottom
        )
    }

    @Composable
    fun Content()

    val isFullscreen: Boolean get() = false

    val lifecycleObserver: LifecycleObserver?
}
