/*
 * Hosts one of several fragments, chosen by an integer type passed as an intent extra.
 * createIntent and createIntentWithToolbar put the type, title, nav-from and toolbar style into
 * the intent. onCreate reads them back, builds the matching fragment, picks a layout with or
 * without a toolbar, and places the fragment in fragment_container. The same type decides the
 * screen name reported by getScreenName and the close animation in finish.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.mastodon.MastodonConnectFragment;

import app.sections.SocialNetworksFragment;

import meldetor.MeldeTorInstanceSelectorFragment;

import flipboard.core.R;
import flipboard.gui.PinFragment;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.EmptyMagazineFragment;
import flipboard.gui.section.MagazineSectionFragment;
import flipboard.gui.section.UserSuggestionsFragment;

import java.util.List;

import kotlin.collections.CollectionsKt;

import requestlog.RequestLogFragment;

import discover.DiscoverGenericFragment;

/**
 * An activity which shows a provided fragment
 */
public class GenericFragmentActivity extends FlipboardActivity {

    /**
     * Extra that holds the fragment type; onCreate also uses this string as the fragment tag.
     */
    public static final String EXTRA_GENERIC_FRAGMENT_TYPE = "generic_fragment_type";

    public static final String EXTRA_TITLE_KEY = "fragment_title";

    /**
     * Type codes are matched in onCreate and getScreenName. Any other value, including the default
     * 0, shows no fragment and is named unnamed_generic.
     */
    public static final int EMPTY_MAGAZINE_FRAGMENT = 12;

    public static final String EXTRA_SECTION_ID_KEY = "extra_section_id";

    public static final String EXTRA_USER_ID_KEY = "extra_user_id";

    public static final String EXTRA_NAV_FROM_KEY = "extra_nav_from";

    public static final String EXTRA_URL_KEY = "extra_url";

    public static final String EXTRA_SERVICE_ID_KEY = "extra_service_id";

    /**
     * A style of 0 chooses the standard toolbar layout; any other value chooses the layout with
     * the default toolbar background.
     */
    public static final String EXTRA_TOOLBAR_STYLE = "extra_toolbar_style";

    public static final int SUGGESTED_USERS_FRAGMENT = 5;

    public static final int ACCOUNTS_FRAGMENT = 2;

    public static final int REQUEST_LOG_FRAGMENT = 3;

    public static final int LICENSES_FRAGMENT = 15;

    public static final int MAGAZINE_FRAGMENT = 10;

    public static final int GENERIC_WEB_VIEW_FRAGMENT = 27;

    public static final int PIN_VALIDATION_FRAGMENT = 18;

    public static final int MAGAZINE_CONTRIBUTORS_FRAGMENT = 16;

    public static final int DISCOVER_GENERIC_FRAGMENT = 26;

    public static final int MASTODON_CONNECT_FRAGMENT = 28;

    public static final int ACTIVITY_PUB_INSTANCE_SELECTOR_FRAGMENT = 29;

    /**
     * Types shown in a bare container with no toolbar, so no title is set for them.
     */
    private static final List<Integer> fragmentTypesWithoutToolbar =
            CollectionsKt.listOf(new Integer[]{MAGAZINE_CONTRIBUTORS_FRAGMENT, DISCOVER_GENERIC_FRAGMENT});

    /**
     * Read from the intent in onCreate, and left at 0 when the activity finishes early for lack of
     * extras.
     */
    private int fragmentType;

    private Fragment fragment;

    /**
     * Always uses toolbar style 0. For example, createIntent(context, title, LICENSES_FRAGMENT,
     * navFrom) opens LicensesFragment under the standard toolbar, with the screen name licenses.
     */
    public static Intent createIntent(Context context, String title, int fragmentName, String navFrom) {
        return createIntentWithToolbar(context, title, fragmentName, navFrom, 0);
    }

    public static Intent createIntentWithToolbar(Context context, String title, int fragmentName, String navFrom, int toolbarStyle) {
        Intent intent = new Intent(context, GenericFragmentActivity.class);
        intent.putExtra(EXTRA_TITLE_KEY, title);
        intent.putExtra(EXTRA_GENERIC_FRAGMENT_TYPE, fragmentName);
        intent.putExtra(EXTRA_NAV_FROM_KEY, navFrom);
        intent.putExtra(EXTRA_TOOLBAR_STYLE, toolbarStyle);
        return intent;
    }

