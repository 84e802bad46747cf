/*
 * Gives item selection listeners an empty onNothingSelected, so subclasses only implement
 * onItemSelected.
 */
package flipboard.gui;

import android.widget.AdapterView;

public abstract class NoOpItemSelectedListener implements AdapterView.OnItemSelectedListener {
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
