package COM.elrolix.fmewebservices;

/**
 * Parts of an export file of named connections that have no type of their own: the JSON
 * parameter definitions of web services and database types.
 */
public class FMEImportExportData
{
	private FMEImportExportData()
	{
	}

	public static class WebServiceJsonParameter
	{
		public final String service;
		public final String jsonParameter;

		public WebServiceJsonParameter(String service, String jsonParameter)
		{
			this.service = service;
			this.jsonParameter = jsonParameter;
		}
	}

	public static class DatabaseTypeJsonParameter
	{
		public final String type;
		public final String jsonParameter;

		public DatabaseTypeJsonParameter(String type, String jsonParameter)
		{
			this.type = type;
			this.jsonParameter = jsonParameter;
		}
	}
}
