/*
 * The per-fragment component: injects the fragments and gives them the app's view model factory.
 */
package app.di;

import app.feedback.FeedbackFragment;
import app.settings.SettingsFragment;
import app.settings.ActivityInjector;
import app.settings.FragmentInjector;
import app.settings.MagazineSubscriptionFragment;
import app.settings.PushNotificationsFragment;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import flipboard.gui.MagazineInfoDialog;
import flipboard.gui.MagazineInfoDialog__GeneratedInjector;

/**
 * One object serves as the fragment component, as the view model factory entry point, and as the
 * listed injector interfaces. Its members are abstract, so the subclass supplies the bindings.
 */
public abstract class AppFragmentComponent implements FragmentComponent, dagger.hilt.internal.GeneratedComponent,
        DefaultViewModelFactories.FragmentEntryPoint,
        MagazineInfoDialog__GeneratedInjector, FragmentInjector, ActivityInjector {

    /**
     * The factory source returned by getHiltInternalFactoryFactory when a fragment asks for its
     * default view model factory.
     */
    public abstract DefaultViewModelFactories.InternalFactoryFactory getFragmentInjectorKeys();

    public abstract void inject(MagazineInfoDialog magazineInfoDialog);

    /**
     * This fragment type is named with its full package because it is not imported.
     */
    public abstract void inject(meldetor.MeldeTorInstanceSelectorFragment meldeTorInstanceSelectorFragment);

    public abstract void inject(MagazineSubscriptionFragment fragment);

    public abstract void inject(SettingsFragment fragment);

    public abstract void inject(FeedbackFragment fragment);

    public abstract void inject(PushNotificationsFragment fragment);

    /**
     * Hilt's default view model factories call this for a fragment, and it only forwards to
     * getFragmentInjectorKeys.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        return getFragmentInjectorKeys();
    }
}
