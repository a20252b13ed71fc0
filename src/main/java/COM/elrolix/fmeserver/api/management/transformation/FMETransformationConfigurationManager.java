/*
 * Reads the engine manager nodes by sending one TM_GET_ENGINEMGR_NODES request through the channel
 * given at construction and taking the node list from the reply. The channel is the only state, so
 * a null channel makes the call throw NullPointerException.
 */
package COM.elrolix.fmeserver.api.management.transformation;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.util.List;

/**
 * Sends the transformation configuration requests through the session's channel.
 */
public class FMETransformationConfigurationManager implements IFMETransformationConfigurationManager
{
	/**
	 * Set once by the constructor, and every request goes through it.
	 */
	private IFMEServerChannel channelHelper_ = null;

	public FMETransformationConfigurationManager(IFMEServerChannel channelHelper)
	{
		this.channelHelper_ = channelHelper;
	}

	@Override
	public List<IFMEEngineManagerNodeInfo> getEngineManagerNodes() throws FMEServerException
	{
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("TM_GET_ENGINEMGR_NODES");
		return channelHelper_.genericRequest(request).getEngineManagerNodeInfos();
	}
}
