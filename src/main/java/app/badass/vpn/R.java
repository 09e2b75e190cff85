package app.badass.vpn;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131427328;
    }
    public static final class drawable {
        private drawable() {}

        public static int ic_vpn = 2130968582;
    }

    public static final class style {
        private style() {}

        @SuppressWarnings("unused")
        public static int AppThemeBase = 2131296257;

        public static int AppTheme = 2131296256;
    }
}
