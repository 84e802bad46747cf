/*
 * Keeps recent context for crash reports: the last screen, item and section ids, a bounded queue
 * of network URLs and a bounded breadcrumb queue. Each URL and crumb is also written to the
 * Crashlytics log as it is added.
 */
package flipboard.model;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.UserSession;

import base.BaseModel;

import java.util.LinkedList;
import java.util.Queue;

public class CrashInfo extends BaseModel {
    public String lastEnteredScreen;
    public String lastItemId;
    public String lastItemSectionId;
    public String lastItemSourceUrl;
    public String lastSectionId;
    public final Breadcrumbs breadcrumbs = new Breadcrumbs();
    public final LinkedList<String> networkRequestUrls = new LinkedList<>();

    /**
     * Uses the screen name of the account that findAccountByService returns for the given service
     * key, and falls back to the session's userId when no such account exists.
     */
    public static String getUserIdForCrash() {
        UserSession userSession = FlipboardManager.getFlipboardManager().getCurrentUser();
        Account account = userSession.findAccountByService("flipboard");
        if (account != null) {
            return account.getScreenname();
        } else {
            return userSession.userId;
        }
    }

    /**
     * Holds at most 50 URLs: at 50 entries the oldest is dropped before the new one is appended,
     * so the 51st call evicts the first. The lock on the list covers both steps and the log call.
     */
    public void trackNetworkUrl(String url) {
        synchronized (networkRequestUrls) {
            if (networkRequestUrls.size() >= 50) {
                networkRequestUrls.poll();
            }
            networkRequestUrls.offer(url);

            FirebaseCrashlytics.getInstance().log(url);
        }
    }

    public static class Breadcrumbs extends BaseModel {
        public final Queue<String> crumbs = new LinkedList<>();

        /**
         * The same first-in, first-out cap as the URL queue, set at 20 crumbs.
         */
        public void add(String crumb) {
            if (crumbs.size() >= 20) {
                crumbs.poll();
            }
            crumbs.offer(crumb);

            FirebaseCrashlytics.getInstance().log(crumb);
        }
    }
}
