/*
 * Models one feed entry from the server and derives display, ad and social decisions from its raw
 * fields, most of which come from ItemFromServer. Most getters recompute on every read from the
 * type string and from related items: referredByItems, inlineItems, items, refersTo and the
 * original chain. plainText, strippedTitle and strippedExcerptText are computed once, so they do
 * not follow later changes to their source text. Commentary such as likes, shares and activity is
 * held per item, updated through runOnUiThread, and pushed to weakly held observers.
 */
package flipboard.model

import app.ads2.SupportedTypes
import app.ads3.mediaContentOf
import android.net.Uri
import android.text.TextUtils
import android.util.Patterns
import androidx.recyclerview.widget.DiffUtil
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.gui.section.item.ItemLayoutStyle
import flipboard.service.FeedAdManager
import flipboard.service.ConfigHolder
import flipboard.service.ConfigSettingStore
import flipboard.service.FeedItemValidator
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import html.HtmlText
import keywords.KeywordPatterns
import util.ValueDelegate
import util.getFileExtension
import app.util.getScreenHeight
import app.util.getScreenWidth
import util.getUrlPath
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.abs

class FeedItem : ItemFromServer {
	/**
	 * Set by setActivity and compared in shouldFetchActivity. It starts at 0, so the first check
	 * with any non-negative time asks for a fetch.
	 */
	@Transient
	private var activityExpires: Long = 0

	/**
	 * Lazy, so it is stripped on first read only; a later change to text is not reflected.
	 */
	@delegate:Transient
	val plainText: String? by lazy { with(HtmlText) { text?.stripHtml() } }

	@delegate:Transient
	val strippedTitle: String? by lazy { with(HtmlText) { title?.stripHtml() } }

	@Transient
	var positionInFeed: Int? = null

	/**
	 * Source of flintAd. equals, hashCode and the DiffUtil callback all compare that ad, so
	 * changing which ad this holds changes the item's equality.
	 */
	@Transient
	var adHolder: FeedAdManager.AdSlot? = null

	/**
	 * Either this or dfpNativeCustomTemplateAd feeds dfpMediaContent, and this one is tried first.
	 */
	@Transient
	var dfpUnifiedNativeAd: NativeAd? = null

	@Transient
	var dfpNativeCustomTemplateAd: NativeCustomFormatAd? = null

	/**
	 * Read by findAdditionalUsage, where the parent's entries win over this item's own when keys
	 * clash.
	 */
	@Transient
	var parentGroup: FeedItem? = null

	@Transient
	var presentedBy: String? = null

	@Transient
	var advertiserName: String? = null
	var sponsor: String? = null

	@Transient
	var sponsorUrl: String? = null

	@Transient
	var sponsoredBy: String? = null

	@Transient
	var sponsoredItemLogoImageUrlDarkMode: Uri? = null

	@Transient
	var sponsoredItemLogoImageUrlLightMode: Uri? = null

	@Transient
	var sponsoredUrlClickout = false
	var logoUrl: String? = null

	// Strips the excerpt once and then drops the raw excerpt text
	var strippedExcerptText: String? = null
		/**
		 * Synchronized on the item, so two threads cannot both strip the excerpt while one clears
		 * excerptText. The read of strippedExcerptText at the end re-enters the getter and the
		 * same monitor, which the JVM allows. On that second pass the field is already set.
		 */
		@Synchronized get() {
			if (field == null) {
				val excerpt = excerptText ?: return null
				field = with(HtmlText) { excerpt.stripHtml() }
				excerptText = null
				return strippedExcerptText
			}
			return field
		}

	@Transient
	var isSponsoredByBrand = false

	// whether the item is a brand safety ad or not
	@Transient
	var isBrandSafetyAd: Boolean = false

	@Transient
	var discoModStyle = ItemLayoutStyle.CAROUSEL

	var itemInsertIndex = 0

	@Transient
	var hideAvatar = false

	@Transient
	var hideCaptionInAttribution = false

	/** Whether the current user bookmarked this item on its (fediverse) service; the overflow menu toggles it. */
	var isBookmarked: Boolean = false

	/** The id of the post this (third-party service) post replies to, if it is a reply. */
	var inReplyToID: String? = null

