package commentary

import android.os.Parcel
import android.os.Parcelable

import com.flipboard.data.models.ValidSectionLink
import kotlinx.serialization.Serializable

/**
 * Attribution shown on the top line of a flipped item.
 *
 * @param service Name of the service the item came from
 * @param captionText Caption for the flipped item
 * @param sectionLinks Section links of the flipped item
 * @param authorDisplayName Author's name
 * @param authorAvatarUrl URL for the user image for the author
 * @param targetMagazineTitle Title of magazine being flipped
 * @param dateCreated Creation time of the flip
 * @param contextItemIsStatus Whether the context item is a status
 * @param isContextItem Whether this is the context item
 */
@Serializable
data class FlipAttribution(
    val service: String?,
    val captionText: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val authorDisplayName: String?,
    val authorAvatarUrl: String?,
    val targetMagazineTitle: String?,
    val dateCreated: Long?,
    val contextItemIsStatus: Boolean,
    val isContextItem: Boolean
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(service)
        dest.writeString(captionText)

        if (sectionLinks == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(sectionLinks.size)

            sectionLinks.forEach { link ->
                dest.writeParcelable(link, flags)
            }
        }

        dest.writeString(authorDisplayName)
        dest.writeString(authorAvatarUrl)
        dest.writeString(targetMagazineTitle)

        if (dateCreated == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(dateCreated)
        }

        dest.writeInt(if (contextItemIsStatus) 1 else 0)
        dest.writeInt(if (isContextItem) 1 else 0)
    }

    class FlipAttributionCreator : Parcelable.Creator<FlipAttribution> {
        override fun createFromParcel(source: Parcel): FlipAttribution {
            val service: String? = source.readString()
            val captionText: String? = source.readString()
            val hasSectionLinks = source.readInt() != 0

            @Suppress("UNCHECKED_CAST")
            val sectionLinks = if (hasSectionLinks) {
                val sectionLinksSize = source.readInt()
                ArrayList<ValidSectionLink?>(sectionLinksSize).apply {
                    repeat(sectionLinksSize) {
                        add(source.readParcelable(FlipAttribution::class.java.classLoader))
                    }
                } as List<ValidSectionLink>
            } else {
                null
            }

            val authorDisplayName: String? = source.readString()
            val authorImageUrl: String? = source.readString()
            val targetMagazineTitle: String? = source.readString()
            val dateCreated = if (source.readInt() != 0) {
                source.readLong()
            } else {
                null
            }

            val contextItemIsStatus = source.readInt() != 0
            val isContextItem = source.readInt() != 0

            return FlipAttribution(
                service = service,
                captionText = captionText,
                sectionLinks = sectionLinks,
                authorDisplayName = authorDisplayName,
                authorAvatarUrl = authorImageUrl,
                targetMagazineTitle = targetMagazineTitle,
                dateCreated = dateCreated,
                contextItemIsStatus = contextItemIsStatus,
                isContextItem = isContextItem
            )
        }

        override fun newArray(size: Int): Array<FlipAttribution?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FlipAttribution> = FlipAttributionCreator()
    }
}
