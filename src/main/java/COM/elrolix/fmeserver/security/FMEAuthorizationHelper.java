package COM.elrolix.fmeserver.security;

import COM.elrolix.fmeserver.FMEServerRequestCredential;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class FMEAuthorizationHelper 
{
	
	public static void addSecurityPermissions(FMEServerDBAccess db, String category, UUID resourceID, String sharedName, UUID ownerID) throws FMEServerException, SQLException
	{		
		addSecurityPermissions(db, category, resourceID.toString(), sharedName, resourceID.toString(), ownerID);
	}
	
	/**
	 * Helper function for adding security resource and permissions for a 
	 * resource. The passed in connection instance is reused for all
	 * database operations.
	 * 
	 * @param db
	 * @param categoryName
	 * @param resourceName
	 * @param ownerID
	 * @throws SQLException 
	 * @throws FMEServerException 
	 */
	public static void addSecurityPermissions(FMEServerDBAccess db, String categoryName,
			String resourceName, UUID ownerID) throws FMEServerException, SQLException
	{
		//the resource name is used as display name and client ID
		addSecurityPermissions(db, categoryName, resourceName, resourceName, resourceName, ownerID, Collections.emptyList());
	}
	
	
	public static void addSecurityPermissions(FMEServerDBAccess db, String categoryName,
			String resourceName, String resourceDisplayName, String resourceClientID, UUID ownerID) throws FMEServerException, SQLException
	{
		addSecurityPermissions(db, categoryName, resourceName, resourceDisplayName, resourceClientID, ownerID, Collections.emptyList());
	}
	
	/**
	 * 
	 * @param db
	 * @param categoryName
	 * @param resourceName
	 * @param resourceDisplayName
	 * @param resourceClientID
	 * @param ownerID
	 * @param defaultAssignedRoles
	 * @throws FMEServerException
	 * @throws SQLException 
	 */
	public static void addSecurityPermissions(FMEServerDBAccess db, String categoryName,
			String resourceName, String resourceDisplayName, String resourceClientID, UUID ownerID, List<String> defaultAssignedRoles) throws FMEServerException, SQLException
	{
		//nothing to add for resources owned by the internal super user
		if (ownerID.equals(IFMEInternalSecurityConstants.kFMEInternalSuperUserAccountID)) return;

		//if a security resource with the same name already exists, there is nothing to add
		if (securityResourceExistsHelper(db, categoryName, resourceName)) return;
				
		//get categoryID
		long categoryID = -1;
		
		try (ResultSet rsCategory = db.getCategoryIDByName(categoryName)){
			if (rsCategory.next())
			{
				categoryID = rsCategory.getLong(1);
			}
			else
			{
				throw new FMEServerException(categoryName + " does not exist.");
			}
			
			//Insert new resource for category and client
			db.addApplicationResource(resourceName, resourceDisplayName, resourceClientID, categoryID, ownerID);
		}
		
		//get the ID of the application resource just inserted
		long appResourceID = db.getAppResourceLastInsertID();
		
		
		//get resource permissions
		
		List<Long> permissionIDs = new ArrayList<>();
		
		try (ResultSet rsPermissions = db.getResourcePermissionsByCategoryName(categoryName)){
			while (rsPermissions.next())
			{
				long permissionID = rsPermissions.getLong(1);
				permissionIDs.add(permissionID);
			}
		}
		
		//default assigned roles
		Set<String> assignedRoles = new HashSet<>(defaultAssignedRoles);
		
		//always add superuser role
		assignedRoles.add("fmesuperuser");
		
		// check for owner role and add if they exist
		Optional<String> ownerRole = db.getUserRoleNameByID(ownerID);
		
		if (ownerRole.isPresent()) {
			assignedRoles.add(ownerRole.get());
		}
		
		for (String userRoleName : assignedRoles) {
			Optional<UUID> userRoleID = db.getUserRoleIDByName(userRoleName);
			
			if (!userRoleID.isPresent()) continue;
			
			for (Long permissionID: permissionIDs)
			{
				db.insertAppResourceAssignedRole(appResourceID, userRoleID.get(), permissionID);			
			}
		}
	}
	
	private static boolean securityResourceExistsHelper(FMEServerDBAccess db, String categoryName, String resourceName) throws SQLException
	{
		try(ResultSet rs = db.getApplicationResourceIDByName(categoryName, resourceName)){
			return rs.next();
		}
	}
	
	public static void updateDisplayName(FMEServerDBAccess db, String categoryName, UUID resourceID, String newResourceName)
			throws FMEServerException, SQLException
	{
		updateResourceName(db, categoryName, resourceID.toString(), resourceID.toString(), newResourceName, resourceID.toString());
	}
	
	/**
	 * Helper function for updating or changing resource name for a 
	 * resource. The passed in connection instance is reused for all
	 * database operations.
	 * 
	 * @param db
	 * @param categoryName
	 * @param origResourceName
	 * @param resourceName
	 * @param resourceDisplayName
	 * @param resourceClientID
	 * @throws FMEServerException
	 * @throws SQLException 
	 */
	public static void updateResourceName(FMEServerDBAccess db, String categoryName,
			String origResourceName, String resourceName, String resourceDisplayName, String resourceClientID) throws FMEServerException, SQLException
	{        
		try (ResultSet rsAppRes = db.getApplicationResourceByName(categoryName, origResourceName)){
			if (rsAppRes.next())
			{
				long appResourceID = rsAppRes.getLong(1);
				UUID ownerID = db.getUuid(rsAppRes, 6);
				long categoryID = -1;
				
				try (ResultSet rsCategory = db.getCategoryIDByName(categoryName)){
					if (rsCategory.next())
					{
						categoryID = rsCategory.getLong(1);
					}
					else
					{
						throw new FMEServerException("Security category " + categoryName + " does not exist.");
					}	

					db.updateApplicationResourceByID(appResourceID, resourceName, resourceDisplayName, resourceClientID, categoryID, ownerID);
				}
			}
			else
			{
				throw new FMEServerException("Security resource for category " + categoryName + " and resource " + origResourceName + " does not exist.");
			}
		}		
	}
	
	public static void removeSecurityPermissions(FMEServerDBAccess db, String categoryName, String resourceName) throws SQLException
	{        
		db.removeApplicationResourceByName(categoryName, resourceName);
	}
	
	public static boolean isPermitted(
			IFMEAuthorizationProvider authorizationProvider,
			String resourceType, 
			String resourceID,
			FMEServerRequestCredential credential) throws FMEServerAuthorizationException 
	{
		List<String> resource = new ArrayList<>(credential.getResource());
		
		resource.add(resourceType);
		resource.add(resourceID);
		
		return authorizationProvider.isPermitted(credential.getIdentity(), resource, credential.getAction());
	}
	
	public static List<String> getRolesPermitted(FMEServerDBAccess db, String resourceCategoryName, String resourceName, String permissionName) throws SQLException
	{       
		List<String> roles = new ArrayList<>();
		
		try (ResultSet rs = db.getAssignedUserRolesByResourcePermissionName(permissionName, resourceCategoryName, resourceName)){
			while (rs.next()) {
				roles.add(rs.getString(1));
			}
		}
		
		return roles;
	}
}
