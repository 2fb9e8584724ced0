/*
 * Drives the main window on a temporary directory of empty recording files, covering the listing,
 * series titles, recording panels, cuts, chapters, the directory's saved settings, the external
 * cut finder, the file manager and the Edit menu. Setup creates files named with _SPLIT_ and a
 * number, a subfolder with a series id and one without, then starts a python page server on a free
 * port and points the HTTP proxy properties at it, so the program's title lookups reach that
 * server. Before each test the directory is chosen again, so each test starts from the panels the
 * program builds for it. python3, xdotool, xclip, pgrep, pkill and nautilus must be on the path.
 */
package renralix;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import renralix.recording.Recording;
import renralix.recording.RecordingGroup;
import renralix.recording.chapters.EditionEntry;
import renralix.recording.cut.CutGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 5 to 11, 13 and 14 on a directory of recordings with a series id, and the rules of the cuts
 * and chapters.
 */
public class RecordingsTest {
    private static File mDirectory;
    private static Process mPageServer;
    private static JFrame mFrame;
    /**
     * The frame's first combo lists the recordings directory at index 0 and its two subfolders
     * after it.
     */
    private static JComboBox<?> mDirectories;

    @BeforeClass
    public static void start() throws Exception {
        mDirectory = Files.createTempDirectory("recordings").toFile();
        // Of the three files, only the two _SPLIT_ ones are expected as recordings, with episode
        // numbers 12 and 13.
        new File(mDirectory, "show_SPLIT_12.m2v").createNewFile();
        new File(mDirectory, "show_SPLIT_13.ts").createNewFile();
        new File(mDirectory, "notes.txt").createNewFile();
        new File(mDirectory, "sub").mkdir();
        // 99 has no entry in the episode list, and 1 must match the first entry exactly rather
        // than by its leading digit.
        new File(mDirectory, "sub/x_SPLIT_99.mpg").createNewFile();
        new File(mDirectory, "sub/x_SPLIT_1.mpg").createNewFile();
        new File(mDirectory, "plain").mkdir();
        // This folder gets no series id, so its title is the plain number.
        new File(mDirectory, "plain/y_SPLIT_12.mpg").createNewFile();
        int port;
        // Binding port 0 lets the system pick a free port, which is closed again so that the
        // python server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        mPageServer = new ProcessBuilder("python3", new File(Gui.STUBS, "seriesPageServer.py").getPath(), String.valueOf(port)).start();
        // The server gets one second to start listening; nothing checks that it is ready.
        Thread.sleep(1000);
        // The proxy properties route the program's HTTP requests through the page server, whatever
        // host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Properties settings = Gui.tools();
        settings.setProperty("defaultDirectory", mDirectory.getPath());
        // Series ids are stored under the directory's path plus ".seriesId", here for the
        // directory and the sub folder.
        settings.setProperty(mDirectory.getPath() + ".seriesId", "4711");
        settings.setProperty(new File(mDirectory, "sub").getPath() + ".seriesId", "4711");
        Gui.newHome(settings);
        RenraLix.main(new String[0]);
        mFrame = RenraLix.getFrame();
        mDirectories = Gui.find(mFrame, JComboBox.class, null);
    }

    @AfterClass
    public static void stop() {
        mPageServer.destroy();
    }

    /**
     * Chooses the recordings directory anew, as a user does in the combo.
     */
    @Before
    public void chooseDirectory() throws Exception {
        // Going through index 1 makes the combo fire a change even when index 0 was already
        // selected.
        Gui.edt(() -> {
            mDirectories.setSelectedIndex(1);
            mDirectories.setSelectedIndex(0);
        });
    }

    /**
     * The recording panels in the order the group holds them.
     */
    private static List<Recording> recordings() {
        return Gui.findAll(Gui.find(mFrame, RecordingGroup.class, null), Recording.class);
    }

    private static JTextField title(Recording recording) {
        for (JTextField field : Gui.findAll(recording, JTextField.class)) {
            // The exact class test skips JFormattedTextField, a subclass of JTextField used for
            // the frame numbers.
            if (field.getClass() == JTextField.class) {
                return field;
            }
        }
        throw new AssertionError("no title");
    }

