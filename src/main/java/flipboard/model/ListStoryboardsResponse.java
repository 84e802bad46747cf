/*
 * Carries the storyboard items of a server response alongside the base response's fields.
 */
package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** The user's storyboards (packages). */
public class ListStoryboardsResponse extends FlipboardBaseResponse {
    public List<FeedItem> storyboards;
}
