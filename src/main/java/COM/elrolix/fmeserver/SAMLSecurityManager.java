/*
 * Reads and writes SAML configuration rows. Each public method except exportSAMLConfigFile wraps
 * its db_ calls in the inherited execute helper, and every row that is read becomes an
 * IFMESAMLConfig through getSAMLConfigHelper, which uses fixed column positions. updateSAMLConfig
 * writes the main row and then the key, certificate and metadata blobs one by one inside a single
 * execute call. samlConfigured rebuilds the stored config and reports whether any setting differs
 * from its default. exportSAMLConfigFile only writes bytes to a file.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.FMESAMLAttributeMap;
import COM.elrolix.fmeserver.api.management.security.FMESAMLCertificates;
import COM.elrolix.fmeserver.api.management.security.FMESAMLConfig;
import COM.elrolix.fmeserver.api.management.security.FMESAMLIdentityProvider;
import COM.elrolix.fmeserver.api.management.security.IFMESAMLAttributeMap;
import COM.elrolix.fmeserver.api.management.security.IFMESAMLCertificates;
import COM.elrolix.fmeserver.api.management.security.IFMESAMLConfig;
import COM.elrolix.fmeserver.api.management.security.IFMESAMLIdentityProvider;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.poi.util.StringUtil;

public class SAMLSecurityManager extends SecurityManager
{
    /**
     * @param db the database connection pool to use to get the FMEServer's persistent data.
     * @param messageLogger the FMEServer's message logger.
     * @param resourceBundle the FMEServer's resource bundle to use for loading strings.
     */
    public SAMLSecurityManager(FMEServerDBConnectionPool db, MessageLogger messageLogger, IFMEResourceBundle resourceBundle)
    {
        super(db, messageLogger, resourceBundle);
    }

    public List<IFMESAMLConfig> getAllSAMLConfigs() throws FMEServerException
    {
        // The ResultSet is closed by try-with-resources before execute returns; an empty table
        // gives an empty list.
        return (List<IFMESAMLConfig>) execute((Transaction) () -> {
            List<IFMESAMLConfig> samlConfigs = new ArrayList<>();
            try (ResultSet rs = db_.getAllSAMLConfigs()) {
                while (rs.next()) {
                    samlConfigs.add(getSAMLConfigHelper(rs));
                }
                return samlConfigs;
            }
        });
    }

    /**
     * @param bytes the bytes to write; nothing is written if they are null or empty
     * @param targetFile the target file to write to
     * @return true if the bytes were written
     * @throws FMEServerException
     */
    public boolean exportSAMLConfigFile(byte[] bytes, File targetFile) throws FMEServerException
    {
        if (bytes != null && bytes.length != 0) {
            try {
                    // Commons IO creates missing parent directories and overwrites any existing
                    // file; an IOException is wrapped in FMEServerException.
                    FileUtils.writeByteArrayToFile(targetFile, bytes);
                    return true;
            } catch (IOException e) {
                throw new FMEServerException(e);
            }
        }
        return false;
    }

    public boolean samlConfigExists(final UUID configId) throws FMEServerException
    {
        // True when at least one row has this id; the row contents are not read.
        return (Boolean) execute((Transaction) () -> getSAMLConfigByIdExists(configId));
    }

    public boolean samlConfigured(final UUID configId) throws FMEServerException
    {
        return (Boolean) execute((Transaction) () -> getSamlConfigIsConfiguredById(configId));
    }

    public boolean deleteSAMLConfig(final UUID configId) throws FMEServerException
    {
        // Returns whatever db_.deleteSAMLConfig reports.
        return (Boolean) execute((Transaction) () -> db_.deleteSAMLConfig(configId));
    }

    public void addSAMLConfig(IFMESAMLConfig config) throws FMEServerException
    {
        execute((TransactionWithoutReturn) () -> db_.addSAMLConfig(config));
    }

    public void updateSAMLConfig(IFMESAMLConfig config) throws FMEServerException
    {
        execute((TransactionWithoutReturn) () -> {
            db_.updateSAMLConfig(config);
            // Expects getCertificates() to be non-null, because each blob is read from it after
            // the main row is updated.
            db_.updateSAMLSpKey(config.getId(), config.getCertificates().getServiceProviderKey());
            db_.updateSAMLSpCertificate(config.getId(), config.getCertificates().getServiceProviderCertificate());
            db_.updateSAMLIdpCertificate(config.getId(), config.getCertificates().getIdentityProviderCertificate());
            db_.updateSAMLIdpMetadata(config.getId(), config.getMetadataFile());
        });
    }

    private boolean getSAMLConfigByIdExists(UUID configId) throws SQLException
    {
        try (ResultSet results = db_.getSAMLConfigById(configId)) {
            return results.next();
        }
    }

    private boolean getSamlConfigIsConfiguredById(UUID configId) throws SQLException
    {
        try (ResultSet results = db_.getSAMLConfigById(configId)) {
            if (results.next()) {
                // Only the first matching row is examined; an unknown id gives false without
                // building a config.
                return isConfigured(results);
            }
            return false;
        }
    }

    /**
     * @return true if any setting of the config differs from its default
     */
    private boolean isConfigured(ResultSet rs) throws SQLException
    {
        IFMESAMLConfig samlConfig = getSAMLConfigHelper(rs);
        // Negating getUseMetadataFile and getAutoAddNewUsers makes true their default. A config
        // with sign requests off, empty blobs, metadata file in use, blank strings, auto-add on
        // and the fixed default role returns false; turning only useMetadataFile off makes it
        // return true. StringUtil.isNotBlank treats null and whitespace as blank.
        return samlConfig.getSignRequests()
                || !byteArrayEmpty(samlConfig.getCertificates().getServiceProviderKey())
                || !byteArrayEmpty(samlConfig.getCertificates().getServiceProviderCertificate())
                || !samlConfig.getUseMetadataFile()
                || !byteArrayEmpty(samlConfig.getMetadataFile())
                || StringUtil.isNotBlank(samlConfig.getIdentityProvider().getSsoUrl())
                || StringUtil.isNotBlank(samlConfig.getIdentityProvider().getEntityId())
                || !byteArrayEmpty(samlConfig.getCertificates().getIdentityProviderCertificate())
                || !samlConfig.getAutoAddNewUsers()
                || StringUtil.isNotBlank(samlConfig.getAttributeMap().getUserId())
                || StringUtil.isNotBlank(samlConfig.getAttributeMap().getFirstName())
                || StringUtil.isNotBlank(samlConfig.getAttributeMap().getLastName())
                || StringUtil.isNotBlank(samlConfig.getAttributeMap().getEmail())
                || StringUtil.isNotBlank(samlConfig.getAttributeMap().getRole())
                || !isAuthorRole(samlConfig.getDefaultRole());
    }

    private boolean byteArrayEmpty(byte[] bytes) {
        // Null and zero-length arrays both count as empty; Arrays.equals(null, new byte[]{}) is
        // false, so null is caught by the second test.
        return Arrays.equals(bytes, new byte[]{}) || bytes==null;
    }

    private boolean isAuthorRole(UUID id){
        // Compares the string form of id with a fixed UUID string.
        return id.toString().equals("8ee47b5c-ee0c-4bd3-8f78-cd26e319d038");
    }

    private IFMESAMLConfig getSAMLConfigHelper(ResultSet rs) throws SQLException
    {
        // Both db_.getAllSAMLConfigs and db_.getSAMLConfigById results pass through here, so both
        // queries must return columns in the same order: 8 and 9 for the identity provider, 4, 5
        // and 10 for the certificates, 12 to 16 for the attribute map, 7 for metadata, and 1 and
        // 19 as UUIDs.
        IFMESAMLIdentityProvider idp = new FMESAMLIdentityProvider(rs.getString(8), rs.getString(9));
        IFMESAMLCertificates sp = new FMESAMLCertificates(rs.getBytes(4), rs.getBytes(5), rs.getBytes(10));
        IFMESAMLAttributeMap attributeMap = new FMESAMLAttributeMap(rs.getString(12), rs.getString(13), rs.getString(14),
                rs.getString(15), rs.getString(16));

        IFMESAMLConfig config = new FMESAMLConfig(db_.getUuid(rs, 1), rs.getString(2), rs.getBoolean(3),
                rs.getBoolean(6), rs.getBoolean(11), db_.getUuid(rs, 19), rs.getBoolean(17));
        config.setMetadataFile(rs.getBytes(7));
        config.setIdentityProvider(idp);
        config.setCertificates(sp);
        config.setAttributeMap(attributeMap);

        return config;
    }
}
