/*
 * Builds a content-creation screen: a top bar with a close or back icon and an action button, a
 * scrolling body, and a bottom row of buttons for adding a mention, image, camera shot or link.
 * CreateFlipContentScreen holds no state of its own. It takes the current FlipItem, flags and
 * callbacks from its caller and passes slices of them to TopBar, Content and BottomBar. Content
 * lists the caption input, any mention suggestions and one status item chosen by the FlipItem
 * subtype. The remaining composables draw preview cards for processing, error, image, article,
 * status and website items. They share DismissButton for removal, and WebsiteThumbnail and
 * gradientBrush for image backdrops.
 */
package app.compose.singletons

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.flipboard.ui.core.R as UiCoreR
import flipboard.core.R

import ui.button.flIconButtonVector as ClickableIcon
import ui.button.LabelButton
import ui.button.PainterIconButton
import ui.button.VectorIconButton

import ui.images.AvatarImage
import ui.images.NetworkImage

import typography.FlipType

import app.feed.Mention
import app.feed.MentionEditor

import app.support.formatRelativeTime

/**
 * Used both as the avatar size in the card header rows and as the height of the spacer under the
 * caption input in Content.
 */
private val ThumbnailSize = 24.dp
/**
 * Lower bound for the processing card's column height in ProcessingItemCore. MediaHeight is its
 * upper bound and also caps image heights in the status and thumbnail cards.
 */
internal val ProcessingItemMinHeight = 90.dp
internal val MediaHeight = 250.dp

/**
 * Stateless entry point: every value and callback comes from the caller, so a change shows only
 * when the caller recomposes with new arguments. The clear callback reaches Content only when the
 * item is FlipItem.Linkable and noteMode is off; otherwise null is passed, and the preview cards
 * check for null before drawing their dismiss button. isBlank for the bottom bar is true only for
 * FlipItem.BlankItem.
 */
@Composable
fun CreateFlipContentScreen(
  flipStatus: FlipItem,
  accountId: String?,
  noteMode: Boolean,
  isLoading: Boolean,
  canUseCamera: Boolean,
  canMention: Boolean,
  userName: String,
  avatarUrl: String?,
  mentionSuggestions: List<Mention>,
  showBackArrow: Boolean,
  isDoneEnabled: Boolean,
  getTitle: () -> String?,
  entryTextFieldValue: TextFieldValue,
  mentionsString: MentionEditor,
  onTextInputChanged: (TextFieldValue) -> TextFieldValue,
  onMentionSelected: (Mention) -> Unit,
  addMentionButtonClick: () -> Unit,
  addFromImagesButtonClick: () -> Unit,
  addFromCameraButtonClick: () -> Unit,
  addFromLinkButtonClick: () -> Unit,
  onBackPressed: () -> Unit,
  onClearFlipContent: () -> Unit,
  onDoneClick: () -> Unit,
) {
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(color = colorResource(id = UiCoreR.color.surface_secondary)),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // getTitle is called on every recomposition of this screen, and a null result makes TopBar
    // drop the title text entirely.
    TopBar(
      title = getTitle(),
      accountId = accountId,
      isLoading = isLoading,
      isDoneEnabled = isDoneEnabled,
      showBackArrow = showBackArrow,
      onDoneClick = onDoneClick,
      onBackPressed = onBackPressed,
    )

    // weight(1f, true) gives this column all the height left after the two bars, keeping BottomBar
    // at the bottom edge even when the list is short. With fill set to false, a short list would
    // shrink this column and lift BottomBar up.
    Column(
      modifier = Modifier.fillMaxWidth().weight(1f, true)
    ) {
      // Arguments are positional and must follow Content's parameter order; the seventh one is the
      // nullable dismiss callback chosen here.
      Content(
        flipStatus,
        accountId,
        userName,
        avatarUrl,
        mentionSuggestions,
        onMentionSelected,
        if (flipStatus is FlipItem.Linkable && !noteMode) onClearFlipContent else null,
        entryTextFieldValue,
        mentionsString,
        onTextInputChanged,
      )
    }
    BottomBar(
      isBlank = flipStatus is FlipItem.BlankItem,
      noteMode = noteMode,
      canUseCamera = canUseCamera,
      canMention = canMention,
      addMentionButtonClick = addMentionButtonClick,
      addFromImagesButtonClick = addFromImagesButtonClick,
      addFromCameraButtonClick = addFromCameraButtonClick,
      addFromLinkButtonClick = addFromLinkButtonClick,
    )
  }
}

