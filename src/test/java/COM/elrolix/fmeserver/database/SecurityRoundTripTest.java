/*
 * Covers the security tables through FMEServerDBAccess. A user account with an assigned role is
 * read back as an IFMEUserAccount. A permission is linked to an action and granted to a role on a
 * category. A user token is found, disabled and removed. Each test starts from a fresh user and
 * role added before it and removed after it.
 */
package COM.elrolix.fmeserver.database;

import static COM.elrolix.fmeserver.database.DBTestSupport.tx;
import static COM.elrolix.fmeserver.database.DBTestSupport.txb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrolix.fmeserver.api.management.security.FMETokenType;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccountType;
import COM.elrolix.fmeserver.api.management.security.FMEUserRoleType;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Users, roles and permissions, and tokens, written and read back through FMEServerDBAccess. */
class SecurityRoundTripTest {
	private final String user = DBTestSupport.unique("user");
	private final String role = DBTestSupport.unique("role");
	/**
	 * Random ids keep these rows apart from those of other tests, alongside the unique names.
	 */
	private final UUID userId = UUID.randomUUID();
	private final UUID roleId = UUID.randomUUID();

	@BeforeEach
	void addUserAndRole() throws Exception {
		tx(db -> {
			db.addUserAccount(userId, user, "hash", "uid", 1, "Full Name", "a@b.c", true, false, new Date(), false,
				FMEUserAccountType.System);
			db.addUserRole(roleId, role, FMEUserRoleType.System);
			return null;
		});
	}

	@AfterEach
	void cleanUp() throws Exception {
		tx(db -> {
			// Tokens and role assignments refer to the user, so they are removed first and the
			// role last.
			db.removeUserToken(userId);
			db.deleteAssignedRolesByUserAccountID(userId);
			db.removeUserAccountByName(user);
			return db.removeUserRoleByID(roleId);
		});
	}

	@Test
	void userAccountCarriesItsAssignedRoles() throws Exception {
		assertTrue(txb(db -> db.insertUserAccountAssignedRole(userId, roleId)));
		IFMEUserAccount account = tx(db -> db.getUserAccount(userId)).get();
		assertEquals(user, account.getUserName());
		assertEquals("Full Name", account.getFullName());
		assertEquals("a@b.c", account.getEmail());
		// Assigned roles come back as role names, not ids.
		assertEquals(Collections.singletonList(role), account.getAssignedUserRoles());
		assertEquals(userId, tx(db -> db.getUserAccountID(user)).get());
		assertEquals(roleId, tx(db -> db.getUserRoleIDByName(role)).get());

		// Changes full name and email through the update that takes no password.
		assertTrue(txb(db -> db.updateUserAccountNoPasswordByID(userId, user, "Other", "x@y.z", true, true, true)));
		assertEquals("Other", tx(db -> db.getUserAccount(userId)).get().getFullName());
		assertTrue(txb(db -> db.removeUserAccountByName(user)));
		assertFalse(tx(db -> db.getUserAccountID(user)).isPresent());
	}

	@Test
	void roleGetsPermissionOnCategory() throws Exception {
		String category = DBTestSupport.unique("cat");
		String permission = DBTestSupport.unique("perm");
		String action = DBTestSupport.unique("act");
		try {
			List<String> granted = tx(db -> {
				db.addCategory(category, category);
				// The category id is taken from the last insert id right after its insert; the
				// permission and action ids are looked up by name.
				long categoryId = db.getCategoryLastInsertID();
				db.addPermission(permission, permission, 1);
				long permissionId = firstLong(db.getPermissionIDByName(permission));
				db.addAction(action);
				long actionId = firstLong(db.getActionIDByName(action));
				// The permission is first linked to the action, then granted to the role on the
				// category.
				assertTrue(db.insertPermissionAssignedAction(permissionId, actionId));
				assertTrue(db.getPermissionAssignedActionExist(permissionId, actionId));
				assertTrue(db.insertCategoryAssignedRole(categoryId, roleId, permissionId));
				List<String> names = new ArrayList<>();
				try (ResultSet rs = db.getPermissionNamesByCategoryAndRoleID(categoryId, roleId)) {
					while (rs.next()) {
						names.add(rs.getString(1));
					}
				}
				// The grant is removed inside the same call before the names are returned, so only
				// the category is left for the finally block.
				db.deletePermissionsByCategoryIDAndRoleID(categoryId, roleId);
				return names;
			});
			assertEquals(Collections.singletonList(permission), granted);
		} finally {
			tx(db -> db.removeCategoryByName(category));
		}
	}

	@Test
	void tokenIsStoredFoundDisabledAndRemoved() throws Exception {
		UUID tokenId = UUID.randomUUID();
		Date now = new Date();
		// The token expires 3,600,000 ms (one hour) after now.
		Date later = new Date(now.getTime() + 3_600_000L);
		assertTrue(txb(db -> db.insertUserToken(tokenId, userId, "tokenhash", "client", 3600, later, now, now, false,
			true, "tok", "a token", FMETokenType.USER)));
		assertEquals(tokenId, tx(db -> db.getUserTokenIDByName(user, "tok")).get());
		tx(db -> {
			// Disabled by user and token name rather than by token id.
			db.updateUserTokenIsEnabled(userId, "tok", false);
			return null;
		});
		tx(db -> {
			// Column 10 holds the enabled flag, now false, and column 11 the token name.
			try (ResultSet rs = db.getUserTokens(user, FMETokenType.USER, false, null, 0, -1)) {
				assertTrue(rs.next());
				assertEquals("tok", rs.getString(11));
				assertFalse(rs.getBoolean(10));
				assertFalse(rs.next());
			}
			// With the third argument true only expired tokens are listed, and this one has an
			// hour left.
			try (ResultSet rs = db.getUserTokens(user, null, true, null, 0, -1)) {
				assertFalse(rs.next(), "a token that expires in an hour is not expired");
			}
			return null;
		});
		assertTrue(txb(db -> db.removeUserTokenByID(tokenId)));
		assertFalse(tx(db -> db.getUserTokenIDByName(user, "tok")).isPresent());
	}

	/**
	 * Reads the first column of the first row, failing the test if there is none, and closes the
	 * result set.
	 */
	private static long firstLong(ResultSet rs) throws Exception {
		try (ResultSet r = rs) {
			assertTrue(r.next());
			return r.getLong(1);
		}
	}
}
