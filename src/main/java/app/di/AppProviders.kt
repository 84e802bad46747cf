/*
 * Builds the shared objects and function values that other modules receive. These include
 * repositories wrapping a FlapService, a request logger with its interceptor, settings and client
 * info, and the FlipboardManager. Most returned lambdas call
 * FlipboardManager.getInstance().currentUser each time they run, not when they are created, so
 * they see the user and accounts present at call time and need getInstance() to return a manager
 * by then. The same RequestLogger is meant to flow through createNetworkInterceptor and
 * createService, so create it first and pass that one instance to both.
 */
package app.di

import meldetor.PixelfedRepository
import ads.MagazineUsage
import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import com.flipboard.branch.BranchHelper
import com.flipboard.branch.BranchProvider
import com.flipboard.customFeed.WebdomainRepository
import com.flipboard.data.models.Magazine
import com.flipboard.data.models.ValidSectionLink
import app.customfeed.BoardRepository
import app.customfeed.SourcesRepository
import api.client.FlapService
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.TopicItem
import flipboard.core.R
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionTextHelper
import flipboard.io.RequestLogger
import flipboard.model.ConfigService
import flipboard.service.Account
import flipboard.service.ConfigSettingStore
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.ServiceAccountPrompts
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.util.FlipLog
import flipboard.util.SocialHelper
import app.identity.UserIdentityRepository
import app.info.AppConfig
import app.info.AppConfigProvider
import app.info.ServerSettings
import app.info.ServerSettingsStore
import app.ads2.BranchLinkHandler
import app.ads2.CrashlyticsLogger
import app.mastodon2.MastodonRepository
import app.prefs.PrefsIntStore
import logging.CrashLogger
import app.compose.singletons.ServiceNameResolver
import okhttp3.Interceptor
import app.preference.PreferenceStore
import app.usage.UsageEventFactory
import app.util.AgentInfoHolder

object AppProviders {

    /**
     * Returns the BranchLinkHandler object itself rather than building one, so every caller shares
     * the same handler.
     */
    fun createBranchHandler(): BranchHelper {
        return BranchLinkHandler
    }

    fun createErrorReporter(): CrashLogger {
        // Adapts CrashLogger by forwarding each throwable and its optional message unchanged to
        // CrashlyticsLogger.
        return object : CrashLogger {
            override fun logException(throwable: Throwable, message: String?) {
                CrashlyticsLogger.logException(throwable, message)
            }
        }
    }

    /**
     * Each call constructs a separate repository, so two calls give two instances over the same
     * FlapService; the same holds for the other create*Repository methods.
     */
    fun createMastodonRepository(flapService: FlapService): MastodonRepository {
        return MastodonRepository(flapService)
    }

    fun createPixelfedRepository(flapService: FlapService): PixelfedRepository {
        return PixelfedRepository(flapService)
    }
    fun createSourcesRepository(flapService: FlapService): SourcesRepository {
        return SourcesRepository(flapService)
    }

    fun createRequestLogger(): RequestLogger {
        return RequestLogger()
    }

    /**
     * Hands out the logger's own interceptor, so traffic passing through it is recorded in that
     * same RequestLogger instance.
     */
    fun createNetworkInterceptor(requestLogger: RequestLogger): Interceptor {
        return requestLogger.interceptor
    }

    fun getAccountProfileImageUrl(): (String) -> String? {
        return object : (String) -> String? {
            override fun invoke(serviceId: String): String? {
                // The account is looked up per service id on every call; an id with no account
                // gives null instead of throwing.
                val account: Account? = FlipboardManager.getInstance().currentUser.getAccount(serviceId)
                return if (account != null) {
                    account.profileImageUrl
                } else {
                    null
                }
            }
        }
    }

    fun getAccountEmail(): () -> String? {
        return object : () -> String? {
            override fun invoke(): String? {
                // The email is null when there is no account under "flipboard", the account has no
                // userService, or no email is stored.
                val userServiceMetaData = FlipboardManager.getInstance().currentUser
                    .getAccount("flipboard")?.userService

                return userServiceMetaData?.email
            }
        }
    }

    fun isEmailConfirmed(): () -> Boolean {
        return object : () -> Boolean {
            override fun invoke(): Boolean {
                val userServiceMetaData = FlipboardManager.getInstance().currentUser
                    .getAccount("flipboard")?.userService
                // A missing account or missing metadata counts as unconfirmed, so this never
                // returns null.
                return userServiceMetaData?.confirmedEmail ?: false
            }
        }
    }

