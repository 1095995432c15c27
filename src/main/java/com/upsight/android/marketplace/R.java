package com.upsight.android.marketplace;

public final class R {

    public static final class raw {
        public static final int configurator_config = 2131165185;
        public static final int dispatcher_config = 2131165187;
    }

    public static final class string {
        public static final int upsight_sdk_build = 2131231156;
        public static final int upsight_sdk_version = 2131231157;
    }
}
