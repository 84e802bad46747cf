/*
 * Hosts a Compose tag inside the classic View system, showing the pinned label and pin icon within
 * FLTheme. tabletColorScheme is Compose state, so setting it from view code recomposes Content and
 * switches both the background and text colors to their reverse variants.
 */
package com.flipboard.ui.core.tag

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView
import com.flipboard.ui.core.R
import app.ui.theme.FLTheme

class PinnedItemTag @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AbstractComposeView(context, attrs, defStyle) {

    /**
     * Defaults to false, which keeps the normal surface and text colors.
     */
    var tabletColorScheme by mutableStateOf(false)

    @Composable
    override fun Content() {
        FLTheme {
            TagView(
                tagItem = TagItem(
                    tagText = R.string.item_tag_pinned,
                    tagIconId = R.drawable.ic_blnc_pin_filled,
                    backgroundColor = if (tabletColorScheme) {
                        R.color.surface_primary_reverse
                    } else {
                        R.color.surface_primary
                    },
                    foregroundColor = if (tabletColorScheme) {
                        R.color.text_primary_reverse
                    } else {
                        R.color.text_primary
                    }
                )
            )
        }
    }
}
