/*
 * Turns each node management call into one request message: a command string plus named
 * parameters, sent through the inherited channel_, whose genericRequest reply is read as one
 * config, a list of configs, one process info, a list of infos or a boolean, or is not read at
 * all. The calls cover three areas: storing and looking up configurations, controlling processes
 * by name, by type or all at once, and querying process status. Every argument that the code
 * checks goes through validateParamNotNull before any message exists. The stop, destroy and
 * restart calls that take a pid share one private helper, which adds the pid only when it has
 * text.
 */
package COM.elrolix.fmeserver.api.management.distributed;

import COM.elrolix.fmeserver.api.FMEServerBaseSession;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A connection session to a Server Node instance.
 * This session can be cached at the connection pool.
 */
public class FMEServerNodeSession extends FMEServerBaseSession implements IFMEServerNodeSession,
    IFMEServerMessageConstants
{
    /**
     * Every request follows one pattern: check the arguments, build a message named by a command
     * string, append parameters, then send it through genericRequest. Command names and parameter
     * keys must match what the node expects.
     */
    public IFMEProcessConfig getProcessConfigTemplate( FMEProcessType processType )
        throws FMEServerException
    {
        // The null check runs before any message is built, so a null argument sends nothing.
        validateParamNotNull( "processType", processType );

        // A fresh message is created on every call, so no request object is shared between calls
        // on this session.
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_GETPROCESSCONFIGTEMPLATE" );
        // The process type travels as its toString form.
        requestMsg.appendString( "processType", processType.toString() );
        // The reply is read as a single config. The plural template call below uses the same reply
        // type but reads it with getProcessConfigs.
        return channel_.genericRequest( requestMsg ).getProcessConfig();
    }

    /**
     * There is no argument, so nothing is validated, and the message carries only its command
     * name.
     */
    public List<IFMEProcessConfig> getProcessConfigTemplates()
        throws FMEServerException
    {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_GETPROCESSCONFIGTEMPLATES" );
        return channel_.genericRequest( requestMsg ).getProcessConfigs();
    }

    public boolean processConfigExists( String name )
        throws FMEServerException
    {
        validateParamNotNull( "name", name );

        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_PROCESSCONFIGEXISTS" );
        // The wire key is "processName", although the Java parameter is called name.
        requestMsg.appendString( "processName", name );
        // The result is whatever boolean the node's reply holds for this name at the time of the
        // request.
        return channel_.genericRequest( requestMsg ).getBoolean();
    }

    public void addProcessConfig( IFMEProcessConfig processConfig )
        throws FMEServerException
    {
        validateParamNotNull( "processConfig", processConfig );

        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_ADDPROCESSCONFIG" );
        // The config object goes in with append rather than appendString. That is the form used
        // here for whole config objects, as opposed to names and types, which are sent as strings.
        requestMsg.append( "processConfigObject", processConfig );
        // The reply is not read. Failures surface only as FMEServerException.
        channel_.genericRequest( requestMsg );
    }

    public boolean removeProcessConfig( String name )
        throws FMEServerException
    {
        validateParamNotNull( "name", name );

        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_REMOVEPROCESSCONFIG" );
        requestMsg.appendString( "processName", name );
        // Unlike removeProcessConfigsByType and removeProcessConfigs, this call returns the
        // boolean reply to the caller.
        return channel_.genericRequest( requestMsg ).getBoolean();
    }

    public void removeProcessConfigsByType( FMEProcessType processType )
        throws FMEServerException
    {
        validateParamNotNull( "processType", processType );

        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_REMOVEPROCESSCONFIGBYTYPE" );
        requestMsg.appendString( "processType", processType.toString() );
        // The boolean reply is read and then discarded, so callers cannot tell whether anything
        // was removed.
        channel_.genericRequest( requestMsg ).getBoolean();
    }

    public void removeProcessConfigs()
        throws FMEServerException
    {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_REMOVEPROCESSCONFIGS" );
        // As with removal by type, the boolean reply is dropped.
        channel_.genericRequest( requestMsg ).getBoolean();
    }

    public IFMEProcessConfig getProcessConfig( String name )
        throws FMEServerException
    {
        validateParamNotNull( "name", name );

        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_GETPROCESSCONFIG" );
        requestMsg.appendString( "processName", name );
        // The request has the same shape as processConfigExists, but the reply is read as a config
        // object instead of a boolean.
        return channel_.genericRequest( requestMsg ).getProcessConfig();
    }

    public List<IFMEProcessConfig> getProcessConfigsByType( FMEProcessType processType )
        throws FMEServerException
    {
        validateParamNotNull( "processType", processType );

        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_GETPROCESSCONFIGSBYTYPE" );
        requestMsg.appendString( "processType", processType.toString() );
        return channel_.genericRequest( requestMsg ).getProcessConfigs();
    }

    public List<IFMEProcessConfig> getProcessConfigs()
        throws FMEServerException
    {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_GETPROCESSCONFIGS" );
        return channel_.genericRequest( requestMsg ).getProcessConfigs();
    }

    public void startProcess( String name )
        throws FMEServerException
    {
        validateParamNotNull( "name", name );

        // Only processName is sent. This overload never includes a pid, in contrast to the stop,
        // destroy and restart overloads that take one.
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_STARTPROCESS" );
        requestMsg.appendString( "processName", name );
        channel_.genericRequest( requestMsg );
    }

    /**
     * The whole configuration is sent with the request, instead of a name that refers to a stored
     * configuration.
     */
    public void startVolatileProcess( IFMEProcessConfig config )
        throws FMEServerException
    {
        validateParamNotNull( "config", config );

        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_STARTVOLATILEPROCESS" );
        // Sent under the same key as in addProcessConfig.
        requestMsg.append( "processConfigObject", config );
        channel_.genericRequest( requestMsg );
    }

    public void startProcessesByType( FMEProcessType processType )
        throws FMEServerException
    {
        validateParamNotNull( "processType", processType );

        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_STARTPROCESSESBYTYPE" );
        requestMsg.appendString( "processType", processType.toString() );
        // The reply is not read. Whether any process of that type started shows up only through
        // the absence of an FMEServerException.
        channel_.genericRequest( requestMsg );
    }

    public void startProcesses()
        throws FMEServerException
    {
        // No filter parameter is appended, in contrast to startProcessesByType, so the message is
        // just the command name.
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_STARTPROCESSES" );
        channel_.genericRequest( requestMsg );
    }

    public void stopProcess( String name )
        throws FMEServerException
    {
        validateParamNotNull( "name", name );

        // The message is built inline here, so processPID is never sent. The result matches
        // calling stopProcess(name, pid) with a null or empty pid.
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_STOPPROCESS" );
        requestMsg.appendString( "processName", name );
        channel_.genericRequest( requestMsg );
    }

    public void stopVolatileProcess( String name )
        throws FMEServerException
    {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_STOPVOLATILEPROCESS" );
        // The volatile process is addressed by processName, not by the config object that
        // startVolatileProcess sent.
        requestMsg.appendString( "processName", name );
        channel_.genericRequest( requestMsg );
    }

    /**
     * stopProcess, destroyProcess and restartProcess send the pid only when it is non-empty; the
     * pid picks out one instance of the named process.
     */
    public void stopProcess( String name, String pid )
        throws FMEServerException
    {
        sendProcessRequest( "NODE_STOPPROCESS", name, pid );
    }

    public void destroyProcess( String name, String pid )
        throws FMEServerException
    {
        sendProcessRequest( "NODE_DESTROYPROCESS", name, pid );
    }

    public void restartProcess( String name, String pid )
        throws FMEServerException
    {
        sendProcessRequest( "NODE_RESTARTPROCESS", name, pid );
    }

    /**
     * This is the shared body of the three pid-aware calls. The command argument picks the
     * operation, while the message shape (processName, then an optional processPID) stays the same
     * for all of them.
     */
    private void sendProcessRequest( String command, String name, String pid )
        throws FMEServerException
    {
        validateParamNotNull( "name", name );

        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( command );
        requestMsg.appendString( "processName", name );
        // isNotEmpty is false for both null and "". For example, restartProcess("a", null) sends
        // only processName "a", while restartProcess("a", "42") also adds processPID "42". A pid
        // of " " has length one and is sent unchanged.
        if ( StringUtils.isNotEmpty( pid ) )
        {
            requestMsg.appendString( "processPID", pid );
        }
        channel_.genericRequest( requestMsg );
    }

    public void stopProcessesByType( FMEProcessType processType )
        throws FMEServerException
    {
        validateParamNotNull( "processType", processType );

        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_STOPPROCESSESBYTYPE" );
        // The type is sent in its toString form, the same key and format used by the other ByType
        // requests.
        requestMsg.appendString( "processType", processType.toString() );
        channel_.genericRequest( requestMsg );
    }

    public void stopProcesses()
        throws FMEServerException
    {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_STOPPROCESSES" );
        // Like startProcesses, this sends no parameters and ignores the reply.
        channel_.genericRequest( requestMsg );
    }

    /**
     * The returned info reflects the process state at the time of the call.
     */
    public IFMEProcessInfo getProcessInfo( String name )
        throws FMEServerException
    {
        validateParamNotNull( "name", name );

        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_GETPROCESSINFO" );
        requestMsg.appendString( "processName", name );
        // Each call sends a new request, so two calls for the same name can return different
        // states.
        return channel_.genericRequest( requestMsg ).getProcessInfo();
    }

    public List<IFMEProcessInfo> getProcessInfosByType( FMEProcessType processType )
        throws FMEServerException
    {
        validateParamNotNull( "processType", processType );

        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_GETPROCESSINFOSBYTYPE" );
        requestMsg.appendString( "processType", processType.toString() );
        // The reply is read as a list through getProcessInfos, in parallel with
        // getProcessConfigsByType for configurations.
        return channel_.genericRequest( requestMsg ).getProcessInfos();
    }

    public List<IFMEProcessInfo> getProcessInfos()
        throws FMEServerException
    {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage( "NODE_GETPROCESSINFOS" );
        // Without a type filter, the request holds only the command name. The list returned is
        // whatever the node's reply contains.
        return channel_.genericRequest( requestMsg ).getProcessInfos();
    }
}
