package flipboard.util

import android.graphics.drawable.Drawable
import androidx.fragment.app.DialogFragment
import app.ads2.m_2
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import flipboard.service.Section
import oo.l_2
import op.t_2
import ro.e_2
import app.util2.b_2

object SocialHelper {
    class SocialCardDialogListener(private val activity: FlipboardActivity) : rm.g_2() {
        override fun a(dialog: DialogFragment) {
            m_2.d(activity, "social_card")
        }
    }

    class SectionLinkDialogListener(private val mLink: FeedSectionLink) : rm.g_2() {
        override fun a(dialog: DialogFragment) {
            FlipboardManager.instance.currentUser.removeSectionLink(mLink)
        }
    }

    class BottomSheetHiddenListener(
        private val mRestoreBackground: Boolean,
        private val mActivity: FlipboardActivity,
        private val mActivityBackground: Drawable?
    ) : BottomSheetLayout.j_2 {
        override fun a(state: BottomSheetLayout.k_2) {
            if (state === BottomSheetLayout.k_2.HIDDEN) {
                if (mRestoreBackground) {
                    // Restore the activity's background once the menu is dismissed
                    mActivity.contentContainer.background = mActivityBackground
                }
                mActivity.bottomSheetLayout.E(this)
            }
        }
    }

    private class SourceUrlConsumer<T>(
        private val mItem: FeedItem,
        private val mActivity: FlipboardActivity,
        private val mSection: Section,
        private val mTitle: String,
        private val mBackstackSize: Int
    ) : e_2<t_2<String, String>> {
        override fun accept(sourceUrlEitherPair: t_2<String, String>) {
            // Set source URL and proceed to share the article
            mItem.sourceURL = sourceUrlEitherPair.a()
            shareFeedItem(mActivity, mItem, mSection, mTitle, mBackstackSize)
        }
    }

    private class ShareErrorConsumer<T>(private val mActivity: FlipboardActivity) : e_2<Throwable> {
        override fun accept(throwable: Throwable) {
            b_2.z(mActivity, R.string.share_error_title)
        }
    }

    class ResultDialogListener(private val mObservable: l_2<FlapObjectResult>) : rm.g_2() {
        override fun a(dialog: DialogFragment) {
            // Subscribe with an empty observer so the request runs
            mObservable.b(xn.g_2<FlapObjectResult>())
        }
    }

    private class ComposeUploadErrorConsumer<T>(private val mActivity: FlipboardActivity) : e_2<Throwable> {
        override fun accept(throwable: Throwable) {
            b_2.z(mActivity, R.string.compose_upload_failed_title)
        }
    }
}
