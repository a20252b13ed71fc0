package COM.elrolix.fmewebservices;

import java.util.ArrayList;
import java.util.List;

/**
 * A database type that named connections are made for. Installed types come with the server;
 * the others were imported.
 */
public class FMEDatabaseService implements IFMEDatabaseService
{
	private final boolean installed_;
	private String name_;
	private List<IFMEConnectionParameter> parameters_ = new ArrayList<>();

	public FMEDatabaseService(boolean installed)
	{
		installed_ = installed;
	}

	public boolean isInstalled()
	{
		return installed_;
	}

	@Override
	public String getName()
	{
		return name_;
	}

	@Override
	public void setName(String name)
	{
		name_ = name;
	}

	@Override
	public List<IFMEConnectionParameter> getConnectionParameters()
	{
		return parameters_;
	}

	void setConnectionParameters(List<IFMEConnectionParameter> parameters)
	{
		parameters_ = parameters;
	}
}
