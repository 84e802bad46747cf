package flipboard.jira

import flipboard.jira.model.User
import flipboard.service.FlipboardManager
import oo.l_2
import oo.o_2
import ro.f_2

object UserSearchMapper : f_2<CharSequence, o_2<out List<User>>> {

    // Blank queries yield no users; failed searches fall back to an empty list
    override fun apply(text: CharSequence): o_2<out List<User>> {
        return if (text.isBlank()) {
            l_2.d0(emptyList<User>())
        } else {
            FlipboardManager.instance.jiraClient.service.searchUsers(text.toString())
                    .k0 { emptyList<User>() }
        }
    }
}
