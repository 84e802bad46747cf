/*
 * Maps each search text to an observable list of matching tracker users, where whitespace-only
 * text counts as blank.
 */
package flipboard.jira

import flipboard.jira.model.User
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
object UserSearchMapper : Function<CharSequence, ObservableSource<out List<User>>> {

    // Blank queries yield no users; failed searches fall back to an empty list
    override fun apply(text: CharSequence): ObservableSource<out List<User>> {
        return if (text.isBlank()) {
            Observable.just(emptyList<User>())
        } else {
            // Since an error becomes an empty list and then completion, a failed search never ends
            // an outer stream that flat-maps over these results.
            FlipboardManager.instance.jiraClient.service.searchUsers(text.toString())
                    .onErrorReturn { emptyList<User>() }
        }
    }
}
