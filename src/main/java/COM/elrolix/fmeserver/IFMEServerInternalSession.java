package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.Map;

/**
 * Internal interface to an FMEServer session.
 */
public interface IFMEServerInternalSession extends AutoCloseable
{
	/*
	 * Refreshes the server runtime.
	 */
	public void refreshRuntime() throws FMEServerException;
	
	/*
	 * Pauses the server runtime.
	 */
	public void pauseRuntime() throws FMEServerException;
	
	/*
	 * Resumes the server runtime.
	 */
	public void resumeRuntime() throws FMEServerException;

	/*
	 * Makes the server reload its proxy configuration.
	 */
	public void refreshProxy() throws FMEServerException;
	
	/**
	 * Narrows AutoCloseable.close to throw only FMEServerException, so try-with-resources callers
	 * handle just that checked exception.
	 */
	@Override
	/*
	 * Close connection.
	 */
	public void close() throws FMEServerException;
	
	/*
	 * Configure the session with a property map.
	 */
	public void configure(Map<String, String> map) throws FMEServerException;	    
}
