/*
 * Dialog base that supplies a dependency-injection component. It wraps its context on first
 * attach, creates a component manager lazily, and injects itself once. Views it inflates get the
 * wrapped context, and its default view-model factory is wrapped too.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import app.util.functional.Preconditions;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;
import ui.dialog.ComposeModalDialog;

public abstract class HiltFragment extends ComposeModalDialog implements GeneratedComponentManager<Object> {
    private ContextWrapper componentContext;
    private boolean injected;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initContext();
        injectIfNeeded();
    }

    /**
     * Rejects reattachment to a different activity, because the wrapped context is built only once
     * and would still point at the first activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Preconditions.checkState(
                componentContext == null
                        || FragmentComponentManager.findActivity(componentContext) == activity,
                "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");

        initContext();
        injectIfNeeded();
    }

    @Override
    public Context getContext() {
        // Before any attach, this returns null. After initContext has set injected, the stored
        // wrapped context is returned even if the base context has since gone.
        if (super.getContext() == null && !injected) {
            return null;
        }
        initContext();
        return componentContext;
    }

    /**
     * Runs once per instance. injected records whether the base context turns the getContext fix off.
     */
    private void initContext() {
        if (componentContext == null) {
            componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            injected = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // Cloning the inflater into a wrapped context lets inflated views resolve the component
        // too.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    private volatile FragmentComponentManager componentManager;
    private final Object componentLock = new Object();
    private boolean injectedOnce = false;

    /**
     * Returns the component manager for this fragment, creating it on first use.
     */
    public final FragmentComponentManager getComponentManager() {
        // Double-checked locking on a volatile field ensures createComponentManager runs at most
        // once, even across threads.
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    protected FragmentComponentManager createComponentManager() {
        return new FragmentComponentManager(this);
    }

    protected void injectIfNeeded() {
        // Both onAttach overloads can run for a single attach, so injectedOnce makes injection
        // happen only once. The casts require this instance to be a MagazineInfoDialog.
        if (!injectedOnce) {
            injectedOnce = true;
            ((MagazineInfoDialog__GeneratedInjector) generatedComponent()).inject((MagazineInfoDialog) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }
}