    /**
     * Clicks remove until the panel has one row (cuts) or none (chapters), then add up to the count.
     */
    private static void setRows(Container panel, String what, int count) throws Exception {
        // Ten removes are taken as enough to reach the minimum. A cut has a start and an end
        // field, so the count divides by 2: for 2 cuts, add is clicked until there are 4 fields.
        Gui.edt(() -> {
            for (int i = 0; i < 10; i++) {
                Gui.find(panel, JButton.class, "Remove " + what).doClick();
            }
            while (frames(panel).size() / (what.equals("cut") ? 2 : 1) < count) {
                Gui.find(panel, JButton.class, "Add " + what).doClick();
            }
        });
    }

    private static void focus(JTextField field) throws Exception {
        Gui.edt(() -> {
            // The frame comes to the front first, since a window in the background cannot give its
            // field the focus.
            mFrame.toFront();
            field.requestFocus();
        });
        // The message names the focused window as it is when the wait begins, not when it fails.
        Gui.waitUntil("focus in " + KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow(), () -> field.isFocusOwner(), 10);
    }

    /**
     * Formatted fields hold the frame numbers of both cuts and chapters.
     */
    private static List<JFormattedTextField> frames(Container container) {
        return Gui.findAll(container, JFormattedTextField.class);
    }

    @Test
    public void directoryShowsRecordingsWithSeriesTitlesAndSubfolders() throws Exception {
        assertEquals(3, mDirectories.getItemCount());
        assertEquals(2, recordings().size());
        // Titles from the series list take the three digit episode number and the episode's name.
        assertEquals("012. Das Wiedersehen", title(recordings().get(0)).getText());
        assertEquals("013. Der Abschied", title(recordings().get(1)).getText());

        Gui.edt(() -> mDirectories.setSelectedItem(new File(mDirectory, "sub")));
        assertEquals(2, recordings().size());
        // Episode 1 is the first entry, not the first that starts with 1.
        assertEquals("001. Der Anfang", title(recordings().get(0)).getText());
        // No entry for 99 in the episode list: the number itself.
        assertEquals("99", title(recordings().get(1)).getText());

        // No series id, chosen after a directory with one: the plain number, then the list again.
        Gui.edt(() -> mDirectories.setSelectedItem(new File(mDirectory, "plain")));
        assertEquals("12", title(recordings().get(0)).getText());
        // Choosing the directory again after the plain folder brings the series titles back.
        Gui.edt(() -> mDirectories.setSelectedIndex(0));
        assertEquals("012. Das Wiedersehen", title(recordings().get(0)).getText());
    }

    @Test
    public void recordingPanelFollowsFileAndIsDeleted() throws Exception {
        Recording first = recordings().get(0);
        // Choosing the second file in the first panel's combo sets the title from that file, which
        // is expected as "13".
        Gui.edt(() -> Gui.find(first, JComboBox.class, null).setSelectedIndex(1));
        assertEquals("13", title(first).getText());
        // Only one panel remains afterwards; the next test's reselect builds both again.
        Gui.edt(() -> Gui.find(recordings().get(1), JButton.class, "Delete").doClick());
        assertEquals(1, recordings().size());
    }

