/*
 * Client-side session that manages processes and their configurations on a server node by turning
 * each call into a named request message sent through the connection pool it was built with. Each
 * method follows the same steps: check the required arguments, ask channel_ for a request message
 * of a fixed type, append named string or object parameters, send it with genericRequest, and read
 * the typed value from the reply. That value is a config, a list of configs or infos, or a
 * boolean. The only state used here is the inherited channel_, which all calls share. The
 * constructor is package-private, so sessions can only be created from within this package.
 */
package COM.elrolix.fmeserver.api.management.distributed;

import COM.elrolix.fmeserver.api.FMEServerBaseSession;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The default implementation of {@link IFMEServerNodeSession}
 */
public class FMEServerNodeSession extends FMEServerBaseSession<IFMEServerNodeSession> implements IFMEServerNodeSession
{

   /**
    * Creates a new {@link FMEServerNodeSession}
    * 
    * @param channel - the connection pool to bind the new <code>FMEServerNodeSession</code> instance to.
    */
   FMEServerNodeSession(FMEServerNodeSessionConnectionPool channel)
   {
      // Hands the pool to the base class, which exposes it as channel_ for every request below;
      // the close(this) and disconnect() calls here also resolve to inherited members.
      super(channel);
   }



   @Override
   public void close() throws FMEServerException
   {
      // Delegates to the inherited close helper, passing this session as the argument, instead of
      // tearing anything down in this class.
      close(this);
   }

   @Override
   protected void finalize() throws Throwable
   {
      // Disconnect on behalf of the user
      disconnect();
      // Runs only after disconnect() returns, so the base finalizer still does its own cleanup
      // after the session is disconnected.
      super.finalize();
   }

   @Override
   public IFMEProcessConfig getProcessConfigTemplate(FMEProcessType processType) throws FMEServerException
   {
      // Rejects a null type before any message is built; processType.toString() below would
      // otherwise fail with a NullPointerException.
      validateParamNotNull("processType", processType);
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_GETPROCESSCONFIGTEMPLATE");
      // The type is sent as the text of its toString() under the key processType, the same key
      // every by-type request in this class uses.
      requestMsg.appendString("processType", processType.toString());

      // genericRequest sends the message and returns the reply, and the single process config is
      // read from that reply.
      return channel_.genericRequest(requestMsg).getProcessConfig();
   }

   @Override
   public List<IFMEProcessConfig> getProcessConfigTemplates() throws FMEServerException
   {
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_GETPROCESSCONFIGTEMPLATES");
      // Sends no parameters; the request type alone selects the whole template list.
      return channel_.genericRequest(requestMsg).getProcessConfigs();
   }

   @Override
   public boolean processConfigExists(String name) throws FMEServerException
   {
      validateParamNotNull("name", name);
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_PROCESSCONFIGEXISTS");
      // processName is the key shared by every by-name request here (exists, remove, get, start,
      // stop, destroy, restart, info).
      requestMsg.appendString("processName", name);
      // The boolean answer comes straight from the reply without further checks.
      return channel_.genericRequest(requestMsg).getBoolean();
   }

   @Override
   public void addProcessConfig(IFMEProcessConfig processConfig) throws FMEServerException
   {
      validateParamNotNull("processConfig", processConfig);
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_ADDPROCESSCONFIG");
      // The config is appended as an object with append, not as a string, under
      // processConfigObject, the same key that startVolatileProcess uses.
      requestMsg.append("processConfigObject", processConfig);
      // The reply is not read; the caller learns of a failure only through an exception raised by
      // the request.
      channel_.genericRequest(requestMsg);
   }

   @Override
   public boolean removeProcessConfig(String name) throws FMEServerException
   {
      validateParamNotNull("name", name);
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_REMOVEPROCESSCONFIG");
      requestMsg.appendString("processName", name);
      // Returns the reply's boolean, so the caller can tell whether a config with that name was
      // actually removed.
      return channel_.genericRequest(requestMsg).getBoolean();
   }

   @Override
   public void removeProcessConfigsByType(FMEProcessType processType) throws FMEServerException
   {
      validateParamNotNull("processType", processType);
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_REMOVEPROCESSCONFIGBYTYPE");
      requestMsg.appendString("processType", processType.toString());
      channel_.genericRequest(requestMsg).getBoolean();
   } 

   @Override
   public void removeProcessConfigs() throws FMEServerException
   {
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_REMOVEPROCESSCONFIGS");
      channel_.genericRequest(requestMsg).getBoolean();
   } 

   @Override
   public IFMEProcessConfig getProcessConfig(String name) throws FMEServerException
   {
      validateParamNotNull("name", name);
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_GETPROCESSCONFIG");
      requestMsg.appendString("processName", name);

      // Reads the reply with the same getProcessConfig reader as the template request, but the
      // config is chosen by name rather than by type.
      return channel_.genericRequest(requestMsg).getProcessConfig();

   }

