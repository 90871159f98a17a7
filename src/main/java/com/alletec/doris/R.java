package com.alletec.doris;

/** Ids of the player's resources (src/main/res), pinned in res/values/public.xml. */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int doris_ad_choices = 0x7f080000;
    }
}
