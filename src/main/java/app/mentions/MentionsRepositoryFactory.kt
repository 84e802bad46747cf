/*
 * Builds a MentionsRepository around the given FlapService, with no other setup.
 */
package app.mentions

import api.client.FlapService

object MentionsRepositoryFactory {
    fun createRepository(flapService: FlapService) = MentionsRepository(flapService)
}
