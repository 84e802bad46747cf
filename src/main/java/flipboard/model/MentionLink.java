/*
 * Marks a user mention within text: the user id and its text location, with type set to user by
 * default.
 */
package flipboard.model;

import base.BaseModel;

public class MentionLink extends BaseModel {
    public String type = "user";
    public String id;
    public int[] textLoc;

    public MentionLink(String userId, int[] textLocation) {
        id = userId;
        textLoc = textLocation;
    }
}
