/*
 * Holds the program's settings in a single lazily created instance whose Properties layer the
 * values loaded from the settings file over built-in defaults. getInstance builds it and applies
 * the look-and-feel and tooltip state once; the setters change only memory until saveSettings
 * writes the file. Values for a recordings directory share the same Properties, under keys
 * prefixed with the directory's absolute path.
 */
package renralix;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * The settings of the program, kept in ~/.renralix/settings.properties, with the values stored
 * for each recordings directory in the same file.
 */
public class Settings {
    private static Settings mInstance;
    private Properties mProperties;

    private Settings() {
        Properties defaults = new Properties();
        // These keys default to "", so getProperty never returns null for them and callers can
        // trim the result directly.
        for (String key : new String[] {"avxFrameServer", "virtualDub", "xvidRawEnc", "x264Enc", "oggEnc", "lameMp3", "ecasound", "mkvMerge",
                "defaultDirectory", "aviSynthFilter", "deinterlaceFilter"}) {
            defaults.setProperty(key, "");
        }
        defaults.setProperty("lookAndFeel", "com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
        defaults.setProperty("showBorderForScrollPanes", "false");
        defaults.setProperty("showToolTips", "true");
        defaults.setProperty("numberOfThreads", "1");
        defaults.setProperty("lastSettingsTab", "0");
        defaults.setProperty("mainWindowWidth", "800");
        defaults.setProperty("mainWindowHeight", "600");
        defaults.setProperty("mainWindowX", "-1");
        defaults.setProperty("mainWindowY", "-1");
        // The encoders read the frame server's raw YV12 frames on standard input.
        String xvid = "- -demuxer rawvideo -rawvideo fps=25:%format% -ovc xvid -xvidencopts bitrate=%bitrate%";
        // The template starts with %qpfile% and has no leading space, so it joins straight onto
        // the encoder options: xVidSingle reads "...bitrate=%bitrate%%qpfile% -nosound -o
        // %outputFile%". Whatever replaces %qpfile% must therefore bring its own separator.
        String xvidEnd = "%qpfile% -nosound -o %outputFile%";
        defaults.setProperty("xVidSingle", xvid + xvidEnd);
        // ":pass=1" goes between the bitrate and %qpfile%, giving
        // "bitrate=%bitrate%:pass=1%qpfile% -nosound ...", so the pass option stays inside the
        // Xvid option list.
        defaults.setProperty("xVid2First", xvid + ":pass=1" + xvidEnd + " -passlogfile %outputFile%.log");
        defaults.setProperty("xVid2Second", xvid + ":pass=2" + xvidEnd + " -passlogfile %outputFile%.log");
        // The trailing "-" makes x264 read its input from standard input; the pass options are
        // appended after it.
        String x264 = "--demuxer raw --input-csp yv12 --input-res 720x576 --fps 25 --bitrate %bitrate%%qpfile% -o %outputFile% -";
        defaults.setProperty("x264Single", x264);
        defaults.setProperty("x2642First", x264 + " --pass 1 --stats %outputFile%.stats");
        defaults.setProperty("x2642Second", x264 + " --pass 2 --stats %outputFile%.stats");
        // The defaults are only a fallback for lookups; Properties.store writes only the entries
        // set or loaded here, so the saved file never repeats the defaults.
        mProperties = new Properties(defaults);
        if (settingsFileExists()) {
            try (InputStream in = new FileInputStream(getSettingsFile())) {
                // If reading fails partway, the entries read so far stay and the defaults cover
                // the rest.
                mProperties.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static File getSettingsFile() {
        return new File(System.getProperty("user.home"), ".renralix" + File.separator + "settings.properties");
    }

    public static boolean settingsFileExists() {
        return getSettingsFile().isFile();
    }

    /**
     * Loads the settings on the first call and applies the stored look-and-feel and tooltip state.
     */
    public static synchronized Settings getInstance() {
        // The method is synchronized, so concurrent first calls still create one instance and
        // apply the look-and-feel once.
        if (mInstance == null) {
            mInstance = new Settings();
            mInstance.applyLookAndFeel();
        }
        return mInstance;
    }

    private void applyLookAndFeel() {
        try {
            UIManager.setLookAndFeel(getProperty("lookAndFeel"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any stored value other than exactly "true" turns tooltips off.
        ToolTipManager.sharedInstance().setEnabled(getProperty("showToolTips").equals("true"));
    }

    /**
     * Applies the look-and-feel and tooltip settings to the open windows.
     */
    public void updateUI() {
        applyLookAndFeel();
        // The UIManager must hold the new look-and-feel before the open windows are updated, or
        // they would redraw with the old one.
        RenraLix.updateLookAndFeel();
    }

    public String getProperty(String key) {
        return mProperties.getProperty(key);
    }

    public void setProperty(String key, String value) {
        mProperties.setProperty(key, value);
    }

    /**
     * @return the path stored under the key, "" when none is.
     */
    public String getFilePathAsString(String key) {
        // The "" fallback is used only when neither the file nor the defaults hold the key.
        return mProperties.getProperty(key, "");
    }

    public String getPropertyForDirectory(File directory, String key, String defaultValue) {
        // For directory /video/rec and key "cutCount" the stored key is "/video/rec.cutCount".
        return mProperties.getProperty(directory.getAbsolutePath() + "." + key, defaultValue);
    }

    public void setPropertyForDirectory(File directory, String key, String value) {
        mProperties.setProperty(directory.getAbsolutePath() + "." + key, value);
    }

    /**
     * @param file where to save; null saves to the settings file.
     */
    public void saveSettings(File file) {
        if (file == null) {
            file = getSettingsFile();
        }
        // getAbsoluteFile gives a bare relative file name a parent; mkdirs creates ~/.renralix on
        // the first save.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            mProperties.store(out, "RenraLix settings");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Dimension getMainWindowSize() {
        // A stored value that is not a whole number makes parseInt throw NumberFormatException.
        return new Dimension(Integer.parseInt(getProperty("mainWindowWidth")), Integer.parseInt(getProperty("mainWindowHeight")));
    }

    public void setMainWindowSize(Dimension size) {
        setProperty("mainWindowWidth", String.valueOf(size.width));
        setProperty("mainWindowHeight", String.valueOf(size.height));
    }

    /**
     * @return the stored location; x is -1 while none is stored.
     */
    public Point getMainWindowLocation() {
        return new Point(Integer.parseInt(getProperty("mainWindowX")), Integer.parseInt(getProperty("mainWindowY")));
    }

    public void setMainWindowLocation(Point location) {
        setProperty("mainWindowX", String.valueOf(location.x));
        setProperty("mainWindowY", String.valueOf(location.y));
    }

    /**
     * @return the default recordings directory, null when none is set.
     */
    public File getDefaultDirectory() {
        String path = getFilePathAsString("defaultDirectory");
        // A path of only whitespace counts as unset.
        return path.trim().length() > 0 ? new File(path) : null;
    }

    public boolean isDeinterlacingEnabled() {
        // A blank filter turns deinterlacing off; the "" default keeps this from being null.
        return getProperty("deinterlaceFilter").trim().length() > 0;
    }
}
