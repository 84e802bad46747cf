package flipboard.service

/**
 * Class used for requests made for the UserSession
 */
class UserRequest(user: UserSession) : UserScoped(user)
