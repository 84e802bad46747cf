/*
 * Activity whose presenter choice ignores the launching intent and always returns ItemFlip.
 */
package com.flipboard.flip

import android.content.Intent
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.PresenterType

class ItemFlipActivity: ComposeBridgeActivity() {
    override fun resolvePresenterType(intent: Intent): PresenterType {
        return PresenterType.ItemFlip
    }
}
