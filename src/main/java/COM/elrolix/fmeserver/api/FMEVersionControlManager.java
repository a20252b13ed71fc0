/*
 * Sends version-control commands to the server. Each method asks the channel for a request named
 * by an operation keyword such as VERSIONCONTROL_GET, appends its parameters, and sends it with
 * genericRequest. Where the method has a result, it reads that result from the returned response.
 * The two helpers are set once in the constructor and shared by every call. The resource helper is
 * used only for the message text of the invalid-parameter error.
 */
package COM.elrolix.fmeserver.api;

import java.io.File;
import java.util.List;
import java.util.Map;

public class FMEVersionControlManager implements IFMEVersionControlManager, IFMEServerMessageConstants{

	private IFMEServerChannel channelHelper_ = null;
	private FMEServerResourceHelper resourceHelper_ = null;
	
	public FMEVersionControlManager(FMEServerResourceHelper resourceHelper, IFMEServerChannel channelHelper) 
			throws FMEServerException {
		resourceHelper_ = resourceHelper;
		channelHelper_ = channelHelper;
	}

	@Override
	public IFMEVersionControl getVersionControl() 
			throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("VERSIONCONTROL_GET");
		return channelHelper_.genericRequest(request).getVersionControl();
	}

	@Override
	public void updateVersionControl(IFMEVersionControl versionControl) 
			throws FMEServerException {
		// A null argument is rejected here, before any request is built, so nothing is sent to the
		// server.
		if ( versionControl == null) {
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"versioncontrol"}));
		}
		
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("VERSIONCONTROL_UPDATE");
		request.append("versionControlObject", versionControl);
		
		channelHelper_.genericRequest(request);
	}

	@Override
	public void enableVersionControl(boolean enable) 
			throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("VERSIONCONTROL_ENABLE");
		request.appendBool("versionControlIsEnabled", enable);
		
		channelHelper_.genericRequest(request);
	}

	@Override
	public void resetVersionControl() 
			throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("VERSIONCONTROL_REMOVE");
		channelHelper_.genericRequest(request);
	}

	@Override
	public List<IFMECommit> getCommits(Map<String,String> directives) 
			throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("VERSIONCONTROL_GETCOMMITS");
		// With a null map, the request goes out with no directive parameters.
		if( directives != null) {
			extractDirectives(directives, request);
		}
		return channelHelper_.genericRequest(request).getCommits();
	}

	@Override
	public long getNumCommits(Map<String, String> directives) 
			throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("VERSIONCONTROL_GETNUMCOMMITS");
		if( directives != null) {
			extractDirectives(directives, request);
		}
		// The commit count comes from the response's generic number field rather than from a list
		// of commits.
		return channelHelper_.genericRequest(request).getNumber();
	}

	@Override
	public void pushCommitsToRemote(boolean isForced) 
			throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("VERSIONCONTROL_PUSHCOMMITS");
		// isForced travels as refUpdateForced, the same parameter name that fetchCommitsFromRemote
		// uses for its flag.
		request.appendBool("refUpdateForced", isForced);
		channelHelper_.genericRequest(request);
	}

	@Override
	public void fetchCommitsFromRemote(boolean isForced) 
			throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("VERSIONCONTROL_FETCHCOMMITS");
		request.appendBool("refUpdateForced", isForced);
		channelHelper_.genericRequest(request);
	}

	@Override
	public String getItemFromCommit(String commit, String path) 
			throws FMEServerException {	
		// The path is wrapped as a File and attached with the RECEIVE direction. The method
		// returns the response's string value.
		File file = new File(path);
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("VERSIONCONTROL_GETITEM");
		request.appendString("commitSha", commit);
		request.appendFile(IFMEServerRequestMessage.FileDirection.RECEIVE, file);
		return channelHelper_.genericRequest(request).getString();
	}
	
	/**
	 * Copies only three known directive keys into request parameters under new names; for example,
	 * COMMIT_LIMIT with value "10" is appended as commitLimit "10". Any other key in the map is
	 * ignored. A key that is present but mapped to null is still passed to appendString, because
	 * the check uses containsKey and not the value.
	 */
	private void extractDirectives(Map<String,String> directives, IFMEServerRequestMessage request) {
		if(directives.containsKey("COMMIT_LIMIT")) {
			request.appendString("commitLimit", directives.get("COMMIT_LIMIT"));
		}
		if(directives.containsKey("COMMIT_REPOSITORY")) {
			request.appendString("commitRepository", directives.get("COMMIT_REPOSITORY"));
		}
		if(directives.containsKey("COMMIT_REPOSITORY_ITEM")) {
			request.appendString("commitRepositoryItem", directives.get("COMMIT_REPOSITORY_ITEM"));
		}
	}
}
