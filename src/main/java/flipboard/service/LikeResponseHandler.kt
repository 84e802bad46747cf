/*
 * Handles the server reply to a like or unlike. A failed reply throws. Otherwise it submits a
 * usage event, logs the ad like metric when liking an item that has ad metric values, and adjusts
 * the user's local like count. The steps run in that order, so an exception skips every side
 * effect.
 */
package flipboard.service

import app.usage.UsageEventFactory
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.toolbox.usage.UsageEvent
import java.io.IOException
import io.reactivex.rxjava3.functions.Consumer
internal class LikeResponseHandler(private val like: Boolean, private val section: Section, private val item: FeedItem, private val promoted: Boolean, private val navFrom: String) : Consumer<FlapObjectResult<*>> {

    override fun accept(response: FlapObjectResult<*>) {
        // Both success and code 200 are required. A reply with success set but any other code
        // still throws, using errormessage as the message.
        if (!(response.success && response.code == 200)) {
            throw IOException(response.errormessage)
        }
        val eventAction: UsageEvent.EventAction = if (like) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike
        UsageEventFactory.create(UsageEvent.EventCategory.item, eventAction, section, item, item.service).apply {
            if (item.isSection) {
                set(UsageEvent.CommonEventData.method, item.section?.remoteid)
            }
            if (like && promoted) {
                set(UsageEvent.CommonEventData.promoted, true)
            }

            set(UsageEvent.CommonEventData.nav_from, navFrom)
            submit(true)
        }

        val metricValues = item.adMetricValues
        if (like && metricValues != null) {
            FeedAdManager.logAdMetricFlag(metricValues.like, item.flintAd, true, false)
        }

        AppManager.instance.currentUser.adjustLocalLikeCount(like)
    }
}
