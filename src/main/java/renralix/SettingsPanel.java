/*
 * Builds a four-tab settings editor whose controls each start from a value read from the Settings
 * singleton when the panel is constructed. Nothing is written back until saveSettings copies every
 * control into Settings and applies the border and tooltip choices at once. Tool paths and the
 * default directory can be changed only through chooser dialogs. A rejected choice shows an error
 * text in the field for five seconds, driven by a background thread. Meanwhile the real value sits
 * in a client property, and getValue and saveSettings read it from there.
 */
package renralix;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.text.JTextComponent;

import utils.Helper;
import utils.Localizer;

/**
 * All controls are created by the create*Panel methods called from the constructor. saveSettings
 * must therefore only run on a fully constructed panel.
 */
public class SettingsPanel extends JPanel {
	/**
	 * The first nine fields are not editable and hold paths, filled through selectFile or the
	 * directory chooser. The six Xvid/x264 fields hold free-text encoder options.
	 */
	private JTextField mAvxFrameServer, mVirtualDubPath, mXvidRawEncoder,
			mX264Encoder, mOggEnc, mLameMp3Enc, mEcasound, mMkvMerge,
			mDefaultDirectory, mXvidSinglePass, mXvid2PassFirst,
			mXvid2PassSecond, mX264SinglePass, mX2642PassFirst,
			mX2642PassSecond, mDeinterlacingFilter;

	private JTextArea mAviSynthFilter;

	private JComboBox mLookAndFeel;

	private JCheckBox mShowToolTips, mShowBorderForScrollPanes;

	/**
	 * Created on the first createHelpButtonForReplaceValues call and shared by all six help
	 * buttons, since they all open the same dialog.
	 */
	private ActionListener mReplaceHelpListener;

	/**
	 * Maps the name shown in mLookAndFeel to the look-and-feel class name. The class name is what
	 * gets stored under "lookAndFeel".
	 */
	private HashMap<String, String> mLookAndFeelMap;

	private JTabbedPane mTabbedPane;

	private JSpinner mNumberOfThreads;

	/**
	 * The client property that holds a field's value while a message is shown in its place.
	 */
	private static final String HIDDEN_VALUE = "hiddenValue";

	/**
	 * The tabs are added in the order files, Xvid/x264, AviSynth, misc, giving indices 0 to 3. The
	 * stored "lastSettingsTab" index refers to this order, so reordering tabs changes which tab a
	 * saved index reopens.
	 */
	public SettingsPanel() {
		setLayout(new BorderLayout());

		mTabbedPane = new JTabbedPane();

		mTabbedPane.addTab(Localizer.getLocalizer().msg("settings.files"),
				createFilePathPanel());
		mTabbedPane.addTab("Xvid/x264", createVideoCompressionSettingsPanel());
		mTabbedPane.addTab("AviSynth", createAvisynthSettingsPanel());
		mTabbedPane.addTab(Localizer.getLocalizer().msg("settings.misc"),
				createMiscPanel());

		// A missing or non-numeric value, or an index outside 0..3 that setSelectedIndex rejects,
		// is swallowed. In that case the first tab, which JTabbedPane selects by default, stays
		// selected.
		try {
			final String value = Settings.getInstance().getProperty(
					"lastSettingsTab");
			final int index = Integer.parseInt(value);
			mTabbedPane.setSelectedIndex(index);
		} catch (final Exception e) {
		}

		add(mTabbedPane, BorderLayout.CENTER);
	}

