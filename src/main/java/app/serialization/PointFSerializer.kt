/*
 * Serializes Android PointF for kotlinx.serialization as a structure of two Float fields, x then
 * y. Encoding writes both fields by fixed index, while decoding accepts them in any order the
 * format delivers.
 */
package app.serialization

import android.graphics.PointF
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder.Companion.DECODE_DONE
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

/**
 * implementation of kotlinx PointF serializer
 */
internal object PointFSerializer : KSerializer<PointF> {
    /**
     * Declaration order fixes the indices, x as 0 and y as 1, and both serialize and deserialize
     * depend on them.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("PointF") {
        element("x", Float.serializer().descriptor)
        element("y", Float.serializer().descriptor)
    }

    override fun serialize(encoder: Encoder, value: PointF) {
        encoder.encodeStructure(descriptor) {
            encodeFloatElement(descriptor, index = 0, value.x)
            encodeFloatElement(descriptor, index = 1, value.y)
        }
    }

    override fun deserialize(decoder: Decoder): PointF {
        // A field missing from input keeps 0f; input holding only y = 2.5 decodes to PointF(0,
        // 2.5).
        var x = 0f
        var y = 0f
        decoder.decodeStructure(descriptor) {
            while (true) {
                // Reads until DECODE_DONE; a repeated index overwrites its earlier value, and an
                // index other than 0 or 1 throws IllegalStateException through error.
                when (val index = decodeElementIndex(descriptor)) {
                    DECODE_DONE -> break
                    0 -> x = decodeFloatElement(descriptor, index = 0)
                    1 -> y = decodeFloatElement(descriptor, index = 1)
                    else -> error("Unexpected index: $index")
                }
            }
        }
        return PointF(x, y)
    }
}
