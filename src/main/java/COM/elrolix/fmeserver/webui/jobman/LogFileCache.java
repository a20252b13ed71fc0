/*
 * Keeps a per-session cache of job log files copied from the server into temporary folders, so
 * that repeated views of one job reuse the local copy. acquire finds or creates the cache as a
 * session attribute. acquireLogFileBean fetches a job's log into a fresh folder under a temp
 * directory shared by all sessions, and remembers it by job ID. The container's binding and
 * activation callbacks handle cleanup: unbinding or passivating the session deletes the downloaded
 * files, while binding or activation re-creates the temp directory and, on activation, restores
 * the session reference.
 */
package COM.elrolix.fmeserver.webui.jobman;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEJob;
import COM.elrolix.web.conn.ConnectionException;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.util.MetaChars;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;

public class LogFileCache implements Serializable, HttpSessionBindingListener, HttpSessionActivationListener
{
    public static final String kEnvKeyTempDir = "java.io.tmpdir";


    public static final String kDirTempLogDir = "FMETransformationLogFiles";

    public static final String kFmtLogFileName = "FMEJob-$ID.log";
    public static final String kRefreshLogParameter = "refreshLog";

    /**
     * Shared by every cache in the JVM, so beans made after setCharacterSet read their files with
     * the new charset.
     */
    private static Charset charset_ = MetaChars.UTF8;

    /**
     * Keyed by job ID. Hashtable is synchronized, so concurrent requests from one session can
     * share it.
     */
    private final Map<Long,LogFileBean> beans_ = new Hashtable<>();
    private File fTmpDir_;

    /**
     * Transient so it is not serialized with the session; sessionDidActivate puts it back.
     */
    private transient HttpSession session_;

    public LogFileCache(HttpSession sess)
    {
        session_ = sess;
        // The temp directory is made here as well as in valueBound, so it exists before the cache
        // is ever stored in a session.
        fTmpDir_ = generateTemporaryDirectory();
    }

    public static void setCharacterSet(Charset charset)
    {
        charset_ = charset;
    }

    public static Charset getCharacterSet()
    {
        return charset_;
    }

    private static File generateTemporaryDirectory()
    {
        // The directory sits under java.io.tmpdir and is shared by all sessions; only the random
        // per-download folders belong to one cache.
        final File fTmpDir = new File(System.getProperty(kEnvKeyTempDir), kDirTempLogDir);
        if (!fTmpDir.exists())
            fTmpDir.mkdirs();

        return fTmpDir;
    }

    public static LogFileCache acquire(HttpServletRequest request)
    {
        final HttpSession sess = request.getSession();
        LogFileCache cache = (LogFileCache)sess.getAttribute(LogFileCache.class.getName());

        // A refreshLog=true parameter forces a new cache. Replacing the attribute makes the
        // container call valueUnbound on the old cache, which deletes its files.
        if (Boolean.parseBoolean(request.getParameter(kRefreshLogParameter)))
            cache = null;

        if (cache == null)
        {
            cache = new LogFileCache(sess);
            sess.setAttribute(LogFileCache.class.getName(), cache);
        }

        return cache;
    }

    public LogFileBean acquireLogFileBean(HttpServletRequest request, long nJobID)
        throws FMEServerException, ConnectionException, FileNotFoundException
    {
        if (beans_.containsKey(nJobID))
        {
            final LogFileBean lfbean = beans_.get(nJobID);
            // A cached bean is reused only while its file still exists, so files removed by unload
            // or from outside are fetched again.
            if (lfbean.getFile().exists())
                return lfbean;
        }

        final IFMEJob job =
            ConnectionManager.getServer(request, session_.getServletContext()).getTransformationManager().getJob(nJobID);

        // An unknown job ID gives FileNotFoundException with the ID as its message, the same
        // signal as a failed download.
        if (job == null)
            throw new FileNotFoundException(Long.toString(nJobID));

        // For job 42 the file is <tmpdir>/FMETransformationLogFiles/<unique folder>/FMEJob-42.log.
        final File fLogDir = new File(getTempDir(), UUID.randomUUID().toString());
        // Each download gets its own random folder, so fetching job 42 again never writes over a
        // file that an older bean still points to.
        fLogDir.mkdirs();
        final File fLogFile = new File(fLogDir,
            kFmtLogFileName.replaceAll("\\$ID", Long.toString(job.getID())));

        // getLogFile is given the target path and returns a flag. Only on true is the file wrapped
        // and cached; otherwise FileNotFoundException carries the job ID.
        if (ConnectionManager.getServer(request, session_.getServletContext()).
            getTransformationManager().getLogFile(job.getID(), fLogFile.toString()))
        {
            final LogFileBean bean = new LogFileBean(fLogFile, charset_);

            beans_.put(nJobID, bean);

            return bean;
        } else
            throw new FileNotFoundException(Long.toString(nJobID));
    }

    private File getTempDir()
    {
        // Re-creating the directory here lets downloads go on even if it is removed while the
        // session lives.
        if (!fTmpDir_.exists())
            fTmpDir_.mkdirs();

        return fTmpDir_;
    }


    private void unload()
    {
        // Each log is deleted before its folder because the folder delete only works once the
        // folder is empty. Beans stay in the map, but acquireLogFileBean sees that their files are
        // missing and fetches them again.
        for (final LogFileBean bean: beans_.values())
        {
            bean.getFile().delete();
            bean.getFile().getParentFile().delete();
        }
    }

    public void valueBound(HttpSessionBindingEvent evt)
    {
        fTmpDir_ = generateTemporaryDirectory();
    }

    public void valueUnbound(HttpSessionBindingEvent evt)
    {
        unload();
    }

    public void sessionWillPassivate(HttpSessionEvent httpSessionEvent)
    {
        unload();
    }

    public void sessionDidActivate(HttpSessionEvent httpSessionEvent)
    {
        fTmpDir_ = generateTemporaryDirectory();
        session_ = httpSessionEvent.getSession();
    }
}