	private JPanel createMiscPanel() {
		final String currentLook = Settings.getInstance().getProperty(
				"lookAndFeel");
		// Rows are: 1 border checkbox, 2 tooltip checkbox, 3 a 10dlu gap, 4 look and feel, 5 a
		// gap, 6 thread count. Column 1 is an indent and column 3 the gap between label and
		// control.
		final PanelBuilder pb = new PanelBuilder(new FormLayout(
				"5dlu,default,5dlu,default:grow",
				"default,default,10dlu,default,5dlu,default"));

		pb.setDefaultDialogBorder();

		try {
			mLookAndFeel = new JComboBox();
			mLookAndFeelMap = new HashMap<String, String>();
			final LookAndFeelInfo[] lookAndFeels = UIManager
					.getInstalledLookAndFeels();

			for (int i = 0; i < lookAndFeels.length; i++) {
				// Metal and CDE/Motif are never offered. If the stored class matches no offered
				// entry, the combo keeps its first added item selected, and saveSettings later
				// stores that item's class.
				if (!lookAndFeels[i].getName().equals("Metal")
						&& !lookAndFeels[i].getName().equals("CDE/Motif")) {
					mLookAndFeel.addItem(lookAndFeels[i].getName());
					mLookAndFeelMap.put(lookAndFeels[i].getName(),
							lookAndFeels[i].getClassName());
					if (currentLook.equals(lookAndFeels[i].getClassName())) {
						mLookAndFeel.setSelectedItem(lookAndFeels[i].getName());
					}
				}
			}

			mShowBorderForScrollPanes = new JCheckBox(Localizer.getLocalizer()
					.msg("settings.showBorderForScrollPanes"), Settings
					.getInstance().getProperty("showBorderForScrollPanes")
					.equals("true"));
			mShowToolTips = new JCheckBox(Localizer.getLocalizer().msg(
					"settings.showToolTips"), Settings.getInstance()
					.getProperty("showToolTips").equals("true"));

			// SpinnerNumberModel rejects a start value outside 1..availableProcessors, so a stored 8
			// on a 4-core machine starts at 4, and a value that is no number at 1.
			final int processors = Runtime.getRuntime().availableProcessors();
			int threads = 1;
			try {
				threads = Math.max(1, Math.min(Integer.parseInt(Settings
						.getInstance().getProperty("numberOfThreads")), processors));
			} catch (final NumberFormatException e) {
			}
			mNumberOfThreads = new JSpinner(new SpinnerNumberModel(threads, 1,
					processors, 1));

			pb.addLabel("LookAndFeel:", Helper.cc.xy(2, 4));
			pb.add(mLookAndFeel, Helper.cc.xy(4, 4));

			// The span of 3 covers columns 2 to 4, so the checkbox text runs across the label and
			// control columns.
			pb.add(mShowBorderForScrollPanes, Helper.cc.xyw(2, 1, 3));

			pb.add(mShowToolTips, Helper.cc.xyw(2, 2, 3));

			pb.addLabel(Localizer.getLocalizer().msg("settings.numberOfThreads"),
					Helper.cc.xy(2, 6));

			pb.add(mNumberOfThreads, Helper.cc.xy(4, 6));
		} catch (final Throwable t) {
			t.printStackTrace();
		}

		return pb.getPanel();
	}

	private JPanel createAvisynthSettingsPanel() {
		// A single grow row holds the filter text area so it takes the spare height. The label in
		// column 2 is top-aligned so it stays beside the first line of text.
		final FormLayout layout = new FormLayout(
				"5dlu,default,5dlu,default:grow,5dlu",
				"fill:50dlu:grow,5dlu,default");
		final PanelBuilder pb = new PanelBuilder(layout);

		pb.setDefaultDialogBorder();

		mAviSynthFilter = new JTextArea(Settings.getInstance().getProperty(
				"aviSynthFilter"));
		final JScrollPane scrollPane = new JScrollPane(mAviSynthFilter);

		mDeinterlacingFilter = new JTextField(Settings.getInstance()
				.getProperty("deinterlaceFilter"));

		final JLabel label = pb.addLabel(Localizer.getLocalizer().msg(
				"settings.avisynth.filter"), Helper.cc.xy(2, 1));
		label.setVerticalAlignment(SwingConstants.TOP);

		pb.add(scrollPane, Helper.cc.xy(4, 1));

		pb.addLabel(Localizer.getLocalizer().msg("settings.avisynth.deinterlace"),
				Helper.cc.xy(2, 3));
		pb.add(mDeinterlacingFilter, Helper.cc.xy(4, 3));

		return pb.getPanel();
	}

