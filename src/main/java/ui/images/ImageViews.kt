package ui.images

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.core.graphics.drawable.toBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import com.flipboard.ui.core.R
import imaging.GifDecoders

/**
 * Loads an image asynchronously through an image loader whose components are set up for GIFs.
 */
@Composable
fun AsyncImageGif(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    transform: (AsyncImagePainter.State) -> AsyncImagePainter.State = AsyncImagePainter.DefaultTransform,
    onState: ((AsyncImagePainter.State) -> Unit)? = null,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = 1.0f,
    colorFilter: ColorFilter? = null,
    filterQuality: FilterQuality = DrawScope.DefaultFilterQuality,
) {
    val context = LocalContext.current
    val imageLoader = ImageLoader.Builder(context)
        .components {
            GifDecoders.install(this)
        }
        .build()

    AsyncImage(
        model = model,
        contentDescription = contentDescription,
        imageLoader = imageLoader,
        modifier = modifier,
        transform = transform,
        onState = onState,
        alignment = alignment,
        contentScale = contentScale,
        alpha = alpha,
        colorFilter = colorFilter,
        filterQuality = filterQuality,
    )
}

/**
 * Displays a feed icon with a badge.
 * When a feed image URL is given, the image is shown and the badge icon is drawn on top of it;
 * otherwise the badge icon takes the place of the feed image.
 *
 * @param iconSize The size of the main feed icon
 * @param iconUrl URL for the feed image
 * @param modifier Modifier for the icon and the badge
 * @param badgeIconRes Drawable resource of the badge icon
 * @param iconTint Tint of the badge icon
 * @param badgeIconBackgroundColor Optional color drawn behind the badge icon
 * @param backgroundColor Background color of the main icon
 * @param badgeBackgroundColor Background color of the badge
 * @param borderSize Inset of the content from the edges of its container
 * @param ignoreBackgroundColor Whether to use a fixed color instead of [backgroundColor]
 * @param onClick Optional click handler for the main icon
 */
@Composable
fun FeedIconWithBadge(
    iconSize: Dp,
    iconUrl: String?,
    modifier: Modifier = Modifier,
    badgeIconRes: Int,
    iconTint: Color = colorResource(R.color.text_primary),
    badgeIconBackgroundColor: Color? = null,
    backgroundColor: Color = colorResource(R.color.divider_primary),
    badgeBackgroundColor: Color = colorResource(R.color.divider_primary),
    borderSize: Dp = 1.5.dp,
    ignoreBackgroundColor: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    val cornerSize = 4.dp
    val shape = RoundedCornerShape(cornerSize)
    val badgeIcon = painterResource(badgeIconRes)

    Box {
        var clickableModifier = modifier
            .size(iconSize)
            .clip(shape)
            .background(if (ignoreBackgroundColor) Color.Transparent else backgroundColor)

        if (onClick != null) {
            clickableModifier = clickableModifier.clickable { onClick?.invoke() }
        }

        Box(
            modifier = clickableModifier
        ) {
            // Main feed icon
            if (iconUrl != null) {
                val placeholder = ColorPainter(colorResource(R.color.surface_secondary))
                AsyncImage(
                    model = iconUrl,
                    contentDescription = "feed Icon Image",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clip(shape)
                        .size(iconSize - 2 * borderSize),
                    placeholder = placeholder,
                    error = placeholder
                )
            } else {
                // Without an image URL the badge icon is shown in place of the feed image
                Icon(
                    painter = badgeIcon,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clip(shape)
                        .size(iconSize - 2 * borderSize),
                    tint = iconTint
                )
            }
        }

        if (iconUrl != null) {
            val badgeSize = 0.4f * iconSize
            Box(
                modifier = modifier
                    .align(Alignment.BottomEnd)
                    .size(badgeSize)
                    .clip(shape)
                    .background(badgeBackgroundColor)
            ) {
                Icon(
                    painter = badgeIcon,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(badgeSize - 2 * borderSize)
                        .drawBehind {
                            badgeIconBackgroundColor?.let {
                                drawRoundRect(it, cornerRadius = CornerRadius(cornerSize.toPx(), cornerSize.toPx()))
                            }
                        },
                    tint = iconTint
                )
            }
        }
    }
}

/**
 * Displays a circular user avatar, using a placeholder made from the user's name while the image
 * loads or when it fails.
 */
@Composable
fun UserAvatar(
    size: Dp,
    userDisplayName: String,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    backgroundColor: Color = colorResource(R.color.divider_primary),
    borderSize: Dp = 1.5.dp,
    ignoreBackgroundColor: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    var clickableModifier = modifier
        .clip(CircleShape)
        .size(size)
        .background(if (ignoreBackgroundColor) Color.Transparent else backgroundColor)

    if (onClick != null) {
        clickableModifier = clickableModifier.clickable { onClick?.invoke() }
    }

    Box(
        modifier = clickableModifier,
        contentAlignment = Alignment.Center
    ) {
        val placeholder = AvatarPlaceholder.painter(userDisplayName, size)
        AsyncImage(
            model = imageUrl,
            contentDescription = userDisplayName,
            modifier = Modifier
                .clip(CircleShape)
                .size(size - 2 * borderSize),
            placeholder = placeholder,
            error = placeholder
        )
    }
}

