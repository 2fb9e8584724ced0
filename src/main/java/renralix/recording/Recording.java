/*
 * A Swing panel for one recording in a recording group: the user picks a source file, edits its
 * title, cuts and chapters, and from here the external conversion chain is prepared and run. The
 * constructor lays out a selection row above a CutGroup and an EditionEntry, which are wired to
 * each other and to this panel. createAviSynthFiles writes the video<index>-convert.avs script and
 * the .mux options file that the thread returned by convert later reads. That thread runs each
 * external program through ExecutionHandler in turn and keeps the current one in
 * mExecutionHandler, so the stop button can destroy it and set mStop, which later stages check
 * before starting. findCuts runs the program configured as virtualDub on its own thread while
 * clipboard tracking is active.
 */
package renralix.recording;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import renralix.RenraLix;
import renralix.ConvertSettings;
import renralix.Settings;
import renralix.recording.chapters.EditionEntry;
import renralix.recording.cut.CutGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import utils.ActionMouseListernerAdapter;
import utils.ClipboardTracking;
import utils.ExecutionHandler;
import utils.Helper;
import utils.IconLoader;
import utils.Localizer;
import utils.TextFieldFactory;

/**
 * This class holds the whole completion of recording
 * which contains all components to process on a recording.
 */
public class Recording extends JPanel
{

    /**
     * Holds the candidate recording files; its selected item is the source for the title, for cut
     * finding and for every file path built during conversion.
     */
    private JComboBox mRecordingSelection;

    private JButton mCancelConverting;
    /**
     * One bar shared by all conversion stages; each stage resets it and hands it to the reader
     * thread of the process it starts.
     */
    private JProgressBar mProgress;

    private CutGroup mCutGroup;
    private EditionEntry mEditionEntry;
    /**
     * Owning group: supplies this panel's index, the stored properties, the convert settings panel
     * and removal.
     */
    private RecordingGroup mParent;
    private JTextField mTitle;
    private JButton mDelete;
    /**
     * Written by the stop button on the event thread and read by the conversion thread between
     * stages, hence volatile; each conversion run sets it back to false when it starts.
     */
    private volatile boolean mStop;

    /**
     * Handler of the external process most recently started by a conversion; each stage replaces
     * it, so the stop button reaches only the latest process.
     */
    private ExecutionHandler mExecutionHandler;

    /**
     * Prefixes handed to the progress reader so the bar shows which video pass or the mux stage is
     * running.
     */
    public static String ONE_PASS = "1-pass: ";
    public static String TWO_PASS_FIRST = "2-pass first: ";
    public static String TWO_PASS_SECOND = "2-pass second: ";
    public static String MUX = "MUX: ";

    /**
     * Non-null only while a findCuts run is in progress; getClipboardTracking exposes it.
     */
    private ClipboardTracking mClipboardTracking;

    private JButton mFindCuts;


