package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.TopicInfo;

/** Local topics near the user's location; [defaultLocations] when the location was unknown. */
public class NearbyLocationResponse extends FlipboardBaseResponse {
    public List<TopicInfo> results;
    public boolean defaultLocations;
}