	@delegate:Transient
	var commentary: CommentaryResult.Item<FeedItem> by ValueDelegate { CommentaryResult.Item<FeedItem>() }

	/**
	 * References are weak, so registering does not keep an observer alive. Collected entries are
	 * removed only when notifyCommentaryChanged next runs.
	 */
	@delegate:Transient
	private var commentaryChangedObservers: MutableList<WeakReference<CommentaryChangedObserver>> by ValueDelegate { mutableListOf() }

	constructor() : super()

	constructor(type: String) : super() {
		this.type = type
	}

	/**
	 * Builds an author-style item from a section link. The avatar Image gets only the link's image
	 * URL and leaves its other slots null.
	 */
	constructor(link: FeedSectionLink) : super() {
		service = link.service
		authorUsername = link.username
		userid = link.userID
		authorDisplayName = link.title
		sourceURL = link.sourceURL
		authorImage = Image(null, link.imageURL, null, null, null, null)
	}

	val statusText: String?
		get() = when {
			// A status item uses its own stripped text; any other item borrows it from its first
			// status referrer.
			isStatus -> plainText
			else -> this.referredByItems?.firstOrNull { it.isStatus }?.plainText
		}

	val topicName: String?
		get() = (getAuthorSectionLink() ?: getTopicSectionLink())?.title

	// caption/description text to show, varies by item type
	val captionText: String?
		get() {
			// When the primary item is itself retweet text, no caption is shown at all.
			if (primaryItem.isRetweetText) {
				return null
			}
			// The retweet text check here is already known to be false after the return above. The
			// decisive parts are a twitter service and an original that differs from the primary
			// item.
			val isRetweet = primaryItem.isAttributionTweet && !primaryItem.isRetweetText
				&& primaryItem.findOriginal() != primaryItem
			val attrItem = this.referredByItems?.firstOrNull()
			val text = when {
				isRetweet -> plainText
				// Falls back to captionItem's raw text when the first referrer is a comment, has
				// no text, is retweet text, or merely repeats the title (case-insensitive).
				// Otherwise the referrer's stripped text is used. Example: title "Hello" with
				// referrer text "hello" yields captionItem?.text.
				attrItem == null || attrItem.isType("comment") || !(attrItem.plainText?.isNotEmpty()
					?: false) || attrItem.isRetweetText || (title?.isNotEmpty() == true && title.equals(
					attrItem.plainText,
					true
				))
				-> captionItem?.text
				else -> attrItem.plainText
			}
			return when {
				// A caption that is nothing but a web URL is dropped, because the whole string
				// must match the URL pattern.
				text != null && Patterns.WEB_URL.matcher(text).matches() -> null
				else -> text
			}
		}

	// item to use to show caption/description in feed and detail; see captionText above
	// returns the primary item when it has a caption of its own, otherwise null
	val captionItem: FeedItem?
		get() {
			val p = primaryItem
			val pt = p.plainText
			return if (p === this || TextUtils.isEmpty(pt)
				|| title.equals(pt, true)
			) null else p
		}

	val relatedTopicTags: List<String>
		get() = this.relatedTopics.map { it.topicTag }

	val relatedTopics: List<FeedSectionLink>
		get() = sectionLinks?.filter { it.isType("topic") } ?: emptyList()

	/**
	 * Needs a non-blank source domain that is not on the configured mute-immune list; a null
	 * domain cannot be muted.
	 */
	val canMute: Boolean
		get() = sourceDomain?.isBlank() == false
			&& ConfigSettingStore.config.muteImmuneDomainList.contains(sourceDomain).not()

	val firstAttributionItem: FeedItem?
		get() = this.referredByItems?.firstOrNull {
			it.isStatus || it.isAttributionLike || it.isAttributionTweet
		}

	val flipAttributionItem: FeedItem?
		get() = this.referredByItems?.firstOrNull { it.isStatus }

	// Images of this item and its inline image items that may be cropped, at most maxImagesToGet
	fun getCroppableImages(maxImagesToGet: Int): List<Image> {
		// The item's own image comes first, then images of its inline image items. Unavailable and
		// no-crop images are filtered out before the limit is applied, so take counts only usable
		// images.
		val imageItems = listOf(this).plus(
			this.inlineItems?.filter { it.isImage } ?: emptyList()
		)
		val availableImages = imageItems.mapNotNull { it.availableImage }
		val validImages = availableImages.filterNot { it.noCrop() }
		return validImages.take(maxImagesToGet)
	}

