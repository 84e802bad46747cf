/*
 * Builds the IMA preroll video ad tag URI from the configured tag template, and creates the IMA
 * ads loader that plays it. buildAdTagUri parses the template, decodes its cust_params into an
 * ordered map, and adds values from the feed item, the section, a VAST ad and AdHelper targeting
 * on top. It then writes the map back as one cust_params value and sets the description, ad unit
 * and privacy parameters. createAdsLoader is independent of the URI building and only wires the
 * two listeners and the device language into the loader.
 */
package flipboard.util

import android.content.Context
import android.net.Uri
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import consent2.PrivacySettings
import androidx.media3.exoplayer.ima.ImaAdsLoader
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdOverrideSettings
import flipboard.service.ConfigHolder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.util.Locale
import ads.AdHelper
import ads.BrandSafetyTargetingKeys
import app.util.UrlEncoder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object AdTagUrlBuilder {
    private val logger = FlipLog.getOrCreate("ima_video_helper")


    /**
     * Buckets a duration into a size code using inclusive ranges; for example 200 falls in
     * 181..420 and gives "m". Negative values and anything from 1200 up fall through to "lf".
     */
    private fun durationBucket(duration: Long): String = when (duration) {
        in 0..60 -> "xs"
        in 61..180 -> "s"
        in 181..420 -> "m"
        in 421..720 -> "l"
        in 721..1199 -> "xl"
        else -> "lf"
    }


    fun buildAdTagUri(section: Section, feedItem: FeedItem, ad: Ad?, brandSafetyTargetingKeys: BrandSafetyTargetingKeys?): Uri? {
        logger.d("Preroll video tag [before]: ${ConfigHolder.getConfig().prerollVideoAdTag}")
        // A template that is not a valid http or https URL makes the whole method return null, so
        // the caller gets no ad URI.
        val contentUrl = ConfigHolder.getConfig().prerollVideoAdTag.toHttpUrlOrNull() ?: return null
        val builder = contentUrl.newBuilder()

        // The LinkedHashMap keeps the template's parameter order, and a later put on an existing
        // key replaces the value in its original position, so values added below override template
        // defaults.
        val custParams = LinkedHashMap<String, String>()
        UrlEncoder.decode(contentUrl.queryParameter("cust_params"))?.run {
            split("&")?.forEach { kv ->
                val parts = kv.split("=")
                custParams[parts[0]] = parts[1]
            }
        }


        feedItem.partnerID?.let {
            custParams.put("publisher_id", it)
        }
        // For example, a duration of 90 gives "s".
        custParams["video_duration"] = durationBucket(feedItem.duration.toLong())

        custParams["section_id"] = section.remoteId
        // An item with no related topics gives an empty string here, not a missing key.
        custParams["topics"] = feedItem.relatedTopicTags.joinToString(",")

        if (ad?.isVast() == true) {
            ((AdOverrideSettings.flcpmOverride ?: ad.flcpm))?.run {
                custParams.put("FLCPM", this)
            }
            ad.item?.run {
                vastCDNKey?.let {
                    custParams.put("vastCDNKey", it)
                }
            }
        }

        val isRefreshableSection = section.isRefreshable
        val isBuildForBoxer = FlipboardManager.instance.isBoxerBuild
        val gamAdUnit = section.meta.adHints?.gamAdUnit



        // ad targeting parameters
        for ((key, value) in AdHelper.buildAdParams(isRefreshableSection, isBuildForBoxer, 0, true, gamAdUnit, brandSafetyTargetingKeys, ad)) {
            // Collection values become comma-joined lists, and any other value uses its toString.
            when (value) {
                is Collection<*> -> {
                    custParams.put(key, value.joinToString(","))
                }
                else -> {
                    custParams.put(key, value.toString())
                }
            }
        }

        // Pairs are joined without encoding each value; setQueryParameter encodes the whole string
        // as one parameter value and replaces the template's cust_params.
        builder.setQueryParameter(
                "cust_params",
                custParams.entries.joinToString("&") {
                    "${it.key}=${it.value}"
                }
        )


        val descriptionUrl = contentUrl.queryParameter("description_url")
        // The description is replaced only when the template holds the literal "[placeholder]"; if
        // the item has no sourceURL, the placeholder is written back unchanged.
        if (descriptionUrl == "[placeholder]") {
            builder.setQueryParameter("description_url", feedItem.sourceURL ?: descriptionUrl)
        }
        AdOverrideSettings.prerollUnitIdOverride?.run {
            builder.setQueryParameter("iu", this)
        }
        with(PrivacySettings) {
            usPrivacy?.let {
                builder.setQueryParameter("us_privacy", it)
            }
            // npa is forced to "1" only when no npa value is known; otherwise any npa in the
            // template stays as it is.
            if (npa == null) {
                builder.setQueryParameter("npa", "1")
            }
        }
        val fullUrl = builder.toString()
        logger.d("Preroll video tag [after] : $fullUrl")
        return Uri.parse(fullUrl)
    }

    fun createAdsLoader(context: Context, adEventListener: AdEvent.AdEventListener, adErrorListener: AdErrorEvent.AdErrorListener): ImaAdsLoader {
        val imaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings()
        imaSdkSettings.language = Locale.getDefault().language
        return ImaAdsLoader.Builder(context).apply {
            setImaSdkSettings(imaSdkSettings)
            setAdEventListener(adEventListener)
            setAdErrorListener(adErrorListener)
        }.build()
    }
}
