package flipboard.service

class UserTitlesUpdate @JvmOverloads constructor(user: UserSession, val titlesChanged: Boolean = false) : UserScoped(user)
