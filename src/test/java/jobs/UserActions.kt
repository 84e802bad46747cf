package jobs

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.ads2.SignInManager
import app.zenrenor.CreateMagazinePresenter
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.PresenterType
import flipboard.activities.GenericFragmentActivity
import flipboard.core.R
import flipboard.service.FeedUpdater
import com.flipboard.flip.ItemFlipActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.SectionActivity
import flipboard.flip.FlipView
import flipboard.gui.section.SectionLauncher
import jobs.AppDriver.manager
import jobs.AppDriver.nextStarted
import jobs.AppDriver.start
import jobs.AppDriver.waitUntil
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import users.UserManager
import java.time.Duration

/** What a user does on the screens: sign in, tap and type on Compose screens, and let frames and animations run. */
object UserActions {
    private val http = OkHttpClient()

    /** Signs in as the sign-in screen does with an email and password, then switches the app to the user. */
    fun signIn(email: String, password: String) {
        var result: String? = null
        SignInManager.signIn(email, password, null, true, object : SignInManager.SignInResultListener {
            override fun onFailure(errorMessage: String?, credentials: SignInManager.Credentials?) {
                result = "failed: $errorMessage"
            }

            override fun onSuccess(signInMethod: SignInManager.SignInMethod, isLogging: Boolean, credentials: SignInManager.Credentials?) {
                result = "ok"
            }
        })
        waitUntil(what = "sign-in") { result != null }
        assertEquals("ok", result)
        UserManager.switchUser(manager.currentUser.uid, true)
        AppDriver.idle()
    }

    /** A GET on the stand-in server, as another client would read it. */
    fun get(path: String): String =
        http.newCall(Request.Builder().url(AppDriver.server.baseUrl() + path).build()).execute().use { it.body!!.string() }

    /** A form POST on the stand-in server, as another client (another device of the user) would send it. */
    fun post(path: String, vararg form: Pair<String, String>): String {
        val body = okhttp3.FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        return http.newCall(Request.Builder().url(AppDriver.server.baseUrl() + path).post(body).build()).execute().use { it.body!!.string() }
    }

