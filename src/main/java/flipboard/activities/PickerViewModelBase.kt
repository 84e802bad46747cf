package flipboard.activities

import androidx.lifecycle.ViewModel

/** State shared by the picker view models. */
open class PickerViewModelBase : ViewModel() {
    var pageStates: Map<Int, FlipboardActivity.ActivityResultListener>? = null
    var loaded = false
    var saving = false
    var ready = false
}
