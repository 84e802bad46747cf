/*
 * Converts any object exposing these six link properties into a SectionLinkModel, returning null
 * when the id, service or title is unusable; the default convert delegates to the shared
 * Converter.
 */
package com.flipboard.networking.flap.response

import eb.FeedType
import eb.SectionLinkModel
import flipboard.model.toValidImage
import app.feed.ServiceType
import app.util.nullIfBlank
import vn.LogTag

interface SectionLinkSource {

  val remoteid: String?

  val feedType: String?

  val image: Image?

  val description: String?

  val service: String?

  val title: String?

  fun convert(): SectionLinkModel? = Converter.convert(this)

  object Converter {
    // Lets Java call convert on Converter without going through its INSTANCE field.
    @JvmStatic
    fun convert(source: SectionLinkSource): SectionLinkModel? {
      val remoteId = LogTag.validate(source.remoteid?.nullIfBlank()) { "remoteid is blank" } ?: return null
      // The type string must equal an enum name exactly; a blank or unknown feed type becomes null
      // without stopping conversion.
      val feedType = source.feedType?.takeIf { !it.isBlank() }
        ?.let { type -> FeedType.values().firstOrNull { it.name == type } }
      val serviceType = source.service?.takeIf { !it.isBlank() }
        ?.let { type -> ServiceType.values().firstOrNull { it.name == type } }
      // Unlike feed type, a missing or unknown service ends conversion with null.
      val service = LogTag.validate(serviceType) { "invalid service: ${source.service}" } ?: return null
      val title = LogTag.validate(source.title?.nullIfBlank()) { "title is blank" } ?: return null
      // Description is passed through unchecked, blank included.
      val description = source.description
      val image = source.image?.toValidImage()
      return SectionLinkModel(
        remoteId = remoteId,
        feedType = feedType,
        service = service,
        title = title,
        description = description,
        image = image
      )
    }
  }
}
