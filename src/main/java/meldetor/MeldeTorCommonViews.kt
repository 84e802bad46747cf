/*
 * Builds the Compose screen where a user types an instance name and continues, plus the pieces it
 * uses: a logo-and-beta header, a help icon and an alert card. The typed name lives only in local
 * state and is handed on, trimmed, through onSelectInstanceClicked. The loading overlay and the
 * error alerts are driven by uiState alone, so the caller must clear uiState.error when
 * onAlertPopupDismissed fires. InstanceSelectorScreen emits its column and overlays as siblings,
 * so they cover each other only if the caller places them in a stacking parent such as a Box.
 */
package meldetor

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import button.AppButton
import button.AppIconButton
import com.flipboard.ui.core.R as UiCoreR
import flipboard.core.R
import kotlinx.coroutines.launch
import typography.HtmlText
import typography.TextStyles
import textfield.AppTextField

/**
 * The getter is composable because colorResource must run inside composition, so the colors are
 * rebuilt on every read rather than stored.
 */
val buttonColors: ButtonColors
    @Composable
    get() = ButtonDefaults.buttonColors(
        backgroundColor = colorResource(id = R.color.mastodon_purple),
        contentColor = colorResource(id = UiCoreR.color.text_primary_reverse)
    )

@Composable
fun InstanceSelectorScreen(
    uiState: MeldeTorInstanceSelectorUiState,
    betaHeaderLogoImageVector: ImageVector,
    betaHeaderColor: Color,
    instanceInputPlaceholderText: String,
    footerText: String?,
    onSelectInstanceClicked: (String) -> Unit,
    onAlertPopupDismissed: () -> Unit
) {
    // Lets the focus callback, which cannot suspend, start the scroll animation.
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val focusManager = LocalFocusManager.current
    // Held with remember, so the text survives recomposition but not a configuration change. It
    // starts empty, which keeps Continue disabled.
    var instanceName by remember { mutableStateOf("") }
    // Recomputes only when instanceName changes. For example, "  " is blank and disables Continue,
    // while " mastodon.social " enables it and is later sent as "mastodon.social".
    val continueEnabled by remember {
        derivedStateOf {
            !instanceName.isBlank()
        }
    }

    // The horizontal padding comes before verticalScroll, so the 48dp margins stay fixed while the
    // content inside them scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(color = colorResource(id = R.color.mastodon_purple_very_dark))
            .padding(horizontal = 48.dp)
            .verticalScroll(scrollState),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.weight(0.1f))
        ServiceBetaHeader(
            logoImageVector = betaHeaderLogoImageVector,
            color = betaHeaderColor
        )
        Spacer(modifier = Modifier.weight(0.1f))

        Column {
            Text(
                text = "Enter the name of your instance:",
                color = colorResource(id = UiCoreR.color.text_primary_reverse),
                fontSize = 16.sp,
                style = TextStyles.Body.normal
            )
            AppTextField(
                text = instanceName,
                onTextChanged = {
                    instanceName = it
                },
                modifier = Modifier
                    .padding(top = 8.dp)
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) {
                            // Scrolls the column to its bottom each time the field gains focus,
                            // bringing the button and any footer into view. The scroll target is
                            // read when the coroutine starts.
                            coroutineScope.launch { scrollState.animateScrollTo(scrollState.maxValue) }
                        }
                    },
                editTextTestId = "Instance Name",
                editTextHint = instanceInputPlaceholderText,
                colors = TextFieldDefaults.textFieldColors(
                    textColor = colorResource(id = UiCoreR.color.text_primary_reverse),
                    backgroundColor = Color.Black,
                    cursorColor = colorResource(id = R.color.mastodon_purple_light),
                    focusedIndicatorColor = colorResource(id = R.color.mastodon_purple_light),
                    unfocusedIndicatorColor = colorResource(id = R.color.mastodon_purple_light),
                    focusedLabelColor = colorResource(id = R.color.mastodon_purple),
                    unfocusedLabelColor = colorResource(id = R.color.mastodon_purple_light)
                ),
                keyboardOptions = KeyboardOptions.Default.copy(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Go
                ),
                keyboardActions = KeyboardActions(
                    onGo = {
                        focusManager.clearFocus()
                        if (!instanceName.isBlank()) {
                            // The keyboard's Go action is not tied to continueEnabled, so it
                            // repeats the blank check itself. Focus is cleared even when nothing
                            // is sent.
                            onSelectInstanceClicked(instanceName.trim())
                        }
                    }
                )
            )
            Spacer(modifier = Modifier.height(16.dp))
            // onClick has no blank check of its own and relies on enabled = continueEnabled to
            // block empty input.
            AppButton(
                text = "Continue",
                onClick = {
                    focusManager.clearFocus()
                    onSelectInstanceClicked(instanceName.trim())
                },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                enabled = continueEnabled,
                colors = buttonColors,
                shape = RoundedCornerShape(8.dp)
            )
        }
        // The spacer sits inside let so no gap is added when there is no footer. The string is
        // rendered as HTML, not plain text.
        footerText?.let {
            Spacer(modifier = Modifier.height(16.dp))
            HtmlText(
                htmlString = it,
                textColor = Color.White
            )
        }
        Spacer(modifier = Modifier.weight(1f))
    }

    // This is declared after the column so that, in a stacking parent, the loading scrim is drawn
    // on top of it.
    AnimatedVisibility(
        visible = uiState.isLoading,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // A 20% black scrim over the whole area. A background alone does not consume pointer
        // input, so it dims the controls without blocking them.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(color = Color.Black.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                color = colorResource(id = R.color.red),
                strokeWidth = 4.dp,
                modifier = Modifier.size(32.dp)
            )
        }
    }

    // The overlay shows for any error other than NONE. When the error returns to NONE, the content
    // below recomposes with NONE and draws nothing, so the alert disappears at once instead of
    // fading out.
    AnimatedVisibility(
        visible = uiState.error != HostVerifyError.NONE,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // Each branch's OK button only reports the dismissal; hiding the alert depends on the
        // caller setting the error back to NONE.
        when(uiState.error) {
            HostVerifyError.NONE -> {}
            HostVerifyError.CONNECTION -> AlertPopup(
                title = "Error",
                message = "It looks like there might be an issue with the internet connection. Please try again.",
                primaryButton = AlertButtonConfig(
                    label = "OK",
                    onClick = { onAlertPopupDismissed() }
                )
            )
            // A message from the server takes precedence; the built-in hint with example hostnames
            // is used only when that message is null.
            HostVerifyError.NO_INSTANCE -> AlertPopup(
                title = "Error",
                message = uiState.errorMessageFromServer ?:
                    "We are unable to login to this instance. Please check that the provided hostname is correct.\n\n e.g. mastodon.social, flipboard.social, mstdn.social",
                primaryButton = AlertButtonConfig(
                    label = "OK",
                    onClick = { onAlertPopupDismissed() }
                )
            )

            // Uses the same server-first fallback as NO_INSTANCE, with a generic retry message.
            HostVerifyError.UNKNOWN -> AlertPopup(
                title = "Error",
                message = uiState.errorMessageFromServer ?:
                    "An error occured when validating your instance. Please try again.",
                primaryButton = AlertButtonConfig(
                    label = "OK",
                    onClick = { onAlertPopupDismissed() }
                )
            )
            else -> {
                // other types don't need handling
            }
        }
    }

    // While an error is showing, the back gesture dismisses the alert instead of reaching other
    // back handlers. When the error is NONE the handler is disabled and back passes through.
    BackHandler(enabled = uiState.error != HostVerifyError.NONE) {
        onAlertPopupDismissed()
    }
}