	private JPanel createVideoCompressionSettingsPanel() {
		// Starts with row 1 for the Xvid separator, which spans all seven columns, and a 5dlu gap
		// as row 2. Each addVideoCompressionSettingToPanelBuilder call appends one row, so the
		// Xvid fields land in rows 3 to 5.
		final FormLayout layout = new FormLayout(
				"5dlu,default,5dlu,default:grow,5dlu,default,5dlu",
				"default,5dlu");
		final PanelBuilder pb = new PanelBuilder(layout);

		pb.setDefaultDialogBorder();

		mXvidSinglePass = new JTextField(Settings.getInstance().getProperty(
				"xVidSingle"));

		mXvid2PassFirst = new JTextField(Settings.getInstance().getProperty(
				"xVid2First"));
		mXvid2PassSecond = new JTextField(Settings.getInstance().getProperty(
				"xVid2Second"));
		mX264SinglePass = new JTextField(Settings.getInstance().getProperty(
				"x264Single"));
		mX2642PassFirst = new JTextField(Settings.getInstance().getProperty(
				"x2642First"));
		mX2642PassSecond = new JTextField(Settings.getInstance().getProperty(
				"x2642Second"));

		pb.addSeparator(Localizer.getLocalizer().msg("settings.xvid"), Helper.cc
				.xyw(1, 1, 7));
		addVideoCompressionSettingToPanelBuilder(layout, pb, "1-pass:",
				mXvidSinglePass);
		addVideoCompressionSettingToPanelBuilder(layout, pb, "2-pass First:",
				mXvid2PassFirst);
		addVideoCompressionSettingToPanelBuilder(layout, pb, "2-pass Second:",
				mXvid2PassSecond);

		// Rows 6 (gap), 7 and 8 (gap) follow the Xvid fields. Hence getRowCount() - 1 below is 7,
		// and the x264 fields then land in rows 9 to 11.
		layout.appendRow(RowSpec.decode("10dlu"));
		// the x264 separator goes into this row, between the two gap rows
		layout.appendRow(RowSpec.decode("default"));
		layout.appendRow(RowSpec.decode("5dlu"));

		pb.addSeparator(Localizer.getLocalizer().msg("settings.x264"), Helper.cc.xyw(1,
				pb.getRowCount() - 1, 7));
		addVideoCompressionSettingToPanelBuilder(layout, pb, "1-pass:",
				mX264SinglePass);
		addVideoCompressionSettingToPanelBuilder(layout, pb, "2-pass First:",
				mX2642PassFirst);
		addVideoCompressionSettingToPanelBuilder(layout, pb, "2-pass Second:",
				mX2642PassSecond);

		return pb.getPanel();
	}

	/**
	 * Appends a row first, so getRowCount() is the index of that new row. Label, field and help
	 * button then go into columns 2, 4 and 6 of it.
	 */
	private void addVideoCompressionSettingToPanelBuilder(
			final FormLayout layout, final PanelBuilder pb,
			final String labelText, final JTextField textField) {
		layout.appendRow(RowSpec.decode("default"));
		pb.addLabel(labelText, Helper.cc.xy(2, pb.getRowCount()));
		pb.add(textField, Helper.cc.xy(4, pb.getRowCount()));
		pb.add(createHelpButtonForReplaceValues(), Helper.cc.xy(6, pb
				.getRowCount()));
	}

