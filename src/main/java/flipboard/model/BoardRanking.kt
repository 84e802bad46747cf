/*
 * Lists board ranking modes; Gson reads and writes each constant by its SerializedName string,
 * while display holds a separate label for showing to users.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName

enum class BoardRanking(
    val display: String
) {
    @SerializedName("personalized")
    PERSONALIZED("Personalized"),

    /**
     * The wire name differs from the label here, so lookups must use the serialized name, not
     * display.
     */
    @SerializedName("age")
    AGE("Reverse Chron"),

    @SerializedName("batting_avg")
    BATTING_AVG("Batting Avg"),

    @SerializedName("ctr")
    CTR("CTR"),

    @SerializedName("popularity")
    POPULARITY("Popularity"),

    @SerializedName("social")
    SOCIAL("Social Engagement"),

    @SerializedName("comment_count")
    COMMENT_COUNT("Comments"),

    @SerializedName("flip_count")
    FLIP_COUNT("Flips"),

    @SerializedName("like_count")
    LIKE_COUNT("Likes"),

    @SerializedName("share_count")
    SHARE_COUNT("Shares"),

    @SerializedName("tweet_count")
    TWEET_COUNT("Tweets"),

    @SerializedName("view_count")
    VIEW_COUNT("Views"),

    @SerializedName("view_time")
    VIEW_TIME("View Time")
}
