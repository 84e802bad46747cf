package meldetor

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/** A fediverse service whose users pick their own instance: its logo, colour, texts and help topic. */
data class ServiceConfiguration(
    val name: String,
    @DrawableRes val logoRes: Int,
    @ColorRes val colorRes: Int,
    val hint: String,
    val description: String?,
    val helpshiftId: String,
)
