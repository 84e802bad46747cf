/*
 * A DefaultLifecycleObserver that overrides nothing, so every lifecycle callback is a no-op.
 */
package app.customfeed

import androidx.lifecycle.DefaultLifecycleObserver

class LifecycleObserverAdapter internal constructor() : DefaultLifecycleObserver
