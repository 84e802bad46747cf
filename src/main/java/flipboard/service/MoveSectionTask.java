/*
 * Moves one section within the session's list and syncs the new order, returning whether anything
 * moved.
 */
package flipboard.service;

class MoveSectionTask
implements UserSession.StateChange {
    final MoveSectionRunnable runnable;

    MoveSectionTask(MoveSectionRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public boolean run() {
        // toIndex may equal size and is clamped after the removal. For example, with size 3,
        // moving from 0 to 3 leaves 2 after removal and inserts at 2, the end.
        if (this.runnable.fromIndex < this.runnable.session.sections.size() && this.runnable.toIndex <= this.runnable.session.sections.size()) {
            Section s = this.runnable.session.sections.remove(this.runnable.fromIndex);
            this.runnable.session.sections.add(Math.min(this.runnable.toIndex, this.runnable.session.sections.size()), s);
            this.runnable.session.syncSectionOrder(this.runnable.session.sections, true);
            return true;
        }
        return false;
    }
}
