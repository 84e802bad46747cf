package flipboard.service

/** A static file's content as it was loaded (null when no copy could be read). */
open class ByteContentFile(val fileBytes: ByteArray?, shouldScheduleRefetch: Boolean) : FileEvent(shouldScheduleRefetch)

/** A freshly downloaded file: nothing to fetch again soon. */
class NoRefetchByteFile(fileBytes: ByteArray?) : ByteContentFile(fileBytes, false)
