/*
 * Single method through which a component fills a PushNotificationsFragment;
 * HiltPreferenceFragmentAlt.inject calls it.
 */
package app.settings;

public interface ActivityInjector {
  void inject(PushNotificationsFragment fragment);
}
