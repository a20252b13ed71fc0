package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

// This class waits for process state change reports from the process monitored
// by ProcessMonitor upon startup completion. A state change will be reported
// so that ProcessMonitor knows when startup of the monitored process has 
// completed.
public class ProcessStateReportListener implements Runnable,
  IUtilityConstants, IFMEServerNodeConstants, IFMEServerInternalConstants 
{
  // The amount of time, in seconds, to wait for a startup report, or, when no
  // report socket is available, before assuming that a startup has occurred normally.
  private int waitForStartupTimeout_;

  /**
   * Written by the monitor thread and read by the listener thread without synchronization.
   */
  private Thread listenerThread_;
  private boolean licensed_ = true;
  private Socket listenerSocket_;
  private ServerSocket listenerServerSocket_;
  private MessageLogger msgLogger_;
  private String commandName_;
  private String startCommand_;
  private ProcessMonitor procMon_;
  private int monitorPort_;

  public ProcessStateReportListener(ProcessMonitor procMon, MessageLogger messageLogger, 
           String commandName, String startCommand, int waitForStartupTimeout,
           int monitorPort)
  {
    procMon_ = procMon;
    msgLogger_ = messageLogger;
    commandName_ = commandName;
    startCommand_ = startCommand;
    waitForStartupTimeout_ = waitForStartupTimeout;
    monitorPort_ = monitorPort;
  }

  public void setListenerThread(Thread listenerThread)
  {
    listenerThread_ = listenerThread;
  }

  public void setLicensed(boolean licensed)
  {
    licensed_ = licensed;
  }

  // open the listening socket and put its port into the start command
  public String configureListening()
  {
    // -1 means that it shouldn't be listening
    if(monitorPort_ == kSNUndefinedMonitorPort) 
    	return startCommand_;
    
    try
    {
      listenerServerSocket_ = new ServerSocket(monitorPort_);
      if(waitForStartupTimeout_ > 0) // 0 means that it should wait indefinitely
    	  listenerServerSocket_.setSoTimeout(waitForStartupTimeout_ * 1000); // millisec
      // Read back from the socket because a configured port of 0 lets the system choose one. With
      // "run -MONITOR_PORT 0" and port 51234 the command becomes "run -MONITOR_PORT 51234".
      int monitorPort = listenerServerSocket_.getLocalPort();
      // Strip the port option if found and replace
      if(startCommand_.contains("-MONITOR_PORT"))
    	  startCommand_ = startCommand_.replaceAll("-MONITOR_PORT\\s+\\d+", "-MONITOR_PORT " + monitorPort);
      else
        startCommand_ = startCommand_ + " " +"-MONITOR_PORT" + " " + monitorPort;
    }
    catch(Exception e)
    {
      // A null socket makes run() fall back to waiting out the timeout.
      listenerServerSocket_ = null;
      msgLogger_.warn(e.getMessage());
    }
    
    return startCommand_;
  }

  // close the sockets when listening on a socket, otherwise interrupt the thread
  public void stopListening(boolean configureListening)
  {
    if (listenerThread_ == null) // nothing to monitor
      return;
    if (listenerServerSocket_ != null) // Something is monitoring
    {
      try
      {
        listenerServerSocket_.close();
        if(listenerSocket_ != null)
          listenerSocket_.close();
        if (configureListening)
        {
          configureListening();
        }
      }
      catch(IOException e)
      { 
        
      }
    }
    else // Otherwise, just interrupt the thread
    {
      // Cuts short the sleep in the timed-wait and unlicensed paths.
      listenerThread_.interrupt();
    }
  }
  
  // worker thread
  @Override
  public void run()
  {
    if (!licensed_)
    {
      procMon_.reportProcessState(FMEProcessState.UNLICENSED);

      procMon_.updateCurrentProcessInfo(FMEProcessState.UNLICENSED, "Process is not licensed.");

      // Reset before sleeping, so a new UNLICENSED flag set during the sleep blocks the STARTED
      // report.
      setLicensed(true);

      // 3 minutes
      int timeout = 3 * 60;

      try 
      {
        Thread.sleep(timeout * 1000);
      }
      catch (InterruptedException iex) 
      {
      }

      msgLogger_.inform(kResNodeProcessAssumeStarted, new Object[] { commandName_ });
      
      // Only report startup if the process was not flagged as unlicensed again meanwhile.
      if (licensed_)
      {
        procMon_.reportProcessState(FMEProcessState.STARTED);

        procMon_.updateCurrentProcessInfo(FMEProcessState.STARTED, "Startup assumed to have completed successfully.");
      }
    }
    else if (listenerServerSocket_ != null)
    {
      waitForProcessStateReport();      
    }
    else
    {
      waitForTimeoutPeriod();
    }
  }

  /**
   * Accepts one connection per open socket and reports STARTED only if that exact text arrives. A
   * timeout or any other error ends it without a report.
   */
  private void waitForProcessStateReport()
  {
    String state = null;
    
    // If no timeout has been specified, wait as long as required for the
    // startup to complete or fail.
    if (waitForStartupTimeout_ > 0)
    {
      msgLogger_.inform(kResNodeWillTimeout, 
                        new Object[] { waitForStartupTimeout_, commandName_ });
    }
    else
    {
      msgLogger_.inform(kResNodeWillWaitIndefinitely, new Object[] { commandName_ });
    }
    
    try
    {
      listenerSocket_ = listenerServerSocket_.accept();

      listenerSocket_.getOutputStream().flush();
      // Content of the form length in bytes, 4 bytes (Integer), content.
      byte[] msgLenBytes = new byte[4];
      new DataInputStream(listenerSocket_.getInputStream()).readFully(msgLenBytes);

      // Translate the size of the message
      ByteBuffer bb = ByteBuffer.wrap(msgLenBytes);
      // ByteBuffer reads big-endian, so a 7-byte report is preceded by 00 00 00 07.
      int msgLen = bb.getInt();

      // Only a STARTED report is acted on, so a longer message cannot be one.
      if (msgLen > FMEProcessState.STARTED.toString().getBytes().length)
      {
        return;
      }
      byte[] msgBytes = new byte[msgLen];
      
      // Now we have the size of the message. Get the message as a string.
      new DataInputStream(listenerSocket_.getInputStream()).readFully(msgBytes);
      state = new String(msgBytes);

      listenerSocket_.close();
    }
    catch (Exception e)
    {
      msgLogger_.warn(e.getMessage());
      return;
    }
    finally
    {
      try
      {
        if(listenerSocket_ != null)
          listenerSocket_.close(); 
        // Closed after a single report; another report needs a socket reopened by
        // stopListening(true).
        listenerServerSocket_.close(); // Safe to call multiple times on the same socket
      }
      catch (IOException iEx)
      {
        
      }
    }

    // Only a STARTED report is acted on.
    if (state.equals(FMEProcessState.STARTED.toString()))
    {
      msgLogger_.inform(kResNodeProcessStarted, 
                        new Object[] { commandName_ });

      procMon_.reportProcessState(FMEProcessState.STARTED);

      procMon_.updateCurrentProcessInfo(FMEProcessState.STARTED, "Startup completed successfully.");
    }
  }
  
  /**
   * Used when no report socket exists. With a timeout of 0 it reports STARTED at once.
   */
  private void waitForTimeoutPeriod()
  {
    msgLogger_.inform(kResNodeWillWaitSpecifically, 
                      new Object[] { waitForStartupTimeout_, commandName_ });

    try
    {
      // Assume the process has started safely if no error has been reported by the
      // time we wake up at the end of the timeout period.
      Thread.sleep(waitForStartupTimeout_ * 1000);
    }
    catch (InterruptedException iEx)
    {

    }

    msgLogger_.inform(kResNodeProcessAssumeStarted, new Object[] { commandName_ });

    procMon_.reportProcessState(FMEProcessState.STARTED);

    procMon_.updateCurrentProcessInfo(FMEProcessState.STARTED, "Startup assumed to have completed successfully.");
  }
}
