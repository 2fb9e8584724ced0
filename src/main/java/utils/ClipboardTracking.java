package utils;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts each text copied to the clipboard, while the program has no focus, into the current field
 * of the added components, and moves the focus on to the next field.
 */
public class ClipboardTracking implements FocusListener, ClipboardOwner {
    private static final Color CURRENT_FIELD_COLOR = new Color(200, 230, 255);

    private List<FocusSelectable> mComponents = new ArrayList<FocusSelectable>();
    private FocusSelectable mCurrent;
    private volatile boolean mTracking;
    /**
     * The tracking that took the clipboard over last; an earlier one that loses it to this one
     * ignores the loss.
     */
    private static volatile ClipboardTracking mOwner;

    public void addComponent(FocusSelectable component) {
        mComponents.add(component);
    }

    /**
     * Follows the focus over the fields of the added components and watches the clipboard until
     * stopClipboardTracking is called. The tracking owns the clipboard meanwhile, so that each copy,
     * also of the same text again, is reported through lostOwnership.
     */
    public void trackClipboard() {
        for (FocusSelectable component : mComponents) {
            component.addComponentsToFocusListener(this);
        }
        mTracking = true;
        takeClipboardOver();
    }

    /**
     * Called on the event thread when another program, or this one, copies to the clipboard: takes
     * the clipboard over again and, while the program has no focus, puts the copied text into the
     * current field.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        if (mTracking && mOwner == this) {
            String text = takeClipboardOver();
            FocusChecking focusChecking = Helper.getCurrentFocusChecking();
            if (text != null && focusChecking != null && focusChecking.hasNoFocus()) {
                setClipboardContent(text.trim());
            }
        }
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

    /**
     * Owns the clipboard with the contents it has.
     * @return its text, or null when it holds none.
     */
    private String takeClipboardOver() {
        mOwner = this;
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable contents = clipboard.getContents(null);
            clipboard.setContents(contents, this);
            return (String) contents.getTransferData(DataFlavor.stringFlavor);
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