	/**
	 * Counts the same images getCroppableImages would return, but without any limit.
	 */
	val imageCount: Int
		get() = (if (availableImage?.noCrop() == false) 1 else 0) +
			(this.inlineItems?.filter { it.isImage }?.mapNotNull { it.availableImage }
				?.filterNot { it.noCrop() }?.size
				?: 0)
	/**
	 * Returns -1 when no hint exists, while isMultiPage below treats a missing hint as 0, so both
	 * read absence as not multipage.
	 */
	val multiPageSpan: Int
		get() = customizer?.customizations?.itemRenderHints?.multipageSpan ?: -1
	val isMultiPage: Boolean
		get() = (customizer?.customizations?.itemRenderHints?.multipageSpan ?: 0) > 0
	val itemRenderHints: CustomizationsRenderHints?
		get() = customizer?.customizations?.itemRenderHints
	val galleryCustomizations: List<GalleryCustomizations>?
		get() = customizer?.customizations?.itemRenderHints?.galleryLayout
	val overlayCustomizations: List<OverlayCustomizations>?
		get() = itemRenderHints?.overlays

	val isDiscoMod: Boolean
		get() = when {
			// Only tablet group items can be discovery modules.
			!FlipboardManager.instance.isTablet || !isGroup -> false
			else -> "discoveryModule" == groupRenderHints?.preferredLayoutStyle
		}

	val isStoryBoard: Boolean
		get() = when {
			// Unlike isDiscoMod, this does not require the item to be a group.
			!FlipboardManager.instance.isTablet -> false
			else -> "carousel" == groupRenderHints?.preferredLayoutStyle
		}

	val availableImage: Image?
		get() = when {
			// For sections the tile image is final, even when null; the fallback to inline,
			// album-art and main images applies only in the other branch.
			this.isSection || isSelreDex -> section?.tileImage // Check if this is a section item and get its tile image
			else -> when {
				// A video without a valid poster gets a placeholder instead of borrowing its other
				// images.
				isVideo -> posterImage?.takeIf { it.isValid() }
					?: Image.createPlaceholder()
				isAlbum -> {
					// Recurses into child items and takes the first valid image, so nested albums
					// are searched depth-first.
					items?.asSequence()?.map { it.availableImage }
						?.firstOrNull { it != null && it.isValid() }
				}
				else -> null
			} ?: (arrayOf(
				inlineImage,
				albumArtImage,
				image
			).firstOrNull { it != null && it.isValid() })
		}

	val imageUrl: String?
		get() {
			// A video with a poster returns the poster's image directly, even if that is null,
			// without trying the fallbacks.
			if (isVideo && posterImage != null) return posterImage?.getImage()
			// Size comes before source in the fallback: every medium URL is tried before any large
			// one, and large before small. Example: inline has only small and image has medium, so
			// image's medium URL wins.
			return when {
				isAlbum -> {
					items?.mapNotNull { it.imageUrl }?.firstOrNull()
				}
				else -> null
			}
				?: inlineImage?.mediumURL
				?: albumArtImage?.mediumURL
				?: image?.mediumURL
				?: inlineImage?.largeURL
				?: albumArtImage?.largeURL
				?: image?.largeURL
				?: inlineImage?.smallURL
				?: albumArtImage?.smallURL
				?: image?.smallURL
		}

	val videoUrl: String?
		get() = h264URL ?: videoSiteURL ?: sourceURL

	val inlineH264VideoItem: FeedItem?
		get() = this.inlineItems?.firstOrNull {
			// Requires a direct H.264 URL and non-negative dimensions; the YouTube variant below
			// also accepts a youtube.com source URL.
			it.isVideo && it.h264URL != null && it.width > -1 && it.height > -1
		}

	val inlineH264OrYoutubeVideoItem: FeedItem?
		get() = this.inlineItems?.firstOrNull {
			it.isVideo && (it.h264URL != null || "youtube.com" == it.sourceDomain && it.sourceURL != null)
				&& it.width > -1 && it.height > -1
		}