    @Override
    public String getScreenName() {
        // Maps the type to a fixed screen name; types without a case, such as 0, report
        // unnamed_generic.
        switch (fragmentType) {
            case MAGAZINE_FRAGMENT:
                return "magazine_grid";
            case REQUEST_LOG_FRAGMENT:
                return "request_log";
            case SUGGESTED_USERS_FRAGMENT:
                return "suggested_users";
            case ACCOUNTS_FRAGMENT:
                return "accounts";
            case EMPTY_MAGAZINE_FRAGMENT:
                return "magazine_empty";
            case LICENSES_FRAGMENT:
                return "licenses";
            case PIN_VALIDATION_FRAGMENT:
                return "pin_validator";
            case MAGAZINE_CONTRIBUTORS_FRAGMENT:
                return "magazine_contributors";
            case DISCOVER_GENERIC_FRAGMENT:
                return "discover_generic";
            case GENERIC_WEB_VIEW_FRAGMENT:
                return "generic_webview";
            case MASTODON_CONNECT_FRAGMENT:
                return "mastodon_connect";
            case ACTIVITY_PUB_INSTANCE_SELECTOR_FRAGMENT:
                return "activity_pub_instance_selector";
            default:
                return "unnamed_generic";
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Discover screens leave by sliding down. overridePendingTransition has to come right
        // after finish to affect that transition.
        if (fragmentType == DISCOVER_GENERIC_FRAGMENT) {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle args = getIntent().getExtras();
        // The return comes before super.onCreate, so none of the setup below runs.
        if (args == null) {
            // if there aren't any valid arguments, not much we can do
            finish();
            return;
        }

        super.onCreate(savedInstanceState);

        // A missing type reads as 0, which matches no case and leaves fragment null.
        fragmentType = args.getInt(EXTRA_GENERIC_FRAGMENT_TYPE, 0);
        String navFrom = args.getString(EXTRA_NAV_FROM_KEY);
        switch (fragmentType) {
            case MAGAZINE_FRAGMENT:
                fragment = MagazineSectionFragment.newInstance(args.getString(EXTRA_SECTION_ID_KEY), navFrom);
                break;
            case REQUEST_LOG_FRAGMENT:
                fragment = new RequestLogFragment();
                break;
            case ACCOUNTS_FRAGMENT:
                fragment = SocialNetworksFragment.newInstance(false);
                break;
            case SUGGESTED_USERS_FRAGMENT:
                fragment = UserSuggestionsFragment.newInstance(args.getString(EXTRA_USER_ID_KEY), navFrom);
                // Suggested users and discover both turn touchEnabled off, as the first-launch
                // picker does.
                touchEnabled = false;
                break;
            case EMPTY_MAGAZINE_FRAGMENT:
                fragment = new EmptyMagazineFragment();
                break;
            case LICENSES_FRAGMENT:
                fragment = LicensesFragment.newInstance();
                break;
            case PIN_VALIDATION_FRAGMENT:
                fragment = PinFragment.newInstance();
                break;
            case MAGAZINE_CONTRIBUTORS_FRAGMENT:
                fragment = MagazineContributorsFragment.newInstance(args.getString(EXTRA_SECTION_ID_KEY));
                break;
            case DISCOVER_GENERIC_FRAGMENT:
                fragment = new DiscoverGenericFragment();
                touchEnabled = false;
                break;
            case GENERIC_WEB_VIEW_FRAGMENT: {
                String url = args.getString(EXTRA_URL_KEY);
                fragment = GenericWebFragment.newInstance(url, navFrom);
                break;
            }
            case MASTODON_CONNECT_FRAGMENT: {
                fragment = new MastodonConnectFragment();
                break;
            }
            case ACTIVITY_PUB_INSTANCE_SELECTOR_FRAGMENT:
                // getString returns null when the caller set no service id, and that null is what
                // reaches the selector.
                String serviceId = args.getString(EXTRA_SERVICE_ID_KEY);
                fragment = MeldeTorInstanceSelectorFragment.newInstance(serviceId);
                break;
            default:
                // unknown type, no fragment to show
                break;
        }

        String title = args.getString(EXTRA_TITLE_KEY);
        FLToolbar toolbar = null;

        // Contributors and discover get a bare container. Every other type gets a toolbar layout
        // chosen by EXTRA_TOOLBAR_STYLE, which is registered through onSupportToolbarChanged.
        if (fragmentTypesWithoutToolbar.contains(fragmentType)) {
            setContentView(R.layout.fragment_container);
        } else {
            int toolbarStyle = args.getInt(EXTRA_TOOLBAR_STYLE, 0);
            if (toolbarStyle == 0) {
                setContentView(R.layout.fragment_container_with_toolbar);
            } else {
                setContentView(R.layout.fragment_container_with_toolbar_background_default);
            }

            toolbar = findViewById(R.id.toolbar);
            onSupportToolbarChanged(toolbar);

            if (fragmentType == EMPTY_MAGAZINE_FRAGMENT) {
                // the empty magazine screen shows a divider under the toolbar
                toolbar.setDividerEnabled(true);
            }
        }

        // The title is applied only when a toolbar exists, so toolbar-less types ignore
        // EXTRA_TITLE_KEY.
        if (title != null) {
            if (toolbar != null) {
                setTitle(title);
            }
        }

        if (fragment != null) {
            // All three layouts are expected to hold a fragment_container for this replace. The
            // commit is applied asynchronously, after onCreate returns.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, EXTRA_GENERIC_FRAGMENT_TYPE).commit();
            // The fragment is marked user-visible right away, and onDestroy clears the hint again.
            fragment.setUserVisibleHint(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // fragment stays null for unknown types, hence the check.
        if (fragment != null) {
            fragment.setUserVisibleHint(false);
        }
    }
}
