/*
 * Streams SectionSearchResponse values out of the response body's JSON with BinaryDecoder and
 * gathers them into one list with JsonListReader.readAll.
 */
package flipboard.service

import serialization.BinaryDecoder
import app.json.JsonListReader
import flipboard.model.flapresponse.SectionSearchResponse
import io.reactivex.rxjava3.functions.Function
import okhttp3.ResponseBody
internal object SectionSearchParser : Function<ResponseBody, List<SectionSearchResponse>> {
    override fun apply(body: ResponseBody): List<SectionSearchResponse> = body
        .source()
        .let { source -> BinaryDecoder.fromJsonStreaming(source, SectionSearchResponse::class.java) }
        .let { iterator -> JsonListReader.readAll(iterator) }
}
