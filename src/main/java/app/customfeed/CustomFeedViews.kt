package app.customfeed

import android.view.KeyEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import flipboard.core.R as FlipboardCoreR
import com.flipboard.ui.core.R as UiCoreR

import ui.button.FLButtonDefaults
import ui.button.FlTextButton
import ui.button.flIconButtonRes
import ui.core.textfield.FLTextFieldDefaults
import ui.modifier.defaultItemPadding
import typography.TextStyles

import kotlin.random.Random

/**
 * Builds one lazy-list section with two parts: a sticky header row and a single item that lays the
 * sources out two to a row. The number shown is capped by shouldExpand. For example, 40 sources
 * with the defaults show 15 when collapsed and 30 when expanded, while 10 sources show all 10
 * either way. enableExpandableHeader is not used for the header; it is passed to each cell as
 * allowBrandSelection.
 */
@OptIn(ExperimentalFoundationApi::class)
fun LazyListScope.sourceFlowTwoColumnGrid(
    headerText: String,
    feedSources: List<FeedSource>,
    enableExpandableHeader: Boolean,
    shouldExpand: Boolean,
    topicsCollapsedQuantity: Int = 15,
    topicsExpandedQuantity: Int = 30,
    onExpandClick: (() -> Unit)?,
    emptyListMessage: String? = null,
    onSourceClick: (feedSource: FeedSource, inFeed: Boolean) -> Unit
) {
    // The header sticks to the top while its section scrolls. The whole row is clickable only when
    // onExpandClick is non-null, so the title toggles the section just as the chevron does.
    stickyHeader {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = onExpandClick != null) { onExpandClick?.invoke() }
                .background(colorResource(id = UiCoreR.color.surface_primary)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = headerText,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(id = UiCoreR.color.text_primary),
                style = TextStyles.Header.sectionTitle
            )
            // The 32dp spacer in the else branch equals the 24dp chevron plus its 8dp trailing
            // spacer. This keeps the weighted title the same width whether or not a toggle is
            // offered.
            if (onExpandClick != null) {
                ShowMoreExpandableButton(shouldExpand, onExpandClick)
                Spacer(modifier = Modifier.width(8.dp))
            } else {
                Spacer(modifier = Modifier.width(32.dp))
            }
        }
    }

    // take() never throws on a short list and returns the whole list when it has fewer entries
    // than the cap. A cap of zero or less yields an empty list, which falls through to the
    // empty-message branch below.
    val list = feedSources.take(if (shouldExpand) topicsExpandedQuantity else topicsCollapsedQuantity)
    // Keying a non-empty item on the list's hashCode means that any change to the visible sources,
    // or to how many are shown, gives the item a new key. The lazy list then treats it as a
    // different item rather than reusing the old one.
    item(key = if (list.isEmpty()) "sources-${Random.nextInt()}" else list.hashCode()) {
        if (list.isNotEmpty()) {
            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
            ) {
                // chunked(2) pairs the sources in order. For five sources the rows are [a,b],
                // [c,d] and [e], so only the last row can hold a single entry.
                list.chunked(2).forEach { sourceRow ->
                    Row(modifier = Modifier.fillMaxWidth()) {
                        sourceItemCell(
                            sourceRow[0],
                            Modifier
                                .weight(1f)
                                .padding(4.dp),
                            enableExpandableHeader,
                            onSourceClick
                        )
                        // A row with one source fills its second half with a weighted spacer. The
                        // lone cell then stays half-width instead of stretching across the row.
                        if (sourceRow.size == 2) {
                            sourceItemCell(
                                sourceRow[1],
                                Modifier
                                    .weight(1f)
                                    .padding(4.dp),
                                enableExpandableHeader,
                                onSourceClick
                            )
                        } else {
                            // Both the spacer and the cells use weight 1, so each column gets the
                            // same share of the row width.
                            Spacer(modifier = Modifier.weight(1f))
                        }

                    }
                }
            }
        } else {
            // When the list is empty and no message is given, or the message is empty, the item
            // renders nothing. The section is then only its header.
            if (!emptyListMessage.isNullOrEmpty()) {
                Text(
                    text = emptyListMessage,
                    modifier = Modifier
                        .height(64.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = colorResource(id = UiCoreR.color.text_primary),
                    style = TextStyles.Header.label,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Has the same header, cap and empty handling as the two-column grid above. The difference is that
 * the shown sources go into a FlowRow, so each cell keeps its own width and wraps to a new line
 * when the row runs out of room.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
fun LazyListScope.sourceFlowGrid(
    headerText: String,
    feedSources: List<FeedSource>,
    enableExpandableHeader: Boolean,
    shouldExpand: Boolean,
    topicsCollapsedQuantity: Int = 15,
    topicsExpandedQuantity: Int = 30,
    onExpandClick: (() -> Unit)?,
    emptyListMessage: String? = null,
    onSourceClick: (feedSource: FeedSource, inFeed: Boolean) -> Unit
) {
    stickyHeader {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = onExpandClick != null) { onExpandClick?.invoke() }
                .background(colorResource(id = UiCoreR.color.surface_primary)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = headerText,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(id = UiCoreR.color.text_primary),
                style = TextStyles.Header.sectionTitle
            )
            if (onExpandClick != null) {
                ShowMoreExpandableButton(shouldExpand, onExpandClick)
                Spacer(modifier = Modifier.width(8.dp))
            } else {
                Spacer(modifier = Modifier.width(32.dp))
            }
        }
    }

    // The cap follows the same rule as in the two-column grid: the expanded count when
    // shouldExpand is true, otherwise the collapsed count.
    val list = feedSources.take(if (shouldExpand) topicsExpandedQuantity else topicsCollapsedQuantity)
    item(key = if (list.isEmpty()) "sources-${Random.nextInt()}" else list.hashCode()) {
        if (list.isNotEmpty()) {
            // Cells get only padding and no weight. Their width therefore comes from each source's
            // own Item content.
            FlowRow(modifier = Modifier.padding(16.dp)) {
                list.forEach {
                    sourceItemCell(it, Modifier.padding(4.dp), enableExpandableHeader, onSourceClick)
                }
            }
        } else {
            if (!emptyListMessage.isNullOrEmpty()) {
                Text(
                    text = emptyListMessage,
                    modifier = Modifier
                        .height(64.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = colorResource(id = UiCoreR.color.text_primary),
                    style = TextStyles.Header.label,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Has two states. The collapsed state is a tappable prompt row, and the open state is a form with
 * a URL field, an optional error line, and Cancel and Add buttons. The URL text lives here, and
 * submission goes out through onAddSubmitted. Whether submission is allowed and any error text
 * come in through addRssFeedState.
 */
@Composable
fun AddRssEntryItem(
    modifier: Modifier = Modifier,
    addRssFeedState: RssFeedStatus,
    initialUrlEntry: String,
    onAddSubmitted: (String) -> Unit
) {
    // remember seeds the field from initialUrlEntry only on first composition. Later changes to
    // initialUrlEntry do not replace what the user has typed.
    var feedUrl by remember { mutableStateOf(initialUrlEntry) }
    // The state is held outside the if/else, so it survives switching between the prompt and the
    // form. A URL typed before Cancel is still there when the form is opened again.
    var hasErrorBeenChecked by remember { mutableStateOf(false) }
    val focusRequester = FocusRequester()
    Surface(modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = colorResource(id = UiCoreR.color.surface_tertiary),
        elevation = 4.dp
    ) {
        // True shows the entry form; false shows the single-line prompt that opens it.
        if (hasErrorBeenChecked) {
            Column(modifier = Modifier.padding(horizontal = 2.dp, vertical = 0.dp)) {
                Text(
                    text = "Enter the full url for the RSS feed to add.",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    color = colorResource(id = UiCoreR.color.text_primary),
                    style = TextStyles.Body.caption
                )
                // The field is single line. Both the Done and Next keyboard actions submit the
                // current text, the same as the Add button.
                TextField(
                    value = feedUrl,
                    onValueChange = { feedUrl = it },
                    modifier = Modifier
                        .background(colorResource(id = UiCoreR.color.surface_secondary))
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .focusRequester(focusRequester),
                    textStyle = TextStyles.Body.regular,
                    placeholder = { Text(text = "https://") },
                    keyboardActions = KeyboardActions(
                        onDone = { onAddSubmitted(feedUrl) },
                        onNext = { onAddSubmitted(feedUrl) }
                    ),
                    singleLine = true,
                    maxLines = 1,
                    colors = FLTextFieldDefaults.textFieldColors()
                )
                // The error line appears only while the status carries a non-null errorMessage. It
                // is drawn in the brand red colour under the field.
                addRssFeedState.errorMessage?.let { errorMessage ->
                    Text(
                        text = errorMessage,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        color = colorResource(id = FlipboardCoreR.color.brand_red),
                        style = TextStyles.Body.caption
                    )
                }

                // The three children use equal weights, so Cancel and Add each take a third of the
                // width with an empty third between them.
                Row(modifier = Modifier.fillMaxWidth()) {
                    FlTextButton(
                        "CANCEL",
                        MaterialTheme.typography.button,
                        { hasErrorBeenChecked = false },
                        Modifier
                            .height(44.dp)
                            .weight(1f),
                        false,
                        colors = FLButtonDefaults.buttonColors(),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp)
                    )
                    Spacer(
                        modifier = Modifier
                            .height(44.dp)
                            .weight(1f)
                    )
                    // The Add button passes the current field text to onAddSubmitted and is
                    // enabled or disabled by addRssFeedState.isEnabled. Its enabled state does not
                    // depend on what has been typed.
                    FlTextButton(
                        "ADD FEED",
                        MaterialTheme.typography.button,
                        { onAddSubmitted(feedUrl) },
                        Modifier
                            .height(44.dp)
                            .weight(1f),
                        addRssFeedState.isEnabled,
                        elevation = 16.dp,
                        colors = FLButtonDefaults.buttonColors(),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp)
                    )
                }
            }
            // The effect is keyed on Unit inside the form branch, so it runs each time the form
            // enters composition. Opening the form therefore moves focus into the URL field.
            LaunchedEffect(Unit) {
                focusRequester.requestFocus()
            }
        } else {
            // Tapping anywhere on the prompt row switches to the form. Nothing is submitted from
            // this state.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultItemPadding()
                    .clickable { hasErrorBeenChecked = true },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Not seeing the RSS feed you want? Tap here to add one.",
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .align(Alignment.CenterVertically),
                    color = colorResource(id = UiCoreR.color.text_primary),
                    style = TextStyles.Body.regular,
                    textAlign = TextAlign.Start
                )
            }
        }
    }
}

/**
 * An outlined action chip: an icon and an upper-cased label inside a dashed rectangle. The outline
 * is drawn behind the content rather than given by a border modifier.
 */
@Composable
fun DashRectActionButton(
    actionIcon: ImageVector,
    actionName: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The colour is read here in composable scope because colorResource cannot be called inside
    // the drawBehind lambda, which is a plain draw scope.
    val brandRed = colorResource(id = FlipboardCoreR.color.brand_red)
    Box(modifier = modifier
        .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = ripple(bounded = true),
            onClick = onClick
        )
        .drawBehind {
            // The stroke width and dash lengths are in pixels, not dp, so the dashes look thinner
            // on denser screens. The pattern is 16px drawn, then an 8px gap. The rectangle covers
            // the Box bounds and the stroke is centred on that edge.
            drawRoundRect(
                color = brandRed, style = Stroke(
                    width = 6f,
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(16f, 8f),
                        0f
                    )
                )
            )
        }) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                actionIcon,
                null,
                modifier = Modifier.size(16.dp),
                tint = colorResource(id = UiCoreR.color.text_primary)
            )
            // The label is upper-cased with the default locale rules of String.uppercase().
            // maxLines = 1 keeps the chip a single line high.
            Text(
                text = actionName.uppercase(),
                color = colorResource(id = UiCoreR.color.text_primary),
                maxLines = 1,
                style = TextStyles.Header.label
            )
        }
    }
}

