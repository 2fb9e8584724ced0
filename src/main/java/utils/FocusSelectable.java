package utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusListener;

import javax.swing.JComponent;

/**
 * A panel whose fields ClipboardTracking fills one after the other with copied values.
 */
public interface FocusSelectable {
    void addComponentsToFocusListener(FocusListener focusListener);

    void removeComponentsFromFocusListener(FocusListener focusListener);

    JComponent getCurrentFocusedComponent();

    void setCurrentFocusedComponent(Component c);

    boolean isMyComponent(Component c);

    /**
     * Moves the focus to the field after the current one.
     * @return false when there is no further field.
     */
    boolean requestFocusForNextComponent();

    void setCurrentFocusedBackground(Color color);

    void resetCurrentFocusedBackground();

    void setValueToCliboardContent(String value);
}
