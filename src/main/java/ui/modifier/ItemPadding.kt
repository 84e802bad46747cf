package ui.modifier

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The padding of a row in the app's lists. */
fun Modifier.defaultItemPadding(): Modifier = padding(horizontal = 16.dp, vertical = 8.dp)
