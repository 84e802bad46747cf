package flipboard.service

/** The user started or stopped following a section (posted on UserSession.followingBus). */
typealias FollowingChangedEvent = SectionRequest