	val isVast: Boolean
		get() = VAST != null
	val isCinemaLoop: Boolean
		get() = isType("promotedVideo")

	val isVideoAd: Boolean
		get() = isCinemaLoop || isVast
	val customizerVideoUrl: String?
		get() = customizer?.url

	val isMraidFullBleed: Boolean
		get() = when {
			// A creative counts as full bleed when its size is 1 by 1. For ad-exchange MRAID only
			// the last entry of dfp_ad_sizes is checked.
			isMraidAdx -> {
				val dfpAdSize = dfp_ad_sizes?.lastOrNull()
				dfpAdSize != null && dfpAdSize.width == 1 && dfpAdSize.height == 1
			}
			isMraidAd -> {
				size?.width == 1 && size?.height == 1
			}
			else -> false
		}

	val isMraidAdx: Boolean
		get() = isType("mraid-adx")

	val isMraidAd: Boolean
		get() = isType("mraid")

	val isNativeAdx: Boolean
		get() = isType("native-adx")

	val isNativeAd: Boolean
		get() = isType("native-ad")

	val isDfpCustomTemplateAd: Boolean
		get() = isNativeAdx && dfpNativeCustomTemplateAd != null

	val dfpMediaContent: MediaContent?
		get() = dfpUnifiedNativeAd?.mediaContent
			?: dfpNativeCustomTemplateAd?.mediaContentOf()

	/**
	 * Recurses through refersTo, so a wrapper item counts when anything it refers to is a web-view
	 * ad.
	 */
	val isAdWithWebView: Boolean
		get() = isMraidAd || isMraidAdx || isNativeAdx || refersTo?.isAdWithWebView ?: false

	val isSponsoredStoryboard: Boolean
		get() {
			// Checks the referred item when there is one, otherwise this item; the cast only
			// widens the type so both sides of the elvis match.
			val itemToCheck = refersTo ?: this as FeedItem?
			return itemToCheck?.dfpNativeCustomTemplateAd != null && itemToCheck.isStoryboardSection
		}

	val isStoryboardSection: Boolean
		get() = isSection && "bundle" == section?.feedType

	val originalWidth: Int
		get() = availableImage?.original_width ?: 0

	val originalHeight: Int
		get() = availableImage?.original_height ?: 0

	val largestUrl: String?
		get() = getBestUrl(Int.MAX_VALUE, Int.MAX_VALUE)

	/**
	 * Scales the screen size by the given fractions and divides by density to get target dp. The
	 * image's original size must reach that target, and its aspect ratio must be within the
	 * configured difference of the target ratio. Example: a 1080x2160 px screen at density 3 with
	 * fractions 1 and 0.5 gives 360x360, a ratio of 1.0.
	 */
	fun canShowFullBleedImage(widthFraction: Float, heightFraction: Float): Boolean {
		availableImage?.run {
			// Any positive nsfw value blocks full bleed before size is considered.
			if (this@FeedItem.nsfw > 0) return false
			val density = FlipboardManager.instance.appResources.displayMetrics.density
			val WIDTH = (getScreenWidth() * widthFraction) / density
			val HEIGHT = (getScreenHeight() * heightFraction) / density
			if (original_width < WIDTH || original_height < HEIGHT) return false
			if (canShowFullBleed().not()) return false
			val isValid =
				abs(aspectRatio() - WIDTH / HEIGHT) < ConfigSettingStore.config.imageMaxFullBleedRatioDifference
			// Every path inside run returns, so the trailing elvis is reached only when
			// availableImage is null.
			return isValid
		} ?: return false
	}

	fun canShowOnCover(): Boolean {
		// Elvis binds tighter than ||, so this is true when any of the inline, album-art or main
		// image allows cover display, with null images counting as false.
		return inlineImage?.canShowOnCover()
			?: false || albumArtImage?.canShowOnCover() ?: false
			|| image?.canShowOnCover() ?: false
	}

	override fun getIdString(): String? {
		return id?.toString()
	}

	fun canFetchActivity(): Boolean {
		return FeedItemValidator.validItemTypes.contains(type) && canFetchCommentary
	}

