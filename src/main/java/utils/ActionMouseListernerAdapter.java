package utils;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.Timer;

/**
 * Shows an undecorated dialog beside a button when the button is clicked; a second click hides it.
 * While auto-hide is enabled, the dialog hides once the mouse has left both button and dialog.
 */
public class ActionMouseListernerAdapter extends MouseAdapter implements ActionListener {
    private static boolean mAutoHideEnabled = true;

    private JButton mButton;
    private JDialog mDialog;
    private Timer mHideTimer;

    private ActionMouseListernerAdapter(JButton button, JDialog dialog) {
        mButton = button;
        mDialog = dialog;
        mHideTimer = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                hideIfMouseIsOutside();
            }
        });
        mHideTimer.setRepeats(false);
    }

    public static void create(JButton button, JDialog dialog, String title) {
        ActionMouseListernerAdapter adapter = new ActionMouseListernerAdapter(button, dialog);
        dialog.setTitle(title);
        button.addActionListener(adapter);
        button.addMouseListener(adapter);
        dialog.getContentPane().addMouseListener(adapter);
    }

    /**
     * Find cuts turns auto-hide off while the cut finder runs.
     */
    public static void setAutoHideEnabled(boolean value) {
        mAutoHideEnabled = value;
    }

    public void actionPerformed(ActionEvent e) {
        if (mDialog.isVisible()) {
            mDialog.setVisible(false);
        } else {
            // The dialog opens to the left of the button, level with its top.
            mDialog.pack();
            Point p = mButton.getLocationOnScreen();
            mDialog.setLocation(Math.max(0, p.x - mDialog.getWidth()), p.y);
            mDialog.setVisible(true);
        }
    }

    public void mouseExited(MouseEvent e) {
        mHideTimer.restart();
    }

    private void hideIfMouseIsOutside() {
        PointerInfo pointer = MouseInfo.getPointerInfo();
        if (!mAutoHideEnabled || !mDialog.isVisible() || pointer == null) {
            return;
        }
        Point p = pointer.getLocation();
        Rectangle button = new Rectangle(mButton.getLocationOnScreen(), mButton.getSize());
        if (!mDialog.getBounds().contains(p) && !button.contains(p)) {
            mDialog.setVisible(false);
        } else {
            mHideTimer.restart();
        }
    }
}
