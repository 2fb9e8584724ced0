package renralix.recording;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import renralix.RenraLix;
import utils.FocusSelectable;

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
        int next = getFrameFields().indexOf(mCurrentFocusedField) + 1;
        if (next >= getFrameFields().size()) {
            return false;
        }
        mCurrentFocusedField = getFrameFields().get(next);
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
