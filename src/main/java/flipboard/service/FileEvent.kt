/*
 * Sealed base for file events, recording whether a refetch should be scheduled.
 */
package flipboard.service

sealed class FileEvent(val shouldScheduleRefetch: Boolean)
