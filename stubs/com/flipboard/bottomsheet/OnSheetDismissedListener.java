/*
 * A stand-in for the bottom-sheet library's dismiss listener: told when a sheet has gone.
 */
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
