package com.selsalix.motionvibe;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.clubcenter";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "clubcenter";
    public static final int VERSION_CODE = 80;
    public static final String VERSION_NAME = "4.8.45";
    public static final String API_URL = "https://ws.gymvendor.example/";
    public static final boolean DO_NOT_CHECK_LOCATION_DIFFERENCE_IN_CHECKIN = false;
    public static final boolean HAS_CHECKIN = true;
    public static final String HTTP_LOGGING_LEVEL = "NONE";
    public static final boolean HAS_SIGNUP = true;
    public static final Integer NETWORK_ID = 1037;
}
