/*
 * Builds the Jetpack Compose screen for choosing a magazine to post into: a top bar, a caption
 * tile, and a searchable, sortable magazine list below them. Data comes in as parameters and every
 * user action leaves through a callback. Only three pieces of state live here: the search text,
 * whether the sort menu is open, and the list's scroll state. A keystroke in SearchBar travels up
 * through MagazineList to SelectMagazinesScreen, which passes it to the caller and stores it
 * locally. The screen never filters magazines itself; the list shows whatever allMagazines the
 * caller supplies on the next recomposition.
 */
package app.compose.singletons

import android.annotation.SuppressLint
import android.view.KeyEvent.KEYCODE_ENTER
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ui.button.flIconButtonRes as ResourceIconButton
import ui.button.VectorIconButton
import app.compose.singletons.MagazinePickerViewModel.MagazineSortType
import app.support.formatRelativeTime
import coil.compose.AsyncImage
import ui.images.UserAvatar
import app.feed.MentionEditor as TextWithMentions
import app.mentions.textWithMentions as MentionsText
import typography.TextStyles.BylineStyles
import typography.TextStyles
import com.flipboard.data.models.Magazine
import flipboard.core.R
import com.flipboard.ui.core.R as CoreUiR

/**
 * Shared corner radius for NewMagazineItem's bordered box and both MagazineThumbnail variants, so
 * the cover tiles keep matching corners.
 */
private val cornerRadius = 8.dp

/**
 * Compose UI components for the magazine selection screen.
 *
 * This file contains the Composable UI components used to render the magazine selection interface.
 * The components are organized hierarchically:
 * - [SelectMagazinesScreen]: Top-level screen layout
 * - [MagazineList]: List container with search, sort, and headers
 * - [MagazineItem]: Individual magazine tile
 * - [NewMagazineItem]: Special "create new magazine" tile
 * - [MagazineThumbnail]: Cover image thumbnail component
 * - [MagazineHeader]: Section header
 * - [SearchBar]: Text field for filtering magazines
 * - [AddCaptionButton]: Button for adding a caption to the post
 */
@Composable
fun SelectMagazinesScreen(
    currentMagazineSortType: MagazineSortType,
    allMagazines: List<Magazine>,
    userName: String,
    userAvatarUrl: String?,
    mentionsString: TextWithMentions,
    onUpdateMagazineQuery: (String) -> Unit,
    onUpdateMagazineSortType: (MagazineSortType) -> Unit,
    onMagazineSelected: (magazine: Magazine) -> Unit,
    onNewMagazineClicked: () -> Unit,
    onAddCaptionClicked: () -> Unit,
    onClearCaptionClicked: () -> Unit,
    onCloseClicked: () -> Unit,
) {
    // The query is remembered here rather than in SearchBar because SearchBar reads it as a plain
    // value. Without this state the text field would never show what was typed. It survives
    // recomposition but not leaving the composition.
    val currentQueryText = remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(CoreUiR.color.surface_secondary)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Created at screen level and handed to MagazineList. There it goes both to the LazyColumn
        // and to SearchBar, so the search bar's clear control gets the same state object that
        // drives the list.
        val listState = rememberLazyListState()
        TopBar(
            onBackClicked = onCloseClicked
        )
        // Sits between the top bar and the list. The empty-caption placeholder and the clear
        // control are decided inside AddCaptionButton from mentionsString.
        AddCaptionButton(
            caption = mentionsString,
            username = userName,
            userAvatarUrl = userAvatarUrl,
            onCaptionAddClick = onAddCaptionClicked,
            onCaptionClearClick = onClearCaptionClicked
        )
        // The query lambda first reports the new text to the caller and then updates local state.
        // Both happen in the same event, so the next recomposition sees the new text together with
        // the caller's new list.
        MagazineList(
            currentQueryText = currentQueryText.value,
            currentMagazineSortType = currentMagazineSortType,
            allMagazines = allMagazines,
            listState = listState,
            onUpdateMagazineQuery = { queryString ->
                onUpdateMagazineQuery(queryString)
                currentQueryText.value = queryString
            },
            onUpdateMagazineSortType = onUpdateMagazineSortType,
            onMagazineSelected = onMagazineSelected,
            onNewMagazineClicked = onNewMagazineClicked,
        )
    }
}

/**
 * Needs a ColumnScope receiver because it uses weight(1f) to take all height left over after the
 * top bar and caption tile. It can only be called directly inside a Column.
 */
