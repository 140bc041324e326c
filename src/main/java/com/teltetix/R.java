package com.teltetix;

/** Wrapper to R */

public final class R {
    public static final class string {
        public static final int image_file_name_format;

        static {
            image_file_name_format = 2131493123;
        }
    }
}
