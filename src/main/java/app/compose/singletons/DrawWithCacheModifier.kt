/*
 * Supplies a cache-draw block that draws the node's own content first, then paints a rectangle
 * covering the whole draw size with a brush from gradientBrush, built from the current height.
 */
package app.compose.singletons

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.BlendMode

object DrawWithCacheModifier : (CacheDrawScope) -> DrawResult {

  override fun invoke(cacheScope: CacheDrawScope): DrawResult =
    cacheScope.onDrawWithContent(OnDrawWithContentDraw)

  object OnDrawWithContentDraw : (ContentDrawScope) -> Unit {

    override fun invoke(drawScope: ContentDrawScope) {
      drawContent(drawScope)
    }

    fun drawContent(drawScope: ContentDrawScope) {
      // Content is drawn first so the SrcOver rectangle lands on top of it.
      drawScope.drawContent()
      drawScope.drawRect(
        brush = gradientBrush(drawScope.size.height),
        blendMode = BlendMode.SrcOver
      )
    }
  }
}
