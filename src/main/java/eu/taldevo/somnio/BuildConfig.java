package eu.taldevo.somnio;

public final class BuildConfig {
    public static final String APPLICATION_ID = "eu.taldevo.somnio";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.2.0";

    public static final String CHIAVE_SOMNIO = "CHIAVE_SOMNIO_PLACEHOLDER";
    public static final String CHIAVE_SOWAY = "CHIAVE_SOWAY_PLACEHOLDER";
    public static final String CHIAVE_WP = "CHIAVE_WP_PLACEHOLDER";
}
