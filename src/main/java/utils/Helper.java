package utils;

import com.jgoodies.forms.layout.CellConstraints;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import renralix.RenraLix;

/**
 * Small helpers shared by the panels of the program.
 */
public class Helper {
    /**
     * The cell constraints every form layout of the program uses.
     */
    public static final CellConstraints cc = new CellConstraints();

    private static FocusChecking mCurrentFocusChecking;

    public static JMenu createMenu(String text, char mnemonic) {
        JMenu menu = new JMenu(text);
        menu.setMnemonic(mnemonic);
        return menu;
    }

    public static JMenuItem createMenuItem(String text, ActionListener listener, KeyStroke accelerator, int mnemonic, Icon icon) {
        JMenuItem item = new JMenuItem(text, icon);
        item.addActionListener(listener);
        item.setAccelerator(accelerator);
        item.setMnemonic(mnemonic);
        return item;
    }

    /**
     * The window that was activated last, asked by ClipboardTracking whether the program has the
     * focus.
     */
    public static void setCurrentFocusChecking(FocusChecking focusChecking) {
        mCurrentFocusChecking = focusChecking;
    }

    public static FocusChecking getCurrentFocusChecking() {
        return mCurrentFocusChecking;
    }

    /**
     * Shows a directory chooser over the main window.
     * @return the chosen directory, or null on cancel.
     */
    public static File chooseDirectory() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(RenraLix.getFrame()) == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }
        return null;
    }

    /**
     * Shows or removes the borders of the scroll panes in all open windows.
     */
    public static void updateVisibilityOfScrollPaneBoders(final boolean show) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (Window window : Window.getWindows()) {
                    updateScrollPaneBorders(window, show);
                }
            }
        });
    }

    private static void updateScrollPaneBorders(Container container, boolean show) {
        for (Component c : container.getComponents()) {
            if (c instanceof JScrollPane) {
                ((JScrollPane) c).setBorder(show ? UIManager.getBorder("ScrollPane.border") : BorderFactory.createEmptyBorder());
            }
            if (c instanceof Container) {
                updateScrollPaneBorders((Container) c, show);
            }
        }
    }
}
