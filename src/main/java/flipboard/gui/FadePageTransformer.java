/*
 * Makes a ViewPager fade between pages instead of sliding them.
 */
package flipboard.gui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class FadePageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {

        // Keeps the page in place and fades it by its distance from the center.
        page.setTranslationX(page.getWidth() * -position);

        // Alpha falls linearly with distance from the center, so position 0.25 gives 0.75. Pages a
        // full width or more away are hidden.
        if (position <= -1.0F || position >= 1.0F)
            page.setAlpha(0.0F);
        else if (position == 0.0F) {
            page.setAlpha(1.0F);
        } else {
            page.setAlpha(1.0F - Math.abs(position));
        }
    }

}
