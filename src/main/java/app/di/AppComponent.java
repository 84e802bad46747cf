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
import app.api.StorageModule;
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
import app.mastodon.SettingsFragment;
import app.mastodon.SettingsFragmentInjector;
import app.navigation.NavigationHelper;
import app.network.ConverterFactoryProvider;
import app.network.FeedStoreInterceptorFactory;
import app.network.InterceptorsFactory;
import app.network.OkHttpClientFactory;
import app.network.StartupConfigFactory;
import app.notifications.NotificationListener;
import app.prefs.AppPreferencesFactory;
import app.prefs.SettingsPreferencesFactory;
import app.prefs.UserPreferencesFactory;
import app.settings.MagazineSubscriptionFragment;
import app.settings.MagazineSubscriptionFragmentInjector;
import app.settings.PushNotificationsFragment;
import app.settings.PushNotificationsFragmentInjector;
import app.status.AppStatus;
import app.status.AppStatusFactory;
import app.status.RepositoryModule;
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
import flipboard.activities.AccountLoginViewModelFactory;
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
import flipboard.activities.TopicPickerViewModelFactory;
import flipboard.activities.TopicPickerViewModelKey;
import flipboard.activities.b4_2;
import flipboard.activities.p1_2;
import flipboard.activities.t3_2;
import flipboard.app.FlipboardApplication;
import flipboard.gui.MagazineInfoDialog;
import flipboard.gui.MagazineInfoViewModelKey;
import flipboard.gui.k1_2;
import flipboard.io.RequestLogger;
import flipboard.jira.ReportIssueActivity;
import flipboard.jira.ReportIssueActivityInjector;
import flipboard.service.FlipboardManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppComponent {
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private RepositoryModule repositoryModule;
        private CrashReportingSetup viewModelModule;
        private ul.a_2 applicationModule;
        private BranchModule activityRetainedModule;
        private StorageModule storageModule;
        private Builder() {}

        public Builder applicationModule(ul.a_2 applicationModule) {
            this.applicationModule = xl.c_2.b(applicationModule);
            return this;
        }

        public AppSingletonComponent build() {
            xl.c_2.a(applicationModule, ul.a_2.class);
            if (viewModelModule == null) { this.viewModelModule = new CrashReportingSetup(); }
            if (storageModule == null) { this.storageModule = new StorageModule(); }
            if (activityRetainedModule == null) { this.activityRetainedModule = new BranchModule(); }
            if (repositoryModule == null) { this.repositoryModule = new RepositoryModule(); }
            return new AppComponentImpl(applicationModule, viewModelModule, storageModule, activityRetainedModule, repositoryModule);
        }
    }

    private static final class ViewModelComponentImpl extends AppViewModelComponent {
        private final AppComponentImpl appComponent;
        private final ActivityRetainedComponentImpl activityRetainedComponent;
        private final ViewModelComponentImpl viewModelComponent = this;
        @Override
        public Map<Class<?>, np.a_2<ViewModel>> getViewModelKeys() {
            return xl.b_2.a(ImmutableMap.builderWithExpectedSize(16).put(ViewModelClassNames.accountLoginFactory, accountLoginFactorySource).put(ViewModelClassNames.instanceSelectorViewModel, instanceSelectorViewModelSource).put(ViewModelClassNames.commentaryViewModel, commentaryViewModelSource).put(ViewModelClassNames.createFlipViewModel, createFlipViewModelSource).put(ViewModelClassNames.zenreNorViewModel, zenreNorViewModelSource).put(ViewModelClassNames.customFeedTuningViewModel, customFeedTuningViewModelSource).put(ViewModelClassNames.customFeedViewModel, customFeedViewModelSource).put(ViewModelClassNames.branchViewModel, branchViewModelSource).put(ViewModelClassNames.flipsCommentaryViewModel, flipsCommentaryViewModelSource).put(ViewModelClassNames.likesCommentaryViewModel, likesCommentaryViewModelSource).put(ViewModelClassNames.magazineInfoViewModel, magazineInfoViewModelSource).put(ViewModelClassNames.magazinePickerViewModel, magazinePickerViewModelSource).put(ViewModelClassNames.mentionsViewModel, mentionsViewModelSource).put(ViewModelClassNames.branchViewModel2, branchViewModel2Source).put(ViewModelClassNames.branchInviteHandler, branchInviteHandlerSource).put(ViewModelClassNames.topicPickerFactory, topicPickerFactorySource).a());
        }

        @Override
        public Map<Class<?>, Object> getExtraViewModels() {
            return ImmutableMap.of();
        }

        // Class names used as keys of the lazily resolved view model map.
        private static final class ViewModelClassNames {
            static String createFlipViewModel = "xa.g";

            static String accountLoginFactory = "flipboard.activities.AccountLoginActivity$a";

            static String branchInviteHandler = "flipboard.activities.b4";

            static String commentaryViewModel = "na.s";

            static String instanceSelectorViewModel = "ua.g";

            static String branchViewModel2 = "flipboard.activities.t3";

            static String zenreNorViewModel = "em.p";

            static String branchViewModel = "flipboard.activities.p1";

            static String magazineInfoViewModel = "flipboard.gui.k1";

            static String magazinePickerViewModel = "xa.o";

            static String mentionsViewModel = "bb.f";

            static String customFeedTuningViewModel = "pa.m";

            static String customFeedViewModel = "pa.o";

            static String likesCommentaryViewModel = "na.z";

            static String topicPickerFactory = "flipboard.activities.TopicPickerActivity$d";

            static String flipsCommentaryViewModel = "na.w";
        }

        private xl.d_2 accountLoginFactorySource;

        private xl.d_2<ua.g_2> instanceSelectorViewModelSource;

        private xl.d_2<na.s_2> commentaryViewModelSource;

        private xl.d_2<xa.g_2> createFlipViewModelSource;

        private xl.d_2<em.p_2> zenreNorViewModelSource;

        private xl.d_2<pa.m_2> customFeedTuningViewModelSource;

        private xl.d_2<pa.o_2> customFeedViewModelSource;

        private xl.d_2<p1_2> branchViewModelSource;

        private xl.d_2<na.w_2> flipsCommentaryViewModelSource;

        private xl.d_2<na.z_2> likesCommentaryViewModelSource;

        private xl.d_2<k1_2> magazineInfoViewModelSource;

        private xl.d_2<xa.o_2> magazinePickerViewModelSource;

        private xl.d_2<bb.f_2> mentionsViewModelSource;

        private xl.d_2<t3_2> branchViewModel2Source;

        private xl.d_2<b4_2> branchInviteHandlerSource;

        private xl.d_2 topicPickerFactorySource;

        private void initialize(final SavedStateHandle savedStateHandleParam, final nl.c_2 entryPointParam) {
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

        private ViewModelComponentImpl(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent, SavedStateHandle savedStateHandleParam, nl.c_2 entryPointParam) {
            this.appComponent = appComponent;
            this.activityRetainedComponent = activityRetainedComponent;
            initialize(savedStateHandleParam, entryPointParam);
        }

        private static final class SwitchingProvider<T> implements xl.d_2<T> {
            private final AppComponentImpl appComponent;
            private final ActivityRetainedComponentImpl activityRetainedComponent;
            private final ViewModelComponentImpl viewModelComponent;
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
                switch (id) {
                    case 0: {
                        return (T) AccountLoginViewModelFactory.provide(this.appComponent.branchProviderSource.get());
                    }
                    case 1: {
                        return (T) new ua.g_2(this.appComponent.provideNavigationHelper(), this.appComponent.provideSectionRepository());
                    }
                    case 2: {
                        return (T) new na.s_2(this.appComponent.commentaryRepositorySource.get(), this.appComponent.userIdentityRepositorySource.get(), this.appComponent.commentaryHelperSource.get(), CommentaryConfigFactory.provide(), SharedConfigFactory.provide(), CommentaryOptionsFactory.provide(), CommentaryValuesFactory.provide(), ViewModelSettingsFactory.provide(), CommentaryParamsFactory.provide(), CommentaryDefaultsFactory.provide(), CommentaryStateFactory.provide(), CommentaryInputFactory.provide());
                    }
                    case 3: {
                        return (T) new xa.g_2(this.appComponent.getApplicationComponent(), CreateFlipConfigFactory.provide(), this.appComponent.provideStringProvider(), SharedValuesFactory.provide(), this.appComponent.userIdentityRepositorySource.get(), CreateFlipOptionsFactory.provide(), ViewModelSettingsFactory.provide(), this.appComponent.userIdentitySource.get(), ApiSettingsFactory.provide());
                    }
                    case 4: {
                        return (T) new em.p_2(this.appComponent.provideStringProvider(), SharedValuesFactory.provide(), this.appComponent.provideDrawableProvider());
                    }
                    case 5: {
                        return (T) new pa.m_2(this.appComponent.provideSwitchingDelegate());
                    }
                    case 6: {
                        return (T) new pa.o_2(this.appComponent.provideSwitchingDelegate(), this.appComponent.provideAccountRepository(), WebdomainRepositoryFactory.provide(), SharedValuesFactory.provide(), this.appComponent.provideStringProvider());
                    }
                    case 7: {
                        return (T) new p1_2(this.appComponent.branchProviderSource.get());
                    }
                    case 8: {
                        return (T) new na.w_2(this.appComponent.commentaryRepositorySource.get());
                    }
                    case 9: {
                        return (T) new na.z_2(this.appComponent.commentaryRepositorySource.get());
                    }
                    case 10: {
                        return (T) new k1_2(this.appComponent.notificationSource.get(), this.appComponent.appStatusSource.get(), SharedConfigFactory.provide());
                    }
                    case 11: {
                        return (T) new xa.o_2(MagazinePickerConfigFactory.provide(), MagazinePickerOptionsFactory.provide(), MagazinePickerStateFactory.provide());
                    }
                    case 12: {
                        return (T) new bb.f_2(this.appComponent.mentionsRepositorySource.get());
                    }
                    case 13: {
                        return (T) new t3_2(this.appComponent.branchProviderSource.get());
                    }
                    case 14: {
                        return (T) new b4_2(this.appComponent.branchProviderSource.get(), this.appComponent.flipboardAppSource.get());
                    }
                    case 15: {
                        return (T) TopicPickerViewModelFactory.provide(this.appComponent.branchProviderSource.get());
                    }
                    default: {
                        throw new AssertionError(this.id);
                    }
                }
            }
        }
    }

    private static final class ActivityRetainedComponentImpl extends AppActivityRetainedComponent {
        private final AppComponentImpl appComponent;
        private final ActivityRetainedComponentImpl activityRetainedComponent = this;
        @Override
        public rl.a_2 getActivityBuilder() {
            return new ActivityComponentBuilder(appComponent, activityRetainedComponent);
        }

        @Override
        public nl.a_2 getActivityScope() {
            return activityRetainedScopeSource.get();
        }

        private xl.d_2<nl.a_2> activityRetainedScopeSource;

        private void initialize(final tl.g_2 helperParam) {
            this.activityRetainedScopeSource = xl.a_2.a(new SwitchingProvider<nl.a_2>(appComponent, activityRetainedComponent, 0));
        }

        private static final class SwitchingProvider<T> implements xl.d_2<T> {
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
                        return (T) tl.c_2.a();
                    }
                    default: {
                        throw new AssertionError(this.id);
                    }
                }
            }
        }

        private ActivityRetainedComponentImpl(AppComponentImpl appComponent, tl.g_2 helperParam) {
            this.appComponent = appComponent;
            initialize(helperParam);
        }
    }

    private static final class ActivityComponentImpl extends AppActivityComponent {
        private final AppComponentImpl appComponent;
        private final ActivityRetainedComponentImpl activityRetainedComponent;
        private final ActivityComponentImpl activityComponent = this;
        @Override
        public sl.a_2.c_2 getFragmentInjectorKeys() {
            return sl.b_2.a(getInjectorKeys(), new ViewModelComponentBuilder(appComponent, activityRetainedComponent));
        }

        public Map<Class<?>, Boolean> getInjectorKeys() {
            return xl.b_2.a(ImmutableMap.builderWithExpectedSize(16).put(ActivityClassNames.accountLoginFactory, AccountLoginViewModelKey.provide()).put(ActivityClassNames.instanceSelectorViewModel, meldetor.InstanceSelectorViewModelKey.provide()).put(ActivityClassNames.commentaryViewModel, commentary.CommentaryViewModelKey.provide()).put(ActivityClassNames.createFlipViewModel, app.compose.singletons.CreateFlipViewModelKey.provide()).put(ActivityClassNames.zenreNorViewModel, app.zenrenor.ZenreNorViewModelKey.provide()).put(ActivityClassNames.customFeedTuningViewModel, app.customfeed.CustomFeedTuningViewModelKey.provide()).put(ActivityClassNames.customFeedViewModel, app.customfeed.CustomFeedViewModelKey.provide()).put(ActivityClassNames.branchViewModel, BranchViewModelKey.provide()).put(ActivityClassNames.flipsCommentaryViewModel, commentary.FlipsCommentaryViewModelKey.provide()).put(ActivityClassNames.likesCommentaryViewModel, commentary.LikesCommentaryViewModelKey.provide()).put(ActivityClassNames.magazineInfoViewModel, MagazineInfoViewModelKey.provide()).put(ActivityClassNames.magazinePickerViewModel, app.compose.singletons.MagazinePickerViewModelKey.provide()).put(ActivityClassNames.mentionsViewModel, app.mentions.MentionsViewModelKey.provide()).put(ActivityClassNames.branchViewModel2, BranchViewModel2Key.provide()).put(ActivityClassNames.branchInviteHandler, BranchInviteHandlerKey.provide()).put(ActivityClassNames.topicPickerFactory, TopicPickerViewModelKey.provide()).a());
        }

        // Class names used as keys of the lazily resolved view model key map.
        private static final class ActivityClassNames {
            static String magazinePickerViewModel = "xa.o";

            static String commentaryViewModel = "na.s";

            static String createFlipViewModel = "xa.g";

            static String customFeedTuningViewModel = "pa.m";

            static String likesCommentaryViewModel = "na.z";

            static String flipsCommentaryViewModel = "na.w";

            static String mentionsViewModel = "bb.f";

            static String accountLoginFactory = "flipboard.activities.AccountLoginActivity$a";

            static String branchInviteHandler = "flipboard.activities.b4";

            static String customFeedViewModel = "pa.o";

            static String branchViewModel = "flipboard.activities.p1";

            static String topicPickerFactory = "flipboard.activities.TopicPickerActivity$d";

            static String instanceSelectorViewModel = "ua.g";

            static String magazineInfoViewModel = "flipboard.gui.k1";

            static String branchViewModel2 = "flipboard.activities.t3";

            static String zenreNorViewModel = "em.p";
        }

        private BranchLaunchActivity injectBranchLaunchActivity(BranchLaunchActivity instance) {
            BranchLaunchActivityInjector.injectBranchProvider(instance, this.appComponent.branchProviderSource.get());
            BranchLaunchActivityInjector.injectBranchHelper(instance, this.appComponent.branchHelperSource.get());
            return instance;
        }

        private ComposeBridgeActivity injectComposeBridgeActivity(ComposeBridgeActivity instance) {
            ComposeBridgeActivityInjector.injectFlipboardManager(instance, this.appComponent.flipboardAppSource.get());
            return instance;
        }

        private DetailActivity injectDetailActivity(DetailActivity instance) {
            DetailActivityFieldInjector.injectAdsRepository(instance, this.appComponent.adsRepositorySource.get());
            return instance;
        }

        private FirstLaunchCoverActivity injectFirstLaunchCoverActivity(FirstLaunchCoverActivity instance) {
            FirstLaunchCoverFieldInjector.injectBranchProvider(instance, this.appComponent.branchProviderSource.get());
            return instance;
        }

        private ReportIssueActivity injectReportIssueActivity(ReportIssueActivity instance) {
            ReportIssueActivityInjector.injectRequestLogger(instance, this.appComponent.requestLoggerSource.get());
            return instance;
        }

        @Override
        public void inject(DetailActivity detailActivity) {
            injectDetailActivity(detailActivity);
        }

        @Override
        public void inject(BranchLaunchActivity branchLaunchActivity) {
            injectBranchLaunchActivity(branchLaunchActivity);
        }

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
        public rl.c_2 getFragmentBuilder() {
            return new FragmentComponentBuilder(appComponent, activityRetainedComponent, activityComponent);
        }

        private static final class ViewModelComponentBuilder implements rl.d_2 {
            private final AppComponentImpl appComponent;
            private final ActivityRetainedComponentImpl activityRetainedComponent;
            private SavedStateHandle savedStateHandle;
            private nl.c_2 entryPoint;
            @Override
            public ViewModelComponentBuilder a(SavedStateHandle handle) {
                this.savedStateHandle = xl.c_2.b(handle);
                return this;
            }

            @Override
            public ViewModelComponentBuilder b(nl.c_2 entryPoint) {
                this.entryPoint = xl.c_2.b(entryPoint);
                return this;
            }

            @Override
            public AppViewModelComponent build() {
                xl.c_2.a(savedStateHandle, SavedStateHandle.class);
                xl.c_2.a(entryPoint, nl.c_2.class);
                return new ViewModelComponentImpl(appComponent, activityRetainedComponent, savedStateHandle, entryPoint);
            }

            private ViewModelComponentBuilder(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent) {
                this.appComponent = appComponent;
                this.activityRetainedComponent = activityRetainedComponent;
            }
        }

        private static final class FragmentComponentBuilder implements rl.c_2 {
            private final AppComponentImpl appComponent;
            private final ActivityRetainedComponentImpl activityRetainedComponent;
            private final ActivityComponentImpl activityComponent;
            private Fragment fragment;
            @Override
            public FragmentComponentBuilder a(Fragment fragment) {
                this.fragment = xl.c_2.b(fragment);
                return this;
            }

            @Override
            public AppFragmentComponent build() {
                xl.c_2.a(fragment, Fragment.class);
                return new FragmentComponentImpl(appComponent, activityRetainedComponent, activityComponent, fragment);
            }

            private FragmentComponentBuilder(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent, ActivityComponentImpl activityComponent) {
                this.appComponent = appComponent;
                this.activityRetainedComponent = activityRetainedComponent;
                this.activityComponent = activityComponent;
            }
        }

        private static final class FragmentComponentImpl extends AppFragmentComponent {
            private final AppComponentImpl appComponent;
            private final ActivityRetainedComponentImpl activityRetainedComponent;
            private final ActivityComponentImpl activityComponent;
            private final FragmentComponentImpl fragmentComponent = this;
            @Override
            public sl.a_2.c_2 getFragmentInjectorKeys() {
                return activityComponent.getFragmentInjectorKeys();
            }

            private MagazineSubscriptionFragment injectMagazineSubscriptionFragment(MagazineSubscriptionFragment instance) {
                MagazineSubscriptionFragmentInjector.injectAppStatus(instance, this.appComponent.appStatusSource.get());
                return instance;
            }

            private SettingsFragment injectSettingsFragment(SettingsFragment instance) {
                SettingsFragmentInjector.injectFlipboardManager(instance, this.appComponent.flipboardAppSource.get());
                return instance;
            }

            private FeedbackFragment injectFeedbackFragment(FeedbackFragment instance) {
                FeedbackFragmentInjector.injectRequestLogger(instance, this.appComponent.requestLoggerSource.get());
                return instance;
            }

            private PushNotificationsFragment injectPushNotificationsFragment(PushNotificationsFragment instance) {
                PushNotificationsFragmentInjector.injectAppStatus(instance, this.appComponent.appStatusSource.get());
                return instance;
            }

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

            private FragmentComponentImpl(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent, ActivityComponentImpl activityComponent, Fragment fragmentParam) {
                this.appComponent = appComponent;
                this.activityRetainedComponent = activityRetainedComponent;
                this.activityComponent = activityComponent;
            }
        }

        private ActivityComponentImpl(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent, Activity activityParam) {
            this.appComponent = appComponent;
            this.activityRetainedComponent = activityRetainedComponent;
        }
    }

    private static final class ActivityComponentBuilder implements rl.a_2 {
        private final AppComponentImpl appComponent;
        private final ActivityRetainedComponentImpl activityRetainedComponent;
        private Activity activity;
        @Override
        public ActivityComponentBuilder a(Activity activity) {
            this.activity = xl.c_2.b(activity);
            return this;
        }

        @Override
        public AppActivityComponent build() {
            xl.c_2.a(activity, Activity.class);
            return new ActivityComponentImpl(appComponent, activityRetainedComponent, activity);
        }

        private ActivityComponentBuilder(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponent) {
            this.appComponent = appComponent;
            this.activityRetainedComponent = activityRetainedComponent;
        }
    }

    private static final class ActivityRetainedComponentBuilder implements rl.b_2 {
        private final AppComponentImpl appComponent;
        private tl.g_2 helper;
        @Override
        public AppActivityRetainedComponent build() {
            xl.c_2.a(helper, tl.g_2.class);
            return new ActivityRetainedComponentImpl(appComponent, helper);
        }

        @Override
        public ActivityRetainedComponentBuilder a(tl.g_2 helper) {
            this.helper = xl.c_2.b(helper);
            return this;
        }

        private ActivityRetainedComponentBuilder(AppComponentImpl appComponent) {
            this.appComponent = appComponent;
        }
    }

    private static final class AppComponentImpl extends AppSingletonComponent {
        private final BranchModule activityRetainedModule;
        private final ul.a_2 applicationModule;
        private final CrashReportingSetup viewModelModule;
        private final StorageModule storageModule;
        private final RepositoryModule repositoryModule;
        private final AppComponentImpl appComponent = this;

        private xl.d_2<AppStatus> appStatusSource;

        private xl.d_2<RequestLogger> requestLoggerSource;

        private xl.d_2<List<st.w_2>> sectionsSource;

        private xl.d_2<BranchHelper> branchHelperSource;

        private xl.d_2<SharedPreferences> appPrefsSource;

        private xl.d_2<BranchProvider> branchProviderSource;

        private xl.d_2<SharedPreferences> userPrefsSource;

        private xl.d_2<UserIdentityRepository> userIdentityRepositorySource;

        private xl.d_2<FlipboardManager> flipboardAppSource;

        private xl.d_2<bq.p_2<Application, String, op.l0_2>> applicationInitSource;

        private xl.d_2<st.z_2> featureFlagSource;

        private xl.d_2<ServerSettings> serverSettingsSource;

        private xl.d_2<st.w_2> sectionStoreSource;

        private xl.d_2<AppConfigProvider> appConfigSource;

        private xl.d_2<DisplayInfo> displayInfoSource;

        private xl.d_2<DisplayRepository> displayRepositorySource;

        private xl.d_2<SharedPreferences> settingsPrefsSource;

        private xl.d_2<LocaleProvider> localeProviderSource;

        private xl.d_2<LocaleRepository> localeRepositorySource;

        private xl.d_2<UserIdentity> userIdentitySource;

        private xl.d_2<UserAgentProvider> userAgentSource;

        private xl.d_2<AdsRepository> adsRepositorySource;

        private xl.d_2<commentary.CommentaryHelper> commentaryHelperSource;

        private xl.d_2<commentary.CommentaryRepository> commentaryRepositorySource;

        private xl.d_2<NotificationListener> notificationSource;

        private xl.d_2<app.mentions.MentionsRepository> mentionsRepositorySource;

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
        public AppStatus getAppStatus() {
            return appStatusSource.get();
        }

        private st.w_2 provideUserStore() { return UserStoreInterceptorFactory.provide(this.storageModule, this.appConfigSource.get(), this.displayInfoSource.get(), this.localeProviderSource.get(), this.serverSettingsSource.get(), this.userIdentitySource.get()); }

        private st.w_2 provideFeedStore() { return FeedStoreInterceptorFactory.provide(this.appConfigSource.get(), this.localeProviderSource.get(), this.displayInfoSource.get(), this.userAgentSource.get(), this.userIdentitySource.get()); }

        private NavigationHelper provideNavigationHelper() { return NavigationHelperFactory.provide(this.getApplicationComponent()); }

        private bq.a_2<String> provideStringProvider() { return StringProviderFactory.provide(ul.b_2.a(this.applicationModule)); }

        private bq.p_2<String, Integer, Drawable> provideDrawableProvider() { return DrawableProviderFactory.provide(ul.b_2.a(this.applicationModule)); }

        private Set<ku.k_2.a_2> provideFeatureSet() { return ImmutableSet.of(ConverterFactoryProvider.provide()); }

        private meldetor.PixelfedRepository provideSectionRepository() { return PixelfedRepositoryFactory.provide(this.getApplicationComponent()); }

        private app.customfeed.SourcesRepository provideAccountRepository() { return SourcesRepositoryFactory.provide(this.getApplicationComponent()); }

        @Override
        public rl.b_2 getActivityRetainedBuilder() {
            return new ActivityRetainedComponentBuilder(appComponent);
        }

        @Override
        public void inject(FlipboardApplication flipboardApplication) {
            injectFlipboardApplication(flipboardApplication);
        }

        private FlipboardApplication injectFlipboardApplication(FlipboardApplication instance) {
            FlipboardApplicationInjector.injectFlipboardManager(instance, this.flipboardAppSource.get());
            FlipboardApplicationInjector.injectAppInitializer(instance, this.applicationInitSource.get());
            FlipboardApplicationInjector.injectStartupConfig(instance, StartupConfigFactory.provide());
            return instance;
        }

        private static final class SwitchingProvider<T> implements xl.d_2<T> {
            private final AppComponentImpl appComponent;
            private final int id;

            SwitchingProvider(AppComponentImpl appComponent, int id) {
                this.appComponent = appComponent;
                this.id = id;
            }

            // Creates the singleton binding selected by id.
            @Override
            public T get() {
                switch (id) {
                    case 0: {
                        return (T) FlipboardManagerFactory.provide(ul.b_2.a(this.appComponent.applicationModule), this.appComponent.requestLoggerSource.get(), this.appComponent.sectionsSource.get(), this.appComponent.branchProviderSource.get(), this.appComponent.userIdentityRepositorySource.get());
                    }
                    case 1: {
                        return (T) RequestLoggerFactory.provide();
                    }
                    case 2: {
                        return (T) InterceptorsFactory.provide();
                    }
                    case 3: {
                        return (T) BranchProviderFactory.provide(this.appComponent.activityRetainedModule, this.appComponent.branchHelperSource.get(), this.appComponent.appPrefsSource.get());
                    }
                    case 4: {
                        return (T) BranchHelperFactory.provide();
                    }
                    case 5: {
                        return (T) AppPreferencesFactory.provide(ul.b_2.a(this.appComponent.applicationModule));
                    }
                    case 6: {
                        return (T) UserIdentityRepositoryFactory.provide(ul.b_2.a(this.appComponent.applicationModule), this.appComponent.userPrefsSource.get(), UserIdentityExtraFactory.provide());
                    }
                    case 7: {
                        return (T) UserPreferencesFactory.provide(ul.b_2.a(this.appComponent.applicationModule));
                    }
                    case 8: {
                        return (T) ImageCacheFactory.createCache(this.appComponent.viewModelModule);
                    }
                    case 9: {
                        return (T) AppStatusFactory.provide(this.appComponent.repositoryModule, this.appComponent.getApplicationComponent());
                    }
                    case 10: {
                        return (T) OkHttpClientFactory.provide(this.appComponent.sectionsSource.get());
                    }
                    case 11: {
                        return (T) ServerSettingsFactory.provide(this.appComponent.appPrefsSource.get());
                    }
                    case 12: {
                        return (T) RequestLoggingInterceptorFactory.provide(this.appComponent.requestLoggerSource.get());
                    }
                    case 13: {
                        return (T) AppConfigProviderFactory.provide();
                    }
                    case 14: {
                        return (T) DisplayInfoFactory.provide(this.appComponent.displayRepositorySource.get());
                    }
                    case 15: {
                        return (T) DisplayRepositoryFactory.provide(ul.b_2.a(this.appComponent.applicationModule), this.appComponent.appConfigSource.get(), this.appComponent.appPrefsSource.get(), this.appComponent.settingsPrefsSource.get());
                    }
                    case 16: {
                        return (T) SettingsPreferencesFactory.provide(ul.b_2.a(this.appComponent.applicationModule));
                    }
                    case 17: {
                        return (T) LocaleProviderFactory.provide(this.appComponent.localeRepositorySource.get());
                    }
                    case 18: {
                        return (T) LocaleRepositoryFactory.provide(this.appComponent.appPrefsSource.get());
                    }
                    case 19: {
                        return (T) UserIdentityFactory.provide(this.appComponent.userIdentityRepositorySource.get());
                    }
                    case 20: {
                        return (T) UserAgentProviderFactory.provide(ul.b_2.a(this.appComponent.applicationModule), this.appComponent.appConfigSource.get());
                    }
                    case 21: {
                        return (T) AdsRepositoryFactory.provide();
                    }
                    case 22: {
                        return (T) commentary.CommentaryRepositoryFactory.provide(this.appComponent.getApplicationComponent(), this.appComponent.commentaryHelperSource.get(), CommentaryRepositoryConfigFactory.provide(), CommentaryStateFactory.provide(), ApiSettingsFactory.provide());
                    }
                    case 23: {
                        return (T) commentary.CommentaryHelperFactory.provide(this.appComponent.getApplicationComponent(), this.appComponent.flipboardAppSource.get());
                    }
                    case 24: {
                        return (T) new NotificationListener();
                    }
                    case 25: {
                        return (T) app.mentions.MentionsRepositoryFactory.provide(this.appComponent.getApplicationComponent());
                    }
                    default: {
                        throw new AssertionError(this.id);
                    }
                }
            }
        }

        private AppComponentImpl(ul.a_2 applicationModuleParam, CrashReportingSetup viewModelModuleParam, StorageModule storageModuleParam, BranchModule activityRetainedModuleParam, RepositoryModule repositoryModuleParam) {
            this.applicationModule = applicationModuleParam;
            this.activityRetainedModule = activityRetainedModuleParam;
            this.viewModelModule = viewModelModuleParam;
            this.repositoryModule = repositoryModuleParam;
            this.storageModule = storageModuleParam;
            initialize(applicationModuleParam, viewModelModuleParam, storageModuleParam, activityRetainedModuleParam, repositoryModuleParam);
        }

        private void initialize(final ul.a_2 applicationModuleParam, final CrashReportingSetup viewModelModuleParam, final StorageModule storageModuleParam, final BranchModule activityRetainedModuleParam, final RepositoryModule repositoryModuleParam) {
            this.requestLoggerSource = xl.a_2.a(new SwitchingProvider<RequestLogger>(appComponent, 1));
            this.sectionsSource = xl.a_2.a(new SwitchingProvider<List<st.w_2>>(appComponent, 2));
            this.branchHelperSource = xl.a_2.a(new SwitchingProvider<BranchHelper>(appComponent, 4));
            this.appPrefsSource = xl.a_2.a(new SwitchingProvider<SharedPreferences>(appComponent, 5));
            this.branchProviderSource = xl.a_2.a(new SwitchingProvider<BranchProvider>(appComponent, 3));
            this.userPrefsSource = xl.a_2.a(new SwitchingProvider<SharedPreferences>(appComponent, 7));
            this.userIdentityRepositorySource = xl.a_2.a(new SwitchingProvider<UserIdentityRepository>(appComponent, 6));
            this.flipboardAppSource = xl.a_2.a(new SwitchingProvider<FlipboardManager>(appComponent, 0));
            this.applicationInitSource = xl.a_2.a(new SwitchingProvider<bq.p_2<Application, String, op.l0_2>>(appComponent, 8));
            this.appStatusSource = xl.a_2.a(new SwitchingProvider<AppStatus>(appComponent, 9));
            this.featureFlagSource = xl.a_2.a(new SwitchingProvider<st.z_2>(appComponent, 10));
            this.serverSettingsSource = xl.a_2.a(new SwitchingProvider<ServerSettings>(appComponent, 11));
            this.sectionStoreSource = xl.a_2.a(new SwitchingProvider<st.w_2>(appComponent, 12));
            this.appConfigSource = xl.a_2.a(new SwitchingProvider<AppConfigProvider>(appComponent, 13));
            this.settingsPrefsSource = xl.a_2.a(new SwitchingProvider<SharedPreferences>(appComponent, 16));
            this.displayRepositorySource = xl.a_2.a(new SwitchingProvider<DisplayRepository>(appComponent, 15));
            this.displayInfoSource = xl.a_2.a(new SwitchingProvider<DisplayInfo>(appComponent, 14));
            this.localeRepositorySource = xl.a_2.a(new SwitchingProvider<LocaleRepository>(appComponent, 18));
            this.localeProviderSource = xl.a_2.a(new SwitchingProvider<LocaleProvider>(appComponent, 17));
            this.userIdentitySource = xl.a_2.a(new SwitchingProvider<UserIdentity>(appComponent, 19));
            this.userAgentSource = xl.a_2.a(new SwitchingProvider<UserAgentProvider>(appComponent, 20));
            this.adsRepositorySource = xl.a_2.a(new SwitchingProvider<AdsRepository>(appComponent, 21));
            this.commentaryHelperSource = xl.a_2.a(new SwitchingProvider<commentary.CommentaryHelper>(appComponent, 23));
            this.commentaryRepositorySource = xl.a_2.a(new SwitchingProvider<commentary.CommentaryRepository>(appComponent, 22));
            this.notificationSource = xl.a_2.a(new SwitchingProvider<NotificationListener>(appComponent, 24));
            this.mentionsRepositorySource = xl.a_2.a(new SwitchingProvider<app.mentions.MentionsRepository>(appComponent, 25));
        }
    }
}
