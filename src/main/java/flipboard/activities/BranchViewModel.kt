/*
 * Reports readiness by asking the provider whether the app was opened through it.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchProvider

class BranchViewModel(private val branchProvider: BranchProvider) : ViewModel() {

    fun isBranchReady(): Boolean = branchProvider.isOpenedViaBranch()
}
