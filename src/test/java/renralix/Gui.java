/*
 * Isolates the program's home folder, generates recordings with ffmpeg, runs outside programs, and
 * finds, clicks and waits for Swing components. Each lookup walks the component tree below a given
 * container. Work that must happen on the event thread goes through edt or clickLater, while
 * waitUntil polls from the test thread.
 */
package renralix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertTrue;

/**
 * Starts the program and finds and drives its components, for the tests.
 */
public final class Gui {
    /**
     * Resolved against the working directory once, when the class loads, so tests must start in
     * the folder that holds stubs.
     */
    static final File STUBS = new File("stubs").getAbsoluteFile();

    /**
     * Makes a new home folder, with a settings file holding the given settings when not null.
     */
    static File newHome(Properties settings) throws Exception {
        File home = Files.createTempDirectory("renralix-home").toFile();
        // Replacing user.home moves settingsFile, and with it the program's settings, into the new
        // folder. It must happen before the program reads them.
        System.setProperty("user.home", home.getPath());
        if (settings != null) {
            settingsFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(settingsFile())) {
                settings.store(out, null);
            }
        }
        return home;
    }

    static File settingsFile() {
        // Reads user.home on each call, so it always follows the latest newHome.
        return new File(System.getProperty("user.home"), ".renralix/settings.properties");
    }

    static Properties savedSettings() throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(settingsFile())) {
            p.load(in);
        }
        return p;
    }

    /**
     * The paths of all tools: Debian's programs and the stand-ins.
     */
    static Properties tools() {
        Properties p = new Properties();
        p.setProperty("avxFrameServer", new File(STUBS, "avxFrameServer").getPath());
        p.setProperty("virtualDub", new File(STUBS, "avidemux").getPath());
        p.setProperty("mkvMerge", new File(STUBS, "mkvmerge").getPath());
        p.setProperty("xvidRawEnc", "/usr/bin/mencoder");
        p.setProperty("x264Enc", "/usr/bin/x264");
        p.setProperty("oggEnc", "/usr/bin/oggenc");
        p.setProperty("lameMp3", "/usr/bin/lame");
        p.setProperty("ecasound", "/usr/bin/ecasound");
        return p;
    }

    /**
     * Makes a recording file and, with audio, its MP2 sound, 8 seconds (200 frames) each.
     */
    static void record(File file, boolean audio) throws Exception {
        run("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=720x576:rate=25", "-t", "8", "-c:v", "mpeg2video", file.getPath());
        if (audio) {
            // Swaps the last extension, e.g. show_SPLIT_12.m2v becomes show_SPLIT_12.mp2.
            String mp2 = file.getPath().replaceAll("\\.[^.]*$", ".mp2");
            run("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000", "-t", "8", "-ac", "2", "-c:a", "mp2", mp2);
        }
    }

    static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so a program that prints a lot can't stall on a full
        // pipe. Error output is merged in, so the failure message shows both streams.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(command[0] + " failed: " + out, p.waitFor() == 0);
        return out;
    }

    static void edt(Runnable r) throws Exception {
        // invokeAndWait blocks until r has run and throws when called from the event thread
        // itself, so this must be called from the test thread.
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Clicks later, for buttons that open a modal dialog.
     */
    static void clickLater(final AbstractButton button) {
        // invokeLater returns at once, leaving the test thread free to find and close the dialog.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    static void waitUntil(String what, BooleanSupplier condition, int seconds) throws Exception {
        // The long multiplier keeps seconds * 1000 from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // Checks the condition every 100 ms and fails, naming what it waited for, once the
            // deadline passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    static Dialog waitForDialog(final String title) throws Exception {
        // A one-slot array carries the dialog out of the lambda. Only a showing dialog whose title
        // matches exactly counts.
        final Dialog[] found = new Dialog[1];
        waitUntil("dialog " + title, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
                    found[0] = (Dialog) w;
                    return true;
                }
            }
            return false;
        }, 20);
        return found[0];
    }

    static <T> List<T> findAll(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Searches depth first in component order, so nested matches follow their container. The
        // root itself is never included.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(findAll((Container) c, type));
            }
        }
        return found;
    }

    /**
     * @return the first component of the type with the text (any text for null) in the container.
     */
    static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (T c : findAll(root, type)) {
            // Only buttons and labels have a text here, so any other type matches only when text
            // is null.
            String t = c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText() : null;
            if (text == null || text.equals(t)) {
                return c;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    /**
     * @return the button in the row of the label, as the settings dialog lays them out.
     */
    static AbstractButton buttonBeside(Container root, String label) {
        JLabel l = find(root, JLabel.class, label);
        for (AbstractButton b : findAll(l.getParent(), AbstractButton.class)) {
            // A button counts as beside the label when their tops differ by less than the label's
            // height. For example, a label at y 40 that is 20 high takes a button at y 45, and the
            // first such button in the parent's order wins.
            if (Math.abs(b.getY() - l.getY()) < l.getHeight()) {
                return b;
            }
        }
        throw new AssertionError("no button beside " + label);
    }
}
