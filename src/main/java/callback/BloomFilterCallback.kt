package callback

import ats.helper.LRAtsException
import com.selmemex.ats.model.BloomFilterSyncStatus

/** Told how a bloom filter sync ended. */
fun interface BloomFilterCallback {
    fun onComplete(status: BloomFilterSyncStatus?, exception: LRAtsException?)
}
