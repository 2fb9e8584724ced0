package utils;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Puts each text copied to the clipboard, while the program has no focus, into the current field
 * of the added components, and moves the focus on to the next field.
 */
public class ClipboardTracking implements FocusListener {
    private static final Color CURRENT_FIELD_COLOR = new Color(200, 230, 255);

    private List<FocusSelectable> mComponents = new ArrayList<FocusSelectable>();
    private FocusSelectable mCurrent;
    private volatile boolean mTracking;

    public void addComponent(FocusSelectable component) {
        mComponents.add(component);
    }

    /**
     * Follows the focus over the fields of the added components and watches the clipboard until
     * stopClipboardTracking is called.
     */
    public void trackClipboard() {
        for (FocusSelectable component : mComponents) {
            component.addComponentsToFocusListener(this);
        }
        mTracking = true;
        new Thread("clipboard tracking") {
            public void run() {
                String last = getClipboardText();
                while (mTracking) {
                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    final String text = getClipboardText();
                    if (text != null && !text.equals(last)) {
                        last = text;
                        FocusChecking focusChecking = Helper.getCurrentFocusChecking();
                        if (mTracking && focusChecking != null && focusChecking.hasNoFocus()) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    setClipboardContent(text.trim());
                                }
                            });
                        }
                    }
                }
            }
        }.start();
    }

    public void stopClipboardTracking() {
        mTracking = false;
        for (FocusSelectable component : mComponents) {
            component.removeComponentsFromFocusListener(this);
            component.resetCurrentFocusedBackground();
        }
    }

    private void setClipboardContent(String text) {
        if (mCurrent != null && mCurrent.getCurrentFocusedComponent() != null) {
            mCurrent.setValueToCliboardContent(text);
            mCurrent.resetCurrentFocusedBackground();
            mCurrent.requestFocusForNextComponent();
            mCurrent.setCurrentFocusedBackground(CURRENT_FIELD_COLOR);
        }
    }

    private static String getClipboardText() {
        try {
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return null;
        }
    }

    public void focusGained(FocusEvent e) {
        for (FocusSelectable component : mComponents) {
            if (e.getComponent() != null && component.isMyComponent(e.getComponent())) {
                if (mCurrent != null) {
                    mCurrent.resetCurrentFocusedBackground();
                }
                mCurrent = component;
                component.setCurrentFocusedComponent(e.getComponent());
                component.setCurrentFocusedBackground(CURRENT_FIELD_COLOR);
                return;
            }
        }
    }

    public void focusLost(FocusEvent e) {
    }
}