@Composable
internal fun ColumnScope.MagazineList(
    currentQueryText: String,
    currentMagazineSortType: MagazineSortType,
    allMagazines: List<Magazine>,
    listState: LazyListState,
    onUpdateMagazineQuery: (String) -> Unit,
    onUpdateMagazineSortType: (MagazineSortType) -> Unit,
    onMagazineSelected: (magazine: Magazine) -> Unit,
    onNewMagazineClicked: () -> Unit,
) {
    // Empty query text means "not searching". This flag both suppresses the no-results message and
    // is passed into the list content.
    val isQueryEmpty = currentQueryText.isEmpty()
    // Sort menu visibility is local to this list. It starts closed on every new composition of
    // MagazineList.
    val showSortMenu = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f, fill = true)
    ) {
        // The title joins two strings through the string_colon_string format resource, then
        // uppercases the result. For example, if that format were "%s: %s", the parts "My
        // Magazines" and "A to Z" would give "MY MAGAZINES: A TO Z". The 16dp height modifier goes
        // to the spacer above the text, not to the text.
        MagazineHeader(
            textModifier = Modifier
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .align(Alignment.Start),
            modifier = Modifier.height(16.dp),
            sectionTitle = String.format(
                stringResource(R.string.string_colon_string),
                stringResource(R.string.content_guide_magazine_list_my_magazines_section_title),
                getMagazineSortTypeDisplayText(
                    currentSortType = currentMagazineSortType
                )
            ).uppercase(),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the search field whatever row width remains after the 4dp spacer,
            // the 24dp sort button box and the 16dp trailing spacer.
            SearchBar(
                modifier = Modifier.weight(1f),
                query = currentQueryText,
                listState = listState,
                onQueryChange = { value -> onUpdateMagazineQuery(value) },
                onClear = { onUpdateMagazineQuery("") },
            )
            Spacer(modifier = Modifier.width(4.dp))
            // The Box wraps both the button and the DropdownMenu so the menu is anchored to the
            // sort button's position.
            Box(
                modifier = Modifier.size(24.dp)
            ) {
                ResourceIconButton(
                    R.drawable.ic_sort,
                    {
                        // Pressing the sort button while the menu is open closes it.
                        showSortMenu.value = !showSortMenu.value
                    },
                    tint = colorResource(CoreUiR.color.text_primary),
                )

                // A tap outside the menu or a back press routes here and always closes it,
                // whatever state it had.
                DropdownMenu(
                    expanded = showSortMenu.value,
                    onDismissRequest = { showSortMenu.value = false },
                ) {
                    // One menu item per MagazineSortType entry, in enum declaration order. Each
                    // click handler is built by DismissAfterSelect from the sort callback, that
                    // entry and the menu-open state. Each item's content receives both the current
                    // and the candidate sort type.
                    MagazineSortType.entries.forEach { sortType ->
                        DropdownMenuItem(
                            onClick = DismissAfterSelect(onUpdateMagazineSortType, sortType, showSortMenu),
                            content = { DropdownItemContent(currentMagazineSortType, sortType)(this) },
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.width(16.dp))
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            verticalArrangement = Arrangement.Top,
        ) {

            // The no-results text needs both a non-empty query and an empty list. An empty list
            // with no query shows no message, just the all-magazines item.
            if (!isQueryEmpty && allMagazines.isEmpty()) {
                item(key = "empty_search") {
                    Text(
                        text = stringResource(R.string.magazine_list_search_no_results),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 50.dp, horizontal = 14.dp),
                        textAlign = TextAlign.Center,
                        color = colorResource(id = CoreUiR.color.text_tertiary),
                    )
                }
            }
            // All magazines, and the new-magazine tile decision driven by isQueryEmpty, are placed
            // in one lazy item with a fixed key. The list therefore has at most two items, and its
            // keys never collide.
            item(
                key = "all_magazines_list",
                content = { MagazineListItemContent(isQueryEmpty, onNewMagazineClicked, allMagazines, onMagazineSelected)(this) },
            )
        }
    }
}

/**
 * Magazine tile item.
 *
 * Displays a magazine cover, title, last updated date, and visibility status.
 */
@Composable
internal fun MagazineItem(
    magazine: Magazine,
    onMagazineSelected: (magazine: Magazine) -> Unit,
) {
    // Padding comes before clickable in the modifier chain, so the 12dp outer margin is not part
    // of the tap target. A tap anywhere inside reports the whole magazine object.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(12.dp)
            .clickable {
                onMagazineSelected(magazine)
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Thumbnail size is fixed inside MagazineThumbnail. The text column takes the remaining
        // row width through weight(1f).
        MagazineThumbnail(
            imageUrl = magazine.imageURL,
            contentDescription = magazine.title
        )
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .weight(1f, fill = true)
                .padding(horizontal = 15.dp)
        ) {
            Text(
                text = magazine.title.uppercase(),
                color = colorResource(id = CoreUiR.color.text_primary),
                style = BylineStyles.bylineLinkStyle
            )

            // Last updated date
            val lastUpdated = if (magazine.magazineDateLastPosted > 0) {
                magazine.magazineDateLastPosted
            } else {
                magazine.magazineDateCreated
            }
            // A positive last-posted time wins; zero or a negative value falls back to the
            // creation time. For example, dateLastPosted = 0 and dateCreated = 1000 formats 1000.
            // formatRelativeTime needs a Context, taken from the composition.
            val formattedDateRange = formatRelativeTime(lastUpdated, LocalContext.current, false)
            Text(
                text = stringResource(id = R.string.last_updated_format, formattedDateRange),
                color = colorResource(id = CoreUiR.color.text_primary),
                style = TextStyles.captionStyle,
            )
            // Private magazines get a lock icon plus the private label in a row. Public ones get
            // only the public label, with no icon, so the two layouts differ in width.
            if (magazine.isPrivate) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Filled.Lock,
                        contentDescription = "",
                        modifier = Modifier.size(10.dp),
                        tint = colorResource(id = CoreUiR.color.text_tertiary)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = stringResource(id = R.string.magazine_private),
                        color = colorResource(id = CoreUiR.color.text_tertiary),
                        style = TextStyles.captionStyle
                    )
                }
            } else {
                Text(
                        text = stringResource(id = R.string.magazine_public),
                        color = colorResource(id = CoreUiR.color.text_tertiary),
                        style = TextStyles.captionStyle
                )
            }
        }
    }
}

