/*
 * Adds a domain to the webdomain repository from an activity, fetching the repository through a
 * Hilt entry point inside a coroutine bound to the activity's lifecycle.
 */
package app.customfeed

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.flipboard.customFeed.WebdomainRepository
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.launch

class WebdomainHelper {

    interface CustomFeedStoreHolder {
        fun getStore(): WebdomainRepository
    }

    companion object {
        fun addEvent(activity: AppCompatActivity, domain: String?) {
            // A null domain is dropped without launching anything.
            if (domain != null) {
                // The coroutine is cancelled when the activity is destroyed.
                activity.lifecycleScope.launch {
                    val store = EntryPointAccessors.fromApplication(activity.applicationContext, CustomFeedStoreHolder::class.java).getStore()

                    store.addDomain(domain)
                }
            }
        }
    }

}
