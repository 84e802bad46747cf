package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.FeedSectionLink;

/** The users the user blocked on a service. */
public class BlockedUsersResponse extends FlipboardBaseResponse {
    public List<FeedSectionLink> items;
}