/**
 * Emits the image and the caption as two separate children with no container of their own, so the
 * caller's layout arranges them; in InstanceSelectorScreen they stack centered in the column.
 */
@Composable
fun ServiceBetaHeader(
    logoImageVector: ImageVector,
    color: Color
) {
    Image(
        imageVector = logoImageVector,
        contentDescription = null,
        modifier = Modifier.width(200.dp)
    )

    Text(
        text = "SUPER EARLY BETA",
        modifier = Modifier.padding(all = 16.dp),
        color = color,
        style = TextStyles.Caption.bold
    )
}

/**
 * The full-size Box pins the icon to the top-end corner of whatever area it is given, so it is
 * meant to be layered over other content rather than placed in a row or column.
 */
@Composable
fun HelpButton(
    onHelpClicked: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopEnd
    ) {
        AppIconButton(
            icon = R.drawable.ic_help_white_24dp,
            onClick = onHelpClicked,
            modifier = Modifier.padding(all = 8.dp),
            tint = colorResource(id = R.color.mastodon_purple_light)

        )
    }
}

/**
 * Draws a centered, elevated card with an uppercased title (for example "Error" becomes "ERROR"),
 * an optional message and right-aligned buttons. It has no dismiss behaviour of its own; closing
 * it is left to the button callbacks and the caller's state.
 */
@Composable
private fun AlertPopup(
    title: String,
    message: String?,
    primaryButton: AlertButtonConfig,
    secondaryButton: AlertButtonConfig? = null
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier.defaultMinSize(64.dp, 64.dp).padding(all = 32.dp),
            color = colorResource(id = R.color.black_dark),
            elevation = 8.dp
        ) {
            Column(
                modifier = Modifier.padding(all = 32.dp)
            ) {
                Text(
                    text = title.uppercase(),
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = colorResource(id = UiCoreR.color.text_primary_reverse),
                    style = TextStyles.Title.normal
                )

                // The 16dp gap before the buttons is added only when there is a message, so a
                // title-only alert sits closer to its buttons.
                message?.let {
                    Text(
                        text = it,
                        color = colorResource(id = UiCoreR.color.text_primary_reverse),
                        style = TextStyles.Body.normal
                    )

                    Spacer(modifier = Modifier.height(16.dp))
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    // When present, the secondary button is placed to the left of the primary one.
                    secondaryButton?.let {
                        AppButton(
                            text = it.label,
                            onClick = it.onClick,
                            shape = RoundedCornerShape(8.dp)
                        )
                    }

                    // This spacer is always added, so the primary button is inset 16dp from the
                    // left even when there is no secondary button. Since the row is end-aligned,
                    // that gap has no visible effect.
                    Spacer(modifier = Modifier.width(16.dp))

                    AppButton(
                        text = primaryButton.label,
                        onClick = primaryButton.onClick,
                        shape = RoundedCornerShape(8.dp)
                    )
                }
            }
        }
    }
}