    /**
     * Fills the combo with files, selects selectedItem in it and starts with aTitle as the title,
     * not one derived from the file name.
     */
    public Recording(File[] files, File selectedItem, RecordingGroup parent, String aTitle)
    {
        mParent = parent;

        // Eight columns and six rows: the selection panel spans columns 1 to 7 of row 1, row 3
        // grows and holds the cut group in column 1, a vertical separator in column 4 and the
        // edition entry in column 7, and row 5 holds a horizontal separator.
        FormLayout panelLayout = new FormLayout("170dlu:grow,5dlu,3dlu,default,3dlu,5dlu,150dlu:grow,1dlu",
                                                "default,5dlu,fill:70dlu:grow,5dlu,default,5dlu");

        PanelBuilder pb = new PanelBuilder(panelLayout, this);
        setOpaque(false);

        mRecordingSelection = new JComboBox(files);
        TextFieldFactory.addComponentToAutoScrollFocusListener(mRecordingSelection);
        TextFieldFactory.addComponentToAutoScrollFocusListener(mRecordingSelection.getEditor().getEditorComponent());
        // Shows only the file name instead of the full path: setText is called reflectively on the
        // component the default renderer returns.
        mRecordingSelection.setRenderer(new DefaultListCellRenderer()
                            {
                                public Component getListCellRendererComponent(JList list,
                                                                              Object value,
                                                                              int index,
                                                                              boolean isSelected,
                                                                              boolean cellHasFocus)
                                {
                                    Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                                    try
                                    {
                                        Method setText = c.getClass().getMethod("setText", String.class);
                                        // Values that are not files keep the default text, and any
                                        // reflection failure leaves the component as the default
                                        // renderer made it.
                                        if (value instanceof File)
                                        {
                                            setText.invoke(c, ((File)value).getName());
                                        }
                                    } catch (Exception e)
                                    {
                                        // ignore
                                    }
                                    return c;
                                }
                            }
        );

        // The item listener is added only at the end of the constructor, so this initial selection
        // fires no setTitle and the passed title stays.
        mRecordingSelection.setSelectedItem(selectedItem);
        mRecordingSelection.setEditable(false);

        mFindCuts = new JButton(Localizer.getLocalizer().msg("recording.findCuts"));
        mFindCuts.setToolTipText(Localizer.getLocalizer().msg("recording.findCuts.tooltip"));
        // The button is enabled only when a non-blank virtualDub path is configured.
        updateFindCutsEnabled();
        mFindCuts.setIcon(IconLoader.loadIcon("cut-point-find"));
        mFindCuts.setHorizontalTextPosition(SwingUtilities.RIGHT);
        mFindCuts.setVerticalTextPosition(SwingUtilities.CENTER);
        TextFieldFactory.addComponentToAutoScrollFocusListener(mFindCuts);
        mFindCuts.addActionListener(new ActionListener()
                            {
                                public void actionPerformed(ActionEvent e)
                                {
                                    findCuts();
                                }
                            }
        );

        mTitle = TextFieldFactory.createSimpleTextField();
        mTitle.setText(aTitle);

        mDelete = new JButton(Localizer.getLocalizer().msg("recording.delete"));
        mDelete.setIcon(IconLoader.loadIcon("remove-recording"));
        TextFieldFactory.addComponentToAutoScrollFocusListener(mDelete);
        mDelete.setBackground(new Color(128, 0, 0));
        mDelete.setForeground(Color.white);
        mDelete.addActionListener(new ActionListener()
                            {
                                public void actionPerformed(ActionEvent e)
                                {
                                    delete();
                                }
                            }
        );

        mCancelConverting = new JButton(Localizer.getLocalizer().msg("recording.stop"));
        mCancelConverting.setIcon(IconLoader.loadIcon("process-stop"));
        TextFieldFactory.addComponentToAutoScrollFocusListener(mCancelConverting);
        mCancelConverting.setEnabled(false);
        mCancelConverting.addActionListener(new ActionListener()
                                {
                                    public void actionPerformed(ActionEvent e)
                                    {
                                        try
                                        {
                                            // mStop is set before the process is destroyed, so
                                            // when the conversion thread's waitFor returns it
                                            // skips the stages that check the flag. If no
                                            // conversion has started, mExecutionHandler is null
                                            // and the exception is swallowed by the catch below.
                                            mStop = true;
                                            mExecutionHandler.getProcess().destroy();
                                            // The Thread object serves only as a Runnable:
                                            // invokeLater calls its run method on the event
                                            // dispatch thread, where it sleeps half a second and
                                            // then clears the bar.
                                            SwingUtilities.invokeLater(new Thread()
                                                                {
                                                                    public void run()
                                                                    {
                                                                        try { sleep(500); } catch (Exception ee) {};
                                                                        mProgress.setValue(0);
                                                                        mProgress.setString("");
                                                                    }
                                                                }
                                            );

                                        } catch (Exception ee)
                                        {
                                            // ignore
                                        }
                                    }
                                }
        );

        mProgress = new JProgressBar();
        mProgress.setStringPainted(true);
        mProgress.setMaximum(1000);
        mProgress.setString("");


        // Three rows: file selection with the find cuts button, title with the delete button, and,
        // after a 2dlu gap, progress with the stop button.
        JPanel recordingSelection = new JPanel(new FormLayout("default,3dlu,10dlu:grow,5dlu,default",
                                                              "default,default,2dlu,default"));
        recordingSelection.setOpaque(false);
        recordingSelection.add(new JLabel(Localizer.getLocalizer().msg("recording.selection")), Helper.cc.xy(1, 1));
        recordingSelection.add(mRecordingSelection, Helper.cc.xy(3, 1));
        recordingSelection.add(mFindCuts, Helper.cc.xy(5, 1));
        recordingSelection.add(new JLabel(Localizer.getLocalizer().msg("recording.title")), Helper.cc.xy(1, 2));
        recordingSelection.add(mTitle, Helper.cc.xy(3, 2));
        recordingSelection.add(mDelete, Helper.cc.xy(5, 2));
        recordingSelection.add(new JLabel(Localizer.getLocalizer().msg("progress")), Helper.cc.xy(1, 4));
        recordingSelection.add(mProgress, Helper.cc.xy(3, 4));
        recordingSelection.add(mCancelConverting, Helper.cc.xy(5, 4));

        pb.add(recordingSelection, Helper.cc.xyw(1, 1, 7));

        // EditionEntry is created first because CutGroup takes it in its constructor, and
        // loadSettings needs the cut count the new CutGroup reports, so this order has to stay.
        mEditionEntry = new EditionEntry(this);
        mCutGroup = new CutGroup(mEditionEntry, this);
        mEditionEntry.loadSettings(mCutGroup.getCutCount(), this);
        pb.add(mCutGroup, Helper.cc.xy(1, 3));
        pb.add(new JSeparator(JSeparator.VERTICAL), Helper.cc.xy(4, 3));
        pb.add(mEditionEntry, Helper.cc.xy(7, 3));
        pb.add(new JSeparator(), Helper.cc.xyw(1, 5, 7));


        // Picking another file replaces the title with one derived from its name; deselection
        // events are ignored.
        mRecordingSelection.addItemListener(new ItemListener()
                    {
                        public void itemStateChanged(ItemEvent e)
                        {
                            if (ItemEvent.SELECTED == e.getStateChange())
                            {
                                setTitle((File)e.getItem());
                            }
                        }
                    }
        );

    }


