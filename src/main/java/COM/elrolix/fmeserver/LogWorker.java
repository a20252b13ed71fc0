package COM.elrolix.fmeserver;

import java.io.File;
import java.util.Date;

/**
 * Background deleter with a single-slot queue: at most one pending job is held, and a newer offer
 * overwrites an older one.
 */
public class LogWorker implements Runnable{
    private LogWorkerConfig config_ = null;
    
    /**
     * Take the log job from this logging agent in a thread safe way
     */
    public synchronized LogWorkerConfig takeLogJob(){
        LogWorkerConfig config = null;

        // The job is copied and the slot cleared inside one synchronized method, so each offered
        // job is taken at most once.
        if (config_ != null){         
            config = new LogWorkerConfig(config_.getPath(),
                                         config_.getCurrentDateTime(),
                                         config_.getMaxAgeSeconds());
            config_ = null;
        }

        return config;
    }

    /**
     * Accept a log job from a client in a thread safe manner
     */    
    public synchronized void offerLogJob(LogWorkerConfig config){
        config_ = config;
    }

    /**
     * Poll the current logging agent for a valid log job to do.
     * If a job is present, do the job and poll again.
     * If no job is present, wait.
     */
    public void run() {
        // Loops for the life of the thread; there is no exit condition.
        while (true) {            
            LogWorkerConfig config = takeLogJob();
            if (config != null){
                deleteDirectoryFiles(config.getPath(),
                                     config.getCurrentDateTime(),
                                     config.getMaxAgeSeconds());    
            }
            else {
                /* If I cannot get any work, become available and wait */
                synchronized (this) {
                    try {
                        // wait releases the monitor so offerLogJob and abortWait can proceed. An
                        // interrupt is ignored and the loop polls again.
                        if (config_ == null) {
                            wait();
                        }
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Notify any waiting threads to abort their wait
     */
    public synchronized void abortWait() {     
        notify();
    }

    /**
     * Remove all files from the path that are older than maxAgeSeconds
     * @param path   the path to the directory whose files should be removed
     * @param currentDateTime the current date and time
     * @param maxAgeSeconds the maximum age in seconds a file must be to be deleted
     */
    private void deleteDirectoryFiles(File path, Date currentDateTime, long maxAgeSeconds) {

        /* number of milliseconds in 1 second */
        final long MILLISECONDS_PER_SECOND = 1000;

        if ( path.exists() ) {
            String[] files = path.list();

            for( int i = 0; files != null && i < files.length; i++ ) {
                File file = new File( path.getAbsolutePath()
                                            + File.separator
                                            + files[i] );
                // Subdirectories are searched recursively, but directories themselves are never
                // deleted.
                if ( file.isDirectory() ) {
                    deleteDirectoryFiles( file,
                                          currentDateTime,
                                          maxAgeSeconds );
                }
                else {
                    // Example: maxAgeSeconds 3600 deletes files last modified more than 3,600,000
                    // ms before currentDateTime. That time is fixed when the request arrives, so
                    // files written later give a negative difference and are kept.
                    if ( currentDateTime.getTime() - file.lastModified()
                            > maxAgeSeconds * MILLISECONDS_PER_SECOND ) {
                        file.delete();                    
                    }
                }
            }
        }
    }    
}
