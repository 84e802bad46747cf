package jobs

import android.content.Context
import androidx.preference.PreferenceManager
import app.util3.ConsentChecker
import ats.helper.AtsManagerHelper
import com.selmemex.ats.model.SdkStatus
import flint.FlintRepository
import jobs.AppDriver.app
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
}
