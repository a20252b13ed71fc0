package COM.elrolix.fmeserver.security.module;

import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationModule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class FMETestAuthorizationModule implements IFMEAuthorizationModule {

	/**
	 * Each log line is appended to this file inside the SECURITY_HOME directory.
	 */
	private static String kTestAuthorizationLogFile = "fmeTestAuthorizationModule.log"; //$NON-NLS-1$
	/**
	 * Platform line separator, so the log reads naturally in local editors.
	 */
	private static String newline_ = System.getProperty("line.separator"); //$NON-NLS-1$
	private String securityHome_ = null;

	/**
	 * @return an ID that uniquely identifies this Module.
	 */
	@Override
	public String getID() {
		return FMETestAuthorizationModule.class.getName();
	}

	/**
	 * Initialize the module, using parameters specified from the configuration
	 * file.
	 * 
	 * @param directives
	 *            Map of property names and values.
	 */
	@Override
	public void init(Map<String, Object> directives)
			throws FMEServerAuthorizationException {
		
		{
			// The directive must hold a String or nothing; a missing key leaves securityHome_
			// null, and then no log is ever written.
			securityHome_ = (String) directives.get("SECURITY_HOME");
			String lineType = "FMETestAuthorizationModule.init";
			String line = "SECURITY_HOME=" + securityHome_;
			writeLineToFile(lineType, line);
		}
	}

	/**
	 * @param identity
	 *            the user making the request
	 * @param resource
	 *            list of resource names. List is formed in pairs, with the
	 *            first item being the resource name and the second item being
	 *            the resource instance.
	 * @param action
	 *            list of strings which are an action or scope of an action on
	 *            the resources. The first value of in pair is the scope, the
	 *            second value is the action.
	 * @return true if permitted.
	 */
	@Override
	public boolean isPermitted(IFMEIdentity identity, List<String> resource,
			List<String> action) throws FMEServerAuthorizationException {

		// Every request is granted; this method only records what it was asked.
		boolean isPermitted = true; // hardcoded values for testing
		String lineType = "FMETestAuthorizationModule.isPermitted";

		StringBuilder sbIdentity = new StringBuilder();
		if (identity != null) {
			sbIdentity.append("ID=");
			sbIdentity.append(identity.getID());
			sbIdentity.append(" isAuthenticated=");
			sbIdentity.append(identity.getIsAuthenticated());

			StringBuilder sbRoles = new StringBuilder();
			String roles[] = identity.getRoles().toArray(new String[0]);
			for (int i = 0; i < roles.length; ++i) {
				sbRoles.append(roles[i]);
				sbRoles.append(" ");
			}
			sbIdentity.append(" roles=");
			sbIdentity.append(sbRoles.toString());
			sbIdentity.append(" ");
		} else {
			sbIdentity.append("null");
			sbIdentity.append(" ");
		}

		StringBuilder sbResource = new StringBuilder();
		// Reads the list as name/value pairs; an odd trailing entry is skipped, so a size of 5
		// logs pairs 0-1 and 2-3 and drops item 4.
		for (int i = 0; i + 1 < resource.size(); i += 2) {
			String resourceName = resource.get(i);
			String resourceValue = resource.get(i + 1);
			sbResource.append(resourceName);
			sbResource.append("=");
			sbResource.append(resourceValue);
			sbResource.append(" ");
			if (resourceName.equals("repository")
					&& resourceValue.equals("Hello")) {
			}
		}

		StringBuilder sbAction = new StringBuilder();
		// Same pairing as the resource list: scope then action, with any unpaired last item
		// ignored.
		for (int i = 0; i + 1 < action.size(); i += 2) {
			sbAction.append(action.get(i));
			sbAction.append("=");
			sbAction.append(action.get(i + 1));
			sbAction.append(" ");
		}

		String line = new StringBuilder().append("IDENTITY{ ")
				.append(sbIdentity.toString()).append("} RESOURCE{ ")
				.append(sbResource.toString()).append("} ACTION{ ")
				.append(sbAction.toString()).append("}").toString();

		writeLineToFile(lineType, line);

		return isPermitted;
	}

	private void writeLineToFile(String lineType, String line) {
		// Without a security home there is nowhere to log, so the line is dropped silently.
		if (securityHome_ != null)
		{
			FileWriter fw = null;

			try {
				// Opened in append mode and closed after each line, so earlier entries are kept
				// and no handle stays open between calls.
				fw = new FileWriter(new File(securityHome_,
						kTestAuthorizationLogFile), true);
				fw.write(lineType + ": ");
				fw.write(line);
				fw.write(newline_);
				fw.flush();
			} catch (IOException e) {
				// Logging failures are printed and swallowed, so they never affect the
				// authorization result.
				e.printStackTrace();
			} finally {
				if (fw != null) {
					try {
						fw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					fw = null;
				}
			}
		}
	}
}
