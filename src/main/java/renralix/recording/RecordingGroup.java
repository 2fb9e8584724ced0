package renralix.recording;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import renralix.ConvertPanel;
import renralix.ConvertSettings;
import renralix.RenraLix;
import renralix.Settings;
import utils.Helper;

/**
 * The recordings of a directory, one panel a recording file, one under the other. It keeps the
 * settings of the directory and runs the conversion of its recordings.
 */
public class RecordingGroup extends JPanel {
    private ConvertPanel mParent;
    private File mDirectory;
    private List<Recording> mRecordings = new ArrayList<Recording>();

    public RecordingGroup(File directory, ConvertPanel parent) {
        mParent = parent;
        setOpaque(false);
        addRecordings(directory);
    }

    /**
     * Shows one recording panel for each .ts, .mpg and .m2v file of the directory, sorted by name.
     */
    public void addRecordings(File directory) {
        mDirectory = directory;
        File[] files = directory.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                String name = pathname.getName().toLowerCase();
                return pathname.isFile() && (name.endsWith(".ts") || name.endsWith(".mpg") || name.endsWith(".m2v"));
            }
        });
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                mRecordings.add(new Recording(files, file, this, mParent.getNameFromInternetForName(Recording.getTitleForFile(file))));
            }
        }
        layoutRecordings();
    }

    public void clearRecordings() {
        mRecordings.clear();
        layoutRecordings();
    }

    public void removeRecording(Recording recording) {
        mRecordings.remove(recording);
        layoutRecordings();
    }

    private void layoutRecordings() {
        removeAll();
        FormLayout layout = new FormLayout("fill:default:grow", "");
        PanelBuilder pb = new PanelBuilder(layout, this);
        for (Recording recording : mRecordings) {
            layout.appendRow(RowSpec.decode("default"));
            pb.add(recording, Helper.cc.xy(1, pb.getRowCount()));
        }
        revalidate();
        repaint();
    }

    /**
     * @return the place of the recording in the group; its files are named video<index>...
     */
    public int getMyIndex(Recording recording) {
        return mRecordings.indexOf(recording);
    }

    /**
     * @return the value stored for the directory of the group.
     */
    public String getProperty(String key, String defaultValue) {
        return Settings.getInstance().getPropertyForDirectory(mDirectory, key, defaultValue);
    }

    public ConvertSettings getConvertSettings() {
        return mParent.getConvertSettings();
    }

    public void setEnabled(boolean value) {
        super.setEnabled(value);
        for (Recording recording : mRecordings) {
            recording.setEnabled(value);
        }
    }

    public void updateFindCutsEnabled() {
        for (Recording recording : mRecordings) {
            recording.updateFindCutsEnabled();
        }
    }

    public void updateLookAndFeel() {
        for (Recording recording : mRecordings) {
            recording.updateLookAndFeel();
        }
    }

    /**
     * @return the worst result of the recordings: RenraLix.IS_VALID, IS_WARNING or IS_NOT_VALID.
     */
    public int validateEntries() {
        int result = RenraLix.IS_VALID;
        for (Recording recording : mRecordings) {
            result = Math.max(result, recording.validateEntries());
        }
        return result;
    }

    /**
     * Keeps the settings of the directory, the cuts and chapters of the first recording among them,
     * and writes the files of every recording.
     */
    public void createAviSynthFiles(ConvertSettings settings) throws IOException {
        mParent.saveSettings();
        if (!mRecordings.isEmpty()) {
            Recording first = mRecordings.get(0);
            Settings.getInstance().setPropertyForDirectory(mDirectory, "cutCount", String.valueOf(first.getCutCount()));
            Settings.getInstance().setPropertyForDirectory(mDirectory, "chapterCount", String.valueOf(first.getChapterCount()));
            for (int i = 0; i < first.getChapterCount(); i++) {
                Settings.getInstance().setPropertyForDirectory(mDirectory, "chapter" + (i + 1), first.getChapterSettingsForChapter(i));
            }
        }
        Settings.getInstance().saveSettings(null);
        for (Recording recording : mRecordings) {
            recording.createAviSynthFiles(settings);
        }
    }

    /**
     * Converts the recordings off the event thread, at most "numberOfThreads" at once, and shows on
     * the bar how many are done. At the end Convert, Quit and the panel are enabled again.
     */
    public void convert(final JProgressBar progressBar, ConvertSettings settings) {
        RenraLix.setConvertRunning(true);
        final List<Thread> conversions = new ArrayList<Thread>();
        for (Recording recording : mRecordings) {
            conversions.add(recording.convert(settings));
        }
        new Thread("conversion") {
            public void run() {
                ExecutorService pool = Executors.newFixedThreadPool(Integer.parseInt(Settings.getInstance().getProperty("numberOfThreads")));
                CompletionService<Object> done = new ExecutorCompletionService<Object>(pool);
                for (Thread conversion : conversions) {
                    done.submit(conversion, null);
                }
                showProgress(progressBar, 0, conversions.size());
                for (int i = 1; i <= conversions.size(); i++) {
                    try {
                        done.take();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    showProgress(progressBar, i, conversions.size());
                }
                pool.shutdown();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        RenraLix.setConvertRunning(false);
                        mParent.setEnabled(true);
                    }
                });
            }
        }.start();
    }

    private static void showProgress(final JProgressBar progressBar, final int done, final int count) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressBar.setMaximum(count);
                progressBar.setValue(done);
                progressBar.setString(done + " / " + count);
            }
        });
    }
}
