package flipboard.service

import serialization.BinaryDecoder
import app.json.JsonListReader
import flipboard.model.flapresponse.SectionSearchResponse
import ro.Function
import st.ResponseBody

internal object SectionSearchParser : Function<ResponseBody, List<SectionSearchResponse>> {
    override fun apply(body: ResponseBody): List<SectionSearchResponse> = body
        .source()
        .let { source -> BinaryDecoder.fromJsonStreaming(source, SectionSearchResponse::class.java) }
        .let { iterator -> JsonListReader.readAll(iterator) }
}
