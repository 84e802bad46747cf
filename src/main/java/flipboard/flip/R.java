package flipboard.flip;

public final class R {

    private R() {
    }
}
