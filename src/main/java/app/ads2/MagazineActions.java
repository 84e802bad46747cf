/*
 * Runs magazine edits for the current user: delete, set or reset the cover, and remove an item.
 * Each edit is handed to the manager's IO helper along with a FlapClient result callback. Deletion
 * handles its own callback: on success it unsubscribes locally and posts a user sync request, and
 * on failure it shows a toast. The other edits forward the caller's callback, and removal checks
 * permissions first.
 */
package app.ads2;

import flipboard.activities.FlipboardActivity;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserSession;
import flipboard.service.UserSyncRequest;
import flipboard.util.FlipLog;

import java.util.Map;

import app.util2.AndroidUtils;
import flipboard.core.R;

public class MagazineActions {
    public static final FlipLog log = FlipboardActivity.LOG;

    // utils for magazine UI

    public static void deleteMagazine(final FlipboardActivity activity, final String magazineId) {
        final FlipboardManager manager = FlipboardManager.getFlipboardManager();
        manager.getIoHelper().deleteMagazine(manager.getCurrentUser(), magazineId, new FlapClient.ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                log.d("magazine deleted %s", result);
                // The local unsubscribe happens only after the server confirms the delete. The
                // sync request posted next lets section listeners refresh the user's state.
                manager.getCurrentUser().unsubscribeMagazine(magazineId);
                UserSession.sectionEvents.post(new UserSyncRequest(FlipboardManager.getFlipboardManager().getCurrentUser()));
            }

            @Override
            public void onError(String errorReason) {
                // Toasts must be shown on the main thread, so the error message is routed through
                // runOnMainThread.
                FlipboardManager.getFlipboardManager().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        AndroidUtils.showShortToastRes(activity, R.string.flip_error_delete_failed);
                    }
                });
                log.d("deleting magazine failed %s", errorReason);

            }
        });
    }

    // make an item the magazine's cover
    public static void setMagazineCover(Section section,
                                        FeedItem item,
                                        FlapClient.ResultCallback<Map<String, Object>> resultCallback) {

        FlipboardManager manager = FlipboardManager.getFlipboardManager();
        // The server identifies the magazine by the target stored in the section's metadata.
        String magazineTarget = section.getMeta().getMagazineTarget();
        manager.getIoHelper().setMagazineCover(manager.getCurrentUser(), magazineTarget, item, resultCallback);

    }

    // remove item from magazine
    public static void removeItemFromMagazine(Section section,
                                              FeedItem item,
                                              FlapClient.ResultCallback<Map<String, Object>> resultCallback) {

        FlipboardManager manager = FlipboardManager.getFlipboardManager();
        String magazineId = SnackbarHelper.findMagazineId(section, item);
        // Removal goes ahead only when a magazine id is found and the user can edit the magazine
        // or wrote the item. Otherwise the caller's onError runs at once and no request is sent.
        if ( magazineId != null &&
                (section.canEditMagazine(manager.getCurrentUser()) || item.isAuthor(manager.getCurrentUser()))) {
            manager.getIoHelper().removeItemFromMagazine(manager.getCurrentUser(), magazineId, item, resultCallback);
        } else {
            FlipLog.MAIN.error("can't remove item %s from magazine %s", item.getTitle(), magazineId);
            resultCallback.onError("can't remove item from magazine");
        }

    }


    public static void resetMagazineCover(Magazine magazine,
                                          FlapClient.ResultCallback<Map<String, Object>> resultCallback) {
        FlipboardManager manager = FlipboardManager.getFlipboardManager();
        // Passing a null item clears the chosen cover.
        manager.getIoHelper().setMagazineCover(manager.getCurrentUser(), magazine.magazineTarget, null, resultCallback);
    }


}
