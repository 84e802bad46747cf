package flipboard.mraid

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import flipboard.ads.OmidAdManager
import kn.HtmlWrapper
import app.util.PerformanceCounter
import flipboard.gui.CarouselPage

/**
 * View that holds a WebView to load/display an MRAID ad. This class
 * creates both a normal and an expanded view; it toggles
 * between them when the state of the ad changes. This view also acts
 * as the controller, responding to MRAID calls (that originate in the
 * JavaScript side) as well as sending them (in response to both user
 * input and to native calls).
 */
class MraidView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), CarouselPage {
    /**
     * Indicates whether the ad supplies its own close button, in which case
     * our close button is not added to the expanded view.
     */
    private var customCloseEnabled: Boolean = false

    /**
     * Indicates whether or not the view's page has completed loading.
     */
    private var pageLoaded: Boolean = false
    /**
     * The state before the last state change.
     */
    internal var previousState: ViewState? = null
    /**
     * The current state, starts out default.
     */
    internal var state = ViewState.DEFAULT
    /**
     * The MRAID features reported as supported; empty by default.
     */
    internal var supportedFeatures = emptyList<MraidFeature>()

    fun setSupportedFeatures(features: Collection<MraidFeature>) {
        supportedFeatures = features.toList()
    }
    /**
     * The bridge between the JavaScript and native code (the MRAID API implementation). It is
     * exposed to the JavaScript in `webView` as `FlipboardMRAIDBridge`.
     */
    private val bridge = MraidBridge()
    /**
     * The `WebView` used to display the ad.
     */
    lateinit var webView: WebView
        private set
    /**
     * the current rect that the ad view occupies on the screen.
     */
    internal var currentRect: Rect = Rect()
    /**
     * The default resting place of this ad.
     */
    internal var defaultRect: Rect = Rect()
    /**
     * The size of the screen that we're on.
     */
    internal var screenSize: Size = Size()
    /**
     * Information about the display (defined in the Android OS).
     */
    private val displayMetrics: DisplayMetrics

    /**
     * Default callback that does nothing.
     */
    private val emptyAction: () -> Unit = {}

    /**
     * Default callback that ignores its argument.
     */
    private val emptyStringAction: (String) -> Unit = {}

    private var mraidNativeFeatureCallTel: (String) -> Unit = emptyStringAction

    private var mraidNativeFeatureOpenBrowser: (String) -> Unit = emptyStringAction

    private var mraidNativeFeatureSendSms: (String) -> Unit = emptyStringAction

    private var mraidNativeFeaturePlayVideo: (String) -> Unit = emptyStringAction

    private var mraidViewExpanded: () -> Unit = emptyAction
    private var mraidViewClosed: () -> Unit = emptyAction
    private var mraidViewLoaded: () -> Unit = emptyAction

    // The ad's requests and state changes are handed to the host through these callbacks.
    fun setMraidNativeFeatureCallTel(action: (String) -> Unit) { mraidNativeFeatureCallTel = action }
    fun setMraidNativeFeatureOpenBrowser(action: (String) -> Unit) { mraidNativeFeatureOpenBrowser = action }
    fun setMraidNativeFeatureSendSms(action: (String) -> Unit) { mraidNativeFeatureSendSms = action }
    fun setMraidNativeFeaturePlayVideo(action: (String) -> Unit) { mraidNativeFeaturePlayVideo = action }
    fun setMraidViewExpanded(action: () -> Unit) { mraidViewExpanded = action }
    fun setMraidViewClosed(action: () -> Unit) { mraidViewClosed = action }
    fun setMraidViewLoaded(action: () -> Unit) { mraidViewLoaded = action }

    // A viewgroup that holds the webview and allows us to transition from normal
    // and expanded mode.
    private val container = RelativeLayout(context)

    // The close button added to the expanded view.
    private val closeButton = ImageView(context)

    init {
        webView = createWebView()
        addView(webView)
        val wm = (context as Activity).windowManager
        displayMetrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(displayMetrics)
        closeButton.setImageResource(R.drawable.mraid_close)
    }

    /**
     * The controller that pushes the MRAID state and properties to the ad's JavaScript.
     */
    private val controller: MraidScriptBridge = MraidScriptBridge(this)

    /**
     * Once the page has loaded and been laid out, sends the initial MRAID state and
     * properties to the ad's JavaScript and fires the ready event.
     */
    private fun setPageReady() {
        PerformanceCounter.runOnMainThread(Runnable {
            state = ViewState.DEFAULT
            controller.setLogLevel()
            controller.setPlacementType()
            controller.setSupports()
            controller.fireStateChangeIfChanged()
            controller.fireReady()
            controller.setScreenSize()
            controller.setDefaultPosition()
            controller.setCurrentPosition()
        })
    }

    /**
     * Updates the screen size if necessary using information from the DisplayMetrics.
     */
    private fun updateScreenSize() {
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        if (screenWidth != screenSize.width || screenHeight != screenSize.height) {
            screenSize = Size(width = screenWidth, height = screenHeight)
        }
    }

