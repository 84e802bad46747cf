/*
 * Holds a session and two section positions and, when run, hands the session a move change built
 * from them to apply.
 */
package flipboard.service;

class MoveSectionRunnable
implements Runnable {
    final UserSession session;
    final int fromIndex;
    final int toIndex;

    MoveSectionRunnable(UserSession session, int fromIndex, int toIndex) {
        this.session = session;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }

    @Override
    public void run() {
        this.session.applyChange(new MoveSectionTask(this));
    }
}
