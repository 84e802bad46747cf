package lifecycle

/** Lifecycle steps of a fragment, as BaseFragment.lifecycleObservable() emits them. */
enum class FragmentLifecycleEvent {
    ATTACH,
    CREATE,
    CREATE_VIEW,
    START,
    STOP,
    DESTROY_VIEW,
    DESTROY,
    DETACH,
}
