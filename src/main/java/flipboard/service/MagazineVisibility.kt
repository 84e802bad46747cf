/*
 * Magazine visibility values: Gson reads and writes them as "public" or "private", and toString
 * returns that same key.
 */
package flipboard.service

import com.google.gson.annotations.SerializedName

enum class MagazineVisibility(val key: String) {
    @SerializedName("public")
    publicMagazine("public"),

    @SerializedName("private")
    privateMagazine("private");

    override fun toString(): String {
        return key
    }
}
