/*
 * Builds a Swing form for video and audio conversion options, stores the choices per directory,
 * and turns them into script text and encoder arguments. The constructor lays out the controls and
 * reads encoder paths from the Settings singleton to enable or disable codec choices. It then
 * attaches item listeners that toggle dependent fields and stop the user from unchecking the last
 * audio encoder. saveSettings and loadSettings use the same property keys for a given directory,
 * and loadSettings relies on those listeners while it restores the checkboxes. getAviSynthText,
 * getXvidRawFormat and the getters read the live control state. The FocusSelectable methods track
 * one focused field among the six width, height and crop fields and step focus through them in a
 * fixed order.
 */
package renralix;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

import utils.FocusSelectable;
import utils.Helper;
import utils.Localizer;
import utils.TextFieldFactory;

/**
 * The panel lays itself out through a PanelBuilder in its constructor, so a new instance is
 * complete without further setup calls.
 */
public class ConvertSettings extends JPanel implements FocusSelectable {
    /**
     * Xvid and x264 share one ButtonGroup, so selecting one clears the other; saveSettings stores
     * only the Xvid flag.
     */
    private JRadioButton mXvid;
    private JRadioButton mX264;
    private JRadioButton mSinglePass;
    private JRadioButton m2Pass;
    /**
     * Video bitrate is kept as raw text and returned unparsed by getVideoBitrate and saveSettings.
     */
    private JFormattedTextField mVideoBitRate;
    private JCheckBox mChangeResolution;
    private JFormattedTextField mWidth;
    private JFormattedTextField mHeight;
    private JLabel mWidthLabel;
    private JLabel mHeightLabel;
    private JCheckBox mCrop;
    private JFormattedTextField mXLeft;
    private JFormattedTextField mXRight;
    private JFormattedTextField mYTop;
    private JFormattedTextField mYBottom;
    private JLabel mXLeftLabel;
    private JLabel mXRightLabel;
    private JLabel mYTopLabel;
    private JLabel mYBottomLabel;
    private JCheckBox mOggVorbis;
    private JCheckBox mMp3;
    private JComboBox mQuality;
    private JFormattedTextField mAudioBitrate;
    private JLabel mQualityLabel;
    private JLabel mBitrateLabel;
    private JComboBox mAspectRatio;
    private JCheckBox mDeinterlace;
    private JCheckBox mChangeAspectRatio;
    private JRadioButton mBilinearResize;
    private JRadioButton mLanczos4Resize;
    /**
     * Field that the FocusSelectable methods act on; it stays null until
     * setCurrentFocusedComponent is called.
     */
    private JFormattedTextField mCurrentFocusedField;
    /**
     * Plain formatted field with no number formatter, so any text is accepted; it is outside the
     * focus-tracked set.
     */
    private JFormattedTextField mSeriesId;

