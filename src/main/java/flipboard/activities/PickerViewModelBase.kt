package flipboard.activities

import androidx.lifecycle.ViewModel

/** State shared by the picker view models. */
open class PickerViewModelBase : ViewModel() {
    var pageStates: Map<Int, FlipboardActivity.ActivityResultListener>? = null
    var isLoaded = false
    var isSaving = false
    var ready = false

    /** A touch state saved while sliding is put back when the touch ends. */
    fun shouldRestoreTouchState(): Boolean = isSaving && ready
}