    /**
     * Computes the rect that the view (or any view for that matter) actually takes up on the screen.
     *
     * @param view The view that we're concerned about
     * @return A rectangle that represents the real occupied viewport.
     */
    private fun computeScreenRect(view: View): Rect {
        val width = view.width
        val height = view.height
        val locationOnScreen = IntArray(2)
        view.getLocationOnScreen(locationOnScreen)
        val x = locationOnScreen[0]
        val y = locationOnScreen[1]

        return Rect(x, y, x + width, y + height)
    }

    /**
     * Creates web view that displays the ad within the SDK.
     *
     * @return instance of a fully configured webview
     */
    private fun createWebView(): WebView {
        val webView = object : WebView(context) {
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
                super.onLayout(changed, l, t, r, b)
                when(state) {
                    ViewState.DEFAULT -> {
                        currentRect = Rect(defaultRect)
                        controller.setDefaultPosition()
                        controller.fireStateChangeIfChanged()
                    }
                    ViewState.EXPANDED -> {
                        currentRect = computeScreenRect(this)
                        controller.setDefaultPosition()
                        if (controller.fireStateChangeIfChanged()) {
                            mraidViewExpanded()
                        }
                    }
                    ViewState.LOADING -> {
                        if (pageLoaded) {
                            setPageReady()
                        }
                    }
                    else -> { }
                }
            }

            override fun onWindowVisibilityChanged(visibility:Int) {
                super.onWindowVisibilityChanged(visibility)
                if (visibility == View.VISIBLE) {
                    onResume()
                } else {
                    onPause()
                }
            }
        }

        webView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        webView.isScrollContainer = false
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView.isFocusableInTouchMode = true

        webView.addJavascriptInterface(bridge, "FlipboardMRAIDBridge")

