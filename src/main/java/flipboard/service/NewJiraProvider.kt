/*
 * Factory that creates a fresh BugbotServiceProvider each time it is invoked.
 */
package flipboard.service

import flipboard.jira.BugbotServiceProvider

internal object NewJiraProvider : () -> BugbotServiceProvider {
    override fun invoke(): BugbotServiceProvider {
        return BugbotServiceProvider()
    }
}
