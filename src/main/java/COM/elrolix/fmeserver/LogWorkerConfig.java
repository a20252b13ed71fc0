package COM.elrolix.fmeserver;

import java.io.File;
import java.util.Date;

/**
 * Holds one deletion job. currentDateTime is the request time fixed when the job is created, not
 * the time the worker runs it.
 */
public class LogWorkerConfig {
    private File path_;
    private Date currentDateTime_;
    private long maxAgeSeconds_;

    /**
     * @param path   the path to the directory whose files should be removed
     * @param currentDateTime the current date and time
     * @param maxAgeSeconds the maximum age in seconds a file must be to be deleted
     */
    public LogWorkerConfig(File path, Date currentDateTime, long maxAgeSeconds){
        path_ = path;
        currentDateTime_ = currentDateTime;
        maxAgeSeconds_ = maxAgeSeconds;
    }

    public File getPath(){
        return path_;
    }

    public Date getCurrentDateTime(){
        return currentDateTime_;
    }

    public long getMaxAgeSeconds(){
        return maxAgeSeconds_;
    }
}
