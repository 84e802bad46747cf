package flipboard.rxviewtoolbox;

public final class R {
    private R() {
    }
}
