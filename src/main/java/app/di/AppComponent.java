/*
 * Wires the app's object graph with Dagger and Hilt. A builder takes the application context
 * module and creates the singleton component, whose memoized providers build shared services such
 * as preferences, HTTP clients, repositories and the FlapService API. The singleton component
 * hands out builders for activity-retained components, which build activity components, and those
 * build fragment and view model components. Each child holds references to its parents so it can
 * reach the singleton providers. At each level a SwitchingProvider maps an integer id to one
 * construction expression, and initialize must assign every provider field before any get() runs,
 * because construction reads those fields lazily.
 */
package app.di;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import app.ads2.CrashReportingSetup;
import app.ads2.ImageCacheFactory;
import app.ads3.AdsRepository;
import app.ads3.AdsRepositoryFactory;
import api.client.FlapService;
import app.api.FlapServiceFactory;
import api.client.ApiClientFactory;
import app.api.UserStoreInterceptorFactory;
import app.feedback.FeedbackFragment;
import app.feedback.FeedbackFragmentInjector;
import app.identity.UserIdentity;
import app.identity.UserIdentityFactory;
import app.identity.UserIdentityRepository;
import app.identity.UserIdentityRepositoryFactory;
import app.info.AppConfigProvider;
import app.info.DisplayInfo;
import app.info.DisplayInfoFactory;
import app.info.DisplayRepository;
import app.info.DisplayRepositoryFactory;
import app.info.LocaleProvider;
import app.info.LocaleProviderFactory;
import app.info.LocaleRepository;
import app.info.LocaleRepositoryFactory;
import app.info.ServerSettings;
import app.info.UserAgentProvider;
import app.info.UserAgentProviderFactory;
import app.settings.SettingsFragment;
import app.mastodon.SettingsFragmentInjector;
import app.mastodon2.MastodonRepository;
import app.network.ConverterFactoryProvider;
import app.network.FeedStoreInterceptorFactory;
import app.network.InterceptorsFactory;
import app.network.OkHttpClientFactory;
import app.network.StartupConfigFactory;
import core.CoreMagazineRepository;
import app.prefs.AppPreferencesFactory;
import app.prefs.SettingsPreferencesFactory;
import app.prefs.UserPreferencesFactory;
import app.settings.MagazineSubscriptionFragment;
import app.settings.FragmentFieldInjector;
import app.settings.PushNotificationsFragment;
import app.settings.ActivityFieldInjector;
import app.magazine.MagazineRepository;
import app.magazine.MagazineRepositoryFactory;
import com.flipboard.branch.BranchHelper;
import com.flipboard.branch.BranchLaunchActivity;
import com.flipboard.branch.BranchLaunchActivityInjector;
import com.flipboard.branch.BranchProvider;
import com.flipboard.composeBridge.ComposeBridgeActivity;
import com.flipboard.composeBridge.ComposeBridgeActivityInjector;
import com.flipboard.customFeed.WebdomainRepository;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import flipboard.activities.AccountLoginActivity;
import flipboard.activities.AccountLoginFactory;
import flipboard.activities.AccountLoginViewModelKey;
import flipboard.activities.BranchInviteHandlerKey;
import flipboard.activities.BranchViewModel2Key;
import flipboard.activities.BranchViewModelKey;
import flipboard.activities.DetailActivity;
import flipboard.activities.DetailActivityFieldInjector;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FirstLaunchCoverFieldInjector;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardLocalTvActivity;
import flipboard.activities.RecommendedFollowActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.TopicPickerActivity;
import flipboard.activities.TopicPickerFactory;
import flipboard.activities.TopicPickerViewModelKey;
import flipboard.activities.BranchInviteHandler;
import flipboard.activities.BranchViewModel;
import flipboard.activities.BranchViewModel2;
import flipboard.app.FlipboardApplication;
import flipboard.gui.MagazineInfoDialog;
import flipboard.gui.MagazineInfoViewModelKey;
import flipboard.gui.MagazineInfoViewModel;
import flipboard.io.RequestLogger;
import flipboard.jira.ReportIssueActivity;
import flipboard.jira.ReportIssueActivityInjector;
import flipboard.service.FlipboardManager;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Converter;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Exposes only the builder entry point. Every component implementation is a private nested class,
 * so callers reach them only through the abstract types that build() and the component builders
 * return.
 */
public final class AppComponent {
    /**
     * Each call returns a fresh Builder. Components built from different builders share no
     * singletons, since each AppComponentImpl owns its own memoized providers.
     */
    public static Builder builder() { return new Builder(); }

    /**
     * Collects the modules AppComponentImpl needs. Only the application context module has a
     * setter, so the other four module fields stay null until build() fills them with default
     * instances.
     */
    public static final class Builder {
        /**
         * viewModelModule holds a CrashReportingSetup, storageModule an ApiClientFactory,
         * activityRetainedModule a BranchModule and repositoryModule a MagazineRepositoryFactory.
         * build() passes them on by these field names.
         */
        private MagazineRepositoryFactory repositoryModule;
        private CrashReportingSetup viewModelModule;
        private ApplicationContextModule applicationModule;
        private BranchModule activityRetainedModule;
        private ApiClientFactory storageModule;
        private Builder() {}

        /**
         * This setter is required, because build() throws if it was never called. checkNotNull
         * rejects null at once, so a null argument fails here with a NullPointerException rather
         * than later in build().
         */
        public Builder applicationModule(ApplicationContextModule applicationModule) {
            this.applicationModule = Preconditions.checkNotNull(applicationModule);
            return this;
        }

        /**
         * Checks the one required module, then default-constructs every optional module that is
         * still null. Since this builder has no setters for them, all four are always new
         * instances here. The returned AppComponentImpl runs initialize in its constructor, so
         * providers exist on return but no binding is built until first requested.
         */
        public AppSingletonComponent build() {
            Preconditions.checkBuilderRequirement(applicationModule, ApplicationContextModule.class);
            if (viewModelModule == null) { this.viewModelModule = new CrashReportingSetup(); }
            if (storageModule == null) { this.storageModule = new ApiClientFactory(); }
            if (activityRetainedModule == null) { this.activityRetainedModule = new BranchModule(); }
            if (repositoryModule == null) { this.repositoryModule = new MagazineRepositoryFactory(); }
            // The argument order must match AppComponentImpl's constructor: application,
            // viewModel, storage, activityRetained, repository.
            return new AppComponentImpl(applicationModule, viewModelModule, storageModule, activityRetainedModule, repositoryModule);
        }
    }

