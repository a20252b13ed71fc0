/*
 * Starts an external process from a command line, watches it on its own thread and restarts it
 * under a configurable policy until told to stop. run() builds the argument array with parse and
 * resolveClassPath, launches the process, drains its output and blocks in waitFor. The exit code,
 * the run time measured against restartWindow_ and the attempt counters then choose between
 * restarting, failing over to another host, backing off or stopping. A ProcessStateReportListener
 * thread is started for every launch and reports back through the synchronized state methods,
 * which also count down the shared latch. init must be called before run, and other threads end
 * the loop with terminateRestart or by interrupting the monitor thread.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessType;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessMonitorParams;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProcessMonitor implements Runnable,
    IUtilityConstants, IFMEServerNodeConstants, IFMEServerInternalConstants
{
  private FMEServerNodeManager nodeManager_;
  private MessageLogger msgLogger_;
  /**
   * Compared in milliseconds against the length of each run; a run at least this long resets the
   * start-attempt counter.
   */
  private int restartWindow_;
  /**
   * Shared with the creator; every reportProcessState call counts it down once, so waiters wake on
   * state reports.
   */
  private CountDownLatch processStateSignal_;

  private boolean logProcessStdOut_;
  /**
   * -1001 disables restarting entirely, -1000 disables the exit-code check, and any other value is
   * an exit code that leaves the normal restart path.
   */
  private int noRestartReturnValue_;
  /**
   * Only values above zero limit restarts; zero or less means the attempt count never stops the
   * loop.
   */
  private int maxStartAttempts_;
  /**
   * Negative means no continual retrying after the limit is hit, zero retries at once, and a
   * positive value caps the back-off wait in seconds.
   */
  private int continualAttempts_;
  private int waitForStartupTimeout_;
  private int monitorPort_;

  private FMEProcessType processType_;
  private String commandName_;
  private String commandDescription_;
  private String startCommand_;
  private String stopCommand_;
  private FMEProcessState processState_;
  private String processStateDescription_;
  /**
   * Volatile because terminateRestart writes it from other threads while the monitor thread reads
   * it at the top of each loop pass.
   */
  private volatile boolean restart_ = true;
  private String processOutputLogPrefix_;
  /**
   * Replaced on every launch so getProcessErrorOutput returns the stderr of the latest run; the
   * field initializer keeps it non-null before the first launch.
   */
  private ListenOnStream stderrListener_ = new ListenOnStream();

  public ProcessMonitor(FMEServerNodeManager nodeManager, MessageLogger messageLogger, 
      int restartWindow, CountDownLatch processStateSignal)
  {
    nodeManager_ = nodeManager;
    msgLogger_ = messageLogger;
    restartWindow_ = restartWindow;
    processStateSignal_ = processStateSignal;
  }

  /**
   * Must run before run(), since run reads the command strings and every monitoring setting stored
   * here.
   */
  public void init(FMEProcessType type, String processName, String processDescription, String startCommand, String stopCommand, 
      IFMEProcessMonitorParams monitoringParams) throws FMEServerException
  {
    processType_ = type;
    commandName_ = processName;
    commandDescription_ = processDescription;
    startCommand_ = startCommand;
    stopCommand_ = stopCommand;
    initMonitoringParams(processName, monitoringParams);
  }

  private void initMonitoringParams(String commandName, IFMEProcessMonitorParams monitoringParams)
  {
    processOutputLogPrefix_ = commandName;

    logProcessStdOut_ = monitoringParams.getLogProcessOutput();
    waitForStartupTimeout_ = monitoringParams.getWaitForStartupTimeout();
    monitorPort_ = monitoringParams.getMonitorPort();

    noRestartReturnValue_ = monitoringParams.getNoRestartReturnValue();
    // Only logs which restart policy applies; the branches taken by run are decided later from the
    // same value.
    if (noRestartReturnValue_ == -1000)
    {
      msgLogger_.inform(393551, new Object[] { commandName });
    }
    else if (noRestartReturnValue_ == -1001)
    {
      msgLogger_.inform(393552, new Object[] { commandName });
    }
    else
    {
      msgLogger_.inform(393553, new Object[] { commandName, noRestartReturnValue_ });
    }

    maxStartAttempts_ = monitoringParams.getMaxNumStartAttempts();
    if (maxStartAttempts_ > 0)
    {
      msgLogger_.inform(393554, new Object[] { commandName, maxStartAttempts_ });
    }
    else
    {
      msgLogger_.warn(393555, new Object[] { commandName });
    }

    continualAttempts_ = monitoringParams.getContinualAttempts();
    if (continualAttempts_ != -1)
    {
      msgLogger_.inform(393633, new Object[] { commandName, continualAttempts_ } );
    }
  }

  /**
   * Standard Java process pipes have limited buffers, so stderr is always drained and stdout is
   * either drained or closed to keep the child from blocking on output. Returns false only when
   * closing stdout fails, and raises the node startup error only if signalStartupFailure is set.
   */
  private boolean consumeInputAndOutput(Process monitoredProcess, ListenOnStream stdoutListener, ListenOnStream stderrListener,
      boolean signalStartupFailure)
  {
    // NOTE: There is no resource allocated for the InputStream of stderr. If one
    // creates a buffered stream, one would have to flush that stream.
    stderrListener.init(monitoredProcess.getErrorStream(), msgLogger_, processOutputLogPrefix_, true);
    stderrListener.start();

    if (logProcessStdOut_)
    {
      stdoutListener.init(monitoredProcess.getInputStream(), msgLogger_, processOutputLogPrefix_);
      stdoutListener.start();
    }
    else
    {
      try
      {
        monitoredProcess.getInputStream().close();
      }
      catch (IOException ioEx)
      {
        msgLogger_.fatal(393560, new Object[] { commandName_ });
        if (signalStartupFailure)
        {
          nodeManager_.setProcessStartupError();
        }

        return false;
      }
    }

    return true;
  }

  /**
   * Gives each listener up to one second to finish, then closes only the streams whose listener
   * has ended; a listener still alive after the timeout keeps its stream open. Returns false only
   * when a close throws.
   */
  private boolean releaseInputAndOutput(Process monitoredProcess, ListenOnStream stdoutListener, ListenOnStream stderrListener,
      boolean signalCleanupFailure)
  {
    final long kThreadJoinTimeoutMs = 1000;

    msgLogger_.inform(393566, new Object[] { commandName_ } );
    try
    {
      stderrListener.join(kThreadJoinTimeoutMs);
    }
    catch (InterruptedException iEx)
    {
      // Keep the interrupt, so the monitor loop shuts down instead of restarting.
      Thread.currentThread().interrupt();
    }

    if (logProcessStdOut_)
    {
      try
      {
        stdoutListener.join(kThreadJoinTimeoutMs);
      }
      catch (InterruptedException iEx)
      {
        // Keep the interrupt.
        Thread.currentThread().interrupt();
      }
    }

    try
    {
      if (!stderrListener.isAlive())
      {
        msgLogger_.inform(393569, new Object[] { commandName_ });
        monitoredProcess.getErrorStream().close();

        msgLogger_.inform(393570, new Object[0]);
      }

      if (logProcessStdOut_ && !stdoutListener.isAlive())
      {
        msgLogger_.inform(393567, new Object[] { commandName_ });
        monitoredProcess.getInputStream().close();

        msgLogger_.inform(393568, new Object[0]);
      }
    }
    catch (IOException ioEx)
    {
      msgLogger_.fatal(393560, new Object[] { commandName_ });
      if (signalCleanupFailure)
      {
        nodeManager_.setProcessStartupError();
      }

      return false;
    }

    return true;
  }

  /**
   * Runs the stop command through the same parse and classpath steps as the start command, drains
   * its output and waits for it to exit. An IOException only logs a warning, so the caller reports
   * STOPPED either way.
   */
  private void executeShutdown()
  {
    try
    {
      msgLogger_.inform(393572, new Object[] { commandName_, stopCommand_ });

      String[] cmdArgs = parse(stopCommand_, true);
      resolveClassPath(cmdArgs);
      Process shutdownProcess = Runtime.getRuntime().exec(cmdArgs);

      ListenOnStream stdoutListener = new ListenOnStream();
      ListenOnStream stderrListener = new ListenOnStream();

      consumeInputAndOutput(shutdownProcess, stdoutListener, stderrListener, false);
      
      try
      {
        shutdownProcess.waitFor();
      }
      catch (InterruptedException ex)
      {
        msgLogger_.inform(393574, new Object[] { commandName_ });
        msgLogger_.logStackTrace(ex);
      }
      finally
      {
        releaseInputAndOutput(shutdownProcess, stdoutListener, stderrListener, false);  
        shutdownProcess.destroy();
      }
    }
    catch (IOException ioEx)
    {
      msgLogger_.warn(393573, new Object[] { commandName_ });
    }
  }

  /**
   * The interrupt flag is cleared first because Process.waitFor in executeShutdown would otherwise
   * throw at once. The state listener is stopped without reopening its socket, and then the
   * process is either destroyed or shut down with the stop command.
   */
  private void handleInterruptedException(ProcessStateReportListener processStateReportListener, 
          Process monitoredProcess)
  {
    // clear interrupted status
    Thread.interrupted(); 
    processStateReportListener.stopListening(false);
    updateCurrentProcessInfo(FMEProcessState.STOPPING, "Attempting normal shutdown...");
    if (stopCommand_ == null || stopCommand_.isEmpty()) 
    {
      // no shutdown command -> kill the process
      msgLogger_.inform(393561, new Object[] { commandName_ });
      monitoredProcess.destroy();
    }
    else
    {
      executeShutdown();
    }

    reportProcessState(FMEProcessState.STOPPED);

    updateCurrentProcessInfo(FMEProcessState.STOPPED, "Successful normal shutdown.");
  }

  @Override
  public void run()
  {
    updateCurrentProcessInfo(FMEProcessState.STARTING, "Attempting normal startup...");

    int numStartAttemptsSoFar = 0;
    int monitoredProcessReturnValue = 0;
    int continualAttemptsWait = 0;
    
    // Setup for waiting for a signal that the process has started. This usually
    // involves parsing of additional parameters to the startup command.
    final ProcessStateReportListener processStateReportListener = new 
        ProcessStateReportListener(this, msgLogger_, commandName_, startCommand_, 
            waitForStartupTimeout_, monitorPort_);
    // May rewrite the start command with a -MONITOR_PORT option for the socket the listener has
    // opened, so every later launch and failover rewrite use the updated string.
    startCommand_ = processStateReportListener.configureListening();
    while (restart_)
    {
      // A new listener thread per launch, all sharing one listener object; stopListening(true)
      // reopens its socket for the next pass.
      Thread listenerThread = new Thread(processStateReportListener, "ProcessStateReportListener");
      processStateReportListener.setListenerThread(listenerThread);
      listenerThread.start();
      
      Process monitoredProcess;
      try
      {
        msgLogger_.inform(393500, new Object[] { commandName_, startCommand_ });

        msgLogger_.inform(393556, new Object[] { commandName_, Arrays.toString(parse(startCommand_, true)) } );
        
        String[] cmdArgs = parse(startCommand_, true);
        resolveClassPath(cmdArgs);
        
        monitoredProcess = Runtime.getRuntime().exec(cmdArgs);
        // Counted only after exec succeeds; an exec failure ends monitoring at once instead.
        ++numStartAttemptsSoFar;
      }
      catch (IOException ioEx)
      {
        msgLogger_.fatal(393557, new Object[] { commandName_, startCommand_ });
        nodeManager_.setProcessStartupError();

        processStateReportListener.stopListening(false);
        reportProcessState(FMEProcessState.STOPPED);
        updateCurrentProcessInfo(FMEProcessState.STOPPED, "Startup command failed to execute.");

        return;
      }

      msgLogger_.inform(393558, new Object[] { commandName_, Integer.valueOf(numStartAttemptsSoFar) });

      ListenOnStream stdoutListener = new ListenOnStream();
      stderrListener_ = new ListenOnStream();

      if (!consumeInputAndOutput(monitoredProcess, stdoutListener, stderrListener_, true))
      {
        nodeManager_.setProcessStartupError();
        
        processStateReportListener.stopListening(false);
        reportProcessState(FMEProcessState.STOPPED);
        updateCurrentProcessInfo(FMEProcessState.STOPPED, "Failed to set up handling of I/O from process.");
        
        return;
      }

      boolean performRestart;
      try
      {
        Date processStartTime = new Date();

        // Blocks the monitor thread; an interrupt here is the normal way another thread asks for
        // shutdown.
        monitoredProcessReturnValue = monitoredProcess.waitFor();

        if (monitoredProcessReturnValue == 0)
        {
          processStateReportListener.stopListening(true);
          // Undoes the increment from the launch, so a run of clean exits never reaches
          // maxStartAttempts_.
          --numStartAttemptsSoFar; // a clean exit is not counted as a startup attempt
        }
        else
        {
          processStateReportListener.stopListening(true);

          // exit code 2 means the process is not licensed
          if (monitoredProcessReturnValue == 2) 
          {
            processStateReportListener.setLicensed(false);
            reportProcessState(FMEProcessState.UNLICENSED);
            updateCurrentProcessInfo(FMEProcessState.UNLICENSED, processType_.toString() 
                                     + " process " + commandName_ + " is not licensed.");
          }
        }

        // Example with restartWindow_ 60000: a run lasting 90 s resets the counter to 0, while a
        // crash after 5 s leaves it at 1.
        if (((new Date()).getTime() - processStartTime.getTime()) >= restartWindow_)
        {
          numStartAttemptsSoFar = 0; // we assume this was a normal run, so we reset
        }
      }
      catch (InterruptedException iEx)
      {
        handleInterruptedException(processStateReportListener, monitoredProcess);
        return;
      }

      // If the user has specified never to restart, it overrides what is normally
      // restarted on and for how many attempts.
      boolean neverRestart = noRestartReturnValue_ == -1001;
      if (neverRestart)
      {
        performRestart = false;
      }
      else if (noRestartReturnValue_ != -1000 && 
                 monitoredProcessReturnValue == noRestartReturnValue_ ||
               maxStartAttempts_ > 0 && 
                 numStartAttemptsSoFar >= maxStartAttempts_)
      {
        if (maxStartAttempts_ > 0 && numStartAttemptsSoFar >= maxStartAttempts_)
        {
          msgLogger_.warn(393564, new Object[] { commandName_, maxStartAttempts_ } );

          // If another server is available for engine management, construct a new startup
          // command and restart the Engine process on that server.
          String nextServerHostName = null;
          // Only engine processes ask the node manager for another host; when one is returned the
          // command is rewritten for it and the counter starts over.
          if (processType_ == FMEProcessType.ENGINE)
          {
            nextServerHostName = nodeManager_.getActiveServerHostNameForEngineFailover();
          }
          if (nextServerHostName != null)
          {
            msgLogger_.warn(393577, new Object[] { commandName_, nextServerHostName });
            startCommand_ = nodeManager_.getStartCommandWithServerHostNameReplaced(startCommand_, nextServerHostName);
            numStartAttemptsSoFar = 0;
            performRestart = true;
          }
          else if (continualAttempts_ >= 0)
          {
            try
            {
              if (continualAttempts_ == 0)
              {
                msgLogger_.inform(393634, new Object[] { continualAttempts_ } );
              }
              else
              {
                // The wait grows by one second per pass up to the cap. Example with
                // continualAttempts_ 3: waits of 1, 2, 3, 3, 3 seconds, since the counter is local
                // to run and never reset.
                if (continualAttemptsWait < continualAttempts_)
                  continualAttemptsWait++;
                else
                  continualAttemptsWait = continualAttempts_;
                msgLogger_.inform(393634, new Object[] { continualAttemptsWait } );
                Thread.sleep(continualAttemptsWait * 1000);
              }
            }
            catch (InterruptedException iEx)
            {
              handleInterruptedException(processStateReportListener, monitoredProcess);
              return;
            }
            performRestart = true;
          }
          else
          {
            performRestart = false;
            nodeManager_.setProcessStartupError();
          }
        }
        else if (continualAttempts_ >= 0)
        {
          try
          {
            if (continualAttempts_ == 0)
            {
              msgLogger_.inform(393634, new Object[] { continualAttempts_ } );
            }
            else
            {
              if (continualAttemptsWait < continualAttempts_)
                continualAttemptsWait++;
              else
                continualAttemptsWait = continualAttempts_;
              msgLogger_.inform(393634, new Object[] { continualAttemptsWait } );
              Thread.sleep(continualAttemptsWait * 1000);
            }
          }
          catch (InterruptedException iEx)
          {
            handleInterruptedException(processStateReportListener, monitoredProcess);
            return;
          }
          performRestart = true;
        }
        else
        {
          msgLogger_.inform(393565, new Object[] { commandName_ });
          performRestart = false;
        }
      }
      else
      {
        if (monitoredProcessReturnValue == 0)
        {
          msgLogger_.inform(393656, new Object[] { commandName_ });
        }
        else
        {
          // Reports the number of the attempt about to be made, hence the plus one.
          msgLogger_.warn(393562, new Object[] { commandName_, numStartAttemptsSoFar+1 });
          msgLogger_.warn(393563, new Object[0]);
        }

        performRestart = true;
      }

      // Streams are released before the restart decision is applied, so each pass leaves no open
      // pipes of the finished process.
      if (!releaseInputAndOutput(monitoredProcess, stdoutListener, stderrListener_, true))
      {
        reportProcessState(FMEProcessState.STOPPED);
        updateCurrentProcessInfo(FMEProcessState.STOPPED, "Failed to cleanup handling of I/O from process.");
        
        return;
      }

      // releaseInputAndOutput keeps an interrupt that arrived during its joins; it is handled here
      // as a shutdown rather than a restart.
      if (Thread.currentThread().isInterrupted())
      {
        handleInterruptedException(processStateReportListener, monitoredProcess);
        return;
      }

      if (!performRestart)
      {
        // Clears restart_, so the while condition fails and control falls through to the final
        // STOPPED report.
        terminateRestart();
      }
    }

    // The only way to get here is if the restart loop has been broken out of. This happens
    // in the user-specified case of not restarting at all, or in other cases such as a forced
    // shutdown. The call to report a stopped state below is done in both cases.
    reportProcessState(FMEProcessState.STOPPED);

    updateCurrentProcessInfo(FMEProcessState.STOPPED, "Process stopped unexpectedly. Process return status is: " + monitoredProcessReturnValue);
  }

  // state and description is changed atomically
  public synchronized void updateCurrentProcessInfo(FMEProcessState processState, String description)
  {
    processState_ = processState;
    processStateDescription_ = description;
  }

  /**
   * Called from both the monitor thread and the listener thread; the lock keeps the state write
   * and the latch countdown together.
   */
  public synchronized void reportProcessState(FMEProcessState processState)
  {
    processState_ = processState;

    // Signal that a process state has been reported.
    processStateSignal_.countDown();
  }

  public synchronized FMEProcessState getProcessState()
  {
    return processState_;
  }

  public synchronized String getProcessStateDescription()
  {
    return processStateDescription_;
  }

  // Return contents of stderr.
  public synchronized String getProcessErrorOutput()
  {
    return stderrListener_.getProcessOutput();
  }

  public String getName()
  {
    return commandName_;
  }

  public String getDescription()
  {
    return commandDescription_;
  }

  public FMEProcessType getType()
  {
    return processType_;
  }

  /**
   * 
   * @param cmd - Command Line String that needs parsing
   * @param stripQuotes - Whether auto strip double or single quotes around
   *        the tokens after breaking in to individual tokens.
   * @return Parsed Array of Command String
   */
  static String[] parse(String cmd, boolean stripQuotes)
  {
    // Splits on whitespace but keeps quoted runs and key="value" or key='value' pairs whole, with
    // one or two equals signs. Example: java -Dx="a b" 'c d' e gives java, -Dx=a b, c d and e when
    // stripQuotes is true.
    String result = "";
    ArrayList<String> args = new ArrayList<String>();
    Pattern pattern = Pattern.compile("([^\"\\s=]+={1,2}\"[^\"]+\"|[^'\\s=]+={1,2}'[^']+'|"
          + "\"[^\"]+\"|'[^']+'|[^\"\\s]+)");
    Matcher m = pattern.matcher(cmd);
    while (m.find())
    {
      result = m.group();
      // Quotes are stripped only when the whole token is one quoted run.
      if (stripQuotes && result.matches("(\"[^\"]+\"|'[^']+')"))
        result = result.substring(1,result.length() - 1);

      // Strip off quotes around key=val
      if (stripQuotes && result.matches("([^\"\\s=]+={1,2}\"[^\"]+\")"))
        result = result.replace("\"", "");

      if (stripQuotes && result.matches("([^'\\s=]+={1,2}'[^']+')"))
        result = result.replace("'", "");
      args.add(result);
    }
    String[] ret = new String[args.size()];
    args.toArray(ret);
    return ret;
  }

  // Called by other threads to terminate the restart loop.
  public synchronized void terminateRestart()
  {
    restart_ = false;
  }

  // Replaces each -FMESERVER_CLASSPATH argument with -classpath, expanding
  // wildcard entries into an explicit list of files.
  private void resolveClassPath(String[] args)
  {
    String pathSeparator = System.getProperty("path.separator");
    for (int i = 0;i+1 < args.length;i++)
    {
      if (args[i].equals("-FMESERVER_CLASSPATH"))
      {
        String classpath = args[i+1];
        String[] paths = classpath.split(pathSeparator);
        StringBuilder expandedFiles = new StringBuilder();
        for (String path : paths)
        {
          // strip ""
          path = path.replace("\"", "");
          // Entries without a star are kept verbatim.
          if (!path.contains("*"))
          {
            expandedFiles.append(path);
            expandedFiles.append(pathSeparator);
          }
          else
          {
            // grab directory
            int firstStarIndex = path.indexOf("*");
            String dir = path.substring(0,firstStarIndex);
            File thisDir = new File(dir);
            // A missing or non-directory prefix drops the whole entry without any message.
            if (!thisDir.exists() || !thisDir.isDirectory())
              continue; // skip if not exist or is not dir
            
            String ext = path.substring(firstStarIndex);
            // simple ext filter
            final class ExtFilter implements FilenameFilter 
            {
              String ext_;

              public ExtFilter(String ext) 
              {
                ext_ = ext;
              }

              @Override
              public boolean accept(File dir, String name) 
              {
                if (ext_.endsWith("*"))
                {
                  return true;
                }

                String extOnly = ext_.startsWith("*") ? ext_.substring(ext_.lastIndexOf("*") + 1) : ext_;
                return name.endsWith(extOnly);
              }
            }
            
            String[] files = thisDir.list(new ExtFilter(ext));
            for (String file : files)
            {
              expandedFiles.append(dir + file);
              expandedFiles.append(pathSeparator);
            }
          }
        }

        String expFileList = expandedFiles.toString();
        // Removes the separator appended after the final entry.
        if (expFileList.endsWith(pathSeparator))
        {
          expFileList = expFileList.substring(0, expFileList.length() - 1);
        }

        args[i] = "-classpath";
        args[i+1] = expFileList;
      }
    }
  }
}
