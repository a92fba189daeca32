/*
 * Supplies the library version string and a random UUID string that serves as a device code.
 */
package utils;

import java.util.UUID;

/**
 * The device code that identifies this install to the server, and the library version.
 */
public final class DeviceUtils {
    public static final String VERSION = "0.1";

    private DeviceUtils() {
    }

    public static String generateCode() {
        // Each call returns a new random value.
        return UUID.randomUUID().toString();
    }

    public static String getVersion() {
        return VERSION;
    }
}
