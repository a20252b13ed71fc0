/*
 * Interface for a job result that is loaded from the raw result string the server returns, then
 * read through named getters for fields such as status, times and success flags, and through typed
 * getters that look up a property by key. Most getters declare FMEServerException; load,
 * getFMEServerResponse and the two whole-property views do not.
 */
package COM.elrolix.fmeserver.api;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * The result of a job, read from the result string the server returns.
 */
public interface IFMETransformationResult
{
	/**
	 * Takes the server's raw result string and declares no checked exception, unlike most getters
	 * below.
	 */
	public void load(String rawString);
	public long getID() throws FMEServerException;
	public String getDescription() throws FMEServerException;
	public IFMEServerAPIConstants.FMEServerJobStatus getJobStatus() throws FMEServerException;
	public int getPriority() throws FMEServerException;
	public String getFMEEngineResponse() throws FMEServerException;
	public String getFMEServerResponse();
	public String getRequest() throws FMEServerException;
	public String getRequestKeyword() throws FMEServerException;
	public String getRequesterHost() throws FMEServerException;
	public int getRequesterResultPort() throws FMEServerException;
	public boolean getResultSuccess() throws FMEServerException;
	public String getServiceMsg() throws FMEServerException;
	public boolean getServiceSuccess() throws FMEServerException;
	public String getStatusMessage() throws FMEServerException;
	public int getStatusNumber() throws FMEServerException;
	public Date getTimeFinished() throws FMEServerException;
	public Date getTimeRequested() throws FMEServerException;
	public Date getTimeStarted() throws FMEServerException;
	public boolean getTransformationSuccess() throws FMEServerException;
	/**
	 * These two whole-property views declare no checked exception, so callers need not handle
	 * FMEServerException here.
	 */
	public Set<String> getAllPropertyNames();
	public Map<String, String> getAllProperties();
	/**
	 * Each typed getter takes a property key and may throw FMEServerException.
	 */
	public boolean getBooleanProperty(String key) throws FMEServerException;
	public double getDoubleProperty(String key) throws FMEServerException;
	public int getIntProperty(String key) throws FMEServerException;
	public long getLongProperty(String key) throws FMEServerException;
	public String getStringProperty(String key) throws FMEServerException;
	public Date getDateProperty(String key) throws FMEServerException;
}
