package flipboard.service

/**
 * Whether videos (and video ads) may start playing by themselves: only while the network is
 * usable and the data-use setting does not hold videos back to a tap.
 */
object BoardInfo {
    @JvmStatic
    fun canAutoplay(): Boolean {
        val network = FlipboardManager.instance.networkManager
        return network.isUsable && !network.isOnDemand && !network.isOnDemandVideoOnly
    }
}