/**
 * Special "create new magazine" tile.
 *
 * Without the shadow flag, the icon is drawn inside a bordered box.
 */
@Composable
internal fun NewMagazineItem(
    shouldShowShadow: Boolean,
    onMagazineAdded: () -> Unit,
) {
    // Same padding-then-clickable order as MagazineItem, so the tap target excludes the 12dp
    // margin. The callback receives no arguments.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(12.dp)
            .clickable {
                onMagazineAdded()
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The bordered box is 56x96dp, taller than the 56x69dp thumbnail. The shadow variant draws
        // the bare icon at 56x69dp, matching the thumbnail, and tints it with the primary text
        // color instead of gray.
        if (!shouldShowShadow) {
            Box(
                modifier = Modifier
                    .width(56.dp)
                    .height(96.dp)
                    .border(
                        BorderStroke(2.dp, colorResource(R.color.translucent_black_12)),
                        RoundedCornerShape(cornerRadius)
                    )
                    .background(
                        color = colorResource(R.color.white),
                        shape = RoundedCornerShape(cornerRadius)
                    )
                    .clip(RoundedCornerShape(cornerRadius)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(R.drawable.create_new_magazine),
                    contentDescription = "",
                    modifier = Modifier.padding(14.dp),
                    tint = colorResource(R.color.gray_medium)
                )
            }
        } else {
            Icon(
                painter = painterResource(R.drawable.create_new_magazine),
                contentDescription = "",
                modifier = Modifier
                    .width(56.dp)
                    .height(69.dp),
                tint = colorResource(id = CoreUiR.color.text_primary)
            )
        }
        // Same column setup as MagazineItem, so the title and caption text line up with the titles
        // of the regular magazine rows.
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .weight(1f, fill = true)
                .padding(horizontal = 15.dp)
        ) {
            Text(
                text = stringResource(R.string.create_magazine_title).uppercase(),
                color = colorResource(id = CoreUiR.color.text_primary),
                style = BylineStyles.bylineLinkStyle
            )
            Text(
                text = stringResource(id = R.string.create_new_magazine),
                color = colorResource(id = CoreUiR.color.text_primary),
                style = TextStyles.captionStyle,
            )
        }
    }
}

