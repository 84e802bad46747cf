/*
 * Shows the profile screen: a white toolbar titled Profile with a divider, above a container that
 * holds a ContentGuideFragment built from the launching intent's extras.
 */
package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import flipboard.core.R;
import flipboard.gui.actionbar.FLToolbar;

public class ProfileActivity extends FlipboardActivity {
    @Override
    public String getScreenName() {
        return "profile";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBottomSheetEnabled(true);
        setContentView(R.layout.fragment_container_with_toolbar);
        FLToolbar toolbar = findViewById(R.id.toolbar);
        onSupportToolbarChanged(toolbar);
        toolbar.setTitle(R.string.profile);
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setDividerEnabled(true);
        View container = findViewById(R.id.fragment_container);
        // Adds the fragment only on first creation. After recreation the fragment manager restores
        // the PROFILE fragment, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            Fragment fragment = new ContentGuideFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), fragment, "PROFILE")
                    .commit();
        }
    }
}