    private void setTitle(File selected)
    {
        if (null != selected)
        {
            mTitle.setText(getTitleForFile(selected));
        }
    }


    /**
     * The title a recording file gets: the part of its name after "SPLIT", up to the extension.
     */
    static String getTitleForFile(File selected)
    {
        String name = selected.getName();
        // Example: for "Show_SPLIT_Title.avi" indexOf gives 5, adding the five letters of SPLIT
        // gives 10, substring(10, 16) is "_Title" and the leading underscore is dropped, so the
        // title is "Title". Without SPLIT, "movie.avi" yields "movie".
        int index = name.indexOf("SPLIT");
        if (index < 0)
        {
            index = 0;
        } else
        {
            index += 5;
        }

        // A name without a dot, or with SPLIT after the last dot, gives an end index before the
        // start, and substring throws StringIndexOutOfBoundsException.
        name = name.substring(index, name.lastIndexOf("."));
        // Only one leading separator is removed: "__x" keeps one underscore before trim.
        if (name.startsWith("_") || name.startsWith("-"))
        {
            name = name.substring(1);
        }
        return name.trim();
    }


    private void findCuts()
    {
        // Runs on its own thread because it blocks until the external program exits; the button
        // stays disabled for the whole run, so this panel can't start a second one meanwhile.
        new Thread()
        {
            public void run()
            {
                mFindCuts.setEnabled(false);

                // protect clipboard!
                mClipboardTracking = new ClipboardTracking();
                mClipboardTracking.addComponent(mCutGroup);
                mClipboardTracking.addComponent(mEditionEntry);
                mClipboardTracking.addComponent(mParent.getConvertSettings());

                // Only one cut-finding process is kept application-wide: exitValue throws
                // IllegalThreadStateException while the process is still alive, and in that case
                // it is destroyed before a new one starts.
                Process cutFinding = RenraLix.getCurrentCutFindingProcess();
                if (null != cutFinding)
                {
                    try
                    {
                        cutFinding.exitValue();
                    } catch (Exception e)
                    {
                        try
                        {
                            cutFinding.destroy();
                        } catch (Exception ee)
                        {
                            // ignore
                        }
                    }
                }
                File file = (File)mRecordingSelection.getSelectedItem();
                try
                {
                    String vDub = Settings.getInstance().getFilePathAsString("virtualDub");

                    // With no selected file no process is started, and the run goes straight to
                    // clearing the tracking and enabling the button again.
                    if (null != file)
                    {
                        // The program configured as virtualDub gets the quoted absolute path of
                        // the selected file as its argument.
                        ExecutionHandler handler = new ExecutionHandler(quote(file.getAbsolutePath()), vDub);
                        handler.execute();

                        // protect clipboard!
                        mClipboardTracking.trackClipboard();
                        // Auto-hide is switched off while the program runs, and the process is
                        // registered globally so that a later findCuts, from any recording, can
                        // end it.
                        ActionMouseListernerAdapter.setAutoHideEnabled(false);
                        RenraLix.setCurrentCutFindingProcess(handler.getProcess());
                        handler.getProcess().waitFor();
                        mClipboardTracking.stopClipboardTracking();
                        ActionMouseListernerAdapter.setAutoHideEnabled(true);

                    }
                } catch (Exception e)
                {
                    // On failure clipboard tracking is stopped, and the flow then reaches the same
                    // final steps as a normal run.
                    mClipboardTracking.stopClipboardTracking();
                }
                mClipboardTracking = null;
                mFindCuts.setEnabled(true);
            }
        }.start();


    }

