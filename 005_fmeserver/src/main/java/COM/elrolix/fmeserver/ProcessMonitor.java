package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessType;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessMonitorParams;
import COM.elrolix.fmeserver.encryption.FMEEncryptionException;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFile;
import COM.elrolix.fmeserver.encryption.FMEEncryptionUtils;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * <p>
 * Title: ProcessMonitor
 * </p>
 * <p>
 * Description: This class performs the "monitoring" of an external process.
 * </p>
 * <p>
 * Its constructor takes several objects that provide the "context" in which the
 * process will run. After construction, the class' init() method is called,
 * allowing the "monitored" process and its "monitoring semantics" to be
 * specified. The process is started by placing the object on a thread and
 * calling its start() (run) method.
 * </p>
 * <p>
 * The thread is kept alive by the object evoking events which indicate what the
 * process is currently doing. These events and their respctive actions are: A)
 * After calling Runtime.exec() to start the process, the Runtime.waitFor()
 * method is called, blocking until the spawned process has run to completion.
 * If necessary, the start-up is repeated B) When the Runtime.waitFor() method
 * throws an InterruptedException, the object attempts to shutdown the process
 * by executing the user-specified shutdown command, or by destroying the
 * process if no shutdown command is given.
 * </p>
 */

public final class ProcessMonitor
        implements Runnable, IUtilityConstants, IFMEServerNodeConstants, IFMEServerInternalConstants {
    /*************************************************************************
     * Class Variables
     *************************************************************************/

    /** The node manager which owns this monitor */
    private FMEServerNodeManager nodeManager_;

    /** The message-logging facility */
    private MessageLogger msgLogger_;

    /** The "restart window" (in milliseconds) */
    private int restartWindow_;

    /**
     * counter used to decrement in step with this monitor's state
     * transitions, used to detect node shutdown has completed
     */
    private CountDownLatch processStateSignal_;
    /**
     * Indicates whether the process' stdout stream should be redirected to the
     * log file.
     */
    private boolean logProcessStdOut_;

    /**
     * A return value from the process which will *not* trigger a restart. A
     * value of -1000 indicates that the no-restart return value feature is not
     * in use. A value of -1001 indicates that the process is never to be
     * restarted.
     */
    private int noRestartReturnValue_;

    /**
     * The maximum number of times to attempt to start the monitored process
     * (this value is reset whenever a process run completes within the period
     * specified by the "restart window")
     */
    private int maxStartAttempts_;

    /**
     * The maximum number of seconds to wait between start attempts once the
     * maximum number of start attempts is reached (-1 for no further attempts).
     */
    private int continualAttempts_;

    /**
     * The maximum amount of time to wait for this process to structurally
     * initialize itself.
     */
    private int waitForStartupTimeout_;

    /**
     * The port to monitor the progress of the monitored process when waiting
     * for the process to structurally initialize .
     */
    private int monitorPort_;
    /**
     * <p>
     * This processes type, used when we are reporting this processes state,
     * whether we have licensing problems etc.
     * </p>
     */
    private FMEProcessType processType_;
    // Private helper variables
    private String commandName_;
    private String commandDescription_;
    private String startCommand_;
    private String stopCommand_;
    private String[] stopCommandArgs_;

    private Properties configProperties_;
    // Queue special handling to configure password after starting up the Queue
    // process
    private String[] queueConfigCommandArgs_;
    private boolean missingQueuePassword_;
    private final static int kMaxQueuePasswordConfigAttempts = 60;
    private final static int kQueuePasswordConfigAttemptIntervalInMilliseconds = 500; // half second

    private FMEProcessState processState_;
    private String processStateDescription_;
    // Class data
    private boolean restart_ = true;
    private String processOutputLogPrefix_;
    private ListenOnStream stderrListener_ = new ListenOnStream();
    /**
     * <p>
     * The monitored process; null until the process has been started.
     * </p>
     */
    private Process monitoredProcess_ = null;
    /**
     * <p>
     * The PID of the process.
     * </p>
     */
    private String pid_ = null;
    /**
     * <p>
     * Timeout value used for polling a process for normal exit.
     * </p>
     */
    private static final long kWaitTimeoutSec = 8L;

    /*************************************************************************
     * Constructor
     *************************************************************************/
    /**
     * Creates the monitor. The internal properties must be initialized using
     * init() before the monitoring thread is started.
     * 
     * @param nodeManager
     *            The FMEServerNodeManager monitoring this process
     * @param messageLogger
     *            The logger to which internal message from this class are
     *            written
     * @param restartWindow
     *            The restart window in milliseconds
     * @param configProperties
     *            The server config properties
     * @param processStateSignal
     *            a CountDownLatch to signal things are happening with our
     *            process
     */
    ProcessMonitor(FMEServerNodeManager nodeManager, MessageLogger messageLogger, int restartWindow,
            Properties configProperties, CountDownLatch processStateSignal) {
        this.nodeManager_ = nodeManager;
        this.msgLogger_ = messageLogger;
        this.restartWindow_ = restartWindow;
        this.configProperties_ = configProperties;
        this.processStateSignal_ = processStateSignal;
    } // end constructor

    /**
     * <p>
     * Initializes the monitor according to the given parameters, which must be
     * specified before calling run().
     * </p>
     * 
     * @param type
     *            the type of the process
     * @param processName
     *            the logical name of the process to monitor
     * @param processDescription
     *            a short description for the process
     * @param startCommand
     *            the command used to start the process, can include arguments
     *            each space-separated value is one argument, unless
     *            double-quotes are used to encapsulate them
     * @param stopCommand
     *            the command used to stop the process
     * @param monitoringParams
     *            values which define this process' monitoring semantics
     */
    void init(FMEProcessType type, String processName, String processDescription, String startCommand,
            String stopCommand, IFMEProcessMonitorParams monitoringParams) {
        this.processType_ = type;
        this.commandName_ = processName;
        this.commandDescription_ = processDescription;
        this.startCommand_ = startCommand;
        this.stopCommand_ = stopCommand;
        this.stopCommandArgs_ = parse(stopCommand_, true);
        resolveClassPath(this.stopCommandArgs_);
        // If the Queue stop command carries no password, prepare a command
        // which sets the password once the Queue is running, and add the
        // password to the stop command

        this.missingQueuePassword_ = isMissingQueuePassword(processName, this.stopCommandArgs_);
        // The config command must be built from the stop arguments before "-a" and the password
        // are added, because the password is not yet set when that command runs. Swapping these
        // two lines would put -a and the password into the config command as well.
        if (this.missingQueuePassword_) {
            String queuePassword = readQueuePassword(configProperties_);
            this.queueConfigCommandArgs_ = generateQueueConfigCmdArgs(this.stopCommandArgs_, queuePassword);
            this.stopCommandArgs_ = generateQueueStopCommandArgs(this.stopCommandArgs_, queuePassword);
            msgLogger_.inform(393688, new Object[] {});
        }
        initMonitoringParams(processName, monitoringParams);
    }

    private boolean isMissingQueuePassword(String processName, String[] stopCommandArgs) {
        if (!isQueueProcess(processName)) {
            return false;
        }
        List<String> stopCmdArgsList = Arrays.asList(stopCommandArgs);
        // Any "-a" anywhere in the arguments counts as a password already being given.
        return (!stopCmdArgsList.contains("-a"));
    }

    private boolean isQueueProcess(String processName) {
        return processName.equalsIgnoreCase("Queue");
    }

    private boolean isCoreProcess(String processName) {
        return processName.equalsIgnoreCase("Core");
    }

    /**
     * If decryption fails, the stored property value is returned unchanged.
     */
    private String readQueuePassword(Properties configProperties) {
        String queuePassword = configProperties.getProperty("QUEUE_PASSWORD");
        try {
            IFMEEncryptionKeyAccessor keyAccessor = new FMEEncryptionKeyAccessorFile(configProperties);
            queuePassword = FMEEncryptionUtils.AESdecryptData(queuePassword, keyAccessor);
        } catch (FMEEncryptionException | FMEServerException e) {
            // Ignored; the stored value is used as it is
        }
        return queuePassword;
    }

    private String[] generateQueueConfigCmdArgs(String[] stopCommandArgs, String queuePassword) {
        List<String> stopCmdArgsList = new ArrayList<String>(Arrays.asList(stopCommandArgs));
        // The stop command must end with "shutdown" and have at least one argument; an empty array
        // makes remove(-1) throw. For example, [X, -p, 1, shutdown] becomes [X, -p, 1, config,
        // set, requirepass, pw].
        stopCmdArgsList.remove(stopCmdArgsList.size() - 1); // remove "shutdown"
        stopCmdArgsList.add("config");
        stopCmdArgsList.add("set");
        stopCmdArgsList.add("requirepass");
        stopCmdArgsList.add(queuePassword);
        return stopCmdArgsList.toArray(new String[0]);
    }

    private String[] generateQueueStopCommandArgs(String[] stopCommandArgs, String queuePassword) {
        List<String> cmdArgsList = new ArrayList<String>(Arrays.asList(stopCommandArgs));
        // Both inserts go at size - 1, so "shutdown" stays last. For example, [X, shutdown]
        // becomes [X, -a, pw, shutdown].
        cmdArgsList.add(cmdArgsList.size() - 1, "-a"); // Add -a before
                                                       // "shutdown"
        // Note argument 'size - 1' is now "shutdown"
        cmdArgsList.add(cmdArgsList.size() - 1, queuePassword);
        return cmdArgsList.toArray(new String[0]);
    }

    private void initMonitoringParams(String commandName, IFMEProcessMonitorParams monitoringParams) {
        this.processOutputLogPrefix_ = commandName;
        // set parameters related to monitoring semantics
        this.logProcessStdOut_ = monitoringParams.getLogProcessOutput();
        this.waitForStartupTimeout_ = monitoringParams.getWaitForStartupTimeout();
        this.monitorPort_ = monitoringParams.getMonitorPort();

        this.noRestartReturnValue_ = monitoringParams.getNoRestartReturnValue();
        // -1000 turns the no-restart return value off, and -1001 means never restart. Any other
        // value is compared with the process exit code.
        if (noRestartReturnValue_ == -1000) {
            // The no-restart return value feature is not in use
            msgLogger_.inform(393551, new Object[] { commandName });
        } else if (noRestartReturnValue_ == -1001) {
            // Never restart the process
            msgLogger_.inform(393552, new Object[] { commandName });
        } else {
            msgLogger_.inform(393553,
                    new Object[] { commandName, noRestartReturnValue_ });
        }

        this.maxStartAttempts_ = monitoringParams.getMaxNumStartAttempts();
        if (this.maxStartAttempts_ > 0) {
            msgLogger_.inform(393554,
                    new Object[] { commandName, maxStartAttempts_ });
        } else {
            msgLogger_.warn(393555, new Object[] { commandName });
        }
        // set parameters for continual start attempts
        this.continualAttempts_ = monitoringParams.getContinualAttempts();
        // A value of -1 turns continual attempts off. 0 or more keeps restarting after the
        // attempts are used up.
        if (continualAttempts_ != -1) {
            msgLogger_.inform(393633,
                    new Object[] { commandName, Integer.valueOf(continualAttempts_) });
        }
    }

    /**
     * stderr is always read. stdout is either logged or closed, so the child is not left writing
     * to a pipe that no one drains. signalStartupFailure is false for the shutdown command, so its
     * failures never flag a node startup error.
     */
    private boolean consumeInputAndOutput(Process monitoredProcess, ListenOnStream stdoutListener,
            ListenOnStream stderrListener, boolean signalStartupFailure) {
        // Start reading process's stderr
        stderrListener.init(monitoredProcess.getErrorStream(), msgLogger_, this.processOutputLogPrefix_, true);
        stderrListener.start();

        // Start reading process's stdout
        if (this.logProcessStdOut_) {
            stdoutListener.init(monitoredProcess.getInputStream(), msgLogger_, this.processOutputLogPrefix_);
            stdoutListener.start();
        } else {
            // Close the process stdout on the process that is launched
            try {
                monitoredProcess.getInputStream().close();
            } catch (IOException e) {
                msgLogger_.fatal(393560, new Object[] { commandName_ });

                if (signalStartupFailure) {
                    nodeManager_.setProcessStartupError();
                }

                return false;
            } // end try catch
        } // end if

        return true;
    } // end consumeInputAndOutput

    /**
     * Each listener is joined for at most one second. A stream is closed only when its reader
     * thread has ended, so a thread that is still reading never has its stream closed under it.
     */
    private boolean releaseInputAndOutput(Process monitoredProcess, ListenOnStream stdoutListener,
            ListenOnStream stderrListener, boolean signalStartupFailure) {

        // wait for the process I/O stream handlers
        // to terminate on their own
        final long kThreadJoinTimeoutMs = 1000L;
        msgLogger_.inform(393566, new Object[] { commandName_ });

        // try to join() the process' I/O "listener" threads
        try {
            stderrListener.join(kThreadJoinTimeoutMs);
        } catch (InterruptedException intEx) {
            // Keep the interrupt for the monitor loop
            Thread.currentThread().interrupt();
        } // end try catch

        if (this.logProcessStdOut_) {
            try {
                stdoutListener.join(kThreadJoinTimeoutMs);
            } catch (InterruptedException intEx) {
                // Keep the interrupt for the monitor loop
                Thread.currentThread().interrupt();
            } // end try catch
        } // end if

        // close and release the process' I/O streams if they've finally died
        try {
            if (!stderrListener.isAlive()) {
                msgLogger_.inform(393569, new Object[] { commandName_ });
                monitoredProcess.getErrorStream().close();
                msgLogger_.inform(393570, new Object[] {});
            } // end if

            if (this.logProcessStdOut_) {
                if (!stdoutListener.isAlive()) {
                    msgLogger_.inform(393567, new Object[] { commandName_ });
                    monitoredProcess.getInputStream().close();
                    msgLogger_.inform(393568, new Object[] {});
                } // end if
            } // end if
        } catch (IOException ioEx) {
            msgLogger_.fatal(393560, new Object[] { commandName_ });

            if (signalStartupFailure) {
                nodeManager_.setProcessStartupError();
            }

            return false;
        } // end try catch

        return true;
    } // end releaseInputAndOutput

    /**
     * Attempts to end the process using the shutdown command specified in the
     * command-line argument list.
     */
    private void executeShutdown() {
        try {
            // launch a process to execute the shutdown command
            msgLogger_.inform(393572,
                    new Object[] { commandName_, stopCommand_ });
            // The argument array is handed to exec as is. These arguments were parsed and
            // classpath-resolved once in init().
            Process shutdownProcess = Runtime.getRuntime().exec(stopCommandArgs_);

            // consume and release the process' I/O, we're not interested
            ListenOnStream stdoutListener = new ListenOnStream();
            ListenOnStream stderrListener = new ListenOnStream();
            consumeInputAndOutput(shutdownProcess, stdoutListener, stderrListener, false);

            try {
                shutdownProcess.waitFor();
            } catch (InterruptedException ex) {
                msgLogger_.inform(393574, new Object[] { commandName_ });
                msgLogger_.logStackTrace(ex);
            } finally {
                // This runs even if waitFor() was interrupted, so the shutdown command's streams
                // are released and its process destroyed in every case.
                releaseInputAndOutput(shutdownProcess, stdoutListener, stderrListener, false);

                shutdownProcess.destroy();
            } // end try
        } catch (IOException ioEx) {
            msgLogger_.warn(393573, new Object[] { commandName_ });
        } // end try catch
    }

    private void handleInterruptedException(ProcessStateReportListener processStateReportListener) {
        // Clears the interrupt flag. If it stayed set, waitFor() in executeShutdown() and in
        // processHasEnded() would throw at once instead of waiting for the process.
        Thread.interrupted();
        // stop listening for messages and attempt a clean shutdown
        processStateReportListener.stopListening(false);
        updateCurrentProcessInfo(FMEProcessState.STOPPING, "Attempting normal shutdown...");
        if (stopCommand_ != null && !stopCommand_.isEmpty()) {
            executeShutdown();
        } else {
            destroyProcess();
        }
        // Only reportProcessState() counts down the latch. updateCurrentProcessInfo() changes the
        // state and description and nothing else.
        reportProcessState(FMEProcessState.STOPPED);
        updateCurrentProcessInfo(FMEProcessState.STOPPED, "Successful normal shutdown.");
    }

    /**
     * Attempt to destroy the current {@link #monitoredProcess_}. The mode used
     * to destroy the process may be configured by appropriately setting the
     * PROCESS_DESTROY_MODE property value. If no value is set the default is to
     * attempt a normal destruction, but if it fails follow up with a forcible,
     * then a builtin OS kill unless one of those is specifically configured.
     */
    void destroyProcess() {
        // Nothing to destroy before the first launch has succeeded.
        if (this.monitoredProcess_ == null) {
            msgLogger_.inform(393704, new Object[] { commandName_ });
            return;
        }

        // DEFAULT escalates through all three steps. STANDARD, FORCIBLE and KILL each try only
        // their own step. Any other value tries nothing and goes straight to the error log.
        String destroyMode = configProperties_.getProperty("PROCESS_DESTROY_MODE", "DEFAULT");

        msgLogger_.inform(393561, new Object[] { commandName_, destroyMode });

        // Attempt a normal process destruction?
        if (destroyMode.equals("DEFAULT")
                || destroyMode.equals("STANDARD")) {
            monitoredProcess_.destroy();

            // Each step waits up to kWaitTimeoutSec, so DEFAULT can take about 24 s before it
            // gives up.
            if (processHasEnded()) {
                // Yes, normal process destruction was successful
                msgLogger_.inform(393701,
                        new Object[] { commandName_, "STANDARD" });
                return;
            }
        }

        // Attempt a forcible process destruction?
        if (destroyMode.equals("DEFAULT")
                || destroyMode.equals("FORCIBLE")) {
            msgLogger_.warn(393695,
                    new Object[] { kWaitTimeoutSec, commandName_ });
            monitoredProcess_.destroyForcibly();

            if (processHasEnded()) {
                // Yes, forcible process destruction was successful
                msgLogger_.inform(393701,
                        new Object[] { commandName_, "FORCIBLE" });
                return;
            }
        }

        // Attempt a builtin OS kill of the process?
        if (destroyMode.equals("DEFAULT")
                || destroyMode.equals("KILL")) {
            msgLogger_.warn(393697,
                    new Object[] { kWaitTimeoutSec, commandName_ });
            // Needs the PID from setPID(). Without it this step only logs a warning, and the wait
            // below decides the outcome.
            destroyStrongest(pid_);

            if (processHasEnded()) {
                // Yes, OS process kill was successful
                msgLogger_.inform(393701,
                        new Object[] { commandName_, "KILL" });
                return;
            }
        }

        // Failed!
        // We couldn't kill the process. We'll have to wait for the OS to clean
        // it up later.
        msgLogger_.error(393696, new Object[] { commandName_ });
    }

    /**
     * Attempt to force the process, which be identified by the specified
     * {@code pid} argument, to be immediately terminated using an OS specific
     * utility.
     * 
     * @param pid
     *            the id of the system process which is to be destroyed
     */
    private void destroyStrongest(String pid) {
        if (pid == null || pid.isEmpty()) {
            msgLogger_.warn(393699, new Object[] {});
            return;
        }

        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                String killCmd = "taskkill /F /PID " + pid;
                msgLogger_.inform(393698, new Object[] { killCmd });
                // The kill command is not waited on; the following processHasEnded() call is what
                // checks its effect.
                Runtime.getRuntime().exec(killCmd);
            } else {
                String killCmd = "kill -9 " + pid;
                msgLogger_.inform(393698, new Object[] { killCmd });
                Runtime.getRuntime().exec(killCmd);
            }
        } catch (IOException e) {
            msgLogger_.error(e.getLocalizedMessage());
            msgLogger_.logStackTrace(e);
        }
    }

    /**
     * Wait a reasonable amount of time for the current {@link #monitoredProcess_
     * process} to exit.
     * 
     * @return whether the {@link #monitoredProcess_ process} has exited
     */
    private boolean processHasEnded() {
        try {
            // If the timeout expired, waitFor() will return false;
            // however, in either case we want to know whether the process had
            // exited
            return monitoredProcess_.waitFor(kWaitTimeoutSec, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            msgLogger_.inform(393694,
                    new Object[] { e.getLocalizedMessage() });
            // The caught exception has cleared the interrupt flag, so isAlive() reports the state
            // at this moment without waiting.
            return !monitoredProcess_.isAlive();
        }
    }

    /**
     * Replaces the Core host argument in the {@code startCommand} with
     * the provided {@code newServerHostName} if it is not {@code null}.
     * <p>
     * Note we will still see old host names in .out and other log messages
     * since the args are still printed in original form from the raw start
     * command string.
     * 
     * @param startCommand
     *            runtime arguments which may be used to start a process
     * @param newServerHostName
     *            an updated host which the Engine should use when connecting
     *            to the Core
     * @return an updated version of the {@code startCommand}, which will
     *         include the replaced host argument
     */
    public static String getStartCommandWithServerHostNameReplaced(String startCommand, String newServerHostName) {
        if (newServerHostName == null) {
            return startCommand;
        }

        boolean stripQuotes = false; // strip the quotes, false means we keep
                                     // the quotes which we need to preserve URL
                                     // formatting
        String[] arguments = parse(startCommand, stripQuotes);
        // With fewer than three tokens the command is returned unchanged. Quotes are kept and
        // tokens are rejoined with single spaces. For example, e -x old y becomes e -x new y.
        if (arguments != null && arguments.length >= 3) {
            // The host is the third argument
            arguments[2] = newServerHostName;
            return StringUtils.join(arguments, ' ');
        } else // Too few arguments, no need to change anything
        {
            return startCommand;
        }
    }

    /**
     * Returns the coreHost which was specified in the start command.
     * 
     * @param startCommand
     *            runtime arguments which may be used to start a process
     * @return a coreHost, possibly `null`
     */
    private String parseCoreHostFromStartCommand(String startCommand) {
        if (startCommand == null) {
            return null;
        }

        boolean stripQuotes = false; // strip the quotes, false means we keep
                                     // the quotes which we need to preserve URL
                                     // formatting
        String[] arguments = parse(startCommand, stripQuotes);
        if (arguments != null && arguments.length >= 3) {
            return arguments[2];
        } else {
            return null;
        }

    }

    /*************************************************************************
     * Runnable Implementation
     *************************************************************************/

    /**
     * If {@code processType_} is an Engine process the Core host parsed
     * from the start command is used to check whether there is an updated list
     * of Core hosts to which the Engine should connect.
     * <p>
     * If the Engine has failed to start too many times inside our current
     * {@code maxStartAttempts_} we attempt to direct it to try some
     * alternatives.
     */
    @Override
    public void run() {
        updateCurrentProcessInfo(FMEProcessState.STARTING, "Attempting normal startup...");
        // Handle this process' process:
        // if a process executes longer than the "restart window"
        // then ensuing process runs are allowed to attempt
        // to restart the failed process maxStartAttempts_ more times
        boolean isInitialStart = true; // true only for the first launch
        int numStartAttemptsSoFar = 0;
        int monitoredProcessReturnValue = 0;
        int continualAttemptsWait = 0;

        // Some Engine specific items we need for failover support
        String defaultCoreHost = "";
        String currentCoreHost = "";

        if (processType_ == FMEProcessType.ENGINE) {
            defaultCoreHost = parseCoreHostFromStartCommand(startCommand_);
            // A host cached by an earlier monitor for this process name overrides the host parsed
            // from the arguments.
            String cachedCurrentCoreHost = nodeManager_.getProcesNameToCurrentHost().get(commandName_);
            currentCoreHost = (cachedCurrentCoreHost != null ? cachedCurrentCoreHost : defaultCoreHost);
            // By default assume our current Core host is the one we parse from
            // the args; only use a cached host if we've previously updated it
        }

        // One listener object serves every run of the loop, while each pass starts a new thread
        // for it.
        ProcessStateReportListener processStateReportListener = new ProcessStateReportListener(this, msgLogger_,
                commandName_, startCommand_, waitForStartupTimeout_, monitorPort_);
        // It may be necessary to update start commands to support dynamic port
        // assignment
        startCommand_ = processStateReportListener.configureListening();

        while (restart_) {
            // Spawn a thread to listen for a "process running" message
        	Thread listenerThread = new Thread( processStateReportListener, "ProcessStateReportListener" );
        	processStateReportListener.setListenerThread( listenerThread );
            listenerThread.start();
            try {
                msgLogger_.inform(393500, new Object[] { commandName_, startCommand_ });
                // Log the parsed start command arguments
                msgLogger_.inform(393556,
                        new Object[] { commandName_, Arrays.toString(parse(startCommand_, true)) });

                // In the case of FME Engine processes we may have
                // consecutive attempts to start, but the Engine may have failed
                // to respond well with the Core so we start to cycle through
                // available Core nodes at boot time of the Engine

                if (processType_ == FMEProcessType.ENGINE) {
                    msgLogger_.inform(393680,
                            new Object[] { defaultCoreHost, currentCoreHost });
                    // numStartAttemptsSoFar has not yet been increased for this launch, so this
                    // branch covers attempts 1 to maxStartAttempts_.
                    if (numStartAttemptsSoFar < maxStartAttempts_) {
                        // It may be that the current and default Core host will
                        // be different at this point, but exists in the
                        // 'available Core host list', which means we should
                        // now switch back to this Core
                        if (!StringUtils.equals(currentCoreHost, defaultCoreHost)) {
                            msgLogger_.inform(393681,
                                    new Object[] {});
                            List<String> coreNodeNames = this.nodeManager_.getCoreNodeLookup().getEngineManagerHosts();
                            // Switching back to the default host happens only when it is listed
                            // again. The cache entry is then removed so later monitors also start
                            // from the default.
                            if (coreNodeNames.contains(defaultCoreHost)) {
                                currentCoreHost = defaultCoreHost;
                                // Remove our cache entry
                                nodeManager_.getProcesNameToCurrentHost().remove(commandName_);
                                msgLogger_.inform(393682,
                                        new Object[] { defaultCoreHost });
                            }
                        }
                    }
                    // Start attempts are used up; pick a Core node from the
                    // available ones
                    else {
                        msgLogger_.inform(393683, new Object[] {});
                        // Prefer the default Core host, otherwise grab the
                        // first available one.
                        // Only effective if there are 2 or more Core nodes
                        // online.

                        List<String> coreNodeNames = this.nodeManager_.getCoreNodeLookup().getEngineManagerHosts();
                        // Use the default host if it is available
                        if (coreNodeNames.contains(defaultCoreHost)) {
                            msgLogger_.inform(393684, new Object[] {});
                            currentCoreHost = defaultCoreHost;
                            nodeManager_.getProcesNameToCurrentHost().remove(commandName_);
                        } else {
                            // Otherwise take the other 'available' Core, if
                            // there isn't one leave as the default host
                            String coreToSwitch = coreNodeNames.isEmpty() ? null : coreNodeNames.get(0);

                            if (coreToSwitch == null) {
                                msgLogger_.inform(393685, new Object[] {});
                                currentCoreHost = defaultCoreHost;
                                nodeManager_.getProcesNameToCurrentHost().remove(commandName_);
                            } else {
                                // Grab the new core otherwise ..
                                msgLogger_.inform(393686,
                                        new Object[] {});
                                currentCoreHost = coreToSwitch;
                                // Update our cache
                                nodeManager_.getProcesNameToCurrentHost().put(commandName_, coreToSwitch);
                            }

                        }
                    }
                    msgLogger_.inform(393687,
                            new Object[] { currentCoreHost });

                }

                // Kick off the process and wait for it to handle its own
                // initialization; an Engine must use the current Core host
                String updatedStartCommand = (processType_ == FMEProcessType.ENGINE
                        ? getStartCommandWithServerHostNameReplaced(startCommand_, currentCoreHost)
                        : startCommand_);
                String[] cmdArgs = parse(updatedStartCommand, true);
                resolveClassPath(cmdArgs);
                if (isCoreProcess(commandName_)) {
                    List<String> cmdArgsList = new ArrayList<String>(Arrays.asList(cmdArgs));
                    cmdArgsList.add("-INITIAL_START");
                    // A Core process gets -INITIAL_START true only on its first launch in this
                    // monitor and false on every restart.
                    cmdArgsList.add(String.valueOf(isInitialStart));
                    cmdArgs = new String[cmdArgsList.size()];
                    cmdArgsList.toArray(cmdArgs);
                }
                monitoredProcess_ = Runtime.getRuntime().exec(cmdArgs);
                // These only change after exec succeeds. A failed exec returns from run() below,
                // so neither value is used again.
                isInitialStart = false;
                numStartAttemptsSoFar++;
            } catch (IOException ioEx) {
                // A launch failure is not retried. The monitor stops and reports STOPPED.
                msgLogger_.fatal(393557,
                        new Object[] { commandName_, startCommand_ });
                nodeManager_.setProcessStartupError();
                // Process didn't start up, we don't continue can't launch the
                // process
                processStateReportListener.stopListening(false);
                reportProcessState(FMEProcessState.STOPPED);
                updateCurrentProcessInfo(FMEProcessState.STOPPED, "Startup command failed to execute.");
                return; // can't launch the process
            } // end try catch
            // Log that we are waiting for the process
            msgLogger_.inform(393558,
                    new Object[] { commandName_, Integer.valueOf(numStartAttemptsSoFar) });

            ListenOnStream stdoutListener = new ListenOnStream();
            // A new stderr listener on each run, so getProcessErrorOutput() returns output from
            // the current run only.
            stderrListener_ = new ListenOnStream();

            // Read the process stdout/stderr
            if (!consumeInputAndOutput(monitoredProcess_, stdoutListener, stderrListener_, true)) {
                nodeManager_.setProcessStartupError();
                processStateReportListener.stopListening(false);
                reportProcessState(FMEProcessState.STOPPED);
                updateCurrentProcessInfo(FMEProcessState.STOPPED, "Failed to set up handling of I/O from process.");
                return;
            }

            // Configure the Queue password now that the Queue process is
            // running
            if (missingQueuePassword_) {
                // The password is set only after the Queue process has been launched. The command
                // is retried because the process may not accept it yet.
                if (!runConfigureQueuePasswordCommand()) {
                    nodeManager_.setProcessStartupError();
                    processStateReportListener.stopListening(false);
                    reportProcessState(FMEProcessState.STOPPED);
                    updateCurrentProcessInfo(FMEProcessState.STOPPED, "Failed to configure password for Queue.");
                    return;
                }
            }

            try {
                // Wait for the process to end
                Date processStartTime = new Date();
                monitoredProcessReturnValue = monitoredProcess_.waitFor();

                // A return value of 0 or 3 does not count as a failed start
                // attempt
                if (monitoredProcessReturnValue == 0 || monitoredProcessReturnValue == 3) {
                    processStateReportListener.stopListening(true);
                    numStartAttemptsSoFar--;
                } else {
                    processStateReportListener.stopListening(true);
                    // Exit code 2 also marks the listener as unlicensed. The run still counts as a
                    // start attempt.
                    if (monitoredProcessReturnValue == 2) {
                        // The exit code was 2: the process is not licensed
                        processStateReportListener.setLicensed(false);
                        reportProcessState(FMEProcessState.UNLICENSED);
                        updateCurrentProcessInfo(FMEProcessState.UNLICENSED,
                                this.processType_.toString() + " process " + commandName_ + " is not licensed.");
                    }
                } // end if

                // Check to see if the time the process ran for warrants the
                // process being able to restart maxStartingAttempts_ more times
                if ((new Date().getTime() - processStartTime.getTime()) >= restartWindow_) {
                    numStartAttemptsSoFar = 0;
                } // end if

            } catch (InterruptedException ex) {
                // Attempt a clean termination of the process
                handleInterruptedException(processStateReportListener);
                // Don't check to see if we should do a restart attempt, bail
                return;
            } // end try catch

            // Decision table: -1001 never restarts. If the no-restart value was returned or the
            // attempts are used up, a continualAttempts_ of 0 or more still restarts after the
            // wait, and -1 stops. Any other exit restarts at once.
            boolean neverRestart = (noRestartReturnValue_ == -1001);
            boolean performRestart;
            if (neverRestart) {
                performRestart = false;
            }
            // The process returned the no-restart value, or the start
            // attempts are used up
            else if ((noRestartReturnValue_ != -1000
                    && monitoredProcessReturnValue == noRestartReturnValue_)
                    || (maxStartAttempts_ > 0 && numStartAttemptsSoFar >= maxStartAttempts_)) {
                // Check whether the start attempts are used up
                if (maxStartAttempts_ > 0 && numStartAttemptsSoFar >= maxStartAttempts_) {
                    // No further regular restart attempts
                    msgLogger_.warn(393564,
                            new Object[] { commandName_, Integer.valueOf(maxStartAttempts_) });

                    // Check to see if we should be trying to restart very
                    // continually (start attempt never resets)
                    if (continualAttempts_ >= 0) {
                        // numStartAttemptsSoFar is not reset on this path, so every later failure
                        // lands here again and goes through the growing wait.
                        try {
                            // Flat wait if value is set to 0, otherwise use
                            // iterating wait time
                            if (continualAttempts_ == 0) {
                                msgLogger_.inform(393634,
                                        new Object[] { Integer.valueOf(continualAttempts_) });
                            } else {
                                // Grow the wait by a second per attempt, up to
                                // continualAttempts_ seconds
                                if (continualAttemptsWait < continualAttempts_) {
                                    continualAttemptsWait++;
                                } else {
                                    continualAttemptsWait = continualAttempts_;
                                } // end if

                                msgLogger_.inform(393634,
                                        new Object[] { Integer.valueOf(continualAttemptsWait) });
                                Thread.sleep(continualAttemptsWait * 1000);
                            }
                        }
                        catch (InterruptedException intEx) {
                            handleInterruptedException(processStateReportListener);
                            return;
                        } // end try catch

                        performRestart = true;
                    } // end if
                    else {
                        performRestart = false;
                        nodeManager_.setProcessStartupError();
                    } // end if
                }

                else if (continualAttempts_ >= 0) {
                    // Check to see if we should be trying to restart very
                    // continually (start attempt never resets)

                    try {
                        // Flat wait if value is set to 0, otherwise use
                        // iterating wait time
                        if (continualAttempts_ == 0) {
                            msgLogger_.inform(393634,
                                    new Object[] { Integer.valueOf(continualAttempts_) });
                        } else {
                            // Grow the wait by a second per attempt, up to
                            // continualAttempts_ seconds
                            if (continualAttemptsWait < continualAttempts_) {
                                continualAttemptsWait++;
                            } else {
                                continualAttemptsWait = continualAttempts_;
                            } // end if

                            msgLogger_.inform(393634,
                                    new Object[] { Integer.valueOf(continualAttemptsWait) });
                            Thread.sleep(continualAttemptsWait * 1000);
                        } // end if
                    }
                    catch (InterruptedException intEx) {
                        handleInterruptedException(processStateReportListener);
                        return;
                    } // end try catch
                    performRestart = true;
                } // end if
                else {
                    msgLogger_.inform(393565, new Object[] { commandName_ });
                    performRestart = false;
                } // end if
            } // END: if ...
            else {
                // Log any error from the monitored process
                if (monitoredProcessReturnValue != 0 && monitoredProcessReturnValue != 3) {
                    msgLogger_.warn(393562, new Object[] { commandName_,
                            Integer.valueOf(numStartAttemptsSoFar + 1) });
                    msgLogger_.warn(393563, new Object[] {});
                } else {
                    msgLogger_.inform(393656, new Object[] { commandName_ });
                } // end if
                performRestart = true;
            } // end if

            // Release process I/O
            if (!releaseInputAndOutput(monitoredProcess_, stdoutListener, stderrListener_, true)) {
                reportProcessState(FMEProcessState.STOPPED);
                updateCurrentProcessInfo(FMEProcessState.STOPPED, "Failed to cleanup handling of I/O from process.");
                return;
            } // end if

            if (Thread.currentThread().isInterrupted()) {
                handleInterruptedException(processStateReportListener);
                return;
            } // end if

            if (!performRestart) {
                // The loop ends after this pass, and the STOPPED report below follows.
                terminateRestart();
            } // end if
        } // END: while ...

        // Reached only when the loop ends because performRestart was false. Every other exit path
        // reports STOPPED itself.
        reportProcessState(FMEProcessState.STOPPED);
        updateCurrentProcessInfo(FMEProcessState.STOPPED,
                "Process stopped unexpectedly. Process return status is: " + monitoredProcessReturnValue);
    } // END: run() method

    /**
     * This does not count down the latch; use reportProcessState() for a state change that others
     * wait on.
     */
    synchronized void updateCurrentProcessInfo(FMEProcessState processState, String description) {
        this.processState_ = processState;
        this.processStateDescription_ = description;
    }

    /**
     * signal that our process has transitioned to a new state
     * 
     * @param processState
     */
    synchronized void reportProcessState(FMEProcessState processState) {
        this.processState_ = processState;
        this.processStateSignal_.countDown();
    }

    synchronized FMEProcessState getProcessState() {
        return processState_;
    }

    synchronized String getProcessStateDescription() {
        return processStateDescription_;
    }

    synchronized String getProcessErrorOutput() {
        return stderrListener_.getProcessOutput();
    }

    /**
     * Returns the process name.
     * 
     * @return a process name
     */
    public String getName() {
        return commandName_;
    }
    
    /**
     * Sets the PID for the process monitored by this class. The {@code pid}
     * should be set once the actual process monitored by this ProcessMonitor
     * has started, so that the process can still be killed by its id when it
     * must be destroyed.
     * 
     * @param pid
     *            an operating system specific process id
     */
    public void setPID(String pid) {
    	// Needed by the KILL step of destroyProcess(); until set, that step is skipped.
    	pid_ = pid;
    }

    /**
     * Returns a short description of the process
     */
    String getDescription() {
        return commandDescription_;
    }

    /**
     * Returns the type the process is running
     */
    FMEProcessType getType() {
        return processType_;
    }

    /*************************************************************************
     * Helper Methods
     *************************************************************************/
    /**
     * <p>
     * Parses a string into an array of command line tokens. Words are
     * interpreted as individual token UNLESS double-quotes are used to surround
     * sections of the command-line. Thus "one two three four" has 4 tokens and
     * "one \"two three\" four" has three tokens. Further, double-quotes may
     * appear after an equals sign, so " \"Key=Value\" " also has a single
     * token. To remove the double-quotes from this output token, use the {@code
     * stripQuotes} param, which also works properly for the aforementioned
     * example, like \"Key=Value\".
     * </p>
     * 
     * @param cmd
     *            the command line to parse
     * @param stripQuotes
     *            whether to remove the leading and trailing double quotes from
     *            the individual words, ie. replace "word" with word, pass true
     *            for this option
     * @return an array of tokens, which should be used as execution arguments
     */
    private static String[] parse(String cmd, boolean stripQuotes) {
        ArrayList<String> args = new ArrayList<String>();
        // Alternatives are tried left to right at each position, so a key followed by = or == and
        // a quoted value stays one token, a quoted run stays one token, and anything else splits
        // on whitespace. For example, run "x" -D="a b" 'c d' gives four tokens: run, "x", -D="a b"
        // and 'c d'.
        Matcher m = Pattern
                .compile("([^\"\\s=]+={1,2}\"[^\"]+\"|[^'\\s=]+={1,2}'[^']+'|\"[^\"]+\"|'[^']+'|[^\"\\s]+)").matcher(cmd);
        while (m.find()) {
            String result = m.group();
            if (stripQuotes) {
                // strip out the surrounding quotes of a quoted token
                if (result.matches("(\"[^\"]+\"|'[^']+')")) {
                    result = result.substring(1, result.length() - 1);
                }
                // else if contains key-value pairs -
                // strip out the double quotes
                if (result.matches("([^\"\\s=]+={1,2}\"[^\"]+\")")) {
                    result = result.replace("\"", "");
                }
                // else if contains key-value pairs -
                // strip out the single quotes
                if (result.matches("([^'\\s=]+={1,2}'[^']+')")) {
                    result = result.replace("'", "");
                }
            } // end if
            args.add(result);
        } // end while
        String[] ret = new String[args.size()];
        args.toArray(ret);
        return ret;
    } // end parse() method

    /**
     * Stops the monitoring loop from restarting the process.
     */
    private synchronized void terminateRestart() {
        restart_ = false;
    } // end terminateRestart() method

    /**
     * Replaces a `-FMESERVER_CLASSPATH` argument by `-classpath`, expanding
     * wildcard entries of its value to the matching files in their
     * directories.
     */
    private void resolveClassPath(String[] args) {
        // Windows uses semicolons, Linux uses colons
        String pathSeparator = System.getProperty("path.separator");

        // execution args will generally be simple space-delimited separated but
        // we still need to peek at them
        for (int i = 0; i + 1 < args.length; ++i) {
            // Only the first -FMESERVER_CLASSPATH that has a following value is rewritten. The
            // array is changed in place.
            if (args[i].equals("-FMESERVER_CLASSPATH")) {
                String classpath = args[i + 1];

                // We have to be careful; the user may have enclosed directories
                // in double quotes to capture spaces in the filename
                String[] paths = classpath.split(pathSeparator);

                StringBuilder expandedFiles = new StringBuilder();

                for (String path : paths) {
                    // Double quotes are removed from each entry before it is used.
                    path = path.replace("\"", "");
                    // Nothing to do if there isn't a wildcard, just use the
                    // value raw
                    if (!path.contains("*")) {
                        expandedFiles.append(path);
                        expandedFiles.append(pathSeparator);
                        continue;
                    }

                    // We use the first `*`, not perfect, but that'll be OK ...
                    int firstStarIndex = path.indexOf("*");

                    // The directory is everything up to the first star
                    String dir = path.substring(0, firstStarIndex);

                    File thisDir = new File(dir);
                    // A wildcard entry whose directory does not exist is left out of the classpath
                    // entirely.
                    if (!thisDir.exists() || !thisDir.isDirectory()) {
                        continue;
                    }

                    // The rest of the entry is matched against the file names
                    String ext = path.substring(firstStarIndex);

                    class ExtFilter implements FilenameFilter {
                        private String ext_;

                        ExtFilter(String ext) {
                            ext_ = ext;
                        }

                        public boolean accept(File dir, String name) {
                            // If the ext ends with a wildcard, return all
                            if (ext_.endsWith("*")) {
                                return true;
                            }

                            // Strip out leading stars if any, otherwise we get
                            // a regex
                            String extOnly = ext_.startsWith("*") ? ext_.substring(ext_.lastIndexOf("*") + 1) : ext_;

                            return name.endsWith(extOnly);
                        }
                    }

                    // File.list() guarantees no order, so the order of expanded entries can differ
                    // between systems.
                    String[] files = thisDir.list(new ExtFilter(ext));

                    if (files != null) {
                        for (String file : files) {
                            expandedFiles.append(dir).append(file);
                            expandedFiles.append(pathSeparator);
                        }
                    }
                }

                String expFileList = expandedFiles.toString();

                // Trim off last pathSeparator if any, otherwise does not matter
                if (expFileList.endsWith(pathSeparator)) {
                    expFileList = expFileList.substring(0, expFileList.length() - 1);
                }
                // Replace with classpath and our expanded value list
                args[i] = "-classpath";
                args[i + 1] = expFileList;
                break; // leave the rest of the args untouched
            }

        }
    }

    private boolean runConfigureQueuePasswordCommand() {
        msgLogger_.inform(393689, new Object[] {});
        int attemptNum = 1;
        try {
            // At most 60 attempts 500 ms apart, about 30 s of sleeping plus the run time of each
            // command. An IOException or an interrupt ends the retries and returns false.
            while (attemptNum <= kMaxQueuePasswordConfigAttempts) {
                // launch a process to execute the set password command
                Process proc = Runtime.getRuntime().exec(queueConfigCommandArgs_);
                ListenOnStream stdoutListener = new ListenOnStream();
                ListenOnStream stderrListener = new ListenOnStream();
                consumeInputAndOutput(proc, stdoutListener, stderrListener, false);
                int returnValue;
                try {
                    returnValue = proc.waitFor();
                } finally {
                    releaseInputAndOutput(proc, stdoutListener, stderrListener, false);
                    proc.destroy();
                }
                if (returnValue == 0) {
                    // Success -- return 
                    msgLogger_.inform(393692, new Object[] {});
                    return true;
                }
                // Otherwise try again, but first sleep a short time
                msgLogger_.inform(393690,
                        new Object[] { Integer.valueOf(attemptNum), kQueuePasswordConfigAttemptIntervalInMilliseconds });
                Thread.sleep(kQueuePasswordConfigAttemptIntervalInMilliseconds);
                ++attemptNum;
            }
        } catch (IOException | InterruptedException ioEx) {
            msgLogger_.inform(393691, new Object[] { ioEx.getLocalizedMessage() });
            msgLogger_.logStackTrace(ioEx);
        }
        return false;
    }
} // end class definition
