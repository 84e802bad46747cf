package flipboard.model.flapresponse;

import java.util.Map;

/** The number of unread notifications per notification section. */
public class UnreadNotificationsResponse extends FlipboardBaseResponse {
    public Map<String, Integer> results;

    /** The unread count of the notification section [sectionId]; 0 when unknown. */
    public int getUnreadCount(String sectionId) {
        if (results == null) {
            return 0;
        }
        Integer count = results.get(sectionId);
        return count != null ? count : 0;
    }
}