    /**
     * View-model-scoped component, created once per ViewModelComponentBuilder.build() call. It
     * keeps the singleton and activity-retained components it was built from. Its providers are
     * not memoized, so every get() constructs a new view model.
     */
    private static final class ViewModelComponentImpl extends AppViewModelComponent {
        private final AppComponentImpl appComponent;
        private final ActivityRetainedComponentImpl activityRetainedComponent;
        /**
         * Self reference passed to each SwitchingProvider alongside the two parent components, so
         * every provider gets the same three handles.
         */
        private final ViewModelComponentImpl viewModelComponent = this;
        /**
         * Builds a new map on each call, mapping 16 class names to the providers assigned in
         * initialize. LazyClassKeyMap looks up Class keys by their names, so a lookup for
         * commentary.CommentaryViewModel returns commentaryViewModelSource, whose get() reaches
         * case 2 of SwitchingProvider. buildOrThrow fails if the same name is put twice. Adding a
         * view model takes a name here, a provider field, an initialize line, a switch case, and a
         * matching entry in ActivityClassNames and getInjectorKeys.
         */
        @Override
        public Map<Class<?>, javax.inject.Provider<ViewModel>> getViewModelKeys() {
            return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of((Map) ImmutableMap.builderWithExpectedSize(16).put(ViewModelClassNames.accountLoginFactory, accountLoginFactorySource).put(ViewModelClassNames.instanceSelectorViewModel, instanceSelectorViewModelSource).put(ViewModelClassNames.commentaryViewModel, commentaryViewModelSource).put(ViewModelClassNames.createFlipViewModel, createFlipViewModelSource).put(ViewModelClassNames.zenreNorViewModel, zenreNorViewModelSource).put(ViewModelClassNames.customFeedTuningViewModel, customFeedTuningViewModelSource).put(ViewModelClassNames.customFeedViewModel, customFeedViewModelSource).put(ViewModelClassNames.branchViewModel, branchViewModelSource).put(ViewModelClassNames.flipsCommentaryViewModel, flipsCommentaryViewModelSource).put(ViewModelClassNames.likesCommentaryViewModel, likesCommentaryViewModelSource).put(ViewModelClassNames.magazineInfoViewModel, magazineInfoViewModelSource).put(ViewModelClassNames.magazinePickerViewModel, magazinePickerViewModelSource).put(ViewModelClassNames.mentionsViewModel, mentionsViewModelSource).put(ViewModelClassNames.branchViewModel2, branchViewModel2Source).put(ViewModelClassNames.branchInviteHandler, branchInviteHandlerSource).put(ViewModelClassNames.topicPickerFactory, topicPickerFactorySource).buildOrThrow());
        }

        /**
         * No view model instances are supplied outside the provider map, so the returned map is
         * empty and immutable.
         */
        @Override
        public Map<Class<?>, Object> getExtraViewModels() {
            return ImmutableMap.of();
        }

        // Class names used as keys of the lazily resolved view model map.
        private static final class ViewModelClassNames {
            /**
             * The names appear here in a different order from the map in getViewModelKeys. Order
             * does not matter; each string only has to equal the class name of the view model it
             * stands for.
             */
            static String createFlipViewModel = "app.compose.singletons.CreateFlipViewModel";

            /**
             * Nested classes use the binary name with $, the form Class.getName() reports, as the
             * topic picker entry does too.
             */
            static String accountLoginFactory = "flipboard.activities.AccountLoginActivity$LoginState";

            static String branchInviteHandler = "flipboard.activities.BranchInviteHandler";

            static String commentaryViewModel = "commentary.CommentaryViewModel";

            static String instanceSelectorViewModel = "meldetor.InstanceSelectorViewModel";

            static String branchViewModel2 = "flipboard.activities.BranchViewModel2";

            static String zenreNorViewModel = "app.zenrenor.ZenreNorViewModel";

            static String branchViewModel = "flipboard.activities.BranchViewModel";

            static String magazineInfoViewModel = "flipboard.gui.MagazineInfoViewModel";

            static String magazinePickerViewModel = "app.compose.singletons.MagazinePickerViewModel";

            static String mentionsViewModel = "app.mentions.MentionsViewModel";

            static String customFeedTuningViewModel = "app.customfeed.CustomFeedTuningViewModel";

            static String customFeedViewModel = "app.customfeed.CustomFeedViewModel";

            static String likesCommentaryViewModel = "commentary.LikesCommentaryViewModel";

            static String topicPickerFactory = "flipboard.activities.TopicPickerActivity$TopicPickerViewModel";

            static String flipsCommentaryViewModel = "commentary.FlipsCommentaryViewModel";
        }

        /**
         * Receives SwitchingProvider id 0, which builds through AccountLoginFactory.create. It is
         * declared as a raw Provider, as is topicPickerFactorySource.
         */
        private Provider accountLoginFactorySource;

        /**
         * Each remaining field holds the SwitchingProvider whose id is assigned in initialize.
         * None is wrapped in DoubleCheck, so repeated get() calls create separate view models.
         */
        private Provider<meldetor.InstanceSelectorViewModel> instanceSelectorViewModelSource;

        private Provider<commentary.CommentaryViewModel> commentaryViewModelSource;

        private Provider<app.compose.singletons.CreateFlipViewModel> createFlipViewModelSource;

        private Provider<app.zenrenor.ZenreNorViewModel> zenreNorViewModelSource;

        private Provider<app.customfeed.CustomFeedTuningViewModel> customFeedTuningViewModelSource;

        private Provider<app.customfeed.CustomFeedViewModel> customFeedViewModelSource;

        private Provider<BranchViewModel> branchViewModelSource;

        private Provider<commentary.FlipsCommentaryViewModel> flipsCommentaryViewModelSource;

        private Provider<commentary.LikesCommentaryViewModel> likesCommentaryViewModelSource;

        private Provider<MagazineInfoViewModel> magazineInfoViewModelSource;

        private Provider<app.compose.singletons.MagazinePickerViewModel> magazinePickerViewModelSource;

        private Provider<app.mentions.MentionsViewModel> mentionsViewModelSource;

        private Provider<BranchViewModel2> branchViewModel2Source;

        private Provider<BranchInviteHandler> branchInviteHandlerSource;

        private Provider topicPickerFactorySource;

        /**
         * Assigns one SwitchingProvider per view model, ids 0 to 15. Each id must equal the
         * matching case in SwitchingProvider.get(). Because the (T) cast is unchecked at runtime,
         * a wrong number yields the wrong class silently here and fails only when a caller uses
         * the result.
         */
        private void initialize(final SavedStateHandle savedStateHandleParam, final ViewModelLifecycle entryPointParam) {
            this.accountLoginFactorySource = new SwitchingProvider<>(this.appComponent, this.activityRetainedComponent, this.viewModelComponent, 0);
            this.instanceSelectorViewModelSource = new SwitchingProvider<>(this.appComponent, this.activityRetainedComponent, this.viewModelComponent, 1);
            this.commentaryViewModelSource = new SwitchingProvider<>(this.appComponent, this.activityRetainedComponent, this.viewModelComponent, 2);
            this.createFlipViewModelSource = new SwitchingProvider<>(this.appComponent, this.activityRetainedComponent, this.viewModelComponent, 3);
            this.zenreNorViewModelSource = new SwitchingProvider<>(this.appComponent, this.activityRetainedComponent, this.viewModelComponent, 4);
            this.customFeedTuningViewModelSource = new SwitchingProvider<>(this.appComponent, this.activityRetainedComponent, this.viewModelComponent, 5);
            this.customFeedViewModelSource = new SwitchingProvider<>(this.appComponent, this.activityRetainedComponent, this.viewModelComponent, 6);
            this.branchViewModelSource = new SwitchingProvider<>(this.appComponent, this.activityRetainedComponent, this.viewModelComponent, 7);
            this.flipsCommentaryViewModelSource = new SwitchingProvider<>(this.appComponent, this.activityRetainedComponent, this.viewModelComponent, 8);
            this.likesCommentaryViewModelSource = new SwitchingProvider<>(this.appComponent, this.activityRetainedComponent, this.viewModelComponent, 9);
            this.magazineInfoViewModelSource = new SwitchingProvider<>(this.appComponent, this.activityRetainedComponent, this.viewModelComponent, 10);
            this.magazinePickerViewModelSource = new SwitchingProvider<>(this.appComponent, this.activityRetainedComponent, this.viewModelComponent, 11);
            this.mentionsViewModelSource = new SwitchingProvider<>(this.appComponent, this.activityRetainedComponent, this.viewModelComponent, 12);
            this.branchViewModel2Source = new SwitchingProvider<>(this.appComponent, this.activityRetainedComponent, this.viewModelComponent, 13);
            this.branchInviteHandlerSource = new SwitchingProvider<>(this.appComponent, this.activityRetainedComponent, this.viewModelComponent, 14);
            this.topicPickerFactorySource = new SwitchingProvider<>(this.appComponent, this.activityRetainedComponent, this.viewModelComponent, 15);
        }