/**
 * Lays out the leading icon, an optional uppercased title and the action button on one row.
 * SpaceBetween pushes the icon and button to the edges, and the weighted title takes the space
 * between them.
 */
@Composable
internal fun TopBar(
  title: String?,
  accountId: String?,
  isLoading: Boolean,
  isDoneEnabled: Boolean,
  showBackArrow: Boolean,
  onDoneClick: () -> Unit,
  onBackPressed: () -> Unit,
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 0.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.SpaceBetween,
  ) {
    // Both glyphs use the same callback: showBackArrow only swaps the close cross for a back
    // arrow.
    ClickableIcon(
      if (showBackArrow) Icons.Filled.ArrowBack else Icons.Filled.Close,
      onBackPressed,
      tint = colorResource(id = UiCoreR.color.text_primary),
    )
    // With a null title nothing fills the middle, and SpaceBetween alone separates icon and
    // button.
    if (title != null) {
      Text(
        title.uppercase(),
        Modifier
          .weight(1f, true)
          .padding(horizontal = 12.dp),
        color = colorResource(id = UiCoreR.color.text_primary),
        style = FlipType.Label.Md,
      )
    }
    // The label switches to the add string only when accountId equals this exact literal; any
    // other value, including null, gets the post string. isLoading and isDoneEnabled are forwarded
    // unchanged to the button.
    LabelButton(
      stringResource(if (accountId == "flipboard") R.string.add_button else R.string.post_button),
      onClick = onDoneClick,
      modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 16.dp),
      enabled = isDoneEnabled,
      loading = isLoading,
    )
  }
}

/**
 * Right-aligned row of 48 dp buttons with 20 dp icons and 8 dp corners. canMention adds the
 * mention button, noteMode hides image, camera and link, and canUseCamera adds camera between
 * image and link. The three add buttons are disabled whenever isBlank is false. Example:
 * canMention true, noteMode false and canUseCamera false give mention, a 12 dp gap, image, a 12 dp
 * gap, link.
 */
@Composable
internal fun BottomBar(
  isBlank: Boolean,
  noteMode: Boolean,
  canUseCamera: Boolean,
  canMention: Boolean,
  addMentionButtonClick: () -> Unit,
  addFromImagesButtonClick: () -> Unit,
  addFromCameraButtonClick: () -> Unit,
  addFromLinkButtonClick: () -> Unit,
) {
  // Used both as the row padding and as the width of every gap between buttons.
  val spacing = 12.dp
  val cornerRadius = 8.dp
  val buttonSize = 48.dp
  val iconSize = 20.dp
  Row(
    modifier = Modifier.fillMaxWidth().padding(spacing),
    horizontalArrangement = Arrangement.End,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The spacer after the mention button is emitted together with it, so the gap appears even
    // when noteMode hides every button that would follow.
    if (canMention) {
      PainterIconButton(
        painterResource(id = R.drawable.ic_mention),
        addMentionButtonClick,
        backgroundColor = colorResource(id = UiCoreR.color.surface_primary),
        size = buttonSize,
        iconSize = iconSize,
        cornerRadius = cornerRadius,
        tint = colorResource(id = UiCoreR.color.text_primary),
      )

      Spacer(modifier = Modifier.width(spacing))
    }

    if (!noteMode) {
      PainterIconButton(
        painterResource(id = R.drawable.ic_image),
        addFromImagesButtonClick,
        backgroundColor = colorResource(id = UiCoreR.color.surface_primary),
        size = buttonSize,
        iconSize = iconSize,
        cornerRadius = cornerRadius,
        disabled = !isBlank,
        tint = colorResource(id = UiCoreR.color.text_primary),
      )
      // The camera button carries its own leading spacer, so leaving it out still leaves exactly
      // one 12 dp gap between image and link.
      if (canUseCamera) {
        Spacer(modifier = Modifier.width(spacing))

        PainterIconButton(
          painterResource(id = R.drawable.ic_camera_outline),
          addFromCameraButtonClick,
          backgroundColor = colorResource(id = UiCoreR.color.surface_primary),
          size = buttonSize,
          iconSize = iconSize,
          cornerRadius = cornerRadius,
          disabled = !isBlank,
          tint = colorResource(id = UiCoreR.color.text_primary),
        )
      }

      Spacer(modifier = Modifier.width(spacing))

      PainterIconButton(
        painterResource(id = R.drawable.ic_link),
        addFromLinkButtonClick,
        backgroundColor = colorResource(id = UiCoreR.color.surface_primary),
        size = buttonSize,
        iconSize = iconSize,
        cornerRadius = cornerRadius,
        disabled = !isBlank,
        tint = colorResource(id = UiCoreR.color.text_primary),
      )
    }
  }
}

