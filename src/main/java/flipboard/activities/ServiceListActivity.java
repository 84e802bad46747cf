/*
 * Shows an AccountMenuFragment inside the activity's fragment container, configured from four
 * string extras of the launching intent: account id, page key, title and section list item.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import flipboard.core.R;

import app.sections.AccountMenuFragment;

public class ServiceListActivity extends FlipboardActivity {
    @Override
    public String getScreenName() {
        return "service_list";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_list);
        View container = findViewById(R.id.fragment_container);
        Intent intent = getIntent();
        // Built on every create, though it is only added on first creation. Missing extras are
        // passed on as null arguments.
        AccountMenuFragment fragment = AccountMenuFragment.newInstance(intent.getStringExtra("key_account_id"),
                intent.getStringExtra("key_pagekey"),
                intent.getStringExtra("key_title"),
                intent.getStringExtra("key_section_list_item"));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), fragment, "SERVICE_LIST")
                    .commit();
        }
    }
}
