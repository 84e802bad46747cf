/*
 * Writes each section's current position into the pos column of its row in the sections table,
 * matched by numeric id.
 */
package flipboard.service;

import android.content.ContentValues;

import java.util.List;

class SavePositionsTask
extends DatabaseHandler {
    final SavePositionsRunnable runnable;

    SavePositionsTask(SavePositionsRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void execute() {
        // One array is reused for the id argument of every update; a log line is written only when
        // exactly one row changed.
        String[] stringParams = new String[1];
        for (Section section : (List<Section>) this.runnable.sections) {
            stringParams[0] = String.valueOf(section.getNumericId());
            ContentValues values = new ContentValues();
            values.put("pos", Integer.valueOf(section.getPosition()));
            if (this.updateRows(values, "id = ?", stringParams)) {
                UserSession.log.info("set db section pos: %s: %d ", section.getTitle(), section.getPosition());
            }
        }
    }
}