/**
 * Magazine cover image thumbnail.
 *
 * Displays the magazine's cover photo or a placeholder if no image exists.
 *
 * Design:
 * - Rounded corners (8dp radius)
 * - Photo: Scale crop to fill space
 * - No image: Reverse surface background with the small logo icon
 */
@Composable
internal fun MagazineThumbnail(imageUrl: String?, contentDescription: String) {
    // isNullOrEmpty sends both null and "" to the placeholder. AsyncImage is only asked to load a
    // non-empty URL.
    if (!imageUrl.isNullOrEmpty()) {
        // Crop scaling fills the 56x69dp frame, cutting off overflow rather than letterboxing. The
        // clip rounds the image's corners.
        AsyncImage(
            model = imageUrl,
            contentDescription = contentDescription,
            modifier = Modifier
                .width(56.dp)
                .height(69.dp)
                .clip(RoundedCornerShape(cornerRadius)),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop
        )
    } else {
        // The placeholder keeps the same 56x69dp size as the photo variant, so rows line up
        // whether or not a cover exists.
        Box(
            modifier = Modifier
                .width(56.dp)
                .height(69.dp)
                .border(
                    BorderStroke(2.dp, colorResource(R.color.translucent_black_12)),
                    RoundedCornerShape(cornerRadius)
                )
                .background(
                    colorResource(CoreUiR.color.surface_primary_reverse),
                    RoundedCornerShape(cornerRadius)
                )
                .clip(RoundedCornerShape(cornerRadius)),
            contentAlignment = Alignment.Center
        ) {
            // align(BottomStart) overrides the Box's centered contentAlignment for this icon.
            // Color.Unspecified keeps the drawable's own colors instead of tinting them.
            Icon(
                painter = painterResource(R.drawable.ic_flip_logo_small),
                contentDescription = "",
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                tint = Color.Unspecified
            )
        }
    }
}

/**
 * Top bar with title and back button.
 *
 * Displays the back arrow and the screen title at the top of the screen
 *
 */
@SuppressLint("MissingPermission")
@Composable
internal fun TopBar(
    onBackClicked: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The arrow button only forwards the tap to onBackClicked; it handles no navigation
        // itself.
        VectorIconButton(
            Icons.Outlined.ArrowBack,
            { onBackClicked() },
            tint = colorResource(id = CoreUiR.color.text_primary),
        )

        // weight(1f) lets the uppercased title take all width after the back button.
        Text(
            text = stringResource(R.string.action_sheet_flip_item_into_magazine).uppercase(),
            style = BylineStyles.bylineTitleStyle,
            color = colorResource(id = CoreUiR.color.text_primary),
            modifier = Modifier
                .weight(1f, fill = true)
                .padding(horizontal = 12.dp)
        )
    }
}

/**
 * Caption display field.
 *
 * Displays the user's avatar and the caption that will be posted with the shared content.
 * Shows a placeholder when empty, or the actual text content.
 * Also displays a clear button when there is text content.
 */
@Composable
internal fun AddCaptionButton(
    caption: TextWithMentions,
    username: String,
    userAvatarUrl: String?,
    onCaptionAddClick: () -> Unit,
    onCaptionClearClick: () -> Unit,
){
    // An empty caption is shown as the placeholder text
    val displayedCaption = if (caption.text.isEmpty()) {
        // An empty caption is swapped for a TextWithMentions built from the placeholder resource.
        // This swapped value is only used for display.
        TextWithMentions(stringResource(R.string.flip_compose_caption_placeholder_with_image_text))
    } else {
        caption
    }
    val shape = RoundedCornerShape(40.dp)
    // The whole rounded surface is clickable and opens caption editing. The border is drawn before
    // the clip, both using the same 40dp shape.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 12.dp)
            .border(
                width=2.dp,
                color=colorResource(id = CoreUiR.color.border_stroke),
                shape=shape)
            .clip(
                shape=shape)
            .clickable {
                onCaptionAddClick()
            },
        shape = shape,
        color = colorResource(id = CoreUiR.color.surface_primary),
        elevation = 0.dp,
    ) {
        Row(
            modifier = Modifier
                .padding(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The avatar is 40dp and built from the username and avatar URL. The Row's Top
            // alignment is overridden for the text below but not for the avatar.
            UserAvatar(40.dp, username, userAvatarUrl)

            Spacer(modifier = Modifier.size(8.dp))

            // Shows at most one line of the caption or placeholder. Taps on the text use a handler
            // built by InvokeOnIndex from the same add-caption callback that the surface click
            // uses.
            MentionsText(
                Modifier
                    .align(Alignment.CenterVertically)
                    .weight(1f),
                displayedCaption,
                {},
                TextStyle(fontFamily = TextStyles.sansFamily),
                maxLines = 1,
                onClick = InvokeOnIndex(onCaptionAddClick),
            )

            Spacer(modifier = Modifier.size(8.dp))
            // Visibility checks the original caption, not displayedCaption, so the clear control
            // never appears while the placeholder is shown. this@Row passes the Row scope into the
            // content builder.
            AnimatedVisibility(
                visible = caption.text.isNotEmpty(),
                content = { AddCaptionButtonContent(this@Row, onCaptionClearClick)(this) },
            )
        }
    }

}