   @Override
   public List<IFMEProcessConfig> getProcessConfigsByType(FMEProcessType processType) throws FMEServerException
   {
      validateParamNotNull("processType", processType);
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_GETPROCESSCONFIGSBYTYPE");
      requestMsg.appendString("processType", processType.toString());

      return channel_.genericRequest(requestMsg).getProcessConfigs();
   }

   @Override
   public List<IFMEProcessConfig> getProcessConfigs() throws FMEServerException
   {
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_GETPROCESSCONFIGS");
      return channel_.genericRequest(requestMsg).getProcessConfigs();
   }

   @Override
   public void startProcess(String name) throws FMEServerException
   {
      validateParamNotNull("name", name);
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_STARTPROCESS");
      requestMsg.appendString("processName", name);
      channel_.genericRequest(requestMsg);
   }

   @Override 
   public void startVolatileProcess(IFMEProcessConfig config) throws FMEServerException
   {
      validateParamNotNull("config", config);
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_STARTVOLATILEPROCESS");
      // Unlike startProcess, which sends only a name, this sends the whole config object, so it
      // does not refer to a stored config by name.
      requestMsg.append("processConfigObject", config);
      channel_.genericRequest(requestMsg);
   }

   @Override
   public void stopVolatileProcess(String name) throws FMEServerException
   {
      IFMEServerRequestMessage request = channel_.createRequestMessage("NODE_STOPVOLATILEPROCESS");
      request.appendString("processName", name);
      channel_.genericRequest(request);
   }

   @Override
   public void startProcessesByType(FMEProcessType processType) throws FMEServerException
   {
      validateParamNotNull("processType", processType);
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_STARTPROCESSESBYTYPE");
      requestMsg.appendString("processType", processType.toString());
      channel_.genericRequest(requestMsg);
   }

   @Override
   public void startProcesses() throws FMEServerException
   {
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_STARTPROCESSES");
      channel_.genericRequest(requestMsg);
   }

   @Override
   public void stopProcess(String name) throws FMEServerException
   {
      validateParamNotNull("name", name);
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_STOPPROCESS");
      requestMsg.appendString("processName", name);
      channel_.genericRequest(requestMsg);
   }

   @Override
   public void stopProcess(String name, String pid) throws FMEServerException
   {
      validateParamNotNull("name", name);
      // Uses the same NODE_STOPPROCESS message type as the one-argument overload; the only
      // difference is the optional processPID parameter.
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_STOPPROCESS");
      requestMsg.appendString("processName", name);

      // StringUtils.isNotEmpty is false for both null and "", so either value omits processPID and
      // the request matches stopProcess(name). For example, pid "" sends only processName, while
      // pid "4711" also adds processPID=4711.
      if (StringUtils.isNotEmpty(pid)) {
         requestMsg.appendString("processPID", pid);
      }
      channel_.genericRequest(requestMsg);
   }

   @Override
   public void destroyProcess(String name, String pid) throws FMEServerException
   {
      validateParamNotNull("name", name);
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_DESTROYPROCESS");
      requestMsg.appendString("processName", name);

      // Follows the same optional-PID rule as stopProcess(name, pid): a null or empty pid sends
      // only the process name.
      if (StringUtils.isNotEmpty(pid)) {
         requestMsg.appendString("processPID", pid);
      }
      channel_.genericRequest(requestMsg);
   }

   @Override
   public void restartProcess(String name, String pid) throws FMEServerException
   {
      validateParamNotNull("name", name);
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_RESTARTPROCESS");
      requestMsg.appendString("processName", name);

      // A null or empty pid leaves processPID out, exactly as in the stop and destroy requests.
      if (StringUtils.isNotEmpty(pid)) {
         requestMsg.appendString("processPID", pid);
      }
      channel_.genericRequest(requestMsg);
   }

   @Override
   public void stopProcessesByType(FMEProcessType processType) throws FMEServerException
   {
      validateParamNotNull("processType", processType);

      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_STOPPROCESSESBYTYPE");
      requestMsg.appendString("processType", processType.toString());
      channel_.genericRequest(requestMsg);
   }

   @Override
   public void stopProcesses() throws FMEServerException
   {
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_STOPPROCESSES");
      channel_.genericRequest(requestMsg);
   }

   @Override
   public IFMEProcessInfo getProcessInfo(String name) throws FMEServerException
   {
      validateParamNotNull("name", name);
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_GETPROCESSINFO");
      requestMsg.appendString("processName", name);

      return channel_.genericRequest(requestMsg).getProcessInfo();
   }

   @Override
   public List<IFMEProcessInfo> getProcessInfosByType(FMEProcessType processType) throws FMEServerException
   {
      validateParamNotNull("processType", processType);
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_GETPROCESSINFOSBYTYPE");
      requestMsg.appendString("processType", processType.toString());

      // Uses the getProcessInfos reader shared with the unfiltered getProcessInfos(); only the
      // request type and the processType parameter differ.
      return channel_.genericRequest(requestMsg).getProcessInfos();
   }

   @Override
   public List<IFMEProcessInfo> getProcessInfos() throws FMEServerException
   {
      IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_GETPROCESSINFOS");
      return channel_.genericRequest(requestMsg).getProcessInfos();
   }
}
