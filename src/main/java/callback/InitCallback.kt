package callback

import ats.helper.LRAtsException

/** Told whether the ATS SDK finished initialising, or why not. */
fun interface InitCallback {
    fun onComplete(success: Boolean, exception: LRAtsException?)
}
