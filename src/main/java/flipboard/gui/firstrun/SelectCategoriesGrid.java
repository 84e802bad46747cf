/*
 * Lays out first-run category tiles in a fixed, centered grid whose shape depends on the screen: 6
 * rows by 3 columns when the smallest width is under 600dp, otherwise 3 by 6 in landscape and 5 by
 * 4 in portrait. addTile inflates a tile and binds it through the static bindTile, which can be
 * called again to redraw a tile as checked or unchecked. onMeasure gives every tile one exact
 * size, and onLayout places tiles row by row using that size and the margin read while measuring.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.core.R;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FirstRunSection;
import flipboard.util.ImageLoader;

import app.util2.AndroidUtils;

public class SelectCategoriesGrid extends ViewGroup {
    private int tileMargin;
    private int rows, columns;
    /**
     * Shared by all grids and read by the static bindTile; it stays null until a grid has been
     * constructed, and while null, unselected thumbnails are drawn unfiltered.
     */
    private static ColorMatrixColorFilter colorFilter;
    private boolean compact;

    public SelectCategoriesGrid(Context context, AttributeSet attrs) {
        super(context, attrs);

        //get colorFilter for category thumbnails
        // to desaturate and fade unselected thumbnails
        ColorMatrix desaturate = new ColorMatrix();
        desaturate.setSaturation(0.0f);

        ColorMatrix lighten = new ColorMatrix();
        lighten.setScale(1.0f, 1.0f, 1.0f, 0.4f);

        // Saturation 0 makes the image grey, and the post-concatenated scale keeps RGB but
        // multiplies alpha by 0.4, giving a grey image at 40% opacity.
        desaturate.postConcat(lighten);

        colorFilter = new ColorMatrixColorFilter(desaturate);

        compact = false;
        if (context.getResources().getConfiguration().smallestScreenWidthDp < 600) {
            rows = 6;
            columns = 3;
            compact = true;
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rows = 3;
            columns = 6;
        } else {
            rows = 5;
            columns = 4;
        }

    }

    /**
     * Checked tiles get the checkmark overlay, white title, no filter and a dark gradient;
     * unchecked ones get the theme's primary text color, the grey filter and a white gradient.
     * Without selectedImageName no thumbnail loads.
     */
    public static void bindTile(Context context, View tile, FLStaticTextView title, final FirstRunSection category, boolean checked) {
        ImageView overlay = tile.findViewById(R.id.first_run_tile_overlay);
        if (checked) {
            overlay.setImageResource(R.drawable.cat_checkmark);
            title.setTextColor(AndroidUtils.getColorById(context, R.color.text_white));
        } else {
            overlay.setImageDrawable(null);
            title.setTextColor(AndroidUtils.resolveThemeColor(context, R.attr.textPrimary));
        }
        ImageView thumb = tile.findViewById(R.id.first_run_tile_image);

        // Hyphens become underscores and the last four characters are dropped: "music-rock.png"
        // becomes "music_rock.png", then "music_rock". The swap keeps the length, so cutting at
        // the original length still works; names need at least four characters.
        String thumbName = category.selectedImageName;
        String imageURL = null;
        if (thumbName != null) {
            thumbName = thumbName.replaceAll("-", "_");
            thumbName = thumbName.substring(0, (category.selectedImageName.length() - 4));
        } else {
            thumbName = null;
        }

        if (thumbName != null) {
            View gradient = tile.findViewById(R.id.tile_gradient);
            if (checked) {
                thumb.setColorFilter(null);
                gradient.setBackgroundResource(R.drawable.gradient_top_half);
            } else {
                thumb.setColorFilter(colorFilter);
                gradient.setBackgroundResource(R.drawable.gradient_top_half_white);
            }
            imageURL = "https://cdn.flipboard.com/android_assets/" + thumbName + ".webp";
            ImageLoader.with(context).placeholder(R.color.gray_medium).loadUrl(imageURL).into(thumb);
        }
    }

    public void addTile(FirstRunSection tileData, boolean checked, OnClickListener listener) {
        Context context = getContext();
        View tile = View.inflate(getContext(), R.layout.first_run_category_tile, null);
        tile.setTag(tileData);
        tile.setOnClickListener(listener);

        // Writes into the passed section object, and only when no selected image name is set yet.
        if (tileData.selectedImageName == null && tileData.maskImageName != null) {
            // Set first run category selected image
            tileData.selectedImageName = tileData.maskImageName.replace("mask", "active");
        }
        FLStaticTextView title = tile.findViewById(R.id.first_run_tile_title);
        title.setText(tileData.title);
        addView(tile);
        if (compact) {
            ImageView overlay = tile.findViewById(R.id.first_run_tile_overlay);
            overlay.setVisibility(GONE);
        }
        bindTile(context, tile, title, tileData, checked);

    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        // Every tile is assumed to have child 0's measured size, so the grid needs at least one
        // tile when laid out; leftover space is split evenly on both sides to center the grid.
        int xPadding = (r - l - (columns * getChildAt(0).getMeasuredWidth()) - ((columns - 1) * tileMargin)) / 2;
        int yPadding = (b - t - (rows * getChildAt(0).getMeasuredHeight()) - (rows - 1) * tileMargin) / 2;

        for (int i = 0; i < childCount; i++) {
            int col = i % columns;
            int row = i / columns;

            // Example: width 1000, margin 10 and 3 columns give 326-wide tiles, leaving
            // 1000-978-20 = 2, so xPadding is 1 and column 2 starts at 2*(326+10)+1 = 673.
            int left = col * (getChildAt(i).getMeasuredWidth() + tileMargin) + xPadding;
            int top = row * (getChildAt(i).getMeasuredHeight() + tileMargin) + yPadding;
            int right = getChildAt(i).getMeasuredWidth() + left;
            int bottom = getChildAt(i).getMeasuredHeight() + top;

            getChildAt(i).layout(left, top, right, bottom);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        tileMargin = getResources().getDimensionPixelSize(R.dimen.category_chooser_tile_margin);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childCount = getChildCount();

        // Space left after the gaps is divided evenly; integer division drops the remainder, which
        // onLayout turns into centering padding. Every child gets EXACTLY this size.
        int w = (width - tileMargin * (columns - 1)) / columns;
        int h = (height - tileMargin * (rows - 1)) / rows;

        w = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        h = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

        for (int i = 0; i < childCount; i++) {
            getChildAt(i).measure(w, h);
        }
    }
}
