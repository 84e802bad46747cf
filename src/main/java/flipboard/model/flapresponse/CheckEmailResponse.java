package flipboard.model.flapresponse;

/** Whether an e-mail address may be used for a new account (errorcode says why not). */
public class CheckEmailResponse extends FlipboardBaseResponse {
    public String email;
    public boolean valid;
}