/**
 * One LazyColumn with a fixed item order: the caption input, a 24 dp spacer, the mention
 * suggestions, then at most one status item. Each item has a string key, which lets the list keep
 * item state across recompositions as items come and go. The status keys differ per branch, so
 * switching FlipItem subtype replaces that item rather than reusing it.
 */
@Composable
internal fun Content(
  flipItem: FlipItem,
  accountId: String?,
  userName: String,
  avatarUrl: String?,
  mentionSuggestions: List<Mention>,
  onMentionSelected: (Mention) -> Unit,
  onDeselectArticle: (() -> Unit)?,
  textFieldValue: TextFieldValue,
  mentionsString: MentionEditor,
  onTextInputChanged: (TextFieldValue) -> TextFieldValue,
) {
  // Remembered here so the scroll position survives recomposition of Content. It is created
  // inside, so callers have no handle to scroll the list.
  val listState = rememberLazyListState()
  LazyColumn(
    modifier = Modifier
      .fillMaxSize()
      .padding(horizontal = 12.dp),
    state = listState,
  ) {
    // CaptionItemContent is called with the inputs, and its result is invoked with the item scope
    // as this. The input stays first, so suggestions and status render beneath it.
    item(
      key = "Input",
      content = { CaptionItemContent(
        userName,
        avatarUrl,
        flipItem,
        accountId,
        mentionsString,
        textFieldValue,
        onTextInputChanged,
      )(this) },
    )
    item(key = "contentSpacer") { Spacer(modifier = Modifier.height(ThumbnailSize)) }
    if (mentionSuggestions.isNotEmpty()) {
      // Emitted only when there are suggestions. Keys come from each mention's userId through the
      // lambda, which casts every element to Mention. contentType is null for all of them, so all
      // suggestions share one type. LazyColumn needs unique keys, so the list needs distinct
      // userIds.
      items(
        count = mentionSuggestions.size,
        key = IndexedItemKeyMapper({ item: Any -> (item as Mention).userId }, mentionSuggestions),
        contentType = IndexedItemTypeMapper({ _: Any -> null }, mentionSuggestions),
        itemContent = { index -> LazyItemsBody(mentionSuggestions, onMentionSelected)(this, index) },
      )
    }

    // Picks the status item from the FlipItem subtype, and each branch passes the same nullable
    // dismiss callback. A subtype that reaches else adds no status item, leaving just the input
    // and any suggestions.
    when (flipItem) {
      is FlipItem.NoneItem -> {
        item(key = "uploading", content = { ProcessingState(onDeselectArticle)(this) })
      }

      is FlipItem.DomainItem -> {
        item(key = "fetching", content = { FlipState(onDeselectArticle)(this) })
      }

      is FlipItem.CancelItem -> {
        item(key = "uploadingError", content = { ErrorState(onDeselectArticle)(this) })
      }

      is FlipItem.EmptyItem -> {
        item(key = "fetchingError", content = { WebErrorState(flipItem, onDeselectArticle)(this) })
      }

      is FlipItem.DrawableItem -> {
        item(key = "uploadedImage", content = { CreateFlipItemSlot(flipItem, onDeselectArticle)(this) })
      }

      is FlipItem.FlipLinkItem -> {
        item(key = "existingArticle", content = { CreateFlipRowSlot(flipItem, onDeselectArticle)(this) })
      }

      is FlipItem.ArticleItem -> {
        item(key = "selectedWebsite", content = { ImageItem(flipItem, onDeselectArticle)(this) })
      }

      is FlipItem.CaptionedItem -> {
        item(key = "existingStatus", content = { LinkItem(flipItem, onDeselectArticle)(this) })
      }

      else -> Unit
    }
  }
}