/**
 * A 32dp-tall rounded placeholder for one website entry. Its width comes from the caller, and it
 * is filled with the animated shimmer gradient at the default sweep.
 */
@Composable
fun DomainLoadingItem(width: Dp) {
    Box(
        modifier = Modifier
            .padding(4.dp)
            .height(32.dp)
            .width(width)
            .clip(RoundedCornerShape(8.dp))
            .background(shimmerBrush())
    )
}

/**
 * Wraps a Material TextField with an optional error caption below it. The caller owns the text
 * value, focus handling and keyboard behaviour through the parameters.
 */
@Composable
fun FeedFieldEntry(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    maxLines: Int = 1,
    textStyle: TextStyle = TextStyles.Body.caption,
    colors: TextFieldColors = FLTextFieldDefaults.entryTextFieldColors(),
    isError: Boolean = false,
    errorText: String? = null,
    enabled: Boolean = true,
    placeholderText: String? = null,
    singleLine: Boolean = true,
    focusRequester: FocusRequester = FocusRequester(),
    onFocusChanged: (FocusState) -> Unit = {},
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {
    // Padding and sizing come only from the caller's modifier on this Column; the field itself
    // gets only focus modifiers.
    Column(modifier = modifier) {
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .onFocusChanged(onFocusChanged)
                .focusRequester(focusRequester),
            enabled = enabled,
            textStyle = textStyle,
            placeholder = {
                if (placeholderText != null) {
                    // The placeholder slot is always passed, so when placeholderText is null the
                    // slot composes nothing. The placeholder uses the same style as the entered
                    // text.
                    Text(text = placeholderText, style = textStyle)
                }
            },
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines,
            colors = colors
        )
        // The error text shows only when isError is true and errorText is non-null. Setting
        // isError alone does not add a caption here, and it is not forwarded to the TextField.
        if (isError && errorText != null) {
            Text(
                text = errorText,
                modifier = Modifier.padding(8.dp),
                color = colorResource(id = FlipboardCoreR.color.brand_red),
                style = MaterialTheme.typography.caption
            )
        }
    }
}

