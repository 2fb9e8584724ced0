package utils;

import java.util.ResourceBundle;

/**
 * Gives the user texts from the messages properties file on the class path.
 */
public class Localizer {
    private static Localizer mInstance;
    private ResourceBundle mBundle;

    private Localizer() {
        mBundle = ResourceBundle.getBundle("messages");
    }

    public static synchronized Localizer getLocalizer() {
        if (mInstance == null) {
            mInstance = new Localizer();
        }
        return mInstance;
    }

    /**
     * @return the text for the key; a missing key throws MissingResourceException.
     */
    public String msg(String key) {
        return mBundle.getString(key);
    }
}
