package utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Reads the output of a process line by line, "\r" ending a line as "\n" does, and shows the
 * progress it reports on a progress bar once setProgress was called.
 */
public class InputStreamReaderThread extends Thread {
    /**
     * The frame numbers mencoder ("Pos: 1.2s 30f") and x264 ("30 frames") print.
     */
    private static final Pattern FRAME = Pattern.compile("(?:^|\\s)(\\d+)(?:f\\b| frames)");
    /**
     * The percentage mkvmerge prints.
     */
    private static final Pattern PERCENT = Pattern.compile("Progress: (\\d+)%");

    private Reader mReader;
    private JProgressBar mProgressBar;
    private String mLabel;
    private long mFrameCount;

    public InputStreamReaderThread(InputStream input) {
        super("process output reader");
        mReader = new InputStreamReader(input);
    }

    /**
     * Shows the progress on the bar (0..1000) with the label and the percent.
     * @param frameCount the frames the process handles in all; -1 reads mkvmerge's percentage
     */
    public synchronized void setProgress(JProgressBar bar, String label, long frameCount) {
        mProgressBar = bar;
        mLabel = label;
        mFrameCount = frameCount;
    }

    public void run() {
        StringBuilder line = new StringBuilder();
        try {
            int c;
            while ((c = mReader.read()) != -1) {
                if (c == '\r' || c == '\n') {
                    handleLine(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            handleLine(line.toString());
        } catch (IOException e) {
            // the process has ended
        }
    }

    private synchronized void handleLine(String line) {
        if (mProgressBar == null) {
            return;
        }
        Matcher m = (mFrameCount > 0 ? FRAME : PERCENT).matcher(line);
        if (m.find()) {
            long value = Long.parseLong(m.group(1));
            final int progress = (int) Math.min(1000, mFrameCount > 0 ? value * 1000 / mFrameCount : value * 10);
            final JProgressBar bar = mProgressBar;
            final String text = mLabel + (progress / 10) + "%";
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    bar.setValue(progress);
                    bar.setString(text);
                }
            });
        }
    }
}
