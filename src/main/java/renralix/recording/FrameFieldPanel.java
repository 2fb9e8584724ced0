package renralix.recording;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import renralix.RenraLix;
import utils.FocusSelectable;
import utils.Helper;
import utils.Localizer;

/**
 * A panel of frame number fields that Find cuts fills one after the other (see ClipboardTracking).
 * The cuts and the chapters of a recording are such panels.
 */
public abstract class FrameFieldPanel extends JPanel implements FocusSelectable {
    private JFormattedTextField mCurrentFocusedField;

    /**
     * @return the fields in the order the clipboard fills them.
     */
    protected abstract List<JFormattedTextField> getFrameFields();

    /**
     * Lays out one row for each start field: its numbered label (key with "%n"), the field, the
     * second label and the second field; then the add and remove buttons.
     */
    protected void layoutRows(String columns, String startKey, String secondKey, List<? extends JComponent> starts,
            List<? extends JComponent> seconds, JButton add, JButton remove) {
        removeAll();
        FormLayout layout = new FormLayout(columns, "");
        PanelBuilder pb = new PanelBuilder(layout, this);
        for (int i = 0; i < starts.size(); i++) {
            layout.appendRow(RowSpec.decode("default"));
            pb.addLabel(Localizer.getLocalizer().msg(startKey).replace("%n", String.valueOf(i + 1)), Helper.cc.xy(1, pb.getRowCount()));
            pb.add(starts.get(i), Helper.cc.xy(3, pb.getRowCount()));
            pb.addLabel(Localizer.getLocalizer().msg(secondKey), Helper.cc.xy(5, pb.getRowCount()));
            pb.add(seconds.get(i), Helper.cc.xy(7, pb.getRowCount()));
        }
        layout.appendRow(RowSpec.decode("3dlu"));
        layout.appendRow(RowSpec.decode("default"));
        pb.add(ButtonBarFactory.buildLeftAlignedBar(add, remove), Helper.cc.xyw(1, pb.getRowCount(), 7));
        revalidate();
        repaint();
    }

    /**
     * @return the frame in the field, or null when it is empty or not a number.
     */
    public static Integer getFrame(JTextField field) {
        try {
            return Integer.valueOf(field.getText().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Colours the field for the validation result and returns that result.
     */
    protected static int mark(JTextField field, int validState) {
        if (validState == RenraLix.IS_NOT_VALID) {
            field.setBackground(RenraLix.NOT_VALID_COLOR);
        } else if (validState == RenraLix.IS_WARNING) {
            field.setBackground(RenraLix.WARNING_COLOR);
        } else {
            field.setBackground(UIManager.getColor("TextField.background"));
        }
        return validState;
    }

    public void updateLookAndFeel() {
        SwingUtilities.updateComponentTreeUI(this);
    }

    public void addComponentsToFocusListener(FocusListener focusListener) {
        for (JFormattedTextField field : getFrameFields()) {
            field.addFocusListener(focusListener);
        }
    }

    public void removeComponentsFromFocusListener(FocusListener focusListener) {
        for (JFormattedTextField field : getFrameFields()) {
            field.removeFocusListener(focusListener);
        }
    }

    public JComponent getCurrentFocusedComponent() {
        return mCurrentFocusedField;
    }

    public void setCurrentFocusedComponent(Component c) {
        mCurrentFocusedField = (JFormattedTextField) c;
    }

    public boolean isMyComponent(Component c) {
        return getFrameFields().contains(c);
    }

    /**
     * Moves on to the field after the current one, or to the first without a current one.
     */
    public boolean requestFocusForNextComponent() {
        List<JFormattedTextField> fields = getFrameFields();
        int next = fields.indexOf(mCurrentFocusedField) + 1;
        if (next >= fields.size()) {
            return false;
        }
        mCurrentFocusedField = fields.get(next);
        mCurrentFocusedField.grabFocus();
        return true;
    }

    public void setCurrentFocusedBackground(Color color) {
        if (mCurrentFocusedField != null) {
            mCurrentFocusedField.setBackground(color);
        }
    }

    public void resetCurrentFocusedBackground() {
        if (mCurrentFocusedField != null) {
            mCurrentFocusedField.setBackground(UIManager.getColor("TextField.background"));
        }
    }

    public void setValueToCliboardContent(String value) {
        mCurrentFocusedField.setText(value);
    }
}
