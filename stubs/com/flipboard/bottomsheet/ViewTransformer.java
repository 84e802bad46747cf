/*
 * A stand-in for the bottom-sheet library's view transformer (the library can't be had here):
 * told how far the sheet is shown, it may change the sheet or the content behind it.
 */
package com.flipboard.bottomsheet;

import android.view.View;

public interface ViewTransformer {
    /**
     * @param translation how far the sheet is pulled up (0 = hidden)
     * @param maxTranslation translation of the fully shown sheet
     * @param peekedTranslation translation of the peeking sheet
     * @param parent the layout holding the sheet
     * @param view the view to transform
     */
    void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);

    /** How dark the dimming over the content is at [translation] (0 to 1). */
    float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}
