/*
 * Holds the display data for the item a comment thread belongs to, and can be sent as an Android
 * Parcel or through kotlinx serialization. writeToParcel writes the fields in a fixed order, and
 * CREATOR.createFromParcel reads them back in exactly that order. The nullable section link list
 * is written as a presence flag, then a count, then each link. Any change to the fields must be
 * made in both methods, because CommentItem writes this layout inline inside its own parcel.
 */
package commentary

import android.os.Parcel
import android.os.Parcelable
import com.flipboard.data.models.ValidSectionLink
import java.util.ArrayList
import kotlinx.serialization.Serializable

/**
 * This class represents the item that is being commented on.
 */
@Serializable
data class CommentContextItem(
    val title: String?,
    val captionText: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val attribution: String?,
    val imageUrl: String?,
    val isStatus: Boolean,
    val isFlipAttribution: Boolean
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(captionText)
        // A null list writes a single 0. A non-null list writes 1, then its size, then each link.
        // An empty list therefore writes 1 and 0 and is read back as an empty list rather than
        // null.
        sectionLinks?.let {
            dest.writeInt(1)
            dest.writeInt(it.size)
            for (item in it) {
                dest.writeParcelable(item, flags)
            }
        } ?: dest.writeInt(0)
        dest.writeString(attribution)
        dest.writeString(imageUrl)
        // Booleans are stored as the ints 1 and 0, and the reader treats any nonzero int as true.
        dest.writeInt(if (isStatus) 1 else 0)
        dest.writeInt(if (isFlipAttribution) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR =
            object : Parcelable.Creator<CommentContextItem> {
                // The list is built as ArrayList<ValidSectionLink?> and then cast to
                // List<ValidSectionLink>?, which is why the unchecked-cast warning is suppressed
                // here.
                @Suppress("UNCHECKED_CAST")
                override fun createFromParcel(source: Parcel): CommentContextItem {
                    return CommentContextItem(
                        source.readString(),
                        source.readString(),
                        source.readInt()
                            .let { hasContextItem ->
                                if (hasContextItem == 0) null else source.readInt()
                                    .let { size ->
                                        ArrayList<ValidSectionLink?>(size).also { list ->
                                            repeat(size) {
                                                // Each entry is read with this class's class loader,
                                                // one read for each writeParcelable call made during
                                                // writing.
                                                list.add(source.readParcelable(CommentContextItem::class.java.classLoader))
                                            }
                                        }
                                    }
                            } as List<ValidSectionLink>?,
                        source.readString(),
                        source.readString(),
                        source.readInt() != 0,
                        source.readInt() != 0
                    )
                }

                override fun newArray(size: Int): Array<CommentContextItem?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
