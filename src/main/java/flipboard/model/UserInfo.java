package flipboard.model;

import java.util.List;
import java.util.Map;

import base.BaseModel;

/**
 * The server's answer to sign-in, sign-up and user-info requests: success or the error, and the
 * user's services, magazines, statistics and stored state. Some answers wrap the info in a
 * nested "userInfo"; [get] gives the info either way.
 */
public class UserInfo extends BaseModel {
    public boolean success;
    public int errorcode;
    public String errormessage;
    public String displaymessage;
    public String userid;
    public boolean privateProfile;
    public boolean apEligible;
    public boolean apEnabled;
    public boolean hasToc;
    public List<UserService> myServices;
    public List<Magazine> magazines;
    public Map<String, Object> userState;
    public Map<String, Object> experiments;
    public LoginDetails loginDetails;
    public UserState.State state;
    public UserInfo userInfo;

    /** The user info itself: the nested one when the answer wraps it. */
    public UserInfo get() {
        return userInfo != null ? userInfo : this;
    }

    /** True when the answer carries no user (no services and no state). */
    public boolean empty() {
        return (myServices == null || myServices.isEmpty()) && state == null && (userid == null || "0".equals(userid));
    }

    /** Details of a failed sign-in. */
    public static class LoginDetails extends BaseModel {
        public int error;
        public String message;
    }
}