/**
 * Processing card with a spinner. It never shows a dismiss button, because ProcessingItemCore
 * hides dismissal while loading even when onDelete is given.
 */
@Composable
internal fun ProcessingItemLoading(
  title: String,
  caption: String,
  onDelete: (() -> Unit)?
) {
  ProcessingItemCore(
    isLoading = true,
    title = title,
    caption = caption,
    onDelete = onDelete,
  )
}

/**
 * Same card after a failure: the spinner is replaced by the warning icon, and the dismiss button
 * appears when onDelete is non-null.
 */
@Composable
internal fun ProcessingItemError(
  title: String,
  caption: String,
  onDelete: (() -> Unit)?
) {
  ProcessingItemCore(
    isLoading = false,
    title = title,
    caption = caption,
    onDelete = onDelete,
    icon = Icons.Filled.Warning,
  )
}

/**
 * Bordered card with 12 dp rounded corners. Its column is centred and clamped between
 * ProcessingItemMinHeight and MediaHeight, that is 90 to 250 dp. The top slot shows a 24 dp
 * spinner when loading, else the icon if one is given, else nothing. The 16 dp spacer below that
 * slot is emitted in every case.
 */
@Composable
internal fun ProcessingItemCore(
  isLoading: Boolean,
  title: String,
  caption: String,
  onDelete: (() -> Unit)?,
  icon: ImageVector? = null,
) {
  Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(12.dp),
    color = colorResource(id = UiCoreR.color.surface_primary),
    border = BorderStroke(1.dp, colorResource(id = UiCoreR.color.divider_tertiary)),
    elevation = 0.dp,
  ) {
    Box {
      // Both conditions are needed: a loading card never offers removal, and a null onDelete
      // leaves nothing to call.
      if (!isLoading && onDelete != null) {
        DismissButton(
          inverse = true,
          onRemoveRequested = onDelete
        )
      }
      Column(
        modifier = Modifier
          .heightIn(max = MediaHeight, min = ProcessingItemMinHeight)
          .fillMaxWidth()
          .align(Alignment.Center)
          .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        if (isLoading) {
          CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
          )
        } else if (icon != null) {
          Icon(
            imageVector = icon,
            contentDescription = "",
            modifier = Modifier.size(24.dp)
          )
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text(
          text = title,
          color = colorResource(id = UiCoreR.color.text_secondary),
          textAlign = TextAlign.Center,
          style = FlipType.Title.Md,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
          text = caption,
          color = colorResource(id = UiCoreR.color.text_tertiary),
          textAlign = TextAlign.Center,
          style = FlipType.Body.Md,
        )
      }
    }
  }
}

/**
 * Shows the image at full width with Fit scaling, so the whole image is visible and its height
 * follows its aspect ratio, with 12 dp rounded corners. The dismiss button uses the non-inverse
 * black style and is left out when onRemoveRequested is null.
 */
