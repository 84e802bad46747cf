/*
 * Sets the injected RequestLogger of a ReportIssueActivity (the activity component calls it).
 */
package flipboard.jira;

import flipboard.io.RequestLogger;

public final class ReportIssueActivityInjector {
    private ReportIssueActivityInjector() {
    }

    public static void injectRequestLogger(ReportIssueActivity instance, RequestLogger requestLogger) {
        instance.requestLogger = requestLogger;
    }
}
