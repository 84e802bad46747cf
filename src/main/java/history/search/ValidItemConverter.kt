/*
 * Turns a FeedItem2 wrapper into a JSON string of its FeedItem and back, throwing
 * ConversionException whenever encoding, decoding or validation gives null.
 */
package history.search

import errors.ConversionException
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import json.JsonEncoder
import app.feed.FeedItem2

class ValidItemConverter {
    fun toJson(validItem: FeedItem2<FeedItem>): String {
        val jsonString = JsonEncoder.encode(validItem.value)
        return jsonString ?: throw ConversionException("Failed to convert valid item to JSON string")
    }

    fun fromJson(validItemStr: String): FeedItem2<FeedItem> {
        val decoded = JsonEncoder.fromJson(validItemStr, FeedItem::class.java)
        return if (decoded == null) {
            throw ConversionException("Failed to parse valid item from database")

        } else {
            // A string that decodes but fails toValidItem throws the same exception as one that
            // does not decode at all.
            val validItem = decoded.toValidItem(false)
            validItem ?: throw ConversionException("Failed to parse valid item from database")
        }
    }
}