	fun setActivity(activity: CommentaryResult.Item<FeedItem>?, expires: Long) {
		// A null activity leaves both commentary and the expiry untouched.
		if (activity == null) return
		FlipboardManager.instance.runOnUiThread {
			activityExpires = expires
			// The change check must happen before the merge replaces commentary, otherwise it
			// would compare merged data with itself.
			val changed = commentary.hasChanged(activity)
			commentary = commentary.mergeInto(activity)
			if (changed) notifyCommentaryChanged()
		}
	}

	@JvmOverloads
	fun setNewCommentary(newCommentary: CommentaryResult.Item<FeedItem>?, mergeCommentary: Boolean = true) {
		newCommentary ?: return
		// Unlike setActivity, this always notifies observers, even when the merge changes nothing.
		FlipboardManager.instance.runOnUiThread {
			if (mergeCommentary) {
				commentary = commentary.mergeInto(newCommentary)
			} else {
				commentary = newCommentary
			}
			notifyCommentaryChanged()
		}
	}

	// Notifies live observers and drops the ones that were garbage collected
	fun notifyCommentaryChanged() {
		// Iterates over a copy, so removing collected references inside the loop cannot break the
		// iteration. Observers run on the calling thread, which is the UI thread when called from
		// the setters here.
		for (observerRef in commentaryChangedObservers.toList()) {
			val observer = observerRef.get()
			if (observer != null) {
				observer.onCommentaryChanged(this)
			} else {
				commentaryChangedObservers.remove(observerRef)
			}
		}
	}

	fun setShared() {
		FlipboardManager.instance.runOnUiThread {
			// Nothing happens when the current user has no account for this item's service.
			val account = FlipboardManager.instance.currentUser.findAccountByService(service)
			if (account != null) {
				commentary.setShared(
					account.service,
					account.userid,
					account.screenname,
					account.name,
					account.profileImageUrl
				)
				notifyCommentaryChanged()
			}
		}
	}

	fun addObserver(observer: CommentaryChangedObserver) {
		// Compares by identity, so adding the same observer twice keeps one entry.
		val weakObserver = commentaryChangedObservers.firstOrNull { observer === it.get() }
		if (weakObserver == null) {
			commentaryChangedObservers.add(WeakReference(observer))
		}
	}

	fun removeObserver(observer: CommentaryChangedObserver) {
		// filter builds a separate list first, so removal does not happen while the observer list
		// is being iterated.
		commentaryChangedObservers.filter { it.get() === observer }
			.forEach { commentaryChangedObservers.remove(it) }
	}

	fun getBestUrl(suggestedWidth: Int, suggestedHeight: Int): String? {
		val image = availableImage ?: return null
		var bestUrl: String? = null
		if (image.largeURL != null) {
			// A large URL whose path extension ends in gif wins regardless of the requested size,
			// presumably to keep animation; other images use the best-fit choice.
			val ext = getFileExtension(null, getUrlPath(image.largeURL!!))
			if (ext != null && ext.endsWith("gif")) {
				bestUrl = image.largeURL
			}
		}
		if (bestUrl == null) bestUrl = image.getBestFitUrl(suggestedWidth, suggestedHeight)
		return bestUrl
	}

	override fun getOriginalItem(): FeedItem? {
		return original ?: originalFlip
	}

	fun hasSameSourceUrl(other: FeedItem): Boolean {
		// The other item decides the comparison: AMP URLs are compared when it has one, plain
		// source URLs otherwise. Each side falls back to its refersTo URL, and a null on this side
		// never matches.
		return if (other.isAMP) {
			val sourceAMP = sourceAMPURL ?: refersTo?.sourceAMPURL
			val newer = other.sourceAMPURL ?: other.refersTo?.sourceAMPURL
			sourceAMP != null && sourceAMP == newer
		} else {
			val source = sourceURL ?: refersTo?.sourceURL
			val newer = other.sourceURL ?: other.refersTo?.sourceURL
			source != null && source == newer
		}
	}

	val isAMP: Boolean
		get() = sourceAMPURL.isNullOrEmpty().not()

	fun hasRetweetAttribution(): Boolean {
		val primaryItem = primaryItem
		// Both attribution checks treat a primary item whose original chain leads elsewhere as a
		// reshare. They differ only in whether the primary item's service is flipboard.
		val isRetweet = primaryItem.findOriginal() !== primaryItem
		val isTweet = primaryItem.service != null
			&& primaryItem.service == "flipboard"
		return isRetweet && !isTweet
	}

