/*
 * Builds and runs the main Swing window. It has a menu bar, a scrollable ConvertPanel, and a
 * Quit/Convert button row. Static fields hold the frame and the last constructed instance, so
 * other classes reach them through static methods. Convert validates the panel's entries, asks for
 * confirmation on warnings, then writes the AviSynth files and calls convert(). setConvertRunning
 * disables Convert, Quit and Exit while a conversion runs, and close() refuses to exit while Quit
 * is disabled. Window size and location come from Settings at start and are written back on close.
 */
package renralix;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

import utils.FocusChecking;
import utils.Helper;
import utils.IconLoader;
import utils.Localizer;
import utils.TextComponentPopupEventQueue;

public class RenraLix implements FocusChecking {

/**
 * Result codes of mConvertPanel.validateEntries(), which the Convert handler compares against to
 * decide whether to stop, ask or run.
 */
public static final int IS_VALID = 0;public static final int IS_WARNING = 1;
public static final int IS_NOT_VALID = 2;

// Warning components
public static final Color WARNING_COLOR = new Color(255, 220, 83);
public static final Color NOT_VALID_COLOR = new Color(255, 200, 200);

private static final String mVersion = "0.5";

private static JFrame mMainFrame;private JMenuBar mMenuBar;
/**
 * Holds whatever Process is passed in through the static setter and hands it back through the
 * getter; this class never starts or stops it.
 */
private static Process mCurrentCutFinding;
private ConvertPanel mConvertPanel;

/**
 * Assigned in the constructor; updateLookAndFeel and setConvertRunning do nothing while it is
 * still null.
 */
private static RenraLix mInstance;
/**
 * Set true when the frame is deactivated and false when it is activated; hasNoFocus returns it.
 */
private static boolean mWindowsLostFocus;
private JButton mQuit;private JButton mConvert;private JMenuItem mExitMenuItem;

public RenraLix() {
mInstance = this;
mWindowsLostFocus = false;createMainFrame();
}

private void createMainFrame() {
// Read before Settings.getInstance() is first called here, and the welcome dialog at the end is
// shown only when no settings file existed at that moment.
boolean firstStart = !Settings.settingsFileExists();
Settings.getInstance();
  mMainFrame = new JFrame("RenraLixL " + mVersion);
mMainFrame.setIconImage(IconLoader.loadIcon("video-x-generic").getImage());
createMenu();

JPanel contentPane = (JPanel) mMainFrame.getContentPane();
contentPane.setLayout(new BorderLayout());
// mConvertPanel is assigned inside the constructor call, so it exists before the Convert listener
// below can run.
JScrollPane scrollPane = new JScrollPane(mConvertPanel = new ConvertPanel());
scrollPane.setBorder(BorderFactory.createEmptyBorder());
contentPane.add(scrollPane, BorderLayout.CENTER);

contentPane.setBorder(Borders.DIALOG_BORDER);mConvert = new JButton(Localizer.getLocalizer().msg("convert"));
// Must come after mConvert is created, because it sets that button's enabled state from the
// configured tool paths.
enableConvertButton();
mConvert.setIcon(IconLoader.loadIcon("media-playback-start"));
mConvert.addActionListener(new ActionListener() {
public void actionPerformed(ActionEvent e) {
// A warning becomes IS_VALID only when the user presses OK. On cancel it stays IS_WARNING, and the
// IS_VALID check below skips the conversion, exactly as for IS_NOT_VALID.
int validState = mConvertPanel.validateEntries();
if (validState == IS_NOT_VALID) {
JOptionPane.showMessageDialog(mMainFrame, Localizer.getLocalizer().msg("error.faltyValues"), Localizer.getLocalizer().msg("error.error"), JOptionPane.ERROR_MESSAGE); 
}else if(validState == IS_WARNING) {
// JOptionPane puts each array element on its own line, so the " " element leaves a blank line
// between the two texts.
String message[] = new String[] {Localizer.getLocalizer().msg("error.warningValues.1"), " ", Localizer.getLocalizer().msg("error.warningValues.2")};
if(JOptionPane.showConfirmDialog(mMainFrame, message, Localizer.getLocalizer().msg("error.warning"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
validState = IS_VALID;
}
}
if (validState == IS_VALID) {
// The AviSynth files are written before convert() starts; a file that can't be written stops it.
try {
mConvertPanel.createAviSynthFiles();
mConvertPanel.convert();
} catch (IOException ex) {
JOptionPane.showMessageDialog(mMainFrame, Localizer.getLocalizer().msg("error.writeFiles") + " " + ex.getMessage(), Localizer.getLocalizer().msg("error.error"), JOptionPane.ERROR_MESSAGE);
}
}
}
});
mQuit = new JButton(Localizer.getLocalizer().msg("menu.file.exit"));
mQuit.setIcon(IconLoader.loadIcon("system-log-out"));
mQuit.addActionListener(new ActionListener() {
public void actionPerformed(ActionEvent actionEvent) {
close();
}
});

// Three columns where only the middle one grows, which pushes Quit to the left edge and Convert to
// the right. The rows are a 5dlu gap, the separator, another 5dlu gap, then the buttons.
PanelBuilder pb = new PanelBuilder(new FormLayout(
"default,0dlu:grow,default", "5dlu,default,5dlu,default"));
// Spans columns 1 to 3, so the separator runs the full width above both buttons.
pb.add(new JSeparator(), Helper.cc.xyw(1,2,3));
pb.add(mQuit, Helper.cc.xy(1, 4));
pb.add(mConvert, Helper.cc.xy(3, 4));
contentPane.add(pb.getPanel(),BorderLayout.SOUTH);
// With DO_NOTHING_ON_CLOSE the title-bar close only reaches the windowClosing listener, which
// calls close(), so a running conversion blocks exiting there too.
addWindowListener(mMainFrame);mMainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
mMainFrame.setSize(Settings.getInstance().getMainWindowSize());
Point p = Settings.getInstance().getMainWindowLocation();
// An x of -1 means no location is stored, so the platform chooses where the frame appears.
if (p.x == -1) {
mMainFrame.setLocationByPlatform(true);
} else {
mMainFrame.setLocation(p);
}
mMainFrame.setVisible(true);
// Runs after setVisible, so the welcome dialog is centred on a frame that is already shown.
if (firstStart) {
showWelcomeText();
}
}

/**
 * Menus appear in call order: File, Edit, Options, Help.
 */
private void createMenu() {mMenuBar = new JMenuBar();
mMainFrame.setJMenuBar(mMenuBar);
createFileMenu();
createEditMenu();
createOptionMenu();createHelpMenu();}

private void createHelpMenu() {
JMenu helpMenu = Helper.createMenu(Localizer.getLocalizer().msg("menu.help"), Localizer.getLocalizer().msg("menu.help.mnemonic").charAt(0));

JMenuItem info = new JMenuItem("Info");
info.addActionListener(new ActionListener() {
public void actionPerformed(ActionEvent e) {
showWelcomeText();
}
});
helpMenu.add(info);

mMenuBar.add(helpMenu);
}

private void createFileMenu() {
  JMenu fileMenu = Helper.createMenu(Localizer.getLocalizer().msg("menu.file"), Localizer.getLocalizer().msg("menu.file.mnemonic").charAt(0));
  mExitMenuItem = Helper.createMenuItem(Localizer.getLocalizer().msg("menu.file.exit"), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                    close();
            }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK), getKeyCodeForString(Localizer.getLocalizer().msg("menu.file.exit.mnemonic")), IconLoader.loadIcon("system-log-out"));
    fileMenu.add(mExitMenuItem);

    mMenuBar.add(fileMenu);
}

/**
 * getFocusedComponent() from TextAction returns the focused text component, or the one focused
 * last when a menu has taken the focus.
 */
private class SelectAction extends TextAction {
/**
* Creates a new SelectAction.
*/
SelectAction() {
super(Localizer.getLocalizer().msg("menu.edit.selectAll"));
}

public void actionPerformed(ActionEvent e) {
getFocusedComponent().selectAll();
}
}

/**
 * Replacing the selection with null removes the selected text. Any exception is printed and the
 * text is left as it was.
 */
private class DeleteAction extends TextAction {
/**
* Creates a new DeleteAction.
*/
DeleteAction() {
super(Localizer.getLocalizer().msg("menu.edit.delete"));
}

public void actionPerformed(ActionEvent e) {
try {
getFocusedComponent().replaceSelection(null);
} catch (Exception e1) {
e1.printStackTrace();
}
}
}

/**
 * Maps a localized mnemonic such as "x" to KeyEvent.VK_X by reflection. An unknown name or any
 * failure returns KeyEvent.VK_UNDEFINED, so the item gets no mnemonic.
 */
private int getKeyCodeForString(String value) {
try {
        Field field = KeyEvent.class.getField("VK_" + value.toUpperCase());
        // The argument is ignored for a static field, so this returns the VK_ constant's int
        // value, for example "x" gives the value of VK_X.
        return (Integer) field.get(KeyEvent.class);
} catch (Exception e1) {
e1.printStackTrace();
}
return KeyEvent.VK_UNDEFINED;
}

private void createEditMenu() {
JMenu menu = Helper.createMenu(Localizer.getLocalizer().msg("menu.edit"), Localizer.getLocalizer().msg("menu.edit.mnemonic").charAt(0));
// The standard DefaultEditorKit actions act on the focused text component; only their name, icon,
// accelerator and mnemonic are changed here.
final javax.swing.Action cutAction = new DefaultEditorKit.CutAction();
cutAction.putValue(javax.swing.Action.NAME, Localizer.getLocalizer().msg("menu.edit.cut"));
cutAction.putValue(javax.swing.Action.SMALL_ICON, IconLoader.loadIcon("edit-cut"));
cutAction.putValue(javax.swing.Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK));
cutAction.putValue(javax.swing.Action.MNEMONIC_KEY, getKeyCodeForString(Localizer.getLocalizer().msg("menu.edit.cut.mnemonic")));
menu.add(cutAction);
final javax.swing.Action copyAction = new DefaultEditorKit.CopyAction();
copyAction.putValue(javax.swing.Action.NAME, Localizer.getLocalizer().msg("menu.edit.copy"));
copyAction.putValue(javax.swing.Action.SMALL_ICON, IconLoader.loadIcon("edit-copy"));
copyAction.putValue(javax.swing.Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
copyAction	.putValue(javax.swing.Action.MNEMONIC_KEY, getKeyCodeForString(Localizer.getLocalizer().msg("menu.edit.copy.mnemonic")));
menu.add(copyAction);
final javax.swing.Action pasteAction = new DefaultEditorKit.PasteAction();
pasteAction.putValue(javax.swing.Action.NAME, Localizer.getLocalizer().msg("menu.edit.paste"));
pasteAction.putValue(javax.swing.Action.SMALL_ICON, IconLoader.loadIcon("edit-paste"));
pasteAction.putValue(javax.swing.Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK));
pasteAction.putValue(javax.swing.Action.MNEMONIC_KEY, getKeyCodeForString(Localizer.getLocalizer().msg("menu.edit.paste.mnemonic")));
menu.add(pasteAction);

final javax.swing.Action deleteAction = new DeleteAction();
deleteAction.putValue(javax.swing.Action.SMALL_ICON, IconLoader.loadIcon("edit-delete"));
deleteAction.putValue(javax.swing.Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
deleteAction.putValue(javax.swing.Action.MNEMONIC_KEY, getKeyCodeForString(Localizer.getLocalizer().msg("menu.edit.delete.mnemonic")));

menu.add(deleteAction);

menu.addSeparator();

final javax.swing.Action selectAction = new SelectAction();
selectAction.putValue(javax.swing.Action.SMALL_ICON, IconLoader.loadIcon("edit-select-all"));
selectAction.putValue(javax.swing.Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK));
selectAction.putValue(javax.swing.Action.MNEMONIC_KEY, getKeyCodeForString(Localizer.getLocalizer().msg("menu.edit.selectAll.mnemonic")));
menu.add(selectAction);

// Item states are recomputed each time the Edit menu opens. Any item can be enabled only when the
// focus owner is an editable text component. A read-only field or a non-text component disables
// all five.
menu.getPopupMenu().addPopupMenuListener(new PopupMenuListener() {		
public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
if(mMainFrame.getFocusOwner() instanceof JTextComponent && ((JTextComponent)mMainFrame.getFocusOwner()).isEditable()) {
JTextComponent comp = (JTextComponent)mMainFrame.getFocusOwner();
// Copy needs a selection and is kept off for password fields, so their content can't be copied out
// through the menu.
copyAction.setEnabled(comp.getSelectedText() != null && !(comp instanceof JPasswordField));
cutAction.setEnabled(comp.isEditable() && comp.getSelectedText() != null);
Clipboard cp = Toolkit.getDefaultToolkit().getSystemClipboard();
Transferable contents = cp.getContents(this);
// Paste is enabled only when the system clipboard currently offers plain text (stringFlavor).
pasteAction.setEnabled(comp.isEditable() && contents.isDataFlavorSupported(DataFlavor.stringFlavor));
selectAction.setEnabled(comp.getText().length() > 0);
deleteAction.setEnabled(comp.isEditable() && comp.getSelectedText() != null);
}else {
cutAction.setEnabled(false);
copyAction.setEnabled(false);
pasteAction.setEnabled(false);
deleteAction.setEnabled(false);
selectAction.setEnabled(false);
}
}
public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}			
public void popupMenuCanceled(PopupMenuEvent e) {}
});
  
          mMenuBar.add(menu);
}

