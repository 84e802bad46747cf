package app

/** A section's remote id without the "auth/" prefix that marks sections read through a login. */
fun getAuthStrippedRemoteId(remoteId: String): String = remoteId.removePrefix("auth/")
