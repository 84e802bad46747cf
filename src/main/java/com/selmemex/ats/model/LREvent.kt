package com.selmemex.ats.model

/** Events the ATS SDK reports while it loads, syncs and resets. */
enum class LREvent {
    LOADING,
    READY,
    DISABLED,
    RESET,
    SHOULD_SYNCHRONIZE,
    SYNC_FULL,
    SYNC_PARTIAL,
    SYNC_ERROR
}