    private void delete()
    {
        // Removal is left to the owning group, which takes this panel out of its list.
        mParent.removeRecording(this);

    }

    int getCutCount()
    {
        return mCutGroup.getCutCount();
    }

    int getChapterCount()
    {
        return mEditionEntry.getChapterCount();
    }

    String getChapterSettingsForChapter(int index)
    {
        return mEditionEntry.getChapterSettingsForChapter(index);
    }

    public String getChapterSettingsForChapterFromSettings(int i)
    {
        // Stored chapter keys are 1-based: index 0 reads "chapter1", and a missing key gives an
        // empty string.
        return mParent.getProperty("chapter" + (i + 1), "");
    }

    public int getCutCountFromSettings()
    {
        // Without a stored value a recording has one cut; a non-numeric value makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(mParent.getProperty("cutCount", "1"));
    }

    public int getChapterCountFromSettings()
    {
        // Without a stored value a recording has no chapters; a non-numeric value throws as above.
        return Integer.parseInt(mParent.getProperty("chapterCount", "0"));
    }

    public void updateLookAndFeel()
    {
        // updateComponentTreeUI covers the Swing tree, and the child panels then get their own
        // update call.
        SwingUtilities.updateComponentTreeUI(this);
        mCutGroup.updateLookAndFeel();
        mEditionEntry.updateLookAndFeel();
    }

