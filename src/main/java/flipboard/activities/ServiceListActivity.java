package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import flipboard.core.R;

import servicelist.ServiceListFragment;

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
        ServiceListFragment fragment = ServiceListFragment.newInstance(intent.getStringExtra("key_account_id"),
                intent.getStringExtra("key_pagekey"),
                intent.getStringExtra("key_title"),
                intent.getStringExtra("key_section_list_item"));
        getSupportFragmentManager().q()
                .c(container.getId(), fragment, "SERVICE_LIST")
                .i();
    }
}
