/*
 * Animated GIF support for Compose images (Coil): a decoder that plays GIFs through the platform's
 * ImageDecoder (API 28+), which gives an AnimatedImageDrawable. Other images, and GIFs on older
 * systems, are left to Coil's default decoder (first frame).
 */
package imaging

import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import androidx.annotation.RequiresApi
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.DecodeResult
import coil.decode.Decoder
import coil.fetch.SourceResult
import coil.request.Options
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.ByteString.Companion.encodeUtf8
import java.nio.ByteBuffer

object GifDecoders {

    private val GIF_HEADER_87A = "GIF87a".encodeUtf8()
    private val GIF_HEADER_89A = "GIF89a".encodeUtf8()

    /** Adds the GIF decoder to a Coil component registry being built. */
    @JvmStatic
    fun install(builder: ComponentRegistry.Builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.add(AnimatedGifDecoder.Factory())
        }
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private class AnimatedGifDecoder(private val result: SourceResult) : Decoder {

        override suspend fun decode(): DecodeResult = withContext(Dispatchers.IO) {
            val bytes = result.source.use { it.source().readByteArray() }
            val drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)))
            if (drawable is AnimatedImageDrawable) {
                drawable.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                drawable.start()
            }
            DecodeResult(drawable = drawable, isSampled = false)
        }

        class Factory : Decoder.Factory {
            override fun create(result: SourceResult, options: Options, imageLoader: ImageLoader): Decoder? {
                val source = result.source.source()
                val isGif = source.rangeEquals(0, GIF_HEADER_87A) || source.rangeEquals(0, GIF_HEADER_89A)
                return if (isGif) AnimatedGifDecoder(result) else null
            }
        }
    }
}
