package flipboard.twitter;

public final class R {
    private R() {}

    public static final class layout {
        public static int tw__activity_oauth = 0x7f0d01e7;

        private layout() {}
    }

    public static final class id {
        public static int tw__spinner = 0x7f0a0714;
        public static int tw__web_view = 0x7f0a0715;

        private id() {}
    }
}
