package renralix.recording.cut;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;

import renralix.RenraLix;
import renralix.recording.FrameFieldPanel;
import renralix.recording.Recording;
import renralix.recording.chapters.EditionEntry;
import utils.Localizer;
import utils.TextFieldFactory;

/**
 * The cuts of a recording: the frame ranges to keep, start and end frame both included.
 */
public class CutGroup extends FrameFieldPanel {
    private List<JFormattedTextField> mStarts = new ArrayList<JFormattedTextField>();
    private List<JFormattedTextField> mEnds = new ArrayList<JFormattedTextField>();
    private JButton mAdd;
    private JButton mRemove;

    public CutGroup(EditionEntry editionEntry, Recording recording) {
        setOpaque(false);
        mAdd = new JButton(Localizer.getLocalizer().msg("cut.add"));
        mAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addCut();
                layoutCuts();
            }
        });
        mRemove = new JButton(Localizer.getLocalizer().msg("cut.remove"));
        mRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // At least one cut stays.
                if (getCutCount() > 1) {
                    mStarts.remove(mStarts.size() - 1);
                    mEnds.remove(mEnds.size() - 1);
                    layoutCuts();
                }
            }
        });
        for (int i = 0; i < recording.getCutCountFromSettings(); i++) {
            addCut();
        }
        layoutCuts();
    }

    private void addCut() {
        mStarts.add(TextFieldFactory.createNumberFormattedTextField());
        mEnds.add(TextFieldFactory.createNumberFormattedTextField());
    }

    private void layoutCuts() {
        layoutRows("default,3dlu,30dlu:grow,3dlu,default,3dlu,30dlu:grow", "cut.start", "cut.end", mStarts, mEnds, mAdd, mRemove);
    }

    /**
     * @return the start and end fields, cut after cut.
     */
    protected List<JFormattedTextField> getFrameFields() {
        List<JFormattedTextField> fields = new ArrayList<JFormattedTextField>();
        for (int i = 0; i < getCutCount(); i++) {
            fields.add(mStarts.get(i));
            fields.add(mEnds.get(i));
        }
        return fields;
    }

    public int getCutCount() {
        return mStarts.size();
    }

    /**
     * @return the start and end frame of each cut whose fields hold numbers, in order.
     */
    public List<int[]> getCuts() {
        List<int[]> cuts = new ArrayList<int[]>();
        for (int i = 0; i < getCutCount(); i++) {
            Integer start = getFrame(mStarts.get(i));
            Integer end = getFrame(mEnds.get(i));
            if (start != null && end != null) {
                cuts.add(new int[] {start, end});
            }
        }
        return cuts;
    }

    /**
     * @return the cuts as AviSynth trims, e.g. "Trim(100,2000)++Trim(3000,5000)".
     */
    public String getAviSynthCutString() {
        StringBuilder trims = new StringBuilder();
        for (int[] cut : getCuts()) {
            if (trims.length() > 0) {
                trims.append("++");
            }
            trims.append("Trim(").append(cut[0]).append(",").append(cut[1]).append(")");
        }
        return trims.toString();
    }

    /**
     * @return the ecasound arguments, one a cut, that together write the kept audio, in order, to
     *         outputWav: each piece of the input is written where the pieces before it end.
     */
    public String[] createEcasoundCmdLine(float framesPerSecond, String inputWav, String outputWav) {
        List<int[]> cuts = getCuts();
        String[] cmdLines = new String[cuts.size()];
        float written = 0;
        for (int i = 0; i < cuts.size(); i++) {
            float length = (cuts.get(i)[1] - cuts.get(i)[0] + 1) / framesPerSecond;
            // The first piece truncates what an earlier run left in outputWav.
            cmdLines[i] = String.format(Locale.US, (i == 0 ? "-x " : "") + "-i select,%.3f,%.3f,%s -o %s -y:%.3f", cuts.get(i)[0] / framesPerSecond, length, inputWav, outputWav, written);
            written += length;
        }
        return cmdLines;
    }

    /**
     * @return RenraLix.IS_NOT_VALID for an empty or non-numeric frame or an end before its start,
     *         IS_WARNING for a cut that starts before the previous one ends, else IS_VALID.
     */
    public int validateEntries() {
        int result = RenraLix.IS_VALID;
        Integer previousEnd = null;
        for (int i = 0; i < getCutCount(); i++) {
            JFormattedTextField startField = mStarts.get(i);
            JFormattedTextField endField = mEnds.get(i);
            Integer start = getFrame(startField);
            Integer end = getFrame(endField);
            int startState = start == null ? RenraLix.IS_NOT_VALID : RenraLix.IS_VALID;
            int endState = end == null ? RenraLix.IS_NOT_VALID : RenraLix.IS_VALID;
            if (start != null && end != null && end < start) {
                endState = RenraLix.IS_NOT_VALID;
            }
            if (start != null && previousEnd != null && start <= previousEnd) {
                startState = RenraLix.IS_WARNING;
            }
            result = Math.max(result, Math.max(mark(startField, startState), mark(endField, endState)));
            previousEnd = end;
        }
        return result;
    }

    public void setEnabled(boolean value) {
        super.setEnabled(value);
        for (JFormattedTextField field : getFrameFields()) {
            field.setEnabled(value);
        }
        mAdd.setEnabled(value);
        mRemove.setEnabled(value);
    }
}
