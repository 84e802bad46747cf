package toolbox

/** A one-time callback told the session's status once it settles (for example when a sync ends). */
fun interface SessionCallback<T, M, O> : Observer<T, M, O>