        webView.settings.javaScriptEnabled = true

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                mraidNativeFeatureOpenBrowser(url)
                return true
            }
        }

        return webView
    }

    /**
     * Loads a blank page in the webview and puts the view back into the loading state.
     */
    private fun loadBlankPage() {
        webView.loadUrl("about:blank")
        pageLoaded = false
        state = ViewState.LOADING
    }

    /**
     * Resumes or pauses the web view and reports the viewable change to the ad.
     *
     * @param active whether the view is active
     * @return the given [active] value
     */
    override fun setActive(active: Boolean): Boolean {
        if (active) {
            webView.onResume()
            controller.fireViewableChange(true)
        } else {
            webView.onPause()
            controller.fireViewableChange(false)
        }
        return active
    }

    /**
     * Called after full layout is done
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (state === ViewState.LOADING) {
            updateScreenSize()
            defaultRect = computeScreenRect(this)
        }
    }

    // Sets a formatter for the user agent string on the internal webview.
    fun setUserAgentFormatter(formatter: (String) -> String) {
        webView.settings.userAgentString = formatter(webView.settings.userAgentString)
    }

    /**
     * Closes the ad as if the ad's JavaScript had asked for it.
     */
    fun close() {
        bridge.close()
    }

    fun closeBridge() = close()

    /**
     * Destroys the internal webview.
     */
    fun destroyWebView() = destroy()

    fun destroy() {
        webView.destroy()
    }

    /**
     * Resets the webview and loads the given ad markup, optionally with the OMID script injected.
     */
    fun loadHtml(data: String, injectOmid: Boolean) {
        loadBlankPage()
        if (!TextUtils.isEmpty(data)) {
            val html = if (injectOmid) {
                OmidAdManager.injectOmidScript(context, HtmlWrapper.wrap(data, context))
            } else {
                HtmlWrapper.wrap(data, context)
            }
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        }
    }

    /**
     * The view state for the MRAID wrapper.
     */
    enum class ViewState constructor(val value: String) {
        /**
         * The view is currently the default view in the ad located in some container.
         */
        DEFAULT("default"),
        /**
         * While loading an ad it can be set to the LOADING state.  It is in a LOADING
         * state when it needs the width/height that the container provides to make calculations
         * and set the sizes in the JavaScript.
         */
        LOADING("loading"),
        /**
         * The expanded (i.e. fullscreen mode) state.
         */
        EXPANDED("expanded"),
        /**
         * The resized state, as named by the MRAID API.
         */
        RESIZED("resized"),
        /**
         * The hidden state, as named by the MRAID API.
         */
        HIDDEN("hidden");

    }

    /**
     * The types of placements that an ad can be in.
     */
    enum class PlacementType constructor(val value: String) {
        /**
         * Inline is a normal ad placed someplace in the native view.
         */
        INLINE("inline"),
        /**
         * Interstitials are fullscreen modal ads.
         */
        INTERSTITIAL("interstitial");
    }

    /**
     * The available features that this controller reports to the JavaScript for use.
     */
    enum class MraidFeature constructor(val value: String) {
        /**
         * Indicates this device supports the SMS capability.
         */
        SMS("sms"),
        /**
         * Indicates this device supports the telephone (i.e. tel# is supported) capability.
         */
        TEL("tel"),
        /**
         * Indicates that playing video inline (as an in-page presentation, where the original container of the video
         * is retained, and not as a fullscreen interstitial or via a native video player) is supported.
         */
        INLINE_VIDEO("inlineVideo"),


        /**
         * Indicates that the ability to create a calendar event, on the users calendar of choice, is supported.
         */
        CALENDAR("calendar"),


        /**
         * Indicates that the ability to store a photo to the user's photo album is supported.
         */
        STORE_PICTURE("storePicture"),
    }

    /**
     * Basic size information.
     */
    internal class Size(val width: Int = 0, val height: Int = 0)

    /**
     * The API that the JavaScript implementation uses.
     */
    private inner class MraidBridge {

        /**
         * Adds our close button to the top right of the given view.
         *
         * @param expansionView The view that we should add the close button to.
         */
        @Suppress("DEPRECATION")
        private fun addCloseButton(expansionView: ViewGroup) {
            val layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            val padding = resources.getDimensionPixelSize(R.dimen.item_space)
            layoutParams.setMargins(padding, padding, padding, padding)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            closeButton.layoutParams = layoutParams
            closeButton.setOnClickListener {
                close()
            }
            expansionView.addView(closeButton)
        }

        /**
         * Removes the expanded container once the close animation ends and
         * notifies the closed callback.
         */
        private inner class CloseAnimationListener (private val view: MraidView) : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                view.container.removeAllViews()
                val parent = view.container.parent
                (parent as ViewGroup).removeView(view.container)
                view.mraidViewClosed()
            }

            override fun onAnimationRepeat(animation: Animation) {}
        }

        /**
         * Makes a call from the ad javascript side to take down the ad, and switch
         * back to the embedded mode.
         */
        @JavascriptInterface
        fun close() {
            val view = this@MraidView
            PerformanceCounter.runOnMainThread(Runnable {
                if (state === ViewState.EXPANDED || state === ViewState.RESIZED) {
                    state = ViewState.DEFAULT
                } else {
                    return@Runnable
                }
                removeAllViews()
                val bitmap = Bitmap.createBitmap(container.width, container.height, Bitmap.Config.RGB_565)
                container.draw(Canvas(bitmap))
                container.removeAllViews()
                container.addView(ImageView(view.context).apply {
                    setImageBitmap(bitmap)
                })
                addView(view.webView)
                val slideDown = AnimationUtils.loadAnimation(view.context, R.anim.mraid_slide_down)
                slideDown.setAnimationListener(CloseAnimationListener(view))
                container.startAnimation(slideDown)
            })
        }

        /**
         * Makes a call from the ad JavaScript side to take the ad full screen.
         */
        @JavascriptInterface
        fun expand() {
            if (state === ViewState.DEFAULT) {
                state = ViewState.EXPANDED
                val view = this@MraidView
                PerformanceCounter.runOnMainThread(Runnable {
                    val resizedBitmap = Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.RGB_565)
                    webView.draw(Canvas(resizedBitmap))
                    val imageView = ImageView(view.context)
                    imageView.setImageBitmap(resizedBitmap)
                    addView(imageView)
                    removeView(webView)
                    container.removeAllViews()
                    container.animation = AnimationUtils.loadAnimation(view.context, R.anim.mraid_slide_up)
                    container.layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                    )
                    container.addView(webView)
                    if (!customCloseEnabled) {
                        addCloseButton(container)
                    }
                    val activity = view.context as Activity
                    activity.addContentView(container, LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                    ))
                })
            }
        }

        /**
         * This indicates that a page has finished loading; once the view is laid out
         * the page is made ready.
         */
        @JavascriptInterface
        fun onPageLoaded() {
            pageLoaded = true
            mraidViewLoaded()
            if(isLaidOut) {
                setPageReady()
            }
        }

        /**
         * Makes a call from the JavaScript side to launch another app or browser for the given link.
         *
         * @param url The link to open.
         */
        @JavascriptInterface
        fun open(url: String){
            when {
                url.startsWith("sms:") -> {
                    mraidNativeFeatureSendSms(url)
                }
                url.startsWith("tel:") -> {
                    mraidNativeFeatureCallTel(url)
                }
                else -> {
                    mraidNativeFeatureOpenBrowser(url)
                }
            }
        }

        /**
         * Makes a call from the JavaScript side to launch a video player in the native layers.
         *
         * @param url The url of the video
         */
        @JavascriptInterface
        fun playVideo(url: String) {
            mraidNativeFeaturePlayVideo(url)
        }

        /**
         * Called from the JavaScript side to tell the native side whether the ad provides
         * its own close control.
         *
         * @param useCustomClose True if the ad provides its own close control, so our close button is not added.
         */
        @JavascriptInterface
        fun useCustomClose(useCustomClose: Boolean) {
            customCloseEnabled = useCustomClose
        }
    }
}