/**
 * Two fixed tabs, where index 0 is Following and index 1 is Recommended. The selected tab comes
 * wholly from isRecommended, and this composable keeps no state of its own.
 */
@Composable
fun FollowingOrRecommendedTextSwitch(
    isRecommended: Boolean = false,
    onClick: () -> Unit = {}
) {
    val options = listOf("Following", "Recommended")
    // The tab row is fixed at 300dp by 48dp whatever the width of its parent.
    TabRow(
        selectedTabIndex = if (isRecommended) 1 else 0,
        modifier = Modifier
            .width(300.dp)
            .height(48.dp),
        backgroundColor = colorResource(id = UiCoreR.color.surface_primary),
        contentColor = colorResource(id = FlipboardCoreR.color.brand_red)
    ) {
        val selectedIndex = if (isRecommended) 1 else 0
        // onClick fires only when the unselected tab is tapped, and it carries no index. With two
        // tabs, the caller can treat each call as a toggle of isRecommended.
        options.forEachIndexed { index, label ->
            Tab(
                selected = selectedIndex == index,
                onClick = { if (selectedIndex != index) onClick() },
                modifier = Modifier,
                text = { Text(text = label.uppercase()) }
            )
        }
    }
}

/**
 * A RowScope extension, because weight(1f) needs a Row. Two of these side by side each take half
 * the row, as used for the magazine placeholders.
 */
