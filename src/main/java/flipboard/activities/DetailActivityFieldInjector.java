/*
 * Static setter that stores the given AdsRepository directly in the DetailActivity's adsRepository
 * field.
 */
package flipboard.activities;

import app.ads3.AdsRepository;

public final class DetailActivityFieldInjector {
    public static void setDetailSession(DetailActivity instance, AdsRepository detailSession) {
        instance.adsRepository = detailSession;
    }
}