    // Constructor
    public ConvertSettings() {
        // Create the panel with the form layout
        FormLayout layout = new FormLayout(
                "5dlu,15dlu,default,5dlu,30dlu,20dlu,default,5dlu,30dlu,0dlu:grow,5dlu",
                "default,5dlu,default,default,default,10dlu,default,5dlu,default,default,default,10dlu,default,5dlu," +
                        "default,default,default,3dlu,default,5dlu,default,default,default,10dlu,default,5dlu,default," +
                        "default,10dlu,default,5dlu,default");
        // The FormLayout has 11 columns and 32 rows; only column 10 grows, so extra width goes to
        // the right of the field columns.
        PanelBuilder pb = new PanelBuilder(layout, this);

        mChangeAspectRatio = new JCheckBox(Localizer.getLocalizer().msg("video.aspectRatio.change"));
        // Aspect ratios are plain strings; saveSettings stores the chosen string and loadSettings
        // selects it again by value.
        mAspectRatio = new JComboBox(new String[] {"4/3", "16/9", "2.35"});

        // Xvid and x264
        mXvid = new JRadioButton("Xvid", true);
        // Xvid is preselected but enabled only when a non-blank path is configured under
        // "xvidRawEnc".
        mXvid.setEnabled(Settings.getInstance().getFilePathAsString("xvidRawEnc").trim().length() > 0);
        mX264 = new JRadioButton("x264");
        mX264.setEnabled(Settings.getInstance().getFilePathAsString("x264Enc").trim().length() > 0);
        // Selection moves to x264 only if x264 is the sole configured encoder; if neither is
        // configured, Xvid stays selected though disabled.
        if (!mXvid.isEnabled() && mX264.isEnabled()) {
            mX264.setSelected(true);
        }
        ButtonGroup videoCodec = new ButtonGroup();
        videoCodec.add(mXvid);
        videoCodec.add(mX264);

        // Pass mode and bitrate are usable only if at least one video encoder is available; 2-pass
        // is the default.
        mSinglePass = new JRadioButton("1-pass");
        mSinglePass.setEnabled(mXvid.isEnabled() || mX264.isEnabled());
        m2Pass = new JRadioButton("2-pass", true);
        m2Pass.setEnabled(mXvid.isEnabled() || mX264.isEnabled());
        ButtonGroup videoPass = new ButtonGroup();
        videoPass.add(mSinglePass);
        videoPass.add(m2Pass);
        mVideoBitRate = TextFieldFactory.createNumberFormattedTextField();
        mVideoBitRate.setEnabled(mXvid.isEnabled() || mX264.isEnabled());
        mChangeResolution = new JCheckBox(Localizer.getLocalizer().msg("video.resolution.change"));
        mWidth = TextFieldFactory.createNumberFormattedTextField();
        mHeight = TextFieldFactory.createNumberFormattedTextField();
        // Neither resize filter is selected here; loadSettings selects one from the saved
        // "lanczosResize" flag, falling back to Bilinear.
        mBilinearResize = new JRadioButton("BilinearResize");
        mLanczos4Resize = new JRadioButton("Lanczos4Resize");
        ButtonGroup resizeType = new ButtonGroup();
        resizeType.add(mBilinearResize);
        resizeType.add(mLanczos4Resize);

        mDeinterlace = new JCheckBox(Localizer.getLocalizer().msg("video.deinterlace"));
        // Whether the deinterlace checkbox can be used comes from a global setting, not from the
        // per-directory values.
        setDeinterlacingEnabled(Settings.getInstance().isDeinterlacingEnabled());

        mCrop = new JCheckBox(Localizer.getLocalizer().msg("video.cropping"));
        mXLeft = TextFieldFactory.createNumberFormattedTextField();
        mXRight = TextFieldFactory.createNumberFormattedTextField();
        mYTop = TextFieldFactory.createNumberFormattedTextField();
        mYBottom = TextFieldFactory.createNumberFormattedTextField();
        // Ogg Vorbis starts checked and MP3 unchecked, so a fresh panel has exactly one audio
        // encoder checked.
        mOggVorbis = new JCheckBox("Ogg Vorbis", true);
        mOggVorbis.setEnabled(Settings.getInstance().getFilePathAsString("oggEnc").trim().length() > 0);
        mMp3 = new JCheckBox("Lame MP3");
        mMp3.setEnabled(Settings.getInstance().getFilePathAsString("lameMp3").trim().length() > 0);
        // Quality choices run from -2 to 10; index 2 selects 0, which is also loadSettings'
        // default for "audioQuality".
        mQuality = new JComboBox(new Integer[] {-2, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        mQuality.setSelectedIndex(2);
        mQuality.setEditable(false);

        mAudioBitrate = TextFieldFactory.createNumberFormattedTextField();
        // MP3 bitrate defaults to 128 and is editable only if the Lame path is configured.
        mAudioBitrate.setText("128");
        mAudioBitrate.setEnabled(mMp3.isEnabled());

        mSeriesId = new JFormattedTextField();

        // Add components to grid
        pb.addSeparator(Localizer.getLocalizer().msg("videoAudioSettings.basic"), Helper.cc.xyw(1, 1, 11));

        // Controls are placed by row; the labels stored in fields below are kept so their enabled
        // state can follow their checkbox.
        pb.add(mDeinterlace, Helper.cc.xyw(2, 3, 9));

        pb.add(mChangeAspectRatio, Helper.cc.xyw(2, 4, 9));
        pb.add(mAspectRatio, Helper.cc.xy(3, 5));

        pb.addSeparator(Localizer.getLocalizer().msg("videoAudioSettings.videoCompression"), Helper.cc.xyw(1, 7, 11));

        pb.addLabel(Localizer.getLocalizer().msg("audio.bitrate"), Helper.cc.xyw(2, 9, 3));
        pb.add(mVideoBitRate, Helper.cc.xy(5, 9));

        pb.add(mXvid, Helper.cc.xyw(2, 10, 2));
        pb.add(mSinglePass, Helper.cc.xyw(7, 10, 3));
        pb.add(mX264, Helper.cc.xyw(2, 11, 2));
        pb.add(m2Pass, Helper.cc.xyw(7, 11, 3));

        pb.addSeparator(Localizer.getLocalizer().msg("video.resolution"), Helper.cc.xyw(1, 13, 11));

        pb.add(mChangeResolution, Helper.cc.xyw(2, 15, 9));

        // Width and height share row 16 with their labels, which setResolutionEnabled greys out
        // together with the fields.
        mWidthLabel = pb.addLabel(Localizer.getLocalizer().msg("video.resolution.width"), Helper.cc.xy(3, 16));
        pb.add(mWidth, Helper.cc.xy(5, 16));
        mHeightLabel = pb.addLabel(Localizer.getLocalizer().msg("video.resolution.height"), Helper.cc.xy(7, 16));
        pb.add(mHeight, Helper.cc.xy(9, 16));

        pb.add(mBilinearResize, Helper.cc.xyw(3, 19, 3));
        pb.add(mLanczos4Resize, Helper.cc.xyw(7, 19, 4));

        pb.add(mCrop, Helper.cc.xyw(2, 21, 9));

        // The four crop margins fill two rows, left and right on row 22, top and bottom on row 23.
        mXLeftLabel = pb.addLabel(Localizer.getLocalizer().msg("video.cropping.xLeft"), Helper.cc.xy(3, 22));
        pb.add(mXLeft, Helper.cc.xy(5, 22));
        mXRightLabel = pb.addLabel(Localizer.getLocalizer().msg("video.cropping.xRight"), Helper.cc.xy(7, 22));
        pb.add(mXRight, Helper.cc.xy(9, 22));

        mYTopLabel = pb.addLabel(Localizer.getLocalizer().msg("video.cropping.yTop"), Helper.cc.xy(3, 23));
        pb.add(mYTop, Helper.cc.xy(5, 23));
        mYBottomLabel = pb.addLabel(Localizer.getLocalizer().msg("video.cropping.yBottom"), Helper.cc.xy(7, 23));
        pb.add(mYBottom, Helper.cc.xy(9, 23));

        pb.addSeparator(Localizer.getLocalizer().msg("videoAudioSettings.audioCompression"), Helper.cc.xyw(1, 25, 11));

        // Ogg quality and MP3 bitrate each sit on the same row as their encoder checkbox.
        pb.add(mOggVorbis, Helper.cc.xyw(2, 27, 5));
        mQualityLabel = pb.addLabel(Localizer.getLocalizer().msg("audio.quality"), Helper.cc.xy(7, 27));
        pb.add(mQuality, Helper.cc.xy(9, 27));

        pb.add(mMp3, Helper.cc.xyw(2, 28, 5));
        mBitrateLabel = pb.addLabel(Localizer.getLocalizer().msg("audio.bitrate"), Helper.cc.xy(7, 28));
        pb.add(mAudioBitrate, Helper.cc.xy(9, 28));

        pb.addSeparator(Localizer.getLocalizer().msg("seriesId.header"), Helper.cc.xyw(1, 30, 11));
        pb.add(mSeriesId, Helper.cc.xyw(2, 32, 9));

        // Update enabled state
        setResolutionEnabled(mChangeResolution.isSelected());
        // Listeners are attached only after this, so the initial enabled state must be set by
        // hand; both boxes start unchecked, so the resolution and crop fields start disabled.
        setCroppingEnabled(mCrop.isSelected());
        // Quality is usable only when Ogg is checked and its encoder is configured.
        mQuality.setEnabled(mOggVorbis.isSelected() && mOggVorbis.isEnabled());
        mQualityLabel.setEnabled(mOggVorbis.isSelected() && mOggVorbis.isEnabled());
        // This repeats the MP3 rule from above now that the label exists; MP3 starts unchecked, so
        // bitrate and label start disabled.
        mAudioBitrate.setEnabled(mMp3.isSelected() && mMp3.isEnabled());
        mBitrateLabel.setEnabled(mMp3.isSelected() && mMp3.isEnabled());
        setAspectEnabled(mChangeAspectRatio.isSelected());

        // Add item listeners
        mChangeAspectRatio.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                // Both the selected and deselected events arrive here, so the combo box follows
                // the checkbox in both directions.
                setAspectEnabled(itemEvent.getStateChange() == ItemEvent.SELECTED);
            }
        });
        mChangeResolution.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                // Enables or disables the width, height and resize filter controls together with
                // the checkbox.
                setResolutionEnabled(itemEvent.getStateChange() == ItemEvent.SELECTED);
            }
        });
        mCrop.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                // Enables or disables all four crop fields and their labels together with the
                // checkbox.
                setCroppingEnabled(itemEvent.getStateChange() == ItemEvent.SELECTED);
            }
        });
        mOggVorbis.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                // Unchecking Ogg while MP3 is also unchecked is undone, so at least one audio
                // encoder stays checked.
                if (itemEvent.getStateChange() == ItemEvent.DESELECTED && !mMp3.isSelected()) {
                    // Re-checking inside the listener fires a nested SELECTED event, which takes
                    // the else branch and leaves the quality controls enabled.
                    mOggVorbis.setSelected(true);
                } else {
                    mQuality.setEnabled(itemEvent.getStateChange() == ItemEvent.SELECTED);
                    mQualityLabel.setEnabled(itemEvent.getStateChange() == ItemEvent.SELECTED);
                }
            }
        });
        mMp3.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                // Same veto as the Ogg listener: MP3 cannot be unchecked while Ogg is unchecked.
                if (itemEvent.getStateChange() == ItemEvent.DESELECTED && !mOggVorbis.isSelected()) {
                    mMp3.setSelected(true);
                } else {
                    // Bitrate controls follow the checkbox only while the Lame encoder is
                    // configured; with no path they stay disabled even when MP3 is checked.
                    mAudioBitrate.setEnabled(itemEvent.getStateChange() == ItemEvent.SELECTED && mMp3.isEnabled());
                    mBitrateLabel.setEnabled(itemEvent.getStateChange() == ItemEvent.SELECTED && mMp3.isEnabled());
                }
            }
        });
    }

    /**
     * Only the combo box depends on the aspect ratio checkbox; it has no label to toggle.
     */
    private void setAspectEnabled(boolean value) {
        mAspectRatio.setEnabled(value);
    }

    /**
     * Each control that depends on the resolution checkbox is switched here, so a new dependent
     * control must be added to this method too.
     */
    private void setResolutionEnabled(boolean value) {
        mBilinearResize.setEnabled(value);
        mLanczos4Resize.setEnabled(value);
        mWidth.setEnabled(value);
        mWidthLabel.setEnabled(value);
        mHeight.setEnabled(value);
        mHeightLabel.setEnabled(value);
    }

    /**
     * Fields and labels are switched together so a disabled crop row looks fully inactive.
     */
    private void setCroppingEnabled(boolean value) {
        mXLeft.setEnabled(value);
        mXRight.setEnabled(value);
        mYTop.setEnabled(value);
        mYBottom.setEnabled(value);
        mXLeftLabel.setEnabled(value);
        mXRightLabel.setEnabled(value);
        mYTopLabel.setEnabled(value);
        mYBottomLabel.setEnabled(value);
    }

    /**
     * Writes each control's current state under a fixed key for the given directory, booleans as
     * "true" or "false" and text fields as typed. Width, height and crop margins are saved even
     * when their checkbox is off, though loadSettings restores them only when it is on.
     */
    void saveSettings(File directory) {
        Settings.getInstance().setPropertyForDirectory(directory, "changeAspectRatio",
                String.valueOf(mChangeAspectRatio.isSelected()));
        Settings.getInstance().setPropertyForDirectory(directory, "aspectRatio",
                mAspectRatio.getSelectedItem().toString());
        Settings.getInstance().setPropertyForDirectory(directory, "videoBitrate", mVideoBitRate.getText());
        // Only the Xvid flag is stored; loadSettings treats a false value as x264.
        Settings.getInstance().setPropertyForDirectory(directory, "xvid", String.valueOf(mXvid.isSelected()));
        // Only the 1-pass flag is stored; loadSettings selects 2-pass when it is false.
        Settings.getInstance().setPropertyForDirectory(directory, "singlePass", String.valueOf(mSinglePass.isSelected()));
        Settings.getInstance().setPropertyForDirectory(directory, "changeResolution",
                String.valueOf(mChangeResolution.isSelected()));
        Settings.getInstance().setPropertyForDirectory(directory, "lanczosResize",
                String.valueOf(mLanczos4Resize.isSelected()));
        Settings.getInstance().setPropertyForDirectory(directory, "width", mWidth.getText());
        Settings.getInstance().setPropertyForDirectory(directory, "height", mHeight.getText());
        Settings.getInstance().setPropertyForDirectory(directory, "deinterlace", String.valueOf(mDeinterlace.isSelected()));
        Settings.getInstance().setPropertyForDirectory(directory, "crop", String.valueOf(mCrop.isSelected()));
        Settings.getInstance().setPropertyForDirectory(directory, "xLeft", mXLeft.getText());
        Settings.getInstance().setPropertyForDirectory(directory, "xRight", mXRight.getText());
        Settings.getInstance().setPropertyForDirectory(directory, "yTop", mYTop.getText());
        Settings.getInstance().setPropertyForDirectory(directory, "yBottom", mYBottom.getText());
        Settings.getInstance().setPropertyForDirectory(directory, "oggVorbis", String.valueOf(mOggVorbis.isSelected()));
        Settings.getInstance().setPropertyForDirectory(directory, "mp3", String.valueOf(mMp3.isSelected()));
        Settings.getInstance().setPropertyForDirectory(directory, "audioQuality", mQuality.getSelectedItem().toString());
        Settings.getInstance().setPropertyForDirectory(directory, "audioBitRate", mAudioBitrate.getText());
        Settings.getInstance().setPropertyForDirectory(directory, "seriesId", mSeriesId.getText());
    }

    /**
     * Restores the controls from the values saved for the directory, using a default for each
     * missing key. Setting a checkbox fires its item listener, so the dependent fields are enabled
     * or disabled as each box is restored.
     */
    void loadSettings(File directory) {
        // Get saved value
        mChangeAspectRatio.setSelected(Settings.getInstance()
                .getPropertyForDirectory(directory, "changeAspectRatio", "false").equals("true"));
        // The saved ratio is applied only if the change flag is set; otherwise the combo box keeps
        // its current item. An unknown string leaves the selection unchanged because the box is
        // not editable.
        if (mChangeAspectRatio.isSelected()) {
            mAspectRatio.setSelectedItem(Settings.getInstance().getPropertyForDirectory(directory, "aspectRatio",
                    "4/3"));
        }

        // With no saved value the bitrate becomes "1000".
        String value = Settings.getInstance().getPropertyForDirectory(directory, "videoBitrate", "1000");
        if (value != null) {
            mVideoBitRate.setText(value);
        }

        // Xvid is chosen only if it was saved and is still available. Otherwise x264 is selected
        // when available; when x264 is disabled, false is passed, so x264 is not newly chosen.
        if (Settings.getInstance().getPropertyForDirectory(directory, "xvid", "true").equals("true")
                && mXvid.isEnabled()) {
            mXvid.setSelected(true);
        } else {
            mX264.setSelected(mX264.isEnabled());
        }
        // Selecting one radio button of the group clears the other, so only the button to be
        // chosen needs setting.
        if (Settings.getInstance().getPropertyForDirectory(directory, "singlePass", "false").equals("true")) {
            mSinglePass.setSelected(true);
        } else {
            m2Pass.setSelected(true);
        }
        // Restoring this box fires its listener, which updates the width, height and filter
        // controls.
        mChangeResolution.setSelected(Settings.getInstance()
                .getPropertyForDirectory(directory, "changeResolution", "false").equals("true"));
        if (Settings.getInstance().getPropertyForDirectory(directory, "lanczosResize", "false").equals("true")) {
            mLanczos4Resize.setSelected(true);
        } else {
            mBilinearResize.setSelected(true);
        }
        // Saved sizes are applied only when resolution change is on; otherwise the fields keep
        // their current text.
        if (mChangeResolution.isSelected()) {
            mWidth.setText(Settings.getInstance().getPropertyForDirectory(directory, "width", ""));
            mHeight.setText(Settings.getInstance().getPropertyForDirectory(directory, "height", ""));
        }
        // When deinterlacing is globally disabled, the checkbox keeps its current selection and
        // the saved value is ignored.
        if (mDeinterlace.isEnabled()) {
            mDeinterlace.setSelected(Settings.getInstance().getPropertyForDirectory(directory, "deinterlace", "false")
                    .equals("true"));
        }
        // As with resolution, the crop margins are applied only when the crop box ends up checked.
        mCrop.setSelected(Settings.getInstance().getPropertyForDirectory(directory, "crop", "false").equals("true"));
        if (mCrop.isSelected()) {
            mXLeft.setText(Settings.getInstance().getPropertyForDirectory(directory, "xLeft", ""));
            mXRight.setText(Settings.getInstance().getPropertyForDirectory(directory, "xRight", ""));
            mYTop.setText(Settings.getInstance().getPropertyForDirectory(directory, "yTop", ""));
            mYBottom.setText(Settings.getInstance().getPropertyForDirectory(directory, "yBottom", ""));
        }

        // The listeners keep one audio encoder checked, so Ogg is unchecked only after MP3 is set:
        // while MP3 is still unchecked, the Ogg listener would check Ogg again.
        boolean oggVorbis = Settings.getInstance().getPropertyForDirectory(directory, "oggVorbis", "true").equals("true")
                && mOggVorbis.isEnabled();
        // Ogg is checked first and its quality parsed as an Integer to match the combo box items;
        // non-numeric saved text would make Integer.valueOf throw NumberFormatException.
        if (oggVorbis) {
            mOggVorbis.setSelected(true);
            mQuality.setSelectedItem(Integer.valueOf(Settings.getInstance().getPropertyForDirectory(directory, "audioQuality", "0")));
        }
        // MP3 is checked only if it was saved as on and the Lame encoder is configured; its
        // bitrate is restored only in that case.
        if (Settings.getInstance().getPropertyForDirectory(directory, "mp3", "false").equals("true")
                && mMp3.isEnabled()) {
            mMp3.setSelected(true);
            mAudioBitrate.setText(Settings.getInstance().getPropertyForDirectory(directory, "audioBitRate", "128"));
        } else {
            // Unchecking MP3 succeeds only if Ogg is currently checked; otherwise the MP3 listener
            // checks it again.
            mMp3.setSelected(false);
        }
        // Example: with oggVorbis=false and mp3=true saved, MP3 is checked at the step above, so
        // unchecking Ogg here goes through. With both false saved, MP3 is left unchecked and the
        // Ogg listener re-checks Ogg here.
        if (!oggVorbis) {
            mOggVorbis.setSelected(false);
        }

        // The series id is restored unconditionally, as an empty string when nothing was saved.
        mSeriesId.setText(Settings.getInstance().getPropertyForDirectory(directory, "seriesId", ""));
    }

    /**
     * Only the enabled state changes; a box that is disabled while checked keeps its selection,
     * and getAviSynthText reads only the selection.
     */
    public void setDeinterlacingEnabled(boolean value) {
        mDeinterlace.setEnabled(value);
    }

    /**
     * The caller must already have appended "Crop(". Right and bottom are written negated, which
     * AviSynth's Crop reads as margins from the right and bottom edges. Example: left 8, top 0,
     * right 8, bottom 4 gives "8,0,-8,-4)".
     */
    private void setCropString(StringBuilder crop) {
        crop.append(mXLeft.getText());
        crop.append(",");
        crop.append(mYTop.getText());
        crop.append(",-");
        crop.append(mXRight.getText());
        crop.append(",-");
        crop.append(mYBottom.getText());
        crop.append(")");
    }

    /**
     * Builds the AviSynth filter lines from the current controls. Example: deinterlace off, crop
     * 8,0,8,4 and bilinear resize to 640x480 give
     * "Crop(8,0,-8,-4)\nBilinearResize(640,480)\nConvertToYV12()\n".
     */
    public String getAviSynthText() {
        StringBuilder text = new StringBuilder();
        if (mDeinterlace.isSelected()) {
            // The deinterlace filter text comes from a global property, not from this panel or the
            // per-directory values.
            text.append(Settings.getInstance().getProperty("deinterlaceFilter")).append("\n");
        }
        // Crop and resize are collected in a separate buffer so the closing newline is added once,
        // and only when at least one of them is present.
        StringBuilder res = new StringBuilder();
        if (mCrop.isSelected()) {
            res.append("Crop(");
            setCropString(res);
            res.append("\n");
        }
        if (mChangeResolution.isSelected()) {
            // If neither resize button has been selected yet, the else branch picks
            // Lanczos4Resize.
            if (mBilinearResize.isSelected()) {
                res.append("BilinearResize(");
            } else {
                res.append("Lanczos4Resize(");
            }
            res.append(mWidth.getText());
            res.append(",");
            res.append(mHeight.getText());
            res.append(")");
        }
        if (res.length() > 0) {
            text.append(res.toString()).append("\n");
        }
        // ConvertToYV12() is appended in every case, matching the yv12 format that
        // getXvidRawFormat declares.
        text.append("ConvertToYV12()\n");
        return text.toString();
    }

    /**
     * Builds the raw-input format string for the Xvid encoder: "w=720:h=576:format=yv12" when
     * resolution is unchanged, or, for example, "w=640:h=480:format=yv12" after a change to
     * 640x480. The width and height text is inserted as typed.
     */
    public String getXvidRawFormat() {
        StringBuilder format = new StringBuilder("w=");
        if (mChangeResolution.isSelected()) {
            format.append(mWidth.getText());
        } else {
            format.append("720");
        }
        format.append(":h=");
        if (mChangeResolution.isSelected()) {
            format.append(mHeight.getText());
        } else {
            format.append("576");
        }
        format.append(":format=yv12");
        return format.toString();
    }

    /**
     * Reports only the checkbox state; a checked but disabled Ogg box still returns true.
     */
    public boolean isOggEnabled() {
        return mOggVorbis.isSelected();
    }

    /**
     * Like isOggEnabled, this returns the checkbox state, whether or not the Lame encoder is
     * configured.
     */
    public boolean isMp3Enabled() {
        return mMp3.isSelected();
    }

    /**
     * Returns the selected Integer as text, for example "0" for the default index 2.
     */
    public String getOggQuality() {
        return mQuality.getSelectedItem().toString();
    }

    /**
     * Returns the bitrate text as typed, also when MP3 is unchecked.
     */
    public String getMp3Bitrate() {
        return mAudioBitrate.getText();
    }

    /**
     * Xvid and x264 share a group, so at most one of isXvid and isX264 is true.
     */
    public boolean isXvid() {
        return mXvid.isSelected();
    }

    public boolean isX264() {
        return mX264.isSelected();
    }

    /**
     * When false, 2-pass is the selected mode.
     */
    public boolean isSinglePass() {
        return mSinglePass.isSelected();
    }

    public String getVideoBitrate() {
        return mVideoBitRate.getText();
    }

    /**
     * Callers should check this before using getAspectRatio, which returns the combo box item even
     * when the change is off.
     */
    public boolean isChangeAspectRatio() {
        return mChangeAspectRatio.isSelected();
    }

    /**
     * Returns the selected string, such as "16/9", as shown in the combo box.
     */
    public String getAspectRatio() {
        return mAspectRatio.getSelectedItem().toString();
    }

    /**
     * @see utils.FocusSelectable#addComponentsToFocusListener(java.awt.event.FocusListener)
     */
    @Override
    public void addComponentsToFocusListener(FocusListener focusListener) {
        // Only the six size and crop fields are registered, so bitrate, audio and series id fields
        // do not take part in focus tracking.
        mWidth.addFocusListener(focusListener);
        mHeight.addFocusListener(focusListener);
        mXLeft.addFocusListener(focusListener);
        mXRight.addFocusListener(focusListener);
        mYTop.addFocusListener(focusListener);
        mYBottom.addFocusListener(focusListener);
    }

    /**
     * @see utils.FocusSelectable#getCurrentFocusedComponent()
     */
    @Override
    public JComponent getCurrentFocusedComponent() {
        // Returns null until a component has been set through setCurrentFocusedComponent.
        return mCurrentFocusedField;
    }

    /**
     * @see utils.FocusSelectable#isMyComponent(java.awt.Component)
     */
    @Override
    public boolean isMyComponent(Component c) {
        // A null component is also reported as belonging to this panel, as are the six registered
        // fields.
        if (c == null || c.equals(mWidth) || c.equals(mHeight) || c.equals(mXLeft) ||
                c.equals(mXRight) || c.equals(mYTop) || c.equals(mYBottom)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @see utils.FocusSelectable#removeComponentsFromFocusListener(java.awt.event.FocusListener)
     */
    @Override
    public void removeComponentsFromFocusListener(FocusListener focusListener) {
        // Removes the listener from the same six fields that addComponentsToFocusListener
        // registered it on.
        mWidth.removeFocusListener(focusListener);
        mHeight.removeFocusListener(focusListener);
        mXLeft.removeFocusListener(focusListener);
        mXRight.removeFocusListener(focusListener);
        mYTop.removeFocusListener(focusListener);
        mYBottom.removeFocusListener(focusListener);
    }

    /**
     * @see utils.FocusSelectable#requestFocusForNextComponent()
     */
    @Override
    public boolean requestFocusForNextComponent() {
        // Get next text field to focus
        if (mChangeResolution.isSelected()) {
            // With no tracked field yet, focus goes to width first when resolution change is on.
            // From width, focus moves to height; from height, it moves to the left crop margin
            // only if cropping is on.
            if (mCurrentFocusedField == null) {
                mWidth.grabFocus();
                return true;
            } else {
                // Each step grabs the current field before the next one; the method itself never
                // updates mCurrentFocusedField, which changes only through
                // setCurrentFocusedComponent.
                if (mCurrentFocusedField.equals(mWidth)) {
                    mWidth.grabFocus();
                    mHeight.grabFocus();
                    return true;
                } else if (mCurrentFocusedField.equals(mHeight) && mCrop.isSelected()) {
                    mHeight.grabFocus();
                    mXLeft.grabFocus();
                    return true;
                }
            }
        }
        // The crop margins are visited left, right, top, bottom. A current field of height or
        // width that was not handled above still reaches this block; it matches no crop field, so
        // the method returns false.
        if (mCrop.isSelected()) {
            if (mCurrentFocusedField == null) {
                mXLeft.grabFocus();
                return true;
            } else {
                if (mCurrentFocusedField.equals(mXLeft)) {
                    mXLeft.grabFocus();
                    mXRight.grabFocus();
                    return true;
                } else if (mCurrentFocusedField.equals(mXRight)) {
                    mXRight.grabFocus();
                    mYTop.grabFocus();
                    return true;
                } else if (mCurrentFocusedField.equals(mYTop)) {
                    mYTop.grabFocus();
                    mYBottom.grabFocus();
                    return true;
                }
            }
        }
        // False means there is no next field, for example after the bottom margin or when neither
        // checkbox is selected.
        return false;
    }

    /**
     * @see utils.FocusSelectable#resetCurrentFocusedBackground()
     */
    @Override
    public void resetCurrentFocusedBackground() {
        // Restores the look-and-feel default text field background; does nothing when no field is
        // tracked.
        if (mCurrentFocusedField != null)
            mCurrentFocusedField.setBackground(UIManager.getColor("TextField.background"));
    }

    /**
     * @see utils.FocusSelectable#setCurrentFocusedBackground(java.awt.Color)
     */
    @Override
    public void setCurrentFocusedBackground(Color color) {
        // No-op when no field is tracked, so callers may call it before any field has gained
        // focus.
        if (mCurrentFocusedField != null)
            mCurrentFocusedField.setBackground(color);
    }

    /**
     * @see utils.FocusSelectable#setCurrentFocusedComponent(java.awt.Component)
     */
    @Override
    public void setCurrentFocusedComponent(Component c) {
        // Components other than JFormattedTextField make the cast throw ClassCastException; null
        // is accepted and clears the tracked field.
        mCurrentFocusedField = (JFormattedTextField) c;
    }

    /**
     * @see utils.FocusSelectable#setValueToCliboardContent(java.lang.String)
     */
    @Override
    public void setValueToCliboardContent(String value) {
        // A field must be tracked first; with none set, this call throws NullPointerException.
        mCurrentFocusedField.setText(value);
    }

    public void clearCurrentFocusField() {
        // Moves focus to the video bitrate field, which is outside the tracked set;
        // mCurrentFocusedField itself is not cleared here.
        mVideoBitRate.grabFocus();
    }

    /**
     * Updates the enabled state for elements that are enabled depending on what
     * encoders are available.
     */
    public void updateEnabledState() {
        // Enable/disable the Xvid and the x264 encoders
        mXvid.setEnabled(Settings.getInstance().getFilePathAsString("xvidRawEnc").trim().length() > 0);
        // Re-reads the configured encoder paths so the panel can follow settings changed after
        // construction; pass and bitrate controls follow whether any video encoder is available.
        mX264.setEnabled(Settings.getInstance().getFilePathAsString("x264Enc").trim().length() > 0);
        mVideoBitRate.setEnabled(mXvid.isEnabled() || mX264.isEnabled());
        mSinglePass.setEnabled(mXvid.isEnabled() || mX264.isEnabled());
        m2Pass.setEnabled(mXvid.isEnabled() || mX264.isEnabled());
        // select the enabled one if only one of them is enabled
        if (!mXvid.isEnabled() && mX264.isEnabled()) {
            // Unlike the constructor, this also selects Xvid when it is the only encoder
            // available; when both or neither are available, the selection is left as it is.
            mX264.setSelected(true);
        } else if (mXvid.isEnabled() && !mX264.isEnabled()) {
            mXvid.setSelected(true);
        }
        // Enable/disable ogg vorbis and mp3 encoding
        mOggVorbis.setEnabled(Settings.getInstance().getFilePathAsString("oggEnc").trim().length() > 0);
        // Audio encoder availability is re-read the same way, from the "oggEnc" and "lameMp3"
        // paths.
        mMp3.setEnabled(Settings.getInstance().getFilePathAsString("lameMp3").trim().length() > 0);
        // Select the audio coder that is enabled.
        if (!mOggVorbis.isEnabled() && mMp3.isEnabled()) {
            // Checking the only available encoder does not uncheck the other one, so a disabled
            // encoder may stay checked and still count in isOggEnabled or isMp3Enabled.
            mMp3.setSelected(true);
        } else if (mOggVorbis.isEnabled() && !mMp3.isEnabled()) {
            mOggVorbis.setSelected(true);
        }

        // Enable or disable the enabling of deinterlacing
        setDeinterlacingEnabled(Settings.getInstance().isDeinterlacingEnabled());
    }
}