/**
 * Displays a circular user avatar with an optional badge.
 * The badge shows the image at [badgeUrl], or else [badgePainter] drawn over
 * [badgeIconBackgroundColor] when both are given.
 */
@Composable
fun UserAvatarWithBadge(
    size: Dp,
    userDisplayName: String,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    badgeUrl: String? = null,
    badgePainter: Painter? = null,
    badgeIconTint: Color = Color.White,
    badgeIconBackgroundColor: Color? = null,
    backgroundColor: Color = colorResource(R.color.divider_primary),
    borderSize: Dp = 1.5.dp,
    ignoreBackgroundColor: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    Box {
        var clickableModifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(if (ignoreBackgroundColor) Color.Transparent else backgroundColor)

        if (onClick != null) {
            clickableModifier = clickableModifier.clickable { onClick?.invoke() }
        }

        Box(
            modifier = clickableModifier
        ) {
            val placeholder = AvatarPlaceholder.painter(userDisplayName, size)
            AsyncImage(
                model = imageUrl,
                contentDescription = userDisplayName,
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(CircleShape)
                    .size(size - borderSize * 2),
                placeholder = placeholder,
                error = placeholder
            )
        }

        if (badgeUrl != null || badgePainter != null && badgeIconBackgroundColor != null) {
            val badgeSize = 0.4f * size
            Box(
                modifier = modifier
                    .align(Alignment.BottomEnd)
                    .size(badgeSize)
                    .clip(CircleShape)
                    .background(backgroundColor)
            ) {
                if (badgeUrl != null) {
                    AsyncImage(
                        model = badgeUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(borderSize)
                            .clip(CircleShape)
                    )
                } else if (badgePainter != null && badgeIconBackgroundColor != null) {
                    Icon(
                        painter = badgePainter,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(badgeSize - borderSize * 2)
                            .drawBehind {
                                drawCircle(badgeIconBackgroundColor)
                            },
                        tint = badgeIconTint
                    )
                }
            }
        }
    }
}

/** The placeholder shown for a user avatar: the app's generated avatar (initials on a colour) for the name. */
internal object AvatarPlaceholder {
    @Composable
    fun painter(userDisplayName: String, size: Dp): Painter {
        val context = LocalContext.current
        val px = with(LocalDensity.current) { size.roundToPx() }.coerceAtLeast(1)
        return remember(userDisplayName, px) {
            val drawable = flipboard.gui.section.SectionTextHelper.createAvatarDrawable(context, userDisplayName, px)
            BitmapPainter(drawable.toBitmap(px, px).asImageBitmap())
        }
    }
}

/** An image loaded from [url] (nothing is drawn while there is none). */
@Composable
fun NetworkImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    alignment: Alignment = Alignment.Center,
) {
    AsyncImage(
        model = url,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        alignment = alignment,
    )
}

/** A round avatar of [size]: the image at [imageUrl], or the name's generated placeholder. */
@Composable
fun AvatarImage(
    size: Dp,
    name: String,
    imageUrl: String?,
    modifier: Modifier = Modifier,
) = UserAvatar(size = size, userDisplayName = name, imageUrl = imageUrl, modifier = modifier)

/** A round avatar showing the icon [iconRes] tinted [iconTint] on [backgroundColor], ringed in [borderColor]. */
@Composable
fun IconAvatar(
    size: Dp,
    contentDescription: String?,
    iconRes: Int,
    modifier: Modifier = Modifier,
    iconTint: Color = Color.Unspecified,
    backgroundColor: Color = colorResource(R.color.divider_primary),
    borderColor: Color = Color.Unspecified,
    borderSize: Dp = 1.5.dp,
    onClick: (() -> Unit)? = null,
) {
    var boxModifier = modifier
        .size(size)
        .clip(CircleShape)
        .background(if (borderColor == Color.Unspecified) backgroundColor else borderColor)
    if (onClick != null) {
        boxModifier = boxModifier.clickable { onClick() }
    }
    Box(modifier = boxModifier, contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(size - 2 * borderSize)
                .clip(CircleShape)
                .background(backgroundColor),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = contentDescription,
                modifier = Modifier.size(size * 0.6f),
                tint = iconTint
            )
        }
    }
}

/** The avatar composables under the name callers write them with (`ImageViews.UserAvatar(..)`). */
object ImageViews {
    @Composable
    fun UserAvatar(
        size: Dp,
        name: String,
        url: String? = null,
        imageUrl: String? = url,
        modifier: Modifier = Modifier,
        backgroundColor: Color = colorResource(R.color.divider_primary),
        onClick: (() -> Unit)? = null,
    ) = ui.images.UserAvatar(
        size = size,
        userDisplayName = name,
        imageUrl = imageUrl,
        modifier = modifier,
        backgroundColor = backgroundColor,
        onClick = onClick,
    )
}
