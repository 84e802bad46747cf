package flipboard.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app the way a launcher does: the MAIN/LAUNCHER activity of the manifest, in the manifest's
 * Application; then follows the activities that each one starts (as the system would), prints the visible
 * view tree of the last one and writes a PNG of its window.
 * -Dapp.url=URL delivers a VIEW intent with that URL instead, the way a tapped link starts the app.
 * -Dapp.screenshot=FILE (default target/app.png), -Dapp.qualifiers=w411dp-h891dp-xxhdpi
 * Not a test: its name matches no surefire include. Run: mvn -q test-compile exec:exec@run-app
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun launch() {
        System.getProperty("app.qualifiers")?.takeIf { it.isNotBlank() }?.let { RuntimeEnvironment.setQualifiers(it) }
        val app = RuntimeEnvironment.getApplication()
        val url = System.getProperty("app.url")?.takeIf { it.isNotBlank() }
        var intent: Intent? = if (url != null) {
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
        } else {
            app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("no MAIN/LAUNCHER activity in the manifest of ${app.packageName}")
        }
        var shown: Activity? = null
        var hops = 0
        while (intent != null && hops++ < 10) {
            val info = app.packageManager.resolveActivity(intent, 0) ?: error("no activity in the manifest for $intent")
            val cls = Class.forName(info.activityInfo.targetActivity ?: info.activityInfo.name).asSubclass(Activity::class.java)
            val controller = Robolectric.buildActivity(cls, intent).setup()
            shadowOf(Looper.getMainLooper()).idle()
            val activity = controller.get()
            println("started ${cls.name}" + if (activity.isFinishing) " (finished itself)" else "")
            if (!activity.isFinishing) shown = activity
            intent = shadowOf(activity).nextStartedActivity
        }
        val activity = shown ?: error("every activity finished itself")
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File(System.getProperty("app.screenshot", "target/app.png")).absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("on screen: ${app.javaClass.name} / ${activity.javaClass.name} (${decor.width}x${decor.height})")
        dump(decor, "  ")
        println("screenshot: $file")
    }

    private fun dump(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        if (v !is ViewGroup || text.isNotEmpty() || v.javaClass.name.contains("Compose")) {
            println("$indent${v.javaClass.simpleName}$text")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent ")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(RunApp::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
