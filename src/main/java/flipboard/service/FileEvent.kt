package flipboard.service

sealed class FileEvent(private val shouldScheduleRefetch: Boolean)
