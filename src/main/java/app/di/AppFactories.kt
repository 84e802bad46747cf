/*
 * The providers that AppComponent (a hand-kept copy of a Hilt component) calls by name: each hands
 * out one binding of AppProviders, NetworkModule, IdentityModule or a constructor.
 */
package app.di

import android.content.Context
import android.content.SharedPreferences
import api.client.FlapService
import app.customfeed.BoardRepository
import app.customfeed.SourcesRepository
import app.identity.UserIdentityRepository
import app.mastodon2.MastodonRepository
import com.flipboard.branch.BranchHelper
import com.flipboard.branch.BranchProvider
import com.flipboard.branch.BranchRepository
import com.flipboard.customFeed.WebdomainRepository
import flipboard.io.RequestLogger
import flipboard.service.FlipboardManager
import meldetor.PixelfedRepository
import okhttp3.Interceptor

/** The module of the Branch deep-link bindings. */
class BranchModule {
    fun provideBranchProvider(branchHelper: BranchHelper, appPrefs: SharedPreferences): BranchProvider =
        BranchRepository(branchHelper)
}

object FlipboardManagerFactory {
    @JvmStatic
    fun provide(appContext: Context, requestLogger: RequestLogger, interceptors: List<Interceptor>,
                branchProvider: BranchProvider, userIdentityRepository: UserIdentityRepository): FlipboardManager =
        AppProviders.createService(appContext, requestLogger, interceptors, branchProvider, userIdentityRepository)
}

object RequestLoggerFactory {
    @JvmStatic fun provide(): RequestLogger = AppProviders.createRequestLogger()
}

object RequestLoggingInterceptorFactory {
    @JvmStatic fun provide(requestLogger: RequestLogger): Interceptor = AppProviders.createNetworkInterceptor(requestLogger)
}

object BranchHelperFactory {
    @JvmStatic fun provide(): BranchHelper = AppProviders.createBranchHandler()
}

object BranchProviderFactory {
    @JvmStatic
    fun provide(module: BranchModule, branchHelper: BranchHelper, appPrefs: SharedPreferences): BranchProvider =
        module.provideBranchProvider(branchHelper, appPrefs)
}

object UserIdentityExtraFactory {
    @JvmStatic fun provide(): () -> Unit = AppProviders.getSyncUserAction()
}

object ServerSettingsFactory {
    @JvmStatic fun provide(appPrefs: SharedPreferences) = AppProviders.createSettingsStore(appPrefs)
}

object AppConfigProviderFactory {
    @JvmStatic fun provide() = AppProviders.createClientInfo()
}

object NavigationHelperFactory {
    @JvmStatic fun provide(flapService: FlapService): MastodonRepository = AppProviders.createMastodonRepository(flapService)
}

object PixelfedRepositoryFactory {
    @JvmStatic fun provide(flapService: FlapService): PixelfedRepository = AppProviders.createPixelfedRepository(flapService)
}

object SourcesRepositoryFactory {
    @JvmStatic fun provide(flapService: FlapService): SourcesRepository = AppProviders.createSourcesRepository(flapService)
}

object BoardRepositoryFactory {
    @JvmStatic fun provide(flapService: FlapService): BoardRepository = AppProviders.createBoardRepository(flapService)
}

object WebdomainRepositoryFactory {
    @JvmStatic fun provide(): WebdomainRepository = AppProviders.getCustomFeedStore()
}

object StringProviderFactory {
    @JvmStatic fun provide(context: Context): () -> String = AppProviders.getProfileNameProvider(context)
}

object DrawableProviderFactory {
    @JvmStatic fun provide(context: Context) = AppProviders.getAvatarProvider(context)
}

// ---- the functions the view models are built with

/** Refreshes the social activity of an item (section id, item id). */
object CommentaryConfigFactory {
    @JvmStatic fun provide() = AppProviders.getSocialActivityAction()
}

/** Opens a section link. */
object SharedConfigFactory {
    @JvmStatic fun provide() = AppProviders.getOpenSectionLink()
}

/** Whether the user is signed in to a service. */
object CommentaryOptionsFactory {
    @JvmStatic fun provide() = AppProviders.getServiceLoggedInCheck()
}

/** Starts the sign-in to a service. */
object CommentaryValuesFactory {
    @JvmStatic fun provide() = AppProviders.getLoginLauncher()
}

/** Whether the user confirmed their e-mail address. */
object ViewModelSettingsFactory {
    @JvmStatic fun provide() = AppProviders.isEmailConfirmed()
}

/** Shows the e-mail verification prompt. */
object CommentaryParamsFactory {
    @JvmStatic fun provide() = AppProviders.getEmailVerificationPromptAction()
}

/** Mutes an author (or shows the mute dialog). */
object CommentaryDefaultsFactory {
    @JvmStatic fun provide() = AppProviders.getMuteAuthorAction()
}

/** Builds the usage event of an item. */
object CommentaryStateFactory {
    @JvmStatic fun provide() = AppProviders.createUsageEventFactory()
}

/** The url of the community guidelines. */
object CommentaryInputFactory {
    @JvmStatic fun provide() = AppProviders.getCommunityGuidelinesUrl()
}

/** The authors the user muted. */
object CommentaryRepositoryConfigFactory {
    @JvmStatic fun provide() = AppProviders.getMutedAuthors()
}

/** Reports caught exceptions. */
object ApiSettingsFactory {
    @JvmStatic fun provide() = AppProviders.createErrorReporter()
}

/** The image url of one of the user's accounts, by service. */
object SharedValuesFactory {
    @JvmStatic fun provide() = AppProviders.getAccountProfileImageUrl()
}

/** The user's e-mail address. */
object CreateFlipConfigFactory {
    @JvmStatic fun provide() = AppProviders.getAccountEmail()
}

/** The display name of a service. */
object CreateFlipOptionsFactory {
    @JvmStatic fun provide() = AppProviders.getServiceNameLookup()
}

object MagazinePickerConfigFactory {
    @JvmStatic fun provide() = AppProviders.getMagazines()
}

object MagazinePickerOptionsFactory {
    @JvmStatic fun provide() = AppProviders.getContributorMagazines()
}

object MagazinePickerStateFactory {
    @JvmStatic fun provide() = AppProviders.getStatsHandler()
}
