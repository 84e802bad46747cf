/*
 * A text view for a person's name that shows a verified badge after the name when the account is
 * verified (any non-empty verified type).
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.core.R;

public class UsernameTextView extends FLTextView {
    private String verifiedType;

    public UsernameTextView(Context context) {
        super(context);
    }

    public UsernameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UsernameTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public String getVerifiedType() {
        return verifiedType;
    }

    public void setVerifiedType(String verifiedType) {
        this.verifiedType = verifiedType;
        boolean verified = verifiedType != null && !verifiedType.isEmpty();
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verified ? R.drawable.ic_verified_checkmark : 0, 0);
        setCompoundDrawablePadding(verified ? Math.round(4 * getResources().getDisplayMetrics().density) : 0);
    }
}