	fun hasDoubleChinAttribution(): Boolean {
		val primaryItem = primaryItem
		val isRetweet = primaryItem.findOriginal() !== primaryItem
		val isTweet = primaryItem.service != null
			&& primaryItem.service == "flipboard"
		return isRetweet && isTweet
	}

	fun hasServiceItem(): Boolean {
		return primaryItem !== this
	}

	val primaryItem: FeedItem
		get() = this.referredByItems?.firstOrNull { !it.isComment }
			?: this

	val maxDfpAdWidth: Int
		get() = this.dfp_ad_sizes?.map { it.width }?.maxOrNull()
			?: 300

	val maxDfpAdHeight: Int
		get() = this.dfp_ad_sizes?.map { it.height }?.maxOrNull()
			?: 250

	val minDfpAdWidth: Int
		get() = this.dfp_ad_sizes?.map { it.width }?.minOrNull()
			?: 300

	val minDfpAdHeight: Int
		get() = this.dfp_ad_sizes?.map { it.height }?.minOrNull()
			?: 250

	val isAudio: Boolean
		get() = isType("audio")

	val isImage: Boolean
		get() = isType("image")

	val isVideo: Boolean
		get() = isType("video")

	val isStatus: Boolean
		get() = isType("status")

	val isActivityItem: Boolean
		get() = isType("activity")

	val isLikeSubtype: Boolean
		get() = "like" == subtype

	val isAttributionLike: Boolean
		get() = "like" == type

	/**
	 * A null service also counts as third-party here, since null is not equal to flipboard.
	 */
	val isAttributionAdd: Boolean
		get() = !isFromThirdPartyService && "status" == type

	val isAttributionTweet: Boolean
		get() = "twitter" == service

	val isAttributionYouTube: Boolean
		get() = sourceDomain == "youtube.com"

	private val isComment: Boolean
		get() = "comment" == type

	val isSection: Boolean
		get() = isType("section")

	val isSelreDex: Boolean
		get() = isType("selreDex")

	val isBriefingTopicCard: Boolean
		get() = isType("topic_card")

	val isSidebar: Boolean
		get() = isType("sidebar")

	val isPagebox: Boolean
		get() = isType("pagebox")

	val isPost: Boolean
		get() = isType("post")

	val isAlbum: Boolean
		get() = isType("album")

	val isGroup: Boolean
		get() = isType("group")

	val isDfpRedirect: Boolean
		get() = isType("dfp-redirect")

	val isRateMe: Boolean
		get() = isType("synthetic-rate-me")

	val isPromotedAction: Boolean
		get() = isType("promotedAction")

	/**
	 * True only when similarItems exists and is non-empty.
	 */
	val isRoundUp: Boolean
		get() = similarItems?.isEmpty()?.let { !it } ?: false

	val isRecommendedTopics: Boolean
		get() = "recommendedTopics" == groupType

	val isRecommendedMagazines: Boolean
		get() = "recommendedMagazines" == groupType

	val isLiked: Boolean
		get() = isLikedOnService(service)

	val isFromThirdPartyService: Boolean
		get() = service != "flipboard"

	val isGoogleReaderItem: Boolean
		get() = ("googlereader" == service) &&
			(sectionID == "googlereader" || sectionID?.startsWith("auth/googlereader") == true)

	fun isLikeable(): Boolean {
		// Likes need both the server's permission flag and a non-blank social activity id.
		return canLike && socialActivityId.isNullOrBlank().not()
	}

	fun canLike(service: ConfigService): Boolean {
		return service.supportsLike && canLike
	}

	fun canShareUrl(): Boolean {
		return canShareLink && !sourceURL.isNullOrEmpty()
	}

	fun canUnlike(service: ConfigService): Boolean {
		return canLike(service) && service.supportsUnlike && canUnlike
	}

	fun isType(type: String): Boolean {
		return this.type == type
	}

	val flintAd: Ad?
		get() = adHolder?.ad

	val adMetricValues: AdMetricValues?
		get() = metricValues ?: flintAd?.metric_values

