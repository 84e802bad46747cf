/*
 * Gson type token that captures FeedItem for generic-aware deserialization.
 */
package flipboard.service

import com.google.gson.reflect.TypeToken
import flipboard.model.FeedItem

class FeedItemTypeToken : TypeToken<FeedItem>()
