package app.feed

class NativeAd2<T, R>(
  val item: UrlItem<T>,
  val flintAd: R,
  private val clickValue: String?,
  val clickTrackingUrls: List<String>,
) : UrlItem<T>(
  type = "native-ad",
  core = item.core,
  sourceUrl = item.sourceUrl,
  openUrl = item.openUrl
) {
  /** The address the ad opens when tapped. */
  val clickUrl: String? get() = clickValue
}