    /**
     * Writes the files the conversion reads, named from video<index> in the source's folder.
     * Example: source /rec/show.avi at index 2 gives the source script /rec/show.avi.avs, the
     * chapter file via EditionEntry, /rec/video2-convert.avs and /rec/video2.mux. An I/O failure
     * propagates to the caller.
     */
    void createAviSynthFiles(ConvertSettings settings) throws IOException
    {
        //------------------------------------------
        // create AviSynth file / temp path
        int myIndex = mParent.getMyIndex(this);
        // A null selection, as with an empty file list, makes this line throw
        // NullPointerException.
        String videoOrg = ((File)mRecordingSelection.getSelectedItem()).getAbsolutePath();

        File src = new File(videoOrg + ".avs");
        String video = new File(videoOrg).getParent() + File.separator + "video" + myIndex;

        mEditionEntry.createChapterFile(mCutGroup, video);

        File target = new File(video + "-convert.avs");
        File mux = new File(video + ".mux");
        // RandomAccessFile in "rw" mode doesn't truncate an existing file, so without this delete
        // a shorter new script would keep the tail of the old one.
        if (target.isFile())
        {
            target.delete();
        }
        if (mux.isFile())
        {
            mux.delete();
        }

        // A one-line source script is only created when none exists, so an existing .avs is reused
        // unchanged. The path is written in UTF-8.
        if (!src.isFile())
        {
            // create avisynth entry
            try (RandomAccessFile write = new RandomAccessFile(src, "rw"))
            {
                write.write(("FFVideoSource(\"" + videoOrg + "\")").getBytes(StandardCharsets.UTF_8));
            }
        }
        // A file that can't be written stops the conversion: the exception goes to the caller.
        try (RandomAccessFile read = new RandomAccessFile(src, "r");
             RandomAccessFile write = new RandomAccessFile(target, "rw");
             FileOutputStream muxOutput = new FileOutputStream(mux))
        {
            // The global filter text from the settings comes first, with CRLF line ends turned
            // into \n so it matches the lines that follow.
            write.writeBytes(Settings.getInstance().getProperty("aviSynthFilter").replace("\r\n", "\n") + "\n");

            String line = null;
            // readLine maps each byte to one char and writeBytes writes back the low byte of each
            // char, so the source script's bytes, its UTF-8 path included, are copied unchanged.
            while (null != (line = read.readLine()))
            {
                write.writeBytes(line + "\n");
            }
            write.writeBytes("\n");
            // Order in the script: filter text, source lines, a blank line, the cut string from
            // CutGroup, then the conversion settings' text.
            write.writeBytes(mCutGroup.getAviSynthCutString() + "\n");
            write.writeBytes(settings.getAviSynthText());

            /*
 * The options can be put in an options file. Each line of the file represents one option.
 * The name and the parameter to an option have to be on separate lines.
 * Lines that begin with a # are treated like comments. You may use spaces within lines.
             */
            // write bom
            muxOutput.write(0xef);
            muxOutput.write(0xbb);
            muxOutput.write(0xbf);

            // Each option and each of its values goes on its own line, as the options file format
            // described above requires.
            BufferedWriter writeMux = new BufferedWriter(new OutputStreamWriter(muxOutput, "UTF8"));
            writeMux.write("--output-charset\n");
            writeMux.write("UTF-8\n");
            writeMux.write("-o\n");
            // The output lands next to the mux file and is named after the title field as typed,
            // e.g. /rec/Title.mkv for the title "Title".
            writeMux.write(mux.getParent() + "/" + mTitle.getText() + ".mkv\n");
            writeMux.write("--default-duration\n");
            // Track 0 is given 25 frames per second, the same rate convert passes to CutGroup for
            // the audio cut commands.
            writeMux.write("0:25fps\n");
            if (settings.isChangeAspectRatio())
            {
                writeMux.write("--aspect-ratio\n");
                writeMux.write("0:" + settings.getAspectRatio() + "\n");
            }
            // The video track name matches the encoder output convert writes: video<index>-out.avi
            // when settings.isXvid, else video<index>-out.avc.
            writeMux.write(video + "-out." + (settings.isXvid() ? "avi" : "avc") + "\n");
            writeMux.write("--language\n");
            writeMux.write("0:ger\n");
            // At most one audio file is added, ogg taking precedence when both are enabled, though
            // convert starts both encoders in that case.
            if (settings.isOggEnabled())
            {
                writeMux.write(video + "-audio.ogg\n");
            } else if (settings.isMp3Enabled())
            {
                writeMux.write(video + "-audio.mp3\n");
            }
            // The chapter file named here is the one createChapterFile was asked to write for the
            // same video base path.
            if (mEditionEntry.hasChapters())
            {
                writeMux.write("--chapters\n");
                writeMux.write(video + "-chapters.xml\n");
            }
            // try-with-resources closes only muxOutput, not this BufferedWriter, so this close is
            // what flushes the buffered options into the file.
            writeMux.close();
        }
    }

