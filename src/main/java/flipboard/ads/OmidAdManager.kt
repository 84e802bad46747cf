/*
 * Wraps the OMID ad measurement SDK. initialize activates the SDK, records whether it became
 * active, stores an error reporter and builds the partner identity that every later session uses.
 * Web ad sessions use the web view as both session context and ad view. Native and video sessions
 * attach vendor verification scripts and the SDK's JavaScript, read from a raw resource. That
 * script can also be injected into ad HTML, and the current media volume is turned into a fraction
 * for the SDK.
 */
package flipboard.ads

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import flipboard.model.VendorVerification
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import omid.OmidSdk
import omid.ScriptInjector
import omid.adsession.AdSession
import omid.adsession.AdSessionConfiguration
import omid.adsession.AdSessionContext
import omid.adsession.CreativeType
import omid.adsession.ImpressionType
import omid.adsession.Owner
import omid.adsession.Partner
import omid.adsession.VerificationScriptResource

object OmidAdManager {
    private var activated = false
    /**
     * No-op until initialize replaces it; the private setter leaves initialize as the only place
     * that changes it.
     */
    var logToServer : (Throwable,String?) -> Unit = { _, _ -> }
        private set

    private var useTestVerification = false

    /**
     * Set only in initialize; creating any session before that throws, because the lateinit
     * property is still unset.
     */
    private lateinit var partner: Partner

    fun isActive() = activated

    private fun volumeFraction(
        volume: Int,
        maxVolume: Int
    ): Float {
        // Example: volume 7 of max 15 gives about 0.47. A max or volume of zero or less gives 0,
        // which also avoids dividing by zero, and a volume above max is capped at 1.
        return if (maxVolume > 0 && volume > 0) {
            (volume.toFloat() / maxVolume).coerceAtMost(1f)
        } else 0f
    }

    private fun readOmidScript(context: Context) : String {
        val resources = context.resources
        return try {
            val omidJs = resources.openRawResource(R.raw.omsdk_v1).use { inputStream ->
                val buffer = ByteArray(inputStream.available())
                val length = inputStream.read(buffer)
                String(buffer, 0, length)
            }
            omidJs
        } catch (e: IOException) {
            // A read failure is logged and returns an empty string instead of throwing.
            Log.d("Omid", "Yikes, omid resource not found")
            ""
        }
    }

    @JvmStatic
    fun getVolumeFraction(context: Context): Float {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Measures the music stream only.
        val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return volumeFraction(volume, maxVolume)
    }

    @JvmStatic
    fun initialize(application: Application, appVersion: String, useTest: Boolean, logToServer: (Throwable, String?) -> Unit) {
        partner = Partner.createPartner("Sampleco", appVersion)
        OmidSdk.activate(application)
        OmidSdk.checkVersion()
        // The active state is read after the version check; a false result is reported through the
        // new logger with a null message, and the test flag is stored either way.
        activated = OmidSdk.isActive()
        this.logToServer = logToServer
        if (!activated) logToServer.invoke(RuntimeException("Can not activate Omid. Versions are incompatible"), null)
        useTestVerification = useTest
    }

    fun createWebAdSession(webView: WebView): AdSession {
        val context = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.HTML_DISPLAY, ImpressionType.VIEWABLE, Owner.NATIVE, null, false)


        val adSession = AdSession.createAdSession(context, AdSessionContext.createHtmlAdSessionContext(partner, webView,null, ""))
        adSession.registerAdView(webView)
        return adSession
    }

    @Throws(MalformedURLException::class)
    fun createNativeAdSession(
        nativeAdView: View?,
        context: Context,
        scripts: List<VendorVerification>,
        isVideo: Boolean): AdSession {

        val creative = if (isVideo) CreativeType.VIDEO else CreativeType.NATIVE_DISPLAY
        // The fourth argument, an owner, is native for video and null for display ads.
        val mediaContext = AdSessionConfiguration.createAdSessionConfiguration(
            creative,
            ImpressionType.VIEWABLE,
            Owner.NATIVE,
            if (isVideo) Owner.NATIVE else null,
            false)

        val omidScript = readOmidScript(context)
        val verificationScriptResources = mutableListOf<VerificationScriptResource>()

        // In test mode the caller's scripts are ignored and a single fixed verification entry is
        // used instead.
        for (script in  if (useTestVerification) listOf(
            VendorVerification(
                id = null,
                url = "https://s3-us-west-2.amazonaws.com/updated-omsdk-files/compliance-js/omid-validation-verification-script-v1-SAMPLECO-06222023.js",
                vendorKey = "iabtechlab.com-omid",
                verificationParameters = "iabtechlab-Sampleco")) else scripts) {
            // Entries with a null or invalid URL are skipped silently; the URL constructor can
            // still throw MalformedURLException, which the method declares.
            if (script.url != null && URLUtil.isValidUrl(script.url)) {
                // The vendor key is passed only when parameters are present.
                val resource = if (script.verificationParameters == null) {
                    VerificationScriptResource.createVerificationScriptResourceWithoutParameters(URL(script.url))
                } else
                    VerificationScriptResource.createVerificationScriptResourceWithParameters(script.vendorKey, URL(script.url), script.verificationParameters)
                verificationScriptResources.add(resource)
            }
        }

        val adSerssion = AdSession.createAdSession(mediaContext, AdSessionContext.createNativeAdSessionContext(partner, omidScript, verificationScriptResources, null, ""))
        adSerssion.registerAdView(nativeAdView)
        return adSerssion
    }

    fun injectOmidScript(context: Context, adHtml: String): String {
        // Reads the raw script resource again on every call.
        return ScriptInjector.injectScriptContentIntoHtml(readOmidScript(context), adHtml)
    }
}
