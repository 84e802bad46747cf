/*
 * Sets the injected RequestLogger of the feedback fragment (the fragment component calls it).
 */
package app.feedback;

import flipboard.io.RequestLogger;

public final class FeedbackFragmentInjector {
    private FeedbackFragmentInjector() {
    }

    public static void injectRequestLogger(FeedbackFragment instance, RequestLogger requestLogger) {
        instance.requestLogger = requestLogger;
    }
}