private void createOptionMenu() {
  JMenu optionsMenu = Helper.createMenu(Localizer.getLocalizer().msg("menu.options"), Localizer.getLocalizer().msg("menu.options.mnemonic").charAt(0));
  optionsMenu.add(Helper.createMenuItem(Localizer.getLocalizer().msg("settings"), new ActionListener() {
              public void actionPerformed(ActionEvent actionevent) {
                      openSettings();
              }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), getKeyCodeForString(Localizer.getLocalizer().msg("menu.options.settings.mnemonic")), IconLoader.loadIcon("preferences-system")));
  mMenuBar.add(optionsMenu);
}

/**
 * The dialog is modal, so setVisible blocks until it closes. The steps after it run however the
 * dialog was closed: panel values are saved, Settings is written, the UI is refreshed, and Convert
 * is re-checked because tool paths may have changed.
 */
private void openSettings() {
SettingsPanel settings = new SettingsPanel();
JOptionPane optionPane = new JOptionPane();
optionPane.setMessage(settings);
optionPane.setMessageType(JOptionPane.PLAIN_MESSAGE);
JDialog dialog = optionPane.createDialog(Localizer.getLocalizer().msg("settings"));
dialog.setIconImage(IconLoader.loadIcon("preferences-system").getImage());
dialog.setSize(600, 450);
dialog.setResizable(true);
dialog.setLocationRelativeTo(mMainFrame);
dialog.setVisible(true);
settings.saveSettings();
Settings.getInstance().saveSettings(null);
Settings.getInstance().updateUI();
mConvertPanel.updateConvertSettings();
enableConvertButton();
}

