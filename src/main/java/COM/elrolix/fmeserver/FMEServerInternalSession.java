/*
 * Sends runtime control commands to an FME Server service over the session's channel. Each method
 * builds a request message named by a fixed command string and sends it with genericRequest, which
 * can throw FMEServerException. The session must have been initialised first, as
 * FMEServerInternalSessionManager does by calling init before handing one out.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerBaseSession;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.util.Map;

/*
 * Session for internal runtime requests; obtained through
 * FMEServerInternalSessionManager.
 */

public class FMEServerInternalSession extends FMEServerBaseSession 
  implements IFMEServerInternalSession, IFMEServerInternalMessageConstants
{

  @Override
  public void refreshRuntime() throws FMEServerException
  {   
    IFMEServerRequestMessage request = 
      channel_.createRequestMessage("SYS_RUNTIME_REFRESH");
    channel_.genericRequest(request);
  }

  @Override
  public void pauseRuntime() throws FMEServerException
  {   
    IFMEServerRequestMessage request = 
      channel_.createRequestMessage("SYS_RUNTIME_PAUSE");
    channel_.genericRequest(request);
  }

  @Override
  public void resumeRuntime() throws FMEServerException
  {   
    IFMEServerRequestMessage request = 
      channel_.createRequestMessage("SYS_RUNTIME_RESUME");
    channel_.genericRequest(request);
  }

  @Override
  public void refreshProxy() throws FMEServerException
  {
    IFMEServerRequestMessage request =
      channel_.createRequestMessage("SYS_RUNTIME_REFRESH_PROXY");
    channel_.genericRequest(request);
  }

  @Override
  public void configure(
    Map<String,String> configuration) throws FMEServerException
  {   
    IFMEServerRequestMessage request = 
      channel_.createRequestMessage("SYS_RUNTIME_CONFIGURE");
    // The whole configuration map travels as one string map under the key configuration, alongside
    // the command name.
    request.appendStringMap("configuration", configuration);
    channel_.genericRequest(request);
  }
}