    fun getLoginLauncher(): (Context, String, String, (Boolean) -> Unit) -> Unit {
        return object :
            (Context, String, String, (Boolean) -> Unit) -> Unit {
            override fun invoke(
                context: Context,
                service: String,
                navFrom: String,
                onResult: (Boolean) -> Unit
            ) {
                // The given context may wrap the activity, so it is unwrapped before the type
                // check.
                val unwrappedContext = AgentInfoHolder.unwrapContext(context)
                val activity = if (unwrappedContext is FlipboardActivity) unwrappedContext else null
                // When the unwrapped context is not a FlipboardActivity, nothing runs and onResult
                // is never called, so callers must not rely on getting a callback.
                activity?.let { activity ->
                    if (service == "flipboard") {
                        // The "flipboard" service uses the account login screen, and its result is
                        // reduced to whether sign-up or login completed.
                        AccountLoginActivity.startForResult(
                            activity,
                            navFrom = navFrom,
                            topicItem = TopicItem(null),
                        ) { result ->
                            onResult.invoke(
                                result.isSignUpOrLoginCompleted
                            )
                        }
                    } else {
                        // Every other service goes through SocialHelper with the config looked up
                        // by getConfigServiceOrDefault; the ConfigService returned in the callback
                        // is ignored and only the logged-in flag is passed on.
                        SocialHelper.requireLogin(
                            activity,
                            FlipboardManager.getInstance().getConfigServiceOrDefault(service),
                            object : SocialHelper.LoginObserver {
                                override fun onResult(loggedIn: Boolean, cService: ConfigService) {
                                    onResult.invoke(loggedIn)
                                }
                            })
                    }
                }
            }
        }
    }

    fun getOpenSectionLink(): (Context, ValidSectionLink, String) -> Unit {
        return object :
            (Context, ValidSectionLink, String) -> Unit {
            override fun invoke(context: Context, validSectionLink: ValidSectionLink, navFrom: String) {
                // Builds a launcher from the link and starts it, passing navFrom along so the
                // opened section knows where it was reached from.
                SectionLauncher.fromSectionLink(validSectionLink).startActivity(context, navFrom)
            }
        }
    }

    fun getServiceLoggedInCheck(): (String) -> Boolean {
        return object : (String) -> Boolean {
            override fun invoke(service: String): Boolean {
                return FlipboardManager.getInstance().currentUser.isServiceLoggedIn(service)
            }
        }
    }

    fun getMagazines(): () -> List<Magazine> {
        return object : () -> List<Magazine> {
            override fun invoke(): List<Magazine> {
                val magazines = FlipboardManager.getInstance().currentUser.getMagazines()
                // mapNotNull drops every magazine that convertMagazine returns null for; for
                // example, 5 magazines with one unconvertible give a list of 4.
                return magazines.mapNotNull { MagazineUsage.convertMagazine(it) }
            }
        }
    }

    fun getContributorMagazines(): () -> List<Magazine> {
        return object : () -> List<Magazine> {
            override fun invoke(): List<Magazine> {
                val magazines = FlipboardManager.getInstance().currentUser.getContributorMagazines()
                return magazines.mapNotNull { MagazineUsage.convertMagazine(it) }
            }
        }
    }

    /**
     * Settings are backed by the given SharedPreferences plus a fixed base URL string.
     */
    fun createSettingsStore(settingsSharedPrefs: SharedPreferences): ServerSettings {
        return ServerSettingsStore(
            settingsSharedPrefs,
            "https://api.newsreader.example"
        )
    }

    fun createClientInfo(): AppConfigProvider {
        // The three trailing false values are positional after named arguments. This compiles only
        // because every named argument sits in its declared position, so reordering them breaks
        // the call. Version name and code are fixed literals, while OS and device fields are read
        // from Build when this runs.
        return AppConfig(
            appIdentifier = "flipboard",
            appVersionName = "4.3.25",
            appVersionCode = 5445,
            androidVersion = Build.VERSION.RELEASE,
            androidSdkInt = Build.VERSION.SDK_INT,
            deviceManufacturer = Build.MANUFACTURER,
            deviceModel = Build.MODEL,
            false,
            false,
            false,
        )
    }

    fun createService(
        appContext: Context,
        requestLogger: RequestLogger,
        networkInterceptors: List<Interceptor>,
        branchProvider: BranchProvider,
        userRepository: UserIdentityRepository
    ): FlipboardManager{
        // Wraps the supplied logger, interceptor list, branch provider and user repository into a
        // new manager.
        return FlipboardManager(
            appContext,
            requestLogger,
            networkInterceptors,
            branchProvider,
            userRepository
        )
    }
    fun createUsageEventFactory(): (EventCategory, EventAction, String, String) -> UsageEvent? {
        return object : (EventCategory, EventAction, String, String) -> UsageEvent? {
            override fun invoke(
                eventCategory: EventCategory,
                eventAction: EventAction,
                sectionId: String,
                itemId: String
            ): UsageEvent?{
                val section = FlipboardManager.getInstance().currentUser.getSectionById(sectionId)
                val item = section.findItemInAll(itemId)
                // No event is produced when the item is not found in the section; otherwise the
                // item's own service is used as the event's service.
                return item?.let {
                    UsageEventFactory.createEvent(
                        eventCategory,
                        eventAction,
                        section,
                        item,
                        item.service
                    )
                }
            }
        }
    }

