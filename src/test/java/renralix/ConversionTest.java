/*
 * Starts the program once for all tests, over two generated recordings and settings that point at
 * the tool paths from Gui.tools. Each test types cuts, chapters and titles into the shared
 * recordings, picks the encoder and audio, clicks Convert and checks the output with mkvmerge -J.
 * The folder, frame and settings panel are static, so a test sees whatever earlier tests left in
 * the window and re-enters every value it relies on.
 */
package renralix;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.BeforeClass;
import org.junit.Test;

import renralix.recording.Recording;
import renralix.recording.chapters.EditionEntry;
import renralix.recording.cut.CutGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 12 through Debian's tools and the stand-ins: two cuts of 50 frames and two chapters of an 8
 * second recording become a 4 second Matroska file, in a folder whose name has a space and an
 * umlaut.
 */
public class ConversionTest {
    private static File mDirectory;
    private static JFrame mFrame;
    private static ConvertSettings mSettings;

    @BeforeClass
    public static void start() throws Exception {
        mDirectory = new File(Files.createTempDirectory("conversion").toFile(), "Aufnahmen \u00e4");
        mDirectory.mkdir();
        Gui.record(new File(mDirectory, "show_SPLIT_12.m2v"), true);
        Gui.record(new File(mDirectory, "show_SPLIT_13.m2v"), true);
        Properties settings = Gui.tools();
        settings.setProperty("defaultDirectory", mDirectory.getPath());
        // newHome runs before RenraLix.main, so the program starts with this home folder and
        // settings file.
        Gui.newHome(settings);
        RenraLix.main(new String[0]);
        mFrame = RenraLix.getFrame();
        mSettings = Gui.find(mFrame.getContentPane(), ConvertPanel.class, null).getConvertSettings();
    }

    /**
     * Enters in each recording the cuts 10-59 and 100-149, the chapters at 10 and 120, and the
     * title with the recording's number.
     */
    private static List<Recording> enterCutsAndChapters(String title) throws Exception {
        List<Recording> recordings = Gui.findAll(mFrame.getContentPane(), Recording.class);
        for (int r = 0; r < recordings.size(); r++) {
            final int n = r;
            CutGroup cuts = Gui.find(recordings.get(r), CutGroup.class, null);
            EditionEntry chapters = Gui.find(recordings.get(r), EditionEntry.class, null);
            Gui.edt(() -> {
                // Adds a second cut only while the group holds one, so a later test on the same
                // recording, which already has two, adds none.
                if (cuts.getCutCount() == 1) {
                    Gui.find(cuts, JButton.class, "Add cut").doClick();
                }
                while (chapters.getChapterCount() < 2) {
                    Gui.find(chapters, JButton.class, "Add chapter").doClick();
                }
                // The first four number fields are the start and end of the first and second cut.
                // 10-59 and 100-149 are 50 frames each, so 100 frames, or 4 seconds at the 25
                // frames per second that Gui.record produces.
                List<JFormattedTextField> frames = Gui.findAll(cuts, JFormattedTextField.class);
                String[] values = {"10", "59", "100", "149"};
                for (int i = 0; i < 4; i++) {
                    frames.get(i).setText(values[i]);
                }
                // Chapter fields come in frame and name pairs: frame 10 "Eins", frame 120 "Zwei".
                List<JTextField> fields = Gui.findAll(chapters, JTextField.class);
                values = new String[] {"10", "Eins", "120", "Zwei"};
                for (int i = 0; i < 4; i++) {
                    fields.get(i).setText(values[i]);
                }
                // The recording's first text field takes the title plus its index, e.g. "Folge0",
                // which is the file name mkvInfo then expects.
                Gui.findAll(recordings.get(n), JTextField.class).get(0).setText(title + n);
            });
        }
        return recordings;
    }

    /**
     * Chooses the encoder and passes in the video/audio settings, and MP3 or Ogg Vorbis.
     */
    private static void choose(String encoder, String passes, boolean mp3) throws Exception {
        Gui.edt(() -> {
            Gui.find(mSettings, JRadioButton.class, encoder).setSelected(true);
            Gui.find(mSettings, JRadioButton.class, passes).setSelected(true);
            // One audio box is checked and the other is cleared, so exactly one audio encoder is
            // chosen whatever an earlier test left.
            Gui.find(mSettings, JCheckBox.class, mp3 ? "Lame MP3" : "Ogg Vorbis").setSelected(true);
            Gui.find(mSettings, JCheckBox.class, mp3 ? "Ogg Vorbis" : "Lame MP3").setSelected(false);
        });
    }

