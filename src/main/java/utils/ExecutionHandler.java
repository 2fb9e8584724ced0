package utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs an outside program and reads its output, so no process stalls on a full pipe.
 */
public class ExecutionHandler {
    private List<String> mCommand;
    private File mWorkingDirectory;
    private Process mProcess;
    private InputStreamReaderThread mInputStreamReaderThread;

    public ExecutionHandler(String[] command) {
        mCommand = Arrays.asList(command);
    }

    /**
     * @param arguments the arguments that follow the program, split at spaces outside double
     *            quotes; the quotes are dropped, so a quoted path may hold spaces
     */
    public ExecutionHandler(String arguments, String program) {
        mCommand = new ArrayList<String>();
        mCommand.add(program);
        Matcher argument = Pattern.compile("([^\" ]|\"[^\"]*\")+").matcher(arguments);
        while (argument.find()) {
            mCommand.add(argument.group().replace("\"", ""));
        }
    }

    public ExecutionHandler(String arguments, String program, String workingDirectory) {
        this(arguments, program, new File(workingDirectory));
    }

    public ExecutionHandler(String arguments, String program, File workingDirectory) {
        this(arguments, program);
        mWorkingDirectory = workingDirectory;
    }

    /**
     * Starts the process and the reader of its output.
     */
    public void execute() throws IOException {
        ProcessBuilder builder = new ProcessBuilder(mCommand);
        builder.directory(mWorkingDirectory);
        builder.redirectErrorStream(true);
        mProcess = builder.start();
        mInputStreamReaderThread = new InputStreamReaderThread(mProcess.getInputStream());
        mInputStreamReaderThread.start();
    }

    public Process getProcess() {
        return mProcess;
    }

    public InputStreamReaderThread getInputStreamReaderThread() {
        return mInputStreamReaderThread;
    }
}
