package app.compose.singletons

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import app.mentions.MentionRow
import app.feed.Mention

class LazyItemsBody(
  private val items: List<Mention>,
  private val onClick: (Mention) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
  override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    renderLazyItem(
      itemScope,
      index,
      composer,
      changed
    )
  }

  fun renderLazyItem(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    // Mark each parameter as changed or unchanged unless the caller already did.
    var flags = changed
    if (changed and 14 == 0) {
      flags = flags or if (composer.changed(itemScope)) 4 else 2
    }
    if (changed and 112 == 0) {
      flags = flags or if (composer.changed(index)) 32 else 16
    }
    if (flags and 731 == 146 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
          -632812321,
          flags,
          -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
        )
      }

      val data = items[index]
      composer.startReplaceableGroup(-63592955)
      MentionRow(
        Modifier.Companion,
        data,
        onClick,
        0L, composer, 70, 8
      )
      composer.endReplaceableGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }

}
