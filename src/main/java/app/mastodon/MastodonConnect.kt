/*
 * Drives a Mastodon connection flow in Compose that opens on a yes/no account question and swaps
 * between three screens held in one remembered state value. Answering "Yep!" shows the shared
 * instance selector, whose submit and dismiss handlers are built from the view model; answering
 * "Nope." shows a sign-up prompt that hands off to the request-account callback. Screen changes
 * happen only inside this file, through the button lambdas and the back handler. Any other
 * navigation goes out through the caller's callbacks.
 */
package app.mastodon

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import flipboard.core.R
import ui.button.PrimaryButton
import typography.TextStyles
import meldetor.InstanceSelectorViewModel
import meldetor.HelpButton
import meldetor.InstanceSelectorScreen
import meldetor.ServiceBetaHeader
import meldetor.buttonColors

/**
 * Every path out of the flow (login with a chosen instance, account request, fediverse info, help,
 * leaving) is a caller callback; only the screen switch is handled internally.
 */
@Composable
fun MastodonConnectUi(
    viewModel: InstanceSelectorViewModel,
    username: String?,
    onShowMastodonLogin: (String) -> Unit,
    onShowMastodonRequestAccount:  () -> Unit,
    onShowFediverseInfo: () -> Unit,
    onHelpClicked: () -> Unit,
    handleBackPress: () -> Unit
) {
    // Held with remember, not rememberSaveable, so the flow restarts at the confirmation screen
    // whenever this composable re-enters composition.
    var currentScreen by remember { mutableStateOf(MastodonConnectScreen.ACCOUNT_CONFIRMATION) }
    // Each change to currentScreen fades the old screen out and the new one in; the when below has
    // no else branch, so every screen value needs a case here.
    Crossfade(targetState = currentScreen) { screen ->
        when (screen) {
            MastodonConnectScreen.ACCOUNT_CONFIRMATION -> {
                AccountConfirmationScreen(
                    onEnterInstance = remember { { currentScreen = MastodonConnectScreen.ENTER_INSTANCE } },
                    onSignUpInformation = remember { { currentScreen = MastodonConnectScreen.SIGN_UP_INFORMATION } },
                    onShowFediverseInfo = onShowFediverseInfo
                )
            }

            MastodonConnectScreen.ENTER_INSTANCE -> {
                // The instance screen reads its state from viewModel.uiState, and both of its
                // handlers receive the same view model.
                InstanceSelectorScreen(
                    uiState = viewModel.uiState,
                    betaHeaderLogoImageVector = ImageVector.vectorResource(id = R.drawable.logo_mastodon),
                    betaHeaderColor = colorResource(id = R.color.mastodon_orange),
                    instanceInputPlaceholderText = "e.g. newsreel.example",
                    footerText = null,
                    onSelectInstanceClicked = EnterInstanceSubmit(viewModel, onShowMastodonLogin),
                    onAlertPopupDismissed = EnterInstanceCancel(viewModel)
                )
            }

            MastodonConnectScreen.SIGN_UP_INFORMATION -> {
                // A null username is passed through as is; the sign-up screen then leaves out the
                // username line.
                SignUpInformationScreen(username, onShowMastodonRequestAccount)
            }
        }
    }
    // Placed outside the Crossfade, so the help button stays present whichever screen is showing.
    HelpButton(onHelpClicked)
    BackHandler {
        // Back from an inner screen returns to the first screen; from the first screen it leaves
        if (currentScreen != MastodonConnectScreen.ACCOUNT_CONFIRMATION) {
            // Clears the view model's loading flag before the instance screen is left, so a
            // pending lookup's loading state does not carry over to the next visit.
            viewModel.setLoading(false)
            currentScreen = MastodonConnectScreen.ACCOUNT_CONFIRMATION
        } else {
            handleBackPress()
        }
    }
}

/**
 * Asks whether the user has an account; "Nope." routes to sign-up information and "Yep!" routes to
 * instance entry.
 */
