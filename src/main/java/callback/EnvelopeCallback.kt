package callback

import ats.helper.LRAtsException
import com.selmemex.ats.model.Envelope

/** Gets the envelope for a registered identifier, or the error. */
fun interface EnvelopeCallback {
    fun onComplete(envelope: Envelope?, exception: LRAtsException?)
}
