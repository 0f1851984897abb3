package com.ixdevio.stuff_from_passport_lib.api;

/**
 * Holds the uuid of the logged-in user for the whole process; null while nobody is logged in.
 */
public class PassportUser {
    private static String loggedInUserUuid = null;

    public static String getLoggedInUserUuid() {
        return loggedInUserUuid;
    }

    public static void setLoggedInUserUuid(String uuid) {
        loggedInUserUuid = uuid;
    }
}