@Composable
fun RowScope.MagazineLoadingItem() {
    Box(
        modifier = Modifier
            .padding(4.dp)
            .height(96.dp)
            .weight(1f)
            .background(shimmerBrush(targetValue = 500f))
    )
}

/**
 * Like the website placeholder but with a 36dp corner radius. On a 32dp-tall box that fully rounds
 * the ends into a pill.
 */
@Composable
fun ProfileLoadingItem(width: Dp) {
    Box(
        modifier = Modifier
            .padding(4.dp)
            .height(32.dp)
            .width(width)
            .clip(RoundedCornerShape(36.dp))
            .background(shimmerBrush())
    )
}

/**
 * A pill-shaped search field whose text and clearing are controlled by the caller. Both the
 * hardware Enter key and the keyboard's search action only clear focus and do not submit anything.
 */
@Composable
fun SearchBar(
    modifier: Modifier = Modifier,
    searchBarText: String,
    onValueChanged: (String) -> Unit,
    onClearClicked: () -> Unit
) {
    // Read in composable scope so that the key and keyboard lambdas below can clear focus later.
    val focusManager = LocalFocusManager.current
    TextField(
        value = searchBarText,
        onValueChange = onValueChanged,
        modifier = modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .onKeyEvent { event ->
                if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Only the key code is checked, so both the press and the release of Enter are
                    // consumed. Each of them clears focus.
                    focusManager.clearFocus()
                    true
                } else {
                    false
                }
            },
        textStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
        placeholder = { Text(text = "Search") },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        trailingIcon = {
            AnimatedVisibility(visible = searchBarText.isNotEmpty()) {
                // The clear button is present only while there is text, and its appearance and
                // removal are animated. Emptying the text is left to the caller's onClearClicked.
                IconButton(onClick = onClearClicked) {
                    Icon(Icons.Filled.Close, contentDescription = null)
                }
            }
        },
        keyboardOptions = KeyboardOptions(autoCorrect = false, imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
        singleLine = true,
        shape = RoundedCornerShape(50.dp),
        colors = TextFieldDefaults.textFieldColors(
            textColor = colorResource(id = UiCoreR.color.surface_primary_reverse_emphasis),
            backgroundColor = colorResource(id = UiCoreR.color.surface_tertiary),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        )
    )
}