    fun getAvatarProvider(context: Context): (String, Int) -> Drawable {
        return object : (String, Int) -> Drawable {
            override fun invoke(name: String, size: Int): Drawable {
                // The context is captured when the provider is created, and every drawable it
                // makes uses that same context.
                return SectionTextHelper.createAvatarDrawable(context, name, size)
            }
        }
    }

    fun getStatsHandler(): PreferenceStore {
        // Returns the PrefsIntStore object itself, so all callers share one store.
        return PrefsIntStore
    }

    fun getEmailVerificationPromptAction(): (Context, String?, String?, String, String) -> Unit {
        return object : (Context, String?, String?, String, String) -> Unit {
            override fun invoke(
                context: Context,
                title: String?,
                message: String?,
                reason: String,
                navFrom: String
            ) {
                // Shadows the parameter so everything below uses the unwrapped context.
                val context = AgentInfoHolder.unwrapContext(context)
                // Each early return in this method ends it without a prompt or any signal. This
                // happens when the context is not a FlipboardActivity, when the "flipboard"
                // account or its metadata is missing, or when no email is stored.
                val activity = if (context is FlipboardActivity) context else return

                val userServiceMetaData = FlipboardManager.getInstance().currentUser
                    .getAccount("flipboard")?.userService ?: return

                val email = userServiceMetaData.email ?: return

                ServiceAccountPrompts.showEmailVerificationPrompt(
                    activity,
                    title,
                    message,
                    email,
                    reason,
                    navFrom
                )
            }
        }
    }

    fun getSocialActivityAction(): (String, String) -> Unit{
        return object : (String, String) -> Unit {
            override fun invoke(sectionId: String, itemId: String) {
                // Each step is null-guarded, so nothing is fetched if the section, the item or its
                // socialActivityId is missing. Otherwise one request goes out with a single-entry
                // map from activity id to item.
                FlipboardManager.getInstance().currentUser.getSection(sectionId)?.let { section ->
                    section.findItemInAll(itemId)?.let { contentItem ->
                        contentItem.socialActivityId?.let { activityId ->
                            FlipboardManager.getInstance().commentaryFetcher
                                .fetchForItems(mapOf(activityId to contentItem))
                        }
                    }
                }
            }
        }
    }

    fun getMuteAuthorAction(): (String?, String?, String?) -> Unit{
        return object : (String?, String?, String?) -> Unit {
            override fun invoke(authorUsername: String?, authorId: String?, authorDisplayName: String?) {
                // All three author fields are nullable and passed through as given; SocialHelper
                // decides what a null means.
                SocialHelper.muteAuthor(authorUsername, authorId, authorDisplayName)
            }
        }
    }

    fun getSyncUserAction(): () -> Unit{
        return object : () -> Unit {
            override fun invoke() {
                // The sync completes through the callback, which only logs the result or error
                // message, so the caller gets no success or failure signal.
                FlipboardManager.getInstance().currentUser.syncUser(object :
                    FlapClient.ResultCallback<Any?> {
                    override fun onSuccess(result: Any?) {
                        FlipLog.main.debug("User synced: $result")
                    }

                    override fun onError(message: String?) {
                        FlipLog.main.error("Error syncing user: $message")
                    }
                })
            }
        }
    }

    fun getMutedAuthors(): () -> List<String>{
        return object : () -> List<String> {
            /**
             * Reads the current user's muted author ids on every call, so later mutes show up
             * without recreating the provider.
             */
            override fun invoke() = FlipboardManager.getInstance().currentUser.mutedAuthorIds

        }
    }

    fun createBoardRepository(flapService: FlapService): BoardRepository {
        return BoardRepository(flapService)
    }

    fun getCustomFeedStore(): WebdomainRepository {
        return WebdomainRepository()
    }

    fun getServiceNameLookup(): ServiceNameResolver{
        return object : ServiceNameResolver{
            override fun resolveName(serviceId: String): String? {
                // Falls back to the raw id when no config service exists or displayName() gives
                // null, so the result is never null; for example, an unknown id "abc" returns
                // "abc".
                return FlipboardManager.getInstance().getConfigService(serviceId)?.displayName() ?: serviceId
            }

        }
    }

    fun getProfileNameProvider(context: Context): () -> String{
        return object : () -> String{
            override fun invoke(): String {
                // Uses the "flipboard" account's name, or the localized "your profile" string when
                // there is no such account or it has no name.
                return (FlipboardManager.getInstance().currentUser.getAccount("flipboard")?.name
                    ?: context.getString(R.string.your_profile))
            }
        }
    }

    fun getCommunityGuidelinesUrl(): () -> String {
        return object :
            () -> String {
            override fun invoke(): String {
                // The URL is read from the config on every call, so a later config change is
                // picked up without recreating this provider.
                return ConfigSettingStore.getConfig().communityGuidelinesURLString
            }
        }
    }
}
