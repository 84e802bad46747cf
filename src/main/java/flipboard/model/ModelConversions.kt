@file:JvmName("ModelConversions")

package flipboard.model

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.service.Section
import com.flipboard.networking.flap.response.Image as FlapImage
import com.flipboard.networking.flap.response.SectionLink as FlapSectionLink

/*
 * Conversions from the server models (Gson flipboard.model and the kotlinx networking responses)
 * to the validated data-layer models. Each returns null when the source lacks what the valid
 * model requires (an image URL, a section id).
 */

/** The valid image of this image, or null when it has no sized URL. */
fun Image.toValidImage(): ValidImage? = ValidImage.create(
    originalURL = originalURL,
    smallURL = smallURL,
    mediumURL = mediumURL,
    largeURL = largeURL,
    xlargeURL = xlargeURL,
    originalWidth = original_width.takeIf { it > 0 } ?: 1200,
    originalHeight = original_height.takeIf { it > 0 } ?: 1600,
    attribution = attribution,
    canSaveImage = canSaveImage,
    dominantColors = dominantColors,
    isSuitableForFullPage = canShowFullBleed(),
    isStill = isStill(),
    focus = getFocus(),
    noCrop = noCrop(),
)

/** Same as [Image.toValidImage], for callers holding a possibly-null image. */
@JvmName("toValidImageOrNull")
fun toValidImage(image: Image?): ValidImage? = image?.toValidImage()

fun FlapImage.toValidImage(): ValidImage? = ValidImage.create(
    originalURL = originalURL,
    smallURL = smallURL,
    mediumURL = mediumURL,
    largeURL = largeURL,
    xlargeURL = xlargeURL,
    originalWidth = original_width.takeIf { it > 0 } ?: 1200,
    originalHeight = original_height.takeIf { it > 0 } ?: 1600,
    attribution = attribution,
    canSaveImage = canSaveImage,
)

/** The valid link of this section link, or null when it has no section id. */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
    val remoteId = remoteid?.takeIf { it.isNotBlank() } ?: return null
    return ValidSectionLink(
        remoteId = remoteId,
        type = type ?: "unknown",
        feedType = feedType,
        title = title,
        description = description,
        image = image?.toValidImage(),
        imageUrl = imageURL,
        userId = userID,
        username = username ?: authorUsername,
        service = service,
        isPrivate = _private,
        inReplyToAuthor = inReplyToAuthor,
        referringText = referringText,
        referringTextLoc = referringTextLoc?.toList(),
    )
}

fun FlapSectionLink.toValidSectionLink(): ValidSectionLink? {
    val remoteId = remoteid?.takeIf { it.isNotBlank() } ?: return null
    return ValidSectionLink(
        remoteId = remoteId,
        type = type ?: "unknown",
        feedType = feedType,
        title = title,
        description = description,
        image = image?.toValidImage(),
        imageUrl = imageURL,
        userId = userID,
        username = username,
        service = service,
        isPrivate = `private`,
        inReplyToAuthor = inReplyToAuthor,
        referringText = referringText,
        referringTextLoc = referringTextLoc,
    )
}

/** The link to the section a section-type item stands for. */
fun FeedItem.toValidSectionLink(): ValidSectionLink? {
    val remoteId = (section?.remoteid ?: remoteid)?.takeIf { it.isNotBlank() } ?: return null
    return ValidSectionLink(
        remoteId = remoteId,
        type = section?.type ?: type ?: "unknown",
        feedType = section?.feedType ?: feedType,
        title = section?.title ?: title,
        description = section?.description ?: description,
        image = (section?.tileImage ?: section?.image ?: image)?.toValidImage(),
        userId = section?.userid ?: userid,
        username = authorUsername,
        service = section?.service ?: service,
        isPrivate = section?._private ?: false,
    )
}

/** The link to this section. */
fun Section.toValidSectionLink(): ValidSectionLink? {
    val toc = getTocSection()
    val remoteId = toc.remoteid?.takeIf { it.isNotBlank() } ?: return null
    return ValidSectionLink(
        remoteId = remoteId,
        feedType = toc.feedType,
        title = toc.title,
        description = toc.description,
        image = toc.image?.toValidImage(),
        imageUrl = toc.imageUrl,
        userId = toc.userid,
        service = toc.service,
        isPrivate = toc._private,
    )
}