@Composable
private fun AccountConfirmationScreen(
    onEnterInstance: () -> Unit,
    onSignUpInformation: () -> Unit,
    onShowFediverseInfo: () -> Unit,
) {
    // Background is applied before padding so the dark colour fills the 32dp inset, and padding
    // comes before verticalScroll so the content scrolls inside that fixed inset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.mastodon_purple_very_dark))
            .padding(32.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ServiceBetaHeader(
            ImageVector.vectorResource(id = R.drawable.logo_mastodon),
            colorResource(id = R.color.mastodon_orange)
        )
        Spacer(modifier = Modifier.weight(0.1f))
        Text(
            text = "Do you already have a Mastodon account?",
            color = colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse),
            fontSize = 22.sp,
            modifier = Modifier.fillMaxWidth(0.75f),
            textAlign = TextAlign.Center,
            style = TextStyles.LabelStyles.regular,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // The two buttons sit side by side, centred as a pair with a 32dp gap between them.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            PrimaryButton(
                text = "Nope.",
                onClick = onSignUpInformation,
                colors = buttonColors,
                shape = RoundedCornerShape(8.dp)
            )
            Spacer(modifier = Modifier.width(32.dp))
            PrimaryButton(
                text = "Yep!",
                onClick =  onEnterInstance,
                colors = buttonColors,
                shape = RoundedCornerShape(8.dp)
            )
        }
        Spacer(modifier = Modifier.weight(1f))
        // Emits its image and caption straight into this Column, so they stack under the buttons
        // and are centred by this Column's alignment.
        FediverseLearnMore(onShowFediverseInfo)
    }
}

/**
 * Has no container of its own; its Box, Spacer and Text are laid out by whatever Column calls it.
 */
@Composable
private fun FediverseLearnMore(
    onClick: () -> Unit,
) {
    // Only this 80%-width box around the logo is clickable; the caption text below does not
    // respond to taps.
    Box(
        modifier = Modifier
            .fillMaxWidth(0.8f)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.logo_fediverse),
            modifier = Modifier.clip(RoundedCornerShape(8.dp)),
            contentDescription = ""
        )
    }
    Spacer(modifier = Modifier.height(16.dp))
    Text(
        text = "Learn more about Newsreel, Mastodon, and the Fediverse",
        modifier = Modifier.fillMaxWidth(0.75f),
        textAlign = TextAlign.Center,
        color = colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse),
        style = TextStyles.LabelStyles.regular,
    )
}

/**
 * Shown when the user has no account; its one button runs the request-account callback passed down
 * from MastodonConnectUi.
 */
@Composable
private fun SignUpInformationScreen(
    username: String?,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.mastodon_purple_very_dark))
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ServiceBetaHeader(
            ImageVector.vectorResource(id = R.drawable.logo_mastodon),
            colorResource(id = R.color.mastodon_orange)
        )
        // With the weight-1 spacer at the bottom, free height splits 1:10; for example, 330dp of
        // slack gives 30dp above the text and 300dp below the button.
        Spacer(modifier = Modifier.weight(0.1f))
        Text(
            text = "To use this beta feature, you need a Mastodon Account",
            color = colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse),
            fontSize = 22.sp,
            modifier = Modifier.fillMaxWidth(0.9f),
            textAlign = TextAlign.Center,
            style = TextStyles.LabelStyles.regular
        )
        Spacer(modifier = Modifier.height(16.dp))
        // When username is null this Text is skipped, but the spacers on either side remain,
        // leaving a 32dp gap between the heading and the button.
        username?.let {
            Text(
                text = buildAnnotatedString {
                    // Two spans in one string: the prefix in the primary reverse colour and the
                    // handle in the light purple, so "reader" renders as "Your Newsreel username
                    // is @reader" with only "@reader" highlighted.
                    withStyle(
                        SpanStyle(
                            color = colorResource(
                                id = com.flipboard.ui.core.R.color.text_primary_reverse
                            )
                        )
                    ) {
                        append("Your Newsreel username is ")
                    }
                    withStyle(SpanStyle(color = colorResource(id = R.color.mastodon_purple_light))) {
                        append("@$username")
                    }
                },
                fontSize = 16.sp,
                modifier = Modifier.fillMaxWidth(0.9f),
                textAlign = TextAlign.Center,
                style = TextStyles.LabelStyles.regular
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        PrimaryButton(
            text = "Request Account",
            onClick = onClick,
            colors = buttonColors,
            shape = RoundedCornerShape(8.dp)
        )
        // Takes the larger share of leftover height, keeping the content toward the top of the
        // screen.
        Spacer(modifier = Modifier.weight(1f))
    }
}