@Composable
internal fun UploadedImage(
  uploadedImage: FlipItem.DrawableItem,
  onRemoveRequested: (() -> Unit)?,
) {
  Box(
    modifier = Modifier
      .fillMaxWidth()
  ) {
    NetworkImage(
      uploadedImage.imageUrl,
      "",
      Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(CornerSize(12.dp))),
      contentScale = ContentScale.Fit,
      alignment = Alignment.Center,
    )
    if (onRemoveRequested != null) {
      DismissButton(
        inverse = false,
        onRemoveRequested = onRemoveRequested
      )
    }
  }
}

/**
 * inverse = true gives a white background with a black cross, and false gives the reverse. The
 * full-width box with TopEnd alignment puts the 20 dp button in the top-right corner of the
 * enclosing Box, 16 dp from the end and 12 dp from the top.
 */
@Composable
internal fun DismissButton(
  inverse: Boolean,
  onRemoveRequested: () -> Unit
) {
  val backgroundColor = if (inverse) {
    colorResource(id = R.color.white)
  } else {
    colorResource(id = R.color.black)
  }

  val iconColor = if (inverse) {
    colorResource(id = R.color.black)
  } else {
    colorResource(id = R.color.white)
  }

  Box(
    modifier = Modifier.fillMaxWidth(),
    contentAlignment = Alignment.TopEnd,
  ) {
    VectorIconButton(
      Icons.Filled.Close,
      onRemoveRequested,
      Modifier.padding(end = 16.dp, top = 12.dp),
      backgroundColor = backgroundColor,
      size = 20.dp,
      iconSize = 18.dp,
      cornerRadius = 8.dp,
      tint = iconColor,
    )
  }
}

/**
 * Stacks four layers in one Box: the thumbnail, a publisher row at the top, a text column at the
 * bottom, and the dismiss button last so it draws above the rest. All text is white and is drawn
 * over the thumbnail.
 */
