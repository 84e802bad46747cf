/*
 * Wrap FeedAdManager's static helpers as java.util.function objects for its stream pipelines. They
 * filter source URLs, flatten page groups into their items, read each item's source URL and label
 * native-ad assets.
 */
package flipboard.service

import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.gui.section.Group
import flipboard.model.FeedItem
import java.util.function.Function
import java.util.function.Predicate
import java.util.stream.Stream

// Small stream steps FeedAdManager uses when it gathers brand-safety data and neighbouring urls.

internal class NonNullStringPredicate : Predicate<String?> {
    /**
     * Passes every non-null string, empty ones included; StringValidPredicate also drops empty
     * strings.
     */
    override fun test(t: String?): Boolean = FeedAdManager.hasValue(t)
}

internal class StringValidPredicate : Predicate<String?> {
    override fun test(t: String?): Boolean = !t.isNullOrEmpty()
}

internal class GroupItemStreamFunction : Function<Group, Stream<FeedItem>> {
    /**
     * The group's item stream comes back untyped, and the cast gives flatMap its FeedItem element
     * type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun apply(group: Group): Stream<FeedItem> = FeedAdManager.groupItemStream(group) as Stream<FeedItem>
}

internal class ItemSourceUrlFunction : Function<FeedItem, String?> {
    override fun apply(item: FeedItem): String? = item.sourceURL
}

internal class CustomFormatAdFunction(private val ad: NativeCustomFormatAd) : Function<String, String> {
    override fun apply(assetName: String): String = FeedAdManager.formatAssetText(ad, assetName)
}
