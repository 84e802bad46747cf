package flipboard.service

/**
 * Thrown when the user's state refuses a change, e.g. adding a favorite once the home carousel is
 * full.
 */
class UserStateException(message: String?) : IllegalStateException(message)