	override fun getAuthorSectionLink(): FeedSectionLink? {
		return getSectionLink("author")
	}

	override fun getMagazineSectionLink(): FeedSectionLink? {
		return getSectionLink("magazine")
	}

	override fun getTopicSectionLink(): FeedSectionLink? {
		return getSectionLink("topic")
	}

	override fun getDetailSectionLink(): FeedSectionLink? {
		return getSectionLink("link")
	}

	override fun getCommunitySectionLink(): FeedSectionLink? {
		return getSectionLink("community")
	}

	override fun getMoreStoriesSectionLink(): FeedSectionLink? {
		return getSectionLink("moreStories")
	}

	override fun getMoreStoriesUserSectionLink(): FeedSectionLink? {
		return getSectionLink("moreStoriesUser")
	}

	override fun getOptOutSectionLink(): FeedSectionLink? {
		// Matches on the type and linkType fields directly rather than through isType.
		return sectionLinks?.firstOrNull { it.type == "subsection" && it.linkType == "feature" }
	}

	private fun getSectionLink(type: String): FeedSectionLink? {
		return sectionLinks?.firstOrNull { it.isType(type) }
	}

	fun shouldFetchActivity(now: Long): Boolean {
		// True once the stored expiry is at or before the given time.
		return activityExpires <= now
	}

	@Suppress("UNCHECKED_CAST")
	val brandSafetyTags: MutableSet<String>
		get() = mutableSetOf<String>().also { set ->
			set.addAll((additionalUsage?.get("brandSafety") as? ArrayList<String>) ?: emptyList())
			// Child and inline items add their tags recursively, and each read builds a new set.
			items?.forEach { set.addAll(it.brandSafetyTags) }
			inlineItems?.forEach { set.addAll(it.brandSafetyTags) }
		}.toMutableSet()

	val brandSafetyKeywords: MutableSet<String>
		get() = mutableSetOf<String>().also { set ->
			set.addAll(strippedTitle?.let { KeywordPatterns.wordSeparator.split(it, 0) }
				?.map { KeywordPatterns.strippedCharacters.replace(it, "").lowercase(Locale.getDefault()) }
				?: emptyList()
			)
			items?.forEach { set.addAll(it.brandSafetyKeywords) }
			inlineItems?.forEach { set.addAll(it.brandSafetyKeywords) }
		}.toMutableSet().minus(
			(ConfigHolder.instance.adBrandSafetyUselessWords[Locale.getDefault().language] ?: emptyList())
				.map { it.lowercase(Locale.getDefault()) }.toMutableSet()
		).toMutableSet()

	val brandSafetyAdjacentTopics: MutableSet<String>
		get() = mutableSetOf<String>().also { set ->
			set.addAll(relatedTopicTags)
			items?.forEach { set.addAll(it.brandSafetyAdjacentTopics) }
			inlineItems?.forEach { set.addAll(it.brandSafetyAdjacentTopics) }
		}.toMutableSet()

	fun socialServiceName(): String? {
		// A flipboard social id makes flipboard the social service, whatever the item's own
		// service is.
		return if (flipboardSocialId != null) "flipboard" else service
	}

	fun isLikedOnService(service: String?): Boolean {
		val account = FlipboardManager.instance.currentUser.findAccountByService(service)
		return isLikeable() && account != null && commentary.isLiked(
			account.service,
			account.userid
		)
	}

	fun setLiked(liked: Boolean) {
		setLikedOnService(service, liked)
	}

	fun setLikedOnService(serviceName: String?, liked: Boolean) {
		if (!isLikeable()) return
		val account = FlipboardManager.instance.currentUser.findAccountByService(serviceName)
		if (account != null) {
			// commentary changes at once on the calling thread. Only the observer notification is
			// posted to the UI thread, and only when setLiked reports a change.
			if (commentary.setLiked(
					liked,
					account.service,
					account.userid,
					account.screenname,
					account.name,
					account.profileImageUrl
				)
			) {
				FlipboardManager.instance.runOnUiThread {
					notifyCommentaryChanged()
				}
			}
		}
	}

	fun isAuthor(user: UserSession): Boolean {
		// A null uid or the string "0" never counts as the author.
		return primaryItem.userid.let { user.uid != null && "0" != user.uid && user.uid == it }
	}