    /**
     * Wraps program and cmdLine in a temporary executable sh script, so the pipe inside cmdLine is
     * run by the shell. Example: program /opt/fs and cmdLine "v.avs" false | enc -o x give the
     * line /opt/fs "v.avs" false | enc -o x after the shebang. Returns null when the file can't be
     * created or written, after printing the stack trace.
     */
    private File createConversionShellScript(String program, String cmdLine)
    {
        try
        {
            File script = File.createTempFile("menc", ".sh");
            script.setExecutable(true);
            try (RandomAccessFile write = new RandomAccessFile(script, "rw"))
            {
                // Script body: shebang line, then program and cmdLine separated by one space, with
                // no trailing newline, in UTF-8.
                write.writeBytes("#!/bin/sh\n");
                write.write(program.getBytes(StandardCharsets.UTF_8));
                write.writeBytes(" ");
                write.write(cmdLine.getBytes(StandardCharsets.UTF_8));
            }
            return script;
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Builds, but doesn't start, the thread that runs the whole chain; the caller starts it after
     * createAviSynthFiles has written the .avs and .mux files. Stages: make the full wav, cut the
     * audio, start the audio encoders, one or two video passes, wait for the encoders, mux. The
     * recording's index is read here, when the thread is created, not when it runs.
     */
    public Thread convert(final ConvertSettings settings)
    {

        final int myIndex = mParent.getMyIndex(this);

        //-------------------------------------------------------------------------
        // convert Stuff
        Thread t = new Thread()
        {
            public void run()
            {
                mStop = false;
                mCancelConverting.setEnabled(true);
                String program = "";
                String cmdLine = "";

                //------------------------
                // extract audio
                String video = ((File)mRecordingSelection.getSelectedItem())
                                        .getParent() + File.separator + "video" + myIndex;

                try
                {
                    if (!mStop)
                    {

                        // first generate wav file
                        File wav = new File(((File)mRecordingSelection.getSelectedItem())
                                            .getAbsoluteFile() + ".wav");
                        if (!wav.isFile())
                        {
                            // check if mp2 exists -> try to create it
                            String baseName = ((File)mRecordingSelection.getSelectedItem()).getAbsolutePath();
                            baseName = baseName.substring(0, baseName.lastIndexOf("."));
                            File mp2 = new File(baseName + ".mp2");
                            System.out.println(mp2 + " " + mp2.isFile() + ": " + "-i " + mp2.getAbsolutePath() + " -o " + wav.getAbsolutePath());
                            // Without an mp2 no wav is produced here, and the cut commands below
                            // run against whatever the wav path holds.
                            if (mp2.isFile())
                            {
                                // The ecasound program gets quoted -i and -o paths and runs in the
                                // recording's folder; a failure is printed and the chain
                                // continues.
                                mExecutionHandler = new ExecutionHandler("-i " + quote(mp2.getAbsolutePath()) + " -o " + quote(wav.getAbsolutePath()), Settings.getInstance().getFilePathAsString("ecasound"), new File(video).getParent());
                                try
                                {
                                    mProgress.setString("Converting audio stream");
                                    mProgress.setStringPainted(true);
                                    mProgress.setIndeterminate(true);
                                    mExecutionHandler.execute();
                                    mExecutionHandler.getProcess().waitFor();
                                    mProgress.setIndeterminate(false);
                                    mProgress.setString("0%");
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // CutGroup turns the cuts into one ecasound command per step at 25 frames
                        // per second, from the full wav to video<index>-audio.wav; they run in
                        // order, and a failing command is printed while the next one still runs.
                        String[] ecasoundCmdArr = mCutGroup.createEcasoundCmdLine(25.00f,
                                                                                  quote(((File)mRecordingSelection.getSelectedItem()).getAbsolutePath() + ".wav"),
                                                                                  quote(video + "-audio.wav"));

                        mProgress.setString("Extracting audio stream");
                        mProgress.setStringPainted(true);
                        mProgress.setIndeterminate(true);

                        for (String ecasoundCmd : ecasoundCmdArr)
                        {
                            System.out.println(ecasoundCmd);
                            mExecutionHandler = new ExecutionHandler(ecasoundCmd, Settings.getInstance().getFilePathAsString("ecasound"), new File(video).getParent());
                            try
                            {
                                mExecutionHandler.execute();
                                mExecutionHandler.getProcess().waitFor();
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        mProgress.setIndeterminate(false);
                        mProgress.setString("0%");
                    }

                    //------------------------
                    // convert audio

                    // The audio encoders are started without waitFor, so they run while the video
                    // passes proceed. The mux waits for them.
                    List<Process> audioEncodings = new ArrayList<Process>();
                    if (!mStop)
                    {
                        if (settings.isOggEnabled())
                        {
                            ExecutionHandler oggEncoding = new ExecutionHandler("-q " + settings.getOggQuality() + " "
                                                                                + quote(video + "-audio.wav"),
                                                                                Settings.getInstance().getFilePathAsString("oggEnc"),
                                                                                new File(
                                    video).getParent());

                            try
                            {
                                oggEncoding.execute();
                                audioEncodings.add(oggEncoding.getProcess());
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        if (settings.isMp3Enabled())
                        {
                            ExecutionHandler mp3Encoding = new ExecutionHandler("-b " + settings.getMp3Bitrate() + " -m s "
                                                                                + quote(video + "-audio.wav") + " "
                                                                                + quote(video + "-audio.mp3"),
                                                                                Settings.getInstance().getFilePathAsString("lameMp3"),
                                                                                new File(
                                    video).getParent());

                            try
                            {
                                mp3Encoding.execute();
                                audioEncodings.add(mp3Encoding.getProcess());
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    //------------------------
                    // convert video First
                    cmdLine = "";
                    // The frame server program heads every video pass; the encoder is reached
                    // through the pipe in cmdLine.
                    program = Settings.getInstance().getFilePathAsString("avxFrameServer");




                    // Placeholders in the configured templates are filled in order: %format% (Xvid
                    // only), %outputFile% and %qpfile% per encoder, then %inputFile% and %bitrate%
                    // for both; a placeholder missing from a template is simply not found by
                    // replace.
                    if (settings.isXvid())
                    {
                        cmdLine = "%inputFile% false | " +
                                  Settings.getInstance().getFilePathAsString("xvidRawEnc") + " ";
                        if (settings.isSinglePass())
                        {
                            cmdLine += Settings.getInstance().getProperty("xVidSingle");
                        } else
                        {
                            cmdLine += Settings.getInstance().getProperty("xVid2First");
                        }
                        cmdLine = cmdLine.replace("%format%", settings.getXvidRawFormat());
                        cmdLine = cmdLine.replace("%outputFile%", quote(video + "-out.avi"));
                        // For settings.isXvid the %qpfile% slot takes the zone options from
                        // EditionEntry.
                        cmdLine = cmdLine.replace("%qpfile%", mEditionEntry.getZoneOptions());
                    } else
                    {
                        cmdLine = "%inputFile% false | " +
                                  Settings.getInstance().getFilePathAsString("x264Enc") + " ";
                        if (settings.isSinglePass())
                        {
                            cmdLine += Settings.getInstance().getProperty("x264Single");
                        } else
                        {
                            cmdLine += Settings.getInstance().getProperty("x2642First");
                        }
                        cmdLine = cmdLine.replace("%outputFile%", quote(video + "-out.avc"));
                        // The x264 template gets a qpfile only when video<index>.qpfile exists,
                        // e.g. --qpfile "/rec/video2.qpfile"; otherwise the placeholder is
                        // cleared.
                        if (!new File(video + ".qpfile").isFile())
                        {
                            cmdLine = cmdLine.replace("%qpfile%", "");
                        } else
                        {
                            cmdLine = cmdLine.replace("%qpfile%", " --qpfile " + quote(video + ".qpfile"));
                        }
                    }
                    cmdLine = cmdLine.replace("%inputFile%", quote(video + "-convert.avs"));
                    cmdLine = cmdLine.replace("%bitrate%", settings.getVideoBitrate());
                    System.out.println(cmdLine);
                    // The script is created even after a stop; it is only run when mStop is still
                    // false.
                    File convertScript = createConversionShellScript(program, cmdLine);
                    //------------------------
                    // convert video First
                    if (!mStop)
                    {
                        // The script path is split on spaces into the argument array. If script
                        // creation returned null, this line throws, the outer catch swallows it
                        // and the run ends with the stop button disabled.
                        mExecutionHandler = new ExecutionHandler(convertScript.getAbsolutePath().split(" "));
                        try
                        {
                            mProgress.setValue(0);
                            mProgress.setString("0%");
                            mProgress.setStringPainted(true);
                            mExecutionHandler.execute();
                            // The reader thread gets the bar, the pass prefix and the frame count
                            // that EditionEntry computes from the cuts.
                            mExecutionHandler.getInputStreamReaderThread().
                                    setProgress(mProgress,
                                                (settings.isSinglePass()
                                                 ? ONE_PASS
                                                 : TWO_PASS_FIRST), mEditionEntry.getFrameCount(mCutGroup));
                            mExecutionHandler.getProcess().waitFor();

                            // A script that can't be deleted now is left for deletion at JVM exit.
                            if (!convertScript.delete())
                            {
                                convertScript.deleteOnExit();
                            }
                        } catch (Exception e1)
                        {
                            e1.printStackTrace();
                        }
                    }

                    //------------------------
                    // convert video second
                    if (!settings.isSinglePass())
                    {
                        if (settings.isXvid())
                        {
                            cmdLine = "%inputFile% false | " +
                                      Settings.getInstance().getFilePathAsString("xvidRawEnc") + " ";
                            cmdLine += Settings.getInstance().getProperty("xVid2Second");
                            cmdLine = cmdLine.replace("%outputFile%", quote(video + "-out.avi"));
                            cmdLine = cmdLine.replace("%qpfile%", mEditionEntry.getZoneOptions());
                            cmdLine = cmdLine.replace("%format%", settings.getXvidRawFormat());

                        } else
                        {
                            cmdLine = "%inputFile% false | " +
                                      Settings.getInstance().getFilePathAsString("x264Enc") + " ";
                            cmdLine += Settings.getInstance().getProperty("x2642Second");
                            cmdLine = cmdLine.replace("%outputFile%", quote(video + "-out.avc"));
                            cmdLine = cmdLine.replace("%qpfile%", "");
                        }
                        cmdLine = cmdLine.replace("%inputFile%", quote(video + "-convert.avs"));
                        cmdLine = cmdLine.replace("%bitrate%", settings.getVideoBitrate());
                    }
                    //------------------------
                    // convert video Second
                    if (!mStop && !settings.isSinglePass())
                    {
                        System.out.println(cmdLine);
                        convertScript = createConversionShellScript(program, cmdLine);
                        mExecutionHandler = new ExecutionHandler(convertScript.getAbsolutePath().split(" "));
                        try
                        {
                            mProgress.setValue(0);
                            mProgress.setStringPainted(true);
                            mExecutionHandler.execute();
                            mExecutionHandler.getInputStreamReaderThread().
                                    setProgress(mProgress, TWO_PASS_SECOND,
                                                mEditionEntry.
                                                getFrameCount(mCutGroup));
                            mExecutionHandler.getProcess().waitFor();
                            if (!convertScript.delete())
                            {
                                convertScript.deleteOnExit();
                            }
                        } catch (Exception e1)
                        {
                            e1.printStackTrace();
                        }
                    }
                    // Audio encoders started earlier are waited for even after a stop, because the
                    // stop button destroys only the process held in mExecutionHandler.
                    for (Process audioEncoding : audioEncodings)
                    {
                        audioEncoding.waitFor();
                    }
                    if (!mStop)
                    {
                        //------------------------
                        // mux file

                        mExecutionHandler = new ExecutionHandler("@" + quote(video + ".mux"),
                                                                 Settings.getInstance().getFilePathAsString("mkvMerge"),
                                                                 new File(video).getParentFile());
                        try
                        {
                            mProgress.setValue(0);
                            mProgress.setStringPainted(true);
                            mExecutionHandler.execute();
                            mExecutionHandler.getInputStreamReaderThread().
                                    setProgress(mProgress, MUX, -1L);
                            mExecutionHandler.getProcess().waitFor();
                            mProgress.setString("");
                        } catch (Exception e1)
                        {
                            e1.printStackTrace();
                        }
                    }

                } catch (Exception e)
                {
                    // ignore
                }
                // Reached after a normal end, a stop or a swallowed exception, so the stop button
                // is always disabled when the thread ends.
                mCancelConverting.setEnabled(false);


            }
        };
        return t;
    }

    /**
     * @return the path in double quotes, one argument for ExecutionHandler and the shell
     */
    private static String quote(String path)
    {
        return "\"" + path + "\"";
    }

    /**
     * Returns null whenever no findCuts run is in progress.
     */
    public ClipboardTracking getClipboardTracking()
    {
        return mClipboardTracking;
    }

    /**
     * Forwards the flag to the child controls instead of calling the JPanel version, so the
     * panel's own enabled state is untouched. Find cuts also needs a non-blank virtualDub path,
     * and the delete button drops its red background when disabled.
     */
    public void setEnabled(boolean value)
    {

        mRecordingSelection.setEnabled(value);
        mCutGroup.setEnabled(value);
        mEditionEntry.setEnabled(value);
        mTitle.setEnabled(value);
        mFindCuts.setEnabled(value && Settings.getInstance().getFilePathAsString("virtualDub").trim().length() > 0);
        mDelete.setEnabled(value);
        if (value)
        {
            // The red look is set again on enable because disabling replaced the background with
            // the look-and-feel default.
            mDelete.setBackground(new Color(128, 0, 0));
            mDelete.setForeground(Color.white);
        } else
        {
            mDelete.setBackground(UIManager.getColor("Button.background"));
        }
    }

    public void updateFindCutsEnabled()
    {
        mFindCuts.setEnabled(Settings.getInstance().getFilePathAsString("virtualDub").trim().length() > 0);
    }

    /**
     * Validate this entries to convert it.
     * @return the error count.
     */
    public int validateEntries()
    {
        // The larger of the two error counts, not their sum: 2 from the cuts and 3 from the
        // edition entry give 3, and 0 means both are valid.
        return Math.max(mCutGroup.validateEntries(), mEditionEntry.validateEntries(mCutGroup));
    }

}
