package utils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads web pages. The standard proxy settings of Java (http.proxyHost, http.proxyPort) apply.
 */
public class InternetDownload {
    /**
     * @return the text of the page, or null when it can't be read.
     */
    public static String getUrlContent(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