/**
 * A chevron icon button whose rotation animates between -90 degrees (collapsed) and 90 degrees
 * (expanded). A change to isExpanded turns it through 180 degrees.
 */
@Composable
fun ShowMoreExpandableButton(isExpanded: Boolean, onExpandClicked: () -> Unit) {
    // updateTransition animates from the previous state to the new one when isExpanded changes. On
    // first composition it starts at the target angle with no animation.
    val transition = updateTransition(targetState = isExpanded, label = "Show more transition")
    val rotation by transition.animateFloat(label = "Show more animation") { expanded ->
        if (expanded) 90f else -90f
    }
    flIconButtonRes(
        FlipboardCoreR.drawable.ic_chevron,
        onExpandClicked,
        Modifier
            .rotate(rotation)
            .size(24.dp)
    )
}

/**
 * A scrolling column of shimmer placeholders with one titled section for each type in sourceTypes.
 * Sections always appear in the order Topics, Websites, Magazines, Profiles, whatever the order of
 * the list.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SourcesLoadingContent(
    itemCount: Int = 15,
    widthRange: IntRange = 50..100,
    magazineCount: Int = 15,
    profileCount: Int = 15,
    sourceTypes: List<FeedSourceType> = listOf(
        FeedSourceType.Topic,
        FeedSourceType.Domain,
        FeedSourceType.Magazine,
        FeedSourceType.Profile
    )
) {
    // The random widths are drawn once and kept across recompositions, so the placeholders do not
    // change size on every frame. The list length is the larger of itemCount and profileCount, so
    // every loop below indexes within range. With itemCount 15 and profileCount 20 there are 20
    // widths. The same index gives the same width in the topic, website and profile sections.
    val widths by remember { mutableStateOf(List(maxOf(itemCount, profileCount)) { widthRange.random() }) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
    ) {
        if (sourceTypes.contains(FeedSourceType.Topic)) {
            Text(
                text = "Topics",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(id = UiCoreR.color.text_primary),
                style = TextStyles.Header.sectionTitle
            )
            // Topic and website placeholders both read widths[0 until itemCount]. With the same
            // random widths they form identical rows.
            FlowRow(modifier = Modifier.padding(16.dp)) {
                for (i in 0 until itemCount) {
                    TopicLoadingItem(widths[i].dp)
                }
            }
        }
        if (sourceTypes.contains(FeedSourceType.Domain)) {
            Text(
                text = "Websites",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(id = UiCoreR.color.text_primary),
                style = TextStyles.Header.sectionTitle
            )
            FlowRow(modifier = Modifier.padding(16.dp)) {
                for (i in 0 until itemCount) {
                    DomainLoadingItem(widths[i].dp)
                }
            }
        }
        if (sourceTypes.contains(FeedSourceType.Magazine)) {
            Text(
                text = "Magazines",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(id = UiCoreR.color.text_primary),
                style = TextStyles.Header.sectionTitle
            )
            // two magazine placeholders per row
            val magazineRows = magazineCount / 2
            Box(modifier = Modifier.padding(16.dp)) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Integer division drops an odd remainder: the default 15 gives 7 rows, or 14
                    // placeholders, and a magazineCount of 1 or less gives none.
                    for (row in 0 until magazineRows) {
                        Row(modifier = Modifier.fillMaxWidth()) {
                            MagazineLoadingItem()
                            MagazineLoadingItem()
                        }
                    }
                }
            }
        }
        // The profile section is the only one sized by profileCount instead of itemCount.
        if (sourceTypes.contains(FeedSourceType.Profile)) {
            Text(
                text = "Profiles",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(id = UiCoreR.color.text_primary),
                style = TextStyles.Header.sectionTitle
            )
            FlowRow(modifier = Modifier.padding(16.dp)) {
                for (i in 0 until profileCount) {
                    ProfileLoadingItem(widths[i].dp)
                }
            }
        }
    }
}

/**
 * Unlike the website and profile placeholders, it is not clipped, so its corners stay square. Its
 * shimmer uses a 2000 sweep.
 */