    /**
     * Clicks Convert, and Stop of the recording given, and waits until Convert is enabled again.
     * @return the highest value the first recording's progress bar showed.
     */
    private static int convert(List<Recording> recordings, Recording stop) throws Exception {
        JButton convert = Gui.find(mFrame, JButton.class, "Convert");
        JProgressBar progress = Gui.findAll(recordings.get(0), JProgressBar.class).get(0);
        // An array lets the lambdas update the values: index 0 holds the highest progress value,
        // index 1 the most Stop buttons seen enabled at once.
        final int[] highest = {0, 0};
        progress.addChangeListener(e -> highest[0] = Math.max(highest[0], progress.getValue()));
        // Counts the recordings whose Stop is enabled, that is, that run at once.
        Timer running = new Timer(20, e -> {
            int count = 0;
            for (Recording recording : recordings) {
                count += Gui.find(recording, JButton.class, "Stop").isEnabled() ? 1 : 0;
            }
            highest[1] = Math.max(highest[1], count);
        });
        Gui.edt(() -> {
            // The timer starts before the click, so its polls cover the run from its start.
            running.start();
            convert.doClick();
        });
        // doClick ran synchronously inside edt, so the run has already begun and both Convert and
        // Quit must be disabled.
        assertFalse(convert.isEnabled() || Gui.find(mFrame, JButton.class, "Quit").isEnabled());
        if (stop != null) {
            JButton button = Gui.find(stop, JButton.class, "Stop");
            // The chosen recording is stopped only once its Stop is enabled, that is, once its own
            // run has begun.
            Gui.waitUntil("Stop", () -> button.isEnabled(), 60);
            Gui.edt(() -> button.doClick());
        }
        Gui.waitUntil("conversion", () -> convert.isEnabled(), 300);
        Gui.edt(() -> running.stop());
        assertTrue(Gui.find(mFrame, JButton.class, "Quit").isEnabled());
        // No poll may have seen two Stop buttons enabled at once, so the recordings ran one after
        // the other.
        assertEquals("numberOfThreads is 1", 1, highest[1]);
        return highest[0];
    }

    private static String mkvInfo(String title) throws Exception {
        File mkv = new File(mDirectory, title + ".mkv");
        assertTrue(mkv + " missing", mkv.isFile());
        return Gui.run("mkvmerge", "-J", mkv.getPath());
    }

    @Test
    public void xvidTwoPassWithOggVorbis() throws Exception {
        List<Recording> recordings = enterCutsAndChapters("Folge");
        choose("Xvid", "2-pass", false);
        int highest = convert(recordings, null);
        // The first recording's bar must have shown a value above 500 during the run.
        assertTrue(highest > 500);
        mkvInfo("Folge1");
        String info = mkvInfo("Folge0");
        assertTrue(info, info.contains("\"codec\": \"MPEG-4p2\"") && info.contains("\"codec\": \"Vorbis\""));
        assertTrue(info, info.contains("\"num_entries\": 2"));
        // The duration must be a ten-digit number starting with 4. Read as nanoseconds, that is
        // between 4 and 5 seconds, matching the 100 kept frames.
        assertTrue(info, info.matches("(?s).*\"duration\": 4[0-9]{9}.*"));
        // The two cuts must appear in the generated script as joined Trim ranges holding the frame
        // numbers that were entered.
        assertTrue(new String(Files.readAllBytes(new File(mDirectory, "video0-convert.avs").toPath())).contains("Trim(10,59)++Trim(100,149)"));
        String wav = Gui.run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", new File(mDirectory, "video0-audio.wav").getPath());
        assertEquals(4.0, Double.parseDouble(wav.trim()), 0.05);
        assertEquals("2 / 2", Gui.find(mFrame.getContentPane(), JProgressBar.class, null).getString());
    }

    @Test
    public void x264OnePassWithMp3() throws Exception {
        List<Recording> recordings = enterCutsAndChapters("Folge264-");
        choose("x264", "1-pass", true);
        // An MP3 encoder that ends after the video pass: the mux waits for it.
        File lame = new File(mDirectory.getParentFile(), "lame");
        Files.writeString(lame.toPath(), "#!/bin/sh\nsleep 4\nexec /usr/bin/lame \"$@\"\n");
        lame.setExecutable(true);
        Settings.getInstance().setProperty("lameMp3", lame.getPath());
        convert(recordings, null);
        String info = mkvInfo("Folge264-0");
        assertTrue(info, info.contains("\"codec\": \"AVC/H.264/MPEG-4p10\"") && info.contains("\"codec\": \"MP3\""));
        assertTrue(info, info.contains("\"num_entries\": 2"));
    }

    @Test
    public void unwritableScriptStopsConvert() throws Exception {
        enterCutsAndChapters("Unwritable");
        File script = new File(mDirectory, "video1-convert.avs");
        script.delete();
        // A directory in the place of the second recording's script makes writing that script
        // fail.
        script.mkdir();
        // Convert is clicked later because the error dialog it opens is modal and would block
        // inside edt.
        Gui.clickLater(Gui.find(mFrame, JButton.class, "Convert"));
        Dialog error = Gui.waitForDialog("Error");
        Gui.edt(() -> error.dispose());
        // The directory is removed so that tests run after this one can write the script again.
        script.delete();
        assertTrue(Gui.find(mFrame, JButton.class, "Convert").isEnabled());
        assertFalse(new File(mDirectory, "Unwritable0.mkv").exists());
    }

    @Test
    public void stopEndsOneRecordingsRun() throws Exception {
        List<Recording> recordings = enterCutsAndChapters("Stopped");
        convert(recordings, recordings.get(0));
        // Only the stopped first recording lacks its file; the second recording still runs to
        // completion.
        assertFalse(new File(mDirectory, "Stopped0.mkv").exists());
        mkvInfo("Stopped1");
    }
}
