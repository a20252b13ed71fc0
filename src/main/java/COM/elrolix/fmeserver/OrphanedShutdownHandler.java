package COM.elrolix.fmeserver;

import COM.elrolix.utility.MessageLogger;

import java.io.IOException;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

class OrphanedShutdownHandler
{
    private final MessageLogger logger_;
    private Thread              thread_ = null;

    OrphanedShutdownHandler(MessageLogger logger)
    {
        logger_ = logger;
    }

    void start(final Runnable runnable)
    {
        // The thread exits only at end of input, on an IOException or on interrupt. In every case
        // the runnable then runs on this thread.
        thread_= new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // read() blocks until data arrives and returns -1 at end of stream. Each byte
                    // read is followed by a one-second pause.
                    while( System.in.read()!= -1 )
                    {//Read will return negative value upon reaching stream end. When process (or parent) is killed this can mean a broken pipe.
                        Thread.sleep(1000);
                    }

                }catch (IOException | InterruptedException e) {
                    // Swallow exception as program is shutting down anyway.
                }
                // connection to the parent process was lost
                logger_.warn(IFMEServerInternalConstants.kResProcessMonitorConnectionLost, new Object[0]);

                runnable.run();
            }
        });
        thread_.start();
    }
}
