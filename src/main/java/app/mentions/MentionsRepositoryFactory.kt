package app.mentions

import db.FlapService

object MentionsRepositoryFactory {
    fun createRepository(flapService: FlapService) = MentionsRepository(flapService)
}
