/*
 * The application-wide component: singletons, the entry points reached through the Application,
 * and the builder of the per-activity retained components.
 */
package app.di;

import api.client.FlapService;
import app.customfeed.WebdomainHelper;
import app.fragment.ContextFixFlag;
import app.magazine.MagazineRepository;
import com.flipboard.customFeed.WebdomainRepository;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import flipboard.app.FlipboardApplication;

import java.util.Set;

/**
 * One application-wide object implements several holder interfaces. Each override below only
 * forwards to one abstract getter, apart from provideSubscription, which builds an object.
 */
public abstract class AppSingletonComponent implements dagger.hilt.internal.GeneratedComponent,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
        ContextFixFlag.FlagSource,
        dagger.hilt.android.flags.FragmentGetContextFix.FragmentGetContextFixEntryPoint,
        WebdomainHelper.CustomFeedStoreHolder,
        app.selredex.SelreDexView.SubscriptionProvider,
        invite.InviteRepository.FlapServiceHolder {

    public abstract WebdomainRepository getFeedProvider();

    public abstract FlapService getApplicationComponent();

    /**
     * The same set answers both flagValues and getDisableFragmentGetContextFix, so both interfaces
     * read identical flags.
     */
    public abstract Set<Boolean> getDisabledFeatures();

    public abstract MagazineRepository getAppStatus();

    /**
     * Builder of the retained components, which in turn build activity components;
     * retainedComponentBuilder returns it.
     */
    public abstract ActivityRetainedComponentBuilder getActivityRetainedBuilder();

    /**
     * Injects the application object itself, separately from any activity or fragment.
     */
    public abstract void inject(FlipboardApplication flipboardApplication);

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
        return getActivityRetainedBuilder();
    }

    @Override
    public Set<Boolean> flagValues() {
        return getDisabledFeatures();
    }

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
        return getDisabledFeatures();
    }

    @Override
    public WebdomainRepository getStore() {
        return getFeedProvider();
    }

    /**
     * Builds a new SubscriptionManager on every call from the current getAppStatus result. No
     * instance is kept here, so callers that need the same one must hold on to it.
     */
    @Override
    public subscriptions.SubscriptionManager provideSubscription() {
        return new subscriptions.SubscriptionManager(getAppStatus());
    }
}
