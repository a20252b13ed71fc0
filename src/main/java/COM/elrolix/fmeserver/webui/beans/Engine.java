/*
 * Adapts an IFMEEngine to bean-style getters so page code can read an engine's instance name,
 * host, build number, transaction port, result counts and current job ID. It keeps only the engine
 * reference and stores no values, so every getter asks the wrapped engine at call time.
 */
package COM.elrolix.fmeserver.webui.beans;

import COM.elrolix.fmeserver.api.IFMEEngine;

public class Engine 
	{
	private final IFMEEngine original_;
	
	public Engine(IFMEEngine engine_in)
		{
		original_ = engine_in;
		}
	public String getName()
		{
		return original_.getFMEInstanceName();
		}

	public String getHost()
		{
		return original_.getFMEHostName();
		}

	public int getBuild()
		{
		return original_.getFMEBuildNumber();
		}

	public int getTransactionPort()
		{
		return original_.getTransactionPort();
		}

	public int getResultSuccessCount()
		{
		return original_.getResultSuccessCount();
		}

	public int getResultFailureCount()
		{
		return original_.getResultFailureCount();
		}

	public int getMaxTransactionResultSuccess()
		{
		return original_.getMaxTransactionResultSuccess();
		}

	public int getMaxTransactionResultFailure()
		{
		return original_.getMaxTransactionResultFailure();
		}

	public long getCurrentJobID()
		{
		return original_.getCurrentJobID();
		}
	}
