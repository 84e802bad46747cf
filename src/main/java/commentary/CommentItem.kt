/*
 * Gathers what a comment screen needs about one item (commenting permission, ids, service, the
 * context item being discussed, optional flip attribution and section details) and moves it
 * through a Parcel or kotlinx serialization. writeToParcel writes the fields in declaration order
 * and hands the context item and flip attribution to their own writers. createFromParcel reads the
 * fields back in the same order by calling the matching CREATOR objects. Both sides must stay in
 * step, because a single mismatch shifts every read that follows.
 */
package commentary

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class CommentItem(
    val allowCommenting: Boolean,
    val itemId: String,
    val socialId: String,
    val service: String,
    val serviceBadgeUrl: String?,
    val contextItem: CommentContextItem,
    val flipAttribution: FlipAttribution?,
    val sectionIdToReportWhenFlagged: String?,
    val sectionRemoteId: String,
    val sectionTitle: String?,
    val isMagazine: Boolean,
    val itemSectionGatewayId: String?,
    val navFrom: String,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (allowCommenting) 1 else 0)
        dest.writeString(itemId)
        dest.writeString(socialId)
        dest.writeString(service)
        dest.writeString(serviceBadgeUrl)
        // The context item is non-null, so it is written inline with no presence flag. The reader
        // calls CommentContextItem.CREATOR at the same position.
        contextItem.writeToParcel(dest, flags)
        // A 1 or 0 prefix tells the reader whether FlipAttribution.CREATOR should read the bytes
        // that follow or whether the value is null.
        flipAttribution?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, flags)
        } ?: dest.writeInt(0)
        dest.writeString(sectionIdToReportWhenFlagged)
        dest.writeString(sectionRemoteId)
        dest.writeString(sectionTitle)
        dest.writeInt(if (isMagazine) 1 else 0)
        dest.writeString(itemSectionGatewayId)
        dest.writeString(navFrom)
    }

    companion object {
        @JvmField
        val CREATOR =
            object : Parcelable.Creator<CommentItem> {
                // The !! reads belong to the non-null properties itemId, socialId, service,
                // sectionRemoteId and navFrom. A null string at any of those positions throws a
                // NullPointerException.
                override fun createFromParcel(source: Parcel): CommentItem {
                    return CommentItem(
                        source.readInt() != 0,
                        source.readString()!!,
                        source.readString()!!,
                        source.readString()!!,
                        source.readString(),
                        CommentContextItem.CREATOR.createFromParcel(source),
                        source.readInt().let { hasFlipAttribution ->
                            if (hasFlipAttribution == 0) null else FlipAttribution.CREATOR.createFromParcel(source)
                        },
                        source.readString(),
                        source.readString()!!,
                        source.readString(),
                        source.readInt() != 0,
                        source.readString(),
                        source.readString()!!
                    )
                }

                override fun newArray(size: Int): Array<CommentItem?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
