package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.distributed.FMEEngineType;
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
 * ProcessMonitor is a Runnable that is responsible for monitoring a child
 * process in its own thread.
 */
public final class ProcessMonitor implements Runnable, IUtilityConstants,
		IFMEServerNodeConstants, IFMEServerInternalConstants {
	// constructor for this object
	ProcessMonitor(FMEServerNodeManager nodeManager, MessageLogger messageLogger, int restartWindow,
			Properties configProperties, CountDownLatch processStateSignal) {
		nodeManager_ = nodeManager;
		msgLogger_ = messageLogger;
		restartWindow_ = restartWindow;
		configProperties_ = configProperties;
		processStateSignal_ = processStateSignal;
	}

	// initializes this object with data needed to perform its chores.
	void init(FMEProcessType type, String processName, String processDescription, String startCommand,
			String stopCommand, IFMEProcessMonitorParams monitoringParams) {
		processType_ = type;
		commandName_ = processName;
		commandDescription_ = processDescription;
		startCommand_ = startCommand;
		stopCommand_ = stopCommand;

		// Check engine type
		engineType_ = startCommand_.contains("-ENGINE_TYPE DYNAMIC") ? FMEEngineType.DYNAMIC : FMEEngineType.STANDARD;
		stopCommandArgs_ = parse(stopCommand_, true);
		resolveClassPath(stopCommandArgs_);

		missingQueuePassword_ = isMissingQueuePassword(processName, stopCommandArgs_);
		if (missingQueuePassword_) {
			final String queuePassword = readQueuePassword(configProperties_);
			// This must run before the next line replaces stopCommandArgs_, so the config command
			// is built from arguments that do not yet carry -a and the password.
			queueConfigCommandArgs_ = generateQueueConfigCmdArgs(stopCommandArgs_, queuePassword);
			stopCommandArgs_ = generateQueueStopCommandArgs(stopCommandArgs_, queuePassword);
			msgLogger_.inform(kResNodeQueueStopCommandAddedPassword);
		}

		initMonitoringParams(processName, monitoringParams);
	}

	private boolean isMissingQueuePassword(String processName, String[] stopCommandArgs) {
		if (!isQueueProcess(processName)) {
			return false;
		}
		final List<String> stopCmdArgsList = Arrays.asList(stopCommandArgs);
		// Only an exact standalone "-a" token counts. A process not named Queue (ignoring case)
		// never gets the password handling.
		return !stopCmdArgsList.contains("-a");
	}

	private boolean isQueueProcess(String processName) {
		return processName.equalsIgnoreCase("Queue");
	}

	private boolean isCoreProcess(String processName) {
		return processName.equalsIgnoreCase("Core");
	}

	private String readQueuePassword(Properties configProperties) {
		String queuePassword;
		queuePassword = configProperties.getProperty("QUEUE_PASSWORD");

		// decrypt the password if needed or use the password as it is
		try {
			// get the key accessor to access the key
			IFMEEncryptionKeyAccessor keyAccessor = new FMEEncryptionKeyAccessorFile(configProperties);

			// If decryption fails, the configured text is used as the password as-is. If
			// QUEUE_PASSWORD is absent, the value starts out null.
			queuePassword = FMEEncryptionUtils.AESdecryptData(queuePassword, keyAccessor);
		} catch (FMEEncryptionException | FMEServerException decryptionFailure) {
			// keep the password as read from the configuration
		}
		return queuePassword;

	}

	private String[] generateQueueConfigCmdArgs(String[] stopCommandArgs, String queuePassword) {
		List<String> stopCmdArgsList = new ArrayList<String>(Arrays.asList(stopCommandArgs));
		// This drops the last stop argument and appends the config verb. For example, [a, b, STOP]
		// becomes [a, b, config, set, requirepass, pw]. An empty argument array makes remove throw
		// IndexOutOfBoundsException.
		stopCmdArgsList.remove(stopCmdArgsList.size() - 1);
		stopCmdArgsList.add("config");
		stopCmdArgsList.add("set");
		stopCmdArgsList.add("requirepass");
		stopCmdArgsList.add(queuePassword);
		return stopCmdArgsList.toArray(new String[0]);
	}

	private String[] generateQueueStopCommandArgs(String[] stopCommandArgs, String queuePassword) {
		List<String> cmdArgsList = new ArrayList<String>(Arrays.asList(stopCommandArgs));
		// Both inserts land before the last argument, so [a, b, STOP] becomes [a, b, -a, pw,
		// STOP], with -a and the password adjacent.
		cmdArgsList.add(cmdArgsList.size() - 1, "-a");
		cmdArgsList.add(cmdArgsList.size() - 1, queuePassword);
		return cmdArgsList.toArray(new String[0]);
	}

	private void initMonitoringParams(String commandName, IFMEProcessMonitorParams monitoringParams) {
		// basic stuff to help with logging
		processOutputLogPrefix_ = commandName;
		logProcessStdOut_ = monitoringParams.getLogProcessOutput();

		// process form start to valid status
		waitForStartupTimeout_ = monitoringParams.getWaitForStartupTimeout();
		monitorPort_ = monitoringParams.getMonitorPort();

		// Some processes won't return 0 when they exit
		noRestartReturnValue_ = monitoringParams.getNoRestartReturnValue();
		if (noRestartReturnValue_ == kSNIgnoreNoRestartReturnValue) {
			msgLogger_.inform(kResNodeIgnoringProcessReturnValues, commandName);
		} else if (noRestartReturnValue_ == kSNAlwaysNoRestartReturnValue) {
			msgLogger_.inform(kResNodeAlwaysNoRestart, commandName);
		} else {
			msgLogger_.inform(kResNodeNoRestartValue, commandName, noRestartReturnValue_);
		}

		// number of attempts to make before giving up
		maxStartAttempts_ = monitoringParams.getMaxNumStartAttempts();
		if (maxStartAttempts_ > 0) {
			msgLogger_.inform(kResNodeMaxStartAttemptsValue, commandName, maxStartAttempts_);
		} else {
			msgLogger_.warn(kResNodeRestartUnlimited, commandName);
		}
		// indicates if process monitor should attempt to restart
		// process following a certain number of failed attempts
		continualAttempts_ = monitoringParams.getContinualAttempts();
		if (continualAttempts_ != -1) {
			msgLogger_.inform(kResNodeContinualAttemptsValue, commandName, continualAttempts_);
		}
	}

	private boolean consumeInputAndOutput(Process monitoredProcess, ListenOnStream stdoutListener,
			ListenOnStream stderrListener, boolean signalStartupFailure) {
		// Store the standard error output of the process
		stderrListener.init(monitoredProcess.getErrorStream(), msgLogger_, processOutputLogPrefix_, true);
		stderrListener.start();

		if (logProcessStdOut_) {
			stdoutListener.init(monitoredProcess.getInputStream(), msgLogger_, processOutputLogPrefix_);
			stdoutListener.start();
		} else {
			// Even if we don't want to listen to the process output we should
			// close the stream.
			try {
				// stderr is always drained by a listener, and stdout is either drained or closed,
				// so neither pipe is left unread.
				monitoredProcess.getInputStream().close();
			} catch (IOException ioEx) {
				// If impossible to close a stream, this is a fatal error.
				msgLogger_.fatal(kResNodeCloseStdoutFailed, commandName_);
				if (signalStartupFailure) {
					nodeManager_.setProcessStartupError();
				}
				return false;
			}
		}

		return true;
	}

	private boolean releaseInputAndOutput(Process monitoredProcess, ListenOnStream stdoutListener,
			ListenOnStream stderrListener, boolean signalStartupFailure) {
		// Make sure we read all child process output.
		// --- Wait 1 second for the threads to complete.
		final long kThreadJoinTimeoutMs = 1000;

		msgLogger_.inform(kResNodeProcessWaitingForListener, commandName_);

		try {
			stderrListener.join(kThreadJoinTimeoutMs);
		} catch (InterruptedException intEx) {
			// Attempt to close streams at any rate.
			Thread.currentThread().interrupt();
		}
		if (logProcessStdOut_) {
			try {
				stdoutListener.join(kThreadJoinTimeoutMs);
			} catch (InterruptedException intEx) {
				// Attempt to close streams at any rate.
				Thread.currentThread().interrupt();
			}
		}
		// --- Close the streams of the listener threads that have completed.
		try {
			// Listeners still running after the one-second join keep their streams open; only
			// finished ones are closed. Only an IOException while closing makes this return false.
			if (!stderrListener.isAlive()) {
				msgLogger_.inform(kResNodeProcessClosingStderr, commandName_);
				if (monitoredProcess != null) {
					monitoredProcess.getErrorStream().close();
				}
				msgLogger_.inform(kResNodeProcessClosedStderr);
			}

			if (logProcessStdOut_) {
				if (!stdoutListener.isAlive()) {
					msgLogger_.inform(kResNodeProcessClosingStdout, commandName_);
					if (monitoredProcess != null) {
						monitoredProcess.getInputStream().close();
					}
					msgLogger_.inform(kResNodeProcessClosedStdout);
				}
			}
			return true;
		} catch (IOException ioEx) {
			// If impossible to close a stream, this is a fatal error.
			msgLogger_.fatal(kResNodeCloseStdoutFailed, commandName_);
			if (signalStartupFailure) {
				nodeManager_.setProcessStartupError();
			}
			return false;
		}
	}

	private void executeShutdown() {
		try {
			msgLogger_.inform(kResNodeRunningShutdownCommand, commandName_, stopCommand_);
			final Process shutdownProcess = Runtime.getRuntime().exec(stopCommandArgs_);

			final ListenOnStream stdoutListener = new ListenOnStream();
			final ListenOnStream stderrListener = new ListenOnStream();
			consumeInputAndOutput(shutdownProcess, stdoutListener, stderrListener, false);
			try {
				shutdownProcess.waitFor();
			} catch (InterruptedException ex) {
				msgLogger_.inform(kResNodeShutdownCommandInterrupted, commandName_);
				msgLogger_.logStackTrace(ex);
			} finally {
				// This runs even if the wait was interrupted, and it destroys the stop command's
				// own process.
				releaseInputAndOutput(shutdownProcess, stdoutListener, stderrListener, false);

				// Destroy the shutdown process
				shutdownProcess.destroy();
			}
		} catch (IOException ioEx) {
			msgLogger_.warn(kResNodeShutdownCommandFailed, commandName_);
		}
	}

	private void handleInterruptedException(ProcessStateReportListener processStateReportListener) {
		// Clear the interruption flag internally.
		Thread.interrupted();

		processStateReportListener.stopListening(false);
		updateCurrentProcessInfo(FMEProcessState.STOPPING, "Attempting normal shutdown...");
		// With no stop command, the monitored process is destroyed directly. Otherwise only the
		// stop command runs, and only its own process is destroyed.
		if (stopCommand_ != null && !stopCommand_.isEmpty()) {
			executeShutdown();
		} else {
			destroyProcess();
		}
		reportProcessState(FMEProcessState.STOPPED);
		updateCurrentProcessInfo(FMEProcessState.STOPPED, "Successful normal shutdown.");
	}

	void destroyProcess() {
		if (monitoredProcess_ == null) {
			msgLogger_.inform(kResNodeSkipShutdown, commandName_);
			return;
		}

		final String destroyMode = configProperties_.getProperty("PROCESS_DESTROY_MODE", "DEFAULT");
		msgLogger_.inform(kResNodeShuttingDownProcess, commandName_, destroyMode);

		// An unrecognised mode tries nothing and only logs the error. Each attempt waits up to
		// kWaitTimeoutSec (8 s), so DEFAULT and STRONGEST_FIRST can take about 24 s before giving
		// up.
		switch (destroyMode) {
		case "STANDARD":
			if (destroyStandard()) {
				return;
			}
			break;
		case "FORCIBLE":
			if (destroyForcible()) {
				return;
			}
			break;
		case "KILL":
			// This needs pid_ from setPID; without it, the KILL step reports failure at once.
			if (destroyStrongest(pid_)) {
				return;
			}
			break;
		case "DEFAULT":
			if (destroyStandard()) {
				return;
			}
			if (destroyForcible()) {
				return;
			}
			if (destroyStrongest(pid_)) {
				return;
			}
			break;
		case "STRONGEST_FIRST":
			if (destroyStrongest(pid_)) {
				return;
			}
			if (destroyForcible()) {
				return;
			}
			if (destroyStandard()) {
				return;
			}
			break;
		}

		msgLogger_.error(kResNodeUnableShutdown, commandName_);

	}

	/**
	 * Use Process.destroy.
	 * 
	 * @return whether process destroyed successfully
	 */
	private boolean destroyStandard() {
		msgLogger_.inform(kResNodeStandardShutdown, commandName_);
		monitoredProcess_.destroy();
		if (processHasEnded()) {
			msgLogger_.inform(kResNodeSuccessfullyShutdown, commandName_, "STANDARD");
			return true;
		}
		return false;
	}

	/**
	 * Use Process.destroyForcibly.
	 * 
	 * @return whether process destroyed successfully
	 */
	private boolean destroyForcible() {
		msgLogger_.inform(kResNodeForcibleShutdown, commandName_);
		monitoredProcess_.destroyForcibly();
		if (processHasEnded()) {
			msgLogger_.inform(kResNodeSuccessfullyShutdown, commandName_, "FORCIBLE");
			return true;
		}
		return false;
	}

	/**
	 * Use the OS kill utility on the process ID.
	 * 
	 * @return whether process destroyed successfully
	 */
	private boolean destroyStrongest(String pid) {
		if (pid == null || pid.isEmpty()) {
			msgLogger_.warn(kResNodeKillCommandMissingPID, commandName_);
			return false;
		}
		String killCmd = getKillCmd(pid);
		msgLogger_.inform(kResNodeStrongestShutdown, commandName_, killCmd);
		try {
			Runtime.getRuntime().exec(killCmd);
		} catch (IOException e) {
			msgLogger_.error(e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);
		}
		if (processHasEnded()) {
			msgLogger_.inform(kResNodeSuccessfullyShutdown, commandName_, "KILL");
			return true;
		}
		return false;
	}

	/**
	 * Forms the command to issue a kill signal to the process, depending on the OS.
	 * 
	 * @param pid the process ID of the child process to destroy
	 * @return the kill command string
	 */
	private String getKillCmd(String pid) {
		String killCmdConfig = configProperties_.getProperty("KILL_COMMAND");
		if (SystemUtils.IS_OS_WINDOWS) {
			// A configured KILL_COMMAND is joined directly to the pid, so it must end in a space;
			// for example, "kill -15 " gives "kill -15 1234". Runtime.exec(String) then splits the
			// result on whitespace.
			return (killCmdConfig == null) ? ("taskkill /F /PID " + pid) : (killCmdConfig + pid);
		} else {
			return (killCmdConfig == null) ? ("kill -9 " + pid) : (killCmdConfig + pid);
		}
	}

	/**
	 * Ask the OS whether the process has ended.
	 * 
	 * @return whether the process has ended
	 */
	private boolean processHasEnded() {
		boolean processHasEnded;
		try {
			processHasEnded = monitoredProcess_.waitFor(kWaitTimeoutSec, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			msgLogger_.inform(kResNodeShutdownInterrupted, e.getLocalizedMessage());
			// see if it's alive
			processHasEnded = !monitoredProcess_.isAlive();
		}
		return processHasEnded;
	}

	/**
	 * Replaces the server hostname that engines should use to contact the core. This method does
	 * that replacement in a fairly safe way (it preserves appropriate quoting).
	 * 
	 * @param startCommand    start command line
	 * @param newServerHostName a new server hostname
	 * @return edited start command
	 */
	static String getStartCommandWithServerHostNameReplaced(String startCommand, String newServerHostName) {
		if (null == newServerHostName) {
			return startCommand;
		}
		final boolean stripQuotes = false; // retain double quotes, etc
		final String[] arguments = parse(startCommand, stripQuotes);
		// startCommand is what we are going to return if any of the following conditions hold:
		// - parsing returned null (unlikely)
		// - the command line is not in the format we expect, i.e., not enough arguments
		if (null == arguments || arguments.length < 3) {
			return startCommand;
		}
		// The third token is taken as the server host. Tokens are rejoined with single spaces, so
		// runs of whitespace are not kept, but quotes are, since stripQuotes is false.
		arguments[2] = newServerHostName;
		return StringUtils.join(arguments, ' ');
	}

	/**
	 * Core's hostname is servername in the start command.
	 * 
	 * @param startCommand the full start command
	 * @return the core host name (parsed out of the the start command) or null if couldn't be found
	 */
	private String parseCoreHostFromStartCommand(String startCommand) {
		if (startCommand == null) {
			return null;
		}
		final boolean stripQuotes = false; // retain double quotes, etc
		final String[] arguments = parse(startCommand, stripQuotes);
		if (arguments == null || arguments.length < 3) {
			return null;
		}
		// This uses the same rule as getStartCommandWithServerHostNameReplaced (the host is the
		// third token), so the two must change together.
		return arguments[2];
	}

	@Override
	public void run() {
		updateCurrentProcessInfo(FMEProcessState.STARTING, "Attempting normal startup...");
		boolean isInitialStart = true;
		int numStartAttemptsSoFar = 0;
		int monitoredProcessReturnValue = 0;
		int continualAttemptsWait = 0;
		String defaultCoreHost = "";
		String currentCoreHost = "";

		if (processType_ == FMEProcessType.ENGINE) {
			// determine default core to which engine will speak
			defaultCoreHost = parseCoreHostFromStartCommand(startCommand_);

			// determine which core to which engine is currently set to speak
			final String cachedCurrentCoreHost = nodeManager_.getProcesNameToCurrentHost().get(commandName_);
			currentCoreHost = (cachedCurrentCoreHost != null) ? cachedCurrentCoreHost : defaultCoreHost;
		}

		// we will use this listener for startup and shutdown messages from the process we're monitoring
		final ProcessStateReportListener processStateReportListener = new ProcessStateReportListener(this, msgLogger_, commandName_, startCommand_,
				waitForStartupTimeout_, monitorPort_);

		// override the start command of containing method, if necessary
		startCommand_ = processStateReportListener.configureListening();

		do {
			final Thread listenerThread = new Thread(processStateReportListener, "ProcessStateReportListener");
			processStateReportListener.setListenerThread(listenerThread);
			listenerThread.start();
			msgLogger_.inform(kResNodeRawStartupCommand, commandName_, startCommand_);
			msgLogger_.inform(kResNodeStartupCommandArgs, commandName_, Arrays.toString(parse(startCommand_, true)));

			if (processType_ == FMEProcessType.ENGINE) {
				msgLogger_.inform(kResNodeDefaultCoreCurrentCore, defaultCoreHost, currentCoreHost);
				// While attempts remain, an engine moved to another core goes back to its default
				// core once that host is listed again. Once attempts are used up, it takes the
				// default if listed, else the first listed host, else the default anyway. The node
				// manager's map holds only non-default choices, so removing the entry means the
				// default.
				if (numStartAttemptsSoFar < maxStartAttempts_) {
					// engine already talking to a non-default core (most likely,
					// we failed to fail over to a different core earlier)...
					// ..default core comes back online..
					if (!StringUtils.equals(currentCoreHost, defaultCoreHost)) {
						msgLogger_.inform(kResNodeCheckDefaultCoreOnline);
						// ..so switch back to it
						List<String> coreNodeNames = nodeManager_.getCoreNodeLookup().getEngineManagerHosts();
						if (coreNodeNames.contains(defaultCoreHost)) {
							currentCoreHost = defaultCoreHost;
							nodeManager_.getProcesNameToCurrentHost().remove(commandName_);
							msgLogger_.inform(kResNodeDefaultCoreBackOnline, defaultCoreHost);
						}
					}
				} else {
					msgLogger_.inform(kResNodeQueryAvailableCore);
					// need to switch to a different core
					List<String> coreNodeNames = nodeManager_.getCoreNodeLookup().getEngineManagerHosts();
					if (coreNodeNames.contains(defaultCoreHost)) {
						msgLogger_.inform(kResNodeDefaultCoreFound);
						currentCoreHost = defaultCoreHost;
						nodeManager_.getProcesNameToCurrentHost().remove(commandName_);
					} else {
						// Core is offline, so try to switch over to any other one
						final String coreToSwitch = coreNodeNames.isEmpty() ? null : coreNodeNames.get(0);
						// we don't have any other engine-managing nodes available, outside of the
						// default one, so we'll just use the default
						if (coreToSwitch == null) {
							msgLogger_.inform(kResNodeNoAlternativeCore);
							currentCoreHost = defaultCoreHost;
							nodeManager_.getProcesNameToCurrentHost().remove(commandName_);
						} // we found a different one to switch to
						else {
							msgLogger_.inform(kResNodeAlternativeCore);
							currentCoreHost = coreToSwitch;
							nodeManager_.getProcesNameToCurrentHost().put(commandName_, coreToSwitch);
						}
					}
				}
				msgLogger_.inform(kResNodeConnectToCore, currentCoreHost);
			}

			String startCommand = startCommand_;
			if (processType_ == FMEProcessType.ENGINE) {
				startCommand = getStartCommandWithServerHostNameReplaced(startCommand_, currentCoreHost);
			}

			String[] cmdArgs = parse(startCommand, true);
			resolveClassPath(cmdArgs);

			if (isCoreProcess(commandName_)) {
				List<String> cmdArgsList = new ArrayList<String>(Arrays.asList(cmdArgs));
				cmdArgsList.add("-INITIAL_START");
				cmdArgsList.add(String.valueOf(isInitialStart));
				cmdArgs = new String[cmdArgsList.size()];
				cmdArgsList.toArray(cmdArgs);
			}

			try {
				// "exec" may be asynchronous
				monitoredProcess_ = Runtime.getRuntime().exec(cmdArgs);
				// This is cleared only after exec succeeds, so Core sees -INITIAL_START true until
				// its first successful launch; later restarts pass false.
				isInitialStart = false;
				// we must increment the startup counter in this EXCEPTION
				// HANDLING construct in case the exec call fails repeatedly,
				// otherwise we'll get stuck in a tight loop
				numStartAttemptsSoFar++;
			} catch (IOException ioEx) {
				msgLogger_.fatal(kResNodeCommandFailed, commandName_, startCommand_);
				msgLogger_.error(ioEx.getLocalizedMessage());
				msgLogger_.logStackTrace(ioEx);
				// The creation of the process failed, so there is no process to monitor.
				monitoredProcess_ = null;
				numStartAttemptsSoFar++;
			}
			msgLogger_.inform(kResNodeCommencingProcessStartup, commandName_, numStartAttemptsSoFar);

			final ListenOnStream stdoutListener = new ListenOnStream();
			// This is kept in the field so getProcessErrorOutput reports the current attempt.
			stderrListener_ = new ListenOnStream();
			if ((monitoredProcess_ != null) && !(consumeInputAndOutput(monitoredProcess_, stdoutListener, stderrListener_, true))) {
				nodeManager_.setProcessStartupError();
				processStateReportListener.stopListening(false);
				reportProcessState(FMEProcessState.STOPPED);
				updateCurrentProcessInfo(FMEProcessState.STOPPED, "Failed to set up handling of I/O from process.");
				return;
			}

			// the requirepass option is not on the shutdown command, so here we set it again
			if (missingQueuePassword_) {
				// This runs on every start of Queue, not only the first, and a failure ends
				// monitoring.
				if (!runConfigureQueuePasswordCommand()) {
					nodeManager_.setProcessStartupError();
					processStateReportListener.stopListening(false);
					destroyProcess();
					releaseInputAndOutput(monitoredProcess_, stdoutListener, stderrListener_, false);
					reportProcessState(FMEProcessState.STOPPED);
					updateCurrentProcessInfo(FMEProcessState.STOPPED, "Failed to configure password for Queue.");
					return;
				}
			}

			try {
				final Date processStartTime = new Date();

				// Wait for the monitored process to exit
				monitoredProcessReturnValue = (monitoredProcess_ == null) ? 1 : monitoredProcess_.waitFor();

				if (monitoredProcessReturnValue == 0 || monitoredProcessReturnValue == 3) {
					processStateReportListener.stopListening(true);
					// Exit codes 0 and 3 count as clean exits and give back their start attempt.
					// Every other code keeps the increment, including the 1 used when exec failed.
					numStartAttemptsSoFar--;
				} else {
					processStateReportListener.stopListening(true);
					if (monitoredProcessReturnValue == 2) {
						processStateReportListener.setLicensed(false);
						reportProcessState(FMEProcessState.UNLICENSED);
						updateCurrentProcessInfo(FMEProcessState.UNLICENSED,
								processType_.toString() + " process " + commandName_ + " is not licensed.");
					}
				}

				// If the process ran for at least the restart window, reset the
				// number of startup attempts to prevent a loop of start-stop.
				final Date processStopTime = new Date();
				// restartWindow_ is compared in milliseconds. A run at least that long resets the
				// attempt count, so only rapid back-to-back failures reach maxStartAttempts_.
				if ((processStopTime.getTime() - processStartTime.getTime()) >= restartWindow_) {
					numStartAttemptsSoFar = 0;
				}
			} catch (InterruptedException intEx) {
				handleInterruptedException(processStateReportListener);
				return;
			}

			// --- Determine if the process should be automatically restarted.
			boolean performRestart;
			// -1001 means never restart, and -1000 means no exit code blocks a restart. Any other
			// value is an exit code that stops restarts unless continualAttempts_ is 0 or more.
			final boolean neverRestart = (noRestartReturnValue_ == kSNAlwaysNoRestartReturnValue);

			if (neverRestart) {
				performRestart = false;
			} else if ((noRestartReturnValue_ != kSNIgnoreNoRestartReturnValue && monitoredProcessReturnValue == noRestartReturnValue_)
					|| ((maxStartAttempts_ > 0) && (numStartAttemptsSoFar >= maxStartAttempts_))) {
				if ((maxStartAttempts_ > 0) && (numStartAttemptsSoFar >= maxStartAttempts_)) {
					msgLogger_.warn(kResNodeProcessMaxRestartAttempts, commandName_, maxStartAttempts_);

					// Handle case of restarting process after the maximum number
					// of attempts fails
					if (continualAttempts_ >= 0) {
						try {
							if (continualAttempts_ == 0) {
								// forever implied
								msgLogger_.inform(kResNodeContinualRestartInSeconds, continualAttempts_);
							} else {
								// The back-off grows by one second per round, up to
								// continualAttempts_ seconds, and is never reset. With 3 the waits
								// are 1, 2, 3, 3, ... seconds. A value of 0 restarts with no wait,
								// and a negative value disables this path.
								if (continualAttemptsWait < continualAttempts_) {
									continualAttemptsWait++;
								} else {
									continualAttemptsWait = continualAttempts_;
								}
								msgLogger_.inform(kResNodeContinualRestartInSeconds, continualAttemptsWait);
								Thread.sleep(continualAttemptsWait * 1000);
							}
						} catch (InterruptedException intEx) {
							handleInterruptedException(processStateReportListener);
							return;
						}
						performRestart = true;
					} else {
						// Normal operation don't reset any attempt just don't
						// start again
						performRestart = false;
						// Indicate that the startup of the engine failed
						nodeManager_.setProcessStartupError();
					}
				} else if (continualAttempts_ >= 0) {
					// Normal operation, but allow restart of process after forced stop
					try {
						if (continualAttempts_ == 0) {
							// forever implied
							msgLogger_.inform(kResNodeContinualRestartInSeconds, continualAttempts_);
						} else {
							// This is the same back-off as above, and it shares
							// continualAttemptsWait, so a wait grown in either branch carries
							// over.
							if (continualAttemptsWait < continualAttempts_) {
								continualAttemptsWait++;
							} else {
								continualAttemptsWait = continualAttempts_;
							}
							msgLogger_.inform(kResNodeContinualRestartInSeconds, continualAttemptsWait);
							Thread.sleep(continualAttemptsWait * 1000);
						}
					} catch (InterruptedException intEx) {
						handleInterruptedException(processStateReportListener);
						return;
					}
					performRestart = true;
				} else {
					msgLogger_.inform(kResNodeProcessNoRestart, commandName_);
					performRestart = false;
				}
			} else {
				if ((monitoredProcessReturnValue != 0) && (monitoredProcessReturnValue != 3)) {
					// The logged number is the attempt about to be made.
					msgLogger_.warn(kResNodeUnexpectedRestart, commandName_, (numStartAttemptsSoFar + 1));
					msgLogger_.warn(kResNodeProcessTerminatedHint);
				} else {
					msgLogger_.inform(kResNodeExpectedRestart, commandName_);
				}
				performRestart = true;
			}

			// Failure while attempting cleanup is unlikely, this is a fatal
			// error.
			final boolean cleanupOK = releaseInputAndOutput(monitoredProcess_, stdoutListener, stderrListener_, true);
			if (!cleanupOK) {
				reportProcessState(FMEProcessState.STOPPED);
				updateCurrentProcessInfo(FMEProcessState.STOPPED, "Failed to cleanup handling of I/O from process.");
				return;
			}

			if (Thread.currentThread().isInterrupted()) {
				handleInterruptedException(processStateReportListener);
				return;
			}

			if (!performRestart) {
				terminateRestart();
			}
		} while (restart_);

		// This is reached only after a round decided not to restart, and the message carries the
		// last exit code.
		reportProcessState(FMEProcessState.STOPPED);
		updateCurrentProcessInfo(FMEProcessState.STOPPED, "Process stopped unexpectedly. Process return status is: " + monitoredProcessReturnValue);
	}

	/**
	 * Stores the current process state and its description.
	 */
	synchronized void updateCurrentProcessInfo(FMEProcessState processState, String description) {
		processState_ = processState;
		processStateDescription_ = description;
	}

	// this is just for service status reporting
	synchronized void reportProcessState(FMEProcessState processState) {
		processState_ = processState;
		// Each call counts the shared latch down by one, including repeated STOPPED reports. Once
		// the count is zero, further calls have no effect.
		processStateSignal_.countDown();
	}

	// provide thread safe access to current process state
	synchronized FMEProcessState getProcessState() {
		return processState_;
	}

	// provide thread safe access to current process state description
	synchronized String getProcessStateDescription() {
		return processStateDescription_;
	}

	// provide thread safe access to current process standard error output
	synchronized String getProcessErrorOutput() {
		// stderrListener_ is replaced at each start attempt, so this returns only the latest
		// attempt's output.
		return stderrListener_.getProcessOutput();
	}

	// this is just for service status reporting
	public String getName() {
		return commandName_;
	}

	public void setPID(String pid) {
		pid_ = pid;
	}

	// this is just for service status reporting
	String getDescription() {
		return commandDescription_;
	}

	// this is just for service status reporting
	FMEProcessType getType() {
		return processType_;
	}

	// this is just for service status reporting
	FMEEngineType getEngineType() {
		return engineType_;
	}

	private static String[] parse(String cmd, boolean stripQuotes) {
		final ArrayList<String> args = new ArrayList<String>();
		// Each token is a key="value" or key='value' pair kept whole, a quoted string, or a run
		// with no whitespace or double quotes. For example, -A "x y" k="a b" gives -A, "x y", k="a
		// b", and with stripQuotes it gives -A, x y, k=a b.
		final Matcher m = Pattern.compile("([^\"\\s=]+={1,2}\"[^\"]+\"|[^'\\s=]+={1,2}'[^']+'|\"[^\"]+\"|'[^']+'|[^\"\\s]+)").matcher(cmd);
		while (m.find()) {
			String result = m.group();
			if (stripQuotes && result.matches("(\"[^\"]+\"|'[^']+')")) {
				result = result.substring(1, result.length() - 1);
			}
			if (stripQuotes && result.matches("([^\"\\s=]+={1,2}\"[^\"]+\")")) {
				result = result.replace("\"", "");
			}
			if (stripQuotes && result.matches("([^'\\s=]+={1,2}'[^']+')")) {
				result = result.replace("'", "");
			}
			args.add(result);
		}
		final String[] ret = new String[args.size()];
		args.toArray(ret);
		return ret;
	}

	// Prevents the process monitor from restarting any commands.
	private synchronized void terminateRestart() {
		restart_ = false;
	}

	private void resolveClassPath(String[] args) {
		// locate the fmeserver classpath
		final String pathSeparator = System.getProperty("path.separator");

		// The array is edited in place: a -FMESERVER_CLASSPATH flag and its value become
		// -classpath and the expanded list. A flag in the last position has no value and is left
		// alone.
		for (int i = 0; i + 1 < args.length; ++i) {
			if (args[i].equals("-FMESERVER_CLASSPATH")) {
				final String classpath = args[i + 1];
				final String[] paths = classpath.split(pathSeparator);
				final StringBuilder expandedFiles = new StringBuilder();
				for (String path : paths) {
					path = path.replace("\"", "");
					if (!path.contains("*")) {
						expandedFiles.append(path);
						expandedFiles.append(pathSeparator);
						continue;
					}
					final int firstStarIndex = path.indexOf("*");
					final String dir = path.substring(0, firstStarIndex);
					final File thisDir = new File(dir);
					// Wildcard entries whose directory is missing are dropped. Entries without '*'
					// are kept as written, minus double quotes.
					if (!thisDir.exists() || !thisDir.isDirectory()) {
						continue;
					}
					final String ext = path.substring(firstStarIndex);
					final class ExtFilter implements FilenameFilter {
						private String ext_;

						ExtFilter(String ext) {
							ext_ = ext;
						}

						@Override
						public boolean accept(File dir, String name) {
							// A pattern ending in '*' accepts every file. Otherwise only the text
							// after the last '*' is matched, as a suffix.
							if (ext_.endsWith("*")) {
								return true;
							}
							final String extOnly = ext_.startsWith("*") ? ext_.substring(ext_.lastIndexOf("*") + 1) : ext_;
							return name.endsWith(extOnly);
						}
					}
					// File.list gives no ordering guarantee, so the order of files from one
					// wildcard may differ between systems.
					final String[] files = thisDir.list(new ExtFilter(ext));
					if (files != null) {
						for (String file : files) {
							expandedFiles.append(dir).append(file);
							expandedFiles.append(pathSeparator);
						}
					}
				}
				String expFileList = expandedFiles.toString();
				if (expFileList.endsWith(pathSeparator)) {
					// path.separator is one character, so trimming one character removes the
					// trailing separator. An expansion that finds nothing leaves an empty class
					// path.
					expFileList = expFileList.substring(0, expFileList.length() - 1);
				}
				args[i] = "-classpath";
				args[i + 1] = expFileList;
			}
		}
	}

	/**
	 * Configures the password of Queue by running the queue configuration command with the password. Since Queue may not have started at the time of
	 * execution, it may need multiple queue configuration commands before it is successful.
	 * 
	 * @return true if the command was sucessfully run for queue.
	 */
	private boolean runConfigureQueuePasswordCommand() {
		msgLogger_.inform(kResNodeConfiguringQueuePassword);
		try {
			// This makes up to 60 tries 500 ms apart, about 30 s of waiting, because Queue may not
			// accept commands yet. An IOException or an interrupt ends the attempts with false.
			for (int attemptNum = 1; attemptNum <= kMaxQueuePasswordConfigAttempts; attemptNum++) {
				final Process proc = Runtime.getRuntime().exec(queueConfigCommandArgs_);
				final ListenOnStream stdoutListener = new ListenOnStream();
				final ListenOnStream stderrListener = new ListenOnStream();
				stdoutListener.init(proc.getInputStream(), msgLogger_, processOutputLogPrefix_);
				stdoutListener.start();
				stderrListener.init(proc.getErrorStream(), msgLogger_, processOutputLogPrefix_, true);
				stderrListener.start();
				final int returnValue;
				try {
					returnValue = proc.waitFor();
				} finally {
					proc.destroy();
					stdoutListener.join(1000);
					stderrListener.join(1000);
					proc.getOutputStream().close();
					proc.getInputStream().close();
					proc.getErrorStream().close();
				}
				if (returnValue == 0) {
					msgLogger_.inform(kResNodeConfiguredQueuePassword);
					return true;
				}
				msgLogger_.inform(kResNodeFailedConfigureQueuePasswordRetry, attemptNum, kQueuePasswordConfigAttemptIntervalInMilliseconds);
				// retry after some interval
				Thread.sleep(kQueuePasswordConfigAttemptIntervalInMilliseconds);
			}
			return false;
		} catch (IOException | InterruptedException e) {
			msgLogger_.inform(kResNodeErrorConfigureQueuePassword, e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);
		}
		return false;
	}

	// Immutable data initialized via the constructor.
	private final FMEServerNodeManager nodeManager_;
	private final MessageLogger msgLogger_;
	private final int restartWindow_;
	private final CountDownLatch processStateSignal_;

	// Data initialized by a call to the init method.
	// NOTE: startCommand_ is not final because it gets overwritten by
	/// ProcessStateReportListener.configureListening().
	private boolean logProcessStdOut_;
	private int noRestartReturnValue_;
	private int maxStartAttempts_;
	private int continualAttempts_;
	private int waitForStartupTimeout_;
	private int monitorPort_;
	private FMEProcessType processType_;
	private FMEEngineType engineType_;
	private String commandName_;
	private String commandDescription_;
	private String startCommand_;
	private String stopCommand_;
	private String[] stopCommandArgs_;
	private final Properties configProperties_;
	private String[] queueConfigCommandArgs_;
	private boolean missingQueuePassword_;

	private static final int kMaxQueuePasswordConfigAttempts = 60;
	private static final int kQueuePasswordConfigAttemptIntervalInMilliseconds = 500;

	// Data apply solely to the monitoring thread so is non-final.
	private FMEProcessState processState_;
	private String processStateDescription_;
	private boolean restart_ = true;
	private String processOutputLogPrefix_;
	private ListenOnStream stderrListener_ = new ListenOnStream();
	private Process monitoredProcess_ = null;
	private String pid_ = null;

	private static final long kWaitTimeoutSec = 8;
}
