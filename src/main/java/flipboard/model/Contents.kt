/*
 * Holds text fields such as byline, content and title, and sends them through an Android Parcel.
 * The Creator must read fields in exactly the order writeToParcel writes them.
 */
package flipboard.model

import android.os.Parcel
import android.os.Parcelable

data class Contents(
    val byline: String?, val content: String?, val dir: String?, val excerpt: String?,
    var leadingImage: String?, val length: Int?, val siteName: String?, val textContent: String, val title: String
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(byline)
        out.writeString(content)
        out.writeString(dir)
        out.writeString(excerpt)
        out.writeString(leadingImage)
        // A Parcel cannot hold a null int, so a 0/1 flag comes first: null writes only 0, and 42
        // writes 1 then 42.
        if (length == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(length)
        }
        out.writeString(siteName)
        out.writeString(textContent)
        out.writeString(title)
    }

    class Creator : Parcelable.Creator<Contents> {

        override fun createFromParcel(parcel: Parcel): Contents {
            // textContent and title are asserted non-null here to match their non-null constructor
            // types.
            return Contents(
                byline = parcel.readString(),
                content = parcel.readString(),
                dir = parcel.readString(),
                excerpt = parcel.readString(),
                leadingImage = parcel.readString(),
                length = if (parcel.readInt() == 0) null else parcel.readInt(),
                siteName = parcel.readString(),
                textContent = parcel.readString()!!,
                title = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Contents?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Contents> = Creator()
    }
}
