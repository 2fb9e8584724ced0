/*
 * Checks a first start without a settings file: the Info dialog shows, the window has the menus
 * File, Edit, Options and Help, a Quit and a Convert button and a width of 800, and Help's first
 * item shows Info again. main runs on a new thread, so this thread can wait for the dialog
 * meanwhile.
 */
package renralix;

import java.awt.Dialog;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 1 on a first start, without a settings file, and job 2.
 */
public class StartTest {

    @Test
    public void firstStartShowsInfoAndHelpShowsItAgain() throws Exception {
        // No settings at all, as on a first start.
        Gui.newHome(null);
        new Thread() {
            public void run() {
                RenraLix.main(new String[0]);
            }
        }.start();
        Dialog info = Gui.waitForDialog("Info");
        assertTrue(Gui.find(info, JEditorPane.class, null).getText().contains("The order of work"));
        Gui.edt(() -> info.dispose());

        JFrame frame = RenraLix.getFrame();
        JMenuBar menus = frame.getJMenuBar();
        assertEquals(4, menus.getMenuCount());
        String[] names = {"File", "Edit", "Options", "Help"};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], menus.getMenu(i).getText());
        }
        Gui.find(frame, JButton.class, "Quit");
        Gui.find(frame, JButton.class, "Convert");
        // 800 is the width used when no size is saved.
        assertEquals(800, frame.getWidth());

        // Menu 3 is Help, and its first item must open the same Info dialog again.
        Gui.clickLater((JMenuItem) menus.getMenu(3).getMenuComponent(0));
        Dialog again = Gui.waitForDialog("Info");
        Gui.edt(() -> again.dispose());
    }
}
