package renralix.recording.cut;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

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
import utils.Helper;
import utils.Localizer;
import utils.TextFieldFactory;

/**
 * The cuts of a recording: the frame ranges to keep, start and end frame both included.
 */
public class CutGroup extends FrameFieldPanel {
    /**
     * The start and end fields, cut after cut.
     */
    private List<JFormattedTextField> mFields = new ArrayList<JFormattedTextField>();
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
                    mFields.remove(mFields.size() - 1);
                    mFields.remove(mFields.size() - 1);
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
        mFields.add(TextFieldFactory.createNumberFormattedTextField());
        mFields.add(TextFieldFactory.createNumberFormattedTextField());
    }

    private void layoutCuts() {
        removeAll();
        FormLayout layout = new FormLayout("default,3dlu,30dlu:grow,3dlu,default,3dlu,30dlu:grow", "");
        PanelBuilder pb = new PanelBuilder(layout, this);
        for (int i = 0; i < getCutCount(); i++) {
            layout.appendRow(RowSpec.decode("default"));
            pb.addLabel(Localizer.getLocalizer().msg("cut.start").replace("%n", String.valueOf(i + 1)), Helper.cc.xy(1, pb.getRowCount()));
            pb.add(mFields.get(2 * i), Helper.cc.xy(3, pb.getRowCount()));
            pb.addLabel(Localizer.getLocalizer().msg("cut.end"), Helper.cc.xy(5, pb.getRowCount()));
            pb.add(mFields.get(2 * i + 1), Helper.cc.xy(7, pb.getRowCount()));
        }
        layout.appendRow(RowSpec.decode("3dlu"));
        layout.appendRow(RowSpec.decode("default"));
        pb.add(ButtonBarFactory.buildLeftAlignedBar(mAdd, mRemove), Helper.cc.xyw(1, pb.getRowCount(), 7));
        revalidate();
        repaint();
    }

    protected List<JFormattedTextField> getFrameFields() {
        return mFields;
    }

    public int getCutCount() {
        return mFields.size() / 2;
    }

    /**
     * @return the start and end frame of each cut whose fields hold numbers, in order.
     */
    public List<int[]> getCuts() {
        List<int[]> cuts = new ArrayList<int[]>();
        for (int i = 0; i < getCutCount(); i++) {
            Integer start = getFrame(mFields.get(2 * i));
            Integer end = getFrame(mFields.get(2 * i + 1));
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
            JFormattedTextField startField = mFields.get(2 * i);
            JFormattedTextField endField = mFields.get(2 * i + 1);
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
        for (JFormattedTextField field : mFields) {
            field.setEnabled(value);
        }
        mAdd.setEnabled(value);
        mRemove.setEnabled(value);
    }
}
