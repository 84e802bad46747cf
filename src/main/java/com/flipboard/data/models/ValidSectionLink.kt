/*
 * Models a link to a section, serializable with kotlinx.serialization and passable between Android
 * components as a Parcelable. writeToParcel writes the fields in a fixed order, and
 * SectionLinkCreator reads them back in exactly that order, so any field added, removed or
 * reordered must change both together. Each nullable nested value (image, referringTextLoc) is
 * preceded by an int flag: 0 for null, 1 for present. The companion CREATOR is how the Android
 * framework finds the reader.
 */
package com.flipboard.data.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import java.util.ArrayList

@Serializable
open class ValidSectionLink(
        val remoteId: String,
        val type: String = "unknown",
        val feedType: String? = null,
        val title: String? = null,
        val description: String? = null,
        val image: ValidImage? = null,
        val imageUrl: String? = null,
        val userId: String? = null,
        val username: String? = null,
        val service: String? = null,
        val isPrivate: Boolean = false,
        val inReplyToAuthor: Boolean = false,
        val referringText: String? = null,
        val referringTextLoc: List<Int>? = null
) : Parcelable {
    /**
     * Compares type exactly and case-sensitively, so the default "unknown" makes both this and
     * isMagazine false.
     */
    val isAuthor: Boolean
        get() = type == "author"

    val isMagazine: Boolean
        get() = type == "magazine"

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(remoteId)
        out.writeString(type)
        out.writeString(feedType)
        out.writeString(title)
        out.writeString(description)
        // The flag lets the reader tell whether ValidImage.CREATOR should consume the image's own
        // parcel data that follows.
        if (image == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            image.writeToParcel(out, flags)
        }
        out.writeString(imageUrl)
        out.writeString(userId)
        out.writeString(username)
        out.writeString(service)
        out.writeInt(if (isPrivate) 1 else 0)
        out.writeInt(if (inReplyToAuthor) 1 else 0)
        out.writeString(referringText)
        // Encoded as flag, size, then each element, so [3, 7] writes 1, 2, 3, 7; an empty list
        // writes 1, 0, which stays distinct from null's single 0.
        if (referringTextLoc == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(referringTextLoc.size)
            for (i in referringTextLoc) {
                out.writeInt(i)
            }
        }
    }

    class SectionLinkCreator : Parcelable.Creator<ValidSectionLink> {
        override fun createFromParcel(parcel: Parcel): ValidSectionLink {
            // The writer always writes remoteId and type as non-null, so these reads are non-null
            // when the parcel came from writeToParcel; otherwise the !! throws.
            val remoteId: String = parcel.readString()!!
            val type: String = parcel.readString()!!
            val feedType: String? = parcel.readString()
            val title: String? = parcel.readString()
            val description: String? = parcel.readString()
            val image: ValidImage? = if (parcel.readInt() == 0) null else ValidImage.CREATOR.createFromParcel(parcel)
            val imageUrl: String? = parcel.readString()
            val userId: String? = parcel.readString()
            val username: String? = parcel.readString()
            val service: String? = parcel.readString()
            // Any nonzero int reads as true, matching the writer's 1 and 0.
            val isPrivate: Boolean = (parcel.readInt() != 0)
            val inReplyToAuthor: Boolean = (parcel.readInt() != 0)
            val referringText: String? = parcel.readString()
            val referringTextLoc: ArrayList<Int>? = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()
                val loc = ArrayList<Int>(size)
                for (i in 0 until size) {
                    loc.add(parcel.readInt())
                }
                loc
            }

            return ValidSectionLink(
                    remoteId = remoteId,
                    type = type,
                    feedType = feedType,
                    title = title,
                    description = description,
                    image = image,
                    imageUrl = imageUrl,
                    userId = userId,
                    username = username,
                    service = service,
                    isPrivate = isPrivate,
                    inReplyToAuthor = inReplyToAuthor,
                    referringText = referringText,
                    referringTextLoc = referringTextLoc
            )
        }

        override fun newArray(size: Int): Array<ValidSectionLink?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ValidSectionLink> = SectionLinkCreator()
    }
}
