package COM.elrolix.fmeserver.database;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuiteLink;
import COM.elrolix.fmeserver.encryption.FMEStatUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

/**
 * Every method fetches a statement by name, binds its values by position, and runs it. Each index
 * must match a placeholder in that named statement. Update and delete methods return their result
 * from the affected row count, and query methods hand the ResultSet back to the caller.
 */
public class FMEServerDBAccess implements IFMEServerDBConstants
{
	public ResultSet getNumApps(String user) throws SQLException
	{
		PreparedStatement s = getClearStatement("getNumApps");
		s.setString(1, user);
		return s.executeQuery();
	}

	public ResultSet getAppIDByName(String name) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppIDByName");
		s.setString(1, name);
		return s.executeQuery();
	}
	
	public ResultSet getAppNameByID(long appID) throws SQLException
	{
		PreparedStatement s = getClearStatement("getAppNameByID");
		s.setLong(1, appID);
		return s.executeQuery();
	}

	public ResultSet getAppIDByNameCaseInsensitive(String name) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppIDByNameCaseInsensitive");
		s.setString(1, name);
		return s.executeQuery();
	}

	public ResultSet getAppByNameCaseInsensitive(String name) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppByNameCaseInsensitive");
		s.setString(1, name);
		return s.executeQuery();
	}

	public boolean insertApp(String name, String description, String repositoryName, 
					String workspaceName, String serviceName, UUID userTokenId, 
					String token, Date lastSaveDate, UUID lastSaveUser, 
					boolean requireAuth, boolean runImmed) throws SQLException 
	{
		PreparedStatement s = getClearStatement("insertApp");
		s.setString(1, name);
		s.setString(2, description);
		s.setString(3, repositoryName);
		s.setString(4, workspaceName);
		s.setString(5, serviceName);
		// The token is bound at index 9, after the save date and save user, not in argument order.
		// The indices must follow the "insertApp" placeholders.
		setUuid(s, 6, userTokenId);
		setTimestamp(s, 7, lastSaveDate);
		setUuid(s, 8, lastSaveUser);
		s.setString(9, token);
		s.setBoolean(10, requireAuth);
		s.setBoolean(11, runImmed);

		return intToBoolean(s.executeUpdate());
	}

	/**
	 * This overload binds no token or userTokenId. The overload that writes them uses the separate
	 * "updateAppWithToken" statement.
	 */
	public boolean updateApp(long appID, String description, String repositoryName, 
					String workspaceName, String serviceName, Date lastSave, 
					UUID lastSaveUser, boolean requireAuth, boolean runImmed) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateApp");
	
		s.setString(1, description);
		s.setString(2, repositoryName);
		s.setString(3, workspaceName);
		s.setString(4, serviceName);
		setTimestamp(s, 5, lastSave);
		setUuid(s, 6, lastSaveUser);
		s.setBoolean(7, requireAuth);
		s.setBoolean(8, runImmed);
		// The app id is bound last because it follows every value being written in "updateApp".
		s.setLong(9, appID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean updateApp(long appID, String description, String repositoryName, 
					String workspaceName, String serviceName, UUID userTokenId, 
					String token, Date lastSaveDate, UUID lastSaveUser, 
					boolean requireAuth, boolean runImmed) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppWithToken");

		s.setString(1, description);
		s.setString(2, repositoryName);
		s.setString(3, workspaceName);
		s.setString(4, serviceName);
		// Here userTokenId sits at index 5 and the token at index 10, just before the app id at
		// 11. The order differs from the argument list and from "insertApp".
		setUuid(s, 5, userTokenId);
		setTimestamp(s, 6, lastSaveDate);
		setUuid(s, 7, lastSaveUser);
		s.setBoolean(8, requireAuth);
		s.setBoolean(9, runImmed);
		s.setString(10, token);
		s.setLong(11, appID);

		return intToBoolean(s.executeUpdate());
	}

	/**
	 * Only the token is changed, and the row is selected by app id at index 2.
	 */
	public boolean updateAppToken(long appID, String token) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppToken");
	
		s.setString(1, token);
		s.setLong(2, appID);
		
		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppByName(String name) 	throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppByName");
		s.setString(1, name);
		return s.executeQuery();
	}

	public boolean deleteAppByName(String appName) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppByName");
		s.setString(1, appName);
		return intToBoolean(s.executeUpdate());
	}

	public boolean insertAppParam(long appID, String name, String value, 
					boolean showInApp, boolean useDefaultValue) throws SQLException 
	{
		PreparedStatement s = getClearStatement("insertAppParam");
		
		// A parameter row is keyed by app id at index 1, and its name and value follow.
		s.setLong(1, appID);
		s.setString(2, name);
		s.setString(3, value);
		s.setBoolean(4, showInApp);
		s.setBoolean(5, useDefaultValue);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppParams(long appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppParams");
		s.setLong(1, appID);
		return s.executeQuery();
	}

	public boolean deleteAppParams(long appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppParams");
		s.setLong(1, appID);
		return intToBoolean(s.executeUpdate());
	}

	public boolean insertAppStyling(long appID, String backgroundColor, 
					String browserTitle, String footerText) throws SQLException 
	{
		PreparedStatement s = getClearStatement("insertAppStyling");

		s.setLong(1, appID);
		s.setString(2, backgroundColor);
		s.setString(3, browserTitle);
		s.setString(4, footerText);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppStyling(long appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppStyling");
		s.setLong(1, appID);
		return s.executeQuery();
	}

	public boolean updateAppStyling(long appID, String backgroundColor, 
					String browserTitle, String footerText) 	throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppStyling");

		// The styling values come first and the app id last, the reverse of insertAppStyling where
		// the app id is index 1.
		s.setString(1, backgroundColor);
		s.setString(2, browserTitle);
		s.setString(3, footerText);
		s.setLong(4, appID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppIcon(long appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppIcon");
        s.setLong(1, appID);
        return s.executeQuery();
    }

	public boolean updateAppIcon(long appID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppIcon");

		// The image bytes are bound first and the app id second. Every image update in this class
		// follows that order.
		s.setBytes(1, image);
		s.setLong(2, appID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppIcon(long appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppIcon");
        s.setLong(1, appID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppHeadingImage(long appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppHeadingImage");
        s.setLong(1, appID);
		return s.executeQuery();
	}

	public boolean updateAppHeadingImage(long appID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppHeadingImage");

		s.setBytes(1, image);
		s.setLong(2, appID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppHeadingImage(long appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppHeadingImage");
        s.setLong(1, appID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppBannerImage(long appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppBannerImage");
        s.setLong(1, appID);
        return s.executeQuery();
	}

	public boolean updateAppBannerImage(long appID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppBannerImage");

		s.setBytes(1, image);
		s.setLong(2, appID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppBannerImage(long appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppBannerImage");
        s.setLong(1, appID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppFooterImage(long appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppFooterImage");
        s.setLong(1, appID);
        return s.executeQuery();
    }

	public boolean updateAppFooterImage(long appID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppFooterImage");

		s.setBytes(1, image);
		s.setLong(2, appID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppFooterImage(long appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppFooterImage");
        s.setLong(1, appID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppFooterBannerImage(long appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppFooterBannerImage");
        s.setLong(1, appID);
        return s.executeQuery();
	}

	public boolean updateAppFooterBannerImage(long appID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppFooterBannerImage");

		s.setBytes(1, image);
		s.setLong(2, appID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppFooterBannerImage(long appID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppFooterBannerImage");
        s.setLong(1, appID);

		return intToBoolean(s.executeUpdate());
	}


	// App Suite queries
	public ResultSet getAppSuitesAll(String user) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuitesAll");
		s.setString(1, user);
		return s.executeQuery();
	}

	public ResultSet getAppSuites(String userName, long startIdx, long numResults) throws SQLException 
	{
		// A request for zero rows returns an empty result without building or running the limited
		// query.
		if (numResults == 0) return emptyResults();

		// The start index and row count are passed with the user name to build the paged variant
		// of the suite listing.
		PreparedStatement s = getLimitPreparedStatement("getAppSuitesAllWithLimit", startIdx, numResults, userName);

		return s.executeQuery();
	}
	
	public ResultSet getNumAppSuites(String user) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getNumAppSuites");
		s.setString(1, user);
		return s.executeQuery();
	}

	public ResultSet getAppSuiteIDByName(String name) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteIDByName");
		s.setString(1, name);
		return s.executeQuery();
	}

	public ResultSet getAppSuiteIDByNameCaseInsensitive(String name) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteIDByNameCaseInsensitive");
		s.setString(1, name);
		return s.executeQuery();
	}

	public ResultSet getAppSuiteByNameCaseInsensitive(String name) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteByNameCaseInsensitive");
		s.setString(1, name);
		return s.executeQuery();
	}

	public boolean insertAppSuite(String name, String description, String footerText, 
					String backgroundColor, String browserTitle, boolean requireAuth, 
					Date lastSaveDate, UUID lastSaveUser) throws SQLException 
	{
		PreparedStatement s = getClearStatement("insertAppSuite");

		s.setString(1, name);
		s.setString(2, description);
		s.setString(3, footerText);
		s.setString(4, backgroundColor);
		s.setString(5, browserTitle);
		s.setBoolean(6, requireAuth);
		setTimestamp(s, 7, lastSaveDate);
		// The save user is bound at index 8 and the save date at index 7, which is the reverse of
		// their order in the app statements.
		setUuid(s, 8, lastSaveUser);

		return intToBoolean(s.executeUpdate());
	}

	public boolean updateAppSuite(long appSuiteID, String description, String footerText, 
					String backgroundColor, String browserTitle, boolean requireAuth, 
					Date lastSaveDate, UUID lastSaveUser) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppSuite");

		s.setString(1, description);
		s.setString(2, footerText);
		s.setString(3, backgroundColor);
		s.setString(4, browserTitle);
		s.setBoolean(5, requireAuth);
		setTimestamp(s, 6, lastSaveDate);
		setUuid(s, 7, lastSaveUser);
		// The suite id is bound last, after all the values being written in "updateAppSuite".
		s.setLong(8, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}
	

	public ResultSet getAppSuiteByName(String name) 	throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteByName");
		s.setString(1, name);
		return s.executeQuery();
	}

	public boolean deleteAppSuiteByName(String appSuiteName) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppSuiteByName");
		s.setString(1, appSuiteName);
		return intToBoolean(s.executeUpdate());
	}

		// App Suite Links queries
	public boolean insertAppSuiteLink(UUID suiteLinkID, long appSuiteID, 
					String tooltip, String label, String link, 
					IFMEServerAppSuiteLink.LinkType type, int pos) throws SQLException 
	{
		PreparedStatement s = getClearStatement("insertAppSuiteLink");

		setUuid(s, 1, suiteLinkID);
		s.setLong(2, appSuiteID);
		s.setString(3, tooltip);
		s.setString(4, label);
		s.setString(5, link);
		 // The link type is stored by its enum ordinal. Reordering or inserting constants in
		 // LinkType would change what already stored rows mean.
		 s.setInt(6, type.ordinal());
		
		s.setInt(7, pos);

		return intToBoolean(s.executeUpdate());
	}

	public boolean updateAppSuiteLink(
		UUID suiteLinkID,
		long appSuiteID, 
		String tooltip,
		String label,
		String link, 
		IFMEServerAppSuiteLink.LinkType type, 
		int pos
	) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppSuiteLink");

		s.setString(1, tooltip);
		s.setString(2, label);
		s.setString(3, link);
		 // This has the same ordinal mapping as the insert, so both must use the same LinkType
		 // order.
		 s.setInt(4, type.ordinal());
		
		s.setInt(5, pos);
		// The suite id and link id are bound last, after the values being written. This matches
		// the placeholder order of "updateAppSuiteLink".
		s.setLong(6, appSuiteID);
		setUuid(s, 7, suiteLinkID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppSuiteLinks(long appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteLinks");
		s.setLong(1, appSuiteID);
		return s.executeQuery();
	}

	public boolean deleteAppSuiteLink(long appSuiteID, UUID appSuiteLinkID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppSuiteLink");
		// Both the suite id and the link id are bound, so a link is only deleted when it belongs
		// to the given suite.
		s.setLong(1, appSuiteID);
		setUuid(s, 2, appSuiteLinkID);
		return intToBoolean(s.executeUpdate());
	}


	// App Suite Images/Icons queries 
	public ResultSet getAppSuiteIcon(long appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteIcon");
        s.setLong(1, appSuiteID);
        return s.executeQuery();
	}

	public boolean updateAppSuiteIcon(long appSuiteID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppSuiteIcon");

		s.setBytes(1, image);
		s.setLong(2, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppSuiteIcon(long appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppSuiteIcon");
        s.setLong(1, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppSuiteHeadingImage(long appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteHeadingImage");
        s.setLong(1, appSuiteID);
		return s.executeQuery();
	}

	public boolean updateAppSuiteHeadingImage(long appSuiteID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppSuiteHeadingImage");

		s.setBytes(1, image);
		s.setLong(2, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppSuiteHeadingImage(long appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppSuiteHeadingImage");
        s.setLong(1, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppSuiteBannerImage(long appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteBannerImage");
        s.setLong(1, appSuiteID);
        return s.executeQuery();
	}

	public boolean updateAppSuiteBannerImage(long appSuiteID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppSuiteBannerImage");

		s.setBytes(1, image);
		s.setLong(2, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppSuiteBannerImage(long appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppSuiteBannerImage");
        s.setLong(1, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppSuiteFooterImage(long appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteFooterImage");
        s.setLong(1, appSuiteID);
        return s.executeQuery();
	}

	public boolean updateAppSuiteFooterImage(long appSuiteID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppSuiteFooterImage");

		s.setBytes(1, image);
		s.setLong(2, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppSuiteFooterImage(long appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppSuiteFooterImage");
        s.setLong(1, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getAppSuiteFooterBannerImage(long appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteFooterBannerImage");
        s.setLong(1, appSuiteID);
        return s.executeQuery();
	}

	public boolean updateAppSuiteFooterBannerImage(long appSuiteID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppSuiteFooterBannerImage");

		s.setBytes(1, image);
		s.setLong(2, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppSuiteFooterBannerImage(long appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppSuiteFooterBannerImage");
        s.setLong(1, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	/**
	 * The link id comes first and the suite id second here. The update below binds the image first
	 * and shifts these two to indices 2 and 3.
	 */
	public ResultSet getAppSuiteLinkImage(UUID linkID, long appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("getAppSuiteLinkImage");
        setUuid(s, 1, linkID);
        s.setLong(2, appSuiteID);
        return s.executeQuery();
	}

	public boolean updateAppSuiteLinkImage(UUID linkID, long appSuiteID, byte[] image) throws SQLException 
	{
		PreparedStatement s = getClearStatement("updateAppSuiteLinkImage");

		s.setBytes(1, image);
		setUuid(s, 2, linkID);
		s.setLong(3, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public boolean deleteAppSuiteLinkImage(UUID linkID, long appSuiteID) throws SQLException 
	{
		PreparedStatement s = getClearStatement("deleteAppSuiteLinkImage");
		setUuid(s, 1, linkID);
        s.setLong(2, appSuiteID);

		return intToBoolean(s.executeUpdate());
	}

	public ResultSet getJobStatByType(JobStatType statType) throws SQLException
	{
		PreparedStatement s = getClearStatement("getJobStatByType");
		// The stat type is bound by its getStatType number, not its ordinal, so the stored key
		// does not depend on enum order.
		s.setInt(1, statType.getStatType());
		return s.executeQuery();
	}

	/**
	 * The stat type is bound at the last index, after the uuid. This differs from the argument
	 * order, and the indices must match the placeholders of "updateJobStatByType".
	 */
	public boolean updateJobStatByType(Date statDate, String jobStat, JobStatType statType, String uuid) throws SQLException
	{
		PreparedStatement s = getClearStatement("updateJobStatByType");
		setTimestamp(s , 1, statDate);
		s.setString(2, jobStat);
		s.setString(3, uuid);
		s.setInt(4, statType.getStatType());
		return intToBoolean(s.executeUpdate());
	}

	/**
	 * A fresh uuid is made for each new stat. The same uuid is given to encodeStat and also stored
	 * in its own column, so the row and its encoded value stay paired. Changing one without the
	 * other would break that pairing.
	 */
	public void addJobStat(JobStatType statType, String initialJobStat) throws SQLException
	{
		String uuid = generateUUID();
		try {
			addJobStat(statType, new Date(), FMEStatUtils.encodeStat(initialJobStat, uuid), uuid);
		} catch (FMEServerException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * The type is bound first and the uuid last. The indices must follow the placeholders of the
	 * "addJobStat" statement, not the order of this method's arguments.
	 */
	private boolean addJobStat(JobStatType statType, Date statDate, String jobStat, String uuid) throws SQLException
	{
		PreparedStatement s = getClearStatement("addJobStat");
		s.setInt(1, statType.getStatType());
		setTimestamp(s , 2, statDate);
		s.setString(3, jobStat);
		s.setString(4, uuid);
		return intToBoolean(s.executeUpdate());
	}

	/**
	 * Boolean.parseBoolean gives false for null and for any text other than "true" in any letter
	 * case. A missing config value therefore reads as disabled.
	 */
	public boolean isPAYGLicenseEnabled() throws SQLException {
		return Boolean.parseBoolean(getConfigValue("license_payg_is_enabled"));
	}

	public boolean allowNegativeCredit() throws SQLException, FMEServerException {
		return getBooleanJobStat(JobStatType.ALLOWNEGATIVECREDIT);
	}

	public boolean isOnlineMode() throws SQLException, FMEServerException {
		return getBooleanJobStat(JobStatType.ONLINEMODE);
	}

	public String getExpiryDate() throws SQLException {
		// This stat is read as a plain string. Unlike the other getters here, it declares no
		// FMEServerException.
		return getStringJobStat(JobStatType.EXPIRYDATE);
	}

	public int getMaxNumberDynamicEngines() throws SQLException, FMEServerException{
		return getIntJobStat(JobStatType.MAXNUMENGINES);
	}

	public long getTimePrecision() throws SQLException, FMEServerException {
		return getLongJobStat(JobStatType.TIMEPRECISION);
	}

	/**
	 * Credits remaining are the available credits minus the credits used, and which "used" figure
	 * counts depends on the mode. Online mode subtracts DELTA_CREDITSUSED and offline mode
	 * subtracts TOTAL_CREDITSUSED. For example, 1000 available and 250 used gives 750. Nothing
	 * here clamps the result, so usage above the available amount yields a negative number, such
	 * as 1000 - 1200 = -200.
	 */
	public long getCreditsRemaining() throws SQLException, FMEServerException {

		// we'll need either the delta_creditsused or total_creditsused value, so depending on online/offline mode.
		// anyway, creditsremaining= totalcredits - creditsused;
		long totalCreditsAvailable = getLongJobStat(JobStatType.AVAILABLE_CREDITS);

		long deltaCreditsUsed;

		// The mode is read before the used figure, so the branch picks exactly one of the two
		// stats. The other stat is never read for this call.
		if (isOnlineMode()) {
			deltaCreditsUsed = getLongJobStat(JobStatType.DELTA_CREDITSUSED);
		} else {
			deltaCreditsUsed = getLongJobStat(JobStatType.TOTAL_CREDITSUSED);
		}

		return totalCreditsAvailable - deltaCreditsUsed;
	}

}
