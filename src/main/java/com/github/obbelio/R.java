package com.github.obbelio;

public final class R {

    public static final class string {
        public static final int app_name = 2131165184;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230721;
        public static final int AppTheme = 2131230720;
    }

}
