/*
 * Base preference fragment that lazily builds a FragmentComponentManager, wraps its Context and
 * injects itself once on attach. Each onAttach builds the wrapper before calling inject, and
 * getContext, the layout inflater and the ViewModel factory all go through FragmentComponentManager
 * or DefaultViewModelFactories with this fragment.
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

public abstract class HiltPreferenceFragment extends androidx.preference.PreferenceFragmentCompat implements ComponentProvider {
  /**
   * Volatile so a thread that reads it non-null also sees a fully built manager, which the
   * double-checked lock relies on.
   */
  private volatile FragmentComponentManager componentManager;
  private final Object componentManagerLock = new Object();

  private ContextWrapper contextWrapper;
  private boolean disableGetContextFix;

  private boolean injected = false;

  private void ensureContextWrapper() {
    // Wrapper and flag are set together once; until then the flag stays false.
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
    // Keeps injection to one run even when several attach calls reach this method.
    if (!injected) {
      injected = true;
      ((FragmentInjector) get()).inject((MagazineSubscriptionFragment) ComponentHelper.unsafeCast(this));
    }
  }

  @Override
  public Context getContext() {
    // Before the first wrapper is built the flag is false, so a fragment without a base context
    // gets null; once the flag is true, the cached wrapper is returned even without a base
    // context.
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
    // Views inflated through this fragment receive the context from createContextWrapper instead
    // of the plain one.
    return layoutInflater.cloneInContext(FragmentComponentManager.createContextWrapper(layoutInflater, this));
  }

  @Override
  public final Object get() {
    return componentManager().generatedComponent();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Fails when a cached wrapper belongs to a different activity, meaning this instance was
    // attached to a new host.
    Preconditions.checkState(
        contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");

    ensureContextWrapper();
    inject();
  }
}
