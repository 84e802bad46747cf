/*
 * Draws one tappable card for a feed source, with a layout chosen by its source type. Item picks
 * the domain, magazine, profile, RSS or topic composable and turns the caller's two-argument
 * callback into the one-argument selection callback each of them takes. Every card remembers its
 * own selected flag, seeded from allowBrandSelection && initiallySelected, and that flag drives
 * its background colour or check mark. Magazine and topic cards flip the flag inside a clickable
 * modifier before reporting it. Domain, profile and RSS cards instead pass the state and the
 * callback to toggle-action objects and content builders. The getter and setter pairs at the end
 * read and write such a MutableState<Boolean>.
 */
package app.customfeed

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import flipboard.core.R
import modifiers.scaleOnPress
import textformat.formatTopicTitle
import typography.TextStyles

/**
 * Extension on any FeedSource that forwards title, imageUrl, metricsDisplay, author and the
 * source's selected flag to the matching card. Every card gets the same modifier and
 * allowBrandSelection.
 */
@Composable
fun <T : FeedSource> T.Item(
    modifier: Modifier,
    allowBrandSelection: Boolean,
    onSourceClick: (T, Boolean) -> Unit
) {
    // Binds the receiver so each card only has to report its new selection: a tap on a source ends
    // in onSourceClick(thatSource, isSelected).
    val onClick = { isSelected: Boolean ->
        onSourceClick(this, isSelected)
    }
    // Source types other than these five fall to the else branch and emit nothing, so no card is
    // drawn for them.
    return when (sourceType) {
        FeedSourceType.Domain -> DomainItem(
            domain = title,
            modifier = modifier,
            allowBrandSelection = allowBrandSelection,
            initiallySelected = selected,
            onClick = onClick
        )

        FeedSourceType.Magazine -> MagazineItem(
            magazineTitle = title,
            authorName = author,
            metricsDisplay = metricsDisplay,
            coverImageUrl = imageUrl,
            modifier = modifier,
            allowBrandSelection = allowBrandSelection,
            initiallySelected = selected,
            onClick = onClick
        )

        FeedSourceType.Profile -> ProfileItem(
            profileName = title,
            profileImage = imageUrl,
            modifier = modifier,
            followerUpdates = metricsDisplay,
            allowBrandSelection = allowBrandSelection,
            initiallySelected = selected,
            onClick = onClick
        )

        FeedSourceType.RssFeed -> RssFeedItem(
            feedTitle = title,
            feedImage = imageUrl,
            feedUpdates = metricsDisplay,
            modifier = modifier,
            allowBrandSelection = allowBrandSelection,
            initiallySelected = selected,
            onClick = onClick
        )

        FeedSourceType.Topic -> TopicItem(
            topicName = title,
            modifier = modifier,
            allowBrandSelection = allowBrandSelection,
            initiallySelected = selected,
            onClick = onClick
        )

        else -> Unit
    }
}

/**
 * Rounded chip for a domain whose colour shows its selection; the toggling itself is handed to
 * DomainToggleAction together with the callback and the state.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun DomainItem(
    domain: String,
    modifier: Modifier = Modifier,
    allowBrandSelection: Boolean = false,
    initiallySelected: Boolean = false,
    onClick: (selected: Boolean) -> Unit,
) {
    // Selection starts true only when both flags are true, so allowBrandSelection=false with
    // initiallySelected=true starts unselected. remember has no keys, so later changes to either
    // parameter do not reset the flag.
    val selectedState = remember { mutableStateOf(allowBrandSelection && initiallySelected) }
    val selected by selectedState

    // Turning enforcement off keeps the clickable Surface from being padded out to the minimum
    // touch-target size, so the chip takes only its content's size plus the caller's modifier.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        // The clickable Surface overload is the experimental Material API behind the OptIn. Its
        // colour is brand red while the state is true, and the same state object goes to the
        // toggle action and the content. Any write to it recolours the chip on the next
        // recomposition.
        Surface(
            onClick = DomainToggleAction(allowBrandSelection, onClick, selectedState),
            modifier = modifier.scaleOnPress(),
            shape = RoundedCornerShape(8.dp),
            color = colorResource(
                id = if (selected) R.color.brand_red else com.flipboard.ui.core.R.color.surface_secondary
            ),
            elevation = 4.dp,
            content = { DomainItemContent(domain, selectedState)() }
        )
    }
}

/**
 * Cover-image card with a fixed 96dp height. It shows the title, an optional author line, an
 * optional metrics line, and a check mark while selected.
 */
