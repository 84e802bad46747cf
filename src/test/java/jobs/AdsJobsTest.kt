package jobs

import android.content.Context
import androidx.preference.PreferenceManager
import app.util3.ConsentChecker
import ats.helper.AtsManagerHelper
import androidx.recyclerview.widget.RecyclerView
import com.selmemex.ats.model.SdkStatus
import feed.cards.SectionFeedAdapter
import android.content.Intent
import flipboard.activities.FlipboardLocalTvActivity
import flint.FlintRepository
import jobs.AppDriver.app
import jobs.AppDriver.start
import jobs.AppDriver.waitUntil
import preferences.ConsentStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdsJobsTest : JobTest() {

    /** Job 55: started with the app, the identity layer stays off while it can't confirm consent; ad requests carry no envelope. */
    @Test
    fun identityEnvelopeWaitsForConsent() {
        UserActions.signIn("reader@example.invalid", "reader-pass-1")
        waitUntil(what = "the identity layer to load") { AtsManagerHelper.status == SdkStatus.ERROR || AtsManagerHelper.status == SdkStatus.READY }
        assertEquals(SdkStatus.ERROR, AtsManagerHelper.status)
        assertEquals("", FlintRepository.requestQueue.blockingFirst())
    }

    /** Job 55: the US-privacy string the consent tool stores gates the envelope: opted out of sale is no consent. */
    @Test
    fun usPrivacyStringGatesIdentityConsent() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val stored = ConsentStorage(prefs, app.getSharedPreferences("com.selmemex.ats.preferences", Context.MODE_PRIVATE))
        val checker = ConsentChecker(null, null, null, null, stored)
        assertFalse(checker.checkUsp1Consent(stored.ccpaString))
        prefs.edit().putString("IABUSPrivacy_String", "1YYN").commit()
        assertFalse(checker.checkUsp1Consent(stored.ccpaString))
        prefs.edit().putString("IABUSPrivacy_String", "1YNN").commit()
        assertTrue(checker.checkUsp1Consent(stored.ccpaString))
    }

    /** Job 54: a phone feed (local TV's station list) asks the ad server for an ad once its stories are in; none is served, and the feed shows its stories. */
    @Test
    fun phoneFeedAsksForAnAdAndShowsWithoutOne() {
        Group3.startAsNewProcess()
        val local = start(Intent(app, FlipboardLocalTvActivity::class.java))
        val station = "flipboard/localtv%2Fharbor-city"
        waitUntil(what = "the feed's ad request") { AppDriver.server.adQueries.contains(station) }
        waitUntil(what = "the feed's stories on screen") {
            val list = Group3.all(local.window.decorView).firstOrNull { it is RecyclerView && it.isShown && it.adapter is SectionFeedAdapter }
            ((list as RecyclerView?)?.adapter as SectionFeedAdapter?)?.getFeedItems()?.any { it.title == "Harbor City: ferry schedule changes" } == true
        }
    }
}