@Composable
fun TopicLoadingItem(width: Dp) {
    Box(
        modifier = Modifier
            .padding(4.dp)
            .height(32.dp)
            .width(width)
            .background(shimmerBrush(targetValue = 2000f))
    )
}

/**
 * Builds a section of filter chips: a sticky header, then one FlowRow holding an optional Add chip
 * followed by the filters. Unlike the source grids, expanding shows every filter rather than a
 * second, larger cap.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
fun LazyListScope.filterFlowGrid(
    filterSource: String?,
    feedFilters: List<FilteredFeedSource>,
    enableExpandableHeader: Boolean,
    shouldExpand: Boolean,
    initFilterQuantity: Int = 10,
    onExpandClick: (() -> Unit)?,
    onFilterClick: (feedFilter: FilteredFeedSource, included: Boolean) -> Unit,
    onAddClick: (() -> Unit)? = null
) {
    // The header row has no click handler of its own; expanding happens only through the chevron.
    stickyHeader {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = UiCoreR.color.surface_primary)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With a null filterSource the sticky row is still emitted but holds no title and no
            // chevron, even when onExpandClick is set.
            filterSource?.also {
                Text(
                    text = filterSource,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                    color = colorResource(id = UiCoreR.color.text_primary),
                    style = TextStyles.Header.sectionTitle,
                )
                // The chevron appears only when a toggle callback is given. Without one, no spacer
                // is added to balance the title.
                onExpandClick?.also {
                    ShowMoreExpandableButton(shouldExpand, onExpandClick)
                    Spacer(modifier = Modifier.width(8.dp))
                }
            }
        }
    }

    // When collapsed, the first initFilterQuantity filters are shown. For example, 25 filters with
    // the default show 10 collapsed and all 25 expanded.
    val list = if (shouldExpand) feedFilters else feedFilters.take(initFilterQuantity)
    val key: Any = if (list.isEmpty()) {
        "filterSources-${Random.nextInt()}" // random key so an empty list still gets a unique item key
    } else {
        list.hashCode()
    }
    item(key = key) {
        // The FlowRow is composed even for an empty list, so a section with an Add callback still
        // shows its Add chip when it has no filters.
        FlowRow(modifier = Modifier.padding(16.dp)) {
            // The Add chip always comes first, ahead of the filters, and uses the same 4dp padding
            // as the filter cells so that they line up.
            onAddClick?.also {
                DashRectActionButton(
                    Icons.Filled.Add,
                    stringResource(id = FlipboardCoreR.string.add_button),
                    Modifier.padding(4.dp),
                    onAddClick
                )
            }
            list.forEach {
                filterItemCell(it, Modifier.padding(4.dp), enableExpandableHeader, onFilterClick)
            }
        }
    }
}

/**
 * Returns a diagonal gradient brush that shifts over time to give a loading shimmer. targetValue
 * sets how far, in pixels, the gradient's end point travels along the diagonal.
 */
