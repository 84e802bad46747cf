/*
 * Carries the article the reader script extracts as a loosely typed map under payload, and lets it
 * pass through a Parcel. writeToParcel writes a presence flag and then the map, and CREATOR reads
 * them back in that same order, so the two must change together.
 */
package flipboard.model

import android.os.Parcel
import android.os.Parcelable
import base.BaseModel

/**
 * The readable version of a web page that the reader script extracts: [payload]'s document is
 * the article (title, byline, content ...) handed to the reader page.
 */
class ReaderDocument(
    val payload: Payload? = null,
) : BaseModel(), Parcelable {

    class Payload(
        val document: Map<String, Any?>? = null,
    ) : BaseModel()

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        val document = payload?.document
        // A 1 marks that a map follows, and createFromParcel reads this flag before any map.
        out.writeInt(if (payload == null) 0 else 1)
        if (payload != null) {
            @Suppress("DEPRECATION")
            out.writeMap(document)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReaderDocument> = object : Parcelable.Creator<ReaderDocument> {
            override fun createFromParcel(parcel: Parcel): ReaderDocument {
                if (parcel.readInt() == 0) return ReaderDocument(null)
                // A LinkedHashMap keeps the keys in the order they are read.
                val document = LinkedHashMap<String, Any?>()
                @Suppress("DEPRECATION")
                parcel.readMap(document, ReaderDocument::class.java.classLoader)
                return ReaderDocument(Payload(document))
            }

            override fun newArray(size: Int): Array<ReaderDocument?> = arrayOfNulls(size)
        }
    }
}
