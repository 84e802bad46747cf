/*
 * Decodes the response body as a stream of SearchResultItem JSON values with BinaryDecoder. It
 * then collects them into one list with JsonListReader.readAll on the calling thread.
 */
package flipboard.service

import serialization.BinaryDecoder
import app.json.JsonListReader
import flipboard.model.SearchResultItem
import io.reactivex.rxjava3.functions.Function
import okhttp3.ResponseBody
internal object SearchResultParser : Function<ResponseBody, List<SearchResultItem>> {
    override fun apply(body: ResponseBody): List<SearchResultItem> = body
        .source()
        .let { source -> BinaryDecoder.fromJsonStreaming(source, SearchResultItem::class.java) }
        .let { iterator -> JsonListReader.readAll(iterator) }
}