@Composable
internal fun ExistingArticle(
  flipLinkItem: FlipItem.FlipLinkItem,
  onRemoveRequested: (() -> Unit)?
) {
  Box(
    modifier = Modifier.fillMaxWidth(),
  ) {
    WebsiteThumbnail(flipLinkItem.imageUrl)
    // The 32 dp end padding keeps the publisher name away from the top-right corner where
    // DismissButton sits.
    Row(
      modifier = Modifier
        .align(Alignment.TopCenter)
        .fillMaxWidth()
        .padding(start = 8.dp, top = 12.dp, bottom = 8.dp, end = 32.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The avatar shows if either a non-blank image URL or a non-blank name exists; a null name
      // is passed to it as an empty string.
      if (!flipLinkItem.publisherImageUrl.isNullOrBlank() || !flipLinkItem.publisherName.isNullOrBlank()) {
        AvatarImage(
          ThumbnailSize,
          flipLinkItem.publisherName ?: "",
          flipLinkItem.publisherImageUrl,
        )
        Spacer(modifier = Modifier.width(8.dp))
      }
      flipLinkItem.publisherName?.let { publisher ->
        Text(
          text = publisher,
          color = colorResource(id = R.color.white),
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = FlipType.Body.Sm,
        )
      }
    }
    Column(
      modifier = Modifier
        .align(Alignment.BottomCenter)
        .fillMaxWidth()
        .padding(start = 8.dp, bottom = 8.dp, end = 16.dp)
    ) {
      // A publishedAt of zero or below hides the relative-time line.
      if (flipLinkItem.publishedAt > 0L) {
        Text(
          text = formatRelativeTime(flipLinkItem.publishedAt, LocalContext.current, false),
          color = colorResource(id = R.color.white).copy(alpha = 0.6f),
          overflow = TextOverflow.Ellipsis,
          style = FlipType.Body.Sm,
        )
      }
      // Title takes up to four lines and description one line, each ellipsized, and each is
      // dropped when null.
      flipLinkItem.title?.let { title ->
        Text(
          text = title,
          color = colorResource(id = R.color.white),
          overflow = TextOverflow.Ellipsis,
          maxLines = 4,
          style = FlipType.Headline.Sm,
        )
      }
      flipLinkItem.description?.let { description ->
        Text(
          text = description,
          color = colorResource(id = R.color.white),
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = FlipType.Title.Sm,
        )
      }
    }
    onRemoveRequested?.let {
      DismissButton(
        inverse = true,
        onRemoveRequested = it
      )
    }
  }
}

/**
 * Same header and footer layout as ExistingArticle, but the Box itself is clipped to 12 dp
 * corners, capped at MediaHeight and filled with the note background colour. A status without an
 * image therefore still shows as a coloured card. The image is drawn only when hasImage is true
 * and uses Fit scaling, not the Crop used by WebsiteThumbnail.
 */
@Composable
internal fun ExistingStatus(
  captionedItem: FlipItem.CaptionedItem,
  onRemoveRequested: (() -> Unit)?
) {
  Box(
    modifier = Modifier
      .clip(RoundedCornerShape(CornerSize(12.dp)))
      .fillMaxWidth()
      .heightIn(max = MediaHeight)
      .background(colorResource(id = R.color.note_surface_primary)),
  ) {
    if (captionedItem.hasImage) {
      NetworkImage(
        captionedItem.imageUrl,
        captionedItem.title,
        Modifier
          .drawWithContent {
            // drawContent runs first, so the gradient is painted over the loaded image rather than
            // under it.
            drawContent()
            drawRect(gradientBrush(size.height))
          }
          .fillMaxWidth()
          .clip(RoundedCornerShape(CornerSize(12.dp))),
        contentScale = ContentScale.Fit,
        alignment = Alignment.Center,
      )
    }
    Row(
      modifier = Modifier
        .align(Alignment.TopCenter)
        .fillMaxWidth()
        .padding(start = 8.dp, top = 12.dp, bottom = 8.dp, end = 32.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      if (!captionedItem.publisherImageUrl.isNullOrBlank() || !captionedItem.publisherName.isNullOrBlank()) {
        AvatarImage(
          ThumbnailSize,
          captionedItem.publisherName ?: "",
          captionedItem.publisherImageUrl,
        )
        Spacer(modifier = Modifier.width(8.dp))
      }
      captionedItem.publisherName?.let { publisher ->
        Text(
          text = publisher,
          color = colorResource(id = R.color.white),
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = FlipType.Body.Sm,
        )
      }
    }
    Column(
      modifier = Modifier
        .align(Alignment.BottomCenter)
        .fillMaxWidth()
        .padding(start = 8.dp, bottom = 8.dp, end = 16.dp)
    ) {
      if (captionedItem.publishedAt > 0L) {
        Text(
          text = formatRelativeTime(captionedItem.publishedAt, LocalContext.current, false),
          color = colorResource(id = R.color.white).copy(alpha = 0.6f),
          overflow = TextOverflow.Ellipsis,
          style = FlipType.Body.Sm,
        )
      }
      captionedItem.title?.let { title ->
        Text(
          text = title,
          color = colorResource(id = R.color.white),
          overflow = TextOverflow.Ellipsis,
          maxLines = 4,
          style = FlipType.Headline.Sm,
        )
      }
      captionedItem.description?.let { description ->
        Text(
          text = description,
          color = colorResource(id = R.color.white),
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = FlipType.Title.Sm,
        )
      }
    }
    onRemoveRequested?.let {
      DismissButton(
        inverse = true,
        onRemoveRequested = it
      )
    }
  }
}

/**
 * Website preview using the article layout, with three differences. The avatar needs a non-empty
 * publisherImageUrl and is labelled with the domain. The headline line is always shown. The last
 * line shows the domain instead of a description.
 */
@Composable
internal fun SelectedWebsite(
  website: FlipItem.ArticleItem,
  onRemoveRequested: (() -> Unit)?
) {
  Box(
    modifier = Modifier.fillMaxWidth(),
  ) {
    WebsiteThumbnail(website.imageUrl)
    Row(
      modifier = Modifier
        .align(Alignment.TopCenter)
        .fillMaxWidth()
        .padding(start = 8.dp, top = 12.dp, bottom = 8.dp, end = 32.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Uses isNullOrEmpty, unlike the isNullOrBlank checks in the other cards, so a URL of only
      // spaces still shows the avatar. A publisher name alone does not show it.
      if (!website.publisherImageUrl.isNullOrEmpty()) {
        AvatarImage(
          ThumbnailSize,
          website.domain ?: "",
          website.publisherImageUrl,
        )
        Spacer(modifier = Modifier.width(8.dp))
      }
      website.publisherName?.let { publisher ->
        Text(
          text = publisher,
          color = colorResource(id = R.color.white),
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = FlipType.Body.Sm,
        )
      }
    }
    Column(
      modifier = Modifier
        .align(Alignment.BottomCenter)
        .fillMaxWidth()
        .padding(start = 8.dp, bottom = 8.dp, end = 16.dp)
    ) {
      // Zero or negative publishedAt hides the time line here as in the other cards.
      if (website.publishedAt > 0L) {
        Text(
          text = formatRelativeTime(website.publishedAt, LocalContext.current, false),
          color = colorResource(id = R.color.white).copy(alpha = 0.6f),
          style = FlipType.Body.Sm,
        )
      }
      // backup for the case where there's not a title...
      Text(
        text = website.title ?: website.url,
        color = colorResource(id = R.color.white),
        overflow = TextOverflow.Ellipsis,
        maxLines = 4,
        style = FlipType.Headline.Sm,
      )
      website.domain?.let { domain ->
        Text(
          text = domain,
          color = colorResource(id = R.color.white),
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = FlipType.Title.Sm,
        )
      }
    }
    onRemoveRequested?.let {
      DismissButton(
        inverse = true,
        onRemoveRequested = it
      )
    }
  }
}

/**
 * Full-width row that indents its content by a fixed 44 dp leading spacer. The content lambda runs
 * in RowScope, so it can use weight.
 */
@Composable
internal fun ItemRow(item: @Composable RowScope.() -> Unit) {
  Row(
    modifier = Modifier
      .fillMaxWidth(),
  ) {
    Spacer(modifier = Modifier.width(44.dp))

    item()
  }
}

/**
 * With a URL, draws the image cropped to fill the width, capped at MediaHeight, clipped to 12 dp
 * corners and darkened by gradientBrush; the URL also serves as the content description. With a
 * null URL, draws an empty bordered surface in the same shape and colours as the processing card
 * instead.
 */
@Composable
internal fun WebsiteThumbnail(imageUrl: String?) {
  if (imageUrl != null) {
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(CornerSize(12.dp))),
      contentAlignment = Alignment.TopCenter,
    ) {
      NetworkImage(
        imageUrl,
        imageUrl,
        Modifier
          .drawWithContent {
            drawContent()
            drawRect(gradientBrush(size.height))
          }
          .heightIn(max = MediaHeight)
          .fillMaxWidth(),
        alignment = Alignment.Center,
        contentScale = ContentScale.Crop,
      )
    }
  } else {
    Surface(
      modifier = Modifier
        .heightIn(max = MediaHeight)
        .fillMaxWidth(),
      shape = RoundedCornerShape(12.dp),
      color = colorResource(id = UiCoreR.color.surface_primary),
      border = BorderStroke(1.dp, colorResource(id = UiCoreR.color.divider_tertiary)),
      elevation = 0.dp,
      content = {},
    )
  }
}

/**
 * Vertical black gradient with three evenly spaced colour stops from startY 0 to endY height: half
 * opacity at top and bottom, quarter opacity in the middle. With height 300 that gives alpha 0.5
 * at y 0, 0.25 at y 150 and 0.5 at y 300. Callers pass the drawn size.height so the gradient spans
 * exactly the image.
 */
internal fun gradientBrush(height: Float): Brush {
  return Brush.verticalGradient(
    listOf(
      Color.Black.copy(alpha = 0.5f),
      Color.Black.copy(alpha = 0.25f),
      Color.Black.copy(alpha = 0.5f)
    ),
    startY = 0f,
    endY = height
  )
}
