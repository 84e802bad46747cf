// A stand-in for the IAB Open Measurement SDK's AdEvents (the SDK is not available here): the loaded and impression events of a session; the stand-in only checks their order.
package omid.adsession;

import omid.adsession.media.VastProperties;

public final class AdEvents {
    private final AdSession adSession;
    private boolean loaded;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new AdEvents(adSession);
    }

    public void loaded() {
        loaded = true;
    }

    public void loaded(VastProperties vastProperties) {
        loaded = true;
    }

    public void impressionOccurred() {
        if (adSession.isFinished()) {
            throw new IllegalStateException("AdSession is finished");
        }
    }

    public boolean isLoaded() {
        return loaded;
    }
}
