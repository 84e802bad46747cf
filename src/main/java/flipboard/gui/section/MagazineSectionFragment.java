/*
 * Shows the magazines of one section as tiles in a RecyclerView and opens a magazine when its tile
 * is acted on. newInstance stores the section id and the navigation origin in the arguments
 * bundle. onCreate reads them back and resolves the section through the current user, and
 * onCreateView needs that section before it subscribes. onCreateView feeds the first magazine-type
 * sidebar group to a MelsaRixController, and onDestroyView disposes that subscription.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ads2.IntentLauncher;

import flipboard.activities.BaseFragment;
import flipboard.model.SidebarGroup;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import melsarix.MelsaRixController;
import melsarix.MelsaRixItem;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import java.util.List;

/**
 * Displays the magazines listed in a section's sidebar groups.
 */
public class MagazineSectionFragment extends BaseFragment {
    /**
     * Resolved in onCreate from the argument id, and onCreateView calls into it. The fragment is
     * therefore expected to be built through newInstance, so that the arguments are present.
     */
    private Section section;
    String navFrom;
    /**
     * Held from onCreateView until onDestroyView disposes it, so sidebar updates stop reaching the
     * controller of a destroyed view.
     */
    private Disposable sidebarGroupsDisposable;

    /**
     * Creates a new instance for the given section id.
     */
    public static MagazineSectionFragment newInstance(String sectionId, String navFrom) {
        MagazineSectionFragment fragment = new MagazineSectionFragment();
        Bundle args = new Bundle();
        // These keys must match the ones onCreate reads back.
        args.putString("argument_section_id", sectionId);
        args.putString("argument_nav_from", navFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            navFrom = getArguments().getString("argument_nav_from");
            String sectionId = getArguments().getString("argument_section_id");
            FlipboardManager flipboardManager = FlipboardManager.getFlipboardManager();
            section = flipboardManager.getCurrentUser().getSectionById(sectionId, null, null, null, null, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RecyclerView view = new RecyclerView(getActivity());

        final MelsaRixController controller = new MelsaRixController(view, false, false, null);
        controller.setListener(new MelsaRixController.ItemActionListener() {
            @Override
            public void onItemAction(MelsaRixItem item) {
                // Assumes every item the controller reports is a magazine tile; any other item
                // type would fail this cast. navFrom is forwarded unchanged.
                IntentLauncher.openMagazine(getActivity(), ((MelsaRixItem.MagazineTile) item).getMagazine(), navFrom);
            }
        });

        // Each emission is scanned for the first group that has items and a magazine usage type.
        // If the list is null or no group matches, the controller keeps the magazines it already
        // shows.
        sidebarGroupsDisposable = section.getSidebarGroupsObservable().subscribe(new Consumer<List<SidebarGroup>>() {
            @Override
            public void accept(List<SidebarGroup> groups) {
                if (groups != null) {
                    for (SidebarGroup group : groups) {
                        if (group.items != null && group.isMagazineUsageType()) {
                            controller.setMagazines(ConversionHelper.feedItemListToMagazineList(group.items));
                            break;
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        if (sidebarGroupsDisposable != null) {
            sidebarGroupsDisposable.dispose();
            // Cleared so the field only ever holds the subscription of the live view.
            sidebarGroupsDisposable = null;
        }
        super.onDestroyView();
    }
}
