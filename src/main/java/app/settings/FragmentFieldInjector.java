/*
 * Writes the supplied MagazineRepository straight into the fragment's magazineRepository field,
 * which must be visible from this package.
 */
package app.settings;

import app.magazine.MagazineRepository;

public final class FragmentFieldInjector {
  public static void injectField(MagazineSubscriptionFragment instance,
      MagazineRepository magazineRepository) {
    instance.magazineRepository = magazineRepository;
  }
}
