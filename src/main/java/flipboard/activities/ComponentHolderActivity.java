/*
 * Ties dependency injection to the activity lifecycle. The constructor registers a
 * context-available listener that calls inject(); AndroidX dispatches those listeners during
 * onCreate, so injection is done before subclass code that follows super.onCreate. inject() takes
 * the component from a lazily created ActivityComponentManager, casts it to BaseActivityInjector
 * and passes this activity in. After super.onCreate, and only when the application is a
 * Hilt GeneratedComponentManager, the manager's saved-state holder is kept and initialized with the view-model creation
 * extras; onDestroy releases it. get() and the default view-model factory both go through the same
 * manager.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;
import app.util.functional.ComponentHelper;
import app.util.functional.ComponentProvider;

abstract class ComponentHolderActivity extends AppCompatActivity implements ComponentProvider, GeneratedComponentManager<Object> {
    private SavedStateHandleHolder componentHelper;
    /**
     * Built once by getComponentManager; volatile so a thread that reads it as non-null under the
     * double-checked lock also sees the fully built manager.
     */
    private volatile ActivityComponentManager componentManager;
    private final Object componentLock = new Object();
    /**
     * Set on the first inject() call so later calls do nothing.
     */
    private boolean _isInjected = false;

    ComponentHolderActivity() {
        registerInjector();
    }

    private void registerInjector() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                inject();
            }
        });
    }

    private void injectOnCreate() {
        if (getApplication() instanceof GeneratedComponentManager) {
            SavedStateHandleHolder componentHelper = getComponentManager().getSavedStateHandleHolder();
            this.componentHelper = componentHelper;
            // A holder without extras yet is still kept in the field, so onDestroy clears it
            // either way.
            if (componentHelper.isInvalid()) {
                componentHelper.setExtras(getDefaultViewModelCreationExtras());
            }
        }
    }

    public final ActivityComponentManager getComponentManager() {
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                // Checked again under the lock because a thread that waited here may find another
                // thread already built the manager.
                if (this.componentManager == null) {
                    this.componentManager = createComponentManager();
                }
            }
        }
        return this.componentManager;
    }

    protected ActivityComponentManager createComponentManager() {
        return new ActivityComponentManager(this);
    }

    protected void inject() {
        if (!_isInjected) {
            _isInjected = true;
            // The component returned by get() must implement BaseActivityInjector, or this cast
            // throws ClassCastException.
            BaseActivityInjector injector = (BaseActivityInjector) get();
            FlipboardActivity activity = (FlipboardActivity) ComponentHelper.unsafeCast(this);

            injector.inject(activity);
        }
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Any view model made through the default factory goes through
        // DefaultViewModelFactories.getActivityFactory, given this activity and the superclass
        // factory.
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        injectOnCreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the application is not a GeneratedComponentManager, since injectOnCreate then never
        // assigns it.
        if (componentHelper != null) {
            componentHelper.clear();
        }
    }

    @Override
    public final Object get() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public final Object generatedComponent() {
        return get();
    }
}
