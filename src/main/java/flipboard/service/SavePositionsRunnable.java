/*
 * When run, writes the held sections' positions to the sections table through a SavePositionsTask
 * on the session's app.
 */
package flipboard.service;

import java.util.List;

class SavePositionsRunnable
implements Runnable {
    final UserSession session;
    final List sections;

    SavePositionsRunnable(UserSession session, List sections) {
        this.session = session;
        this.sections = sections;
    }

    @Override
    public void run() {
        this.session.app.queryTableInternal("sections", true, new SavePositionsTask(this));
    }
}
