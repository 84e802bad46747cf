package flipboard.toolbox;

public final class R {
    private R() {}
}
