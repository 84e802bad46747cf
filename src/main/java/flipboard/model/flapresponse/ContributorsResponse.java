package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.Commentary;

/** The contributors (or members, experts) of a magazine or community. */
public class ContributorsResponse extends FlipboardBaseResponse {
    public List<Commentary> contributors;
    public String pageKey;
}
