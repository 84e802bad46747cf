package app.compose.singletons

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class CreateFlipItemSlot(
  private val item: FlipItem,
  private val onClick: () -> Unit,
) : (LazyItemScope, Composer, Int) -> Unit {
  override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) = renderItem(
    itemScope,
    composer,
    changed
  )

  fun renderItem(itemScope: LazyItemScope, composer: Composer, changed: Int) {
    if (changed and 81 == 16 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(
        1843278402,
        changed,
        -1,
        "com.flipboard.flip.Content.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:265)"
      )
    }

    ItemRow(
      rowContent = composableLambda(
        composer, 2053570254, true,
        ImageErrorRow(item, onClick)
      ),
      composer, 6
    )
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
