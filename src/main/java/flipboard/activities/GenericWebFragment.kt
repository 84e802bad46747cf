/*
 * Shows a URL from the fragment arguments in an FLWebView, with a progress bar driven by page load
 * progress. Links with external schemes or mailto are handed to other apps instead of loading in
 * the WebView. Terms, privacy and account-help pages are tagged when the fragment attaches, which
 * sends a firstlaunch enter event then and a matching exit event on detach. The account-help page
 * also gets a help button in the host toolbar. newInstance builds the argument bundle that
 * onAttach and onCreateView read.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import flipboard.core.R
import flipboard.gui.FLWebChromeClient
import flipboard.gui.FLWebView
import flipboard.service.ConfigSettingStore.config
import flipboard.toolbox.usage.UsageEvent
import app.ads2.HelpshiftSupport
import app.util.AgentInfoHolder

class GenericWebFragment : BaseFragment() {
    /**
     * Null for any URL outside the three known pages; both usage events and the help button depend
     * on it.
     */
    private var urlType: String? = null

    /**
     * Moves the progress bar with WebView load progress and finishes the host activity when the
     * page closes its window.
     */
    class ProgressChromeClient constructor(private val progressBar: ProgressBar, private val fragment: GenericWebFragment) : FLWebChromeClient() {

        override fun onCloseWindow(window: WebView) {
            fragment.activity?.finish()
        }

        private val animationListener = ProgressAnimatorListener(progressBar)

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Animates from the current value to the new one over 100 ms, so several quick updates
            // look smooth rather than jumping.
            ObjectAnimator.ofInt(progressBar, "progress", newProgress).apply {
                duration = 100
                interpolator = DecelerateInterpolator()
                addListener(animationListener)
            }.start()
        }

        class ProgressAnimatorListener constructor(private val progressBar: ProgressBar) : AnimatorListenerAdapter() {

            /**
             * Once an animation ends at 100, the bar is set back to 0, so it empties after the
             * page finishes loading.
             */
            override fun onAnimationEnd(animation: Animator) {
                if (progressBar.progress == 100) {
                    progressBar.progress = 0
                }
            }
        }
    }

    // Opens external schemes and mailto links outside the WebView; returns whether the link was handled.
    private fun handleUrl(context: Context, uri: Uri): Boolean {

        val scheme = uri.scheme
        when {
            // Returning true here and for mailto tells the WebView callers below not to load the
            // link themselves.
            FLWebView.EXTERNAL_SCHEMES.contains(scheme) -> AgentInfoHolder.openUri(context, uri)
            scheme == "mailto" -> {
                context.startActivity(Intent(Intent.ACTION_SENDTO).setType("text/html").setData(uri))
            }
            else -> return false
        }

        return true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val url = requireArguments().getString("extra_url") ?: ""
        // Terms and privacy need an exact match with the configured URL, but account help only
        // needs to contain its URL. For example, a help URL with an added query string still
        // counts as "forget_username_pwd".
        urlType = when (url) {
            config.termsOfUseURLString -> "tos"
            config.privacyPolicyURLString -> "privacy_policy"
            else -> {
                if (url.contains(config.accountHelpURLString))
                    "forget_username_pwd"
                else
                    null
            }
        }
        if (urlType != null) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, urlType)
                    .submit()
        }
        if (urlType == "forget_username_pwd") {
            // Adds a help button to the host toolbar once, then stops observing
            activity?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                override fun onCreate(owner: LifecycleOwner) {
                    hostActivity?.toolbar2?.let { toolbar ->
                        val helpButton = LayoutInflater.from(context).inflate(R.layout.toolbar_text_button, toolbar, false) as TextView
                        helpButton.setText(R.string.help_button)
                        helpButton.setOnClickListener { activity?.let { HelpshiftSupport.openHelpshiftChat(it, "detail") } }
                        toolbar.addView(helpButton)
                    }
                    owner.lifecycle.removeObserver(this)
                }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.generic_webview, container, false)
        val progressBar: ProgressBar = view.findViewById(R.id.generic_webview_loading_progress)

        val webView: FLWebView = view.findViewById(R.id.generic_webview_webview)
        webView.webChromeClient = ProgressChromeClient(progressBar, this)
        webView.webViewClient = object : WebViewClient() {

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)

                // Clears the bar so a failed load does not leave it partly filled.
                progressBar.progress = 0
            }

            // Older WebView versions call this String overload and newer ones call the request
            // overload below. Both go through handleUrl, so links behave the same on every API
            // level.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                val context = view.context
                if (handleUrl(context, uri)) {
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val context = view.context
                if (handleUrl(context, request.url)) {
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
        // Throws if the URL argument is missing, while onAttach falls back to an empty string
        // instead.
        val url = requireNotNull(arguments?.getString("extra_url"))
        webView.loadUrl(url)

        return view
    }

    override fun onDetach() {
        // Only sends exit when onAttach sent enter, so the events stay paired.
        if (urlType != null) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, urlType)
                    .submit()
        }
        super.onDetach()
    }

    companion object {

        @JvmStatic
        fun newInstance(url: String, navFrom: String): GenericWebFragment {
            val fragment = GenericWebFragment()

            val extras = Bundle()
            extras.putString("extra_url", url)
            extras.putString("extra_nav_from", navFrom)
            fragment.arguments = extras

            return fragment
        }
    }
}