    @Test
    public void settingsCutsAndChaptersAreKeptForTheDirectory() throws Exception {
        // The button shows the convert settings window here and is clicked again after the values
        // are set.
        JButton videoAudio = Gui.find(mFrame, JButton.class, "<< Video/audio settings");
        Gui.edt(() -> videoAudio.doClick());
        ConvertSettings settings = Gui.find(mFrame.getContentPane(), ConvertPanel.class, null).getConvertSettings();
        assertTrue(SwingUtilities.getWindowAncestor(settings).isShowing());
        Recording first = recordings().get(0);
        // Two cuts give four frame fields, checked just below.
        setRows(Gui.find(first, CutGroup.class, null), "cut", 2);
        setRows(Gui.find(first, EditionEntry.class, null), "chapter", 2);
        assertEquals(4, frames(Gui.find(first, CutGroup.class, null)).size());
        Gui.edt(() -> {
            // The second combo in the settings, expected later under the directory's audioQuality
            // key.
            Gui.findAll(settings, JComboBox.class).get(1).setSelectedItem(5);
            List<JTextField> fields = Gui.findAll(Gui.find(first, EditionEntry.class, null), JTextField.class);
            // Chapter fields alternate frame and name: Intro at frame 0, Main at frame 50.
            String[] values = {"0", "Intro", "50", "Main"};
            for (int i = 0; i < 4; i++) {
                fields.get(i).setText(values[i]);
            }
            videoAudio.doClick();
        });
        Gui.edt(() -> {
            try {
                // The lambda cannot throw IOException, so it is wrapped in an AssertionError.
                Gui.find(mFrame.getContentPane(), ConvertPanel.class, null).createAviSynthFiles();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // Set to 1 without saving, so finding 5 after the reselect shows that the directory's
        // stored value is used.
        Gui.edt(() -> Gui.findAll(settings, JComboBox.class).get(1).setSelectedItem(1));

        chooseDirectory();
        // Every recording, not only the edited one, must come back with two cuts and the two
        // chapter names.
        for (Recording recording : recordings()) {
            assertEquals(4, frames(Gui.find(recording, CutGroup.class, null)).size());
            List<JTextField> fields = Gui.findAll(Gui.find(recording, EditionEntry.class, null), JTextField.class);
            assertEquals("Intro", fields.get(1).getText());
            assertEquals("Main", fields.get(3).getText());
        }
        assertEquals(5, Gui.findAll(settings, JComboBox.class).get(1).getSelectedItem());
        assertEquals("5", Gui.savedSettings().getProperty(mDirectory.getPath() + ".audioQuality"));
        assertEquals("2", Gui.savedSettings().getProperty(mDirectory.getPath() + ".chapterCount"));

        // MP3 only comes back after a directory with Ogg Vorbis only.
        JCheckBox ogg = Gui.find(settings, JCheckBox.class, "Ogg Vorbis");
        JCheckBox mp3 = Gui.find(settings, JCheckBox.class, "Lame MP3");
        Gui.edt(() -> {
            mp3.setSelected(true);
            ogg.setSelected(false);
            // Saved directly, so that the reselect reads these audio choices.
            Gui.find(mFrame.getContentPane(), ConvertPanel.class, null).saveSettings();
        });
        chooseDirectory();
        assertTrue(mp3.isSelected() && !ogg.isSelected());
    }

    @Test
    public void convertRefusesFaultyCutsAndAsksForOverlappingOnes() throws Exception {
        // Deleting the second recording leaves one panel to convert.
        Gui.edt(() -> Gui.find(recordings().get(1), JButton.class, "Delete").doClick());
        CutGroup cuts = Gui.find(recordings().get(0), CutGroup.class, null);
        setRows(cuts, "cut", 2);
        // No chapters, so only the cuts decide whether Convert is refused.
        setRows(Gui.find(recordings().get(0), EditionEntry.class, null), "chapter", 0);
        List<JFormattedTextField> f = frames(cuts);
        JButton convert = Gui.find(mFrame, JButton.class, "Convert");

        // Only the first cut's end is filled; Convert must show an Error dialog and mark the first
        // cut's start field.
        Gui.edt(() -> f.get(1).setText("100"));
        Gui.clickLater(convert);
        Dialog error = Gui.waitForDialog("Error");
        Gui.edt(() -> error.dispose());
        assertEquals(RenraLix.NOT_VALID_COLOR, f.get(0).getBackground());

        // Three cases for cuts 1 and 2: an end of 5 before the start of 10 is not valid and marks
        // field 1; a second cut starting at 40 inside 10 to 50 is a warning on field 2; a start of
        // 51 after 50 is valid and leaves the default background.
        int[][] values = {{10, 5, 20, 30}, {10, 50, 40, 60}, {10, 50, 51, 60}};
        int[] expected = {RenraLix.IS_NOT_VALID, RenraLix.IS_WARNING, RenraLix.IS_VALID};
        Color[] colour = {RenraLix.NOT_VALID_COLOR, RenraLix.WARNING_COLOR, UIManager.getColor("TextField.background")};
        int[] field = {1, 2, 2};
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < 4; j++) {
                f.get(j).setText(String.valueOf(values[i][j]));
            }
            assertEquals(expected[i], cuts.validateEntries());
            assertEquals(colour[i], f.get(field[i]).getBackground());
        }
        // Built from the last case: each cut becomes Trim(start,end), joined with ++.
        assertEquals("Trim(10,50)++Trim(51,60)", cuts.getAviSynthCutString());

        // Making the cuts overlap again brings the Warning dialog, and Cancel must stop before any
        // AviSynth file is written.
        f.get(2).setText("40");
        Gui.clickLater(convert);
        Dialog warning = Gui.waitForDialog("Warning");
        Gui.edt(() -> Gui.find(warning, JButton.class, "Cancel").doClick());
        assertFalse(new File(mDirectory, "video0-convert.avs").exists());
    }

    @Test
    public void chapterRulesAndChapterFileFollowTheCuts() throws Exception {
        Recording first = recordings().get(0);
        CutGroup cuts = Gui.find(first, CutGroup.class, null);
        EditionEntry chapters = Gui.find(first, EditionEntry.class, null);
        setRows(cuts, "cut", 2);
        setRows(chapters, "chapter", 2);
        // Cuts 100 to 199 and 300 to 399 keep 100 frames each, counted inclusively, so 200 in all.
        String[] cutFrames = {"100", "199", "300", "399"};
        for (int i = 0; i < 4; i++) {
            frames(cuts).get(i).setText(cutFrames[i]);
        }
        List<JTextField> c = Gui.findAll(chapters, JTextField.class);
        // Chapter frames are source frames: 100 maps to output frame 0, and 350 maps to 100 plus
        // 50, which is output frame 150.
        c.get(0).setText("100");
        c.get(1).setText("Anfang");
        c.get(2).setText("350");
        // The ampersand must come out escaped in the XML.
        c.get(3).setText("Tom & Jerry");
        assertEquals(RenraLix.IS_VALID, chapters.validateEntries(cuts));
        assertEquals(200, chapters.getFrameCount(cuts));

        String video = new File(mDirectory, "video9").getPath();
        chapters.createChapterFile(cuts, video);
        String xml = new String(Files.readAllBytes(new File(video + "-chapters.xml").toPath()), "UTF-8");
        assertTrue(xml.contains("<ChapterTimeStart>00:00:00.000</ChapterTimeStart>"));
        // Output frame 150 at 6.000 s follows from 25 frames per second.
        assertTrue(xml.contains("<ChapterTimeStart>00:00:06.000</ChapterTimeStart>"));
        assertTrue(xml.contains("<ChapterString>Tom &amp; Jerry</ChapterString>"));
        // The qpfile forces a keyframe at each chapter's output frame, and the zones below use the
        // same frames.
        assertEquals("0 I\n150 I\n", new String(Files.readAllBytes(new File(video + ".qpfile").toPath())));
        assertEquals(":zones=0,w,1.0/150,w,1.0", chapters.getZoneOptions());

        // Frame 250 lies between the cuts and is cut away, so it is a warning and its field is
        // coloured.
        c.get(2).setText("250");
        assertEquals(RenraLix.IS_WARNING, chapters.validateEntries(cuts));
        assertEquals(RenraLix.WARNING_COLOR, c.get(2).getBackground());
        c.get(2).setText("350");
        // A blank chapter name is only a warning.
        c.get(3).setText(" ");
        assertEquals(RenraLix.IS_WARNING, chapters.validateEntries(cuts));
        // A frame that is not a number makes the chapters invalid.
        c.get(0).setText("x");
        assertEquals(RenraLix.IS_NOT_VALID, chapters.validateEntries(cuts));

        // With no chapters, the files written above must be gone and no zone options are given.
        setRows(chapters, "chapter", 0);
        chapters.createChapterFile(cuts, video);
        assertFalse(new File(video + "-chapters.xml").exists() || new File(video + ".qpfile").exists());
        assertEquals("", chapters.getZoneOptions());
    }

    @Test
    public void findCutsPutsCopiedFramesIntoTheFocusedFields() throws Exception {
        Recording first = recordings().get(0);
        List<JFormattedTextField> f = frames(Gui.find(first, CutGroup.class, null));
        Gui.edt(() -> Gui.find(first, JButton.class, "Find cuts").doClick());
        // The finder is started asynchronously, so the test waits until the program holds its
        // process.
        Gui.waitUntil("cut finder", () -> RenraLix.getCurrentCutFindingProcess() != null, 10);
        Process finder = RenraLix.getCurrentCutFindingProcess();
        // The user clicks the start field, then turns to the cut finder's window.
        focus(f.get(0));

        // The copy happens while the finder's window has focus, and the program must put the
        // number into the field that had focus in its own window.
        copy("1234");
        Gui.waitUntil("start frame", () -> f.get(0).getText().equals("1234"), 10);
        // The same number again goes into the next field.
        copy("1234");
        // The same value copied a second time must not be ignored; it fills the end field.
        Gui.waitUntil("end frame", () -> f.get(1).getText().equals("1234"), 10);

        // Its own button is disabled while its finder runs; another recording's ends that finder.
        assertFalse(Gui.find(first, JButton.class, "Find cuts").isEnabled());
        Gui.edt(() -> Gui.find(recordings().get(1), JButton.class, "Find cuts").doClick());
        Gui.waitUntil("first finder ended", () -> !finder.isAlive(), 10);
        Gui.waitUntil("second finder", () -> RenraLix.getCurrentCutFindingProcess() != finder, 10);
        // The second finder is ended so it does not outlive the test.
        RenraLix.getCurrentCutFindingProcess().destroy();
    }

    /**
     * Copies the text as a user does in the cut finder's window.
     */
    private static void copy(String text) throws Exception {
        // Waits for a window of class xmessage and focuses it, then waits until the program's
        // frame is no longer active.
        Gui.run("xdotool", "search", "--sync", "--class", "xmessage", "windowfocus", "--sync");
        Gui.waitUntil("program without focus", () -> !mFrame.isActive(), 10);
        // xclip reads the text from its standard input, and closing that stream ends the input.
        Process xclip = new ProcessBuilder("xclip", "-selection", "clipboard").start();
        xclip.getOutputStream().write(text.getBytes());
        xclip.getOutputStream().close();
        xclip.waitFor();
    }

    @Test
    public void exploreOpensTheDirectoryInTheFileManager() throws Exception {
        Gui.edt(() -> Gui.find(mFrame, JButton.class, "Explore").doClick());
        Gui.waitUntil("nautilus", () -> {
            try {
                // pgrep exits 0 when a running command line matches the file manager with this
                // path; an exception counts as not yet running.
                return new ProcessBuilder("pgrep", "-f", "nautilus " + mDirectory.getPath()).start().waitFor() == 0;
            } catch (Exception e) {
                return false;
            }
        }, 10);
        // The file manager started by the test is stopped again.
        new ProcessBuilder("pkill", "-f", "nautilus " + mDirectory.getPath()).start().waitFor();
    }

    @Test
    public void editMenuAndPopupWorkOnTheFocusedTextField() throws Exception {
        JTextField title = title(recordings().get(0));
        Gui.edt(() -> title.setText("Folge"));
        focus(title);
        // Menu 1 is Edit.
        JMenu edit = mFrame.getJMenuBar().getMenu(1);
        Gui.edt(() -> {
            title.selectAll();
            edit.setPopupMenuVisible(true);
        });
        JMenuItem cut = edit.getItem(0);
        // With text selected in the focused field, items 0, 1 and 5 must be enabled.
        assertTrue(cut.isEnabled() && edit.getItem(1).isEnabled() && edit.getItem(5).isEnabled());
        Gui.edt(() -> {
            edit.setPopupMenuVisible(false);
            // The menu is hidden before Cut, which empties the field and leaves "Folge" to paste
            // back later.
            cut.doClick();
        });
        assertEquals("", title.getText());

        // A right button press at (5, 5) marked as a popup trigger, posted as the system would
        // post it.
        Gui.edt(() -> title.getToolkit().getSystemEventQueue().postEvent(new MouseEvent(title, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
        // The popup may be found in the layered pane or as the first element of the menu selection
        // path; the cast below takes it from the selection path.
        Gui.waitUntil("popup", () -> !Gui.findAll(title.getRootPane().getLayeredPane(), JPopupMenu.class).isEmpty()
                || JPopupMenu.class.isInstance(javax.swing.MenuSelectionManager.defaultManager().getSelectedPath().length > 0
                        ? javax.swing.MenuSelectionManager.defaultManager().getSelectedPath()[0] : null), 10);
        JPopupMenu popup = (JPopupMenu) javax.swing.MenuSelectionManager.defaultManager().getSelectedPath()[0];
        assertEquals("Paste", ((JMenuItem) popup.getComponent(2)).getText());
        assertTrue(((JMenuItem) popup.getComponent(2)).isEnabled());
        // Item 2 must be an enabled Paste and item 0 disabled, since the field is empty after Cut.
        assertFalse(((JMenuItem) popup.getComponent(0)).isEnabled());
        Gui.edt(() -> ((JMenuItem) popup.getComponent(2)).doClick());
        assertEquals("Folge", title.getText());
    }
}
