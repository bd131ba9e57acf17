package id.ralterel.eb;

public final class BuildConfig {
    public static final String APPLICATION_ID = "id.smarthcc.depok.rshermina.eb";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "rsherminadepok";
    public static final int VERSION_CODE = 2050212;
    public static final String VERSION_NAME = "2.5.2.12";
    public static final int site = 126;
}
