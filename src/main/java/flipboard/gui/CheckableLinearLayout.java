/*
 * A LinearLayout that acts as Checkable by forwarding isChecked, setChecked and toggle to its
 * descendant with id checkbox, found once inflation finishes, so the calls need onFinishInflate to
 * have run.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import flipboard.core.R;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
    private Checkable checkable;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checkable.isChecked();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The view found here must implement Checkable, or this cast throws.
        checkable = (Checkable) findViewById(R.id.checkbox);
    }

    @Override
    public void setChecked(boolean checked) {
        checkable.setChecked(checked);
    }

    @Override
    public void toggle() {
        checkable.toggle();
    }
}
