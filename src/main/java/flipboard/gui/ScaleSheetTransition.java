/*
 * Animates a bottom sheet as it is dragged on phones, shrinking it toward 90% and dimming what
 * lies behind it. Tablets are left untouched.
 */
package flipboard.gui;

import android.graphics.Color;
import android.view.View;

import com.flipboard.bottomsheet.BottomSheetLayout;

import app.util.AgentInfoHolder;
import app.util2.AndroidUtils;
import flipboard.core.R;
import flipboard.service.FlipboardManager;
import com.flipboard.bottomsheet.SheetViewTransformer;

public class ScaleSheetTransition extends SheetViewTransformer {

    @Override
    public void transformView(float offset, float minOffset, float maxOffset, BottomSheetLayout bottomSheetLayout, View sheet) {
        if (!FlipboardManager.getFlipboardManager() . isTablet()) {
            // value is the drag progress, clamped to 1, and scale runs linearly from 1 down to
            // 0.9. For example, half of maxOffset gives 0.95.
            float value = Math.min(offset / maxOffset, 1.0F);
            float scale = 1.0F - value + 0.9F * value;
            sheet.setScaleX(scale);
            sheet.setScaleY(scale);
            if (offset != 0.0f && offset != bottomSheetLayout.getHeight()) {
                bottomSheetLayout.setBackgroundColor(AndroidUtils.getColorById(sheet.getContext(), R.color.gray_dark));
                AgentInfoHolder.setLayerType(sheet, View.LAYER_TYPE_HARDWARE);
            } else {
                bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT);
                AgentInfoHolder.setLayerType(sheet, View.LAYER_TYPE_NONE);
            }
            float borderOffset = value * 20.0F * (sheet.getContext().getResources().getDisplayMetrics().density);
            // Scaling pivots on the center by default, which moves the top edge down by half the
            // height that was lost. This term lifts the edge back, and borderOffset then lowers it
            // by up to 20 dp.
            float scaleOffset = -(1.0f - scale) * sheet.getHeight() / 2.0f;
            float yTranslation = borderOffset + scaleOffset;
            sheet.setTranslationY(yTranslation);
        }
    }

}
