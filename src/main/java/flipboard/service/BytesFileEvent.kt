/*
 * Subclass of ByteContentFile that passes its bytes and refetch flag straight through.
 */
package flipboard.service

class BytesFileEvent(fileBytes: ByteArray?, shouldScheduleRefetch: Boolean) : ByteContentFile(fileBytes, shouldScheduleRefetch)
