package utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.NumberFormat;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

/**
 * Creates the text fields of the program, each scrolled into view when it gains the focus.
 */
public class TextFieldFactory {
    /**
     * A field for whole numbers. No grouping separators are used, as the text goes into command
     * lines and scripts.
     */
    public static JFormattedTextField createNumberFormattedTextField() {
        NumberFormat format = NumberFormat.getIntegerInstance();
        format.setGroupingUsed(false);
        JFormattedTextField field = new JFormattedTextField(format);
        addComponentToAutoScrollFocusListener(field);
        return field;
    }

    public static JTextField createSimpleTextField() {
        JTextField field = new JTextField();
        addComponentToAutoScrollFocusListener(field);
        return field;
    }

    /**
     * Scrolls the component into view when it gains the focus.
     */
    public static void addComponentToAutoScrollFocusListener(final Component component) {
        component.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                Container parent = component.getParent();
                if (parent instanceof JComponent) {
                    ((JComponent) parent).scrollRectToVisible(component.getBounds());
                }
            }
        });
    }
}
