package renralix.recording.chapters;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

import renralix.RenraLix;
import renralix.recording.FrameFieldPanel;
import renralix.recording.Recording;
import renralix.recording.cut.CutGroup;
import utils.Localizer;
import utils.TextFieldFactory;

/**
 * The chapters of a recording, each a start frame of the recording and a name, and the Matroska
 * chapter file made of them.
 */
public class EditionEntry extends FrameFieldPanel {
    /**
     * Frames per second of the cut result, as the mux file declares it.
     */
    private static final int FRAMES_PER_SECOND = 25;

    private List<JFormattedTextField> mStarts = new ArrayList<JFormattedTextField>();
    private List<JTextField> mNames = new ArrayList<JTextField>();
    private JButton mAdd;
    private JButton mRemove;
    private String mZoneOptions = "";

    public EditionEntry(Recording recording) {
        setOpaque(false);
        mAdd = new JButton(Localizer.getLocalizer().msg("chapter.add"));
        mAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addChapter("");
                layoutChapters();
            }
        });
        mRemove = new JButton(Localizer.getLocalizer().msg("chapter.remove"));
        mRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (hasChapters()) {
                    mStarts.remove(mStarts.size() - 1);
                    mNames.remove(mNames.size() - 1);
                    layoutChapters();
                }
            }
        });
        layoutChapters();
    }

    /**
     * Builds the chapters the directory remembers, with their names.
     */
    public void loadSettings(int cutCount, Recording recording) {
        for (int i = 0; i < recording.getChapterCountFromSettings(); i++) {
            addChapter(recording.getChapterSettingsForChapterFromSettings(i));
        }
        layoutChapters();
    }

    private void addChapter(String name) {
        mStarts.add(TextFieldFactory.createNumberFormattedTextField());
        JTextField nameField = TextFieldFactory.createSimpleTextField();
        nameField.setText(name);
        mNames.add(nameField);
    }

    private void layoutChapters() {
        layoutRows("default,3dlu,30dlu,3dlu,default,3dlu,50dlu:grow", "chapter.start", "chapter.name", mStarts, mNames, mAdd, mRemove);
    }

    protected List<JFormattedTextField> getFrameFields() {
        return mStarts;
    }

    public int getChapterCount() {
        return mStarts.size();
    }

    public boolean hasChapters() {
        return getChapterCount() > 0;
    }

    /**
     * @return what is kept for the chapter: its name.
     */
    public String getChapterSettingsForChapter(int index) {
        return mNames.get(index).getText();
    }

    /**
     * @return the number of frames the cuts keep.
     */
    public long getFrameCount(CutGroup cuts) {
        long count = 0;
        for (int[] cut : cuts.getCuts()) {
            count += cut[1] - cut[0] + 1;
        }
        return count;
    }

    /**
     * @return the place of a frame of the recording in the cut result: the frames the cuts keep
     *         before it.
     */
    static long getFrameInCutResult(CutGroup cuts, int frame) {
        long position = 0;
        for (int[] cut : cuts.getCuts()) {
            if (frame > cut[1]) {
                position += cut[1] - cut[0] + 1;
            } else if (frame >= cut[0]) {
                position += frame - cut[0];
            }
        }
        return position;
    }

    /**
     * Writes video + "-chapters.xml" for mkvmerge and video + ".qpfile" for x264, which starts each
     * chapter on a key frame, and works out the Xvid zones. Without chapters neither file is left.
     */
    public void createChapterFile(CutGroup cuts, String video) {
        File xml = new File(video + "-chapters.xml");
        File qpfile = new File(video + ".qpfile");
        xml.delete();
        qpfile.delete();
        mZoneOptions = "";
        if (!hasChapters()) {
            return;
        }
        StringBuilder chapters = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Chapters>\n  <EditionEntry>\n");
        StringBuilder keyFrames = new StringBuilder();
        StringBuilder zones = new StringBuilder();
        for (int i = 0; i < getChapterCount(); i++) {
            long frame = getFrameInCutResult(cuts, getFrame(mStarts.get(i)));
            long millis = frame * 1000 / FRAMES_PER_SECOND;
            chapters.append("    <ChapterAtom>\n      <ChapterTimeStart>");
            chapters.append(String.format("%02d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000));
            chapters.append("</ChapterTimeStart>\n      <ChapterDisplay>\n        <ChapterString>");
            chapters.append(mNames.get(i).getText().replace("&", "&amp;").replace("<", "&lt;"));
            chapters.append("</ChapterString>\n        <ChapterLanguage>ger</ChapterLanguage>\n      </ChapterDisplay>\n    </ChapterAtom>\n");
            keyFrames.append(frame).append(" I\n");
            zones.append(zones.length() == 0 ? ":zones=" : "/").append(frame).append(",w,1.0");
        }
        chapters.append("  </EditionEntry>\n</Chapters>\n");
        try {
            write(xml, chapters.toString());
            write(qpfile, keyFrames.toString());
            mZoneOptions = zones.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void write(File file, String text) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(text);
        }
    }

    /**
     * @return what %qpfile% becomes in the Xvid templates: the zones createChapterFile worked out.
     */
    public String getZoneOptions() {
        return mZoneOptions;
    }

    /**
     * @return RenraLix.IS_NOT_VALID for an empty or non-numeric start frame, IS_WARNING for a start
     *         frame in no cut or an empty name, else IS_VALID.
     */
    public int validateEntries(CutGroup cuts) {
        int result = RenraLix.IS_VALID;
        for (int i = 0; i < getChapterCount(); i++) {
            Integer frame = getFrame(mStarts.get(i));
            int state = frame == null ? RenraLix.IS_NOT_VALID : RenraLix.IS_WARNING;
            for (int[] cut : cuts.getCuts()) {
                if (frame != null && frame >= cut[0] && frame <= cut[1]) {
                    state = RenraLix.IS_VALID;
                }
            }
            int nameState = mNames.get(i).getText().trim().length() == 0 ? RenraLix.IS_WARNING : RenraLix.IS_VALID;
            result = Math.max(result, Math.max(mark(mStarts.get(i), state), mark(mNames.get(i), nameState)));
        }
        return result;
    }

    public void setEnabled(boolean value) {
        super.setEnabled(value);
        for (int i = 0; i < getChapterCount(); i++) {
            mStarts.get(i).setEnabled(value);
            mNames.get(i).setEnabled(value);
        }
        mAdd.setEnabled(value);
        mRemove.setEnabled(value);
    }
}
