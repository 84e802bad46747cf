// A stand-in for the IAB Open Measurement SDK's AdSession (the SDK is not available here): one measured ad. The stand-in keeps the session's state (ad view, started, finished) and measures nothing.
package omid.adsession;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Here finish() clears the registered view and marks the session finished. registerAdView and
 * start do nothing once it is finished.
 */
public final class AdSession {
    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private final String adSessionId = UUID.randomUUID().toString();
    private WeakReference<View> adView = new WeakReference<>(null);
    private boolean started;
    private boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!omid.OmidSdk.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        return new AdSession(configuration, context);
    }

    public void registerAdView(View view) {
        if (!finished) {
            adView = new WeakReference<>(view);
        }
    }

    public void start() {
        if (!finished) {
            started = true;
        }
    }

    public void finish() {
        finished = true;
        adView.clear();
    }

    /**
     * This stub's body is empty. The OM SDK's AdSession removes every obstruction that was
     * registered with addFriendlyObstruction.
     */
    public void removeAllFriendlyObstructions() {
    }

    public String getAdSessionId() {
        return adSessionId;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    public AdSessionConfiguration getConfiguration() {
        return configuration;
    }

    public AdSessionContext getContext() {
        return context;
    }
}