        /**
         * Stores the parents before calling initialize, because each SwitchingProvider copies
         * appComponent and activityRetainedComponent when it is constructed. Running initialize
         * first would give every provider null parents.
         */
        private ViewModelComponentImpl(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent, SavedStateHandle savedStateHandleParam, ViewModelLifecycle entryPointParam) {
            this.appComponent = appComponent;
            this.activityRetainedComponent = activityRetainedComponent;
            initialize(savedStateHandleParam, entryPointParam);
        }

        /**
         * One class serves all 16 view model bindings. The id chosen in initialize selects a case
         * in get(), which builds the object from the captured components.
         */
        private static final class SwitchingProvider<T> implements Provider<T> {
            private final AppComponentImpl appComponent;
            private final ActivityRetainedComponentImpl activityRetainedComponent;
            private final ViewModelComponentImpl viewModelComponent;
            /**
             * Valid range is 0 to 15. Any other value reaches the default branch and throws an
             * AssertionError carrying the id.
             */
            private final int id;

            SwitchingProvider(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent, ViewModelComponentImpl viewModelComponent, int id) {
                this.appComponent = appComponent;
                this.activityRetainedComponent = activityRetainedComponent;
                this.viewModelComponent = viewModelComponent;
                this.id = id;
            }

            // Creates the view model selected by id.
            @Override
            public T get() {
                // Every case builds a new object per call. Singleton dependencies come from
                // appComponent's memoized providers, while the static *Factory.provide() calls and
                // the provide* helpers are called again each time.
                switch (id) {
                    case 0: {
                        // Keyed by AccountLoginActivity$LoginState. A factory produces the
                        // instance, fed the shared BranchProvider. The first
                        // branchProviderSource.get() on this component also builds BranchHelper
                        // and the app preferences (singleton ids 4 and 5).
                        return (T) AccountLoginFactory.create(this.appComponent.branchProviderSource.get());
                    }
                    case 1: {
                        // Both helpers derive their repositories from getApplicationComponent().
                        // That method calls FlapServiceFactory.provide again on every invocation,
                        // so the two repositories each get the service from a separate call.
                        return (T) new meldetor.InstanceSelectorViewModel(this.appComponent.provideNavigationHelper(), this.appComponent.provideSectionRepository());
                    }
                    case 2: {
                        // Passes three singletons plus nine static factory values by position, so
                        // the argument order must match the CommentaryViewModel constructor.
                        // commentaryRepositorySource (singleton id 22) depends on
                        // commentaryHelperSource (id 23), so the first call here builds both.
                        return (T) new commentary.CommentaryViewModel(this.appComponent.commentaryRepositorySource.get(), this.appComponent.userIdentityRepositorySource.get(), this.appComponent.commentaryHelperSource.get(), CommentaryConfigFactory.provide(), SharedConfigFactory.provide(), CommentaryOptionsFactory.provide(), CommentaryValuesFactory.provide(), ViewModelSettingsFactory.provide(), CommentaryParamsFactory.provide(), CommentaryDefaultsFactory.provide(), CommentaryStateFactory.provide(), CommentaryInputFactory.provide());
                    }
                    case 3: {
                        // getApplicationComponent() returns a FlapService and is called directly,
                        // not through a memoized provider. userIdentitySource (id 19) is built
                        // from userIdentityRepositorySource (id 6), which is also passed in.
                        return (T) new app.compose.singletons.CreateFlipViewModel(this.appComponent.getApplicationComponent(), CreateFlipConfigFactory.provide(), this.appComponent.provideStringProvider(), SharedValuesFactory.provide(), this.appComponent.userIdentityRepositorySource.get(), CreateFlipOptionsFactory.provide(), ViewModelSettingsFactory.provide(), this.appComponent.userIdentitySource.get(), ApiSettingsFactory.provide());
                    }
                    case 4: {
                        // The string and drawable lookup functions are built from the application
                        // context on each call and are not memoized.
                        return (T) new app.zenrenor.ZenreNorViewModel(this.appComponent.provideStringProvider(), SharedValuesFactory.provide(), this.appComponent.provideDrawableProvider());
                    }
                    case 5: {
                        // provideSwitchingDelegate builds a BoardRepository over a FlapService
                        // from a fresh getApplicationComponent() call.
                        return (T) new app.customfeed.CustomFeedTuningViewModel(this.appComponent.provideSwitchingDelegate());
                    }
                    case 6: {
                        // Calls getApplicationComponent() twice during one construction: once
                        // through provideSwitchingDelegate and once through
                        // provideAccountRepository.
                        return (T) new app.customfeed.CustomFeedViewModel(this.appComponent.provideSwitchingDelegate(), this.appComponent.provideAccountRepository(), WebdomainRepositoryFactory.provide(), SharedValuesFactory.provide(), this.appComponent.provideStringProvider());
                    }
                    case 7: {
                        // Uses the same BranchProvider singleton as cases 0, 13, 14 and 15.
                        return (T) new BranchViewModel(this.appComponent.branchProviderSource.get());
                    }
                    case 8: {
                        // The flips and likes view models share one commentary repository
                        // singleton with case 2.
                        return (T) new commentary.FlipsCommentaryViewModel(this.appComponent.commentaryRepositorySource.get());
                    }
                    case 9: {
                        return (T) new commentary.LikesCommentaryViewModel(this.appComponent.commentaryRepositorySource.get());
                    }
                    case 10: {
                        // appStatusSource is the MagazineRepository singleton (id 9) and
                        // notificationSource is the CoreMagazineRepository singleton (id 24). The
                        // first call also creates the MagazineRepository through
                        // repositoryModule.create over a FlapService.
                        return (T) new MagazineInfoViewModel(this.appComponent.appStatusSource.get(), this.appComponent.notificationSource.get(), SharedConfigFactory.provide());
                    }
                    case 11: {
                        // Built only from static factory values, so it needs none of the captured
                        // components.
                        return (T) new app.compose.singletons.MagazinePickerViewModel(MagazinePickerConfigFactory.provide(), MagazinePickerOptionsFactory.provide(), MagazinePickerStateFactory.provide());
                    }
                    case 12: {
                        // The mentions repository singleton (id 25) is created on first use from a
                        // FlapService.
                        return (T) new app.mentions.MentionsViewModel(this.appComponent.mentionsRepositorySource.get());
                    }
                    case 13: {
                        return (T) new BranchViewModel2(this.appComponent.branchProviderSource.get());
                    }
                    case 14: {
                        // Also receives the FlipboardManager singleton (id 0). Creating it the
                        // first time pulls in the request logger, the interceptor list,
                        // BranchProvider and the user identity repository.
                        return (T) new BranchInviteHandler(this.appComponent.branchProviderSource.get(), this.appComponent.flipboardAppSource.get());
                    }
                    case 15: {
                        // Keyed by TopicPickerActivity$TopicPickerViewModel and, like case 0,
                        // produced by a factory rather than a constructor.
                        return (T) TopicPickerFactory.create(this.appComponent.branchProviderSource.get());
                    }
                    default: {
                        // Reached only if initialize assigns an id that has no case here.
                        throw new AssertionError(this.id);
                    }
                }
            }
        }
    }

