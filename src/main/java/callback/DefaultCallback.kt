package callback

import ats.helper.LRAtsException

/** Told whether an ATS SDK call succeeded, or why not. */
fun interface DefaultCallback {
    fun onComplete(success: Boolean, exception: LRAtsException?)
}
