package app.zenrenor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.KeyEvent.KEYCODE_ENTER
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R
import flipboard.model.Magazine
import ui.images.ImageViews
import typography.TextStyles
import app.util2.AndroidUtils

class CreateMagazinePresenter(private val viewModel: ZenreNorViewModel,
                              private val activity: CreateMagazineActivity) {

    @Composable
    fun Content() {
        val focusManager = LocalFocusManager.current
        val keyboardController = LocalSoftwareKeyboardController.current
        val nameFocusRequester = remember { FocusRequester() }
        val descriptionFocusRequester = remember { FocusRequester() }
        val authorName = viewModel.getAuthorDisplayName(false)
        LaunchedEffect(key1 = focusManager) {
            nameFocusRequester.requestFocus()
        }

        LazyColumn {
            item(key = "nameInput") {
                val focusRequester = Modifier.focusRequester(nameFocusRequester)
                // Enter moves focus on to the description field
                val handleKeyEvent = remember {
                    {keyEvent: KeyEvent ->
                        var handled = false
                        if((keyEvent.nativeKeyEvent.keyCode == KEYCODE_ENTER)) {
                            descriptionFocusRequester.requestFocus()
                            handled = true
                        }
                        handled}
                }
                TextField(colors = TextFieldDefaults.textFieldColors(
                    textColor = colorResource(id = R.color.surface_primary_reverse_emphasis),
                    backgroundColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent),
                    value = viewModel.titleInput,
                    onValueChange = {viewModel.titleInput = it},
                    modifier = focusRequester
                        .onKeyEvent(handleKeyEvent),

                    textStyle = TextStyles.ReadingStyles.titleLargeStyle,

                    placeholder = {Text(text = "Magazine Name",
                        style = TextStyles.ListStyles.listItemStyle)},

                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        autoCorrect = false,
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next),

                    keyboardActions = KeyboardActions(
                        onNext = {
                            descriptionFocusRequester.requestFocus()
                        }
                    ),

                    singleLine = true)
            }

            item(key = "descriptionInput") {
                val focusRequester = Modifier.focusRequester(descriptionFocusRequester)
                // Enter hides the keyboard
                val handleKeyEvent: (KeyEvent) -> Boolean = {keyEvent: KeyEvent ->
                    var handled = false
                    if((keyEvent.nativeKeyEvent.keyCode == KEYCODE_ENTER)) {
                        keyboardController?.hide()
                        handled = true
                    }
                    handled
                }
                TextField(colors = TextFieldDefaults.textFieldColors(
                    textColor = colorResource(id = R.color.surface_primary_reverse_emphasis),
                    backgroundColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent),
                    value = viewModel.descriptionInput,
                    onValueChange = {viewModel.descriptionInput = it},
                    modifier = focusRequester
                        .onKeyEvent(handleKeyEvent),

                    textStyle = TextStyles.CaptionStyles.captionStyle,

                    placeholder = {Text(text = "Magazine Description",
                        style = TextStyles.ListStyles.listItemStyle)},

                    keyboardOptions = KeyboardOptions(
                        autoCorrect = false,
                        imeAction = ImeAction.Done),

                    keyboardActions = KeyboardActions(
                        onDone = {
                            keyboardController?.hide()
                        },
                    ),

                    maxLines = 20)

            }

            item(key = "userAvatar") {
                Row(modifier = Modifier
                    .padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    ImageViews.UserAvatar(size = 32.dp,
                        name = viewModel.getAuthorDisplayName(false),
                        url = viewModel.authorAvatarUrl)
                }
            }
            item("byLine") {

                Spacer(modifier = Modifier.height(16.dp))
                val name = authorName
                val byLineTemplate = stringResource(flipboard.core.R.string.toc_magazine_byline, *arrayOf<Any>())
                // highlight the author's name inside the byline
                val annotatedString = run {
                    val start = byLineTemplate.indexOf(name, startIndex = 0, ignoreCase = false)
                    val end = start + name.length
                    AnnotatedString(text = byLineTemplate,
                        spanStyles = listOf(AnnotatedString.Range(
                            item = SpanStyle(
                                color = colorResource(id = R.color.text_primary)),
                            start = start,
                            end = end)))
                }

                Row(modifier = Modifier
                    .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(text = annotatedString,
                        style = TextStyles.ListStyles.listItemStyle,
                        color = colorResource(id = R.color.text_tertiary))
                }
            }
        }
    }

    private fun createOnMainThread() = viewModel.updateTheMagazine(UploadResultCallback(activity, this))

    private inner class UploadResultCallback(private val context: Context, private val presenter: CreateMagazinePresenter) : (Magazine?, Throwable?) -> Unit {

        override fun invoke(magazine: Magazine?, error: Throwable?) {
            if (error != null) {
                AndroidUtils.showLongToast(context, flipboard.core.R.string.compose_upload_failed_title)
            } else if (magazine != null) {
                val intent = Intent()
                intent.putExtra("magazine_id", magazine.remoteid)
                intent.putExtra(("add_to_home"), viewModel.shouldFollow)
                presenter.activity.setResult(Activity.RESULT_OK, intent)
                presenter.activity.finish()
            }
        }
    }
}
