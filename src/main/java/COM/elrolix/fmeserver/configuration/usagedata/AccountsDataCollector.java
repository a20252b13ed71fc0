package COM.elrolix.fmeserver.configuration.usagedata;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import org.json.JSONObject;

/**
 * AccountsDataCollector retrieves data about user accounts that exist
 * in the FME Server security model.
 */
public class AccountsDataCollector extends ManagerBase {
    private static final String kCount = "count";
    private final COM.elrolix.fmeserver.SecurityManager securityManager_;

    /**
     * Constructor
     * @param db
     * @param msgLogger
     * @param resourceBundle
     * @param securityManager
     */
    public AccountsDataCollector(FMEServerDBConnectionPool db,
                                 MessageLogger msgLogger,
                                 IFMEResourceBundle resourceBundle,
                                 COM.elrolix.fmeserver.SecurityManager securityManager) {
        super(db, msgLogger, resourceBundle);
        this.securityManager_ = securityManager;
    }

    /**
     * Returns the number of accounts configured in the Server.
     * @return accounts count
     * @throws FMEServerException
     */
    private int getNumAccounts() throws FMEServerException {
        // The long account count is narrowed to int, so a value above Integer.MAX_VALUE would wrap
        // to a negative number in the report.
        return (int) this.securityManager_.getNumUserAccounts("");
    }

    /**
     * Returns accounts data.
     * @return JSONObject with accounts data.
     * @throws FMEServerException
     */
    public JSONObject getData() throws FMEServerException {
        JSONObject accountsData = new JSONObject();
        // The accounts section carries only a total under the "count" key and holds no per-account
        // details.
        accountsData.put(kCount, this.getNumAccounts());
        return accountsData;
    }
}