@Composable
fun MagazineItem(
    magazineTitle: String,
    authorName: String?,
    metricsDisplay: String?,
    coverImageUrl: String?,
    modifier: Modifier = Modifier,
    allowBrandSelection: Boolean = false,
    initiallySelected: Boolean = false,
    onClick: (selected: Boolean) -> Unit
) {
    var selected by remember { mutableStateOf(allowBrandSelection && initiallySelected) }

    Surface(
        modifier = modifier
            .height(96.dp)
            .scaleOnPress()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(bounded = true),
                onClick = {
                    // Selection only toggles when brand selection is allowed
                    if (allowBrandSelection) {
                        // The flag flips before onClick runs, so the callback gets the new value:
                        // an unselected card with selection allowed reports onClick(true). If
                        // brand selection was off at first composition, the flag starts false and
                        // never flips, so every tap reports false.
                        selected = !selected
                    }
                    onClick(selected)
                }
            ),
        elevation = 4.dp
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // isNullOrBlank treats null, empty and whitespace-only URLs the same way and shows a
            // plain gray box instead of trying a load.
            if (!coverImageUrl.isNullOrBlank()) {
                // The same surface colour shows while loading and after a failed load. Crop fills
                // the card's full size without letterboxing.
                AsyncImage(
                    model = coverImageUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    placeholder = ColorPainter(colorResource(id = com.flipboard.ui.core.R.color.surface_secondary)),
                    error = ColorPainter(colorResource(id = com.flipboard.ui.core.R.color.surface_secondary)),
                    contentScale = ContentScale.Crop
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(id = R.color.gray_light))
                )
            }

            // Drawn after the image inside the Box, so this tinted layer covers the whole cover
            // and sits under the white and light-gray text.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(id = R.color.image_foreground_darkening_gray_40))
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                // Kotlin's uppercase() does not depend on the locale. The title is cut with an
                // ellipsis after two lines.
                Text(
                    text = magazineTitle.uppercase(),
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = TextStyles.Title.listBulletStyle
                )

                // Only null skips this line; an empty author string still adds an empty Text, and
                // the metrics line below follows the same rule.
                if (authorName != null) {
                    Text(
                        text = authorName,
                        color = Color.LightGray,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = TextStyles.Body.caption
                    )
                }

                if (metricsDisplay != null) {
                    Text(
                        text = metricsDisplay,
                        color = Color.LightGray,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyles.Body.caption
                    )
                }
            }

            // Pinned bottom-end above the overlay. The icon fades in or out over 250 ms each time
            // selected flips.
            AnimatedVisibility(
                visible = selected,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp),
                enter = fadeIn(tween(250)),
                exit = fadeOut(tween(250))
            ) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * Built like DomainItem, with a larger 36dp corner radius. The optional follower-updates text goes
 * to the content builder with the name, image and state.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ProfileItem(
    profileName: String,
    profileImage: String?,
    modifier: Modifier = Modifier,
    followerUpdates: String? = null,
    allowBrandSelection: Boolean = false,
    initiallySelected: Boolean = false,
    onClick: (selected: Boolean) -> Unit
) {
    val selectedState = remember { mutableStateOf(allowBrandSelection && initiallySelected) }
    val selected by selectedState

    // Same touch-target override as DomainItem, so the rounded shape is not padded out.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        Surface(
            onClick = ProfileToggleAction(allowBrandSelection, onClick, selectedState),
            modifier = modifier.scaleOnPress(),
            shape = RoundedCornerShape(36.dp),
            color = colorResource(
                id = if (selected) R.color.brand_red else com.flipboard.ui.core.R.color.surface_secondary
            ),
            elevation = 4.dp,
            content = { ProfileItemContent(profileName, profileImage, followerUpdates, selectedState)() }
        )
    }
}

