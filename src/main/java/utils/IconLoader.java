package utils;

import javax.swing.ImageIcon;

/**
 * Loads the icons of the program from the icons folder on the class path.
 */
public class IconLoader {
    /**
     * @param name the icon name without folder and ".png", e.g. "folder-open"
     */
    public static ImageIcon loadIcon(String name) {
        return new ImageIcon(IconLoader.class.getResource("/icons/" + name + ".png"));
    }
}
