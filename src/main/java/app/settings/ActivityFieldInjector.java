/*
 * Assigns the given MagazineRepository directly to the fragment's magazineRepository field; that
 * field must be reachable from this package.
 */
package app.settings;

import app.magazine.MagazineRepository;

public final class ActivityFieldInjector {
  public static void injectField(PushNotificationsFragment instance,
      MagazineRepository magazineRepository) {
    instance.magazineRepository = magazineRepository;
  }
}
