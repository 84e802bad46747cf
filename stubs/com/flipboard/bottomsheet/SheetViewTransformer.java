/*
 * A stand-in for the bottom-sheet library's base view transformer: subclasses only transform the
 * view; the dimming grows with the shown part of the sheet up to its peek height, to 70%.
 */
package com.flipboard.bottomsheet;

import android.view.View;

public abstract class SheetViewTransformer implements ViewTransformer {
    public static final float MAX_DIM_ALPHA = 0.7f;

    @Override
    public float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view) {
        float progress = peekedTranslation > 0 ? Math.min(translation / peekedTranslation, 1f) : (maxTranslation > 0 ? translation / maxTranslation : 0f);
        return MAX_DIM_ALPHA * progress;
    }
}