	fun hasItemActionBarAttribution(): Boolean {
		return this.referredByItems?.any { it.authorDisplayName != null } ?: false
	}

	fun hasSocialContext(): Boolean {
		return isStatus || referredByItems.isNullOrEmpty().not()
	}

	fun isFromMeldeTor(): Boolean {
		return SupportedTypes.types.contains(this.service)
	}

	fun isFromBluesky(): Boolean {
		return this.service == "bluesky"
	}

	fun hasReferredByItems(): Boolean {
		return referredByItems?.isEmpty()?.let { !it } ?: false
	}

	fun hasReason(): Boolean {
		val reason = reason
		// Needs a reason that has at least one section link.
		return reason != null && reason.sectionLinks?.isEmpty()?.let { !it } ?: false
	}

	fun findAdditionalUsage(): Map<String, Any> {
		val usageMap: MutableMap<String, Any> = mutableMapOf()
		this.additionalUsage?.run {
			usageMap.putAll(this)
		}
		// Parent entries are put after this item's own, so an ancestor's value overrides on equal
		// keys. Example: own a=1 and parent a=2 yields a=2.
		this.parentGroup?.also { parent ->
			parent.findAdditionalUsage()?.also { usageMap.putAll(it) }
		}
		return usageMap
	}

	fun findOriginal(): FeedItem {
		// original is followed before originalFlip at every step, down to an item that has
		// neither.
		return original?.findOriginal()
			?: originalFlip?.findOriginal() ?: this
	}

	fun hideTimelineDate(): Boolean {
		// A zero creation time also hides the date.
		return hideTimelineDate || dateCreated == 0L
	}

	val sectionIdToReportWhenFlagged: String?
		get() {
			val item = reason
			var link = item?.sectionLinks?.firstOrNull()
			// Uses the remote id of the reason's first section link, if it has one, and otherwise
			// the item's sectionID.
			var sectionId =
				if (item != null && item.sectionLinks != null && link != null && link.remoteid != null) {
					link.remoteid
				} else {
					sectionID
				}
			// Cover-story items report their author section instead. It is read from the primary
			// item, or from this item when the primary has no section links, and used only when
			// the remote id is non-empty.
			if ("auth/flipboard/coverstories" == sectionId) {
				var refItem: FeedItem? = primaryItem
				if (refItem?.sectionLinks.isNullOrEmpty()) {
					refItem = if (sectionLinks.isNullOrEmpty()) {
						null
					} else {
						this
					}
				}
				link = refItem?.getAuthorSectionLink()
				if (link?.remoteid != null && link.remoteid!!.isNotEmpty()) {
					sectionId = link.remoteid
				}
			}
			return sectionId
		}

	override fun equals(other: Any?): Boolean {
		if (other === this) return true
		// The hashCode field is a property distinct from hashCode(). The ad is compared by
		// identity, so equal items always have the same id, field value and ad, which keeps
		// hashCode() consistent.
		return other is FeedItem && other.id == id && hashCode == other.hashCode
			&& flintAd === other.flintAd
	}

	override fun hashCode(): Int {
		var result = id?.hashCode() ?: 0
		result = result * 31 + hashCode.hashCode()
		result = result * 31 + (flintAd?.hashCode() ?: 0)
		return result
	}

	interface CommentaryChangedObserver {
		fun onCommentaryChanged(item: FeedItem)
	}

	companion object {
		const val CONTENT_QUALITY_HIGH = "high"
		/**
		 * Same id means the same row, and same hash field and ad mean unchanged contents. Unlike
		 * equals, the ad comparison here uses == rather than identity.
		 */
		val diffUtilItemCallback: DiffUtil.ItemCallback<FeedItem> by lazy {
			object : DiffUtil.ItemCallback<FeedItem>() {
				override fun areItemsTheSame(oldItem: FeedItem, newItem: FeedItem): Boolean {
					return oldItem.id == newItem.id
				}

				override fun areContentsTheSame(oldItem: FeedItem, newItem: FeedItem): Boolean {
					return oldItem.hashCode == newItem.hashCode && oldItem.flintAd == newItem.flintAd
				}
			}
		}
	}

}
