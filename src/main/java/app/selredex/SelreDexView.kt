package app.selredex

import android.view.View
import dagger.hilt.android.EntryPointAccessors
import app.ads2.contextOf
import flipboard.activities.FlipboardActivity
import flipboard.model.TocSection
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.SocialHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import oo.o_2
import optional.Optional
import ro.e_2
import ro.f_2
import ro.h_2
import subscriptions.SubscriptionManager

internal class SelreDexView {
    private inner class SubscribeStatusListener(private val subscription: SubscriptionManager) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            subscription.load()
            withContext(Dispatchers.Main) {
                // True while this section is among the subscribed section ids
                subscription.subscribedSectionIds().map { ids ->
                    ids.any { id ->
                        id == sectionOf()?.remoteId
                    }
                }.collectLatest { isSubscribed ->
                    onBellChanged(isSubscribed)
                }
            }
        }
    }
    private class SectionTopicMapper(
        private val activity: FlipboardActivity,
        private val section: Section
    ) : f_2<Optional<TocSection>, o_2<out Pair<String, String>>> {
        override fun apply(optionalMatchedSmartMagazine: Optional<TocSection>): o_2<out Pair<String, String>> {
            val tocSection = optionalMatchedSmartMagazine.orNull()
            return FlipboardManager.instance().getAccountService().shortenSectionUrl(
                activity,
                section.remoteId,
                section.title,
                section.imageUrl,
                true,
                tocSection?.rootTopic?.remoteid
            )
        }
    }
    private class CoverShareReporter(private val activity: FlipboardActivity, private val account: Account, private val contributorId: String, private val section: Section) : e_2<Pair<String, String>> {
        override fun accept(urlTitlePair: Pair<String, String>) {
            val shortenedUrl = urlTitlePair.component1()
            val title = urlTitlePair.component2()
            SocialHelper.sendContributorInvite(activity, account.name, contributorId, shortenedUrl, title, section.remoteId, section.partnerId, "magazine_cover")
        }

    }
    private class SectionEventFilter(private val section: Section) : h_2<Section.SectionEvent> {
        override fun test(sectionEvent: Section.SectionEvent): Boolean {
            return sectionEvent is Section.SectionEvent.ContributorsChanged && sectionEvent.section.isSameRemoteSection(section)
        }
    }

    private inner class SetItemCoroutine(private val follow: Boolean, private val section: Section) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            val context = contextOf(this@SelreDexView).applicationContext

            val subscription = EntryPointAccessors.fromApplication(context, SubscriptionProvider::class.java)
                .provideSubscription()
            val result = subscription.setSubscribed(!follow, listOf(section.remoteId))

            // Runs on the main thread
            withContext(Dispatchers.Main) {
                if (result) {
                    notifySubscribeResult(true,follow)
                } else {

                   notifySubscribeResult(false, follow)
                }

            }
        }
    }

    private inner class HideSelreDexAction : () -> Unit {
        override fun invoke() {
            acceptInviteButtonOf().visibility = View.GONE
        }
    }
    internal object AlwaysFalseFunction : (String) -> Boolean {
        override fun invoke(value: String): Boolean {
            return false
        }
    }
}
