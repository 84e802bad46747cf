/*
 * Builds the two comment repositories by forwarding arguments to their constructors;
 * createActivityRepository must run first, since its result is a required argument of
 * createCommentController, which returns a CommentaryRepository.
 */
package commentary

import api.client.FlapService
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import logging.CrashLogger

/**
 * Creates comment-related repositories.
 */
object CommentRepositoryFactory {
    /**
     * Creates an ActivityRepository with FlipboardManager
     */
    fun createActivityRepository(
        flapService: FlapService,
        flipboardManager: FlipboardManager
    ): ActivityRepository {
        return ActivityRepository(flapService, flipboardManager)
    }
    
    /**
     * Creates a CommentaryRepository with the given dependencies
     */
    fun createCommentController(
        flapService: FlapService,
        activityRepository: ActivityRepository,
        getMutedAuthorsFunction: () -> List<String>,
        getCommonItemUsageEvent: (UsageEvent.EventCategory, UsageEvent.EventAction, String?, String) -> UsageEvent,
        crashLogger: CrashLogger
    ): CommentaryRepository {
        // The muted-authors and usage-event functions are passed on uncalled, so they run only if
        // and when the repository calls them.
        return CommentaryRepository(
            flapService,
            activityRepository,
            getMutedAuthorsFunction,
            getCommonItemUsageEvent,
            crashLogger
        )
    }
}
