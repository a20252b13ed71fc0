/*
 * Stores and reads licence-server request statuses as XML text in the configuration table, with
 * one row per StatusType, and passes proxy-config and remote-engine-reset calls through to the
 * database. setStatus encodes a status under a root element named by the type's keyword and writes
 * the XML, or writes an empty string for null. getStatus reads that row back and decodes it,
 * returning null for a missing row, empty text, or XML that cannot be parsed. Each database call
 * runs inside execute from ManagerBase.
 */
package COM.elrolix.fmeserver.licensing;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.licensing.FMELicenseServerRequestStatus;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseServerRequestStatus;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.StringReader;
import java.sql.ResultSet;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class LicensingStatusHelper
extends ManagerBase
implements IFMEServerInternalConstants, IUtilityConstants {
    private final String kLicenseRefreshStatus;
    private final String kLicenseRequestStatus;
    private final String kLicensePAYGStatus;
    private IFMEEncryptionKeyAccessorDB keyAccessor_;

    LicensingStatusHelper(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle, IFMEEncryptionKeyAccessorDB keyAccessor) {
        super(db, messageLogger, resourceBundle);
        this.kLicenseRefreshStatus = "license_refresh_status";
        this.kLicenseRequestStatus = "license_request_status";
        this.kLicensePAYGStatus = "license_payg_status";
        this.keyAccessor_ = keyAccessor;
    }

    void setStatus(final IFMELicenseServerRequestStatus status, final StatusType type) throws FMEServerException {
        // REFRESH and REQUEST map to their own keys, and any other value, including PAYG and also
        // a null type, falls through to license_payg_status.
        final String statusKeyword = type == StatusType.REFRESH ? "license_refresh_status" :
                (type == StatusType.REQUEST ? "license_request_status" : "license_payg_status");

        String strStatus;
        if (status != null) {
            Document xmlObject = DocumentHelper.createDocument();
            Element root = xmlObject.addElement(statusKeyword);
            status.encodeTo(root);
            strStatus = xmlObject.asXML();
        } else {
            // An empty string clears the stored status, and getStatus reads it back as null rather
            // than as a status object.
            strStatus = "";
        }
        execute(() -> db_.updateConfig(statusKeyword, strStatus));
    }

    public IFMELicenseServerRequestStatus getStatus(StatusType type) throws FMEServerException {
        final String statusKeyword = type == StatusType.REFRESH ? "license_refresh_status" :
                (type == StatusType.REQUEST ? "license_request_status" : "license_payg_status");

        return execute(() -> {
            try (ResultSet rs = db_.getConfig(statusKeyword)) {
                if (rs.next()) {
                    // The stored value is read by position as column 2 of the config row, so this
                    // depends on the column order that getConfig returns.
                    String strStatus = rs.getString(2);
                    if (StringUtils.isEmpty(strStatus)) {
                        return null;
                    } else {
                        try {
                            // Stored status XML never carries a DOCTYPE; reject it to keep external entities out
                            SAXReader reader = new SAXReader();
                            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                            Document doc = reader.read(new StringReader(strStatus));
                            Element root = doc.getRootElement();
                            return FMELicenseServerRequestStatus.getStatusFromNode(root);
                        } catch (DocumentException | SAXException ex) {
                            // XML that cannot be decoded is logged with its raw text and then
                            // treated like no status, so callers never see the parse failure.
                            msgLogger_.warn(kResMigUnableToDecodeFilterString, new Object[]{strStatus});
                            return null;
                        }
                    }
                }
                // No row for the keyword means this status type was never written.
                return null;
            }
        });
    }

    IFMEProxyConfig getProxyConfig() throws FMEServerException {
        return execute(() -> db_.getProxyConfig(keyAccessor_));
    }

    public void resetAllRemoteEngineConfigs()
        throws FMEServerException {

        // The timestamp is taken when the lambda runs inside execute, not when this method is
        // entered.
        execute(() -> db_.resetAllRemoteEngineConfigs(new Date()));
    }

    public enum StatusType {
        REFRESH,
        REQUEST,
        PAYG;
    }
}
