package flipboard.model.flapresponse;

/** Whether a username is free. */
public class CheckUsernameResponse extends FlipboardBaseResponse {
    public String username;
    public boolean available;
}
