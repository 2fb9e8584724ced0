package utils;

/**
 * A window, or the panel of one, that tells whether it has lost the focus to another program.
 */
public interface FocusChecking {
    /**
     * @return true while the window is not active, e.g. while the cut finder has the focus.
     */
    boolean hasNoFocus();
}