    /**
     * Component for one activity that outlives its configuration changes. It holds the singleton
     * component and a memoized lifecycle object, and hands out activity component builders that
     * share both.
     */
    private static final class ActivityRetainedComponentImpl extends AppActivityRetainedComponent {
        private final AppComponentImpl appComponent;
        private final ActivityRetainedComponentImpl activityRetainedComponent = this;
        @Override
        public dagger.hilt.android.internal.builders.ActivityComponentBuilder getActivityBuilder() {
            return new ActivityComponentBuilder(appComponent, activityRetainedComponent);
        }

        /**
         * Memoized through DoubleCheck, so every call on this component returns the same lifecycle
         * object.
         */
        @Override
        public ActivityRetainedLifecycle getActivityScope() {
            return activityRetainedScopeSource.get();
        }

        private Provider<ActivityRetainedLifecycle> activityRetainedScopeSource;

        private void initialize(final SavedStateHandleHolder helperParam) {
            // The single retained binding, id 0, is wrapped in DoubleCheck. The lifecycle is
            // created on the first getActivityScope() and reused after that.
            this.activityRetainedScopeSource = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(appComponent, activityRetainedComponent, 0));
        }

        /**
         * Uses the same id dispatch as the other components, but with a single case. Any other id
         * throws an AssertionError.
         */
        private static final class SwitchingProvider<T> implements Provider<T> {
            private final AppComponentImpl appComponent;
            private final ActivityRetainedComponentImpl activityRetainedComponent;
            private final int id;

            SwitchingProvider(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent, int id) {
                this.appComponent = appComponent;
                this.activityRetainedComponent = activityRetainedComponent;
                this.id = id;
            }

            @Override
            public T get() {
                switch (id) {
                    case 0: {
                        return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();
                    }
                    default: {
                        throw new AssertionError(this.id);
                    }
                }
            }
        }