/**
 * Search bar with clear button and focus handling.
 *
 * Provides a text input field for filtering magazines with:
 * - Clear button that appears when text is entered
 * - Focus is cleared on the Enter key or the keyboard search action
 *
 */
@Composable
internal fun SearchBar(
    modifier: Modifier = Modifier,
    query: String,
    listState: LazyListState,
    onQueryChange: (String) -> Unit,
    onClear: () -> Unit,
) {
    // Clearing focus from the Enter key or the IME search action dismisses the soft keyboard and
    // leaves the field unfocused. The query text is unchanged.
    val focusManager = LocalFocusManager.current
    // Scope tied to this composition, passed with listState to the trailing clear content. Work
    // launched in it is cancelled when SearchBar leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    val colors = TextFieldDefaults.textFieldColors(
        textColor = colorResource(CoreUiR.color.surface_primary_reverse_emphasis),
        placeholderColor = colorResource(CoreUiR.color.text_tertiary),
        backgroundColor = colorResource(CoreUiR.color.surface_tertiary),
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
    )
    // The field is controlled: every edit goes to onQueryChange, and it only shows new text once
    // the caller passes a new query back in.
    TextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier
            .wrapContentHeight()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .onKeyEvent { event ->
                var consumed = false
                // Only the key code is checked, not the action, so both key-down and key-up of
                // Enter clear focus and are consumed. Every other key returns false and reaches
                // the field normally.
                if (event.nativeKeyEvent.keyCode == KEYCODE_ENTER) {
                    focusManager.clearFocus()
                    consumed = true
                }
                consumed
            },
        textStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
        placeholder = { Text(text = stringResource(R.string.search)) },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        trailingIcon = {
            AnimatedVisibility(
                visible = query.isNotEmpty(),
                content = { SearchBarContent(onClear, coroutineScope, listState)(this) },
            )
        },
        keyboardOptions = KeyboardOptions(autoCorrect = false, imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(
            onSearch = {
                focusManager.clearFocus()
            },
        ),
        singleLine = true,
        shape = RoundedCornerShape(50.dp),
        colors = colors,
    )
}


/**
 * Section header preceded by a spacer.
 *
 * Displays a section title in upper case.
 */
@Composable
internal fun MagazineHeader(
    textModifier: Modifier = Modifier,
    modifier: Modifier = Modifier,
    sectionTitle: String
) {
    // The modifier parameter only shapes this leading spacer; textModifier shapes the text. A
    // caller can set vertical spacing above the title without touching the title's padding.
    Spacer(modifier = modifier)
    // The title is uppercased here regardless of what the caller passes.
    Text(
        text = sectionTitle.uppercase(),
        color = colorResource(id = CoreUiR.color.text_tertiary),
        modifier = textModifier,
        style = TextStyles.Header.label,
    )
}

    /**
     * Helper method to convert MagazineSortType enum value to a localized display string.
     */
    @Composable
    internal fun getMagazineSortTypeDisplayText(currentSortType: MagazineSortType): String {
        // This when is an expression over the enum, so it must cover every MagazineSortType entry.
        // Adding an entry stops compilation until it gets a string here.
        return when (currentSortType) {
            MagazineSortType.MY_ORDER -> {
                stringResource(R.string.sort_toc_tiles_by_my_order)
            }
            MagazineSortType.MOST_RECENT -> {
                stringResource(R.string.custom_feeds_sort_option_most_recent_title)
            }
            MagazineSortType.A_TO_Z -> {
                stringResource(R.string.sort_option_alphabetical_a_to_z)
            }
            MagazineSortType.Z_TO_A -> {
                stringResource(R.string.sort_option_alphabetical_z_to_a)
            }
        }
    }
