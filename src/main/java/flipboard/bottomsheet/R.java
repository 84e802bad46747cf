package flipboard.bottomsheet;

public final class R {

    private R() {
    }

    public static final class bool {
        public static int bottomsheet_is_tablet =     0x7f050002;

        private bool() {
        }
    }

    public static final class dimen {
        public static int bottomsheet_default_sheet_width =  0x7f070074;

        private dimen() {
        }
    }
}
