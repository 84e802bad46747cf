/*
 * Preference fragment base that injects a PushNotificationsFragment through ActivityInjector. The
 * component manager is created on the first get() call; each onAttach wraps the base context first
 * and then injects, and the injected flag makes every later attach skip injection.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import app.fragment.ContextFixFlag;

import app.util.functional.ComponentHelper;
import app.util.functional.ComponentProvider;
import app.util.functional.Preconditions;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;

public abstract class HiltPreferenceFragmentAlt extends androidx.preference.PreferenceFragmentCompat implements ComponentProvider {
  /**
   * Volatile is required for the double-checked lock below: readers must never see a half-built
   * manager.
   */
  private volatile FragmentComponentManager componentManager;
  private final Object componentManagerLock = new Object();

  private ContextWrapper contextWrapper;
  private boolean disableGetContextFix;

  private boolean injected = false;

  private void ensureContextWrapper() {
    // Only the first call builds the wrapper and reads the flag, so later calls keep both values.
    if (contextWrapper == null) {
      contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      disableGetContextFix = ContextFixFlag.isContextFixDisabled(super.getContext());
    }
  }

  public final FragmentComponentManager componentManager() {
    // Double-checked locking
    if (componentManager == null) {
      synchronized (componentManagerLock) {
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

  protected void inject() {
    // The flag is set before injecting, so a second attach call in the same lifecycle does
    // nothing.
    if (!injected) {
      injected = true;
      ((ActivityInjector) get()).inject((PushNotificationsFragment) ComponentHelper.unsafeCast(this));
    }
  }

  @Override
  public Context getContext() {
    // Returns null only while the base context is missing and the flag is false; a true flag keeps
    // handing out the cached wrapper.
    if (super.getContext() == null && !disableGetContextFix) {
      return null;
    }
    ensureContextWrapper();
    return contextWrapper;
  }

  @Override
  public androidx.lifecycle.ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    androidx.lifecycle.ViewModelProvider.Factory defaultViewModelProviderFactory =
        super.getDefaultViewModelProviderFactory();
    // The superclass factory is passed in so DefaultViewModelFactories can build on it rather than
    // replace it.
    return DefaultViewModelFactories.getFragmentFactory(this, defaultViewModelProviderFactory);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    ensureContextWrapper();
    inject();
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater layoutInflater = super.onGetLayoutInflater(savedInstanceState);
    // Cloning with the context from createContextWrapper gives inflated views that context.
    return layoutInflater.cloneInContext(FragmentComponentManager.createContextWrapper(layoutInflater, this));
  }

  @Override
  public final Object get() {
    return componentManager().generatedComponent();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Rejects a re-attach to a different activity than the one behind the cached wrapper.
    Preconditions.checkState(
        contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");

    ensureContextWrapper();
    inject();
  }
}