@Composable
fun shimmerBrush(showShimmer: Boolean = true, targetValue: Float = 1000f): Brush {
    return if (showShimmer) {
        val shimmerColors = listOf(
            Color.LightGray.copy(alpha = 0.6f),
            Color.LightGray.copy(alpha = 0.2f),
            Color.LightGray.copy(alpha = 0.6f),
        )
        // The infinite transition keeps running while this composable stays in composition. Every
        // frame of it recomposes callers that read the brush.
        val transition = rememberInfiniteTransition(label = "rememberLoadingTransition")
        // Reverse mode moves the value from 0 up to targetValue over 1000ms and back again, so the
        // sweep runs back and forth rather than jumping back to the start.
        val translateAnimation = transition.animateFloat(
            initialValue = 0f,
            targetValue = targetValue,
            animationSpec = infiniteRepeatable(
                animation = tween(1000),
                repeatMode = RepeatMode.Reverse
            ),
            label = "loadingAnimation"
        )
        // The end point runs along the diagonal from (0,0) to (targetValue, targetValue). The
        // pale-dark-pale colour bands stretch and shrink with it, which is what makes the shimmer
        // visible.
        Brush.linearGradient(
            colors = shimmerColors,
            start = Offset.Zero,
            end = Offset(x = translateAnimation.value, y = translateAnimation.value)
        )
    } else {
        // With the shimmer off the brush is fully transparent, so the box shows whatever is drawn
        // behind it.
        Brush.linearGradient(
            colors = listOf(Color.Transparent, Color.Transparent),
            start = Offset.Zero,
            end = Offset.Zero
        )
    }
}

/**
 * Leaves all drawing and click handling to the source's own Item composable. This lets each type
 * of source pick its own look while the grids above stay generic.
 */
@Composable
fun sourceItemCell(
    feedSource: FeedSource,
    modifier: Modifier,
    allowBrandSelection: Boolean,
    onSourceClick: (feedSource: FeedSource, inFeed: Boolean) -> Unit
) {
    feedSource.Item(modifier, allowBrandSelection, onSourceClick)
}

/**
 * Does for filters what sourceItemCell does for sources: the filter's own Item composable draws it
 * and reports clicks through onFilterClick.
 */
@Composable
fun filterItemCell(
    feedFilter: FilteredFeedSource,
    modifier: Modifier,
    allowBrandSelection: Boolean,
    onFilterClick: (feedFilter: FilteredFeedSource, included: Boolean) -> Unit
) {
    feedFilter.Item(modifier, allowBrandSelection, onFilterClick)
}

internal fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readFeedUrl(state: MutableState<String>): String = state.value

internal fun writeFeedUrl(state: MutableState<String>, value: String) {
    state.value = value
}

