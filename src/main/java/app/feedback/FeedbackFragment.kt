package app.feedback

import androidx.fragment.app.Fragment
import flipboard.io.RequestLogger

/** The feedback screen's fragment, as the fragment component (app/di/AppComponent.java) injects it. */
class FeedbackFragment : Fragment() {
    @JvmField
    var requestLogger: RequestLogger? = null
}
