package experiments

import java.security.MessageDigest

/** Splits devices into stable buckets for client-side experiments. */
object Experiments {
    /**
     * Whether the device [udid] falls in buckets [firstBucket]..[lastBucket] (1-based) of
     * experiment [experimentId] divided into [bucketCount] buckets. The bucket comes from a hash of
     * the experiment id and the udid, so a device keeps its bucket and experiments split independently.
     */
    @JvmStatic
    fun isInBucket(experimentId: Int, udid: String?, bucketCount: Int, firstBucket: Int, lastBucket: Int): Boolean {
        if (udid.isNullOrEmpty() || bucketCount <= 0) return false
        val digest = MessageDigest.getInstance("MD5").digest("$experimentId:$udid".toByteArray(Charsets.UTF_8))
        var hash = 0L
        for (i in 0 until 4) hash = (hash shl 8) or (digest[i].toLong() and 0xff)
        val bucket = (hash % bucketCount).toInt() + 1
        return bucket in firstBucket..lastBucket
    }
}
