/*
 * Lets the user pick a web page: the top bar turns typed text into a URL or a search-engine query,
 * the web view below loads it, and page callbacks write the loaded address back into the text
 * field. State lives in the root composable: searchText is the field's contents, searchQuery is
 * what the web view is told to load, and url is the last non-blank address the web view reported.
 * url gates the clear and check controls and is what onWebsiteSelected receives. Clearing resets
 * all three and the web view's back history.
 */
package app.compose.singletons

import android.annotation.SuppressLint
import android.util.Patterns
import android.view.KeyEvent
import android.webkit.WebView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ui.button.VectorIconButton
import com.flipboard.ui.core.R
import java.util.regex.Matcher
import okhttp3.HttpUrl
import app.ui.webview.WebView as ComposeWebView

@Composable
fun SelectUrlContentScreen(
    onWebsiteSelected: (String) -> Unit,
    onDismissClick: () -> Unit
) {
    // Null until the web view reports creation; kept only so onClear can reach clearHistory.
    var webView: WebView? by remember { mutableStateOf<WebView?>(null) }
    var searchText: String by remember { mutableStateOf("") }
    // Changes only on Enter or the IME search action, so typing never reloads the page; an empty
    // value hides the web view.
    var searchQuery: String by remember { mutableStateOf("") }
    // Set only from page callbacks, never from typing, so the check button stays disabled until a
    // page has actually started loading.
    var url: String by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.surface_secondary)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TopBar(
            searchText = searchText,
            currentUrl = url,
            onEnter = {
                searchQuery = searchText.toSearchOrUrl()
            },
            onSearchTextChange = { value ->
                searchText = value
            },
            onClear = {
                searchText = ""
                searchQuery = ""
                url = ""
                webView?.clearHistory()
            },
            onSubmit = { onWebsiteSelected(url) },
            onDismiss = onDismissClick
        )

        Divider(
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.divider_tertiary),
            thickness = 1.dp
        )

        // Weight 1f gives the web view all height left below the top bar and divider.
        Column(modifier = Modifier.fillMaxWidth().weight(1f, fill = true)) {
            // Both page-start and page-finish overwrite url and searchText, so redirects and
            // followed links replace what the user typed with the real address.
            WebViewContainer(
                url = searchQuery,
                onWebViewCreated = { view -> webView = view },
                onUrlChange = {
                    val sanitized = sanitizeUrl(it)
                    url = sanitized
                    searchText = sanitized
                },
                onSearchText = {
                    val sanitized = sanitizeUrl(it)
                    url = sanitized
                    searchText = sanitized
                }
            )
        }
    }
}

@Composable
private fun TopBar(
    searchText: String,
    currentUrl: String,
    onEnter: () -> Unit,
    onSearchTextChange: (String) -> Unit,
    onClear: () -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit
) {
    val focusRequester: FocusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        VectorIconButton(
            imageVector = Icons.Default.Close,
            onClick = onDismiss,
            tint = colorResource(R.color.text_primary)
        )

        // The trailing clear control is shown only while currentUrl is non-empty, matching the
        // check button's enabled state.
        TextField(
            value = searchText,
            onValueChange = onSearchTextChange,
            modifier = Modifier
                .focusRequester(focusRequester)
                .weight(1f, fill = true)
                .onKeyEvent { event ->
                    // Hardware enter key submits the search like the IME action does
                    if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                        onEnter()
                        // Clearing focus ends editing in the field once the query is submitted;
                        // returning true consumes the key so the field does not also handle it.
                        focusManager.clearFocus()
                        true
                    } else {
                        false
                    }
                },
            textStyle = TextStyle(fontSize = 16.sp, lineHeight = 20.sp),
            placeholder = { Text(text = "Search or enter URL") },
            trailingIcon = {
                AnimatedVisibility(visible = currentUrl.isNotEmpty(), content = { TopBarContent(onClear)(this) })
            },
            keyboardOptions = KeyboardOptions(autoCorrect = false, imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                onEnter()
                focusManager.clearFocus()
            }),
            singleLine = true,
            colors = TextFieldDefaults.textFieldColors(
                textColor = colorResource(R.color.surface_primary_reverse_emphasis),
                backgroundColor = colorResource(R.color.surface_secondary),
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )

        VectorIconButton(
            imageVector = Icons.Default.Check,
            onClick = onSubmit,
            enabled = currentUrl.isNotEmpty(),
            tint = colorResource(R.color.text_primary)
        )
    }

    // Keyed on Unit, so it runs once when the bar enters composition, after focusRequester is
    // attached, and focuses the field on open.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun WebViewContainer(
    url: String,
    onWebViewCreated: (WebView) -> Unit,
    onUrlChange: (String?) -> Unit,
    onSearchText: (String?) -> Unit
) {
    // While url is empty the web view is hidden, so before any search and after clearing nothing
    // is shown below the divider.
    AnimatedVisibility(visible = url.isNotEmpty()) {
        ComposeWebView(
            urlToLoad = url,
            onWebViewCreated = onWebViewCreated,
            onPageStarted = onUrlChange,
            onPageFinished = onSearchText,
        )
    }
}

/**
 * Null, empty and about:blank all become "", so a blank page never enables submit or counts as a
 * selected site.
 */
private fun sanitizeUrl(url: String?): String {
    return if (url.isNullOrEmpty() || url == "about:blank") "" else url
}

private fun String.toSearchOrUrl(): String {
    val input: String = trim()
    val searchText: String = if (!input.contains("://")) "https://$input" else input
    val webUrl: Matcher = Patterns.WEB_URL.matcher(searchText)
    // Requiring the match to equal the whole string rejects input where only a prefix looks like a
    // URL.
    return if (webUrl.find() && webUrl.group() == searchText) {
        searchText
    } else {
        // The builder percent-encodes the trimmed input as the q parameter, so spaces and symbols
        // in a search are carried safely in the query string.
        HttpUrl.Builder()
            .scheme("https")
            .host("www.google.com")
            .addPathSegment("search")
            .addQueryParameter("q", input)
            .build().toString()
    }
}
