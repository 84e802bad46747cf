package flipboard.gui

import androidx.fragment.app.y0_2
import androidx.lifecycle.ViewModelStore

class ViewModelStoreLookup(private val viewModelByFragmentDelegate: Lazy<*>) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = y0_2.a(viewModelByFragmentDelegate).viewModelStore
}
