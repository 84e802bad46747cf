/*
 * Single method through which a component fills a MagazineSubscriptionFragment;
 * HiltPreferenceFragment.inject calls it.
 */
package app.settings;

public interface FragmentInjector {
  void inject(MagazineSubscriptionFragment fragment);
}
