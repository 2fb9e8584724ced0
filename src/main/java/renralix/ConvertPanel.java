/*
 * Builds a Swing form where the user picks a base directory by chooser, by drag and drop onto the
 * combo box or from the default directory in Settings, and fills the combo box with that directory
 * plus each subdirectory that holds .ts, .mpg or .m2v files. Selecting an entry loads that
 * directory's convert settings, optionally downloads an episode list for its stored series id, and
 * shows or refills one RecordingGroup in the lower grid row. The settings editor lives in an
 * undecorated dialog kept in a static field, and that dialog's activation state answers
 * hasNoFocus. Conversion, AviSynth creation, enabling and validation go to the RecordingGroup, so
 * they need a directory to have been selected first.
 */
package renralix;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import renralix.recording.RecordingGroup;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.ActionMouseListernerAdapter;
import utils.ExecutionHandler;
import utils.FocusChecking;
import utils.Helper;
import utils.IconLoader;
import utils.InternetDownload;
import utils.Localizer;
import utils.TextFieldFactory;

/**
 * This panel displays the recordings of a directory and controls their conversion.
 */
public class ConvertPanel extends JPanel implements DropTargetListener, FocusChecking {
    private PanelBuilder mPb;
    /**
     * Holds File objects: the base directory at index 0, then its qualifying subdirectories.
     */
    private JComboBox mDirectory;

    private JButton mDirectorySelection;
    private JButton mVideoAudioSettings;
    private ConvertSettings mConvertSettings;
    /**
     * Null until the first directory is selected; after that the same instance is refilled.
     */
    private RecordingGroup mRecordinGroup;
    private JProgressBar mProgressBar;
    /**
     * Static, so every ConvertPanel shares one dialog and each new panel replaces it.
     */
    private static JDialog mConvertSettingsDialog;
    /**
     * Episode page text after the "Episoden</b>" marker, or null when the selected directory has
     * no series id or the page lacks the marker.
     */
    private String mSeriesURLContent;
    /**
     * Static flag set by the dialog's window listener and read by hasNoFocus.
     */
    private static boolean mWindowsLostFocus;
    private FormLayout mLayout;