    /**
     * Runs the main looper through [ms] of app time: frames, animations and delayed work. Each frame also lays out the
     * Compose content of every window, as a device's draw pass does (the host draws nothing, so content that changed
     * without asking for a view layout, such as a lazy list's new items, would stay unmeasured).
     */
    fun settle(ms: Long = 1000) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            val roots = ArrayList<ViewRootForTest>()
            HomeScreens.windowRoots().forEach { composeRoots(it, roots) }
            roots.forEach { it.measureAndLayoutForTest() }
            left -= 16
        }
    }

    private fun composeRoots(view: View, into: MutableList<ViewRootForTest>) {
        if (view is ViewRootForTest) into.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) composeRoots(view.getChildAt(i), into)
    }

    /**
     * The semantics nodes of the activity's Compose content, then of its dialogs' windows (modal sheets), laid out
     * first as a frame would: the host draws no frames, and Compose measures (and composes list items) for changed
     * content in its draw pass.
     */
    fun nodes(activity: Activity): List<SemanticsNode> {
        val roots = ArrayList<ViewRootForTest>()
        composeRoots(activity.window.decorView, roots)
        HomeScreens.windowRoots().reversed().filter { root ->
            generateSequence(root.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }
        }.forEach { composeRoots(it, roots) }
        return laidOutNodes(roots)
    }

    /** The semantics nodes of the Compose content under [root] (one action bar of a feed), laid out as [nodes] says. */
    fun nodes(root: View): List<SemanticsNode> {
        val roots = ArrayList<ViewRootForTest>()
        composeRoots(root, roots)
        return laidOutNodes(roots)
    }

    private fun laidOutNodes(roots: List<ViewRootForTest>): List<SemanticsNode> {
        roots.forEach { it.measureAndLayoutForTest() }
        return roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map(AnnotatedString::text) ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun hasText(activity: Activity, text: String): Boolean = nodes(activity).any { n -> n.texts().any { it.contains(text) } }

    private fun click(node: SemanticsNode) {
        var n: SemanticsNode? = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: throw AssertionError("nothing to tap at $node")
        action.invoke()
        AppDriver.idle()
    }

    /** Taps the Compose element showing [text] (the tappable one when several hold it). */
    fun tapText(activity: Activity, text: String) = tapText(nodes(activity), text)

    /** Taps the Compose element under [root] showing [text] (the tappable one when several hold it). */
    fun tapText(root: View, text: String) = tapText(nodes(root), text)

    private fun tapText(nodes: List<SemanticsNode>, text: String) {
        val holding = nodes.filter { n -> n.texts().any { it.contains(text) } }
        val node = holding.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null } ?: holding.firstOrNull()
            ?: throw AssertionError("no \"$text\" on screen: ${nodes.flatMap { it.texts() }}")
        click(node)
    }

    /** Long-presses the Compose element under [root] showing [text]; fails when it offers no long press. */
    fun longPressText(root: View, text: String) {
        val node = nodes(root).firstOrNull { n -> n.texts().any { it.contains(text) } }
            ?: throw AssertionError("no \"$text\" on screen: ${nodes(root).flatMap { it.texts() }}")
        val action = node.config.getOrNull(SemanticsActions.OnLongClick)?.action ?: throw AssertionError("no long press on \"$text\"")
        action.invoke()
        AppDriver.idle()
    }

    /** The text of the Compose element under [root] described as [description] (the count of an icon button). */
    fun textOf(root: View, description: String): String? =
        nodes(root).firstOrNull { n -> n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }
            ?.config?.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    /** Taps the right-most tappable element of the top row (a toolbar's action button). */
    fun tapTopRightButton(activity: Activity) = tapCornerButton(activity, bottom = false)

    /** Taps the right-most tappable element of the bottom row (a floating action button). */
    fun tapBottomRightButton(activity: Activity) = tapCornerButton(activity, bottom = true)

    private fun tapCornerButton(activity: Activity, bottom: Boolean) {
        val tappable = nodes(activity).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        val row = if (bottom) tappable.maxOf { it.boundsInRoot.bottom } else tappable.minOf { it.boundsInRoot.top }
        click(tappable.filter { (if (bottom) it.boundsInRoot.bottom else it.boundsInRoot.top) == row }.maxBy { it.boundsInRoot.right })
    }

    /** Types [text] into the [index]th text field of the screen (top to bottom). */
    fun typeInto(activity: Activity, index: Int, text: String) {
        val fields = nodes(activity).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
            .sortedBy { it.boundsInRoot.top }
        val action = fields[index].config[SemanticsActions.SetText].action!!
        action.invoke(AnnotatedString(text))
        AppDriver.idle()
    }

    /** From the app's start, opens section [id] as a tap on one of the profile's magazines or groups does. */
    fun openFromProfile(id: String): SectionActivity {
        val home = AppDriver.follow(AppDriver.launcherIntent())
        SectionLauncher.fromSectionId(id).startActivity(home, "profile")
        return start(nextStarted(home)!!) as SectionActivity
    }

    /** Opens a magazine from the app's start ([openFromProfile]) and waits until its cover is the page shown. */
    fun openMagazine(id: String): FlipView {
        val magazine = openFromProfile(id)
        var flipView: FlipView? = null
        try {
            waitUntil(what = "the cover as the first page") {
                flipView = HomeScreens.findIn(magazine.window.decorView) { it is FlipView && it.isShown } as FlipView?
                flipView?.currentView?.findViewById<View>(R.id.section_cover_overflow)?.isShown == true
            }
        } catch (e: AssertionError) {
            throw AssertionError("page ${flipView?.currentPageIndex}: " + Views.allIn(flipView?.currentView ?: magazine.window.decorView)
                .filterIsInstance<android.widget.TextView>().map { it.text }, e)
        }
        return flipView!!
    }
}
