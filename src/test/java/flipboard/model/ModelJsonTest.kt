/*
 * Checks that FeedItem JSON round-trips through JsonSerializer and BinaryDecoder, and that
 * BinaryDecoder gives null instead of throwing on bad input. The first test decodes a sample post
 * with JsonSerializer, encodes it back with JsonSerializer, and decodes that text with
 * BinaryDecoder. Both paths must therefore agree on key names and on nested models.
 */
package flipboard.model

import json.JsonSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import serialization.BinaryDecoder

@RunWith(RobolectricTestRunner::class)
class ModelJsonTest {

    /**
     * The "private" key is read into the _private property, and the nested "items" entry exercises
     * decoding of child FeedItems.
     */
    private val json = """{"type":"post","id":"news-1","title":"City council approves new riverside park",
        "service":"flipboard","private":true,"image":{"smallURL":"https://img.example.invalid/s.jpg","original_width":640,
        "original_height":480},"items":[{"type":"status","id":"news-2","title":"Inner"}]}"""

    /** A feed item decoded from the server's JSON and encoded back keeps its fields, renamed keys and nested models. */
    @Test
    fun feedItemSurvivesDecodeAndEncode() {
        val item = JsonSerializer.fromJson(json, FeedItem::class.java)!!
        assertTrue(item._private)
        val again = BinaryDecoder.decode(JsonSerializer.toJson(item), FeedItem::class.java)!!
        assertEquals("news-1", again.id)
        assertEquals("City council approves new riverside park", again.title)
        assertEquals("flipboard", again.service)
        assertTrue(again._private)
        // The encoder must write the property under its JSON key "private", not under its Kotlin
        // name.
        assertTrue(JsonSerializer.toJson(item)!!.contains("\"private\":true"))
        assertEquals(Image(smallURL = "https://img.example.invalid/s.jpg", original_width = 640, original_height = 480), again.image)
        assertEquals("Inner", again.items!!.single().title)
    }

    /** Malformed or empty input decodes to null instead of throwing into the caller. */
    @Test
    fun malformedJsonDecodesToNull() {
        assertNull(BinaryDecoder.decode("{\"id\": [", FeedItem::class.java))
        assertNull(BinaryDecoder.decode("", FeedItem::class.java))
    }
}
