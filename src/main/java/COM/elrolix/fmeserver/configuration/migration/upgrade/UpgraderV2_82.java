/*
 * Moves a package from 2.81 to 2.82 by adding dynamic parameter defaults to both server apps and
 * server AR apps. Each app of either kind goes through setDynamicParameterAttributes, which writes
 * fixed values onto the app and onto each of its params.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.List;

public class UpgraderV2_82 extends BaseUpgrader
{
	@Override
	public String getBaseVersion()
	{
		return "2.81";
	}

	@Override
	public String getUpgradedVersion()
	{
		return "2.82";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
	{
		// Both app kinds get identical defaults, so one loop over the two selectors covers them. A
		// selector that matches nothing just adds no work.
		List<String> appSelectors = List.of("/categories/server_app/server_apps/*", "/categories/server_ar_app/server_ar_apps/*");

		for (String selector : appSelectors)
		{
			for (IFMEConfigurationItem app : pkg.selectItems(selector))
			{
				// Set dynamic parameters attributes on the app.
				setDynamicParameterAttributes(app);
			}
		}
	}

	/**
	 * Sets the default values on the given item for the dynamic parameter settings
	 *
	 * @param item migration item to set the data on
	 */
	private void setDynamicParameterAttributes(IFMEConfigurationItem item)
	{
		// All three flags start as false and the data source is URL with an empty origin, which
		// overwrites whatever values the app already had.
		item.setBooleanAttribute("dynamicParametersEnabled", false);
		item.setBooleanAttribute("loadQueryParameters", false);
		item.setBooleanAttribute("loadParameterDefaults", false);
		item.setStringAttribute("dataSource", "URL");
		item.setStringAttribute("dataSourceOrigin", "");

		// Each parameter gets the same off, URL and empty-origin values. An app without params
		// skips this loop.
		for (IFMEConfigurationItem param : item.getItems("params"))
		{
			param.setBooleanAttribute("dynamicParameterEnabled", false);
			param.setStringAttribute("dynamicParameterDataSource", "URL");
			param.setStringAttribute("dynamicParameterDataSourceOrigin", "");
		}
	}
}
