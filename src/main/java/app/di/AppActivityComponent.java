/*
 * The per-activity component: injects the activities, builds their fragment components and
 * gives them the view model factory for the app's view models.
 */
package app.di;

import com.flipboard.branch.BranchLaunchActivity;
import com.flipboard.composeBridge.ComposeBridgeActivity;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import flipboard.activities.AccountLoginActivity;
import flipboard.activities.AccountLoginInjector;
import flipboard.activities.BaseActivityInjector;
import flipboard.activities.DetailActivity;
import flipboard.activities.DetailActivityInjector;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FirstLaunchCoverInjector;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardLocalTvActivity;
import flipboard.activities.LocalTvInjector;
import flipboard.activities.RecommendedFollowActivity;
import flipboard.activities.RecommendedFollowInjector;
import flipboard.activities.SectionActivity;
import flipboard.activities.SectionInjector;
import flipboard.activities.TopicPickerActivity;
import flipboard.activities.TopicPickerInjector;
import flipboard.jira.ReportIssueActivity;

/**
 * One object serves as the activity component, as the entry points that the activity and fragment
 * managers of Hilt reach it through, and as every listed activity injector interface. The members
 * are abstract, so the bindings come from the subclass.
 */
public abstract class AppActivityComponent implements ActivityComponent, dagger.hilt.internal.GeneratedComponent,
        FragmentComponentManager.FragmentComponentBuilderEntryPoint,
        DefaultViewModelFactories.ActivityEntryPoint,
        BaseActivityInjector, SectionInjector, DetailActivityInjector, AccountLoginInjector,
        FirstLaunchCoverInjector, TopicPickerInjector, RecommendedFollowInjector, LocalTvInjector {

    /**
     * The factory source that getHiltInternalFactoryFactory returns when an activity asks for its
     * default view model factory.
     */
    public abstract DefaultViewModelFactories.InternalFactoryFactory getFragmentInjectorKeys();

    /**
     * Builder of fragment components; fragmentComponentBuilder returns it, so each fragment's
     * component is created from this activity's component.
     */
    public abstract FragmentComponentBuilder getFragmentBuilder();

    /**
     * Java picks an inject overload by the argument's static type. If the reference is typed as
     * FlipboardActivity, that overload runs whatever the object's runtime class is.
     */
    public abstract void inject(DetailActivity detailActivity);

    public abstract void inject(BranchLaunchActivity branchLaunchActivity);

    public abstract void inject(TopicPickerActivity topicPickerActivity);

    public abstract void inject(FirstLaunchCoverActivity firstLaunchCoverActivity);

    public abstract void inject(ReportIssueActivity reportIssueActivity);

    public abstract void inject(SectionActivity sectionActivity);

    public abstract void inject(FlipboardLocalTvActivity flipboardLocalTvActivity);

    public abstract void inject(FlipboardActivity flipboardActivity);

    public abstract void inject(AccountLoginActivity accountLoginActivity);

    public abstract void inject(RecommendedFollowActivity recommendedFollowActivity);

    public abstract void inject(ComposeBridgeActivity composeBridgeActivity);

    /**
     * Hilt's FragmentComponentManager calls this to create fragment components, and it only
     * forwards to getFragmentBuilder.
     */
    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
        return getFragmentBuilder();
    }

    /**
     * Hilt's default view model factories call this for the activity, and it only forwards to
     * getFragmentInjectorKeys.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        return getFragmentInjectorKeys();
    }
}
