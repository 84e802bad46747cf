package flipboard.model;

import java.util.List;
import java.util.Map;

import base.BaseModel;

/**
 * The "user" object of a feed's userMetadata item: the user's id, service accounts and
 * federation flags, the revision of the user state on the server, and server-side experiments.
 */
public class UserMetadata extends BaseModel {
    public long userid;
    public boolean apEligible;
    public boolean apEnabled;
    public List<UserService> myServices;
    public StateRevisions stateRevisions;
    public Map<String, Object> experiments;

    /** Revisions of the user's server-side state. */
    public static class StateRevisions extends BaseModel {
        public String user;
    }
}
