/*
 * Checks that a start with saved settings restores the window's size, place, look and tooltip
 * state, and that the Settings dialog refuses a wrongly named tool file, saves the tool path,
 * thread count and look, and then enables Convert. The class setup writes settings without the two
 * encoder paths, starts the program once, and records the look and tooltip state before any test
 * runs. Both tests share that one frame, so the second test's dialog changes the look and tooltips
 * after the first test's values have already been captured.
 */
package renralix;

import java.awt.Dialog;
import java.awt.Point;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 1, 3 and 15 with a settings file from an earlier start, before any directory is chosen.
 */
public class MainWindowTest {
    /**
     * Shared by both tests, because the program is started only once per class.
     */
    private static JFrame mFrame;
    /**
     * Captured right after start, so the restore check still holds when the settings test has
     * already changed the look.
     */
    private static String mStartLook;
    private static boolean mStartToolTips;

    @BeforeClass
    public static void start() throws Exception {
        Properties settings = Gui.tools();
        // With both encoder paths gone, Convert starts disabled and only turns on once the dialog
        // saves a mencoder path.
        settings.remove("xvidRawEnc");
        settings.remove("x264Enc");
        settings.setProperty("mainWindowWidth", "700");
        settings.setProperty("mainWindowHeight", "500");
        settings.setProperty("mainWindowX", "30");
        settings.setProperty("mainWindowY", "40");
        settings.setProperty("lookAndFeel", "com.jgoodies.looks.plastic.Plastic3DLookAndFeel");
        settings.setProperty("showToolTips", "false");
        // 64 is set so that the check after OK can see it replaced by the processor count; on a
        // machine with exactly 64 processors that check cannot tell the two apart.
        settings.setProperty("numberOfThreads", "64");
        Gui.newHome(settings);
        RenraLix.main(new String[0]);
        mFrame = RenraLix.getFrame();
        mStartLook = UIManager.getLookAndFeel().getClass().getName();
        mStartToolTips = ToolTipManager.sharedInstance().isEnabled();
    }

    @Test
    public void startRestoresWindowAndLook() throws Exception {
        assertEquals(700, mFrame.getWidth());
        assertEquals(500, mFrame.getHeight());
        assertEquals(new Point(30, 40), mFrame.getLocation());
        assertEquals("com.jgoodies.looks.plastic.Plastic3DLookAndFeel", mStartLook);
        assertFalse(mStartToolTips);
    }

    @Test
    public void settingsChecksToolsSavesAndEnablesConvert() throws Exception {
        // Starts disabled, since no encoder path is set yet.
        JButton convert = Gui.find(mFrame, JButton.class, "Convert");
        assertFalse(convert.isEnabled());
        // Menu 2 is Options and its first item opens Settings; the click is posted so this thread
        // can go on to wait for the dialog.
        Gui.clickLater((JMenuItem) mFrame.getJMenuBar().getMenu(2).getMenuComponent(0));
        Dialog settings = Gui.waitForDialog("Settings");
        assertEquals(4, Gui.find(settings, JTabbedPane.class, null).getTabCount());

        // A file of another name is refused with a message in the field.
        chooseFile(settings, "Mencoder:", "/usr/bin/x264");
        // The first text field is only a fallback; the loop picks the field that shows the
        // refusal, so the check does not depend on the field order.
        JTextField mencoder = (JTextField) Gui.find(settings, JTextField.class, null);
        for (JTextField field : Gui.findAll(settings, JTextField.class)) {
            if (field.getText().startsWith("Wrong file")) {
                mencoder = field;
            }
        }
        assertTrue(mencoder.getText().startsWith("Wrong file"));
        // The same field holds the path once a file with the right name is chosen.
        chooseFile(settings, "Mencoder:", "/usr/bin/mencoder");
        assertEquals("/usr/bin/mencoder", mencoder.getText());
        // Saved while a message shows, the field keeps its path.
        chooseFile(settings, "Mencoder:", "/usr/bin/x264");

        // The dialog's first combo is taken as the list of looks.
        JComboBox<?> look = Gui.find(settings, JComboBox.class, null);
        JCheckBox toolTips = Gui.find(settings, JCheckBox.class, "Show tooltips");
        // Swing components are changed on the event thread.
        Gui.edt(() -> {
            look.setSelectedItem("Plastic XP");
            toolTips.setSelected(true);
        });
        Gui.clickLater(Gui.find(settings, JButton.class, "OK"));
        // OK runs later, so Convert turning on is the sign that the settings were applied; the
        // last argument bounds the wait.
        Gui.waitUntil("Convert enabled", () -> convert.isEnabled(), 10);

        // Expects the earlier path even though a wrong file was chosen last.
        assertEquals("/usr/bin/mencoder", Gui.savedSettings().getProperty("xvidRawEnc"));
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), Gui.savedSettings().getProperty("numberOfThreads"));
        assertEquals("com.jgoodies.looks.plastic.PlasticXPLookAndFeel", Gui.savedSettings().getProperty("lookAndFeel"));
        assertEquals("com.jgoodies.looks.plastic.PlasticXPLookAndFeel", UIManager.getLookAndFeel().getClass().getName());
        // The new look must reach components that already exist, not only new ones.
        assertTrue(convert.getUI().getClass().getName().startsWith("com.jgoodies.looks.plastic"));
        assertTrue(ToolTipManager.sharedInstance().isEnabled());
    }

    /**
     * Opens the chooser from the button beside the tool's label, sets and approves the file on the
     * event thread, and waits for the chooser to close; the 300 ms sleep gives the dialog time to
     * handle the choice. The chooser's title is fixed, so the helper only serves the Mencoder
     * entry.
     */
    private static void chooseFile(Dialog settings, String tool, String path) throws Exception {
        Gui.clickLater(Gui.buttonBeside(settings, tool));
        Dialog chooserDialog = Gui.waitForDialog("Mencoder selection");
        JFileChooser chooser = Gui.find(chooserDialog, JFileChooser.class, null);
        Gui.edt(() -> {
            chooser.setSelectedFile(new java.io.File(path));
            chooser.approveSelection();
        });
        Gui.waitUntil("chooser closed", () -> !chooserDialog.isShowing(), 10);
        Thread.sleep(300);
    }
}
