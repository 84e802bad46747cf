/*
 * Returns the same Fragment, given at construction, on every call.
 */
package flipboard.gui

import androidx.fragment.app.Fragment

class FragmentProvider(private val fragment: Fragment) : Function0<Fragment> {
    override fun invoke(): Fragment = fragment
}
