/*
 * Adds a context menu to text components by watching every event the queue dispatches. Each event
 * is handled normally first; only a mouse event that is the platform's popup trigger over a text
 * component then builds a new menu bound to that component, with each entry's enabled state
 * computed once at build time.
 */
package utils;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * An event queue that shows Cut, Copy, Paste, Delete and Select all on a right click in a text
 * component, enabled as the Edit menu enables them.
 */
public class TextComponentPopupEventQueue extends EventQueue {

    protected void dispatchEvent(AWTEvent event) {
        // Dispatching first lets the component handle the click itself before the menu appears.
        super.dispatchEvent(event);
        if (!(event instanceof MouseEvent)) {
            return;
        }
        MouseEvent me = (MouseEvent) event;
        if (!me.isPopupTrigger()) {
            return;
        }
        // The event's component may be a container, so the text component under the click point is
        // looked up in that container's coordinates.
        Object source = SwingUtilities.getDeepestComponentAt(me.getComponent(), me.getX(), me.getY());
        if (!(source instanceof JTextComponent)) {
            return;
        }
        final JTextComponent comp = (JTextComponent) source;
        // Read once for Cut, Copy and Delete; a fresh menu is built on each trigger, so the state
        // matches the moment of the click.
        boolean selected = comp.getSelectedText() != null;
        JPopupMenu menu = new JPopupMenu();
        menu.add(new AbstractAction(Localizer.getLocalizer().msg("menu.edit.cut")) {
            public void actionPerformed(ActionEvent e) {
                comp.cut();
            }
        }).setEnabled(comp.isEditable() && selected);
        menu.add(new AbstractAction(Localizer.getLocalizer().msg("menu.edit.copy")) {
            public void actionPerformed(ActionEvent e) {
                comp.copy();
            }
        }).setEnabled(selected && !(comp instanceof JPasswordField));
        menu.add(new AbstractAction(Localizer.getLocalizer().msg("menu.edit.paste")) {
            public void actionPerformed(ActionEvent e) {
                comp.paste();
            }
        }).setEnabled(comp.isEditable() && Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor));
        // replaceSelection with null removes the selected text without putting it on the
        // clipboard.
        menu.add(new AbstractAction(Localizer.getLocalizer().msg("menu.edit.delete")) {
            public void actionPerformed(ActionEvent e) {
                comp.replaceSelection(null);
            }
        }).setEnabled(comp.isEditable() && selected);
        menu.addSeparator();
        menu.add(new AbstractAction(Localizer.getLocalizer().msg("menu.edit.selectAll")) {
            public void actionPerformed(ActionEvent e) {
                comp.requestFocusInWindow();
                comp.selectAll();
            }
        }).setEnabled(comp.getText().length() > 0);
        // The click point is converted from the event's component into comp's coordinates so the
        // menu opens at the mouse.
        Point p = SwingUtilities.convertPoint(me.getComponent(), me.getPoint(), comp);
        menu.show(comp, p.x, p.y);
    }
}
