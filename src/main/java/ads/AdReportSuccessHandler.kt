/*
 * Handles the server's reply to an ad report. It logs the reported body, and if the reply carries
 * a presigned URL and uploading is enabled, it passes the URL, view, item, body and reason to
 * AdHelper.uploadAdInfo.
 */
package ads

import android.view.View
import flipboard.model.AdReportingBody
import flipboard.model.FeedItem
import flipboard.model.flapresponse.AdReportResponse
import io.reactivex.rxjava3.functions.Consumer
class AdReportSuccessHandler (private val body: AdReportingBody,
                              private val uploadEnabled: Boolean,
                              private val view: View,
                              private val item: FeedItem,
                              private val reason: ReportReason) : Consumer<AdReportResponse> {

    override fun accept(response: AdReportResponse) {
        AdHelper.log.info("Successfully reported ad %s", body.toString())
        response.presignedUrl?.let { url -> if (uploadEnabled) AdHelper.uploadAdInfo(url, view, item, body, reason) }
    }
}