        /**
         * appComponent must be assigned before initialize so the SwitchingProvider it creates
         * captures a non-null parent.
         */
        private ActivityRetainedComponentImpl(AppComponentImpl appComponent, SavedStateHandleHolder helperParam) {
            this.appComponent = appComponent;
            initialize(helperParam);
        }
    }

    /**
     * Per-activity component. It injects singleton fields into specific activity classes, creates
     * fragment component builders, and supplies the view model factory parts Hilt asks for.
     */
    private static final class ActivityComponentImpl extends AppActivityComponent {
        private final AppComponentImpl appComponent;
        private final ActivityRetainedComponentImpl activityRetainedComponent;
        private final ActivityComponentImpl activityComponent = this;
        @Override
        public DefaultViewModelFactories.InternalFactoryFactory getFragmentInjectorKeys() {
            return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getInjectorKeys(), new ViewModelComponentBuilder(appComponent, activityRetainedComponent));
        }

        /**
         * Maps the same 16 class names as ViewModelClassNames to the Boolean that each
         * *Key.provide() returns. This map flags which classes the component handles, while
         * getViewModelKeys supplies their providers, so keep the two lists naming identical
         * classes when adding or removing a view model.
         */
        public Map<Class<?>, Boolean> getInjectorKeys() {
            return LazyClassKeyMap.of(ImmutableMap.<String, Boolean>builderWithExpectedSize(16).put(ActivityClassNames.accountLoginFactory, AccountLoginViewModelKey.provide()).put(ActivityClassNames.instanceSelectorViewModel, meldetor.InstanceSelectorViewModelKey.provide()).put(ActivityClassNames.commentaryViewModel, commentary.CommentaryViewModelKey.provide()).put(ActivityClassNames.createFlipViewModel, app.compose.singletons.CreateFlipViewModelKey.provide()).put(ActivityClassNames.zenreNorViewModel, app.zenrenor.ZenreNorViewModelKey.provide()).put(ActivityClassNames.customFeedTuningViewModel, app.customfeed.CustomFeedTuningViewModelKey.provide()).put(ActivityClassNames.customFeedViewModel, app.customfeed.CustomFeedViewModelKey.provide()).put(ActivityClassNames.branchViewModel, BranchViewModelKey.provide()).put(ActivityClassNames.flipsCommentaryViewModel, commentary.FlipsCommentaryViewModelKey.provide()).put(ActivityClassNames.likesCommentaryViewModel, commentary.LikesCommentaryViewModelKey.provide()).put(ActivityClassNames.magazineInfoViewModel, MagazineInfoViewModelKey.provide()).put(ActivityClassNames.magazinePickerViewModel, app.compose.singletons.MagazinePickerViewModelKey.provide()).put(ActivityClassNames.mentionsViewModel, app.mentions.MentionsViewModelKey.provide()).put(ActivityClassNames.branchViewModel2, BranchViewModel2Key.provide()).put(ActivityClassNames.branchInviteHandler, BranchInviteHandlerKey.provide()).put(ActivityClassNames.topicPickerFactory, TopicPickerViewModelKey.provide()).buildOrThrow());
        }

        // Class names used as keys of the lazily resolved view model key map.
        private static final class ActivityClassNames {
            /**
             * Same strings as ViewModelClassNames in a different order. A typo in either copy
             * breaks lookup only for the one class it names.
             */
            static String magazinePickerViewModel = "app.compose.singletons.MagazinePickerViewModel";

            static String commentaryViewModel = "commentary.CommentaryViewModel";

            static String createFlipViewModel = "app.compose.singletons.CreateFlipViewModel";

            static String customFeedTuningViewModel = "app.customfeed.CustomFeedTuningViewModel";

            static String likesCommentaryViewModel = "commentary.LikesCommentaryViewModel";

            static String flipsCommentaryViewModel = "commentary.FlipsCommentaryViewModel";

            static String mentionsViewModel = "app.mentions.MentionsViewModel";

            static String accountLoginFactory = "flipboard.activities.AccountLoginActivity$LoginState";

            static String branchInviteHandler = "flipboard.activities.BranchInviteHandler";

            static String customFeedViewModel = "app.customfeed.CustomFeedViewModel";

            static String branchViewModel = "flipboard.activities.BranchViewModel";

            static String topicPickerFactory = "flipboard.activities.TopicPickerActivity$TopicPickerViewModel";

            static String instanceSelectorViewModel = "meldetor.InstanceSelectorViewModel";

            static String magazineInfoViewModel = "flipboard.gui.MagazineInfoViewModel";

            static String branchViewModel2 = "flipboard.activities.BranchViewModel2";

            static String zenreNorViewModel = "app.zenrenor.ZenreNorViewModel";
        }

        /**
         * Getting branchProviderSource first also creates the BranchHelper singleton, because
         * BranchProvider's construction needs it. The second line then receives that same memoized
         * BranchHelper.
         */
        private BranchLaunchActivity injectBranchLaunchActivity(BranchLaunchActivity instance) {
            BranchLaunchActivityInjector.injectBranchProvider(instance, this.appComponent.branchProviderSource.get());
            BranchLaunchActivityInjector.injectBranchHelper(instance, this.appComponent.branchHelperSource.get());
            return instance;
        }

        private ComposeBridgeActivity injectComposeBridgeActivity(ComposeBridgeActivity instance) {
            // Injects the FlipboardManager singleton, creating it and its dependencies on first
            // use.
            ComposeBridgeActivityInjector.injectFlipboardManager(instance, this.appComponent.flipboardAppSource.get());
            return instance;
        }

        private DetailActivity injectDetailActivity(DetailActivity instance) {
            // The setter receives the AdsRepository singleton (id 21), built by
            // AdsRepositoryFactory.INSTANCE.createRepository() with no other bindings.
            DetailActivityFieldInjector.setDetailSession(instance, this.appComponent.adsRepositorySource.get());
            return instance;
        }

        private FirstLaunchCoverActivity injectFirstLaunchCoverActivity(FirstLaunchCoverActivity instance) {
            // Receives the shared BranchProvider singleton.
            FirstLaunchCoverFieldInjector.setBranchSession(instance, this.appComponent.branchProviderSource.get());
            return instance;
        }

        private ReportIssueActivity injectReportIssueActivity(ReportIssueActivity instance) {
            // Receives the RequestLogger singleton (id 1). FeedbackFragment gets the same
            // instance, and the logging interceptor (id 12) was built with it.
            ReportIssueActivityInjector.injectRequestLogger(instance, this.appComponent.requestLoggerSource.get());
            return instance;
        }

        /**
         * Each public entry point delegates to a private inject* helper. The helper returns the
         * instance, but the result is dropped here.
         */
        @Override
        public void inject(DetailActivity detailActivity) {
            injectDetailActivity(detailActivity);
        }

        @Override
        public void inject(BranchLaunchActivity branchLaunchActivity) {
            injectBranchLaunchActivity(branchLaunchActivity);
        }

        /**
         * This component injects nothing into TopicPickerActivity, SectionActivity,
         * FlipboardLocalTvActivity, FlipboardActivity, AccountLoginActivity or
         * RecommendedFollowActivity; their overrides do no work.
         */
        @Override
        public void inject(TopicPickerActivity topicPickerActivity) {
        }

        @Override
        public void inject(FirstLaunchCoverActivity firstLaunchCoverActivity) {
            injectFirstLaunchCoverActivity(firstLaunchCoverActivity);
        }

        @Override
        public void inject(ReportIssueActivity reportIssueActivity) {
            injectReportIssueActivity(reportIssueActivity);
        }

        @Override
        public void inject(SectionActivity sectionActivity) {
        }

        @Override
        public void inject(FlipboardLocalTvActivity flipboardLocalTvActivity) {
        }

        @Override
        public void inject(FlipboardActivity flipboardActivity) {
        }

        @Override
        public void inject(AccountLoginActivity accountLoginActivity) {
        }

        @Override
        public void inject(RecommendedFollowActivity recommendedFollowActivity) {
        }

        @Override
        public void inject(ComposeBridgeActivity composeBridgeActivity) {
            injectComposeBridgeActivity(composeBridgeActivity);
        }

        @Override
        public dagger.hilt.android.internal.builders.FragmentComponentBuilder getFragmentBuilder() {
            // Returns a new builder per call that carries this activity component, so fragments
            // reach the same activity-level view model setup.
            return new FragmentComponentBuilder(appComponent, activityRetainedComponent, activityComponent);
        }

        /**
         * Collects a SavedStateHandle and a ViewModelLifecycle. Both are required, and each setter
         * rejects null at once with a NullPointerException.
         */
        private static final class ViewModelComponentBuilder implements dagger.hilt.android.internal.builders.ViewModelComponentBuilder {
            private final AppComponentImpl appComponent;
            private final ActivityRetainedComponentImpl activityRetainedComponent;
            private SavedStateHandle savedStateHandle;
            private ViewModelLifecycle entryPoint;
            @Override
            public ViewModelComponentBuilder savedStateHandle(SavedStateHandle handle) {
                this.savedStateHandle = Preconditions.checkNotNull(handle);
                return this;
            }

            @Override
            public ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle entryPoint) {
                this.entryPoint = Preconditions.checkNotNull(entryPoint);
                return this;
            }

            @Override
            public AppViewModelComponent build() {
                Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
                Preconditions.checkBuilderRequirement(entryPoint, ViewModelLifecycle.class);
                return new ViewModelComponentImpl(appComponent, activityRetainedComponent, savedStateHandle, entryPoint);
            }

            /**
             * Created only by ActivityComponentImpl.getFragmentInjectorKeys, which passes in both
             * parent components.
             */
            private ViewModelComponentBuilder(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent) {
                this.appComponent = appComponent;
                this.activityRetainedComponent = activityRetainedComponent;
            }
        }

        /**
         * Requires a Fragment. build() throws if fragment() was never called, and fragment(null)
         * throws at once.
         */
        private static final class FragmentComponentBuilder implements dagger.hilt.android.internal.builders.FragmentComponentBuilder {
            private final AppComponentImpl appComponent;
            private final ActivityRetainedComponentImpl activityRetainedComponent;
            private final ActivityComponentImpl activityComponent;
            private Fragment fragment;
            @Override
            public FragmentComponentBuilder fragment(Fragment fragment) {
                this.fragment = Preconditions.checkNotNull(fragment);
                return this;
            }

            @Override
            public AppFragmentComponent build() {
                Preconditions.checkBuilderRequirement(fragment, Fragment.class);
                return new FragmentComponentImpl(appComponent, activityRetainedComponent, activityComponent, fragment);
            }

            private FragmentComponentBuilder(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent, ActivityComponentImpl activityComponent) {
                this.appComponent = appComponent;
                this.activityRetainedComponent = activityRetainedComponent;
                this.activityComponent = activityComponent;
            }
        }

        /**
         * Per-fragment component. It injects singleton fields into four fragment types and reuses
         * its activity's view model setup.
         */
        private static final class FragmentComponentImpl extends AppFragmentComponent {
            private final AppComponentImpl appComponent;
            private final ActivityRetainedComponentImpl activityRetainedComponent;
            private final ActivityComponentImpl activityComponent;
            private final FragmentComponentImpl fragmentComponent = this;
            @Override
            public DefaultViewModelFactories.InternalFactoryFactory getFragmentInjectorKeys() {
                return activityComponent.getFragmentInjectorKeys();
            }

            private MagazineSubscriptionFragment injectMagazineSubscriptionFragment(MagazineSubscriptionFragment instance) {
                // Receives the MagazineRepository singleton (id 9). Creating it the first time
                // calls repositoryModule.create with a FlapService.
                FragmentFieldInjector.injectField(instance, this.appComponent.appStatusSource.get());
                return instance;
            }

            private SettingsFragment injectSettingsFragment(SettingsFragment instance) {
                // Receives the FlipboardManager singleton, the same instance given to the
                // application and ComposeBridgeActivity.
                SettingsFragmentInjector.injectFlipboardManager(instance, this.appComponent.flipboardAppSource.get());
                return instance;
            }

            private FeedbackFragment injectFeedbackFragment(FeedbackFragment instance) {
                // Receives the RequestLogger singleton shared with ReportIssueActivity.
                FeedbackFragmentInjector.injectRequestLogger(instance, this.appComponent.requestLoggerSource.get());
                return instance;
            }

            private PushNotificationsFragment injectPushNotificationsFragment(PushNotificationsFragment instance) {
                // Also receives the MagazineRepository singleton, through ActivityFieldInjector
                // rather than FragmentFieldInjector.
                ActivityFieldInjector.injectField(instance, this.appComponent.appStatusSource.get());
                return instance;
            }

            /**
             * This component injects no fields into MagazineInfoDialog or
             * MeldeTorInstanceSelectorFragment.
             */
            @Override
            public void inject(MagazineInfoDialog magazineInfoDialog) {
            }

            @Override
            public void inject(meldetor.MeldeTorInstanceSelectorFragment meldeTorInstanceSelectorFragment) {
            }

            @Override
            public void inject(MagazineSubscriptionFragment fragment) {
                injectMagazineSubscriptionFragment(fragment);
            }

            @Override
            public void inject(SettingsFragment fragment) {
                injectSettingsFragment(fragment);
            }

            @Override
            public void inject(FeedbackFragment fragment) {
                injectFeedbackFragment(fragment);
            }

            @Override
            public void inject(PushNotificationsFragment fragment) {
                injectPushNotificationsFragment(fragment);
            }

            /**
             * Stores the three parent components. No providers are created at this level; every
             * injected value comes from appComponent.
             */
            private FragmentComponentImpl(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent, ActivityComponentImpl activityComponent, Fragment fragmentParam) {
                this.appComponent = appComponent;
                this.activityRetainedComponent = activityRetainedComponent;
                this.activityComponent = activityComponent;
            }
        }

        /**
         * Stores the two parent components. Every binding this component injects comes from
         * appComponent's memoized providers.
         */
        private ActivityComponentImpl(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent, Activity activityParam) {
            this.appComponent = appComponent;
            this.activityRetainedComponent = activityRetainedComponent;
        }
    }

    /**
     * Requires an Activity. A null argument fails in activity(), and a missing one fails in
     * build().
     */
    private static final class ActivityComponentBuilder implements dagger.hilt.android.internal.builders.ActivityComponentBuilder {
        private final AppComponentImpl appComponent;
        private final ActivityRetainedComponentImpl activityRetainedComponent;
        private Activity activity;
        @Override
        public ActivityComponentBuilder activity(Activity activity) {
            this.activity = Preconditions.checkNotNull(activity);
            return this;
        }

        @Override
        public AppActivityComponent build() {
            Preconditions.checkBuilderRequirement(activity, Activity.class);
            // Each build yields a new ActivityComponentImpl that shares this builder's retained
            // and singleton components.
            return new ActivityComponentImpl(appComponent, activityRetainedComponent, activity);
        }

        private ActivityComponentBuilder(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent) {
            this.appComponent = appComponent;
            this.activityRetainedComponent = activityRetainedComponent;
        }
    }

    /**
     * Requires a SavedStateHandleHolder before build(). Created by
     * AppComponentImpl.getActivityRetainedBuilder.
     */
    private static final class ActivityRetainedComponentBuilder implements dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder {
        private final AppComponentImpl appComponent;
        private SavedStateHandleHolder helper;
        @Override
        public AppActivityRetainedComponent build() {
            Preconditions.checkBuilderRequirement(helper, SavedStateHandleHolder.class);
            return new ActivityRetainedComponentImpl(appComponent, helper);
        }

        @Override
        public ActivityRetainedComponentBuilder savedStateHandleHolder(SavedStateHandleHolder helper) {
            this.helper = Preconditions.checkNotNull(helper);
            return this;
        }

        private ActivityRetainedComponentBuilder(AppComponentImpl appComponent) {
            this.appComponent = appComponent;
        }
    }

    /**
     * Singleton component holding the five modules and 26 memoized providers. Every provider field
     * is a DoubleCheck over a SwitchingProvider, so each binding is built at most once per
     * AppComponentImpl, on its first get(). That first call pulls in its dependencies recursively.
     */
    private static final class AppComponentImpl extends AppSingletonComponent {
        private final BranchModule activityRetainedModule;
        private final ApplicationContextModule applicationModule;
        private final CrashReportingSetup viewModelModule;
        private final ApiClientFactory storageModule;
        private final MagazineRepositoryFactory repositoryModule;
        /**
         * Self reference handed to SwitchingProviders and builders. Field initializers run before
         * the constructor body, so it is set before initialize uses it.
         */
        private final AppComponentImpl appComponent = this;

        /**
         * Holds the MagazineRepository from id 9. It is exposed through getAppStatus() and given
         * to two fragments and to MagazineInfoViewModel.
         */
        private Provider<MagazineRepository> appStatusSource;

        private Provider<RequestLogger> requestLoggerSource;

        /**
         * Holds the interceptor list from InterceptorsFactory (id 2), shared by FlipboardManager
         * and the OkHttpClient.
         */
        private Provider<List<Interceptor>> sectionsSource;

        private Provider<BranchHelper> branchHelperSource;

        private Provider<SharedPreferences> appPrefsSource;

        private Provider<BranchProvider> branchProviderSource;

        private Provider<SharedPreferences> userPrefsSource;

        private Provider<UserIdentityRepository> userIdentityRepositorySource;

        private Provider<FlipboardManager> flipboardAppSource;

        /**
         * Holds the function built by ImageCacheFactory from viewModelModule (id 8), which the
         * application receives as its app initializer.
         */
        private Provider<Function2<Application, String, Unit>> applicationInitSource;

        /**
         * Holds the OkHttpClient from id 10, built over the sectionsSource interceptor list and
         * passed into every FlapService.
         */
        private Provider<OkHttpClient> featureFlagSource;

        private Provider<ServerSettings> serverSettingsSource;

        /**
         * Holds the interceptor from id 12, built around the request logger and also passed into
         * every FlapService.
         */
        private Provider<Interceptor> sectionStoreSource;

        private Provider<AppConfigProvider> appConfigSource;

        private Provider<DisplayInfo> displayInfoSource;

        private Provider<DisplayRepository> displayRepositorySource;

        private Provider<SharedPreferences> settingsPrefsSource;

        private Provider<LocaleProvider> localeProviderSource;

        private Provider<LocaleRepository> localeRepositorySource;

        private Provider<UserIdentity> userIdentitySource;

        private Provider<UserAgentProvider> userAgentSource;

        private Provider<AdsRepository> adsRepositorySource;

        private Provider<commentary.ActivityRepository> commentaryHelperSource;

        private Provider<commentary.CommentaryRepository> commentaryRepositorySource;

        private Provider<CoreMagazineRepository> notificationSource;

        private Provider<app.mentions.MentionsRepository> mentionsRepositorySource;

        @Override
        public WebdomainRepository getFeedProvider() {
            return WebdomainRepositoryFactory.provide();
        }

        @Override
        public FlapService getApplicationComponent() {
            return FlapServiceFactory.provide(this.storageModule, this.featureFlagSource.get(), this.serverSettingsSource.get(), this.sectionStoreSource.get(), this.provideUserStore(), this.provideFeedStore(), this.provideFeatureSet());
        }

        private app.customfeed.BoardRepository provideSwitchingDelegate() {
            return BoardRepositoryFactory.provide(this.getApplicationComponent());
        }

        @Override
        public Set<Boolean> getDisabledFeatures() {
            return ImmutableSet.of();
        }

        @Override
        public MagazineRepository getAppStatus() {
            return appStatusSource.get();
        }

        /**
         * Builds a new interceptor per call from the storage module and five memoized singletons.
         * The first call creates several chains; for example, displayInfoSource (id 14) first
         * builds displayRepositorySource (id 15), which needs the app config, app preferences and
         * settings preferences.
         */
        private Interceptor provideUserStore() { return UserStoreInterceptorFactory.provide(this.storageModule, this.appConfigSource.get(), this.displayInfoSource.get(), this.localeProviderSource.get(), this.serverSettingsSource.get(), this.userIdentitySource.get()); }

        /**
         * Also rebuilt per call. It shares the app config, locale, display and identity singletons
         * with provideUserStore and adds the user agent provider (id 20).
         */
        private Interceptor provideFeedStore() { return FeedStoreInterceptorFactory.provide(this.appConfigSource.get(), this.localeProviderSource.get(), this.displayInfoSource.get(), this.userAgentSource.get(), this.userIdentitySource.get()); }

        private MastodonRepository provideNavigationHelper() { return NavigationHelperFactory.provide(this.getApplicationComponent()); }

        /**
         * Returns a new function on each call, bound to the application context from the module.
         * provideDrawableProvider below works the same way.
         */
        private Function0<String> provideStringProvider() { return StringProviderFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(this.applicationModule)); }

        private Function2<String, Integer, Drawable> provideDrawableProvider() { return DrawableProviderFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(this.applicationModule)); }

        /**
         * Returns a one-element set holding the converter factory from ConverterFactoryProvider,
         * rebuilt on each call.
         */
        private Set<Converter.Factory> provideFeatureSet() { return ImmutableSet.of(ConverterFactoryProvider.provide()); }

        private meldetor.PixelfedRepository provideSectionRepository() { return PixelfedRepositoryFactory.provide(this.getApplicationComponent()); }

        private app.customfeed.SourcesRepository provideAccountRepository() { return SourcesRepositoryFactory.provide(this.getApplicationComponent()); }

        @Override
        public dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder getActivityRetainedBuilder() {
            return new ActivityRetainedComponentBuilder(appComponent);
        }

        @Override
        public void inject(FlipboardApplication flipboardApplication) {
            injectFlipboardApplication(flipboardApplication);
        }

        /**
         * Sets three fields in order: the FlipboardManager singleton (id 0), the initializer
         * function (id 8), and a startup config fetched fresh from StartupConfigFactory. Getting
         * FlipboardManager first creates the request logger, interceptors, BranchProvider and user
         * identity repository during application injection.
         */
        private FlipboardApplication injectFlipboardApplication(FlipboardApplication instance) {
            FlipboardApplicationInjector.injectFlipboardManager(instance, this.flipboardAppSource.get());
            FlipboardApplicationInjector.injectAppInitializer(instance, this.applicationInitSource.get());
            FlipboardApplicationInjector.injectStartupConfig(instance, StartupConfigFactory.provide());
            return instance;
        }

        /**
         * Dispatches on ids 0 to 25, and the DoubleCheck wrappers make each case run once per
         * component. If an exception escapes get(), DoubleCheck stores nothing and the next get()
         * retries the case.
         */
        private static final class SwitchingProvider<T> implements Provider<T> {
            private final AppComponentImpl appComponent;
            private final int id;

            SwitchingProvider(AppComponentImpl appComponent, int id) {
                this.appComponent = appComponent;
                this.id = id;
            }

            // Creates the singleton binding selected by id.
            @Override
            public T get() {
                // Cases reach other bindings only through appComponent's provider fields, so the
                // graph must stay acyclic. A case that asks, directly or indirectly, for its own
                // provider would recurse during its first creation.
                switch (id) {
                    case 0: {
                        // Builds FlipboardManager from the app context plus four singletons. The
                        // order of the get() calls sets the creation order: the request logger (id
                        // 1), then the interceptor list (id 2), then BranchProvider (id 3), then
                        // the identity repository (id 6).
                        return (T) FlipboardManagerFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(this.appComponent.applicationModule), this.appComponent.requestLoggerSource.get(), this.appComponent.sectionsSource.get(), this.appComponent.branchProviderSource.get(), this.appComponent.userIdentityRepositorySource.get());
                    }
                    case 1: {
                        return (T) RequestLoggerFactory.provide();
                    }
                    case 2: {
                        return (T) InterceptorsFactory.provide();
                    }
                    case 3: {
                        // BranchProvider needs the activityRetainedModule (a BranchModule),
                        // BranchHelper (id 4) and the app preferences (id 5).
                        return (T) BranchProviderFactory.provide(this.appComponent.activityRetainedModule, this.appComponent.branchHelperSource.get(), this.appComponent.appPrefsSource.get());
                    }
                    case 4: {
                        return (T) BranchHelperFactory.provide();
                    }
                    case 5: {
                        // Three SharedPreferences singletons come from separate factories over the
                        // same context: app preferences (id 5), user preferences (id 7) and
                        // settings preferences (id 16).
                        return (T) AppPreferencesFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(this.appComponent.applicationModule));
                    }
                    case 6: {
                        return (T) UserIdentityRepositoryFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(this.appComponent.applicationModule), this.appComponent.userPrefsSource.get(), UserIdentityExtraFactory.provide());
                    }
                    case 7: {
                        return (T) UserPreferencesFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(this.appComponent.applicationModule));
                    }
                    case 8: {
                        // Uses viewModelModule, a CrashReportingSetup, to produce the application
                        // initializer function.
                        return (T) ImageCacheFactory.provide(this.appComponent.viewModelModule);
                    }
                    case 9: {
                        // The only case that calls into repositoryModule. It gets a FlapService
                        // built at the moment of the first get().
                        return (T) this.appComponent.repositoryModule.create(this.appComponent.getApplicationComponent());
                    }
                    case 10: {
                        // Builds the OkHttpClient over the shared interceptor list; case 0 passes
                        // the same list instance to FlipboardManager.
                        return (T) OkHttpClientFactory.provide(this.appComponent.sectionsSource.get());
                    }
                    case 11: {
                        // Server settings are built from the app preferences (id 5).
                        return (T) ServerSettingsFactory.provide(this.appComponent.appPrefsSource.get());
                    }
                    case 12: {
                        return (T) RequestLoggingInterceptorFactory.provide(this.appComponent.requestLoggerSource.get());
                    }
                    case 13: {
                        return (T) AppConfigProviderFactory.provide();
                    }
                    case 14: {
                        // DisplayInfo (id 14) is built from DisplayRepository (id 15). The
                        // repository's first creation also builds the app config (id 13) and the
                        // settings preferences (id 16).
                        return (T) DisplayInfoFactory.provide(this.appComponent.displayRepositorySource.get());
                    }
                    case 15: {
                        return (T) DisplayRepositoryFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(this.appComponent.applicationModule), this.appComponent.appConfigSource.get(), this.appComponent.appPrefsSource.get(), this.appComponent.settingsPrefsSource.get());
                    }
                    case 16: {
                        return (T) SettingsPreferencesFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(this.appComponent.applicationModule));
                    }
                    case 17: {
                        // LocaleProvider (id 17) is built from LocaleRepository (id 18), which
                        // takes the app preferences.
                        return (T) LocaleProviderFactory.provide(this.appComponent.localeRepositorySource.get());
                    }
                    case 18: {
                        return (T) LocaleRepositoryFactory.provide(this.appComponent.appPrefsSource.get());
                    }
                    case 19: {
                        // UserIdentity is derived from the user identity repository (id 6), which
                        // in turn uses the user preferences (id 7).
                        return (T) UserIdentityFactory.provide(this.appComponent.userIdentityRepositorySource.get());
                    }
                    case 20: {
                        return (T) UserAgentProviderFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(this.appComponent.applicationModule), this.appComponent.appConfigSource.get());
                    }
                    case 21: {
                        // Needs no other bindings.
                        return (T) AdsRepositoryFactory.INSTANCE.createRepository();
                    }
                    case 22: {
                        // Builds the comment controller behind commentaryRepositorySource. It
                        // needs the activity repository (id 23), so the first get() here also
                        // creates that and, through it, FlipboardManager (id 0).
                        return (T) commentary.CommentRepositoryFactory.INSTANCE.createCommentController(this.appComponent.getApplicationComponent(), this.appComponent.commentaryHelperSource.get(), CommentaryRepositoryConfigFactory.provide(), CommentaryStateFactory.provide(), ApiSettingsFactory.provide());
                    }
                    case 23: {
                        return (T) commentary.CommentRepositoryFactory.INSTANCE.createActivityRepository(this.appComponent.getApplicationComponent(), this.appComponent.flipboardAppSource.get());
                    }
                    case 24: {
                        // The only case here that calls a constructor directly instead of a
                        // factory.
                        return (T) new CoreMagazineRepository();
                    }
                    case 25: {
                        return (T) app.mentions.MentionsRepositoryFactory.INSTANCE.createRepository(this.appComponent.getApplicationComponent());
                    }
                    default: {
                        // Reached only if initialize assigns an id that has no case here.
                        throw new AssertionError(this.id);
                    }
                }
            }
        }

        /**
         * Assigns all modules before initialize. SwitchingProviders read modules such as
         * applicationModule through appComponent only when get() runs, but the fields must be set
         * by then.
         */
        private AppComponentImpl(ApplicationContextModule applicationModuleParam, CrashReportingSetup viewModelModuleParam, ApiClientFactory storageModuleParam, BranchModule activityRetainedModuleParam, MagazineRepositoryFactory repositoryModuleParam) {
            this.applicationModule = applicationModuleParam;
            this.activityRetainedModule = activityRetainedModuleParam;
            this.viewModelModule = viewModelModuleParam;
            this.repositoryModule = repositoryModuleParam;
            this.storageModule = storageModuleParam;
            initialize(applicationModuleParam, viewModelModuleParam, storageModuleParam, activityRetainedModuleParam, repositoryModuleParam);
        }

        /**
         * Wraps every binding in DoubleCheck. The order puts dependencies before dependents (for
         * example ids 1, 2, 4 and 5 before 3, and 3 and 6 before 0). Since no get() runs here, all
         * that matters is that all 26 fields are assigned before the first get(). Each id from 0
         * to 25 appears exactly once; reusing an id would give two fields the same binding through
         * an unchecked cast.
         */
        private void initialize(final ApplicationContextModule applicationModuleParam, final CrashReportingSetup viewModelModuleParam, final ApiClientFactory storageModuleParam, final BranchModule activityRetainedModuleParam, final MagazineRepositoryFactory repositoryModuleParam) {
            this.requestLoggerSource = DoubleCheck.provider(new SwitchingProvider<RequestLogger>(appComponent, 1));
            this.sectionsSource = DoubleCheck.provider(new SwitchingProvider<List<Interceptor>>(appComponent, 2));
            this.branchHelperSource = DoubleCheck.provider(new SwitchingProvider<BranchHelper>(appComponent, 4));
            this.appPrefsSource = DoubleCheck.provider(new SwitchingProvider<SharedPreferences>(appComponent, 5));
            this.branchProviderSource = DoubleCheck.provider(new SwitchingProvider<BranchProvider>(appComponent, 3));
            this.userPrefsSource = DoubleCheck.provider(new SwitchingProvider<SharedPreferences>(appComponent, 7));
            this.userIdentityRepositorySource = DoubleCheck.provider(new SwitchingProvider<UserIdentityRepository>(appComponent, 6));
            this.flipboardAppSource = DoubleCheck.provider(new SwitchingProvider<FlipboardManager>(appComponent, 0));
            this.applicationInitSource = DoubleCheck.provider(new SwitchingProvider<Function2<Application, String, Unit>>(appComponent, 8));
            this.appStatusSource = DoubleCheck.provider(new SwitchingProvider<MagazineRepository>(appComponent, 9));
            this.featureFlagSource = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(appComponent, 10));
            this.serverSettingsSource = DoubleCheck.provider(new SwitchingProvider<ServerSettings>(appComponent, 11));
            this.sectionStoreSource = DoubleCheck.provider(new SwitchingProvider<Interceptor>(appComponent, 12));
            this.appConfigSource = DoubleCheck.provider(new SwitchingProvider<AppConfigProvider>(appComponent, 13));
            this.settingsPrefsSource = DoubleCheck.provider(new SwitchingProvider<SharedPreferences>(appComponent, 16));
            this.displayRepositorySource = DoubleCheck.provider(new SwitchingProvider<DisplayRepository>(appComponent, 15));
            this.displayInfoSource = DoubleCheck.provider(new SwitchingProvider<DisplayInfo>(appComponent, 14));
            this.localeRepositorySource = DoubleCheck.provider(new SwitchingProvider<LocaleRepository>(appComponent, 18));
            this.localeProviderSource = DoubleCheck.provider(new SwitchingProvider<LocaleProvider>(appComponent, 17));
            this.userIdentitySource = DoubleCheck.provider(new SwitchingProvider<UserIdentity>(appComponent, 19));
            this.userAgentSource = DoubleCheck.provider(new SwitchingProvider<UserAgentProvider>(appComponent, 20));
            this.adsRepositorySource = DoubleCheck.provider(new SwitchingProvider<AdsRepository>(appComponent, 21));
            this.commentaryHelperSource = DoubleCheck.provider(new SwitchingProvider<commentary.ActivityRepository>(appComponent, 23));
            this.commentaryRepositorySource = DoubleCheck.provider(new SwitchingProvider<commentary.CommentaryRepository>(appComponent, 22));
            this.notificationSource = DoubleCheck.provider(new SwitchingProvider<CoreMagazineRepository>(appComponent, 24));
            this.mentionsRepositorySource = DoubleCheck.provider(new SwitchingProvider<app.mentions.MentionsRepository>(appComponent, 25));
        }
    }
}