/**
 * Full-width variant of the same pattern. Its content builder receives feedTitle twice and also
 * the raw onClick callback, besides the state and update text.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun RssFeedItem(
    feedTitle: String,
    feedImage: String?,
    feedUpdates: String?,
    modifier: Modifier = Modifier,
    allowBrandSelection: Boolean = false,
    initiallySelected: Boolean = false,
    onClick: (selected: Boolean) -> Unit,
) {
    val selectedState = remember { mutableStateOf(allowBrandSelection && initiallySelected) }
    val selected by selectedState

    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        Surface(
            onClick = RssToggleAction(allowBrandSelection, onClick, selectedState),
            modifier = modifier
                .fillMaxWidth()
                .scaleOnPress(),
            shape = RoundedCornerShape(8.dp),
            color = colorResource(
                id = if (selected) R.color.brand_red else com.flipboard.ui.core.R.color.surface_secondary
            ),
            elevation = 4.dp,
            content = { RssFeedItemContent(feedTitle, onClick, selectedState, feedTitle, feedUpdates)() }
        )
    }
}

/**
 * Text-only chip that toggles and reports in the same way as MagazineItem, but shows selection
 * through colour instead of a check mark.
 */
@Composable
fun TopicItem(
    topicName: String,
    modifier: Modifier = Modifier,
    allowBrandSelection: Boolean = false,
    initiallySelected: Boolean = false,
    onClick: (selected: Boolean) -> Unit,
) {
    var selected by remember { mutableStateOf(allowBrandSelection && initiallySelected) }

    Surface(
        modifier = modifier
            .scaleOnPress()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(bounded = true),
                onClick = {
                    if (allowBrandSelection) {
                        // Flip first, then report, so onClick always sees the post-tap value.
                        selected = !selected
                    }
                    onClick(selected)
                }
            ),
        color = colorResource(
            id = if (selected) R.color.brand_red else com.flipboard.ui.core.R.color.surface_secondary
        ),
        elevation = 4.dp
    ) {
        // Chosen again on each recomposition from selected: white text goes with the brand-red
        // background, and the secondary text colour goes with the unselected surface. The same
        // colour is passed to formatTopicTitle and to Text.
        val textColor = if (selected) Color.White else colorResource(id = com.flipboard.ui.core.R.color.text_secondary)
        // maxLines=1 with no overflow argument uses Text's default clipping, so a long topic name
        // is cut at the edge rather than ellipsized.
        Text(
            text = formatTopicTitle(topicName, textColor),
            modifier = Modifier.padding(
                horizontal = 12.dp,
                vertical = 8.dp
            ),
            color = textColor,
            maxLines = 1,
            style = TextStyles.Title.listNumberStyle,
        )
    }
}

/**
 * Each getter/setter pair only reads or writes value on the state it is given. A write recomposes
 * whatever reads that state, for example the background colour lookup in a card whose state object
 * is passed in.
 */
internal fun domainSelected(state: MutableState<Boolean>): Boolean = state.value

internal fun setDomainSelected(state: MutableState<Boolean>, selected: Boolean) {
    state.value = selected
}

/**
 * Same plain read and write for a profile card's state.
 */
internal fun profileSelected(state: MutableState<Boolean>): Boolean = state.value

internal fun setProfileSelected(state: MutableState<Boolean>, selected: Boolean) {
    state.value = selected
}

/**
 * Same plain read and write for an RSS card's state.
 */
internal fun rssSelected(state: MutableState<Boolean>): Boolean = state.value

internal fun setRssSelected(state: MutableState<Boolean>, selected: Boolean) {
    state.value = selected
}
