/*
 * Reads an input stream line by line on its own thread, sending each line with a prefix to a
 * MessageLogger if one is set. It can also keep a capped copy of the non-empty lines. Callers call
 * init, then start, and read getProcessOutput once run has returned.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
 * ListenOnStream.java
 *
 * Listens on the stream given to it in a separate thread and passes what it hears
 * to the message logger.
 *
 */
public final class ListenOnStream extends Thread implements IUtilityConstants {

    /**
     * The cap is checked before appending, so retained text can exceed 2048 characters: at length
     * 2000 a 100-character line is appended as 101 characters, giving 2101, and the next non-empty
     * line adds the notice instead.
     */
    private static int kMaxProcessOutputCharCount = 2048;

    private boolean retainProcessOutput_ = false;

    /**
     * Set once the cap is hit, so the notice is appended only once and later lines are only
     * logged.
     */
    private boolean maxProcessOutputReached_ = false;

    private MessageLogger messageLogger_;

    private String processOutputLogPrefix_;

    private InputStream stream_;

    private StringBuilder processOutput_ = new StringBuilder();

    /**
     * init - sets the stream this thread will be paying attention to.
     */
    public void init(InputStream stream,
                     MessageLogger messageLogger,
                     String processOutputLogPrefix) {
        init(stream, messageLogger, processOutputLogPrefix, false);
    }

    /**
     * init - sets the stream this thread will be paying attention to.
     */
    public void init(InputStream stream,
                     MessageLogger messageLogger,
                     String processOutputLogPrefix,
                     boolean retainProcessOutput) {
        stream_ = stream;
        messageLogger_ = messageLogger;
        processOutputLogPrefix_ = processOutputLogPrefix;
        retainProcessOutput_ = retainProcessOutput;
    }

    @Override
    public void run() {
        // stream_ must have been set by init before start, because it is wrapped here without a
        // check.
        BufferedReader procOutput = new BufferedReader(new InputStreamReader(stream_));

        try {
            String outputLine = procOutput.readLine();
            while (outputLine != null) {
                if (messageLogger_ != null) {
                    messageLogger_.inform(processOutputLogPrefix_ + "   " + outputLine);
                }
                // Empty lines are still logged but never retained, and each retained line is
                // prefixed with a bar, so non-empty output always begins with one.
                if (retainProcessOutput_ && !maxProcessOutputReached_ && !outputLine.equals("")) {
                    if (processOutput_.length() < kMaxProcessOutputCharCount) {
                        processOutput_.append("|" + outputLine);
                    } else {
                        maxProcessOutputReached_ = true;
                        processOutput_.append("|Please see the FME Server log file for more information.");
                    }
                }
                outputLine = procOutput.readLine();
            }
        } catch (Exception e) {
            // Reading failed; stop listening silently.
        }
    }

    public String getProcessOutput() {
        return processOutput_.toString();
    }
}
