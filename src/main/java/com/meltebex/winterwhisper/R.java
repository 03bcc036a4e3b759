package com.meltebex.winterwhisper;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int icon = 2131427328;

        public static int icon_background = 2131427329;

        public static int icon_foreground = 2131427330;
    }

    public static final class string {
        private string() {}

        public static int appName = 2131492865;

        public static int app_name = 2131492866;

        public static int iconName = 2131492881;

        public static int private_version = 2131492883;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131558400;
    }

    public static final class xml {
        private xml() {}

        public static int backup = 2131689472;
    }

    public static final class color {
        private color() {}

        public static int colorAccent = 2130968580;

        public static int colorPrimary = 2130968581;

        public static int colorPrimaryDark = 2130968582;
    }
}
