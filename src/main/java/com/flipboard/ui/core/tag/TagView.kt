/*
 * A small label ("tag") drawn in Compose: an optional icon and a short text in a rounded pill, in
 * the given background and foreground colors (all given as resource ids).
 */
package com.flipboard.ui.core.tag

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** What a tag shows. */
data class TagItem(
    @StringRes val tagText: Int,
    @DrawableRes val tagIconId: Int? = null,
    @ColorRes val backgroundColor: Int,
    @ColorRes val foregroundColor: Int,
)

/**
 * The background is applied before the padding, so the pill's colour and 4 dp corners cover the 6
 * dp side and 2 dp top and bottom padding.
 */
@Composable
fun TagView(tagItem: TagItem, modifier: Modifier = Modifier) {
    /**
     * Resolved once and shared by the icon tint and the text colour, so both always match.
     */
    val foreground = colorResource(tagItem.foregroundColor)
    Row(
        modifier = modifier
            .background(colorResource(tagItem.backgroundColor), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its spacer appear only when an icon id is set, so a text-only tag has no
        // leading gap.
        tagItem.tagIconId?.let { iconId ->
            Icon(painter = painterResource(iconId), contentDescription = null, tint = foreground, modifier = Modifier.size(12.dp))
            Spacer(Modifier.width(4.dp))
        }
        // The text is fixed at 11 sp bold, so the pill's height follows the system font scale.
        Text(text = stringResource(tagItem.tagText), color = foreground, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