/**
 * The window listener's handlers make this instance the focus checker on activation, keep
 * mWindowsLostFocus in step, and send title-bar close through close().
 */
private void addWindowListener(JFrame jFrame) {
final RenraLix me = this;
jFrame.addWindowListener(new WindowAdapter() {
public void windowDeactivated(WindowEvent e) {
mWindowsLostFocus = true;
}

public void windowActivated(WindowEvent e) {
// Registers this object with Helper as the current FocusChecking source whenever the main window
// comes to the front.
Helper.setCurrentFocusChecking(me);
mWindowsLostFocus = false;
}

public void windowClosing(WindowEvent e) {
close();
}
});
}

public static void main(String[] args) {
try {
// Only adds these look-and-feel classes to the list UIManager offers; any exception while
// registering them is silently dropped.
UIManager.installLookAndFeel("Plastic", "com.jgoodies.looks.plastic.PlasticLookAndFeel");
UIManager.installLookAndFeel("Plastic 3D", "com.jgoodies.looks.plastic.Plastic3DLookAndFeel");
UIManager.installLookAndFeel("Plastic XP", "com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
} catch (Exception e1) {
}

try {
// Pushes a custom event queue in front of the system one. Any Throwable is printed and startup
// continues with the default queue.
Toolkit.getDefaultToolkit().getSystemEventQueue().push(new TextComponentPopupEventQueue());
} catch (Throwable t) {
t.printStackTrace();
}

new RenraLix();
}

public static JFrame getFrame() {
return mMainFrame;
}

public static void setCurrentCutFindingProcess(Process p) {
mCurrentCutFinding = p;
}

public static Process getCurrentCutFindingProcess() {
return mCurrentCutFinding;
}

/**
 * Static entry point that restyles the menu bar, the whole frame tree and the convert panel once
 * an instance exists.
 */
public static void updateLookAndFeel() {
if(mInstance != null) {
mInstance.updateLooks();
}
}

private void updateLooks() {
// update menu
mMenuBar.updateUI();
// update main window
SwingUtilities.updateComponentTreeUI(mMainFrame);
mConvertPanel.updateLookAndFeel();
}

/**
 * Quit's enabled state serves as the flag for "no conversion running", because setConvertRunning
 * disables it. Window size and location are saved before the JVM exits with status 0.
 */
private void close() {
if(mQuit.isEnabled()) {
  Settings.getInstance().setMainWindowSize(mMainFrame.getSize());
  Settings.getInstance().setMainWindowLocation(mMainFrame.getLocation());
Settings.getInstance().saveSettings(null);
mMainFrame.dispose();
System.exit(0);
}else {
JOptionPane.showMessageDialog(mMainFrame, Localizer.getLocalizer().msg("error.runningConversion"), Localizer.getLocalizer().msg("error.noClose"), JOptionPane.INFORMATION_MESSAGE);
}
}

public boolean hasNoFocus() {
return mWindowsLostFocus;
}

/**
 * Passing true disables Convert, Quit and the Exit menu item. Passing false re-enables all three,
 * Convert included, without going through enableConvertButton's path checks.
 */
public static void setConvertRunning(boolean value) {
if(mInstance != null) {
mInstance.mConvert.setEnabled(!value);
mInstance.mQuit.setEnabled(!value);
mInstance.mExitMenuItem.setEnabled(!value);
}
}

private void enableConvertButton() {
// Each path is trimmed, so a path made only of spaces counts as not set.
boolean lame = Settings.getInstance().getFilePathAsString("lameMp3").trim().length() > 0; 
boolean ogg = Settings.getInstance().getFilePathAsString("oggEnc").trim().length() > 0; 
boolean ecasound = Settings.getInstance().getFilePathAsString("ecasound").trim().length() > 0; 
boolean avidemux = Settings.getInstance().getFilePathAsString("virtualDub").trim().length() > 0; 
boolean xvid = Settings.getInstance().getFilePathAsString("xvidRawEnc").trim().length() > 0;
boolean avxFrameServer = Settings.getInstance().getFilePathAsString("avxFrameServer").trim().length() > 0;
boolean x264 = Settings.getInstance().getFilePathAsString("x264Enc").trim().length() > 0;
boolean mkvMerge = Settings.getInstance().getFilePathAsString("mkvMerge").trim().length() > 0;

// Needs lameMp3 or oggEnc, plus ecasound, virtualDub, avxFrameServer and mkvMerge, plus xvidRawEnc
// or x264Enc. For example, lameMp3, ecasound, virtualDub, avxFrameServer, mkvMerge and x264Enc set
// gives an enabled button. Clearing x264Enc with xvidRawEnc also empty disables it.
mConvert.setEnabled((lame || ogg) && ecasound && avidemux && avxFrameServer && mkvMerge && (xvid || x264));
}

private void showWelcomeText() {
	// The pane shows the localized HTML start text. It is kept read-only, because a JEditorPane
	// fires hyperlink events only when it is not editable.
	JEditorPane pane = new JEditorPane("text/html", Localizer.getLocalizer().msg("info.start"));
	pane.setBorder(BorderFactory.createEmptyBorder());
	pane.setOpaque(false);
	pane.setEditable(false);
	pane.setFocusable(false);

	pane.addHyperlinkListener(new HyperlinkListener() {		
		// Keeps the pane's tooltip from before the pointer entered a link, so EXITED can restore
		// it after the link URL was shown.
		private String mTooltip;
		
		public void hyperlinkUpdate(HyperlinkEvent evt) {
			JEditorPane pane = (JEditorPane) evt.getSource();
			if (evt.getEventType() == HyperlinkEvent.EventType.ENTERED) {
				mTooltip = pane.getToolTipText();
				pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				if (evt.getURL() != null) {
					pane.setToolTipText(evt.getURL().toExternalForm());
				}
			}
			if (evt.getEventType() == HyperlinkEvent.EventType.EXITED) {
				pane.setCursor(Cursor.getDefaultCursor());
				pane.setToolTipText(mTooltip);
			}
		}
	});
	JScrollPane scrollPane = new JScrollPane(pane);
	scrollPane.setPreferredSize(new Dimension(500, 450));
	JOptionPane jOptionPane = new JOptionPane();
	jOptionPane.setMessage(scrollPane);
	jOptionPane.setMessageType(JOptionPane.PLAIN_MESSAGE);
	// Shows a modal dialog over the main frame; the call returns once the user closes it.
	JDialog d = jOptionPane.createDialog(mMainFrame, "Info");
	d.setVisible(true);
}
}
