// Stand-in for the generated R of the GoFun SDK module: its resources live in the app's res, under the same names.
package com.jaldelin.gofun.gofunsdk;

public final class R {
    public static final class layout {
        public static final int activity_gofun_web = com.lorrelix.homeinn.R.layout.activity_gofun_web;
    }

    public static final class id {
        public static final int back = com.lorrelix.homeinn.R.id.back;
        public static final int imb_exit_web = com.lorrelix.homeinn.R.id.imb_exit_web;
        public static final int web_title = com.lorrelix.homeinn.R.id.web_title;
        public static final int lin_root = com.lorrelix.homeinn.R.id.lin_root;
    }
}
