package lifecycle

/** Lifecycle steps of an activity, as FlipboardActivity.lifecycleObservable() emits them. */
enum class LifecycleEvent {
    CREATE,
    START,
    RESUME,
    PAUSE,
    STOP,
    DESTROY,
}
