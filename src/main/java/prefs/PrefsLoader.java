/*
 * Holds only the key for the logged-in code.
 */
package prefs;

/**
 * Names of the values the library keeps in its property table.
 */
public class PrefsLoader {
    public static String LOGGED_IN_CODE_KEY = "logged_in_code";
}
