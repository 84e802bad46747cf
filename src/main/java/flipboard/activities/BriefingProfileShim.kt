package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import flipboard.core.R

/**
 * Opens the connected accounts screen for page type 1, otherwise the profile screen, then finishes.
 */
final class BriefingProfileShim : Activity() {
    companion object {}

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        startActivity(if (getIntent().getIntExtra("page_type", 0) == 1) {
            GenericFragmentActivity.createIntent(this, this.getResources().getString(R.string.connected_accounts), 2, "briefing")
        } else {
            Intent(this, ProfileActivity::class.java)
        })
        finish()
    }

}