    public ConvertPanel() {

        // Nine columns with content in 2, 4, 6 and 8, where column 4 grows; rows 1, 3 and 5 hold
        // separator, directory row and progress row, and row 9 grows to hold the recording group.
        mLayout = new FormLayout("5dlu,default,3dlu,default:grow,3dlu,default,3dlu,default,5dlu", "default,5dlu,default,2dlu,default,5dlu,default,5dlu,fill:default:grow,5dlu");
        mPb = new PanelBuilder(mLayout, this);

        // One drop target for the combo box; a fresh DropTarget has no listener yet, so adding
        // this panel as its single listener does not raise TooManyListenersException.
        DropTarget target = new DropTarget();

        try {
            target.addDropTargetListener(this);
        } catch (TooManyListenersException e1) {
        }

        mDirectory = new JComboBox();
        TextFieldFactory.addComponentToAutoScrollFocusListener(mDirectory);
        mDirectory.setDropTarget(target);
        mDirectory.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Deselection events must not load a group.
                if (ItemEvent.SELECTED == e.getStateChange()) {
                    // The cast holds because only File objects are ever added to the combo box.
                    addRecordingGroup((File) e.getItem());
                }
            }
        });

        mDirectorySelection = new JButton(Localizer.getLocalizer().msg("selection"));
        mDirectorySelection.setIcon(IconLoader.loadIcon("folder-open"));
        TextFieldFactory.addComponentToAutoScrollFocusListener(mDirectorySelection);

        mDirectorySelection.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                selectDirectory();
            }
        });

        JButton explore = new JButton("Explore");
        explore.setIcon(IconLoader.loadIcon("folder-open"));
        explore.setHorizontalTextPosition(SwingConstants.LEFT);

        explore.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Opens the selected entry in an external file browser at a fixed path; with no
                // selection the argument becomes the text "null".
                ExecutionHandler handler = new ExecutionHandler(new String[] { "/usr/bin/nautilus", String.valueOf(mDirectory.getSelectedItem()) });

                try {
                    handler.execute();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }

        });

        mProgressBar = new JProgressBar();
        mProgressBar.setStringPainted(true);
        // A blank string is painted instead of the default percentage text until a conversion sets
        // its own.
        mProgressBar.setString(" ");

        mConvertSettings = new ConvertSettings();

        mConvertSettings.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(10, 10, 10, 10)));

        mConvertSettingsDialog = new JDialog();
        mConvertSettingsDialog.setUndecorated(true);

        mConvertSettingsDialog.setContentPane(mConvertSettings);
        mConvertSettingsDialog.pack();

        mVideoAudioSettings = new JButton("<< " + Localizer.getLocalizer().msg("videoAudioSettings"));
        mVideoAudioSettings.setIcon(IconLoader.loadIcon("audio-video-prop"));
        mVideoAudioSettings.setHorizontalTextPosition(SwingConstants.LEFT);
        TextFieldFactory.addComponentToAutoScrollFocusListener(mVideoAudioSettings);
        // Inside the anonymous adapter "this" is the adapter, so the panel is captured here.
        final ConvertPanel me = this;
        mConvertSettingsDialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                mConvertSettings.clearCurrentFocusField();
            }

            public void windowDeactivated(WindowEvent e) {
                mWindowsLostFocus = true;
            }

            public void windowActivated(WindowEvent e) {
                // Makes this panel the current focus checker while the settings dialog is active,
                // so hasNoFocus then returns false.
                Helper.setCurrentFocusChecking(me);
                mWindowsLostFocus = false;
            }
        });

        mVideoAudioSettings.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (KeyEvent.VK_ENTER == e.getKeyCode() || KeyEvent.VK_SPACE == e.getKeyCode() || KeyEvent.VK_ESCAPE == e.getKeyCode()) {
                    // Enter, Space and Escape on the settings button all close the dialog.
                    mConvertSettingsDialog.dispose();
                }
            }
        });

        ActionMouseListernerAdapter.create(mVideoAudioSettings, mConvertSettingsDialog, Localizer.getLocalizer().msg("videoAudioSettings"));
        mPb.addSeparator(Localizer.getLocalizer().msg("converting"), Helper.cc.xyw(1, 1, 9));

        mPb.addLabel(Localizer.getLocalizer().msg("directory"), Helper.cc.xy(2, 3));
        mPb.add(mDirectory, Helper.cc.xy(4, 3));
        mPb.add(mDirectorySelection, Helper.cc.xy(6, 3));
        mPb.add(explore, Helper.cc.xy(8, 3));
        // Columns 6 and 8 share one width so the selection and explore buttons match; rows 1 and 3
        // share one height.
        mLayout.setColumnGroups(new int[][] { { 6, 8 } });
        mLayout.setRowGroups(new int[][] { { 1, 3 } });
        mPb.addLabel(Localizer.getLocalizer().msg("progress"), Helper.cc.xy(2, 5));
        mPb.add(mProgressBar, Helper.cc.xy(4, 5));
        // The settings button spans columns 6 to 8, under both buttons of the directory row.
        mPb.add(mVideoAudioSettings, Helper.cc.xyw(6, 5, 3));

        //add default directory if present
        setBaseDir(Settings.getInstance().getDefaultDirectory());
    }

    private void selectDirectory() {

        // A cancelled chooser gives null, and anything that is not a directory is ignored.
        File directory = Helper.chooseDirectory();

        if (null != directory && directory.isDirectory()) {
            setBaseDir(directory);
        }

    }

    public void saveSettings() {

        mConvertSettings.saveSettings((File) mDirectory.getSelectedItem());

    }

    /**
     * Clearing the combo box first fires only a deselection, which the item listener skips.
     */
    private void setBaseDir(File directory) {
        if (null != directory) {
            mDirectory.removeAllItems();
            // Adding to an empty combo box model selects that item, which fires the item listener
            // and loads its recording group; setSelectedIndex(0) then changes nothing.
            mDirectory.addItem(directory);
            mDirectory.setSelectedIndex(0);

            // Only direct children are checked, and one matches when it holds at least one file
            // whose lower-cased name ends in .ts, .mpg or .m2v; for example "Show/ep1.TS" makes
            // "Show" an entry. A null listing counts as no files.
            File[] subDirs = directory.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    if (pathname.isDirectory()) {
                        File[] recordingFiles = pathname.listFiles(new FileFilter() {

                            public boolean accept(File pathname) {
                                if (pathname.getName().toLowerCase().endsWith(".ts") || pathname.getName().toLowerCase().endsWith(".mpg") || pathname.getName().toLowerCase().endsWith(".m2v")) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }

                        });

                        if (null != recordingFiles && recordingFiles.length > 0) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            });

            // listFiles returns null when the base cannot be listed, and then only the base entry
            // remains.
            if (null != subDirs) {
                for (File subDir : subDirs) {
                    mDirectory.addItem(subDir);
                }
            }
        }

    }

    /**
     * Looks up a recording name in the downloaded episode list and returns the matching entry.
     * Without a list, or without a match, it returns the name as given.
     */
    public String getNameFromInternetForName(String tempName) {

        try {
            // A purely numeric name such as "5" becomes "<br>5", so it only matches an episode
            // number at the start of a list line.
            Integer.parseInt(tempName);
            tempName = "<br>" + tempName;
        } catch (NumberFormatException e1) {
            //ignore
        }
        if (null != mSeriesURLContent) {

            try {

                // Each replacement swaps one character for one, so a match position in searchText
                // is the same position in mSeriesURLContent.
                String searchText = mSeriesURLContent.replace(".", " ").replace("_", " ").replace("-", " ").toLowerCase().replace(",", " ").replace("?", " ").replace("!", " ");
                // Underscores, hyphens, dots and "!" in the name become \s+, so "my_show-name"
                // matches "my show name"; other regex characters in the name stay active, and an
                // invalid pattern ends in the catch below.
                Pattern p = Pattern.compile(tempName.toLowerCase().trim().replace("_", "\\s+").replace("-", "\\s+").replace(".", "\\s+").replace("!", "\\s+"));
                Matcher m = p.matcher(searchText);

                if (m.find()) {
                    int index = m.start();

                    if (tempName.startsWith("<br>")) {
                        // Moving past the matched "<br>" makes indexOf find the next tag as the
                        // line end; without it the end would equal the start tag's position and
                        // lie before the computed begin.
                        index += 4;
                    }
                    // Cuts the whole list line between the enclosing "<br>" tags and drops
                    // question marks.
                    tempName = mSeriesURLContent.substring(mSeriesURLContent.lastIndexOf("<br>", index) + 4, mSeriesURLContent.indexOf("<br>", index)).replace("?", "");

                    // The text before the first dot is the episode number; a line without a dot
                    // throws here, and the unpadded line is returned.
                    String number = tempName.substring(0, tempName.indexOf(".")).trim();

                    // Pads the number to three digits: "7. Pilot" becomes "007. Pilot" and "12. X"
                    // becomes "012. X".
                    if (number.length() == 1) {
                        tempName = "00" + tempName.trim();
                    } else if (number.length() == 2) {
                        tempName = "0" + tempName.trim();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The "<br>" prefix only anchors the search; it is no part of a title.
        return tempName.replaceFirst("^<br>", "");
    }

    private void addRecordingGroup(File directory) {
        if (null != directory) {
            this.mConvertSettings.loadSettings(directory);

            // The series id is stored per directory and defaults to empty, which skips the
            // download.
            String id = Settings.getInstance().getPropertyForDirectory(directory, "seriesId", "");
            // Reset first so a previous directory's episode list is never used for this one.
            mSeriesURLContent = null;

            if (id.trim().length() > 0) {
                mSeriesURLContent = InternetDownload.getUrlContent("http://www.fernsehserien.de/index.php?serie=" + id);

                // Keeps only the text after the 12-character "Episoden</b>" marker plus one more
                // character; a page without the marker gives no list.
                if (null != mSeriesURLContent && mSeriesURLContent.contains("Episoden</b>")) {
                    mSeriesURLContent = mSeriesURLContent.substring(mSeriesURLContent.indexOf("Episoden</b>") + 13);
                } else {
                    mSeriesURLContent = null;
                }

            }

            if (this.mRecordinGroup == null) {

                mRecordinGroup = new RecordingGroup(directory, this);
                // The group spans all nine columns of the growing row 9.
                this.mPb.add(mRecordinGroup, Helper.cc.xyw(1, 9, 9));
            } else {
                this.mRecordinGroup.clearRecordings();
                this.mRecordinGroup.addRecordings(directory);
            }

        }

        // Runs on every call, even with a null directory: after a 50 ms pause on its own thread it
        // applies the showBorderForScrollPanes setting, and an interrupted sleep just continues.
        new Thread("border showing thread") {

            public void run() {
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    // ignore
                }
                Helper.updateVisibilityOfScrollPaneBoders(Settings.getInstance().getProperty("showBorderForScrollPanes").equals("true"));
            }

        }.start();

    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
     */
    public void dragEnter(DropTargetDragEvent dtde) {

        // The combo box is disabled while a conversion runs, so drags are refused then.
        if (mDirectory.isEnabled()) {

            DataFlavor[] fl = dtde.getCurrentDataFlavors();
            Transferable t = dtde.getTransferable();

            // Flavors that fail to deliver data are skipped through the empty catch.
            for (DataFlavor f : fl) {
                try {
                    Object data = t.getTransferData(f);

                    if (data instanceof List<?>) {
                        List<?> l = (List<?>) data;
                        for (Object o : l) {
                            if (o instanceof File && ((File) o).isDirectory()) {
                                // Accept or reject is called per list element, so the last element
                                // checked decides the answer.
                                dtde.acceptDrag(dtde.getDropAction());
                            } else {
                                dtde.rejectDrag();
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        } else {
            dtde.rejectDrag();
        }
    }

    /**
     * The drop is accepted before the data is read. The first directory in the list becomes the
     * base directory and completes the drop. Each non-directory seen before it calls rejectDrop and
     * dropComplete(false).
     */
    public void drop(DropTargetDropEvent dtde) {

        if (mDirectory.isEnabled()) {

            DataFlavor[] fl = dtde.getCurrentDataFlavors();
            Transferable t = dtde.getTransferable();
            // Transfer data of a drop can only be read after acceptDrop.
            dtde.acceptDrop(dtde.getDropAction());

            for (DataFlavor f : fl) {
                try {
                    Object data = t.getTransferData(f);

                    if (data instanceof List<?>) {
                        List<?> l = (List<?>) data;
                        for (Object o : l) {
                            if (o instanceof File && ((File) o).isDirectory()) {
                                setBaseDir((File) o);
                                dtde.dropComplete(true);
                                // The break leaves only the element loop; later flavors are still
                                // read and can set the base directory again.
                                break;
                            } else {
                                dtde.rejectDrop();
                                dtde.dropComplete(false);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
     */
    public void dragOver(DropTargetDragEvent dtde) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
     */
    public void dropActionChanged(DropTargetDragEvent dtde) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
     */
    public void dragExit(DropTargetEvent dte) {

    }

    /**
     * Updates the look and feel of this panel and its child components.
     * 
     */
    public void updateLookAndFeel() {
        SwingUtilities.updateComponentTreeUI(this);
        // The settings panel sits in the separate dialog, outside this panel's component tree, so
        // it is updated on its own.
        SwingUtilities.updateComponentTreeUI(mConvertSettings);
        // Resizes the dialog to the preferred sizes of the new look and feel.
        mConvertSettingsDialog.pack();
        // mRecordinGroup is created only once a directory is chosen.
        if (mRecordinGroup != null) {
            SwingUtilities.updateComponentTreeUI(mRecordinGroup);
            mRecordinGroup.updateLookAndFeel();
        }

    }

    /**
     * create AviSynth files
     * 
     */
    void createAviSynthFiles() throws IOException {
        // Needs the recording group, which exists only after a directory was selected.
        mRecordinGroup.createAviSynthFiles(this.mConvertSettings);
    }

    /**
     * Convert the recordings with the current settings
     * 
     */
    public void convert() {
        // Locks the directory and settings controls before the group starts converting and reports
        // on the progress bar; they are not unlocked here.
        setEnabled(false);
        mRecordinGroup.convert(this.mProgressBar, this.mConvertSettings);
    }

    /**
     * @return boolean
     * @see utils.FocusChecking#hasNoFocus()
     */
    public boolean hasNoFocus() {
        // True while the shared settings dialog is inactive.
        return mWindowsLostFocus;
    }

    public ConvertSettings getConvertSettings() {
        return mConvertSettings;
    }

    /**
     * Enables or disables the controls of this panel.
     * 
     * @param value
     */
    public void setEnabled(boolean value) {
        mDirectory.setEnabled(value);
        // Needs the recording group to exist.
        mRecordinGroup.setEnabled(value);
        mDirectorySelection.setEnabled(value);
        mVideoAudioSettings.setEnabled(value);
    }

    public void updateConvertSettings() {
        mConvertSettings.updateEnabledState();
        if (mRecordinGroup != null) {
            // Skipped until a directory has created the group.
            mRecordinGroup.updateFindCutsEnabled();
        }
    }

    public int validateEntries() {
        // Delegates to the group, so a directory must have been selected first.
        return mRecordinGroup.validateEntries();
    }

}
