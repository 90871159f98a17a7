package io.pritenix.sdk.openmeasurement;

public final class R {
    private R() {
    }

    public static final class raw {
        private raw() {
        }

        public static int omid_validation_verification_script_v1 = 2131755012;
        public static int omsdk_v1 = 2131755013;
    }


}
