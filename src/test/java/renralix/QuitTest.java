/*
 * Checks that quitting is refused while a conversion runs, and that otherwise Quit saves the
 * window's size and place and exits with status 0. A temporary security manager catches the exit
 * call, records its status and throws, so the JVM running the tests keeps going. The manager is
 * removed in finally, even when the wait for the exit fails.
 */
package renralix;

import java.awt.Dialog;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.security.Permission;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 4.
 */
public class QuitTest {

    @Test
    @SuppressWarnings("removal")
    public void quitRefusesWhileConvertingElseSavesWindowAndExits() throws Exception {
        Gui.newHome(new Properties());
        RenraLix.main(new String[0]);
        JFrame frame = RenraLix.getFrame();
        JButton quit = Gui.find(frame, JButton.class, "Quit");

        // Quit is disabled meanwhile; the window's close button is refused.
        RenraLix.setConvertRunning(true);
        assertTrue(!quit.isEnabled());
        // Posts a closing event on the event thread, as the window's close button would.
        javax.swing.SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        Dialog refused = Gui.waitForDialog("Can't quit");
        Gui.edt(() -> refused.dispose());
        assertTrue(frame.isShowing());

        // An array, so the lambda can write the status; -1 means exit has not been called.
        final int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Left empty, so every other permission is granted while this manager is installed.
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                exitStatus[0] = status;
                // Throwing is what stops the exit after the status is recorded.
                throw new SecurityException("exit");
            }
        });
        RenraLix.setConvertRunning(false);
        Gui.edt(() -> {
            frame.setSize(640, 480);
            frame.setLocation(50, 60);
        });
        Gui.clickLater(quit);
        try {
            Gui.waitUntil("exit", () -> exitStatus[0] == 0, 10);
        } finally {
            System.setSecurityManager(null);
        }
        // These are the values set on the frame just before Quit.
        assertEquals("640", Gui.savedSettings().getProperty("mainWindowWidth"));
        assertEquals(new Point(50, 60), new Point(Integer.parseInt(Gui.savedSettings().getProperty("mainWindowX")), Integer.parseInt(Gui.savedSettings().getProperty("mainWindowY"))));
    }
}