	private JButton createHelpButtonForReplaceValues() {
		if (mReplaceHelpListener == null) {
			mReplaceHelpListener = new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					showReplaceHelp();
				}
			};
		}

		final JButton button = new JButton(Localizer.getLocalizer().msg(
				"menu.help"));
		button.addActionListener(mReplaceHelpListener);

		return button;
	}

	/**
	 * The localized help text is wrapped in a div using the name and size of the Label font, so
	 * the HTML matches ordinary label text. The non-opaque pane lets the dialog background show
	 * through.
	 */
	private void showReplaceHelp() {
		String html = Localizer.getLocalizer().msg("settings.videoHelp");
		final Font font = UIManager.getFont("Label.font");

		html = "<html><div style=\"color:#000000;font-family:" + font.getName()
				+ "; font-size:" + font.getSize() + ";\">" + html
				+ "</div></html>";

		final JEditorPane editorPane = new JEditorPane("text/html", html);

		editorPane.setOpaque(false);
		editorPane.setEditable(false);
		editorPane.setFont(font);

		JOptionPane.showMessageDialog(this, editorPane);
	}

	private JPanel createFilePathPanel() {
		// Only columns are given. Each addFileSelectionToPanelBuilder call appends one row, so the
		// eight tool rows are 1 to 8, row 9 is a 10dlu gap and row 10 holds the default directory.
		final FormLayout layout = new FormLayout(
				"5dlu,default,5dlu,default:grow,5dlu,default");
		final PanelBuilder pb = new PanelBuilder(layout);

		pb.setDefaultDialogBorder();

		mAvxFrameServer = new JTextField(Settings.getInstance()
				.getFilePathAsString("avxFrameServer"));
		mVirtualDubPath = new JTextField(Settings.getInstance()
				.getFilePathAsString("virtualDub"));
		mXvidRawEncoder = new JTextField(Settings.getInstance()
				.getFilePathAsString("xvidRawEnc"));
		mX264Encoder = new JTextField(Settings.getInstance().getFilePathAsString(
				"x264Enc"));
		mOggEnc = new JTextField(Settings.getInstance().getFilePathAsString(
				"oggEnc"));
		mLameMp3Enc = new JTextField(Settings.getInstance().getFilePathAsString(
				"lameMp3"));
		mEcasound = new JTextField(Settings.getInstance().getFilePathAsString(
				"ecasound"));
		mMkvMerge = new JTextField(Settings.getInstance().getFilePathAsString(
				"mkvMerge"));

		mDefaultDirectory = new JTextField(Settings.getInstance()
				.getFilePathAsString("defaultDirectory"));

		// Not editable, so the directory changes only through the button. Resetting the background
		// keeps it looking like a normal text field.
		mDefaultDirectory.setEditable(false);
		mDefaultDirectory.setBackground(UIManager
				.getColor("TextField.background"));

		final JButton pathSelection = new JButton(Localizer.getLocalizer().msg(
				"selection"));

		pathSelection.addActionListener(new ActionListener() {
			// Each button listener keeps its own inform thread. A newer click cuts the previous
			// message short instead of starting a second one on the same field.
			private Thread mInformThread;

			@Override
			public void actionPerformed(final ActionEvent e) {
				// The interrupt ends the old thread's wait early, and that thread then queues the
				// restore of the field's background and text.
				if (mInformThread != null && mInformThread.isAlive()) {
					mInformThread.interrupt();
				}

				// getValue is used so the real directory, not a message still shown in the field,
				// is kept during the inform period.
				final File directory = Helper.chooseDirectory();

				// Anything that is not an existing directory leaves the text as it was and shows
				// the error in the field for a while; a cancel (null) only leaves the text.
				if (directory != null && directory.isDirectory()) {
					mDefaultDirectory.setText(directory.getAbsolutePath());
				} else if (directory != null) {
					mInformThread = createAndStartInformThread(
							mDefaultDirectory, Localizer.getLocalizer().msg(
									"error.noDirectory"), getValue(mDefaultDirectory));
				}
			}
		});

		addFileSelectionToPanelBuilder(layout, pb, "AvxFrameServer:",
				mAvxFrameServer, "avxframeserver");
		addFileSelectionToPanelBuilder(layout, pb, "AviDemux:", mVirtualDubPath,
				"avidemux");
		addFileSelectionToPanelBuilder(layout, pb, "Mencoder:", mXvidRawEncoder,
				"mencoder");
		addFileSelectionToPanelBuilder(layout, pb, "x264:", mX264Encoder, "x264");
		addFileSelectionToPanelBuilder(layout, pb, "Oggenc:", mOggEnc, "oggenc");
		addFileSelectionToPanelBuilder(layout, pb, "Lame:", mLameMp3Enc, "lame");
		addFileSelectionToPanelBuilder(layout, pb, "Ecasound:", mEcasound,
				"ecasound");
		addFileSelectionToPanelBuilder(layout, pb, "MkvMerge:", mMkvMerge,
				"mkvmerge");

		layout.appendRow(RowSpec.decode("10dlu"));
		layout.appendRow(RowSpec.decode("default"));

		pb.addLabel(Localizer.getLocalizer().msg("settings.defaultDirectory"),
				Helper.cc.xy(2, pb.getRowCount()));
		pb.add(mDefaultDirectory, Helper.cc.xy(4, pb.getRowCount()));
		pb.add(pathSelection, Helper.cc.xy(6, pb.getRowCount()));

		return pb.getPanel();
	}

	/**
	 * @return the field's value, also while a message is shown in its place.
	 */
	private static String getValue(final JTextComponent textComponent) {
		// Only createAndStartInformThread sets this property, always to a String, and its restore
		// step clears it to null.
		final Object value = textComponent.getClientProperty(HIDDEN_VALUE);
		return value != null ? (String) value : textComponent.getText();
	}

	/**
	 * Shows the message on a highlighted background for five seconds, then restores the normal
	 * background and currentValue. An interrupt shortens the wait but does not skip the restore.
	 * Meanwhile getValue gives currentValue.
	 */
	private Thread createAndStartInformThread(
			final JTextComponent textComponent, final String message,
			final String currentValue) {
		// The real value is stored before the message replaces the text, so getValue returns the
		// real value for the whole period.
		textComponent.putClientProperty(HIDDEN_VALUE, currentValue);
		textComponent.setBackground(RenraLix.NOT_VALID_COLOR);
		textComponent.setText(message);
		// The five-second wait runs on its own thread so the Swing event thread is never blocked.
		final Thread inform = new Thread("user inform") {
			@Override
			public void run() {
				try {
					sleep(5000);
				} catch (final InterruptedException e) {
				}
				// The restore touches Swing components, so it is queued to the event thread rather
				// than run from this thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						textComponent.putClientProperty(HIDDEN_VALUE, null);
						textComponent.setBackground(UIManager
								.getColor("TextField.background"));
						textComponent.setText(currentValue);
					}
				});
			}
		};

		inform.start();
		return inform;
	}

	/**
	 * Appends one row and puts label, non-editable path field and select button into columns 2, 4
	 * and 6. The label text doubles as the chooser title, and match is the required file-name
	 * prefix.
	 */
	private void addFileSelectionToPanelBuilder(final FormLayout layout,
			final PanelBuilder pb, final String labelText,
			final JTextField textField, final String match) {
		layout.appendRow(RowSpec.decode("default"));

		// Paths change only through the select button, which enforces the name prefix. The
		// background reset keeps the field looking editable.
		textField.setEditable(false);
		textField.setBackground(UIManager.getColor("TextField.background"));

		pb.addLabel(labelText, Helper.cc.xy(2, pb.getRowCount()));
		pb.add(textField, Helper.cc.xy(4, pb.getRowCount()));
		pb.add(createSelectButtonFor(textField, labelText, match), Helper.cc.xy(
				6, pb.getRowCount()));
	}

	private JButton createSelectButtonFor(final JTextField textField,
			final String title, final String match) {
		final JButton select = new JButton(Localizer.getLocalizer().msg(
				"selection"));

		select.addActionListener(new ActionListener() {
			private Thread mInformThread;

			@Override
			public void actionPerformed(final ActionEvent e) {
				if (mInformThread != null && mInformThread.isAlive()) {
					mInformThread.interrupt();
				}

				// selectFile returns the old value on cancel, so the field is rewritten unchanged.
				// A null result means a file with the wrong name was chosen, and the error message
				// is shown instead.
				final String path = selectFile(title, match, getValue(textField));

				if (path != null) {
					textField.setText(path);
				} else {
					mInformThread = createAndStartInformThread(textField,
							Localizer.getLocalizer().msg("error.wrongFile"),
							getValue(textField));
				}
			}
		});

		return select;
	}

	private String selectFile(final String title, final String match,
			final String currentValue) {
		// The chooser opens on the current file when that path names an existing file. Otherwise,
		// including an empty value, it opens in /usr/bin.
		final JFileChooser chooser = new JFileChooser();

		if (currentValue != null && currentValue.length() > 0) {
			final File current = new File(currentValue);

			if (current.isFile()) {
				chooser.setSelectedFile(current);
			} else {
				chooser.setCurrentDirectory(new File("/usr/bin"));
			}
		} else {
			chooser.setCurrentDirectory(new File("/usr/bin"));
		}

		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The title must not be empty. Its last character, the colon, is dropped: "x264:" becomes
		// "x264 " plus the lower-cased "selection" text. A cancel keeps the current value.
		if (chooser.showDialog(this, title.substring(0, title.length() - 1) + " "
				+ Localizer.getLocalizer().msg("selection").toLowerCase()) != JFileChooser.APPROVE_OPTION) {
			return currentValue;
		}

		// The check is case-insensitive on the file name only. With match "mencoder",
		// "MEncoder.exe" is accepted and its absolute path returned, while "ffmpeg" gives null.
		if (chooser.getSelectedFile() != null
				&& chooser.getSelectedFile().getName().toLowerCase()
						.startsWith(match)) {
			return chooser.getSelectedFile().getAbsolutePath();
		}

		return null;
	}

	/**
	 * Path fields are read through getValue, so a field still showing an error message saves its
	 * real value. The option and filter fields never show messages, so their text is taken as is.
	 */
	public void saveSettings() {
		Settings.getInstance().setProperty("avxFrameServer",
				getValue(mAvxFrameServer));
		Settings.getInstance().setProperty("virtualDub", getValue(mVirtualDubPath));
		Settings.getInstance().setProperty("xvidRawEnc", getValue(mXvidRawEncoder));
		Settings.getInstance().setProperty("x264Enc", getValue(mX264Encoder));
		Settings.getInstance().setProperty("oggEnc", getValue(mOggEnc));
		Settings.getInstance().setProperty("lameMp3", getValue(mLameMp3Enc));
		Settings.getInstance().setProperty("ecasound", getValue(mEcasound));
		Settings.getInstance().setProperty("mkvMerge", getValue(mMkvMerge));
		Settings.getInstance().setProperty("defaultDirectory",
				getValue(mDefaultDirectory));
		Settings.getInstance()
				.setProperty("xVidSingle", mXvidSinglePass.getText());
		Settings.getInstance().setProperty("xVid2First", mXvid2PassFirst.getText());
		Settings.getInstance().setProperty("xVid2Second",
				mXvid2PassSecond.getText());
		Settings.getInstance().setProperty("x264Single", mX264SinglePass.getText());
		Settings.getInstance().setProperty("x2642First", mX2642PassFirst.getText());
		Settings.getInstance().setProperty("x2642Second",
				mX2642PassSecond.getText());

		Settings.getInstance().setProperty("aviSynthFilter",
				mAviSynthFilter.getText());
		Settings.getInstance().setProperty("deinterlaceFilter",
				mDeinterlacingFilter.getText());

		// Converts the shown name back to its class name through mLookAndFeelMap.
		Settings.getInstance().setProperty("lookAndFeel",
				mLookAndFeelMap.get(mLookAndFeel.getSelectedItem()));

		Settings.getInstance().setProperty("lastSettingsTab",
				String.valueOf(mTabbedPane.getSelectedIndex()));

		Settings.getInstance().setProperty("showBorderForScrollPanes",
				String.valueOf(mShowBorderForScrollPanes.isSelected()));
		Settings.getInstance().setProperty("showToolTips",
				String.valueOf(mShowToolTips.isSelected()));

		// The spinner value is an Integer within 1..availableProcessors, stored as its decimal
		// text, for example "4".
		Settings.getInstance().setProperty("numberOfThreads",
				String.valueOf(mNumberOfThreads.getValue()));

		// Border and tooltip choices take effect immediately. The tooltip state is read back from
		// the "true" or "false" text just stored by String.valueOf.
		Helper
				.updateVisibilityOfScrollPaneBoders(mShowBorderForScrollPanes
						.isSelected());
		ToolTipManager.sharedInstance().setEnabled(
				Settings.getInstance().getProperty("showToolTips")
						.equals("true"));
	}
}
