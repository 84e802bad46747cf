package flipboard.app

import android.content.Context
import server.ContentServer

/**
 * The Application of the tests and of the start command: Robolectric takes a class named Test + the manifest's
 * Application. It starts the stand-in content server (stubs/server) on a loopback port and points the app's
 * base-URL settings (content and ad server) at it, then starts the app as the manifest's Application does.
 */
class TestFlipboardApplication : FlipboardApplication() {
    override fun onCreate() {
        // An uncaught exception on a background thread would make the crash reporter end the process, here the
        // test JVM: keep it for the tests to see instead. It is kept as it is thrown, before the slow print.
        Thread.setDefaultUncaughtExceptionHandler { _, e ->
            // an ended app's thread that reaches Robolectric between two tests, when it has no ActivityThread, may
            // be kept only after the next app cleared the list below: it is no app's fault either
            if (e.message?.contains("\"activityThread\" is null") != true) uncaught.add(e)
            e.printStackTrace()
        }
        // a new app, as in a new process: what the ended app's threads threw after its test was checked, also while
        // Robolectric set up this test (its environment is empty then, and they throw), isn't this app's
        uncaught.clear()
        server?.stop()
        val started = ContentServer.start(0)
        server = started
        getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit()
            .putString("pref_key_flap_base_url_override", started.baseUrl())
            .putString("pref_key_flint_base_url_override", started.baseUrl())
            .commit()
        super.onCreate()
    }

    companion object {
        /** The server of the running app. */
        var server: ContentServer? = null

        /** Exceptions that escaped the app's threads. */
        val uncaught: MutableList<Throwable> = java.util.Collections.synchronizedList(ArrayList())
    }
}