/** The section builders above under the names and parameters the screens use. */
object CustomFeedViews {
    /**
     * maximumItemsCount sets only the collapsed cap. The expanded cap stays at the grid's default
     * of 30, so a value above 30 makes collapsing show more than expanding.
     */
    fun filterSection(
        scope: LazyListScope,
        header: String,
        sources: List<FeedSource>,
        feedSources: Boolean,
        expanded: Boolean,
        onToggle: () -> Unit,
        noResultsText: String?,
        onItemClick: (FeedSource, Boolean) -> Unit,
        maximumItemsCount: Int = 15,
    ) = scope.sourceFlowGrid(
        headerText = header,
        feedSources = sources,
        enableExpandableHeader = feedSources,
        shouldExpand = expanded,
        topicsCollapsedQuantity = maximumItemsCount,
        onExpandClick = onToggle,
        emptyListMessage = noResultsText,
        onSourceClick = onItemClick,
    )

    /**
     * Uses the two-column layout with the default caps of 15 and 30. onToggle is always wired, so
     * the header always shows the chevron.
     */
    fun magazineSection(
        scope: LazyListScope,
        header: String,
        sources: List<FeedSource>,
        feedSources: Boolean,
        expanded: Boolean,
        onToggle: () -> Unit,
        noResultsText: String?,
        onItemClick: (FeedSource, Boolean) -> Unit,
    ) = scope.sourceFlowTwoColumnGrid(
        headerText = header,
        feedSources = sources,
        enableExpandableHeader = feedSources,
        shouldExpand = expanded,
        onExpandClick = onToggle,
        emptyListMessage = noResultsText,
        onSourceClick = onItemClick,
    )

    /**
     * The section is always expanded with a cap equal to the list size, so every source is shown.
     * Because no toggle is passed, the header gets the 32dp spacer instead of a chevron.
     */
    fun magazineSection(
        scope: LazyListScope,
        header: String,
        sources: List<FeedSource>,
        isChecked: Boolean,
        showFilterIcon: Boolean,
        onClick: (FeedSource, Boolean) -> Unit,
    ) = scope.sourceFlowTwoColumnGrid(
        headerText = header,
        feedSources = sources,
        enableExpandableHeader = isChecked,
        shouldExpand = true,
        topicsExpandedQuantity = sources.size,
        onExpandClick = null,
        onSourceClick = onClick,
    )

    /**
     * The FlowRow counterpart of the uncapped magazine section above: every source is shown, and
     * there is no expand toggle.
     */
    fun sourceSection(
        scope: LazyListScope,
        header: String,
        sources: List<FeedSource>,
        isChecked: Boolean,
        showFilterIcon: Boolean,
        onClick: (FeedSource, Boolean) -> Unit,
    ) = scope.sourceFlowGrid(
        headerText = header,
        feedSources = sources,
        enableExpandableHeader = isChecked,
        shouldExpand = true,
        topicsExpandedQuantity = sources.size,
        onExpandClick = null,
        onSourceClick = onClick,
    )

    /**
     * onEmpty is passed as the Add callback. Because it is non-null, the Add chip always shows at
     * the start of the chips, whether or not the list is empty.
     */
    fun reviewFilterSection(
        scope: LazyListScope,
        header: String,
        sources: List<FilteredFeedSource>,
        feedSources: Boolean,
        expanded: Boolean,
        onToggle: () -> Unit,
        onRemove: (FilteredFeedSource, Boolean) -> Unit,
        onEmpty: () -> Unit,
    ) = scope.filterFlowGrid(
        filterSource = header,
        feedFilters = sources,
        enableExpandableHeader = feedSources,
        shouldExpand = expanded,
        onExpandClick = onToggle,
        onFilterClick = onRemove,
        onAddClick = onEmpty,
    )

    /**
     * A plain forward to AddRssEntryItem, with the URL used only as the field's first value.
     */
    @Composable
    fun addRssEntryItem(
        modifier: Modifier,
        rssFeedStatus: RssFeedStatus,
        rssFeedUrl: String,
        onQueryChange: (String) -> Unit,
    ) = AddRssEntryItem(modifier, rssFeedStatus, rssFeedUrl, onQueryChange)
}
